package com.ibm.sifs.analytics;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Finds the terms of one entity's dictionary in a text and decides by the rules whether the text
 * holds that concept.
 *
 * The dictionary (dictPath) has one term per line, a word or a phrase; "#" starts a comment. A term
 * matches without regard to case, as whole words, with any run of white space between its words.
 *
 * The rules file (rulesPath, properties, shared by all entities) has per entity:
 * <entity>.minMatches, how many distinct terms must be found for the concept to hold (default 1),
 * and <entity>.tags, the comma-separated tags the text gets when it does (default the entity
 * name, which is how the risk indicators look a lexicon up).
 *
 * The result is {"status":{"code":"200"},"concepts":{entity:true|false},"keywords":[terms found,
 * as the dictionary spells them],"tags":[...]}; tags is empty unless the concept holds. A missing
 * or unreadable file gives {"status":{"code":"500","message":...}}. Files are read once per path.
 */
public class ConceptMapper {

	private final Map<String, Map<String, Pattern>> dictionaries = new ConcurrentHashMap<String, Map<String, Pattern>>();
	private final Map<String, Properties> rules = new ConcurrentHashMap<String, Properties>();

	public String detectConcept(String dictPath, String rulesPath, String entityName, String text) {
		JSONObject result = new JSONObject();
		JSONObject status = new JSONObject();
		result.put("status", status);
		try {
			Map<String, Pattern> terms = dictionaries.get(dictPath);
			if (terms == null) {
				terms = loadDictionary(dictPath);
				dictionaries.put(dictPath, terms);
			}
			Properties ruleProperties = rules.get(rulesPath);
			if (ruleProperties == null) {
				ruleProperties = AnalyticsFiles.properties(rulesPath);
				rules.put(rulesPath, ruleProperties);
			}

			JSONArray keywords = new JSONArray();
			String content = text == null ? "" : text;
			for (Map.Entry<String, Pattern> term : terms.entrySet()) {
				if (term.getValue().matcher(content).find()) {
					keywords.put(term.getKey());
				}
			}
			int minMatches = Integer.parseInt(ruleProperties.getProperty(entityName + ".minMatches", "1").trim());
			boolean found = keywords.length() > 0 && keywords.length() >= minMatches;

			JSONArray tags = new JSONArray();
			if (found) {
				for (String tag : ruleProperties.getProperty(entityName + ".tags", entityName).split(",")) {
					if (!tag.trim().isEmpty()) {
						tags.put(tag.trim());
					}
				}
			}
			status.put("code", "200");
			result.put("concepts", new JSONObject().put(entityName, found));
			result.put("keywords", keywords);
			result.put("tags", tags);
		} catch (Exception e) {
			status.put("code", "500");
			status.put("message", String.valueOf(e.getMessage()));
		}
		return result.toString();
	}

	/** Each term, in file order, with its whole-word, case-blind pattern. */
	private static Map<String, Pattern> loadDictionary(String dictPath) throws Exception {
		Map<String, Pattern> terms = new LinkedHashMap<String, Pattern>();
		for (String term : AnalyticsFiles.lines(dictPath)) {
			StringBuilder regex = new StringBuilder("(?<![\\p{L}\\p{N}])");
			String[] words = term.split("\\s+");
			for (int i = 0; i < words.length; i++) {
				regex.append(i > 0 ? "\\s+" : "").append(Pattern.quote(words[i]));
			}
			regex.append("(?![\\p{L}\\p{N}])");
			terms.put(term, Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
		}
		return terms;
	}
}
