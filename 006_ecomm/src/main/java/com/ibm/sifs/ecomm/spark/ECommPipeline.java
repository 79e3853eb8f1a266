/*
 * Wires the e-comm Spark job: main loads the properties and a Spark session, then runs one of two
 * paths. On the streaming path, Kafka e-mail and chat records pass through the feature stages
 * inside CommProcessor. On the daily path, one day's stored communications pass through risk
 * detection transformers whose results are persisted as evidence and profiles. Both paths read
 * every setting, column name and threshold from the same Properties object, so a missing key
 * reaches its stage as null. The streaming path hands one master data map and one list of feature
 * stages to both of its processors.
 */
package com.ibm.sifs.ecomm.spark;

import com.ibm.sifs.JavaSparkSessionSingleton;
import com.ibm.sifs.ecomm.transformer.BehaviorRiskIndicator;
import com.ibm.sifs.ecomm.transformer.ClassificationFeatureExtractor;
import com.ibm.sifs.ecomm.transformer.CommunicationAnomalyRD;
import com.ibm.sifs.ecomm.transformer.ConceptMapperExtractor;
import com.ibm.sifs.ecomm.transformer.ConfidentialAnomalyRD;
import com.ibm.sifs.ecomm.transformer.EmotionFeatureExtractor;
import com.ibm.sifs.ecomm.transformer.EntityFeatureExtractor;
import com.ibm.sifs.ecomm.transformer.InboundAnomalyRD;
import com.ibm.sifs.ecomm.transformer.InsiderInformationRD;
import com.ibm.sifs.ecomm.transformer.LanguageFeatureExtractor;
import com.ibm.sifs.ecomm.transformer.OutboundAnomalyRD;
import com.ibm.sifs.ecomm.transformer.RecruitAnomalyRD;
import com.ibm.sifs.ecomm.transformer.RecruitVictimsConspiratorsRD;
import com.ibm.sifs.ecomm.transformer.RuleFeatureExtraction;
import com.ibm.sifs.ecomm.util.DataUtil;
import com.ibm.sifs.ecomm.util.KafkaUtil;
import com.ibm.sifs.ecomm.util.SparkUtil;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.spark.SparkConf;
import org.apache.spark.ml.Pipeline;
import org.apache.spark.ml.PipelineStage;
import org.apache.spark.ml.Transformer;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.streaming.api.java.JavaInputDStream;
import org.apache.spark.streaming.api.java.JavaStreamingContext;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The start of the e-comm pipeline. Arguments: the properties file, then {@code stream} (read the
 * e-mails and chats from Kafka, give them their features and persist them, until stopped) or
 * {@code daily <yyyy-MM-dd>} (the risk indicators of that day's communications, their evidence and
 * the party and enterprise profiles). The Spark master comes from {@code spark.master}.
 */
public class ECommPipeline {

	/**
	 * args[0] and args[1] are always read, so fewer than two arguments throw. Any second argument
	 * other than daily, not only stream, starts the streaming path, and daily also reads args[2]
	 * as the date.
	 */
	public static void main(String[] args) throws Exception {
		Properties props = new Properties();
		try (Reader reader = Files.newBufferedReader(Paths.get(args[0]))) {
			props.load(reader);
		}
		SparkSession spark = JavaSparkSessionSingleton.getInstance(new SparkConf().setAppName("SIFS e-comm pipeline"));
		SparkUtil.createSparkProperties(spark, props);
		if ("daily".equals(args[1])) {
			daily(spark, props, args[2]);
		} else {
			stream(spark, props);
		}
	}

	static void stream(SparkSession spark, Properties props) throws Exception {
		// Master data is loaded once on the driver, and the feature names are added to that same
		// map under FEATURE_NAME, so both processors receive this one map.
		Map<String, Object> masterDataMap = SparkUtil.loadInitialData(spark, props);
		masterDataMap.put("FEATURE_NAME", SparkUtil.loadFeaturesData(spark, props));
		List<PipelineStage> features = features(spark, props);

		KafkaUtil kafkaUtil = new KafkaUtil(props, spark);
		// Each topic gets its own input stream. KafkaReaderFunction flattens every record into
		// zero or more items, and foreachRDD hands each micro-batch to a processor tagged EMAIL or
		// CHAT.
		JavaInputDStream<ConsumerRecord<String, byte[]>> emails = kafkaUtil.getInputStream("sifs.email.in");
		emails.flatMap(new KafkaReaderFunction()).foreachRDD(processor(props, masterDataMap, features, "EMAIL"));
		JavaInputDStream<ConsumerRecord<String, byte[]>> chats = kafkaUtil.getInputStream("sifs.chat.in");
		chats.flatMap(new KafkaReaderFunction()).foreachRDD(processor(props, masterDataMap, features, "CHAT"));

		// Both foreachRDD outputs must be registered before start, since Spark Streaming rejects
		// new output operations once the context has started; awaitTermination then blocks main
		// until the context is stopped or fails.
		JavaStreamingContext streamingContext = new JavaStreamingContext(emails.context());
		streamingContext.start();
		streamingContext.awaitTermination();
	}

