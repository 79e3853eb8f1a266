// Stand-in for the risk-model service (RMS) outside this tree: risk models, risk indicators and
// lexicons (entity types). It keeps in memory what is posted to its admin paths and answers the
// callers' GETs from that data, in the shapes the callers read.
package surveillance.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Risk-model service stand-in, mounted at {@code /RMSModelServices}. Nothing is answered that was
 * not given first; ids are JSON integers (the callers cast them to Integer), statuses and versions
 * JSON strings (the callers use getString).
 *
 * <h2>Giving data (admin paths)</h2>
 * Each POST takes one JSON object or an array of them and stores (or replaces, by id) each record;
 * a missing id is assigned (highest + 1). The reply is {@code {"status":{"code":200},"stored":[..]}}
 * with the records as kept. A GET on the same path lists the kept records ({@code {"records":[..]}}),
 * {@code DELETE <path>/<id>} removes one, {@code DELETE /RMSModelServices/admin} removes everything.
 * <ul>
 * <li>{@code POST /RMSModelServices/admin/riskindicator} — a risk indicator:
 * {@code {"id":17, "lookupcode":"RD17", "name":"...", "desc":"...", "usecase":"Comm",
 * "category":"Behavior", "derived":false, "properties":[{"name":"...","value":"..."}]}}.
 * Required: lookupcode, name, usecase (the top-level grouping the callers read: "Comm", "Trade",
 * "Involved Party Risk", ...). Defaults: desc "", category "General", derived false,
 * properties []. Scalar {@code value}s of name/value properties are kept as strings.</li>
 * <li>{@code POST /RMSModelServices/admin/lexicon} (also {@code /admin/entitytype}) — a lexicon
 * (entity type): {@code {"entitytypeid":3, "entitytypename":"...", "entitytypedesc":"...",
 * "entitycolorcode":"#ff0000", "entitytypecategory":"...", "lexiconlocation":"/path/dict",
 * "status":"Published"}}. Required: entitytypename. Defaults: entitytypedesc "",
 * entitycolorcode "", entitytypecategory "General", lexiconlocation "", status "Published".</li>
 * <li>{@code POST /RMSModelServices/admin/riskmodel} — a risk model (one version):
 * {@code {"modelid":6, "lookupcode":"OFFMK", "name":"...", "rmversion":"1", "rmstatus":"2",
 * "fraudcontext":"SI", "model":{"properties":[{"name":"SurveillanceContext","value":"Trade"}],
 * "nodes":[{"id":"17","category":"Trade","type":"default","properties":[..]}], "edges":[..]}}}.
 * Required: lookupcode, name. Defaults: rmversion "1", rmstatus "2" (published), fraudcontext
 * "SI", model properties/nodes/edges []; a node's type "default". Node ids are kept as strings.
 * A node that leaves out category, properties, name or lookupcode and whose id is the id of a kept
 * risk indicator is completed from that indicator when read (category = its usecase). One
 * (lookupcode, rmversion) pair names one model: storing another modelid with the same pair
 * replaces the older one.</li>
 * </ul>
 *
 * <h2>What the callers read</h2>
 * <ul>
 * <li>{@code GET /RMSModelServices/riskindicator/nonderived} — risk indicators with derived false,
 * {@code {"<usecase>":{"<category>":[<indicator>..]}}} (008 RMSService, 006 SparkUtil).</li>
 * <li>{@code GET /RMSModelServices/riskindicator/multiple?jsonContent={"riskindicatorids":[3,5]}} —
 * {@code {"ridetails":[<indicator>..]}} in the order asked; unknown ids are left out (008).</li>
 * <li>{@code GET /RMSModelServices/entitytype/all} — all lexicons,
 * {@code {"models":[<lexicon>..]}} (008 and 023 RMSService, 006 SparkUtil).</li>
 * <li>{@code GET /RMSModelServices/riskmodel/all} — {@code {"models":[{modelid, lookupcode, name,
 * rmversion, rmstatus, fraudcontext}..]}} (017 RMSBridge).</li>
 * <li>{@code GET /RMSModelServices/riskmodel?rmlookupcode=X&rmversion=V} — that version;
 * {@code GET /RMSModelServices/riskmodel/lookupcode?rmlookupcode=X} — the published version with
 * the highest rmversion (else the highest); {@code GET /RMSModelServices/riskmodel/id/{rmid}} — by
 * modelid. Each answers {@code {"model":{modelid, lookupcode, name, rmversion, rmstatus,
 * fraudcontext, "model":{properties, nodes, edges}}}} (017 RMSBridge, 016 TradeInference, 008).</li>
 * </ul>
 * An unknown model is a 404. {@code GET /RMSModelServices/admin/calls} lists the last 200 of those
 * GETs as {@code {"records":[{method, path, query, token}..]}}, token being the caller's
 * {@code x-access-token} header (JSON null without one), so a caller's test can see what reached it.
 */
