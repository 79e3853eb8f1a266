package com.ibm.sifs.ecomm.spark;

import com.ibm.fci.security.FCISecurity;

import java.util.Properties;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.spark.api.java.function.Function;

/**
 * Turns a raw Kafka value into message text, decrypting it when encryption is enabled.
 */
public class ExtractMessage implements Function<byte[], String> {

	private static final long serialVersionUID = 1L;
    static transient Logger sifsLogger = 
    		LogManager.getLogger(ExtractMessage.class);
    private Properties sifsSparkProperties;

	public Properties getSifsSparkProperties() {
		return sifsSparkProperties;
	}

	public void setSifsSparkProperties(Properties sifsSparkProperties) {
		this.sifsSparkProperties = sifsSparkProperties;
	}
	
	@Override
	public String call(byte[] inData) throws Exception {
		Properties kafkaProps = getSifsSparkProperties();
		String kafkaMessage = "";
		// Decrypt the message when Kafka encryption is enabled.
		if (Boolean.valueOf(kafkaProps.getProperty("KafkaEncryptionEnabled"))) {
			try {
				FCISecurity fciSecurityObj = new FCISecurity();
				fciSecurityObj.init();
				// The message is assumed to be in String format here.
				kafkaMessage = fciSecurityObj.decryptData(new String(inData));
			}
			catch (Exception e) {
				// On failure the error is logged and propagated to the caller.
				sifsLogger.error("Error while extracting message from Kafka ", e);
				throw e;
			}			
		}
		else {
			// Decoded with the platform default charset.
			kafkaMessage = new String(inData);						
		}

		return kafkaMessage;
	}	
}
