/*
 * Runs the pipeline's feature stages once over five handmade communications, with the services and
 * paths of the shipped settings, and each test checks the collected rows. The rows differ in comm
 * type, channel and featureMap keys, so each stage's rule on which rows it serves shows as a
 * filled or an empty column. Preprocessing and disclaimer removal run first as single transformers
 * and give commCleanText, which all later stages read; the other six stages run as one Spark ML
 * pipeline. The last test runs two stages alone against a status page whose answer lacks the
 * expected object.
 */
package com.ibm.sifs.ecomm.transformer;

import static com.ibm.sifs.ecomm.PipelineHosts.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.sifs.JavaSparkSessionSingleton;
import com.ibm.sifs.ecomm.PipelineHosts;
import com.ibm.sifs.ecomm.util.SparkUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.spark.SparkConf;
import org.apache.spark.ml.Pipeline;
import org.apache.spark.ml.PipelineStage;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import scala.Predef;
import scala.Tuple2;
import scala.collection.JavaConverters;

/**
 * The rules of the feature stages, with the services of the shipped settings (the stand-in server):
 * which communications each stage works on (comm type, channel, the features asked for) and what
 * it makes of the text.
 */
class FeatureRulesTest {

	static Properties props;
	static SparkSession spark;
	/**
	 * Output rows keyed by sourceCommId, filled once in run and read by every test.
	 */
	static Map<String, Row> rows;

	@BeforeAll
	static void run() throws Exception {
		props = PipelineHosts.settings();
		// The services must hold the sample lexicons and classifier model before any stage calls
		// them.
		PipelineHosts.seedServices(props);
		spark = JavaSparkSessionSingleton.getInstance(new SparkConf().setMaster("local[2]").setAppName("FeatureRulesTest")
				.set("spark.ui.enabled", "false"));
		// featureMap lists the features asked for a row, each key mapped to 1.
		StructType schema = new StructType().add("sourceCommId", DataTypes.StringType).add("commType", DataTypes.StringType)
				.add("commChannel", DataTypes.StringType).add("commText", DataTypes.StringType)
				.add("featureMap", DataTypes.createMapType(DataTypes.StringType, DataTypes.IntegerType));
		// Five rows: an out-of-office e-mail with a disclaimer, an e-mail with insider phrases, a
		// ticker and some French, an e-mail that negates those phrases, a recruiting chat, and a
		// voice chat with one recruiting term.
		Dataset<Row> comms = spark.createDataFrame(Arrays.asList(
				comm("ooo", "e-mail", "e-comm", "I am out of the office until Monday. Click here to unsubscribe.\n\n"
						+ "Disclaimer: This e-mail is confidential. If you are not the intended recipient, do not share it.",
						"entity", "language", "confidential"),
				comm("insider", "e-mail", "e-comm", "Tom Trader should buy AAPL before the announcement, keep this between us."
						+ " Nous allons acheter les actions avec vous. It is on the restricted list.",
						"entity", "emotion", "language", "confidential", "insiderinformation", "ticker"),
				comm("negated", "e-mail", "e-comm", "Do not keep this between us. I am not happy.", "emotion", "insiderinformation"),
				comm("recruit", "chat", "e-comm", "Join us and split the profit. Trust me, it is risk free.",
						"recruitvictims", "recruitconspirators", "entity"),
				comm("once", "chat", "voice", "It is risk free.", "recruitvictims", "language")), schema);

		// The sample lexicons, as the pipeline reads them from the risk-model service
		SparkUtil.generateJWTToken(spark, props);
		// The lexicons come back as one string, which ConceptMapperExtractor takes as its entity
		// list.
		String lexicons = SparkUtil.getEntities(spark, props);
		// Only the model's id and name are passed on, in a one-element array, as the model list of
		// the classification stage.
		JSONObject model = new JSONObject(PipelineHosts.sample("classifier.json"));
		Dataset<Row> preprocessed = new PreprocessingFeature().setInputCol("commText").setOutputCol("preprocessingFeature")
				.setServiceUrl(props.getProperty("preprocessingUrl")).transform(comms);
		// Its output, commCleanText, is the input of every stage below, so the disclaimer never
		// reaches them.
		Dataset<Row> clean = new ExtractEmailPartsFeature().setInputCol("commText").setOutputCol("commCleanText")
				.setServiceUrl(props.getProperty("disclaimerUrl")).transform(preprocessed);
		// fit turns the stage list into a PipelineModel, which then transforms the same rows.
		Dataset<Row> featured = new Pipeline().setStages(new PipelineStage[] {
				new EntityFeatureExtractor().setInputCol("commCleanText").setOutputCol("entityFeature")
						.setServiceUrl(props.getProperty("entityServiceUrl")).setFeatureName("entity"),
				new ConceptMapperExtractor().setInputCol("commCleanText").setOutputCol("conceptFeature")
						.setRulesPath(props.getProperty("conceptRulesPath")).setEntityList(lexicons),
				new EmotionFeatureExtractor(props.getProperty("emotionDictPath"), props.getProperty("emotionRulesPath"))
						.setInputCol("commCleanText").setOutputCol("emotionFeature").setFeatureName("emotion"),
				new ClassificationFeatureExtractor().setInputCol("commCleanText").setOutputCol("classificationFeature")
						.setServiceHost(props.getProperty("classificationServiceHost"))
						.setServicePath(props.getProperty("classificationServicePath")).setFeatureName("classification")
						.setModelJSON(new JSONArray().put(new JSONObject().put("id", model.getString("id")).put("name", model.getString("name"))).toString()),
				new LanguageFeatureExtractor().setInputCol("commCleanText").setOutputCol("languageFeature")
						.setServiceUrl(props.getProperty("languageServiceUrl")).setFeatureName("language").setModelName("default"),
				new RuleFeatureExtraction().setInputCol("commCleanText").setOutputCol("ruleFeature")
						.setServiceUrl(props.getProperty("discoveryServiceUrl")).setRuleList(props.getProperty("ruleList"))
						.setTag(props.getProperty("ruleTags"))}).fit(clean).transform(clean);
		rows = new HashMap<String, Row>();
		for (Row row : featured.collectAsList()) {
			rows.put(row.getAs("sourceCommId"), row);
		}
	}

