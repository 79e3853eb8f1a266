// Stand-in for the NLP disclaimer service outside this tree: splits the legal disclaimer off an
// e-mail body (007 EmailTextResource sends the text of an e-mail and shows body and disclaimer
// apart).
package surveillance.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Disclaimer service stand-in, mounted at {@code /disclaimer}.
 *
 * <p>{@code POST /disclaimer} with {@code {"emailtext":"..."}} answers
 * {@code {"status":{"code":200},"response":{"body":"...","disclaimer":"..."}}}. The disclaimer is
 * everything from the first line that opens one to the end: a line starting with "Disclaimer",
 * "Confidentiality notice", "Legal notice", "Important notice", "This e-mail/message/communication
 * (and any attachments) is/are/may contain confidential/privileged/intended ...", "The
 * information (contained) in this e-mail/message ..." or "If you are not the intended recipient /
 * have received this ... in error" (any case). Separator lines (three or more of - _ = *) right
 * before it belong to neither part. The body is the text before, without trailing white space;
 * with no such line the body is the whole text and the disclaimer "". A missing emailtext is a
 * 400.
 */
public final class DisclaimerService implements HttpHandler {

    private static final Pattern OPENING = Pattern.compile(
            "^[ \\t]*(?:[-_=*]{3,}[ \\t]*\\R[ \\t]*)*"
            + "((?:disclaimer|confidentiality (?:notice|note)|legal notice|important notice)\\b"
            + "|(?:this|the) (?:e-?mail|message|communication)\\b[^\\n]{0,80}?\\b(?:is|are|may|contains?)\\b[^\\n]{0,40}?"
            + "\\b(?:confidential|privileged|intended)"
            + "|the information (?:contained )?in this (?:e-?mail|message|communication)"
            + "|if you (?:are not the intended recipient|have received this\\b[^\\n]{0,60}?\\bin error))",
            Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod().toUpperCase();
        String path = Exchanges.subPath(exchange);
        if (!path.equals("/")) {
            throw Exchanges.notFound("no disclaimer service path " + path + " (POST /disclaimer)");
        }
        if (!method.equals("POST")) {
            throw new Exchanges.HttpError(405, method + " not served at /disclaimer");
        }
        Object body = Exchanges.jsonBody(exchange);
        if (!(body instanceof JSONObject) || !((JSONObject) body).has("emailtext") || ((JSONObject) body).isNull("emailtext")) {
            throw Exchanges.badRequest("emailtext is required");
        }
        String[] parts = split(((JSONObject) body).getString("emailtext"));
        JSONObject reply = new JSONObject();
        reply.put("status", new JSONObject().put("code", 200));
        reply.put("response", new JSONObject().put("body", parts[0]).put("disclaimer", parts[1]));
        Exchanges.json(exchange, 200, reply);
    }

    /** {body, disclaimer}. */
    static String[] split(String text) {
        Matcher m = OPENING.matcher(text);
        if (!m.find()) {
            return new String[] {text, ""};
        }
        return new String[] {text.substring(0, m.start()).stripTrailing(), text.substring(m.start(1)).strip()};
    }
}
