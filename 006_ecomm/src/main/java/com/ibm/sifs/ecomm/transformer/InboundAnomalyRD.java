/*
 * Scores inbound contact volume per party for anomaly. Rows with a non-null input column are
 * expanded into one (party id, party name) row per semicolon-separated id, then counted per pair.
 * Each count is scored by Utility.computeKPIScore against that party's own mean and standard
 * deviation and an enterprise-wide mean and standard deviation. The first transform loads the
 * indicator id, description, enterprise profile and per-party profile map, and caches them in
 * fields that the Spark closures capture. The result has one row per party and name with a date,
 * an indicator JSON or empty string, and the count; if an exception is thrown here, the input
 * comes back with an empty output column.
 */
package com.ibm.sifs.ecomm.transformer;

import com.ibm.sifs.ecomm.pojo.Party;
import com.ibm.sifs.ecomm.pojo.RiskIndicator;
import com.ibm.sifs.ecomm.util.SparkUtil;
import com.ibm.sifs.ecomm.util.Utility;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.UUID;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.function.FlatMapFunction;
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

/**
 * Spark ML transformer whose parameters are string-valued; numeric thresholds are parsed from
 * those strings inside the scoring closure.
 */
public class InboundAnomalyRD extends Transformer {
	
	private static final long serialVersionUID = 1L;
	private String uid;
	private Param selfThreshold;
	private Param popThreshold;
	private Param inputCol;
	private Param outputCol;
	private Param riskScoreThreshold;
	private Param isCountProfile;
	/**
	 * Static and transient, so the logger is not part of the serialized transformer shipped with
	 * the closures.
	 */
	transient static Logger sifsLogger = LogManager.getLogger(InboundAnomalyRD.class);
	/**
	 * Indicator description and id, filled together from the risk indicator lookup; a null
	 * description is what triggers that lookup.
	 */
	private String description;
	private Long id = 0L;
	/**
	 * Enterprise-wide mean and standard deviation, loaded together the first time either is null.
	 */
	private Double popMean;
	private Double popStdDev;
	/**
	 * Maps a party id to a map that holds "MEAN" and "STD" for that party.
	 */
	private Map<Long,Object> profileMap;
	
	public InboundAnomalyRD(){
		uid = "InboundAnomalyRD" + UUID.randomUUID().toString();
		inputCol = new Param(this, "inputCol", "Input Column");
		outputCol = new Param(this, "outputCol", "Output Column");
		selfThreshold = new Param(this, "selfThreshold", "Self Threshold Column");
		popThreshold = new Param(this, "popThreshold", "Population Threshold Column");
		riskScoreThreshold = new Param(this, "riskScoreThreshold", "Risk Score Threshold Column");
		isCountProfile = new Param(this, "isCountProfile", "Is Count Profile Column");

	}

	public String uid()
	{
		return uid;
	}

	public Transformer copy(ParamMap arg0)
	{
		return null;
	}

