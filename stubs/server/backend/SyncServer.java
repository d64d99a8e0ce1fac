// Stand-in for the app's backend, which can't be had here: its two sync endpoints on a JDK HttpServer.
// Run: java stubs/server/backend/SyncServer.java PORT   (then serverUrl is http://localhost:PORT/)
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * POST mobile/ping and POST mobile/sincronizar-segundo-plano answer 200 with an x-mobile-session
 * header: a new token when the request brings none, else the same one. Each uploaded body is kept
 * and printed; an empty upload gets 400.
 */
public class SyncServer {
    private final HttpServer server;
    private final List<String> uploads = new CopyOnWriteArrayList<>();

    public SyncServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/mobile/ping", exchange -> answer(exchange, 200));
        server.createContext("/mobile/sincronizar-segundo-plano", this::upload);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The bodies uploaded so far, in order. */
    public List<String> uploads() {
        return uploads;
    }

    public void stop() {
        server.stop(0);
    }

    private void upload(HttpExchange exchange) throws IOException {
        final String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        if (!body.isEmpty() && "POST".equals(exchange.getRequestMethod())) {
            uploads.add(body);
            System.out.println("upload: " + body);
        }
        answer(exchange, body.isEmpty() ? 400 : 200);
    }

    private static void answer(HttpExchange exchange, int status) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod()))
            status = 405;
        final String token = exchange.getRequestHeaders().getFirst("x-mobile-session");
        exchange.getResponseHeaders().set("x-mobile-session",
                token == null || token.isEmpty() ? UUID.randomUUID().toString() : token);
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        final SyncServer server = new SyncServer(Integer.parseInt(args[0]));
        System.out.println("Sync backend stand-in on http://localhost:" + server.port() + "/");
    }
}
