package com.ibm.sifs.voice.services.resource;

import com.ibm.si.security.kafka.SISecureKafkaProducer;
import com.ibm.sifs.services.common.util.SIException;
import com.ibm.sifs.services.common.util.SIJNDIManager;

import java.io.FileInputStream;
import java.util.Base64;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SIFSKafkaProducer {
	private static final Logger LOG = Logger.getLogger(SIFSKafkaProducer.class.getName());
	private static volatile SISecureKafkaProducer producer = null;
	
	/**
	 * This method initiatilize Kafka producer if not initialized
	 * @throws SIException
	 */
	
	public static synchronized void initializeProducer() throws SIException {
		try {
			// Built only when no producer exists; later calls reuse the existing producer and do not
			// reread the properties file.
			if (producer == null) {
				Properties kafkaProperties = new Properties();
				String kafkaPropertiesFile = SIJNDIManager.getValue("KAFKA_PROP_LOC");
				try (FileInputStream in = new FileInputStream(kafkaPropertiesFile)) {
					kafkaProperties.load(in);
				}
				// The three SSL passwords are stored Base64-encoded in the properties file and
				// decoded here. If a key is missing, decoding throws, which surfaces as
				// SIException.
				kafkaProperties.setProperty("ssl.truststore.password", new String(Base64.getDecoder().decode(kafkaProperties.getProperty("ssl.truststore.password"))));
				kafkaProperties.setProperty("ssl.keystore.password", new String(Base64.getDecoder().decode(kafkaProperties.getProperty("ssl.keystore.password"))));
				kafkaProperties.setProperty("ssl.key.password", new String(Base64.getDecoder().decode(kafkaProperties.getProperty("ssl.key.password"))));
				producer = new SISecureKafkaProducer(kafkaProperties, true);
			}
		} catch (Exception e) {
			// Every setup failure is logged, then rethrown as SIException with the same message
			// and cause.
			LOG.log(Level.SEVERE, e.getMessage(), e);
			throw new SIException(e.getMessage(), e);
		}
	}

	/**
	 * This method closed the kafka producer
	 */
	public static synchronized void closeProducer() {
		// The field is cleared, so initializeProducer after close builds a new
		// producer.
		if (producer != null) {
			producer.close();
			producer = null;
		}
	}

	/**
	 * This method publishes a message on the given topic
	 * @param topicName
	 * @param message
	 */
	public static void publishMessage(String topicName, String message) throws SIException {
		try {
			// initializeProducer must have succeeded first. Otherwise producer is null, and the
			// resulting exception is wrapped as SIException.
			producer.publishMessage(topicName, message);
		} catch (Exception e) {
			LOG.log(Level.SEVERE, e.getMessage(), e);
			throw new SIException(e.getMessage(), e);
		}
	}

}
