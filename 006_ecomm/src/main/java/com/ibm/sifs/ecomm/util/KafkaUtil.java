/*
 * Builds Kafka consumer settings from the Spark session configuration, opens Spark Streaming
 * direct input streams for single topics, and writes Spark datasets to a Kafka topic. The
 * two-argument constructor fills the settings and the batch interval that getInputStream needs.
 * Every stream from one instance shares a single streaming context, created lazily in jssc.
 * publishToKafka takes its connection settings from a Properties object rather than from the Spark
 * configuration.
 */
package com.ibm.sifs.ecomm.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.spark.SparkContext;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.streaming.Durations;
import org.apache.spark.streaming.StreamingContext;
import org.apache.spark.streaming.api.java.JavaInputDStream;
import org.apache.spark.streaming.api.java.JavaStreamingContext;
import org.apache.spark.streaming.kafka010.ConsumerStrategies;
import org.apache.spark.streaming.kafka010.KafkaUtils;
import org.apache.spark.streaming.kafka010.LocationStrategies;

public class KafkaUtil {

	private SparkContext sparkContext = null;
	Logger sifsLogger = LogManager.getLogger(KafkaUtil.class);

	/**
	 * Base consumer settings shared by every topic; getInputStream copies them before changing
	 * group.id, so this map keeps the plain group id.
	 */
	private Map<String, Object> kafkaParams = null;

	/**
	 * Batch interval in seconds; Long.valueOf throws NumberFormatException when kafkaDuration is
	 * missing or not a whole number.
	 */
	private Long duration = null;

	private JavaStreamingContext jssc = null;
	
	/**
	 * Leaves every field null, so an instance built this way cannot open input streams.
	 */
	public KafkaUtil() throws Exception {
	}
	
	public KafkaUtil(Properties configProp, SparkSession spark) throws Exception {
		this.sparkContext = spark.sparkContext();

		sifsLogger.debug("Initializing KafkaUtil");
		initialize(spark);
		duration = Long.valueOf(configProp.getProperty("kafkaDuration"));
	}

	private synchronized void initialize(SparkSession spark) throws Exception {
		kafkaParams = new HashMap<String, Object>();
		// RuntimeConfig.get throws NoSuchElementException for an unset key, so each key read here
		// must be present in the Spark configuration.
		kafkaParams.put("bootstrap.servers", spark.conf().get("bootstrap.servers"));
		kafkaParams.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
		// String keys and raw byte values match the ConsumerRecord<String, byte[]> type of the
		// streams.
		kafkaParams.put("value.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
		kafkaParams.put("group.id", spark.conf().get("group.id"));
		kafkaParams.put("auto.offset.reset", spark.conf().get("auto.offset.reset"));
		kafkaParams.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
		kafkaParams.put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
		kafkaParams.put("max.partition.fetch.bytes", spark.conf().get("max.partition.fetch.bytes"));

		// SSL settings are only applied when enabled in the Spark configuration
		if (Boolean.valueOf(spark.conf().get("KafkaSSLEnabled"))) {
			// Boolean.valueOf yields true only for "true" in any letter case; any other value, or
			// null, skips these six entries.
			kafkaParams.put("security.protocol", spark.conf().get("security.protocol"));
			kafkaParams.put("ssl.truststore.location", spark.conf().get("ssl.truststore.location"));
			kafkaParams.put("ssl.truststore.password", spark.conf().get("ssl.truststore.password"));
			kafkaParams.put("ssl.keystore.location", spark.conf().get("ssl.keystore.location"));
			kafkaParams.put("ssl.keystore.password", spark.conf().get("ssl.keystore.password"));
			kafkaParams.put("ssl.key.password", spark.conf().get("ssl.key.password"));
		}

	}

	/**
	 * The first call builds the streaming context on the shared SparkContext, and later calls add
	 * their streams to it. The batch interval is kafkaDuration seconds, e.g. 30 gives 30-second
	 * batches.
	 */
	public JavaInputDStream<ConsumerRecord<String, byte[]>> getInputStream(String topic) throws Exception {
		if (jssc == null) {
			jssc = new JavaStreamingContext(new StreamingContext(sparkContext, Durations.seconds(duration)));
		}

		// Each topic's stream reads in a group of its own, group.id + "." + topic: a second consumer
		// in one group would rebalance the first, which polls only once a batch.
		Map<String, Object> params = new HashMap<String, Object>(kafkaParams);
		// For example, group.id "sifs" and topic "trades" give the group "sifs.trades".
		params.put("group.id", kafkaParams.get("group.id") + "." + topic);
		// PreferConsistent spreads the topic's partitions evenly over the executors, and Subscribe
		// limits the stream to this one topic.
		JavaInputDStream<ConsumerRecord<String, byte[]>> readStream = KafkaUtils.createDirectStream(
				jssc,
				LocationStrategies.PreferConsistent(),
				ConsumerStrategies.<String, byte[]>Subscribe(Arrays.asList(topic), params));
		return readStream;
	}

	public void publishToKafka(Dataset<Row> outputDs, String topicName, Properties sifsProperties) {
		try {

			// A batch write through Spark's Kafka sink, which passes "kafka."-prefixed options to
			// the producer and expects a value column in the dataset; the three passwords go
			// through Utility.decode before use.
			outputDs.write()
				.format("kafka")
				.option("kafka.bootstrap.servers", sifsProperties.getProperty("bootstrap.servers"))
				.option("topic",topicName)
				.option("kafka.security.protocol", sifsProperties.getProperty("security.protocol"))
				.option("kafka.ssl.truststore.location", sifsProperties.getProperty("ssl.truststore.location"))
				.option("kafka.ssl.truststore.password", Utility.decode(sifsProperties.getProperty("ssl.truststore.password")))
				.option("kafka.ssl.keystore.location", sifsProperties.getProperty("ssl.keystore.location"))
				.option("kafka.ssl.keystore.password", Utility.decode(sifsProperties.getProperty("ssl.keystore.password")))
				.option("kafka.ssl.key.password", Utility.decode(sifsProperties.getProperty("ssl.key.password")))
				.option("kafka.max.request.size", sifsProperties.getProperty("max.request.size"))
				.save();

			// count() evaluates the dataset again just to log how many rows were written.
			sifsLogger.info("Records published to Kafka are " + outputDs.count());
		} catch (Exception e) {
			// Failures are logged and passed on to the caller.
			sifsLogger.error("Error while publishing to kafka ", e);
			// Wrapping in an unchecked exception lets callers skip a throws clause.
			throw new RuntimeException("Error while publishing to kafka", e);
		}
	}
}
