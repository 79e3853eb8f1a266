// Stand-in for the audit service outside this tree, the sink the web apps' audit filter (012
// SIAuditFilter) posts its records to: it keeps every post it gets and lists them.
package surveillance.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Audit sink stand-in, mounted at {@code /audit} (the callers use HTTPS).
 *
 * <p>{@code POST /audit} with a JSON array of records ({@code [{"productId","level","type",
 * "subtype","uid","payload"}..]}, a request and a response record per audited call) keeps them with
 * the caller's {@code x-access-token} header and answers {@code {"status":{"code":200},"stored":n}};
 * a body that is not an array is a 400. {@code GET /audit/admin/posts} lists the last 1000 posts,
 * oldest first, as {@code {"posts":[{"token":..,"records":[..]}..]}} (token JSON null without one).
 */
public final class AuditService implements HttpHandler {

    private final Deque<JSONObject> posts = new ArrayDeque<>();

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod().toUpperCase();
        String path = Exchanges.subPath(exchange);
        if (path.equals("/admin/posts") && method.equals("GET")) {
            Exchanges.json(exchange, 200, new JSONObject().put("posts", new JSONArray(posts)));
            return;
        }
        if (!path.equals("/")) {
            throw Exchanges.notFound("no audit service path " + path + " (POST /audit, GET /audit/admin/posts)");
        }
        if (!method.equals("POST")) {
            throw new Exchanges.HttpError(405, method + " not served at /audit");
        }
        Object body = Exchanges.jsonBody(exchange);
        if (!(body instanceof JSONArray)) {
            throw Exchanges.badRequest("body must be a JSON array of audit records");
        }
        String token = exchange.getRequestHeaders().getFirst("x-access-token");
        posts.addLast(new JSONObject().put("token", token == null ? JSONObject.NULL : token).put("records", body));
        if (posts.size() > 1000) {
            posts.removeFirst();
        }
        Exchanges.json(exchange, 200, new JSONObject().put("status", new JSONObject().put("code", 200))
                .put("stored", ((JSONArray) body).length()));
    }
}
