/*
 * Runs ConceptMapper.detectConcept with bundled dictionaries, a shared rules file and files
 * written to a temporary directory. Each case checks the returned JSON: a status code held as a
 * string, a boolean per concept, the matched keywords in text order and the tags.
 */
package com.ibm.sifs.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Maps texts to concepts with dictionary and rule files, read as ConceptMapperExtractor does. */
class ConceptMapperTest {

	/**
	 * One classpath rules file serves every bundled dictionary; the last case passes file-system
	 * paths instead.
	 */
	static final String RULES = "analytics/concepts/concepts.rules";

	@Test
	void findsWholeTermsAndAppliesTheRules(@TempDir Path dir) throws Exception {
		ConceptMapper mapper = new ConceptMapper();
		String text = "Buy ORCL and msft before\nthe announcement, it is not public yet. ORCLX is fine.";

		JSONObject ticker = new JSONObject(mapper.detectConcept("analytics/concepts/ticker.dict", RULES, "ticker", text));
		assertEquals(200, Integer.valueOf((String) ticker.getJSONObject("status").get("code")).intValue());
		assertTrue(ticker.getJSONObject("concepts").getBoolean("ticker"));
		// Matching ignores case and reports msft as MSFT, while ORCLX is not a whole term and is
		// left out.
		assertEquals(Arrays.asList("ORCL", "MSFT"), ticker.getJSONArray("keywords").toList());
		assertEquals(Arrays.asList("ticker"), ticker.getJSONArray("tags").toList());

		JSONObject insider = new JSONObject(mapper.detectConcept("analytics/concepts/insiderinformation.dict", RULES,
				"insiderinformation", text));
		assertTrue(insider.getJSONObject("concepts").getBoolean("insiderinformation"));
		// A phrase split by a line break still matches, and the keyword is reported with a single
		// space.
		assertEquals(Arrays.asList("before the announcement", "not public yet"), insider.getJSONArray("keywords").toList());
		assertEquals(Arrays.asList("insiderinformation"), insider.getJSONArray("tags").toList());

		// recruitconspirators needs two distinct terms.
		JSONObject one = new JSONObject(mapper.detectConcept("analytics/concepts/recruitconspirators.dict", RULES,
				"recruitconspirators", "Join us tonight."));
		assertFalse(one.getJSONObject("concepts").getBoolean("recruitconspirators"));
		// A concept that is false gets no tags.
		assertEquals(0, one.getJSONArray("tags").length());

		// A dictionary on disk, and extra tags from the rules.
		Path dict = Files.write(dir.resolve("fx.dict"), Arrays.asList("# currency slang", "cable", "loonie"));
		Path rules = Files.write(dir.resolve("fx.rules"), Arrays.asList("fx.tags=fx,currency"));
		JSONObject fx = new JSONObject(mapper.detectConcept(dict.toString(), rules.toString(), "fx", "Sell cable now"));
		assertTrue(fx.getJSONObject("concepts").getBoolean("fx"));
		assertEquals(Arrays.asList("fx", "currency"), fx.getJSONArray("tags").toList());
	}
}
