/*
 * Runs a JDK HttpServer on a free loopback port that answers each path from the files map,
 * recording every request first. A Range header turns the reply into 206 with the body from the
 * given offset, unless ignoreRange is set. The hold latch pauses a body halfway until a test
 * counts it down.
 */
package com.obvovel.gcs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/** Test helper: serves byte arrays by path on 127.0.0.1, with "Range: bytes=N-" answered by 206, else 404. */
public final class FileServer
{
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** "path Range Player" of each request. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** When set, a body stops halfway until it is counted down. */
    public volatile CountDownLatch hold;
    /** When set, a range is ignored and the whole file is sent with 200. */
    public volatile boolean ignoreRange;
    private final HttpServer server;

    public FileServer() throws IOException
    {
        // Port 0 lets the system pick a free port, which url() reads back; backlog 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String range = exchange.getRequestHeaders().getFirst("Range");
            requests.add(path + " " + range + " " + exchange.getRequestHeaders().getFirst("Player"));
            byte[] body = files.get(path);
            int status = body == null ? 404 : 200;
            if (body != null && range != null && !ignoreRange)
            {
                // Every non-digit is stripped, so "bytes=100-" gives offset 100.
                int from = Integer.parseInt(range.replaceAll("[^0-9]", ""));
                body = java.util.Arrays.copyOfRange(body, from, body.length);
                status = 206;
            }
            // Length -1 tells HttpServer there is no body, which is the 404 case.
            exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                if (body != null && hold != null)
                {
                    // The first half is flushed so the client receives it, then the handler blocks
                    // on the latch before the rest; an interrupt becomes an IOException.
                    out.write(body, 0, body.length / 2);
                    out.flush();
                    try { hold.await(); } catch (InterruptedException e) { throw new IOException(e); }
                    out.write(body, body.length / 2, body.length - body.length / 2);
                }
                else if (body != null) out.write(body);
            }
        });
        server.start();
    }

    public String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
