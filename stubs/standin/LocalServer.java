/*
 * Stand-in for the app's servers, which can't be had here: one local HTTP server (the JDK's
 * com.sun.net.httpserver) on 127.0.0.1 and the port given at its start (0: any free one).
 * /collector is the analytics collector: it keeps every batch posted to it, in order, and answers
 * 200, or the status it was told to fail with.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LocalServer {
    public final List<String> batches = new CopyOnWriteArrayList<>();
    private volatile int collectorStatus = 200;
    private final HttpServer http;

    public LocalServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/collector", this::collect);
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

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
