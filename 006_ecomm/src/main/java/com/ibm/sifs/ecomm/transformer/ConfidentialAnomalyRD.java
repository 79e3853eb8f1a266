/*
 * Turns a batch of communications into one daily anomaly risk indicator row per initiating party,
 * based on how many communications are tagged "confidential". On first use, the instance loads the
 * indicator id and description, the population mean and standard deviation, and a per-party
 * profile map through SparkUtil, keyed by the output column name, and keeps them in fields. A
 * first map gives each communication a score of 1.0 when its classifier JSON, or that of any
 * attachment, lists the "confidential" tag. Scores are then summed per party. A second map
 * compares each sum with the party's and the population's profile through Utility.computeKPIScore
 * and emits RiskIndicator JSON when the score exceeds the risk threshold. Any exception raised
 * while the driver builds the result returns the input with an empty output column instead.
 */
package com.ibm.sifs.ecomm.transformer;

import com.ibm.sifs.ecomm.pojo.Party;
import com.ibm.sifs.ecomm.pojo.RiskIndicator;
import com.ibm.sifs.ecomm.util.SparkUtil;
import com.ibm.sifs.ecomm.util.Utility;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.ml.Transformer;
import org.apache.spark.ml.param.Param;
import org.apache.spark.ml.param.ParamMap;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Spark ML Transformer whose output schema replaces the input columns with PARTY_ID, DATE, the
 * indicator JSON and its count.
 */
public class ConfidentialAnomalyRD extends Transformer {

	private static final long serialVersionUID = 1L;

	private String uid;
	
	private Param selfThreshold;
	
	private Param popThreshold;
	
	private Param inputCol;
	
	private Param outputCol;
	
	private Param riskScoreThreshold;
	
	private Param isCountProfile;
	
	static transient Logger sifsLogger = LogManager.getLogger(ConfidentialAnomalyRD.class);
	/**
	 * Loaded once per instance, when description is first seen as null, together with id.
	 */
	private String description = null;
	private Long id = 0L;
	/**
	 * Population statistics are loaded together; reloading happens only while either value is
	 * still null.
	 */
	private Double popMean;
	private Double popStdDev;
	/**
	 * Maps a party id to a map holding "MEAN" and "STD" for that party's own history.
	 */
	private Map<Long,Object> profileMap; 
	
	
	public ConfidentialAnomalyRD(){
		
		uid = "ConfidentialAnomalyRD" + UUID.randomUUID().toString();
		inputCol = new Param(this,"inputCol", "Input Column");
		
		outputCol = new Param(this,"outputCol", "Output Column");
		
		selfThreshold = new Param(this,"selfThreshold", "Self Threshold Column");
		
		popThreshold = new Param(this,"popThreshold", "Population Threshold Column");
		
		riskScoreThreshold = new Param(this,"riskScoreThreshold", "Risk Score Threshold Column");
		
		isCountProfile = new Param(this,"isCountProfile","Is Count Profile Column");
		
	}
	@Override
	public String uid() {
		return uid;
	}

	@Override
	public Transformer copy(ParamMap extra) {

		return null;
	}

