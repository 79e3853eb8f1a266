package com.ibm.sifs.ecomm.transformer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.sifs.JavaSparkSessionSingleton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules of the daily risk indicators on a few communications, with the indicator, enterprise
 * and party profile views the daily run registers (loadMasterData) made here: what raises each
 * indicator, its score against the profiles, and the per-party counts.
 */
class RiskIndicatorRulesTest {

	static SparkSession spark;
	static Dataset<Row> comms;

	static final String[] CODES = {"RD101", "RD102", "RD103", "RD104", "RD105", "RD106", "RD107", "RD108", "RD109", "RD110",
			"RD111", "RD112", "RD113", "RD114", "RD115"};

	@BeforeAll
	static void views() {
		spark = JavaSparkSessionSingleton.getInstance(new SparkConf().setMaster("local[2]").setAppName("RiskIndicatorRulesTest")
				.set("spark.ui.enabled", "false"));
		List<Row> indicators = new ArrayList<Row>();
		for (String code : CODES) {
			indicators.add(RowFactory.create(Long.valueOf(code.substring(2)), code, code, code + " of $party_name", ""));
		}
		spark.createDataFrame(indicators, new StructType().add("RISK_INDICATOR_ID", DataTypes.LongType)
				.add("RISK_INDICATOR_LOOKUP_CODE", DataTypes.StringType).add("RISK_INDICATOR_NAME", DataTypes.StringType)
				.add("RISK_INDICATOR_DESCRIPTION", DataTypes.StringType).add("RISK_INDICATOR_PROPERTY", DataTypes.StringType))
				.createOrReplaceGlobalTempView("RISK_INDICATOR");
		List<Row> enterprise = new ArrayList<Row>();
		for (String code : CODES) {
			boolean anomaly = code.compareTo("RD111") >= 0;
			enterprise.add(RowFactory.create(code, anomaly && !code.equals("RD111") ? 0.2 : anomaly ? 0.5 : 0.1, anomaly ? (code.equals("RD111") ? 0.2 : 0.1) : 0.1));
		}
		spark.createDataFrame(enterprise, new StructType().add("RISK_INDICATOR_LOOKUP_CODE", DataTypes.StringType)
				.add("MEAN", DataTypes.DoubleType).add("STD", DataTypes.DoubleType)).createOrReplaceGlobalTempView("ENTERPRISE_PROFILE");
		// Party 1 is usually a little sad: its own sad profile is higher than the enterprise's
		spark.createDataFrame(Arrays.asList(RowFactory.create("RD101", 1L, 0.5, 0.2)), new StructType()
				.add("RISK_INDICATOR_LOOKUP_CODE", DataTypes.StringType).add("PARTY_ID", DataTypes.LongType)
				.add("MEAN", DataTypes.DoubleType).add("STD", DataTypes.DoubleType)).createOrReplaceGlobalTempView("PARTY_PROFILE");

		StructType schema = new StructType();
		for (String column : new String[] {"communicationId", "commType", "commStartTime", "initiatorId", "initiatorName",
				"participantsId", "participantsName", "metaFeatures", "emotionFeature", "conceptFeature", "classificationFeature",
				"attachment"}) {
			schema = schema.add(column, DataTypes.StringType);
		}
		comms = spark.createDataFrame(Arrays.asList(
				// Saturday, six recipients, big, four attachments; angry and sad; insider information on ORCL
				RowFactory.create("c1", "e-mail", "2021-03-06 10:00:00", "1", "Ann A", "2;3;4;5;6;7", "Bob B;C;D;E;F;G",
						meta(30000), emotion(0.9, 0.8, -0.8), concept("ORCL", "insiderinformation", "ticker"), classes("general"),
						"{\"a1\":{},\"a2\":{},\"a3\":{},\"a4\":{}}"),
				// Friday in working hours, calm; recruiting victims, and in an attachment conspirators
				RowFactory.create("c2", "chat", "2021-03-05 12:00:00", "1", "Ann A", "2", "Bob B", meta(100), emotion(0, 0, 0),
						concept(null, "recruitvictims"), classes("general"),
						"{\"a5\":{\"conceptFeature\":{\"tags\":[\"recruitconspirators\"]}}}"),
				// Bob to Ann, confidential
				RowFactory.create("c4", "chat", "2021-03-05 13:00:00", "2", "Bob B", "1", "Ann A", meta(100), emotion(0, 0, 0),
						concept(null), classes("confidential"), "")),
				schema);
	}

