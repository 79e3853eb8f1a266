// Stand-in for the NLP discovery service outside this tree: finds who does what to what in a text,
// clause by clause (006 RuleFeatureExtraction posts a communication's clean text and matches the
// parts against its lexicon annotations).
package surveillance.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Discovery service stand-in, mounted at {@code /discovery}.
 *
 * <p>{@code POST /discovery} with the plain text as the body answers
 * {@code {"status":{"code":200},"entities":[{"context","actionverb","object","is_negative",
 * "emotion","sentence"}..]}}, one entry per clause that holds an action verb. Clauses are the
 * parts of a sentence between . ! ? ; , line ends and the words "and", "but", "so"; words are
 * lower-cased. The action verb is the clause's first word from the verb list below; context is the
 * words before it (negations and helper verbs left out), object the words after it; is_negative
 * is the text "true" when a negation (not, never, no, don't, ...) stands before the verb, else
 * "false"; emotion is the clause's first emotion word, else "".
 * Verbs: buy, sell, short, trade, invest, hold, dump, pump, move, execute, book, cancel, share,
 * send, forward, pass, leak, tell, keep, hide, delete, destroy, cover, join, split, act, trust,
 * promise, guarantee, wire, transfer, pay, call, meet, wait, announce, release, publish.
 */
public final class DiscoveryService implements HttpHandler {

    private static final Pattern CLAUSE = Pattern.compile("[^.!?;,\\n]+");
    private static final Pattern CONJUNCTION = Pattern.compile("\\s+(?:and|but|so)\\s+", Pattern.CASE_INSENSITIVE);
    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}'$]+");
    private static final Set<String> VERBS = words("buy sell short trade invest hold dump pump move execute book cancel share"
            + " send forward pass leak tell keep hide delete destroy cover join split act trust promise guarantee wire"
            + " transfer pay call meet wait announce release publish");
    private static final Set<String> NEGATIONS = words("not never no nobody nothing don't doesn't didn't won't can't"
            + " cannot shouldn't mustn't isn't aren't wasn't");
    private static final Set<String> HELPERS = words("will would should shall must can could may might do does did please"
            + " let's to");
    private static final Set<String> EMOTIONS = words("angry furious annoyed upset sad unhappy worried afraid scared nervous"
            + " happy glad pleased delighted excited disgusted");

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod().toUpperCase();
        String path = Exchanges.subPath(exchange);
        if (!path.equals("/")) {
            throw Exchanges.notFound("no discovery service path " + path + " (POST /discovery)");
        }
        if (!method.equals("POST")) {
            throw new Exchanges.HttpError(405, method + " not served at /discovery");
        }
        JSONObject reply = new JSONObject();
        reply.put("status", new JSONObject().put("code", 200));
        reply.put("entities", discover(Exchanges.body(exchange)));
        Exchanges.json(exchange, 200, reply);
    }

    static JSONArray discover(String text) {
        JSONArray entities = new JSONArray();
        Matcher part = CLAUSE.matcher(text);
        while (part.find()) {
            for (String clause : CONJUNCTION.split(part.group())) {
                List<String> words = new ArrayList<>();
                Matcher word = WORD.matcher(clause.toLowerCase(Locale.ROOT).replace('\u2019', '\''));
                while (word.find()) {
                    words.add(word.group());
                }
                int verb = -1;
                for (int i = 0; i < words.size() && verb < 0; i++) {
                    if (VERBS.contains(words.get(i))) {
                        verb = i;
                    }
                }
                if (verb < 0) {
                    continue;
                }
                boolean negative = false;
                List<String> context = new ArrayList<>();
                for (String w : words.subList(0, verb)) {
                    if (NEGATIONS.contains(w)) {
                        negative = true;
                    } else if (!HELPERS.contains(w)) {
                        context.add(w);
                    }
                }
                String emotion = "";
                for (String w : words) {
                    if (EMOTIONS.contains(w)) {
                        emotion = w;
                        break;
                    }
                }
                entities.put(new JSONObject().put("context", String.join(" ", context))
                        .put("actionverb", words.get(verb))
                        .put("object", String.join(" ", words.subList(verb + 1, words.size())))
                        .put("is_negative", String.valueOf(negative)).put("emotion", emotion)
                        .put("sentence", clause.strip()));
            }
        }
        return entities;
    }

    private static Set<String> words(String list) {
        return new HashSet<>(Arrays.asList(list.split(" +")));
    }
}