	@Override
	public Dataset<Row> transform(Dataset<?> dataset) {
		
		try{
			
			sifsLogger.info("Inside Confidential Anomaly Risk Indicator");
			
			// These lookups run on the driver once per instance. The loaded fields are then
			// captured by the row functions that Spark serialises to executors.
			if(description == null) {
				List<String> rdDetails = SparkUtil.getRiskIndDetails(dataset.sparkSession(), getOutputCol());
				// Element 0 is parsed as the numeric indicator id and element 1 is the description
				// template.
				id = Long.valueOf(rdDetails.get(0));
				description = rdDetails.get(1);
			}
			
			if (popMean == null || popStdDev == null) {
				Double[] values = SparkUtil.getEnterpriseProfile(
						dataset.sparkSession(), getOutputCol());

				// Index 0 is read as the population mean and index 1 as the population standard
				// deviation.
				popMean = values[0];
				popStdDev = values[1];

			}
			
			if(profileMap == null){

				profileMap = SparkUtil.getProfileMap(dataset.sparkSession(), getOutputCol());

			}
			
		JavaRDD<Row> commRDD = (JavaRDD<Row>) dataset.toJavaRDD();

		JavaRDD<Row> rowRDD =  commRDD.map(new Function<Row, Row>() {

			@Override
			public Row call(Row commRow) throws Exception {

				List<String> fieldList = Arrays.asList(commRow.schema().fieldNames());
				// The input column holds the classifier JSON for the message body; it may be
				// empty.
				String json =  (String)commRow.getAs(getInputCol());
				Double score = 0.0;
				
				Long partyId = null;
				String partyName = null;
				String initiatorPartyId = (String)commRow.getAs("initiatorId");
				// Only rows with a non-zero numeric initiatorId are scored. A blank or "0" id
				// leaves partyId null so the row is dropped later, and a non-numeric id throws
				// NumberFormatException.
				if(initiatorPartyId!= null && initiatorPartyId.length()>0 && Long.parseLong(initiatorPartyId)!= 0){
					partyId =  (Long.parseLong(initiatorPartyId));
					partyName = (String) commRow.getAs("initiatorName");
					// The score is set to 1.0, not incremented, so a communication counts once
					// however many times it is tagged.
					if(Utility.isNotEmpty(json)){
						JSONObject jsonObject = new JSONObject(json);
						if(jsonObject.has("tags")){
							JSONArray tagArray = jsonObject.getJSONArray("tags");
							List<String> tagList = Utility.convertArrayToList(tagArray);
							if(tagList.contains("confidential")){
								score = 1.0;
							}
						}
					}
					// The attachment field is optional. When present, it is a JSON object whose
					// values are per-attachment objects keyed again by the input column name.
					if(fieldList.contains("attachment")){
						String attachment = (String)commRow.getAs("attachment");
						if(Utility.isNotEmpty(attachment)){
							
							JSONObject outObject = new JSONObject(attachment);
							if(outObject != null){
								// Any attachment tagged confidential flags the whole
								// communication, even when the body is not.
								String[] keys = JSONObject.getNames(outObject);
								// getNames returns null for an empty object
								for (int i = 0; keys != null && i < keys.length; i++) {
									JSONObject attachObject = outObject.getJSONObject(keys[i]);
									if(attachObject.has(getInputCol())){
										JSONObject classifierAttachObj = attachObject.getJSONObject(getInputCol());
										if(classifierAttachObj.has("tags")){
											JSONArray tagArray = classifierAttachObj.getJSONArray("tags");
											List<String> tagList = Utility.convertArrayToList(tagArray);
											if(tagList.contains("confidential")){
												score = 1.0;
											}
										}
									}
								}
							}
						}
					}
				}
				 // Values follow the PARTY_ID, PARTY_NAME, score order of the schema built below.
				 Row row = RowFactory.create(partyId,partyName,score);
				 return row;
			}
		});

		List<StructField> fields = new ArrayList<StructField>();

		StructField field = DataTypes.createStructField("PARTY_ID", DataTypes.LongType, true);
		fields.add(field);
		
		field = DataTypes.createStructField("PARTY_NAME", DataTypes.StringType, true);
		fields.add(field);
		
		field = DataTypes.createStructField(getOutputCol(), DataTypes.DoubleType, true);
		fields.add(field);

		StructType schema = DataTypes.createStructType(fields);

		Dataset<Row> recruitDataset = dataset.sparkSession().createDataFrame(rowRDD, schema);
      
		// Removes communications without a usable initiator, so they do not form a null party
		// group.
		recruitDataset = recruitDataset.filter(recruitDataset.col("PARTY_ID").isNotNull());
		// The sum lands in a column literally named "sum(<outputCol>)", which the next map reads
		// by that name. Example: a party with three communications, two of them tagged, sums to
		// 2.0.
		Dataset<Row> outboundDataset = recruitDataset.groupBy("PARTY_ID","PARTY_NAME").sum(getOutputCol());
		
		JavaRDD<Row> outBoundRdd = outboundDataset.toJavaRDD();
		// Runs a job to take the first communication's commStartTime, and that date is stamped on
		// every output row. An empty input makes first() throw, which ends in the fallback below.
		String commDateTime = (String)commRDD.first().getAs("commStartTime");
		final Date commDate = Date.valueOf(Utility.formatDBDate(commDateTime));
		
		JavaRDD<Row> transformedRdd = outBoundRdd.map(new Function<Row, Row>() {

			@Override
			public Row call(Row row) throws Exception {

				Double count = (Double)row.getAs("sum("+getOutputCol()+")");
				Long partyId = (Long)row.getAs("PARTY_ID");
				String partyName = (String)row.getAs("PARTY_NAME");
				
				// A party missing from the profile map is scored with a mean and standard
				// deviation of 0.
				Map<String, Double> valueMap = (Map<String, Double>) profileMap.get(partyId);
				Double selfAvg = 0d;
				Double selfStdDev = 0d;
				if(valueMap!= null){
					selfAvg = valueMap.get("MEAN");
					selfStdDev = valueMap.get("STD");
				}
				
				List<Party> involvedParties = new ArrayList<Party>();
				Party party = new Party();
				party.setPartyId(partyId);
				party.setRole("primary");
				
				involvedParties.add(party);
				
				Double selfThrsh = 0.0;
				Double popThrsh = 0.0;
				Double riskThrsh = 0.0;
				
				// Each threshold arrives as a string parameter and is parsed with Double.valueOf,
				// so non-numeric text throws.
				if(getSelfThreshold()!= null){
					selfThrsh = Double.valueOf(getSelfThreshold());
				}

				if(getPopThreshold()!= null){
					popThrsh = Double.valueOf(getPopThreshold());
				}
				
				if(getRiskScoreThreshold()!= null){
					riskThrsh = Double.valueOf(getRiskScoreThreshold());
				}
				

				// Combines the party's count with both the party and population statistics; the
				// exact weighting is defined by Utility.computeKPIScore.
				double riskScore = Utility.computeKPIScore(count, selfAvg, popMean, selfStdDev, popStdDev, selfThrsh, popThrsh);
				String value = "";
				// The comparison is strict, so a score equal to the threshold produces no
				// indicator.
				if(riskScore>riskThrsh){
					RiskIndicator rd = new RiskIndicator();
					rd.setId(id);
					rd.setCode(getOutputCol());
					rd.setScore(riskScore);
					rd.setEvidenceTime(commDateTime);
					rd.setEvidenceType("Anomaly");
					rd.setDescription(Utility.generatePartyDescription(description, partyName));
					rd.setInvolvedParties(involvedParties);
					value = rd.toJSON();
				}
				
				// Every party gets a row; value is "" when no indicator was raised, and the raw
				// count is kept for profiling.
				return RowFactory.create(partyId,commDate,value,count);
			}
		});

		fields = new ArrayList<StructField>();

		field = DataTypes.createStructField("PARTY_ID", DataTypes.LongType, true);
		fields.add(field);

		field = DataTypes.createStructField("DATE", DataTypes.DateType, true);
		fields.add(field);

		field = DataTypes.createStructField(getOutputCol(), DataTypes.StringType, true);
		fields.add(field);

		// The count column is named after the output column with a "_COUNT" suffix.
		field = DataTypes.createStructField(getOutputCol()+"_COUNT", DataTypes.DoubleType, true);
		fields.add(field);

		schema = DataTypes.createStructType(fields);

		Dataset<Row> transDataset = dataset.sparkSession().createDataFrame(transformedRdd, schema);

		return transDataset;
		
		}catch(Exception e){
			sifsLogger.error("Error in Confidential Anomaly Risk Indicator ", e);
			// The fallback keeps the input columns and adds an empty output column, so its shape
			// differs from the normal four-column result.
			return dataset.withColumn(getOutputCol(), functions.lit(""));
		}

	}

