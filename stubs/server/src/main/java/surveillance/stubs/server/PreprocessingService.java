// Stand-in for the NLP preprocessing service outside this tree: tells out-of-office replies and
// spam apart from the text of an e-mail (006 PreprocessingFeature sends every e-mail's text).
package surveillance.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Preprocessing service stand-in, mounted at {@code /preprocessing}.
 *
 * <p>{@code POST /preprocessing} with {@code {"text":"..."}} answers
 * {@code {"status":{"code":200},"response":{"model_responses":[{"model":"out_of_office",
 * "out_of_office_status":bool},{"model":"spam","spam_status":bool}]}}}. A text is an
 * out-of-office reply when it says so ("out of (the) office", "automatic reply", "on
 * (annual/parental/sick) leave", "on vacation/holiday", "away from the office", "limited access
 * to e-mail"), and spam when it carries a mass-mail phrase ("unsubscribe", "click here", "you have
 * (been selected|won)", "claim your prize", "100% free", "free gift"); any case. A missing text is
 * a 400.
 */
public final class PreprocessingService implements HttpHandler {

    private static final Pattern OUT_OF_OFFICE = Pattern.compile(
            "\\bout of (?:the )?office\\b|\\bauto(?:matic|-)? ?reply\\b|\\bon (?:annual |parental |sick )?leave\\b"
            + "|\\bon (?:vacation|holiday)\\b|\\baway from (?:the |my )?office\\b|\\blimited access to (?:e-?mail|my e-?mail)\\b",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern SPAM = Pattern.compile(
            "\\bunsubscribe\\b|\\bclick here\\b|\\byou have (?:been selected|won)\\b|\\bclaim your prize\\b"
            + "|100% free|\\bfree gift\\b",
            Pattern.CASE_INSENSITIVE);

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod().toUpperCase();
        String path = Exchanges.subPath(exchange);
        if (!path.equals("/")) {
            throw Exchanges.notFound("no preprocessing service path " + path + " (POST /preprocessing)");
        }
        if (!method.equals("POST")) {
            throw new Exchanges.HttpError(405, method + " not served at /preprocessing");
        }
        Object body = Exchanges.jsonBody(exchange);
        if (!(body instanceof JSONObject) || ((JSONObject) body).optString("text", null) == null) {
            throw Exchanges.badRequest("text is required");
        }
        String text = ((JSONObject) body).getString("text");
        JSONArray responses = new JSONArray();
        responses.put(new JSONObject().put("model", "out_of_office").put("out_of_office_status", OUT_OF_OFFICE.matcher(text).find()));
        responses.put(new JSONObject().put("model", "spam").put("spam_status", SPAM.matcher(text).find()));
        JSONObject reply = new JSONObject();
        reply.put("status", new JSONObject().put("code", 200));
        reply.put("response", new JSONObject().put("model_responses", responses));
        Exchanges.json(exchange, 200, reply);
    }
}
