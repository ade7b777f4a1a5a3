/*
 * Each request is parsed into a Req outside the lock, then handle() runs under the server's
 * monitor, so subclass state is touched by one request at a time. A RuntimeException from parsing
 * or handling becomes a 400. A byte[] body is sent raw as image/png, while other bodies go through
 * Gson. start() must run before baseUrl() or stop(), which read the server it creates.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the stand-in servers in stubs/: a JSON-over-HTTP server on 127.0.0.1 that hands each
 * request to handle() and writes the reply as JSON. Its subclasses keep their state in memory.
 */
abstract class JsonServer {

    static final Gson GSON = new Gson();

    /** A request as the subclasses see it. */
    static final class Req {
        final String method;
        final String[] path;
        final Map<String, String> query = new HashMap<>();
        final JsonObject body;
        final String bearer;

        Req(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    String[] kv = pair.split("=", 2);
                    query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                            kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
            }
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            body = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
        }

        /** The path without its first n segments, joined by "/". */
        String route(int skip) {
            StringBuilder sb = new StringBuilder(method);
            for (int i = skip; i < path.length; i++) sb.append(i == skip ? " " : "/").append(path[i]);
            return sb.toString();
        }

        String str(String key) {
            return body.has(key) && !body.get(key).isJsonNull() ? body.get(key).getAsString().trim() : "";
        }
    }

    /** A reply: an HTTP status and a body that Gson writes (null for none, bytes for an image). */
    static final class Reply {
        final int status;
        final Object body;

        Reply(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    static Reply ok(Object body) {
        return new Reply(200, body);
    }

    static Reply error(int status, String message) {
        return new Reply(status, Map.of("error", message));
    }

    private HttpServer server;

    abstract Reply handle(Req req);

    /** Starts on 127.0.0.1 and the given port (0 picks a free one); returns the port. */
    synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            Reply reply;
            try {
                Req req = new Req(exchange);
                synchronized (this) {
                    reply = handle(req);
                }
            } catch (RuntimeException e) {
                reply = error(400, "Bad request: " + e.getMessage());
            }
            byte[] bytes = reply.body == null ? new byte[0] : reply.body instanceof byte[] ? (byte[]) reply.body
                    : GSON.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", reply.body instanceof byte[] ? "image/png" : "application/json");
            exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
            exchange.close();
        });
        server.start();
        return server.getAddress().getPort();
    }

    String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    void stop() {
        server.stop(0);
    }
}
