/*
 * Keeps one shared secure Kafka producer in a static field. initializeProducer builds it from a
 * properties file whose path is the JNDI value KAFKA_PROP_LOC, publishMessage sends through it,
 * and closeProducer releases it so that a later initializeProducer can build a new one. Callers
 * must initialize before they publish, and each failure is logged at SEVERE and rethrown as
 * SIException.
 */
package com.ibm.sifs.service.data;

import com.ibm.si.security.kafka.SISecureKafkaProducer;
import com.ibm.sifs.services.common.util.SIException;
import com.ibm.sifs.services.common.util.SIJNDIManager;

import java.io.FileInputStream;
import java.util.Base64;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SIKafkaProducer {
	private static final Logger LOG = Logger.getLogger(SIKafkaProducer.class.getName());

	private static SISecureKafkaProducer producer = null;

	/**
	 * Initialize Kafka Producer
	 * @throws SIException
	 */
	public static void initializeProducer() throws SIException {
		try {
			// Once a producer exists, repeat calls do nothing, so the file is read only until one
			// call succeeds.
			if(producer == null) {
				Properties kafkaProperties = new Properties();

				String kafkaPropertiesFile = SIJNDIManager.getValue("KAFKA_PROP_LOC");
				try (FileInputStream kafkaPropertiesStream = new FileInputStream(kafkaPropertiesFile)) {
					kafkaProperties.load(kafkaPropertiesStream);
				}

				// The file holds the three SSL passwords Base64-encoded, and each is replaced by
				// its decoded text before the producer reads them; if one is missing, decoding
				// fails and the catch below turns that into SIException.
				kafkaProperties.setProperty("ssl.truststore.password", new String(Base64.getDecoder().decode(kafkaProperties.getProperty("ssl.truststore.password"))));
				kafkaProperties.setProperty("ssl.keystore.password", new String(Base64.getDecoder().decode(kafkaProperties.getProperty("ssl.keystore.password"))));
				kafkaProperties.setProperty("ssl.key.password", new String(Base64.getDecoder().decode(kafkaProperties.getProperty("ssl.key.password"))));

				producer = new SISecureKafkaProducer(kafkaProperties, true);
			}
		}catch(Exception e) {
			LOG.log(Level.SEVERE, e.getMessage(), e);
			throw new SIException(e.getMessage(), e);
		}
	}

	/**
	 * Close Kafka Producer
	 */
	public static void closeProducer() {
		if(producer != null) {
			producer.close();
			// Setting the field back to null lets initializeProducer create a fresh producer
			// later.
			producer = null;
		}
	}

	/**
	 * Publish message on Topic
	 *
	 * @param topicName
	 * @param message
	 * @throws SIException
	 */
	public static void publishMessage(String topicName, String message) throws SIException {
		try {
			// If initializeProducer has not run, producer is null here and the resulting exception
			// is wrapped as SIException like any other send failure.
			producer.publishMessage(topicName, message);
		}catch(Exception e) {
			LOG.log(Level.SEVERE, e.getMessage(), e);
			throw new SIException(e.getMessage(), e);
		}
	}
}