public final class RiskModelService implements HttpHandler {

    private static final String ADMIN = "/admin";

    private final Map<Integer, JSONObject> indicators = new TreeMap<>();
    private final Map<Integer, JSONObject> lexicons = new TreeMap<>();
    private final Map<Integer, JSONObject> models = new TreeMap<>();
    private final Deque<JSONObject> calls = new ArrayDeque<>();

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod().toUpperCase();
        String path = Exchanges.subPath(exchange);

        if (path.equals(ADMIN) || path.startsWith(ADMIN + "/")) {
            admin(exchange, method, path.substring(ADMIN.length()));
            return;
        }
        if (!method.equals("GET")) {
            throw new Exchanges.HttpError(405, method + " not served at " + path);
        }
        String token = exchange.getRequestHeaders().getFirst("x-access-token");
        calls.addLast(new JSONObject().put("method", method).put("path", path)
                .put("query", exchange.getRequestURI().getQuery() == null ? "" : exchange.getRequestURI().getQuery())
                .put("token", token == null ? JSONObject.NULL : token));
        if (calls.size() > 200) {
            calls.removeFirst();
        }
        switch (path) {
            case "/riskindicator/nonderived":
                Exchanges.json(exchange, 200, nonDerivedIndicators());
                return;
            case "/riskindicator/multiple":
                Exchanges.json(exchange, 200, multipleIndicators(Exchanges.requiredParam(exchange, "jsonContent")));
                return;
            case "/entitytype/all":
                Exchanges.json(exchange, 200, new JSONObject().put("models", copies(lexicons.values())));
                return;
            case "/riskmodel/all":
                Exchanges.json(exchange, 200, modelList());
                return;
            case "/riskmodel":
                Exchanges.json(exchange, 200, modelView(modelByVersion(
                        Exchanges.requiredParam(exchange, "rmlookupcode"), Exchanges.requiredParam(exchange, "rmversion"))));
                return;
            case "/riskmodel/lookupcode":
                Exchanges.json(exchange, 200, modelView(modelByLookupCode(Exchanges.requiredParam(exchange, "rmlookupcode"))));
                return;
            default:
                if (path.startsWith("/riskmodel/id/")) {
                    int id = toInt(path.substring("/riskmodel/id/".length()), "rmid");
                    JSONObject model = models.get(id);
                    if (model == null) {
                        throw Exchanges.notFound("no risk model with modelid " + id);
                    }
                    Exchanges.json(exchange, 200, modelView(model));
                    return;
                }
                throw Exchanges.notFound("no risk-model service path " + path);
        }
    }

    // ---------------------------------------------------------------- admin

    private void admin(HttpExchange exchange, String method, String rest) throws IOException {
        if (rest.isEmpty() || rest.equals("/")) {
            if (!method.equals("DELETE")) {
                throw new Exchanges.HttpError(405, method + " not served at /admin");
            }
            indicators.clear();
            lexicons.clear();
            models.clear();
            Exchanges.json(exchange, 200, ok());
            return;
        }
        if (rest.equals("/calls") && method.equals("GET")) {
            Exchanges.json(exchange, 200, new JSONObject().put("records", new JSONArray(calls)));
            return;
        }
        String[] parts = rest.substring(1).split("/");
        String kind = parts[0];
        Map<Integer, JSONObject> store;
        String idField;
        switch (kind) {
            case "riskindicator":
                store = indicators;
                idField = "id";
                break;
            case "lexicon":
            case "entitytype":
                store = lexicons;
                idField = "entitytypeid";
                break;
            case "riskmodel":
                store = models;
                idField = "modelid";
                break;
            default:
                throw Exchanges.notFound("no admin path /admin/" + kind + " (riskindicator, lexicon, riskmodel)");
        }
        if (parts.length > 2) {
            throw Exchanges.notFound("no admin path /admin" + rest);
        }

        if (parts.length == 2) {
            if (!method.equals("DELETE")) {
                throw new Exchanges.HttpError(405, method + " not served at /admin" + rest);
            }
            int id = toInt(parts[1], idField);
            JSONObject removed = store.remove(id);
            if (removed == null) {
                throw Exchanges.notFound("no " + kind + " with " + idField + " " + id);
            }
            Exchanges.json(exchange, 200, ok().put("deleted", removed));
            return;
        }

        switch (method) {
            case "GET":
                Exchanges.json(exchange, 200, new JSONObject().put("records", copies(store.values())));
                return;
            case "POST":
            case "PUT":
                List<JSONObject> given = records(Exchanges.jsonBody(exchange));
                // Check every record before keeping any, so a bad one leaves the store as it was.
                List<JSONObject> normalized = new ArrayList<>();
                Set<Integer> taken = new LinkedHashSet<>(store.keySet());
                for (JSONObject record : given) {
                    JSONObject n;
                    int id = record.has(idField) && !record.isNull(idField)
                            ? toInt(record.get(idField), idField) : nextId(taken);
                    taken.add(id);
                    switch (kind) {
                        case "riskindicator":
                            n = normalizeIndicator(record, id);
                            break;
                        case "riskmodel":
                            n = normalizeModel(record, id);
                            break;
                        default:
                            n = normalizeLexicon(record, id);
                    }
                    normalized.add(n);
                }
                JSONArray stored = new JSONArray();
                for (JSONObject n : normalized) {
                    int id = n.getInt(idField);
                    if (store == models) {
                        models.values().removeIf(m -> m.getInt("modelid") != id
                                && m.getString("lookupcode").equals(n.getString("lookupcode"))
                                && m.getString("rmversion").equals(n.getString("rmversion")));
                    }
                    store.put(id, n);
                    stored.put(new JSONObject(n.toString()));
                }
                Exchanges.json(exchange, 200, ok().put("stored", stored));
                return;
            default:
                throw new Exchanges.HttpError(405, method + " not served at /admin/" + kind);
        }
    }

    private static JSONObject ok() {
        return new JSONObject().put("status", new JSONObject().put("code", 200));
    }

    private static List<JSONObject> records(Object body) {
        List<JSONObject> list = new ArrayList<>();
        if (body instanceof JSONObject) {
            list.add((JSONObject) body);
        } else {
            JSONArray array = (JSONArray) body;
            for (int i = 0; i < array.length(); i++) {
                Object o = array.get(i);
                if (!(o instanceof JSONObject)) {
                    throw Exchanges.badRequest("element " + i + " of the body is not a JSON object");
                }
                list.add((JSONObject) o);
            }
        }
        return list;
    }

    private static int nextId(Set<Integer> taken) {
        int max = 0;
        for (int id : taken) {
            max = Math.max(max, id);
        }
        return max + 1;
    }

    private static JSONObject normalizeIndicator(JSONObject in, int id) {
        JSONObject r = new JSONObject(in.toString());
        r.put("id", id);
        r.put("lookupcode", text(in, "lookupcode", null));
        r.put("name", text(in, "name", null));
        r.put("desc", text(in, "desc", ""));
        r.put("usecase", text(in, "usecase", null));
        r.put("category", text(in, "category", "General"));
        r.put("derived", flag(in, "derived", false));
        r.put("properties", nameValues(in, "properties"));
        return r;
    }

    private static JSONObject normalizeLexicon(JSONObject in, int id) {
        JSONObject r = new JSONObject(in.toString());
        r.put("entitytypeid", id);
        r.put("entitytypename", text(in, "entitytypename", null));
        r.put("entitytypedesc", text(in, "entitytypedesc", ""));
        r.put("entitycolorcode", text(in, "entitycolorcode", ""));
        r.put("entitytypecategory", text(in, "entitytypecategory", "General"));
        r.put("lexiconlocation", text(in, "lexiconlocation", ""));
        r.put("status", text(in, "status", "Published"));
        return r;
    }

    private static JSONObject normalizeModel(JSONObject in, int id) {
        JSONObject r = new JSONObject(in.toString());
        r.put("modelid", id);
        r.put("lookupcode", text(in, "lookupcode", null));
        r.put("name", text(in, "name", null));
        r.put("rmversion", text(in, "rmversion", "1"));
        r.put("rmstatus", text(in, "rmstatus", "2"));
        r.put("fraudcontext", text(in, "fraudcontext", "SI"));

        Object given = in.opt("model");
        if (given != null && !(given instanceof JSONObject)) {
            throw Exchanges.badRequest("'model' must be an object holding properties, nodes and edges");
        }
        JSONObject graph = given == null ? new JSONObject() : new JSONObject(given.toString());
        graph.put("properties", nameValues(graph, "properties"));
        graph.put("edges", array(graph, "edges"));
        JSONArray nodes = array(graph, "nodes");
        for (int i = 0; i < nodes.length(); i++) {
            Object o = nodes.get(i);
            if (!(o instanceof JSONObject)) {
                throw Exchanges.badRequest("model node " + i + " is not a JSON object");
            }
            JSONObject node = (JSONObject) o;
            node.put("id", text(node, "id", null));
            node.put("type", text(node, "type", "default"));
            if (node.has("category")) {
                node.put("category", text(node, "category", null));
            }
            if (node.has("properties")) {
                node.put("properties", nameValues(node, "properties"));
            }
        }
        graph.put("nodes", nodes);
        r.put("model", graph);
        return r;
    }

    // ---------------------------------------------------------------- views

    private JSONObject nonDerivedIndicators() {
        JSONObject root = new JSONObject();
        for (JSONObject ri : indicators.values()) {
            if (ri.getBoolean("derived")) {
                continue;
            }
            JSONObject usecase = root.optJSONObject(ri.getString("usecase"));
            if (usecase == null) {
                usecase = new JSONObject();
                root.put(ri.getString("usecase"), usecase);
            }
            JSONArray group = usecase.optJSONArray(ri.getString("category"));
            if (group == null) {
                group = new JSONArray();
                usecase.put(ri.getString("category"), group);
            }
            group.put(new JSONObject(ri.toString()));
        }
        return root;
    }

    private JSONObject multipleIndicators(String jsonContent) {
        JSONArray ids;
        try {
            ids = new JSONObject(jsonContent).getJSONArray("riskindicatorids");
        } catch (JSONException e) {
            throw Exchanges.badRequest("jsonContent must be {\"riskindicatorids\":[..]}: " + e.getMessage());
        }
        Set<Integer> wanted = new LinkedHashSet<>();
        for (int i = 0; i < ids.length(); i++) {
            wanted.add(toInt(ids.get(i), "riskindicatorids"));
        }
        JSONArray details = new JSONArray();
        for (int id : wanted) {
            JSONObject ri = indicators.get(id);
            if (ri != null) {
                details.put(new JSONObject(ri.toString()));
            }
        }
        return new JSONObject().put("ridetails", details);
    }

    private JSONObject modelList() {
        JSONArray list = new JSONArray();
        for (JSONObject m : models.values()) {
            JSONObject entry = new JSONObject();
            for (String key : new String[] {"modelid", "lookupcode", "name", "rmversion", "rmstatus", "fraudcontext"}) {
                entry.put(key, m.get(key));
            }
            list.put(entry);
        }
        return new JSONObject().put("models", list);
    }

    private JSONObject modelByVersion(String lookupcode, String version) {
        for (JSONObject m : models.values()) {
            if (m.getString("lookupcode").equals(lookupcode) && m.getString("rmversion").equals(version)) {
                return m;
            }
        }
        throw Exchanges.notFound("no risk model " + lookupcode + " version " + version);
    }

    private JSONObject modelByLookupCode(String lookupcode) {
        JSONObject best = null;
        for (JSONObject m : models.values()) {
            if (!m.getString("lookupcode").equals(lookupcode)) {
                continue;
            }
            if (best == null || later(m, best)) {
                best = m;
            }
        }
        if (best == null) {
            throw Exchanges.notFound("no risk model " + lookupcode);
        }
        return best;
    }

    /** Published before unpublished, then the higher version (numerically when both are numbers). */
    private static boolean later(JSONObject a, JSONObject b) {
        boolean pa = "2".equals(a.getString("rmstatus"));
        boolean pb = "2".equals(b.getString("rmstatus"));
        if (pa != pb) {
            return pa;
        }
        String va = a.getString("rmversion");
        String vb = b.getString("rmversion");
        try {
            return Double.parseDouble(va) > Double.parseDouble(vb);
        } catch (NumberFormatException e) {
            return va.compareTo(vb) > 0;
        }
    }

    /** {"model": <the model record, its nodes completed from the kept risk indicators>}. */
    private JSONObject modelView(JSONObject stored) {
        JSONObject model = new JSONObject(stored.toString());
        JSONArray nodes = model.getJSONObject("model").getJSONArray("nodes");
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject node = nodes.getJSONObject(i);
            JSONObject ri = indicatorFor(node.getString("id"));
            if (ri == null) {
                continue;
            }
            if (!node.has("category")) {
                node.put("category", ri.getString("usecase"));
            }
            if (!node.has("properties")) {
                node.put("properties", new JSONArray(ri.getJSONArray("properties").toString()));
            }
            if (!node.has("name")) {
                node.put("name", ri.getString("name"));
            }
            if (!node.has("lookupcode")) {
                node.put("lookupcode", ri.getString("lookupcode"));
            }
        }
        return new JSONObject().put("model", model);
    }

    private JSONObject indicatorFor(String nodeId) {
        try {
            return indicators.get(Integer.parseInt(nodeId.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- field helpers

    private static JSONArray copies(Iterable<JSONObject> records) {
        JSONArray array = new JSONArray();
        for (JSONObject r : records) {
            array.put(new JSONObject(r.toString()));
        }
        return array;
    }

    /** An int from a JSON number or numeric text; anything else is a 400. */
    private static int toInt(Object value, String field) {
        if (value instanceof Integer) {
            return (Integer) value;
        }
        try {
            if (value instanceof Number) {
                double d = ((Number) value).doubleValue();
                if (d == Math.rint(d) && d >= Integer.MIN_VALUE && d <= Integer.MAX_VALUE) {
                    return (int) d;
                }
            } else if (value instanceof String) {
                return Integer.parseInt(((String) value).trim());
            }
        } catch (NumberFormatException e) {
            // falls through to the error below
        }
        throw Exchanges.badRequest("'" + field + "' must be an integer within int range, got " + value);
    }

    /** A scalar field as text; a missing or null one takes the default, or is a 400 when there is none. */
    private static String text(JSONObject in, String field, String dflt) {
        Object v = in.opt(field);
        if (v == null || JSONObject.NULL.equals(v)) {
            if (dflt == null) {
                throw Exchanges.badRequest("'" + field + "' is required");
            }
            return dflt;
        }
        if (v instanceof JSONObject || v instanceof JSONArray) {
            throw Exchanges.badRequest("'" + field + "' must be a string");
        }
        String s = v.toString();
        if (dflt == null && s.isBlank()) {
            throw Exchanges.badRequest("'" + field + "' must not be empty");
        }
        return s;
    }

    private static boolean flag(JSONObject in, String field, boolean dflt) {
        Object v = in.opt(field);
        if (v == null || JSONObject.NULL.equals(v)) {
            return dflt;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if ("true".equalsIgnoreCase(v.toString()) || "false".equalsIgnoreCase(v.toString())) {
            return Boolean.parseBoolean(v.toString());
        }
        throw Exchanges.badRequest("'" + field + "' must be true or false");
    }

    private static JSONArray array(JSONObject in, String field) {
        Object v = in.opt(field);
        if (v == null || JSONObject.NULL.equals(v)) {
            return new JSONArray();
        }
        if (!(v instanceof JSONArray)) {
            throw Exchanges.badRequest("'" + field + "' must be an array");
        }
        return new JSONArray(v.toString());
    }

    /** An array of {name, value} objects, each scalar value kept as text (the callers use getString). */
    private static JSONArray nameValues(JSONObject in, String field) {
        JSONArray list = array(in, field);
        for (int i = 0; i < list.length(); i++) {
            Object o = list.get(i);
            if (!(o instanceof JSONObject)) {
                throw Exchanges.badRequest("element " + i + " of '" + field + "' must be an object");
            }
            JSONObject p = (JSONObject) o;
            if (p.has("name")) {
                p.put("name", text(p, "name", null));
            }
            Object v = p.opt("value");
            if (v != null && !JSONObject.NULL.equals(v) && !(v instanceof JSONObject) && !(v instanceof JSONArray)) {
                p.put("value", v.toString());
            }
        }
        return list;
    }
}
