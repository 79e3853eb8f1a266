// Stand-in for the inference engine outside this tree, the service the trade inference job (016
// TradeInference) posts a trained risk model and the scores of its nodes to, and which answers
// with a score per node and whether the scores call for an alert.
package surveillance.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Inference-engine stand-in, mounted at {@code /SIFSModelServices}; it keeps no data, every answer
 * is computed from the request.
 *
 * <p>{@code POST /SIFSModelServices/inference/model/predict} with
 * {@code {"riskModelTrained":{"properties":[{name,value}..],"nodes":[{"id","properties":[..]}..]},
 * "toBeScoredData":{"nodes":[{"id":"101","value":0.7}..]}}} answers
 * {@code {"status":{"code":200},"alert":{"isAlert":bool,"score":s},"results":[{"id","score"}..]}}.
 *
 * <p>The rule: only sent nodes whose id is a node of the model count (others are left out of
 * {@code results}). A counted node's score is its value clamped to [0, 1] times its weight, the
 * node property {@code weight} (default 1, clamped to [0, 1]). The alert score combines them as a
 * noisy OR, {@code s = 1 - prod(1 - score_i)} (0 when no node counts), and {@code isAlert} is
 * {@code s >= t} with {@code t} the model property {@code alertThreshold} (default 0.5) and at
 * least one node counted. A body without {@code riskModelTrained} or {@code toBeScoredData.nodes}
 * is a 400.
 */
public final class InferenceService implements HttpHandler {

    static final double DEFAULT_THRESHOLD = 0.5;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = Exchanges.subPath(exchange);
        if (!path.equals("/inference/model/predict")) {
            throw Exchanges.notFound("no inference-engine path " + path);
        }
        if (!exchange.getRequestMethod().equalsIgnoreCase("POST")) {
            throw new Exchanges.HttpError(405, exchange.getRequestMethod() + " not served at " + path);
        }
        Object body = Exchanges.jsonBody(exchange);
        if (!(body instanceof JSONObject)) {
            throw Exchanges.badRequest("body must be a JSON object");
        }
        Exchanges.json(exchange, 200, predict((JSONObject) body));
    }

    static JSONObject predict(JSONObject request) {
        JSONObject model = request.optJSONObject("riskModelTrained");
        JSONObject data = request.optJSONObject("toBeScoredData");
        if (model == null || data == null || data.optJSONArray("nodes") == null) {
            throw Exchanges.badRequest("riskModelTrained and toBeScoredData.nodes are required");
        }

        Map<String, Double> weights = new HashMap<>();
        JSONArray modelNodes = model.optJSONArray("nodes");
        for (int i = 0; modelNodes != null && i < modelNodes.length(); i++) {
            JSONObject node = modelNodes.getJSONObject(i);
            weights.put(node.get("id").toString(), clamp(number(property(node, "weight"), 1.0)));
        }
        double threshold = number(property(model, "alertThreshold"), DEFAULT_THRESHOLD);

        JSONArray results = new JSONArray();
        double notAlert = 1.0;
        JSONArray sent = data.getJSONArray("nodes");
        for (int i = 0; i < sent.length(); i++) {
            JSONObject node = sent.getJSONObject(i);
            String id = node.get("id").toString();
            Double weight = weights.get(id);
            if (weight == null) {
                continue;
            }
            double score = clamp(node.optDouble("value", 0.0)) * weight;
            results.put(new JSONObject().put("id", id).put("score", score));
            notAlert *= 1.0 - score;
        }
        double alertScore = results.length() == 0 ? 0.0 : 1.0 - notAlert;

        JSONObject reply = new JSONObject();
        reply.put("status", new JSONObject().put("code", 200));
        reply.put("alert", new JSONObject().put("isAlert", results.length() > 0 && alertScore >= threshold)
                .put("score", alertScore));
        reply.put("results", results);
        return reply;
    }

    /** The value of the name/value property {@code name} of a model or node, or null. */
    private static Object property(JSONObject holder, String name) {
        JSONArray properties = holder.optJSONArray("properties");
        for (int i = 0; properties != null && i < properties.length(); i++) {
            JSONObject p = properties.optJSONObject(i);
            if (p != null && name.equals(p.optString("name"))) {
                return p.opt("value");
            }
        }
        return null;
    }

    private static double number(Object value, double dflt) {
        if (value == null || JSONObject.NULL.equals(value)) {
            return dflt;
        }
        try {
            return Double.parseDouble(value.toString().trim());
        } catch (NumberFormatException e) {
            throw Exchanges.badRequest("'" + value + "' is not a number");
        }
    }

    private static double clamp(double d) {
        return Double.isNaN(d) ? 0.0 : Math.max(0.0, Math.min(1.0, d));
    }
}
