/*
 * Turns one batch of raw message bytes into a Spark dataset of communications and runs it through
 * the feature pipeline. call first decodes each record to text with ExtractMessage, which decrypts
 * it when KafkaEncryptionEnabled is true. It then picks a parser by messageType: email and chat
 * content goes through XMLParser to JSON, while COMM records are read as JSON directly. The
 * dataset, the properties, the master data map and the features list then go to
 * CommUtil.processPipeline. The properties and messageType need to be set before call runs on a
 * non-empty batch.
 */
package com.ibm.sifs.ecomm.spark;

import com.ibm.sifs.JavaSparkSessionSingleton;
import com.ibm.sifs.act.util.XMLParser;
import com.ibm.sifs.ecomm.util.CommUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.VoidFunction;
import org.apache.spark.ml.PipelineStage;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

public class CommProcessor implements  VoidFunction<JavaRDD<byte[]>> {

    static transient Logger sifsLogger =     
    		LogManager.getLogger(CommProcessor.class);
    
	private static final long serialVersionUID = 1L;
	private Properties sifsSparkProperties;
	private List<PipelineStage> features;
	private List<PipelineStage> riskIndicators;
	private Map<String, Object> masterDataMap;
	private String messageType;

	
	public Properties getSifsSparkProperties() {
		return sifsSparkProperties;
	}

	public void setSifsSparkProperties(Properties sifsSparkProperties) {
		this.sifsSparkProperties = sifsSparkProperties;
	}

    /**
     * Creates the list on first use, and stages keep the order in which they were added.
     */
    public void addFeature(PipelineStage feature) {
    	if(features == null) {
    		features = new ArrayList<PipelineStage>();
    	}
    	features.add(feature);
    }
    
    public void addRiskIndicator(PipelineStage riskIndicator) {
    	if(riskIndicators == null) {
    		riskIndicators = new ArrayList<PipelineStage>();
    	}
    	riskIndicators.add(riskIndicator);
    }
    
	public List<PipelineStage> getFeatures() {
		return features;
	}

	public void setFeatures(List<PipelineStage> features) {
		this.features = features;
	}

	public List<PipelineStage> getRiskIndicators() {
		return riskIndicators;
	}

	public void setRiskIndicators(List<PipelineStage> riskIndicators) {
		this.riskIndicators = riskIndicators;
	}


	public Map<String, Object> getMasterDataMap() {
		return masterDataMap;
	}

	public void setMasterDataMap(Map<String, Object> masterDataMap) {
		this.masterDataMap = masterDataMap;
	}

	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	@Override
	public void call(JavaRDD<byte[]> t) throws Exception {

		// Empty batches are skipped entirely, so no session lookup, decoding or pipeline run
		// happens for them.
		if (!t.isEmpty()) {
			JavaRDD<String> stringRDD;
	        // The session comes from JavaSparkSessionSingleton, given the configuration of this
	        // batch's Spark context.
	        SparkSession spark = JavaSparkSessionSingleton.getInstance(t.context().getConf());
	        Dataset<Row> commDataSet = null;
	        boolean process = true;
	        ExtractMessage extractMessage = new ExtractMessage();
	        extractMessage.setSifsSparkProperties(sifsSparkProperties);
	        stringRDD = t.map(extractMessage);

			// Type matching ignores case, and a null messageType matches none of the branches.
			// Such a batch is logged as invalid and dropped.
			if ("EMAIL".equalsIgnoreCase(messageType)){			
				// Parse the raw email content into JSON.
				JavaRDD<String> jsonRDD = stringRDD.map(new Function<String, String>() {
					@Override
					public String call(String content) throws Exception {						
						return(XMLParser.parseEmailData(content));						
					}					
				});	
				// With no schema supplied, spark.read().json infers one from this batch's records,
				// so the columns can differ between batches.
				commDataSet = spark.read().json(jsonRDD);
			}
			else if ("CHAT".equalsIgnoreCase(messageType)){
				JavaRDD<String> jsonRDD = stringRDD.map(new Function<String, String>() {
					@Override
					public String call(String content) throws Exception {						
						return(XMLParser.parseChatData(content));						
					}					
				});	
				commDataSet = spark.read().json(jsonRDD);
			}
			else if ("COMM".equalsIgnoreCase(messageType)){
				commDataSet = spark.read().json(stringRDD);
			}
			else {	
				sifsLogger.error("Invalid Message Type");
				process = false;
				
			}
			// Only reached for a recognised type, so commDataSet has been assigned here.
			if (process == true) {
		        CommUtil.processPipeline(commDataSet, sifsSparkProperties, masterDataMap,features, true);
			}
		}
	}
}
