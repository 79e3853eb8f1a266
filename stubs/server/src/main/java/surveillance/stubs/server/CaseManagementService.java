// Stand-in for the case-management server outside this tree that 005's case manager and 009's
// RegisterSIFS talk to: it hands out tokens, keeps the assessment messages (alert cases) it
// receives, and the contexts, assessment values and actions, analysis flows (with their state) and
// business objects it is given, and answers from them.
package surveillance.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Case-management server stand-in, mounted at {@code /casemanagement}. User and password: system
 * properties {@code stubs.casemanagement.user} / {@code stubs.casemanagement.password}, by default
 * case-admin / case-admin-secret.
 *
 * <ul>
 * <li>{@code POST /auth/token} {@code {"username","password"}} → 200 {@code {"token"}}; 401 for a wrong user.</li>
 * </ul>
 * Every other path (but admin) needs the header {@code x-access-token} with a handed-out token and
 * HTTP Basic credentials of the user (else 401):
 * <ul>
 * <li>{@code POST /assessments}, an {@code AnalysisAssessedResults} XML document (400 if it does not
 * parse): kept, as text and read into JSON (remoteSystemRef, startTimeStamp, score, context,
 * resultProperties as propertyType → propertyValue, the event and the parties of its CDATA result
 * objects); 200 {@code {"id"}}.</li>
 * <li>{@code PUT /contexts} {@code [{"name",..}..]}: each kept by name (a known name keeps its id);
 * 200, the array with each context's {@code id}.</li>
 * <li>{@code PUT /contexts/assessmentvalues} {@code [{"context":{"value":name},"ranges":[..]}..]}:
 * each kept as its context's "assessmentvalues"; 200, the array. An unknown context: 404.</li>
 * <li>{@code PUT /assessmentactions/{context}} {@code [{"value",..}..]}: kept with the context by
 * value; 204.</li>
 * <li>{@code POST /flows} {@code {"name","context","deployment_metadata":[{"version",..}]}}: a new
 * version of the flow of that name (state "draft"); 200, the flow with
 * {@code deployment_metadata[0].{version_id, element_id}} (text). An unknown context: 404.</li>
 * <li>{@code PUT /flows/{element_id}/state} {@code {"version":version_id,"state"}}: sets that
 * version's state; 200, the version. Unknown flow or version: 404.</li>
 * <li>{@code PUT /businessobjects?context_csv_list=a,b} a JSON object: kept with each context by
 * its name; 200.
 * A body that is not a JSON object: 400; an unknown context: 404.</li>
 * </ul>
 * Admin (no authentication): {@code GET /admin/state} answers {@code {"contexts":[..],
 * "flows":[..], "assessments":[..], "calls":["METHOD /path?query"..]}} (calls: every request but
 * admin ones, oldest first); {@code DELETE /admin} removes everything.
 */
