package com.obvovel.adsystem;

import android.util.Pair;

import androidx.annotation.CheckResult;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The ad-system server's protocol: each request is a POST of the JSON body to one of the
 * addresses, in order. Both directions carry a "Content-Hash" header, the hex SHA-256 of the key
 * followed by the body; an answer whose hash doesn't match fails validation.
 */
@Keep
public class Connection {
    /**
     * The system property that, when set, replaces the addresses with one URL (runs and tests
     * point it at a server on this machine).
     */
    public static final String SERVER_URL_PROPERTY = "adsystem.url";

    @NonNull
    public static URL[] _urls = new URL[0];
    @Nullable
    public static String _key = null;

    @NonNull
    private final URL[] urls;
    @NonNull
    private final String key;

    public Connection() {
        URL[] urls = _urls;
        String server = System.getProperty(SERVER_URL_PROPERTY);
        if (server != null) {
            try {
                urls = new URL[] { new URL(server) };
            } catch (IOException e) {
                throw new IllegalArgumentException("Bad " + SERVER_URL_PROPERTY + ": " + server, e);
            }
        }
        this.urls = urls;
        this.key = _key == null ? "" : _key;
    }

    @CheckResult
    @NonNull
    public Session OpenSession() {
        return new Session(this);
    }

    @CheckResult
    @NonNull
    public Request Request(@NonNull Request.Data data) {
        return new Request(data, this);
    }

    /**
     * @return the validated answer, or null when there was none or it failed validation.
     */
    @Nullable
    public String SyncRequest(@NonNull Request.Data data) {
        return Request(data).Sync();
    }

    @NonNull
    public Request RequestStartWithListener(@NonNull Request.Data data, @Nullable Request.Listener listener) {
        Request request = Request(data);
        request.SetListener(listener);
        request.Start();
        return request;
    }

    /**
     * @return a connection to the address at index with the body written, or null past the last
     * address. A failure to send shows when the caller reads the answer.
     */
    @Nullable
    public HttpURLConnection BuildUrlConnection(@NonNull String body, int index) throws IOException {
        if (index < 0 || index >= urls.length) {
            return null;
        }
        HttpURLConnection connection = (HttpURLConnection) urls[index].openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("Content-Hash", Digest(body));
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
        return connection;
    }

    /**
     * @return the body when the digest matches it, otherwise null.
     */
    @Nullable
    public String Validate(@NonNull Pair<String, String> response) {
        if (response.first == null || response.second == null) {
            return null;
        }
        return Digest(response.first).equalsIgnoreCase(response.second) ? response.first : null;
    }

    @NonNull
    private String Digest(@NonNull String body) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(key.getBytes(StandardCharsets.UTF_8));
            return Utils.AsHex(sha.digest(body.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
