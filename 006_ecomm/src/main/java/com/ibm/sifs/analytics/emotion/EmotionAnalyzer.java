package com.ibm.sifs.analytics.emotion;

import com.ibm.sifs.analytics.AnalyticsFiles;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Scores the emotions and the sentiment of a text from a word lexicon and a few rules.
 *
 * The dictionary has lines "word,category,weight"; category is one of the emotions sad, anger,
 * disgust, fear, joy, or positive / negative for words that carry sentiment only.
 * The rules file (properties) has: negators, a comma list of words that negate a lexicon word
 * standing at most negation.window words after them; intensifier.<word>=factor, which multiplies
 * the weight of the lexicon word right after it; neutral.threshold, the sentiment score up to which
 * (in absolute value) a text is neutral.
 *
 * Words are the text's runs of letters, digits and apostrophes, lower-cased. Each lexicon word adds
 * its weight (times any intensifier) to its emotion, and to the sentiment sum with a plus sign for
 * joy and positive and a minus sign otherwise. A negated word adds nothing to its emotion and
 * counts for the sentiment with the opposite sign ("not happy" is negative).
 * An emotion's score is 1 - e^-total (one full-weight word gives 0.632, two 0.865); the sentiment
 * score is sum / (|sum| + 1), in (-1, 1), negative for a negative text.
 *
 * The result is {"status":{"code":"200"},"emotions":{"sad","anger","disgust","fear","joy" as
 * strings},"keywords":{the same five: the words that counted for each, in text order, each once},
 * "sentiment":{"type":"positive|negative|neutral","score":number}}; a missing or unreadable file
 * gives {"status":{"code":"500","message":...}}. Files are read once per path.
 */
public class EmotionAnalyzer {

	static final List<String> EMOTIONS = Arrays.asList("sad", "anger", "disgust", "fear", "joy");
	static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}']+");

	private static final Map<String, Map<String, Term>> dictionaries = new ConcurrentHashMap<String, Map<String, Term>>();
	private static final Map<String, Properties> rules = new ConcurrentHashMap<String, Properties>();

	public static String detectEmotion(String text, String dict, String rulesPath) {
		JSONObject result = new JSONObject();
		JSONObject status = new JSONObject();
		result.put("status", status);
		try {
			Map<String, Term> lexicon = dictionaries.get(dict);
			if (lexicon == null) {
				lexicon = loadDictionary(dict);
				dictionaries.put(dict, lexicon);
			}
			Properties ruleProperties = rules.get(rulesPath);
			if (ruleProperties == null) {
				ruleProperties = AnalyticsFiles.properties(rulesPath);
				rules.put(rulesPath, ruleProperties);
			}
			Set<String> negators = new HashSet<String>();
			for (String negator : ruleProperties.getProperty("negators", "").split(",")) {
				negators.add(negator.trim().toLowerCase(Locale.ROOT));
			}
			int window = Integer.parseInt(ruleProperties.getProperty("negation.window", "3").trim());
			double neutral = Double.parseDouble(ruleProperties.getProperty("neutral.threshold", "0.05").trim());

			List<String> words = new ArrayList<String>();
			Matcher matcher = WORD.matcher(text == null ? "" : text.toLowerCase(Locale.ROOT));
			while (matcher.find()) {
				words.add(matcher.group());
			}

			Map<String, Double> totals = new HashMap<String, Double>();
			Map<String, Set<String>> keywords = new HashMap<String, Set<String>>();
			double sentiment = 0;
			for (int i = 0; i < words.size(); i++) {
				Term term = lexicon.get(words.get(i));
				if (term == null) {
					continue;
				}
				String category = term.category;
				double weight = term.weight;
				if (i > 0) {
					weight *= Double.parseDouble(ruleProperties.getProperty("intensifier." + words.get(i - 1), "1").trim());
				}
				boolean negated = false;
				for (int j = Math.max(0, i - window); j < i; j++) {
					negated = negated || negators.contains(words.get(j));
				}
				double sign = ("joy".equals(category) || "positive".equals(category)) ? 1 : -1;
				if (negated) {
					sign = -sign;
				} else if (EMOTIONS.contains(category)) {
					totals.merge(category, weight, Double::sum);
					keywords.computeIfAbsent(category, c -> new LinkedHashSet<String>()).add(words.get(i));
				}
				sentiment += sign * weight;
			}

			JSONObject emotions = new JSONObject();
			JSONObject found = new JSONObject();
			for (String emotion : EMOTIONS) {
				emotions.put(emotion, String.valueOf(round(1 - Math.exp(-totals.getOrDefault(emotion, 0.0)))));
				found.put(emotion, new JSONArray(keywords.getOrDefault(emotion, new LinkedHashSet<String>())));
			}
			double score = round(sentiment / (Math.abs(sentiment) + 1));
			String type = score > neutral ? "positive" : (score < -neutral ? "negative" : "neutral");
			status.put("code", "200");
			result.put("emotions", emotions);
			result.put("keywords", found);
			result.put("sentiment", new JSONObject().put("type", type).put("score", score));
		} catch (Exception e) {
			status.put("code", "500");
			status.put("message", String.valueOf(e.getMessage()));
		}
		return result.toString();
	}

	private static Map<String, Term> loadDictionary(String dict) throws Exception {
		Map<String, Term> lexicon = new HashMap<String, Term>();
		for (String line : AnalyticsFiles.lines(dict)) {
			String[] parts = line.split(",");
			if (parts.length < 2) {
				throw new IllegalArgumentException("Bad lexicon line in " + dict + ": " + line);
			}
			double weight = parts.length > 2 ? Double.parseDouble(parts[2].trim()) : 1.0;
			lexicon.put(parts[0].trim().toLowerCase(Locale.ROOT), new Term(parts[1].trim().toLowerCase(Locale.ROOT), weight));
		}
		return lexicon;
	}

	private static double round(double value) {
		return Math.round(value * 1000) / 1000.0;
	}

	private static final class Term {
		final String category;
		final double weight;

		Term(String category, double weight) {
			this.category = category;
			this.weight = weight;
		}
	}
}