public final class CaseManagementService implements HttpHandler {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final String user = System.getProperty("stubs.casemanagement.user", "case-admin");
    private final String password = System.getProperty("stubs.casemanagement.password", "case-admin-secret");

    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** context name → {"id","name",..,"assessmentvalues","assessmentactions","businessobjects"}. */
    private final Map<String, JSONObject> contexts = new LinkedHashMap<>();
    /** element id → {"element_id","name","context","versions":[..]}. */
    private final Map<String, JSONObject> flows = new LinkedHashMap<>();
    private final List<JSONObject> assessments = new ArrayList<>();
    private final List<String> calls = new ArrayList<>();
    private long nextId = 1;

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod().toUpperCase();
        String path = Exchanges.subPath(exchange);
        if (path.startsWith("/admin")) {
            admin(exchange, method, path);
            return;
        }
        String query = exchange.getRequestURI().getRawQuery();
        calls.add(method + " " + path + (query == null ? "" : "?" + query));
        if (path.equals("/auth/token") && method.equals("POST")) {
            Object body = Exchanges.jsonBody(exchange);
            if (!(body instanceof JSONObject) || !user.equals(((JSONObject) body).optString("username"))
                    || !password.equals(((JSONObject) body).optString("password"))) {
                throw new Exchanges.HttpError(401, "wrong user name or password");
            }
            byte[] bytes = new byte[24];
            RANDOM.nextBytes(bytes);
            String token = HexFormat.of().formatHex(bytes);
            tokens.add(token);
            Exchanges.json(exchange, 200, new JSONObject().put("token", token));
            return;
        }
        authorize(exchange);
        String[] parts = path.substring(1).split("/");
        if (path.equals("/assessments") && method.equals("POST")) {
            JSONObject assessment = readAssessment(Exchanges.body(exchange)).put("id", nextId++);
            assessments.add(assessment);
            Exchanges.json(exchange, 200, new JSONObject().put("id", assessment.get("id")));
        } else if (path.equals("/contexts") && method.equals("PUT")) {
            JSONArray reply = new JSONArray();
            for (JSONObject given : objects(Exchanges.jsonBody(exchange))) {
                String name = given.optString("name", "");
                if (name.isEmpty()) {
                    throw Exchanges.badRequest("a context needs a name");
                }
                JSONObject kept = contexts.computeIfAbsent(name, n -> new JSONObject().put("id", nextId++)
                        .put("assessmentactions", new JSONArray()).put("businessobjects", new JSONArray()));
                for (String key : given.keySet()) {
                    kept.put(key, given.get(key));
                }
                reply.put(new JSONObject(given.toString()).put("id", kept.getLong("id")));
            }
            Exchanges.json(exchange, 200, reply);
        } else if (path.equals("/contexts/assessmentvalues") && method.equals("PUT")) {
            JSONArray reply = new JSONArray();
            for (JSONObject given : objects(Exchanges.jsonBody(exchange))) {
                JSONObject context = given.optJSONObject("context");
                context(context == null ? "" : context.optString("value", "")).put("assessmentvalues", given);
                reply.put(given);
            }
            Exchanges.json(exchange, 200, reply);
        } else if (parts.length == 2 && parts[0].equals("assessmentactions") && method.equals("PUT")) {
            JSONObject context = context(parts[1]);
            for (JSONObject given : objects(Exchanges.jsonBody(exchange))) {
                keep(context.getJSONArray("assessmentactions"), "value", given);
            }
            exchange.sendResponseHeaders(204, -1);
        } else if (path.equals("/flows") && method.equals("POST")) {
            Object body = Exchanges.jsonBody(exchange);
            JSONObject given = objects(body).get(0);
            String name = given.optString("name", "");
            JSONArray metadata = given.optJSONArray("deployment_metadata");
            if (!(body instanceof JSONObject) || name.isEmpty() || metadata == null || metadata.optJSONObject(0) == null) {
                throw Exchanges.badRequest("a flow needs a name and deployment_metadata[0]");
            }
            context(given.optString("context", ""));
            JSONObject flow = null;
            for (JSONObject known : flows.values()) {
                if (known.getString("name").equals(name)) {
                    flow = known;
                }
            }
            if (flow == null) {
                flow = new JSONObject().put("element_id", String.valueOf(nextId++)).put("versions", new JSONArray());
                flows.put(flow.getString("element_id"), flow);
            }
            for (String key : given.keySet()) {
                if (!key.equals("deployment_metadata")) {
                    flow.put(key, given.get(key));
                }
            }
            JSONObject version = new JSONObject(metadata.getJSONObject(0).toString()).put("version_id", String.valueOf(nextId++))
                    .put("element_id", flow.getString("element_id")).put("state", "draft");
            flow.getJSONArray("versions").put(version);
            JSONObject reply = new JSONObject(given.toString()).put("element_id", flow.getString("element_id"))
                    .put("deployment_metadata", new JSONArray().put(version));
            Exchanges.json(exchange, 200, reply);
        } else if (parts.length == 3 && parts[0].equals("flows") && parts[2].equals("state") && method.equals("PUT")) {
            JSONObject flow = flows.get(parts[1]);
            if (flow == null) {
                throw Exchanges.notFound("no flow " + parts[1]);
            }
            JSONObject given = objects(Exchanges.jsonBody(exchange)).get(0);
            String state = given.optString("state", "");
            if (state.isEmpty()) {
                throw Exchanges.badRequest("a state is required");
            }
            JSONObject version = null;
            JSONArray versions = flow.getJSONArray("versions");
            for (int i = 0; i < versions.length(); i++) {
                if (versions.getJSONObject(i).getString("version_id").equals(given.optString("version"))) {
                    version = versions.getJSONObject(i);
                }
            }
            if (version == null) {
                throw Exchanges.notFound("flow " + parts[1] + " has no version " + given.opt("version"));
            }
            Exchanges.json(exchange, 200, version.put("state", state));
        } else if (path.equals("/businessobjects") && method.equals("PUT")) {
            Object body = Exchanges.jsonBody(exchange);
            if (!(body instanceof JSONObject)) {
                throw Exchanges.badRequest("a business object is a JSON object");
            }
            List<JSONObject> targets = new ArrayList<>();
            for (String name : Exchanges.requiredParam(exchange, "context_csv_list").split(",")) {
                targets.add(context(name.trim()));
            }
            for (JSONObject context : targets) {
                keep(context.getJSONArray("businessobjects"), "name", (JSONObject) body);
            }
            Exchanges.json(exchange, 200, body);
        } else {
            throw Exchanges.notFound("no case-management path " + method + " " + path);
        }
    }

    private void admin(HttpExchange exchange, String method, String path) throws IOException {
        if (path.equals("/admin/state") && method.equals("GET")) {
            Exchanges.json(exchange, 200, new JSONObject().put("contexts", new JSONArray(contexts.values()))
                    .put("flows", new JSONArray(flows.values())).put("assessments", new JSONArray(assessments))
                    .put("calls", new JSONArray(calls)));
        } else if (path.equals("/admin") && method.equals("DELETE")) {
            contexts.clear();
            flows.clear();
            assessments.clear();
            calls.clear();
            Exchanges.json(exchange, 200, new JSONObject().put("status", new JSONObject().put("code", 200)));
        } else {
            throw Exchanges.notFound("no admin path " + method + " " + path + " (GET /admin/state, DELETE /admin)");
        }
    }

    /** A handed-out token in x-access-token and the user's Basic credentials, or 401. */
    private void authorize(HttpExchange exchange) {
        String token = exchange.getRequestHeaders().getFirst("x-access-token");
        String basic = exchange.getRequestHeaders().getFirst("Authorization");
        String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        if (token == null || !tokens.contains(token) || !expected.equals(basic)) {
            throw new Exchanges.HttpError(401, "a valid x-access-token and the user's Basic credentials are required");
        }
    }

    private JSONObject context(String name) {
        JSONObject context = contexts.get(name);
        if (context == null) {
            throw Exchanges.notFound("no context " + name);
        }
        return context;
    }

    /** Puts the object into the array in place of the one with the same value under key, or at its end. */
    private static void keep(JSONArray array, String key, JSONObject object) {
        for (int i = 0; i < array.length(); i++) {
            if (String.valueOf(array.getJSONObject(i).opt(key)).equals(String.valueOf(object.opt(key)))) {
                array.put(i, object);
                return;
            }
        }
        array.put(object);
    }

    /** The objects of a JSON array body, or the one object of an object body. */
    private static List<JSONObject> objects(Object body) {
        List<JSONObject> list = new ArrayList<>();
        if (body instanceof JSONObject) {
            list.add((JSONObject) body);
        } else {
            for (Object item : (JSONArray) body) {
                if (!(item instanceof JSONObject)) {
                    throw Exchanges.badRequest("each element must be a JSON object");
                }
                list.add((JSONObject) item);
            }
        }
        if (list.isEmpty()) {
            throw Exchanges.badRequest("nothing given");
        }
        return list;
    }

    // ---------------------------------------------------------------- assessment messages

    private static JSONObject readAssessment(String xml) {
        Element root = parse(xml);
        if (!root.getTagName().equals("AnalysisAssessedResults")) {
            throw Exchanges.badRequest("expected AnalysisAssessedResults, not " + root.getTagName());
        }
        JSONObject read = new JSONObject().put("xml", xml);
        JSONObject properties = new JSONObject();
        JSONArray parties = new JSONArray();
        for (Element child : children(root)) {
            switch (child.getTagName()) {
                case "resultData":
                    for (Element data : children(child)) {
                        if (data.getTagName().equals("resultDetails")) {
                            for (Element detail : children(data)) {
                                if (detail.getTagName().equals("resultProperties")) {
                                    properties.put(detail.getAttribute("propertyType"), detail.getAttribute("propertyValue"));
                                }
                            }
                        } else if (children(data).isEmpty()) {
                            read.put(data.getTagName(), data.getTextContent());
                        }
                    }
                    break;
                case "resultObject":
                    Object object = toJson(parse(child.getTextContent()));
                    if (child.getAttribute("type").equals("event")) {
                        read.put("event", object);
                    } else {
                        parties.put(object);
                    }
                    break;
                default:
                    read.put(child.getTagName(), child.getTextContent());
            }
        }
        return read.put("resultProperties", properties).put("parties", parties);
    }

    private static Element parse(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
                    .getDocumentElement();
        } catch (Exception e) {
            throw Exchanges.badRequest("not well-formed XML: " + e.getMessage());
        }
    }

    private static List<Element> children(Element element) {
        List<Element> list = new ArrayList<>();
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                list.add((Element) n);
            }
        }
        return list;
    }

    /** Text for a leaf; an array for a list (children of one name, element name ending in s); else an object. */
    private static Object toJson(Element element) {
        List<Element> children = children(element);
        if (children.isEmpty()) {
            return element.getTextContent();
        }
        String first = children.get(0).getTagName();
        boolean list = element.getTagName().endsWith("s") && children.stream().allMatch(c -> c.getTagName().equals(first));
        JSONArray array = new JSONArray();
        JSONObject object = new JSONObject();
        for (Element child : children) {
            array.put(toJson(child));
            object.put(child.getTagName(), toJson(child));
        }
        return list ? array : object;
    }
}
