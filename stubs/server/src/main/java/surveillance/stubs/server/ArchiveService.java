// Stand-in for the e-mail and chat archive outside this tree: it keeps the e-mails and chats it is
// given, by global id and start time, and answers the archive GET of the e-comm data services
// (007 EmailTextResource) from them, behind HTTP Digest authentication.
package surveillance.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Archive stand-in, mounted at {@code /archive}.
 *
 * <h2>Giving data (admin paths, no authentication)</h2>
 * <ul>
 * <li>{@code POST /archive/admin/communication} — one communication or an array of them; each is
 * kept under its (gcid, startTime), replacing one kept there before:
 * <ul>
 * <li>an e-mail: {@code {"gcid":"G-1", "startTime":"2024-06-01 10:15:30.250", "type":"email",
 * "subject":"...", "from":"a@x", "to":["b@x"], "body":"plain text", "html":"<p>...</p>"}};
 * required gcid, startTime, body; html is optional (kept as a second, text/html body event);</li>
 * <li>a chat: {@code {"gcid":"G-2", "startTime":1717236930250, "type":"chat",
 * "messages":[{"from":"alice", "text":"hi"}, {"from":"bob", "text":"file.pdf",
 * "type":"FileTransfer", "contentType":"application/pdf"}]}}; required gcid, startTime and at
 * least one message with from and text; a message's type defaults to "Message", its contentType
 * to "text/plain".</li>
 * </ul>
 * startTime is epoch milliseconds (number or digits) or UTC text {@code yyyy-MM-dd HH:mm:ss[.S..]}.
 * The reply is {@code {"status":{"code":200},"stored":[{"gcid","startTime":<ms>,"type"}..]}}.</li>
 * <li>{@code GET /archive/admin/communication} lists the kept communications as given
 * ({@code {"records":[..]}}); {@code DELETE /archive/admin} removes everything.</li>
 * </ul>
 *
 * <h2>What the callers read</h2>
 * {@code GET /archive/communication?gcid=G-1&startTime=<epoch ms>} with HTTP Digest
 * authentication (realm "archive", qop "auth", MD5; user and password from system properties
 * {@code stubs.archive.user} / {@code stubs.archive.password}, by default archive-reader /
 * archive-secret). Without valid credentials: 401 and a fresh challenge. Unknown (gcid,
 * startTime): 404. Else {@code {"response":{"results":{"gcid", "startTime", "type",
 * "metadata":{"attributes":[{"name","value"}..]}, "events":[{"textEventData":{..}}..]}}}}: an
 * e-mail has attributes subject, from, to and body events {@code {"style":"body",
 * "contentType":"text/plain"|"text/html", "content"}}; a chat has the attribute participants and
 * one event per message {@code {"type", "contentType", "creatorParticipant":{"networkDisplayName"},
 * "content", "eventTime"}} (eventTime in epoch ms, one second apart from startTime on).
 */
public final class ArchiveService implements HttpHandler {

