// Stand-in for the NLP text classification service outside this tree: keeps the classifier
// models it is given, lists them (006 SparkUtil.getAllNLCModels) and classifies a text
// with one of them (006 ClassificationFeatureExtractor).
package surveillance.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Classification service stand-in, mounted at {@code /classifier}.
 *
 * <h2>Giving data</h2>
 * {@code POST /classifier/admin/model} takes one model or an array of them and keeps (or replaces, by
 * id) each: {@code {"id":"m1","name":"confidential","status":"published",
 * "classes":[{"class_name":"confidential","phrases":["internal only","do not share"]},
 * {"class_name":"general","phrases":[]}]}}. Required: id, name, at least one class with a
 * class_name; status defaults to "published", phrases to []. {@code GET /classifier/admin/model} lists
 * them, {@code DELETE /classifier/admin/model/<id>} removes one, {@code DELETE /classifier/admin} all.
 *
 * <h2>What the callers read</h2>
 * <ul>
 * <li>{@code GET /classifier/models} — {@code {"models":[{"id","name","status"}..]}}.</li>
 * <li>{@code POST /classifier/models/<id>/classify} with the plain text as the body —
 * {@code {"status":{"code":200},"response":{"classifier_id","name","top_class",
 * "classes":[{"class_name","confidence"}..]}}}. A class scores one for each of its phrases the
 * text holds (whole words, any case); top_class is the best-scoring class, the first of equals,
 * and the model's last class when no phrase is found. A confidence is the class's share of all
 * scores (1 for that last class when nothing was found). An unknown model is a 404.</li>
 * </ul>
 */
public final class ClassifierService implements HttpHandler {

    private final Map<String, JSONObject> models = new LinkedHashMap<>();

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod().toUpperCase();
        String path = Exchanges.subPath(exchange);
        if (path.equals("/admin")) {
            if (!method.equals("DELETE")) {
                throw new Exchanges.HttpError(405, method + " not served at /classifier/admin");
            }
            models.clear();
            Exchanges.json(exchange, 200, new JSONObject().put("status", new JSONObject().put("code", 200)));
        } else if (path.equals("/admin/model")) {
            admin(exchange, method);
        } else if (path.startsWith("/admin/model/") && method.equals("DELETE")) {
            if (models.remove(path.substring("/admin/model/".length())) == null) {
                throw Exchanges.notFound("no model " + path.substring("/admin/model/".length()));
            }
            Exchanges.json(exchange, 200, new JSONObject().put("status", new JSONObject().put("code", 200)));
        } else if (path.equals("/models") && method.equals("GET")) {
            JSONArray list = new JSONArray();
            for (JSONObject model : models.values()) {
                list.put(new JSONObject().put("id", model.getString("id")).put("name", model.getString("name"))
                        .put("status", model.getString("status")));
            }
            Exchanges.json(exchange, 200, new JSONObject().put("models", list));
        } else if (path.startsWith("/models/") && path.endsWith("/classify") && method.equals("POST")) {
            String id = path.substring("/models/".length(), path.length() - "/classify".length());
            JSONObject model = models.get(id);
            if (model == null) {
                throw Exchanges.notFound("no model " + id);
            }
            JSONObject reply = new JSONObject();
            reply.put("status", new JSONObject().put("code", 200));
            reply.put("response", classify(model, Exchanges.body(exchange)));
            Exchanges.json(exchange, 200, reply);
        } else {
            throw Exchanges.notFound("no classification service path " + method + " " + path);
        }
    }

    private void admin(HttpExchange exchange, String method) throws IOException {
        if (method.equals("GET")) {
            Exchanges.json(exchange, 200, new JSONObject().put("records", new JSONArray(models.values())));
            return;
        }
        if (!method.equals("POST") && !method.equals("PUT")) {
            throw new Exchanges.HttpError(405, method + " not served at /classifier/admin/model");
        }
        Object body = Exchanges.jsonBody(exchange);
        JSONArray given = body instanceof JSONArray ? (JSONArray) body : new JSONArray().put(body);
        JSONArray stored = new JSONArray();
        for (int i = 0; i < given.length(); i++) {
            JSONObject model = given.optJSONObject(i);
            if (model == null || model.optString("id", "").isEmpty() || model.optString("name", "").isEmpty()) {
                throw Exchanges.badRequest("a model needs id and name");
            }
            JSONArray classes = model.optJSONArray("classes");
            if (classes == null || classes.length() == 0) {
                throw Exchanges.badRequest("model " + model.get("id") + " needs at least one class");
            }
            JSONArray kept = new JSONArray();
            for (int j = 0; j < classes.length(); j++) {
                JSONObject c = classes.optJSONObject(j);
                if (c == null || c.optString("class_name", "").isEmpty()) {
                    throw Exchanges.badRequest("every class of model " + model.get("id") + " needs a class_name");
                }
                kept.put(new JSONObject().put("class_name", c.getString("class_name"))
                        .put("phrases", c.optJSONArray("phrases") == null ? new JSONArray() : c.getJSONArray("phrases")));
            }
            JSONObject keep = new JSONObject().put("id", model.get("id").toString()).put("name", model.getString("name"))
                    .put("status", model.optString("status", "published")).put("classes", kept);
            models.put(keep.getString("id"), keep);
            stored.put(keep);
        }
        Exchanges.json(exchange, 200, new JSONObject().put("status", new JSONObject().put("code", 200)).put("stored", stored));
    }

    static JSONObject classify(JSONObject model, String text) {
        JSONArray classes = model.getJSONArray("classes");
        int[] scores = new int[classes.length()];
        int total = 0;
        int best = classes.length() - 1;
        for (int i = 0; i < classes.length(); i++) {
            JSONArray phrases = classes.getJSONObject(i).getJSONArray("phrases");
            for (int j = 0; j < phrases.length(); j++) {
                String phrase = phrases.getString(j).trim();
                if (!phrase.isEmpty() && Pattern.compile("(?<![\\p{L}\\p{N}])" + Pattern.quote(phrase).replace(" ", "\\E\\s+\\Q")
                        + "(?![\\p{L}\\p{N}])", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(text).find()) {
                    scores[i]++;
                }
            }
            total += scores[i];
        }
        for (int i = classes.length() - 1; i >= 0; i--) {
            if (scores[i] > 0 && scores[i] >= scores[best]) {
                best = i;
            }
        }
        JSONArray confidences = new JSONArray();
        for (int i = 0; i < classes.length(); i++) {
            double confidence = total == 0 ? (i == best ? 1.0 : 0.0) : (double) scores[i] / total;
            confidences.put(new JSONObject().put("class_name", classes.getJSONObject(i).getString("class_name"))
                    .put("confidence", confidence));
        }
        return new JSONObject().put("classifier_id", model.getString("id")).put("name", model.getString("name"))
                .put("top_class", classes.getJSONObject(best).getString("class_name")).put("classes", confidences);
    }
}