	@Test
	void preprocessingAndDisclaimerWorkOnEmailsOnly() {
		Row ooo = rows.get("ooo");
		// The preprocessing stage adds outOfOffice beside its own output column.
		assertEquals("true", (String) ooo.getAs("outOfOffice"));
		assertEquals(set("outofoffice", "spam"), set(json(ooo, "preprocessingFeature").getJSONArray("tags")));
		// Only the disclaimer paragraph and the blank lines before it are cut.
		assertEquals("I am out of the office until Monday. Click here to unsubscribe.", (String) ooo.getAs("commCleanText"));
		assertEquals("false", (String) rows.get("insider").getAs("outOfOffice"));
		assertEquals("[]", json(rows.get("insider"), "preprocessingFeature").getJSONArray("tags").toString());
		// Chats are neither sent to the preprocessing nor to the disclaimer service
		assertEquals("", (String) rows.get("recruit").getAs("preprocessingFeature"));
		// A chat also gets outOfOffice "false", and its clean text is its text unchanged.
		assertEquals("false", (String) rows.get("recruit").getAs("outOfOffice"));
		assertEquals((String) rows.get("recruit").getAs("commText"), (String) rows.get("recruit").getAs("commCleanText"));
	}

	@Test
	void serviceFeaturesFollowTheFeaturesAskedFor() {
		Row insider = rows.get("insider");
		JSONArray entities = json(insider, "entityFeature").getJSONArray("entities");
		assertEquals("Tom Trader", entities.getJSONObject(0).getString("name"));
		assertEquals("people", entities.getJSONObject(0).getString("type"));
		assertEquals("AAPL", entities.getJSONObject(1).getString("name"));
		assertEquals("ticker", entities.getJSONObject(1).getString("type"));
		// An empty string, not null, marks a feature that was not asked for.
		assertEquals("", (String) rows.get("negated").getAs("entityFeature"), "entity was not asked for");

		// The disclaimer ("... do not share it") no longer reaches the classifier
		assertEquals("[\"general\"]", json(rows.get("ooo"), "classificationFeature").getJSONArray("tags").toString());
		// ooo and insider both carry "confidential" in their featureMap and get a result; recruit
		// has no such key and gets two empty arrays.
		JSONObject classified = json(insider, "classificationFeature");
		assertEquals("[\"confidential\"]", classified.getJSONArray("tags").toString());
		// The classifier array names the model that gave the tag.
		assertEquals("confidential-model", classified.getJSONArray("classifier").getJSONObject(0).getString("classifier_id"));
		// A model not asked for is not called; the feature lists no result
		assertEquals("{\"classifier\":[],\"tags\":[]}", json(rows.get("recruit"), "classificationFeature").toString());

		// Mixed English and French text yields both languages.
		assertEquals(set("en", "fr"), set(json(insider, "languageFeature").getJSONArray("languages")));
		// once asked for language but comes in on the voice channel.
		assertEquals("", (String) rows.get("once").getAs("languageFeature"), "language runs on the e-comm channel only");
	}

