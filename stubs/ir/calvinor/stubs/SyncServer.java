// Stand-in for the health sync server (https://health-sync.example), which can't be had here:
// serves POST /api/health/sync over HTTPS on this machine (port 443; the JVM's hosts file points
// health-sync.example here and its trust store holds this server's certificate). It knows the
// accounts (bearer tokens) it was started with and answers 401 to any other. It keeps each
// account's value per day and kind with its source: a day holding a manual entry answers
// "manual_preserved", a day held by another source "source_conflict", otherwise it stores the value.
package ir.calvinor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class SyncServer implements AutoCloseable {
    private final HttpsServer server;
    /** For each account: its entries by "dateISO/kind", each {source, value}. */
    private final Map<String, Map<String, JSONObject>> accounts = new HashMap<>();

    private SyncServer(String... tokens) throws Exception {
        for (String token : tokens) accounts.put(token, new HashMap<>());
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/health/sync", this::sync);
        server.start();
    }

    /** Starts the server with the accounts whose bearer tokens it accepts. */
    public static SyncServer start(String... tokens) throws Exception {
        return new SyncServer(tokens);
    }

    /** The account's user enters a day's value by hand (on the web app). */
    public synchronized void enterManually(String token, String dateISO, String kind, double value) throws JSONException {
        accounts.get(token).put(dateISO + "/" + kind, new JSONObject().put("source", "manual").put("value", value));
    }

    /** The stored entry of that account, day and kind, or null. */
    public synchronized JSONObject entry(String token, String dateISO, String kind) {
        return accounts.get(token).get(dateISO + "/" + kind);
    }

    private synchronized void sync(HttpExchange exchange) throws IOException {
        try {
            String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            Map<String, JSONObject> days = authorization.startsWith("Bearer ")
                ? accounts.get(authorization.substring("Bearer ".length())) : null;
            if (days == null) {
                answer(exchange, 401, "{\"error\":\"unauthorized\"}");
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, "{\"error\":\"method not allowed\"}");
                return;
            }
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String kind = body.getString("kind");
            String key = body.getString("dateISO") + "/" + kind;
            String source = body.getString("source");
            JSONObject held = days.get(key);
            String result;
            if (held != null && "manual".equals(held.getString("source"))) {
                result = "manual_preserved";
            } else if (held != null && !source.equals(held.getString("source"))) {
                result = "source_conflict";
            } else {
                days.put(key, new JSONObject().put("source", source)
                    .put("value", body.get("steps".equals(kind) ? "steps" : "hours")));
                result = "stored";
            }
            answer(exchange, 200, new JSONObject().put("result", result).toString());
        } catch (JSONException e) {
            answer(exchange, 400, "{\"error\":\"bad request\"}");
        }
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
