// Stand-in for the case server outside this tree that 003's case manager posts alert cases to
// (behind HTTP Digest authentication): it keeps every case it receives, by case id.
package surveillance.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Case server stand-in, mounted at {@code /cases}.
 *
 * <p>{@code POST /cases/case} with HTTP Digest authentication (realm "cases", user and password from
 * system properties {@code stubs.cases.user} / {@code stubs.cases.password}, by default case-writer /
 * case-secret) and a case: a JSON object with {@code id}, {@code subject}, {@code source},
 * {@code policy-event} (object), {@code communications} and {@code participants} (arrays). It is kept
 * under its id (a case sent again replaces the one kept) and the reply is 200
 * {@code {"id":..,"status":"created"|"replaced"}}. Without valid credentials: 401 and a challenge; a
 * case that lacks one of those keys: 400.
 *
 * <p>Admin (no authentication): {@code GET /cases/admin/case} lists the kept cases
 * ({@code {"records":[..]}}), {@code GET /cases/admin/case?id=X} answers one (404 if none),
 * {@code DELETE /cases/admin} removes everything.
 */
public final class CaseService implements HttpHandler {

    private static final String[] REQUIRED = {"id", "subject", "source", "policy-event", "communications", "participants"};

    private final DigestAuth digest = new DigestAuth("cases", System.getProperty("stubs.cases.user", "case-writer"),
            System.getProperty("stubs.cases.password", "case-secret"));
    /** case id (as text) → the case as received. */
    private final Map<String, JSONObject> cases = new LinkedHashMap<>();

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod().toUpperCase();
        String path = Exchanges.subPath(exchange);
        if (path.equals("/admin") && method.equals("DELETE")) {
            cases.clear();
            Exchanges.json(exchange, 200, new JSONObject().put("status", new JSONObject().put("code", 200)));
        } else if (path.equals("/admin/case") && method.equals("GET")) {
            String id = Exchanges.query(exchange).get("id");
            if (id == null) {
                Exchanges.json(exchange, 200, new JSONObject().put("records", new JSONArray(cases.values())));
            } else if (cases.containsKey(id)) {
                Exchanges.json(exchange, 200, cases.get(id));
            } else {
                throw Exchanges.notFound("no case " + id);
            }
        } else if (path.equals("/case") && method.equals("POST")) {
            if (!digest.authorized(exchange)) {
                digest.challenge(exchange);
                return;
            }
            Object body = Exchanges.jsonBody(exchange);
            if (!(body instanceof JSONObject)) {
                throw Exchanges.badRequest("a case is a JSON object");
            }
            JSONObject received = (JSONObject) body;
            for (String key : REQUIRED) {
                if (!received.has(key) || received.isNull(key)) {
                    throw Exchanges.badRequest("a case needs " + key);
                }
            }
            if (received.optJSONObject("policy-event") == null || received.optJSONArray("communications") == null
                    || received.optJSONArray("participants") == null) {
                throw Exchanges.badRequest("policy-event is an object, communications and participants are arrays");
            }
            String id = String.valueOf(received.get("id"));
            String status = cases.containsKey(id) ? "replaced" : "created";
            cases.put(id, received);
            Exchanges.json(exchange, 200, new JSONObject().put("id", received.get("id")).put("status", status));
        } else {
            throw Exchanges.notFound("no case server path " + method + " " + path
                    + " (POST /case; admin: GET /admin/case[?id=], DELETE /admin)");
        }
    }
}