	@AfterAll
	static void dropViews() {
		for (String view : new String[] {"RISK_INDICATOR", "ENTERPRISE_PROFILE", "PARTY_PROFILE"}) {
			spark.catalog().dropGlobalTempView(view);
		}
	}

	@Test
	void communicationIndicatorsAndTheirScores() {
		Dataset<Row> withUnknownSender = comms.union(spark.createDataFrame(Arrays.asList(RowFactory.create("c3", "e-mail",
				"2021-03-06 23:00:00", "", "", "", "", meta(99999), emotion(1, 1, -1), concept(null, "insiderinformation"),
				classes("confidential"), "")), comms.schema()));
		Map<String, Row> rows = byId(new Pipeline().setStages(new PipelineStage[] {
				new BehaviorRiskIndicator().setInputCol("emotionFeature").setSadOutputCol("RD101").setAngerOutputCol("RD102")
						.setSentimentOutputCol("RD103").setSelfThreshold("2").setPopThreshold("2").setRiskScoreThreshold("0.25"),
				new CommunicationAnomalyRD().setInputCol("metaFeatures").setMailSizeOutputCol("RD104").setNoAttachmentsOutputCol("RD105")
						.setCommTimingsOutputCol("RD106").setNoRecipientsOutputCol("RD107").setMailSizeThreshold("20000")
						.setNoOfAttachmentsThreshold("3").setNoOfRecipientsThreshold("5").setWindowStartTime("07:00:00")
						.setWindowEndTime("19:00:00"),
				new RecruitVictimsConspiratorsRD().setInputCol("conceptFeature").setRecruitVictimsOutputCol("RD108")
						.setRecruitConspiratorsOutputCol("RD109"),
				new InsiderInformationRD().setInputCol("conceptFeature").setOutputCol("RD110")}).fit(withUnknownSender)
				.transform(withUnknownSender));

		Row c1 = rows.get("c1");
		// Anger 0.9 is far above the enterprise (0.1 +- 0.1): 0.85 against it, nothing against a
		// party without a profile of its own: sqrt(0.85^2 / 2)
		JSONObject anger = new JSONObject((String) c1.getAs("RD102"));
		assertEquals(102L, anger.getLong("id"));
		assertEquals(Math.sqrt(0.85 * 0.85 / 2), anger.getDouble("score"), 1e-9);
		assertEquals("Emotion", anger.getString("evidenceType"));
		assertEquals("RD102 of Ann A", anger.getString("description"));
		JSONArray parties = anger.getJSONArray("involvedParties");
		assertEquals(7, parties.length());
		assertEquals("primary", parties.getJSONObject(0).getString("role"));
		assertEquals(1L, parties.getJSONObject(0).getLong("partyId"));
		assertEquals("participant", parties.getJSONObject(6).getString("role"));
		assertEquals(7L, parties.getJSONObject(6).getLong("partyId"));
		// Sad 0.8 is far above the enterprise's but only one deviation above party 1's own
		// (0.5 +- 0.2): sqrt((0.4^2 + 0.85^2) / 2)
		assertEquals(Math.sqrt((0.4 * 0.4 + 0.85 * 0.85) / 2), new JSONObject((String) c1.getAs("RD101")).getDouble("score"), 1e-9);
		assertEquals("Sentiment", new JSONObject((String) c1.getAs("RD103")).getString("evidenceType"));
		// The score columns carry the communication's own scores, which the party profile averages
		assertEquals(0.8, (Double) c1.getAs("RD101_SCORE"), 1e-9);
		assertEquals(0.9, (Double) c1.getAs("RD102_SCORE"), 1e-9);
		assertEquals(0.8, (Double) c1.getAs("RD103_SCORE"), 1e-9);
		// Above every threshold (strictly), on a Saturday
		for (String code : new String[] {"RD104", "RD105", "RD106", "RD107"}) {
			JSONObject rd = new JSONObject((String) c1.getAs(code));
			assertEquals(0.85, rd.getDouble("score"), 1e-9);
			assertEquals("E-mail", rd.getString("evidenceType"));
			assertEquals("c1", rd.getString("commId"));
		}
		JSONObject insider = new JSONObject((String) c1.getAs("RD110"));
		assertEquals("[\"ORCL\"]", insider.getJSONArray("tickers").toString());
		assertEquals("2021-03-06 10:00:00", insider.getString("evidenceTime"));
		assertEquals("", c1.getAs("RD108"));

		Row c2 = rows.get("c2");
		for (String code : new String[] {"RD101", "RD102", "RD103", "RD104", "RD105", "RD106", "RD107", "RD110"}) {
			assertEquals("", c2.getAs(code), code + " of a calm, small chat in working hours");
		}
		assertEquals(0.0, (Double) c2.getAs("RD102_SCORE"), 1e-9);
		assertEquals("Chat", new JSONObject((String) c2.getAs("RD108")).getString("evidenceType"));
		// The conspirators tag of the attachment counts too
		assertEquals(109L, new JSONObject((String) c2.getAs("RD109")).getLong("id"));

		// A sender who is not a known party raises nothing
		for (String code : CODES) {
			if (code.compareTo("RD111") < 0) {
				assertEquals("", rows.get("c3").getAs(code), code + " of an unknown sender");
			}
		}
	}