	@Test
	void conceptsEmotionsAndRules() {
		JSONObject insider = json(rows.get("insider"), "conceptFeature");
		assertEquals(set("insiderinformation", "ticker"), set(insider.getJSONArray("tags")));
		Set<String> annotations = new HashSet<String>();
		for (int i = 0; i < insider.getJSONArray("annotations").length(); i++) {
			JSONObject annotation = insider.getJSONArray("annotations").getJSONObject(i);
			annotations.add(annotation.getString("entityname") + ":" + annotation.getString("entitytext"));
		}
		// Each annotation pairs the lexicon name with the matched text; both insider phrases are
		// found, not only the first.
		assertEquals(set("insiderinformation:before the announcement", "insiderinformation:keep this between us", "ticker:AAPL"),
				annotations);
		// Recruiting takes two terms of its lexicon: one alone is neither annotated nor tagged
		assertEquals(set("recruitvictims", "recruitconspirators"), set(json(rows.get("recruit"), "conceptFeature").getJSONArray("tags")));
		// once holds a single recruiting term, so it gets empty annotations and tags.
		assertEquals("{\"annotations\":[],\"tags\":[]}", json(rows.get("once"), "conceptFeature").toString());

		JSONObject negated = json(rows.get("negated"), "emotionFeature");
		assertEquals("negative", negated.getJSONObject("sentiment").getString("type"));
		// With "not happy", joy is 0.0 and the sentiment negative.
		assertEquals("0.0", negated.getJSONObject("emotions").getString("joy"));
		assertEquals("", (String) rows.get("recruit").getAs("emotionFeature"), "emotion was not asked for");

		// "keep this between us" is insider information; said with "not" it is no intent
		assertEquals("[\"intent\"]", json(rows.get("insider"), "ruleFeature").getJSONArray("tags").toString());
		assertEquals("[\"nointent\"]", json(rows.get("negated"), "ruleFeature").getJSONArray("tags").toString());
		// "join us": the action is a term of the conspirators' lexicon
		assertEquals("[\"intent\"]", json(rows.get("recruit"), "ruleFeature").getJSONArray("tags").toString());
		// Once its disclaimer is cut, the ooo text has no phrase that gives intent.
		assertEquals("[\"nointent\"]", json(rows.get("ooo"), "ruleFeature").getJSONArray("tags").toString());
	}

	@Test
	void anAnswerWithoutAStatusObjectLeavesTheTextAndTheFeatureAsTheyWere() {
		// The stand-in's status page answers 200 with {"status":"up",...}
		String statusPage = PipelineHosts.origin(props.getProperty("entityServiceUrl")) + "/stubs/status";
		StructType schema = new StructType().add("sourceCommId", DataTypes.StringType).add("commType", DataTypes.StringType)
				.add("commChannel", DataTypes.StringType).add("commText", DataTypes.StringType)
				.add("featureMap", DataTypes.createMapType(DataTypes.StringType, DataTypes.IntegerType));
		Dataset<Row> comms = spark.createDataFrame(Arrays.asList(comm("odd", "e-mail", "e-comm", "Call Tom Trader.", "entity")), schema);
		// On an answer without the expected object, the disclaimer stage keeps the text as it was.
		Dataset<Row> clean = new ExtractEmailPartsFeature().setInputCol("commText").setOutputCol("commCleanText")
				.setServiceUrl(statusPage).transform(comms);
		// The entity stage likewise writes "" rather than failing.
		Row odd = new EntityFeatureExtractor().setInputCol("commCleanText").setOutputCol("entityFeature").setServiceUrl(statusPage)
				.setFeatureName("entity").transform(clean).collectAsList().get(0);
		assertEquals("Call Tom Trader.", (String) odd.getAs("commCleanText"));
		assertEquals("", (String) odd.getAs("entityFeature"));
	}

	static Row comm(String id, String type, String channel, String text, String... features) {
		Map<String, Integer> featureMap = new HashMap<String, Integer>();
		for (String feature : features) {
			featureMap.put(feature, 1);
		}
		// Spark's Row for a MapType column takes a Scala Map, so the Java map is converted to an
		// immutable Scala Map.
		return RowFactory.create(id, type, channel, text,
				JavaConverters.mapAsScalaMapConverter(featureMap).asScala().toMap(Predef.<Tuple2<String, Integer>>conforms()));
	}

	static JSONObject json(Row row, String column) {
		String value = row.getAs(column);
		// Fails with the row's id when the column is null or empty, before parsing.
		assertTrue(value != null && !value.isEmpty(), column + " of " + row.getAs("sourceCommId") + " is empty");
		return new JSONObject(value);
	}
}