	/**
	 * Builds a fresh processor for each message type but passes it the same properties, map and
	 * stage list objects, so the email and chat processors share them.
	 */
	static CommProcessor processor(Properties props, Map<String, Object> masterDataMap, List<PipelineStage> features,
			String messageType) {
		CommProcessor processor = new CommProcessor();
		processor.setSifsSparkProperties(props);
		processor.setMasterDataMap(masterDataMap);
		processor.setFeatures(features);
		processor.setMessageType(messageType);
		return processor;
	}

	/** The feature stages in the order they run; the rules read the concepts. */
	static List<PipelineStage> features(SparkSession spark, Properties p) {
		// The NLC models become a JSON array for the classification stage; a map entry m1 to
		// Confidential gives [{"id":"m1","name":"Confidential"}], and the map's iteration order
		// decides the array order.
		JSONArray models = new JSONArray();
		for (Map.Entry<String, String> model : SparkUtil.getAllNLCModels(p).entrySet()) {
			models.put(new JSONObject().put("id", model.getKey()).put("name", model.getValue()));
		}
		// Every stage reads commCleanText and writes its own output column; Arrays.asList gives a
		// fixed-size list, so callers cannot add or remove stages from it.
		return Arrays.asList(
				new EntityFeatureExtractor().setInputCol("commCleanText").setOutputCol("entityFeature")
						.setServiceUrl(p.getProperty("entityServiceUrl")).setFeatureName(p.getProperty("entityFeatureName")),
				new ConceptMapperExtractor().setInputCol("commCleanText").setOutputCol("conceptFeature")
						.setRulesPath(p.getProperty("conceptRulesPath")).setEntityList(SparkUtil.getEntities(spark, p)),
				new EmotionFeatureExtractor(p.getProperty("emotionDictPath"), p.getProperty("emotionRulesPath"))
						.setInputCol("commCleanText").setOutputCol("emotionFeature").setFeatureName(p.getProperty("emotionFeatureName")),
				new ClassificationFeatureExtractor().setInputCol("commCleanText").setOutputCol("classificationFeature")
						.setServiceHost(p.getProperty("classificationServiceHost")).setServicePath(p.getProperty("classificationServicePath"))
						.setFeatureName(p.getProperty("classificationFeatureName")).setModelJSON(models.toString()),
				new LanguageFeatureExtractor().setInputCol("commCleanText").setOutputCol("languageFeature")
						.setServiceUrl(p.getProperty("languageServiceUrl")).setFeatureName(p.getProperty("languageFeatureName"))
						.setModelName(p.getProperty("languageModelName")),
				new RuleFeatureExtraction().setInputCol("commCleanText").setOutputCol("ruleFeature")
						.setServiceUrl(p.getProperty("discoveryServiceUrl")).setRuleList(p.getProperty("ruleList"))
						.setTag(p.getProperty("ruleTags")));
	}