	@Test
	void partyIndicatorsCountPerParty() {
		// Received: Bob 2 (0.85 against 0.5 +- 0.2, score 0.601), the others 1 (0.424, under 0.5)
		Map<Long, Row> inbound = byParty(new InboundAnomalyRD().setInputCol("participantsId").setOutputCol("RD111")
				.setSelfThreshold("2").setPopThreshold("2").setRiskScoreThreshold("0.5").transform(comms));
		assertEquals(7, inbound.size());
		assertEquals(2.0, (Double) inbound.get(2L).getAs("RD111_COUNT"), 1e-9);
		JSONObject bob = new JSONObject((String) inbound.get(2L).getAs("RD111"));
		assertEquals(Math.sqrt(0.85 * 0.85 / 2), bob.getDouble("score"), 1e-9);
		assertEquals("Anomaly", bob.getString("evidenceType"));
		assertEquals("RD111 of Bob B", bob.getString("description"));
		assertEquals("", inbound.get(3L).getAs("RD111"));
		assertEquals("2021-03-06", inbound.get(2L).getAs("DATE").toString());

		// Sent: Ann 2, Bob 1 (against 0.2 +- 0.1 both are far above)
		Map<Long, Row> outbound = byParty(new OutboundAnomalyRD().setInputCol("initiatorId").setOutputCol("RD112")
				.setSelfThreshold("2").setPopThreshold("2").setRiskScoreThreshold("0.5").transform(comms));
		assertEquals(2.0, (Double) outbound.get(1L).getAs("RD112_COUNT"), 1e-9);
		assertEquals(1.0, (Double) outbound.get(2L).getAs("RD112_COUNT"), 1e-9);
		assertEquals(112L, new JSONObject((String) outbound.get(1L).getAs("RD112")).getLong("id"));

		// Confidential: Bob's one chat
		Map<Long, Row> confidential = byParty(new ConfidentialAnomalyRD().setInputCol("classificationFeature").setOutputCol("RD113")
				.setSelfThreshold("2").setPopThreshold("2").setRiskScoreThreshold("0.5").transform(comms));
		assertEquals(0.0, (Double) confidential.get(1L).getAs("RD113_COUNT"), 1e-9);
		assertEquals("", confidential.get(1L).getAs("RD113"));
		assertEquals(1.0, (Double) confidential.get(2L).getAs("RD113_COUNT"), 1e-9);
		assertTrue(((String) confidential.get(2L).getAs("RD113")).contains("\"code\":\"RD113\""));

		// Recruiting: Ann recruits victims (c2) and, in c2's attachment, conspirators; her
		// tickers come along
		Map<Long, Row> recruit = byParty(new RecruitAnomalyRD().setInputCol("conceptFeature").setRecruitVictimsOutputCol("RD114")
				.setRecruitConspiratorsOutputCol("RD115").setSelfThreshold("2").setPopThreshold("2").setRiskScoreThreshold("0.5")
				.transform(comms));
		assertEquals(1.0, (Double) recruit.get(1L).getAs("RD114_COUNT"), 1e-9);
		assertEquals(1.0, (Double) recruit.get(1L).getAs("RD115_COUNT"), 1e-9);
		JSONArray tickers = new JSONObject((String) recruit.get(1L).getAs("RD114")).getJSONArray("tickers");
		assertTrue(tickers.toList().contains("ORCL"), tickers.toString());
		assertEquals(0.0, (Double) recruit.get(2L).getAs("RD114_COUNT"), 1e-9);
		assertEquals("", recruit.get(2L).getAs("RD114"));
	}

