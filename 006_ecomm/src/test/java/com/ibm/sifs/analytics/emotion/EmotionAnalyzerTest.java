/*
 * Runs EmotionAnalyzer.detectEmotion on short texts with the lexicon and rules on the classpath.
 * It checks the per-emotion scores, which are read as strings, and the sentiment type and score.
 */
package com.ibm.sifs.analytics.emotion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Scores texts with the shipped lexicon and rules and reads them as the emotion transformers do. */
class EmotionAnalyzerTest {

	static final String DICT = "analytics/emotion/emotion.dict";
	static final String RULES = "analytics/emotion/emotion.rules";

	/**
	 * Fails the test unless the status code, held as a string, is 200.
	 */
	static JSONObject analyze(String text) {
		JSONObject result = new JSONObject(EmotionAnalyzer.detectEmotion(text, DICT, RULES));
		assertEquals(200, Integer.valueOf((String) result.getJSONObject("status").get("code")));
		return result;
	}

	static double emotion(JSONObject result, String name) {
		return Double.parseDouble(result.getJSONObject("emotions").getString(name));
	}

	@Test
	void scoresEmotionsSentimentNegationAndIntensifiers() {
		JSONObject angry = analyze("I am furious and disgusted. This is terrible.");
		// The anger and disgust words score the same here, and an emotion with no matching word
		// stays at 0.0.
		assertEquals(0.632, emotion(angry, "anger"));
		assertEquals(0.632, emotion(angry, "disgust"));
		assertEquals(0.0, emotion(angry, "joy"));
		assertEquals("negative", angry.getJSONObject("sentiment").getString("type"));
		assertEquals(-0.75, angry.getJSONObject("sentiment").getDouble("score"));

		// "very" makes happy weigh 1.5; with thanks (0.4) joy totals 1.9.
		JSONObject happy = analyze("I am very happy with the excellent results, thanks!");
		assertEquals(0.85, emotion(happy, "joy"));
		assertEquals("positive", happy.getJSONObject("sentiment").getString("type"));
		assertEquals(0.744, happy.getJSONObject("sentiment").getDouble("score"));

		// A negated joy word adds no joy and turns the sentiment negative.
		JSONObject notHappy = analyze("I am not happy about this.");
		assertEquals(0.0, emotion(notHappy, "joy"));
		assertEquals("negative", notHappy.getJSONObject("sentiment").getString("type"));
		assertEquals(-0.5, notHappy.getJSONObject("sentiment").getDouble("score"));

		// A text with no lexicon word is neutral, with sad at 0.0.
		JSONObject plain = analyze("The meeting is at noon.");
		assertEquals(0.0, emotion(plain, "sad"));
		assertEquals("neutral", plain.getJSONObject("sentiment").getString("type"));

		// A dictionary that cannot be found gives status 500 in the result instead of an
		// exception.
		JSONObject missing = new JSONObject(EmotionAnalyzer.detectEmotion("sad", "no/such.dict", RULES));
		assertEquals("500", missing.getJSONObject("status").getString("code"));
	}
}
