// Stand-in for the NLP disclaimer service outside this tree, in the e-mail zones form the e-comm
// pipeline reads (006 ExtractEmailPartsFeature sends an e-mail's text and keeps the body without
// its disclaimer). The split itself is DisclaimerService's.
package surveillance.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

import org.json.JSONObject;

/**
 * E-mail zones stand-in, mounted at {@code /disclaimer/zones}.
 *
 * <p>{@code POST /disclaimer/zones} with {@code {"text":"..."}} answers
 * {@code {"status":{"code":200},"response":{"email_zones":{"has_disclaimer":bool,"body":"...",
 * "disclaimer":"..."}}}}, body and disclaimer split as {@link DisclaimerService} splits them
 * (with no disclaimer the body is the whole text). A missing text is a 400.
 */
public final class EmailZonesService implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod().toUpperCase();
        String path = Exchanges.subPath(exchange);
        if (!path.equals("/")) {
            throw Exchanges.notFound("no e-mail zones service path " + path + " (POST /disclaimer/zones)");
        }
        if (!method.equals("POST")) {
            throw new Exchanges.HttpError(405, method + " not served at /disclaimer/zones");
        }
        Object body = Exchanges.jsonBody(exchange);
        if (!(body instanceof JSONObject) || ((JSONObject) body).optString("text", null) == null) {
            throw Exchanges.badRequest("text is required");
        }
        String[] parts = DisclaimerService.split(((JSONObject) body).getString("text"));
        JSONObject zones = new JSONObject().put("has_disclaimer", !parts[1].isEmpty()).put("body", parts[0])
                .put("disclaimer", parts[1]);
        JSONObject reply = new JSONObject();
        reply.put("status", new JSONObject().put("code", 200));
        reply.put("response", new JSONObject().put("email_zones", zones));
        Exchanges.json(exchange, 200, reply);
    }
}