	static void daily(SparkSession spark, Properties p, String date) throws Exception {
		// Loads master data first, then reads the communications that getCommDataByDate returns
		// for the given date string.
		SparkUtil.loadMasterData(spark, p);
		Dataset<Row> comms = DataUtil.getCommDataByDate(spark, date, p);

		// The four communication-level detectors run in order as one Pipeline. Since they are
		// transformers, fit only collects them into a model, and transform adds each stage's risk
		// column, named by its property, to the day's rows.
		Dataset<Row> commRisks = new Pipeline().setStages(new PipelineStage[] {
				new BehaviorRiskIndicator().setInputCol("emotionFeature").setSadOutputCol(p.getProperty("sadRD"))
						.setAngerOutputCol(p.getProperty("angerRD")).setSentimentOutputCol(p.getProperty("negativeSentimentRD"))
						.setSelfThreshold(p.getProperty("behaviorSelfThreshold")).setPopThreshold(p.getProperty("behaviorPopThreshold"))
						.setRiskScoreThreshold(p.getProperty("behaviorRiskScoreThreshold")),
				new CommunicationAnomalyRD().setInputCol("metaFeatures").setMailSizeOutputCol(p.getProperty("mailSizeRD"))
						.setNoAttachmentsOutputCol(p.getProperty("noOfAttachmentsRD")).setCommTimingsOutputCol(p.getProperty("unusualTimingRD"))
						.setNoRecipientsOutputCol(p.getProperty("noOfRecipientsRD")).setMailSizeThreshold(p.getProperty("mailSizeThreshold"))
						.setNoOfAttachmentsThreshold(p.getProperty("noOfAttachmentsThreshold"))
						.setNoOfRecipientsThreshold(p.getProperty("noOfRecipientsThreshold"))
						.setWindowStartTime(p.getProperty("windowStartTime")).setWindowEndTime(p.getProperty("windowEndTime")),
				new RecruitVictimsConspiratorsRD().setInputCol("conceptFeature").setRecruitVictimsOutputCol(p.getProperty("recruitVictimsRD"))
						.setRecruitConspiratorsOutputCol(p.getProperty("recruitConspiratorsRD")),
				new InsiderInformationRD().setInputCol("conceptFeature").setOutputCol(p.getProperty("insiderInformationRD")) })
				.fit(comms).transform(comms);
		// Evidence and the party profile are written from commRisks, the rows that carry all four
		// detectors' columns.
		SparkUtil.persistsRiskEvidence(commRisks, p);
		DataUtil.persistPartyProfile(commRisks, date, p);

		// The four party-level anomaly detectors share one set of self, population and risk score
		// thresholds. Each is applied on its own to the original comms rather than to commRisks,
		// so none sees another's output or the communication-level columns.
		for (Transformer partyRisk : new Transformer[] {
				new InboundAnomalyRD().setInputCol("participantsId").setOutputCol(p.getProperty("inboundAnomalyRD"))
						.setSelfThreshold(p.getProperty("anomalySelfThreshold")).setPopThreshold(p.getProperty("anomalyPopThreshold"))
						.setRiskScoreThreshold(p.getProperty("anomalyRiskScoreThreshold")),
				new OutboundAnomalyRD().setInputCol("initiatorId").setOutputCol(p.getProperty("outboundAnomalyRD"))
						.setSelfThreshold(p.getProperty("anomalySelfThreshold")).setPopThreshold(p.getProperty("anomalyPopThreshold"))
						.setRiskScoreThreshold(p.getProperty("anomalyRiskScoreThreshold")),
				new ConfidentialAnomalyRD().setInputCol("classificationFeature").setOutputCol(p.getProperty("confidentialAnomalyRD"))
						.setSelfThreshold(p.getProperty("anomalySelfThreshold")).setPopThreshold(p.getProperty("anomalyPopThreshold"))
						.setRiskScoreThreshold(p.getProperty("anomalyRiskScoreThreshold")),
				new RecruitAnomalyRD().setInputCol("conceptFeature").setRecruitVictimsOutputCol(p.getProperty("recruitVictimsAnomalyRD"))
						.setRecruitConspiratorsOutputCol(p.getProperty("recruitConspiratorsAnomalyRD"))
						.setSelfThreshold(p.getProperty("anomalySelfThreshold")).setPopThreshold(p.getProperty("anomalyPopThreshold"))
						.setRiskScoreThreshold(p.getProperty("anomalyRiskScoreThreshold")) }) {
			// Each detector's result is persisted as evidence and counted into the party profile
			// before the next detector runs.
			Dataset<Row> partyRisks = partyRisk.transform(comms);
			SparkUtil.persistsRiskEvidence(partyRisks, p);
			DataUtil.persistPartyProfileForCount(partyRisks, date, p);
		}

		// The behavior profile and the database profile write run last, after all evidence.
		// profileWindow must be an integer, since Integer.parseInt throws on a missing or
		// non-numeric value.
		DataUtil.persistBehaviorProfile(comms, date, p);
		DataUtil.persistProfileInDB(spark, p, date, Integer.parseInt(p.getProperty("profileWindow")));
	}
}