    private static final String ADMIN = "/admin";
    private static final String REALM = "archive";
    private static final DateTimeFormatter TEXT_TIME = new DateTimeFormatterBuilder().appendPattern("uuuu-MM-dd HH:mm:ss")
            .optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true).optionalEnd().toFormatter();

    private final DigestAuth digest = new DigestAuth(REALM, System.getProperty("stubs.archive.user", "archive-reader"),
            System.getProperty("stubs.archive.password", "archive-secret"));

    /** "gcid|startTime ms" → the communication as kept (normalized). */
    private final Map<String, JSONObject> communications = new LinkedHashMap<>();

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod().toUpperCase();
        String path = Exchanges.subPath(exchange);

        if (path.equals(ADMIN) || path.startsWith(ADMIN + "/")) {
            admin(exchange, method, path.substring(ADMIN.length()));
            return;
        }
        if (!path.equals("/communication")) {
            throw Exchanges.notFound("no archive path " + path + " (GET /communication?gcid=..&startTime=..)");
        }
        if (!method.equals("GET")) {
            throw new Exchanges.HttpError(405, method + " not served at " + path);
        }
        if (!digest.authorized(exchange)) {
            digest.challenge(exchange);
            return;
        }
        String gcid = Exchanges.requiredParam(exchange, "gcid");
        long startTime = toMillis(Exchanges.requiredParam(exchange, "startTime"));
        JSONObject kept = communications.get(key(gcid, startTime));
        if (kept == null) {
            throw Exchanges.notFound("no communication with gcid " + gcid + " and startTime " + startTime);
        }
        Exchanges.json(exchange, 200, new JSONObject().put("response", new JSONObject().put("results", snapshot(kept))));
    }

    // ---------------------------------------------------------------- admin

    private void admin(HttpExchange exchange, String method, String rest) throws IOException {
        if (rest.isEmpty() || rest.equals("/")) {
            if (!method.equals("DELETE")) {
                throw new Exchanges.HttpError(405, method + " not served at /admin");
            }
            communications.clear();
            Exchanges.json(exchange, 200, new JSONObject().put("status", new JSONObject().put("code", 200)));
            return;
        }
        if (!rest.equals("/communication")) {
            throw Exchanges.notFound("no admin path /admin" + rest + " (communication)");
        }
        switch (method) {
            case "GET":
                Exchanges.json(exchange, 200, new JSONObject().put("records", new JSONArray(communications.values())));
                return;
            case "POST":
            case "PUT":
                Object body = Exchanges.jsonBody(exchange);
                List<JSONObject> given = new ArrayList<>();
                if (body instanceof JSONArray) {
                    for (Object item : (JSONArray) body) {
                        if (!(item instanceof JSONObject)) {
                            throw Exchanges.badRequest("each communication must be a JSON object");
                        }
                        given.add((JSONObject) item);
                    }
                } else {
                    given.add((JSONObject) body);
                }
                // Check them all before keeping any, so a bad one leaves the archive as it was.
                List<JSONObject> normalized = new ArrayList<>();
                for (JSONObject record : given) {
                    normalized.add(normalize(record));
                }
                JSONArray stored = new JSONArray();
                for (JSONObject n : normalized) {
                    communications.put(key(n.getString("gcid"), n.getLong("startTime")), n);
                    stored.put(new JSONObject().put("gcid", n.getString("gcid"))
                            .put("startTime", n.getLong("startTime")).put("type", n.getString("type")));
                }
                Exchanges.json(exchange, 200, new JSONObject().put("status", new JSONObject().put("code", 200)).put("stored", stored));
                return;
            default:
                throw new Exchanges.HttpError(405, method + " not served at /admin" + rest);
        }
    }

    private static JSONObject normalize(JSONObject record) {
        String gcid = record.optString("gcid", "").trim();
        if (gcid.isEmpty()) {
            throw Exchanges.badRequest("gcid is required");
        }
        if (!record.has("startTime") || record.isNull("startTime")) {
            throw Exchanges.badRequest("startTime is required (" + gcid + ")");
        }
        long startTime = toMillis(String.valueOf(record.get("startTime")));
        String type = record.optString("type", "email").trim().toLowerCase();
        JSONObject n = new JSONObject().put("gcid", gcid).put("startTime", startTime);
        switch (type) {
            case "email":
            case "e-mail":
                if (!record.has("body") || record.isNull("body")) {
                    throw Exchanges.badRequest("an e-mail needs a body (" + gcid + ")");
                }
                n.put("type", "email");
                n.put("subject", record.optString("subject", ""));
                n.put("from", record.optString("from", ""));
                n.put("to", addresses(record.opt("to")));
                n.put("body", record.getString("body"));
                if (record.has("html") && !record.isNull("html")) {
                    n.put("html", record.getString("html"));
                }
                return n;
            case "chat":
                JSONArray messages = record.optJSONArray("messages");
                if (messages == null || messages.length() == 0) {
                    throw Exchanges.badRequest("a chat needs at least one message (" + gcid + ")");
                }
                JSONArray kept = new JSONArray();
                for (int i = 0; i < messages.length(); i++) {
                    JSONObject m = messages.optJSONObject(i);
                    if (m == null || m.optString("from", "").isEmpty() || !m.has("text")) {
                        throw Exchanges.badRequest("chat message " + i + " needs from and text (" + gcid + ")");
                    }
                    kept.put(new JSONObject().put("from", m.getString("from")).put("text", m.getString("text"))
                            .put("type", m.optString("type", "Message"))
                            .put("contentType", m.optString("contentType", "text/plain")));
                }
                n.put("type", "chat");
                n.put("messages", kept);
                return n;
            default:
                throw Exchanges.badRequest("type must be email or chat, not " + type);
        }
    }

    private static JSONArray addresses(Object to) {
        JSONArray result = new JSONArray();
        if (to instanceof JSONArray) {
            for (Object a : (JSONArray) to) {
                result.put(String.valueOf(a));
            }
        } else if (to != null && to != JSONObject.NULL && !String.valueOf(to).isBlank()) {
            for (String a : String.valueOf(to).split(",")) {
                if (!a.isBlank()) {
                    result.put(a.trim());
                }
            }
        }
        return result;
    }

    // ---------------------------------------------------------------- the archive's reply

    private static JSONObject snapshot(JSONObject kept) {
        JSONArray attributes = new JSONArray();
        JSONArray events = new JSONArray();
        if (kept.getString("type").equals("email")) {
            attributes.put(attribute("subject", kept.getString("subject")));
            attributes.put(attribute("from", kept.getString("from")));
            attributes.put(attribute("to", String.join(", ", toStrings(kept.getJSONArray("to")))));
            events.put(new JSONObject().put("textEventData", new JSONObject().put("style", "body")
                    .put("contentType", "text/plain").put("content", kept.getString("body"))));
            if (kept.has("html")) {
                events.put(new JSONObject().put("textEventData", new JSONObject().put("style", "body")
                        .put("contentType", "text/html").put("content", kept.getString("html"))));
            }
        } else {
            JSONArray messages = kept.getJSONArray("messages");
            List<String> participants = new ArrayList<>();
            long time = kept.getLong("startTime");
            for (int i = 0; i < messages.length(); i++) {
                JSONObject m = messages.getJSONObject(i);
                if (!participants.contains(m.getString("from"))) {
                    participants.add(m.getString("from"));
                }
                events.put(new JSONObject().put("textEventData", new JSONObject()
                        .put("type", m.getString("type")).put("contentType", m.getString("contentType"))
                        .put("creatorParticipant", new JSONObject().put("networkDisplayName", m.getString("from")))
                        .put("content", m.getString("text")).put("eventTime", time + 1000L * i)));
            }
            attributes.put(attribute("participants", String.join(", ", participants)));
        }
        return new JSONObject().put("gcid", kept.getString("gcid")).put("startTime", kept.getLong("startTime"))
                .put("type", kept.getString("type"))
                .put("metadata", new JSONObject().put("attributes", attributes)).put("events", events);
    }

    private static JSONObject attribute(String name, String value) {
        return new JSONObject().put("name", name).put("value", value);
    }

    private static List<String> toStrings(JSONArray array) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            result.add(array.getString(i));
        }
        return result;
    }

    private static String key(String gcid, long startTime) {
        return gcid + "|" + startTime;
    }

    private static long toMillis(String value) {
        String v = value.trim();
        if (v.matches("-?\\d+")) {
            return Long.parseLong(v);
        }
        try {
            return LocalDateTime.parse(v, TEXT_TIME).toInstant(ZoneOffset.UTC).toEpochMilli();
        } catch (DateTimeParseException e) {
            throw Exchanges.badRequest("startTime must be epoch milliseconds or 'yyyy-MM-dd HH:mm:ss[.SSS]' (UTC), not " + value);
        }
    }
}