	@Override
	public StructType transformSchema(StructType schema) {

		return null;
	}
	
	public Param inputCol(){
		return this.inputCol;
	}


	public ConfidentialAnomalyRD setInputCol(String inputCol){
		return (ConfidentialAnomalyRD) set(inputCol(),inputCol);
	}



	public String getInputCol() {
		return (String) $(inputCol());
	}
	
	//selfThreshold
	
	public Param selfThreshold() {
		return selfThreshold;
	}


	/**
	 * Returns this instance, cast from Params.set, so setters can be chained.
	 */
	public ConfidentialAnomalyRD setSelfThreshold(String selfThreshold) {
		return (ConfidentialAnomalyRD) set(selfThreshold(), selfThreshold);
	}

	
	public String getSelfThreshold() {
		return (String) $(selfThreshold());
	}
	
	//populationThreshold
	
	public Param popThreshold() {
		return popThreshold;
	}


	public ConfidentialAnomalyRD setPopThreshold(String popThreshold) {
		return (ConfidentialAnomalyRD) set(popThreshold(), popThreshold);
	}

	
	public String getPopThreshold() {
		return (String) $(popThreshold());
	}
	
	
	public Param riskScoreThreshold() {
		return riskScoreThreshold;
	}


	public ConfidentialAnomalyRD setRiskScoreThreshold(String riskScoreThreshold) {
		return (ConfidentialAnomalyRD) set(riskScoreThreshold(), riskScoreThreshold);
	}

	
	public String getRiskScoreThreshold() {
		return (String) $(riskScoreThreshold());
	}
	
	
	public Param outputCol(){
		return this.outputCol;
	}

	public ConfidentialAnomalyRD setOutputCol(String outputCol){
		return (ConfidentialAnomalyRD) set(outputCol(),outputCol);
	}

	public String getOutputCol() {
		return (String) $(outputCol());
	}
	
	
	public Param isCountProfile() {
		return isCountProfile;
	}


	public ConfidentialAnomalyRD setIsCountProfile(String isCountProfile) {
		return (ConfidentialAnomalyRD) set(isCountProfile(), isCountProfile);
	}

	
	public String getIsCountProfile() {
		return (String) $(isCountProfile());
	}
	
	

}