	@Test
	void aPartyWithAnEmptyNameAndAnEmptyAttachmentObject() {
		// Party 8 has an empty name, so the names of 8;9 are ";Ida I"; c5 has no attachments: {}
		Dataset<Row> more = spark.createDataFrame(Arrays.asList(
				RowFactory.create("c5", "e-mail", "2021-03-05 09:00:00", "1", "Ann A", "8;9", ";Ida I", meta(100), emotion(0, 0, 0),
						concept(null, "recruitvictims"), classes("general"), "{}"),
				RowFactory.create("c6", "e-mail", "2021-03-05 09:30:00", "1", "Ann A", "8;9", ";Ida I", meta(100), emotion(0, 0, 0),
						concept(null), classes("general"), "")), comms.schema());
		Map<Long, Row> inbound = byParty(new InboundAnomalyRD().setInputCol("participantsId").setOutputCol("RD111")
				.setSelfThreshold("2").setPopThreshold("2").setRiskScoreThreshold("0.5").transform(more));
		assertEquals("RD111 of Ida I", new JSONObject((String) inbound.get(9L).getAs("RD111")).getString("description"));
		assertEquals("RD111 of ", new JSONObject((String) inbound.get(8L).getAs("RD111")).getString("description"));
		Row c5 = byId(new RecruitVictimsConspiratorsRD().setInputCol("conceptFeature").setRecruitVictimsOutputCol("RD108")
				.setRecruitConspiratorsOutputCol("RD109").transform(more)).get("c5");
		assertEquals(108L, new JSONObject((String) c5.getAs("RD108")).getLong("id"));
	}

	static Map<String, Row> byId(Dataset<Row> rows) {
		Map<String, Row> map = new HashMap<String, Row>();
		for (Row row : rows.collectAsList()) {
			map.put(row.getAs("communicationId"), row);
		}
		return map;
	}

	static Map<Long, Row> byParty(Dataset<Row> rows) {
		Map<Long, Row> map = new HashMap<Long, Row>();
		for (Row row : rows.collectAsList()) {
			map.put(row.getAs("PARTY_ID"), row);
		}
		return map;
	}

	static String meta(long size) {
		return new JSONObject().put("features", new JSONArray().put(new JSONObject().put("totalSize", "" + size))).toString();
	}

	static String emotion(double anger, double sad, double sentiment) {
		JSONObject emotions = new JSONObject().put("anger", "" + anger).put("sad", "" + sad).put("disgust", "0.0")
				.put("fear", "0.0").put("joy", "0.0");
		String type = sentiment < 0 ? "negative" : sentiment > 0 ? "positive" : "neutral";
		return new JSONObject().put("status", new JSONObject().put("code", "200")).put("emotions", emotions)
				.put("sentiment", new JSONObject().put("type", type).put("score", sentiment)).toString();
	}

	/** A concept feature with the given tags and, when a ticker is given, its annotation. */
	static String concept(String ticker, String... tags) {
		JSONArray annotations = new JSONArray();
		if (ticker != null) {
			annotations.put(new JSONObject().put("entityname", "ticker").put("entitytext", ticker));
		}
		return new JSONObject().put("annotations", annotations).put("tags", new JSONArray(tags)).toString();
	}

	static String classes(String topClass) {
		return new JSONObject().put("classifier", new JSONArray()).put("tags", new JSONArray().put(topClass)).toString();
	}
}