	public Dataset<Row> transform(Dataset<?> dataset)
	{
		
		try	{
			/***************************************************
			 * Compute inbound anomaly indicator
			 ***************************************************/
			
			sifsLogger.info("Inside Inbound Anomaly Risk Indicator");
			
			if (description == null){
				// The lookup list holds the numeric id as a string at index 0 and the description
				// template at index 1.
				List<String> rdDetails = SparkUtil.getRiskIndDetails(dataset.sparkSession(), getOutputCol());
				id =  Long.valueOf(rdDetails.get(0));
				description = rdDetails.get(1);
			}

			if(popMean == null || popStdDev == null){
				Double[] values = SparkUtil.getEnterpriseProfile(dataset.sparkSession(), getOutputCol());
				popMean    = values[0];
				popStdDev  = values[1]; 
			}
			
			if (profileMap == null){
				profileMap = SparkUtil.getProfileMap(dataset.sparkSession(), getOutputCol());
			}
			
			// Rows without a participants value are dropped, so every row reaching the flatMap has
			// a non-null input column.
			Dataset<Row> filteredDataset = (Dataset<Row>) dataset.filter(dataset.col(getInputCol()).isNotNull());
			JavaRDD<Row> filteredRdd = filteredDataset.toJavaRDD();
			JavaRDD<Row> partyRdd = filteredRdd.flatMap(new FlatMapFunction<Row, Row>(){

				@Override
				public Iterator<Row> call(Row inRow) throws Exception {
					List<Row> rowList = new ArrayList<>();
					String participantsPartyId = (String) inRow.getAs(getInputCol());
					String participantsPartyName = (String) inRow.getAs("participantsName");
					if (Utility.isNotEmpty(participantsPartyId)){
						// The tokenizer skips empty ids, but split with limit -1 keeps empty
						// names. So ids "1;;2" with names "a;b;c" give 1 paired with "a" and 2
						// paired with "b", because names are matched by token position.
						StringTokenizer stringTokenizer = new StringTokenizer(participantsPartyId, ";");
						String[] partyNames = participantsPartyName == null ? new String[0] : participantsPartyName.split(";", -1);
						int nameIndex = 0;
						if (stringTokenizer != null){
							while (stringTokenizer.hasMoreTokens()) {
								String partyId = stringTokenizer.nextToken();
								// With more ids than names, the extra ids get an empty name. For
								// example, ids "5;6" with names "x" give 6 an empty name.
								String partyName = nameIndex < partyNames.length ? partyNames[nameIndex] : "";
								nameIndex++;
								// Each id token must be a decimal long, or Long.valueOf throws a
								// NumberFormatException.
								Row newRow = RowFactory.create(Long.valueOf(partyId), partyName);
								rowList.add(newRow);
								
							}
						}
					}

					return rowList.iterator();
				}
				
			});
			
			List<StructField> fields = new ArrayList<StructField>();
			StructField field = DataTypes.createStructField("PARTY_ID", DataTypes.LongType, true);
			fields.add(field);
			field = DataTypes.createStructField("PARTY_NAME", DataTypes.StringType, true);
			fields.add(field);
			StructType schema = DataTypes.createStructType(fields);
			Dataset<Row> inboundDataset = dataset.sparkSession().createDataFrame(partyRdd, schema);
			// Grouping by both id and name counts one party under different names as separate
			// rows, each with its own count and its own indicator.
			Dataset<Row> filteredInboundDataset = inboundDataset.groupBy("PARTY_ID", "PARTY_NAME").count();
			JavaRDD<Row> inBoundRdd = filteredInboundDataset.toJavaRDD();
			
			// The date and evidence time for every output row come from the first filtered row. If
			// no row passed the filter, first() throws and the empty-column fallback is returned.
			String commDateTime = (String)filteredDataset.first().getAs("commStartTime");
			Date commDate = Date.valueOf(Utility.formatDBDate(commDateTime));
			JavaRDD<Row> transformedRdd = inBoundRdd.map(new Function<Row, Row>(){

				@Override
				public Row call(Row row) throws Exception {
					
					// groupBy().count() names its column "count" and makes it a long; it is
					// widened to a double for scoring.
					Double count = ((Long) row.getAs("count")).doubleValue();
					Long partyId = (Long) row.getAs("PARTY_ID");
					String partyName = (String) row.getAs("PARTY_NAME");
					
					Map<String, Double> valueMap = (Map<String, Double>) profileMap.get(partyId);
					Double selfAvg = 0.0;
					Double selfStdDev =0.0;
					// A party with no profile is scored with a zero self mean and zero self
					// deviation. A profile without a "MEAN" or "STD" entry leaves that value null.
					if (valueMap!=null){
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
					
					// A threshold param holding null falls back to 0.0. The three parameters are
					// parsed again for every grouped row.
					if (getSelfThreshold() != null)
						selfThrsh = Double.valueOf(getSelfThreshold());
					
					if (getPopThreshold() != null)
						popThrsh = Double.valueOf(getPopThreshold());
					
					if (getRiskScoreThreshold() != null)
						riskThrsh = Double.valueOf(getRiskScoreThreshold());
					
					double riskScore = Utility.computeKPIScore(count, selfAvg, popMean, selfStdDev, popStdDev, selfThrsh, popThrsh);
					String value = "";
					// The comparison is strict, so a score equal to the threshold yields an empty
					// string rather than an indicator.
					if (riskScore > riskThrsh){
						RiskIndicator rd = new RiskIndicator();
						rd.setId(id);
						rd.setCode(getOutputCol());
						rd.setScore(riskScore);
						rd.setEvidenceTime(commDateTime);
						rd.setEvidenceType("Anomaly");
						rd.setDescription(Utility.generatePartyDescription(description, partyName));
						rd.setInvolvedParties(involvedParties);
						String jsonRowData = rd.toJSON();
						value = jsonRowData;
					}
					// The value order must match the schema built below: party id, date, indicator
					// JSON, count.
					Row row2 = RowFactory.create(partyId, commDate, value, count);
					return row2;
				}
				
			});
					
			fields = new ArrayList<StructField>();
			field = DataTypes.createStructField("PARTY_ID", DataTypes.LongType, true);
			fields.add(field);
			field = DataTypes.createStructField("DATE", DataTypes.DateType, true);
			fields.add(field);
			field = DataTypes.createStructField(getOutputCol(), DataTypes.StringType, true);
			fields.add(field);
			// The count column takes its name from the output column plus "_COUNT", so one output
			// name yields two columns.
			field = DataTypes.createStructField(getOutputCol() + "_COUNT", DataTypes.DoubleType, true);
			fields.add(field);
			schema = DataTypes.createStructType(fields);
			Dataset<Row> transDataset = dataset.sparkSession().createDataFrame(transformedRdd, schema);
			return transDataset;
					
		}	catch (Exception e)	{
			sifsLogger.error("Error in Inbound Anomaly Risk Indicator ", e);
		}
		
		// This fallback keeps the input rows and schema and only adds or replaces the output
		// column with empty strings, unlike the per-party shape of the normal result.
		return dataset.withColumn(getOutputCol(), functions.lit(""));
	}

	public StructType transformSchema(StructType arg0)
	{
		return null;
	}

	public Param inputCol()	{
		return inputCol;
	}

	public InboundAnomalyRD setInputCol(String inputCol)	{
		return (InboundAnomalyRD) set(inputCol(), inputCol);
	}

	public String getInputCol()	{
		return (String) $(inputCol());
	}
	
	public Param outputCol()	{
		return outputCol;
	}

	public InboundAnomalyRD setOutputCol(String outputCol)	{
		return (InboundAnomalyRD) set(outputCol(), outputCol);
	}

	public String getOutputCol()	{
		return (String) $(outputCol());
	}
	
	public Param selfThreshold()	{
		return selfThreshold;
	}

	public InboundAnomalyRD setSelfThreshold(String selfThreshold)	{
		return (InboundAnomalyRD) set(selfThreshold(), selfThreshold);
	}

	public String getSelfThreshold()	{
		return (String) $(selfThreshold());
	}
	
	public Param popThreshold()	{
		return popThreshold;
	}

	public InboundAnomalyRD setPopThreshold(String popThreshold)	{
		return (InboundAnomalyRD) set(popThreshold(), popThreshold);
	}

	public String getPopThreshold()	{
		return (String) $(popThreshold());
	}
	
	
	public Param riskScoreThreshold()	{
		return riskScoreThreshold;
	}

	public InboundAnomalyRD setRiskScoreThreshold(String riskScoreThreshold)	{
		return (InboundAnomalyRD) set(riskScoreThreshold(), riskScoreThreshold);
	}

	public String getRiskScoreThreshold()	{
		return (String) $(riskScoreThreshold());
	}
	
	
	public Param isCountProfile()	{
		return isCountProfile;
	}
	
	public InboundAnomalyRD setIsCountProfile(String isCountProfile)	{
		return (InboundAnomalyRD) set(isCountProfile(), isCountProfile);
	}

	public String getIsCountProfile()	{
		return (String) $(isCountProfile());
	}
}
