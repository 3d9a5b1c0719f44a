/*
 * Stand-in for the app's servers, which can't be had here: one local HTTP server (the JDK's
 * com.sun.net.httpserver) on 127.0.0.1 and the port given at its start (0: any free one).
 * /collector is the analytics collector: it keeps every batch posted to it, in order, and answers
 * 200, or the status it was told to fail with.
 * /token is the sign-in service (a plain stand-in): it issues a new token to any client and
 * remembers it. /settings?view=merged answers {"data": ...} from the JSON file it is given, with an
 * ETag made from that content, 304 to a matching If-None-Match and 401 to a token it did not issue.
 * /node takes the node update (a POST sent as PATCH): 204, keeping what was sent.
 * /billing/v2 is the billing backend: `product` answers the JSON file it is given (its
 * product_list); `purchase` keeps what it received and refuses it, as for a user who hasn't paid,
 * unless a test's own call sets acceptPurchases.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LocalServer {
    public final List<String> batches = new CopyOnWriteArrayList<>();
    public final List<String> nodes = new CopyOnWriteArrayList<>();
    public final Set<String> tokens = ConcurrentHashMap.newKeySet();
    public volatile Path settingsFile;
    public volatile Path productFile;
    public final List<String> purchases = new CopyOnWriteArrayList<>();
    public volatile boolean acceptPurchases;
    private volatile int collectorStatus = 200;
    private final HttpServer http;

    public LocalServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/collector", this::collect);
        http.createContext("/token", this::token);
        http.createContext("/settings", this::settings);
        http.createContext("/node", this::node);
        http.createContext("/billing/v2/product", exchange ->
                reply(exchange, 200, new String(Files.readAllBytes(productFile), StandardCharsets.UTF_8)));
        http.createContext("/billing/v2/purchase", this::purchase);
        http.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    public void failWith(int status) {
        collectorStatus = status;
    }

    public void stop() {
        http.stop(0);
    }

    private void collect(HttpExchange exchange) throws IOException {
        batches.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        reply(exchange, collectorStatus, "");
    }

    private void token(HttpExchange exchange) throws IOException {
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        reply(exchange, 200, "{\"access_token\":\"" + token + "\"}");
    }

    private boolean signedIn(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        return authorization != null && tokens.contains(authorization.substring("Bearer ".length()));
    }

    private void settings(HttpExchange exchange) throws IOException {
        if (!signedIn(exchange)) {
            reply(exchange, 401, "");
            return;
        }
        String content = new String(Files.readAllBytes(settingsFile), StandardCharsets.UTF_8);
        String etag = "\"" + Integer.toHexString(content.hashCode()) + "\"";
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            reply(exchange, 304, "");
            return;
        }
        exchange.getResponseHeaders().set("ETag", etag);
        reply(exchange, 200, "{\"data\":" + content + "}");
    }

    private void node(HttpExchange exchange) throws IOException {
        if (!signedIn(exchange)) {
            reply(exchange, 401, "");
            return;
        }
        nodes.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        reply(exchange, 204, "");
    }

    private void purchase(HttpExchange exchange) throws IOException {
        purchases.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        reply(exchange, acceptPurchases ? 200 : 403, acceptPurchases ? "{}" : "");
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
