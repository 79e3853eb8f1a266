// Stand-in for the NLP language identification service outside this tree: tells which languages
// a communication is written in, sentence by sentence (006 LanguageFeatureExtractor posts the
// clean text; 015 indexes the languages and the segments).
package surveillance.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Language service stand-in, mounted at {@code /language}.
 *
 * <p>{@code POST /language} with {@code {"text":"...","model_name":"...","comm_type":"..."}}
 * answers {@code {"status":{"code":200},"response":{"model_name":...,"comm_type":...,
 * "languages":["en",..],"language_segments":[{"language":"en","start":0,"end":42,"text":"..."}..]}}}.
 * Each sentence (up to . ! ? or a line end) takes the language whose common words it holds most
 * of (en, fr, de, es, it, nl, pt; ties go to the one listed first); a sentence with none of them
 * takes the language before it ("und" at the start). Neighbouring sentences of one language form
 * one segment; start and end are character offsets. A missing text is a 400.
 */
public final class LanguageService implements HttpHandler {

    private static final Map<String, Set<String>> COMMON_WORDS = new LinkedHashMap<>();
    private static final Pattern SENTENCE = Pattern.compile("[^.!?\\n]+[.!?]*");
    private static final Pattern WORD = Pattern.compile("[\\p{L}']+");

    static {
        common("en", "the and is are was to of in that it for you we this with not be have on at will our your");
        common("fr", "le la les et est sont de des du un une que qui pour avec nous vous pas ce dans sur");
        common("de", "der die das und ist sind nicht ein eine ich wir sie mit auf für zu den dem von");
        common("es", "el la los las y es son de del que un una para con no por en nosotros usted");
        common("it", "il lo la gli le e è sono di che un una per con non noi voi questo nel della");
        common("nl", "de het een en is zijn van dat niet wij jij met voor op ik te");
        common("pt", "o os as e é são de do da que um uma para com não nós você em por");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod().toUpperCase();
        String path = Exchanges.subPath(exchange);
        if (!path.equals("/")) {
            throw Exchanges.notFound("no language service path " + path + " (POST /language)");
        }
        if (!method.equals("POST")) {
            throw new Exchanges.HttpError(405, method + " not served at /language");
        }
        Object body = Exchanges.jsonBody(exchange);
        if (!(body instanceof JSONObject) || ((JSONObject) body).optString("text", null) == null) {
            throw Exchanges.badRequest("text is required");
        }
        JSONObject request = (JSONObject) body;
        String text = request.getString("text");

        Set<String> languages = new LinkedHashSet<>();
        JSONArray segments = new JSONArray();
        JSONObject segment = null;
        String language = "und";
        Matcher sentence = SENTENCE.matcher(text);
        while (sentence.find()) {
            if (sentence.group().isBlank()) {
                continue;
            }
            language = languageOf(sentence.group(), language);
            if (segment != null && segment.getString("language").equals(language)) {
                segment.put("end", sentence.end());
            } else {
                segment = new JSONObject().put("language", language).put("start", sentence.start()).put("end", sentence.end());
                segments.put(segment);
            }
            languages.add(language);
        }
        for (int i = 0; i < segments.length(); i++) {
            JSONObject s = segments.getJSONObject(i);
            s.put("text", text.substring(s.getInt("start"), s.getInt("end")).strip());
        }
        JSONObject response = new JSONObject().put("model_name", request.opt("model_name"))
                .put("comm_type", request.opt("comm_type")).put("languages", new JSONArray(languages))
                .put("language_segments", segments);
        JSONObject reply = new JSONObject();
        reply.put("status", new JSONObject().put("code", 200));
        reply.put("response", response);
        Exchanges.json(exchange, 200, reply);
    }

    private static String languageOf(String sentence, String previous) {
        Map<String, Integer> hits = new LinkedHashMap<>();
        Matcher word = WORD.matcher(sentence.toLowerCase(Locale.ROOT));
        while (word.find()) {
            for (Map.Entry<String, Set<String>> language : COMMON_WORDS.entrySet()) {
                if (language.getValue().contains(word.group())) {
                    hits.merge(language.getKey(), 1, Integer::sum);
                }
            }
        }
        String best = previous;
        int most = 0;
        for (Map.Entry<String, Integer> hit : hits.entrySet()) {
            if (hit.getValue() > most) {
                best = hit.getKey();
                most = hit.getValue();
            }
        }
        return best;
    }

    private static void common(String language, String words) {
        COMMON_WORDS.put(language, new HashSet<>(Arrays.asList(words.split(" "))));
    }
}
