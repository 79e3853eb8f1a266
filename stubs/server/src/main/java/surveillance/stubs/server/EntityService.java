// Stand-in for the NLP entity extraction service outside this tree: finds the people,
// organizations, places and ticker symbols a text names (006 EntityFeatureExtractor posts a
// communication's clean text; 008 keeps the entities of type people, organization, location and
// ticker).
package surveillance.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Entity service stand-in, mounted at {@code /entity}.
 *
 * <p>{@code POST /entity} with the plain text as the body answers
 * {@code {"status":{"code":200},"entities":[{"name":"...","type":"..."}..]}}, each (name, type)
 * once, in the order first seen:
 * <ul>
 * <li>organization — a run of capitalized words ending in Inc, Corp, Corporation, Ltd, LLC, plc,
 * Bank, Group, Capital, Partners, Holdings, Securities or Fund ("Acme Capital");</li>
 * <li>location — a run of capitalized words right after "in", "at", "from" or "near"
 * ("from New York");</li>
 * <li>people — any other run of two or three capitalized words ("Tom Trader"), leaving out
 * greetings, closings, weekdays and months;</li>
 * <li>ticker — a word of 2 to 5 capital letters, or one after "$" ("ORCL", "$MSFT"), leaving out
 * common abbreviations (CEO, FYI, USD, ...).</li>
 * </ul>
 * An empty body gives no entities.
 */
public final class EntityService implements HttpHandler {

    private static final Pattern CAPITALIZED_RUN = Pattern.compile("\\b[A-Z][a-z]+(?:[ \\t]+[A-Z][a-z]+)*\\b");
    private static final Pattern TICKER = Pattern.compile("(?<![\\w$])\\$?([A-Z]{2,5})\\b");
    private static final Pattern PLACE_WORD = Pattern.compile("\\b(?:in|at|from|near)[ \\t]+$");
    private static final Set<String> ORGANIZATION_ENDS = words("Inc Corp Corporation Ltd Llc Plc Bank Group Capital Partners"
            + " Holdings Securities Fund");
    private static final Set<String> NOT_NAMES = words("The This That These Those Hi Hello Dear Thanks Thank Regards Best"
            + " Cheers Kind Please Monday Tuesday Wednesday Thursday Friday Saturday Sunday January February March April"
            + " May June July August September October November December Re Fw Fwd");
    private static final Set<String> NOT_TICKERS = words("CEO CFO COO CTO FYI ASAP USD EUR GBP JPY RE FW FWD PM AM US UK EU"
            + " EOD COB IPO NDA OK HR IT PDF CC BCC");

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod().toUpperCase();
        String path = Exchanges.subPath(exchange);
        if (!path.equals("/")) {
            throw Exchanges.notFound("no entity service path " + path + " (POST /entity)");
        }
        if (!method.equals("POST")) {
            throw new Exchanges.HttpError(405, method + " not served at /entity");
        }
        JSONArray entities = new JSONArray();
        for (Map.Entry<String, String> entity : extract(Exchanges.body(exchange)).entrySet()) {
            String[] nameType = entity.getKey().split("\n", 2);
            entities.put(new JSONObject().put("name", nameType[0]).put("type", nameType[1]));
        }
        JSONObject reply = new JSONObject();
        reply.put("status", new JSONObject().put("code", 200));
        reply.put("entities", entities);
        Exchanges.json(exchange, 200, reply);
    }

    /** "name\ntype" keys in the order first seen. */
    static Map<String, String> extract(String text) {
        Map<Integer, String> found = new TreeMap<>();
        Matcher run = CAPITALIZED_RUN.matcher(text);
        while (run.find()) {
            String[] words = run.group().split("[ \\t]+");
            int from = 0;
            while (from < words.length && NOT_NAMES.contains(words[from])) {
                from++;
            }
            if (from == words.length) {
                continue;
            }
            String name = String.join(" ", Arrays.copyOfRange(words, from, words.length));
            String before = text.substring(0, run.start());
            String type;
            if (ORGANIZATION_ENDS.contains(capitalize(words[words.length - 1]))) {
                type = "organization";
            } else if (PLACE_WORD.matcher(before).find()) {
                type = "location";
            } else if (words.length - from >= 2 && words.length - from <= 3) {
                type = "people";
            } else {
                continue;
            }
            found.put(run.start(), name + "\n" + type);
        }
        Matcher ticker = TICKER.matcher(text);
        while (ticker.find()) {
            if (!NOT_TICKERS.contains(ticker.group(1))) {
                found.put(ticker.start(), ticker.group(1) + "\nticker");
            }
        }
        Map<String, String> entities = new LinkedHashMap<>();
        for (String entity : found.values()) {
            entities.putIfAbsent(entity, entity);
        }
        return entities;
    }

    private static String capitalize(String word) {
        return word.isEmpty() ? word : word.substring(0, 1).toUpperCase() + word.substring(1).toLowerCase();
    }

    private static Set<String> words(String list) {
        return new HashSet<>(Arrays.asList(list.split(" +")));
    }
}
