package com.ibm.si.security.kafka;

import com.ibm.fci.security.FCISecurity;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;

/**
 * SISecureKafkaProducer class creates the KafkaProducer object using the kafka properties. Also if kafka encryption
 * is enabled init FCISecurity object for encrypting data and publishing the encrypted data.
 *
 */
public class SISecureKafkaProducer {
    private static final Logger LOG = Logger.getLogger(SISecureKafkaProducer.class.getName());
    private Properties kafkaProperties;
    private boolean kafkaEncryptionEnabled;
    private Producer<String, byte[]> producer;
    private FCISecurity fciSecurityObj = null;

    /**
     * Constructor
     * @param kafkaProperties - kafka properties
     * @param kafkaEncryptionEnabled - define if encryption enabled or not
     * @throws Exception - exception
     */
    public SISecureKafkaProducer(Properties kafkaProperties, boolean kafkaEncryptionEnabled) throws Exception {
        LOG.log(Level.INFO, "Inside SISecureKafkaProducer constructor.");

        this.kafkaProperties = kafkaProperties;
        this.kafkaEncryptionEnabled = kafkaEncryptionEnabled;
        init();
    }

    /**
     * init kafka producer object. If kafka encryption is enabled init FCISecurity object.
     * @throws Exception - Throws exception if intializing producer fails
     */
    private void init() throws Exception {
        LOG.log(Level.INFO, "Initializing Kafka Producer");
        // Serializers are not passed in, so the properties must name key and value serializers
        // matching String keys and byte[] values.
        this.producer = new KafkaProducer<>(this.kafkaProperties);

        // fciSecurityObj stays null when encryption is off; publishMessage reads it only under
        // this same flag.
        if ( kafkaEncryptionEnabled ) {
            try {
                fciSecurityObj = new FCISecurity();
                fciSecurityObj.init();
            } catch (Exception e) {
                this.producer.close();
                throw e;
            }
        }
    }

    /**
     * close the kafka producer connection
     */
    public void close() {
        if ( this.producer != null ) {
            this.producer.close();
        }
    }

    /** publish message to kafka topic. If kafka encryption is enabled, this method encrypts the message using
     * FCISecurity object and publishes. Otherwise publishes clear text message.
     *
     * @param topicName - topic name
     * @param clearText - message
     * @throws Exception - Throws exception if encryption/publishing message fails
     */
    public void publishMessage(String topicName, String clearText) throws Exception  {
        ProducerRecord<String, byte[]> data  = null;

        if ( kafkaEncryptionEnabled ) {
            LOG.log(Level.INFO, "Publishing encrypted message to kafka topic.");
            // The encrypted String is converted with the platform default charset, so consumers
            // must decode it with the same charset.
            byte[] encryptedMessage = fciSecurityObj.encryptData(clearText).getBytes();
            // No key is set, so the producer's partitioner picks the partition.
            data = new ProducerRecord<>(topicName, encryptedMessage);
        } else {
            LOG.log(Level.INFO, "Publishing message to kafka topic.");
            data = new ProducerRecord<>(topicName, clearText.getBytes());
        }

        // Blocks until the broker acknowledges, so publishing is synchronous and send failures
        // surface here as an exception.
        producer.send(data).get();
    }
}
