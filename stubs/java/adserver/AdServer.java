// Stand-in for the ad-system server (the Communicator's "UDS" update address), which can't be
// had here. It speaks the protocol of com.obvovel.adsystem.Connection: a POST of a JSON body
// with a "Content-Hash" header (hex SHA-256 of the key followed by the body), answered the same
// way. It answers each command ("cm") from a JSON file given to it, such as
// {"ss": {...}, "appsWall": [...], "invite": {...}, "fp": {...}, "pl": [...]}:
// cm=ss gets the file's "ss" object with "Stamp" set to the server time in seconds, less the
// rewards that the request consumes. A bad hash gets 403, a command the file lacks 404. A GET
// serves the file of that name beside the answers file (the games' icons).
// Runs and tests start it on 127.0.0.1: java adserver.AdServer ANSWERS.json KEY [PORT]
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdServer {
    private final HttpServer server;
    private final String key;
    private final JSONObject answers;
    private final java.io.File files;
    private final List<JSONObject> received = new CopyOnWriteArrayList<>();

    public AdServer(String answersFile, String key, int port) throws IOException, JSONException {
        this.answers = new JSONObject(new String(Files.readAllBytes(Paths.get(answersFile)), StandardCharsets.UTF_8));
        this.key = key;
        this.files = new java.io.File(answersFile).getAbsoluteFile().getParentFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::Handle);
        server.start();
    }

    /** Where a GET finds the file of that name beside the answers file. */
    public String FileUrl(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/files/" + name;
    }

    /** The address to give the client (Connection.SERVER_URL_PROPERTY). */
    public String Url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/UDS/update_hd.php";
    }

    /** Every request body received, in order. */
    public List<JSONObject> Received() {
        return received;
    }

    public void Stop() {
        server.stop(0);
    }

    private void Handle(HttpExchange exchange) throws IOException {
        if ("GET".equals(exchange.getRequestMethod())) {
            java.io.File file = new java.io.File(files, new java.io.File(exchange.getRequestURI().getPath()).getName());
            Log("GET " + exchange.getRequestURI() + (file.isFile() ? "" : " -> 404"));
            byte[] bytes = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
            return;
        }
        try {
            String body = Read(exchange.getRequestBody());
            if (!Hash(body).equalsIgnoreCase(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Hash")))) {
                Log("refused (bad Content-Hash): " + body);
                Send(exchange, 403, "");
                return;
            }
            JSONObject request = new JSONObject(body);
            received.add(request);
            String command = request.optString("cm");
            Object answer = Answer(command, request);
            Log("cm=" + command + " " + body + " -> " + (answer == null ? "404" : answer));
            Send(exchange, answer == null ? 404 : 200, answer == null ? "" : answer.toString());
        } catch (JSONException e) {
            Send(exchange, 400, "");
        }
    }

    private synchronized Object Answer(String command, JSONObject request) throws JSONException {
        Object answer = answers.opt(command);
        if (!"ss".equals(command) || !(answer instanceof JSONObject)) {
            return answer;
        }
        JSONObject session = (JSONObject) answer;
        JSONArray consumed = request.optJSONArray("consume");
        JSONArray rewards = session.optJSONArray("rewards");
        if (consumed != null && rewards != null) {
            JSONArray left = new JSONArray();
            for (int i = 0; i < rewards.length(); i++) {
                boolean taken = false;
                for (int j = 0; j < consumed.length(); j++) {
                    taken |= rewards.getJSONObject(i).toString().equals(consumed.getJSONObject(j).toString());
                }
                if (!taken) left.put(rewards.get(i));
            }
            session.put("rewards", left);
        }
        return new JSONObject(session.toString()).put("Stamp", System.currentTimeMillis() / 1000);
    }

    private void Send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().add("Content-Hash", Hash(body));
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String Hash(String body) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : sha.digest(body.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String Read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8.name());
    }

    private static void Log(String line) {
        System.out.println("adserver: " + line);
    }

    public static void main(String[] args) throws Exception {
        AdServer server = new AdServer(args[0], args[1], args.length > 2 ? Integer.parseInt(args[2]) : 0);
        Log("listening at " + server.Url());
    }
}
