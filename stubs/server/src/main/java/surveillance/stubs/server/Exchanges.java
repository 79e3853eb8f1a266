// Stand-in server for the REST services outside this tree: the small helper every handler uses
// to read a request (body, query, path below its context) and to write a JSON reply.
package surveillance.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Request and reply helpers shared by all handlers. */
public final class Exchanges {

    private Exchanges() {
    }

    /**
     * Thrown by a handler to end the request with the given status and a JSON error reply
     * ({@code {"status":{"code":N},"error":"..."}}).
     */
    public static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        public HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public static HttpError badRequest(String message) {
        return new HttpError(400, message);
    }

    public static HttpError notFound(String message) {
        return new HttpError(404, message);
    }

    /** The request body as UTF-8 text ("" when there is none). */
    public static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The request body parsed as JSON: a JSONObject or a JSONArray; anything else is a 400. */
    public static Object jsonBody(HttpExchange exchange) throws IOException {
        String text = body(exchange).trim();
        try {
            if (text.startsWith("[")) {
                return new JSONArray(text);
            }
            if (text.startsWith("{")) {
                return new JSONObject(text);
            }
        } catch (JSONException e) {
            throw badRequest("body is not valid JSON: " + e.getMessage());
        }
        throw badRequest("body must be a JSON object or array");
    }

    /** Query parameters, URL-decoded; the first value of a repeated name wins. */
    public static Map<String, String> query(HttpExchange exchange) {
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null || raw.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            params.putIfAbsent(name, value);
        }
        return params;
    }

    /** A required query parameter; a missing or blank one is a 400. */
    public static String requiredParam(HttpExchange exchange, String name) {
        String value = query(exchange).get(name);
        if (value == null || value.isBlank()) {
            throw badRequest("query parameter '" + name + "' is required");
        }
        return value;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /**
     * The request path below the handler's context, starting with "/" and without a trailing
     * "/" (context "/Svc", request "/Svc/a/b/" gives "/a/b"; the context itself gives "/").
     */
    public static String subPath(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        String context = exchange.getHttpContext().getPath();
        String rest = path.startsWith(context) ? path.substring(context.length()) : path;
        while (rest.endsWith("/")) {
            rest = rest.substring(0, rest.length() - 1);
        }
        return rest.startsWith("/") ? rest : "/" + rest;
    }

    /** Writes a JSON reply (JSONObject, JSONArray, or text that already is JSON). */
    public static void json(HttpExchange exchange, int status, Object json) throws IOException {
        byte[] bytes = String.valueOf(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Writes {@code {"status":{"code":status},"error":message}}. */
    public static void error(HttpExchange exchange, int status, String message) throws IOException {
        JSONObject reply = new JSONObject();
        reply.put("status", new JSONObject().put("code", status));
        reply.put("error", message == null ? "" : message);
        json(exchange, status, reply);
    }

    /**
     * Wraps a handler so that an {@link HttpError} becomes its status, any other failure a 500,
     * and every request is logged as one line on standard output.
     */
    public static HttpHandler guarded(String name, HttpHandler handler) {
        return exchange -> {
            try {
                handler.handle(exchange);
            } catch (HttpError e) {
                error(exchange, e.status, e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    error(exchange, 500, e.toString());
                } catch (IOException | RuntimeException ignored) {
                    // the reply was already under way; nothing more can be sent
                }
            } finally {
                System.out.println(LocalDateTime.now() + " [" + name + "] " + exchange.getRequestMethod() + " "
                        + exchange.getRequestURI() + " -> " + exchange.getResponseCode());
                exchange.close();
            }
        };
    }
}
