/*
 * Flags parties whose number of outbound messages is unusual. Rows are grouped by the input column
 * (a numeric party id) and initiatorName, and each group's count is scored with
 * Utility.computeKPIScore. The score compares the count with that party's own mean and standard
 * deviation and with the population ones, using the self and population thresholds. When the score
 * is above the risk threshold, a RiskIndicator JSON goes into the output column. The risk
 * indicator id and description, the population statistics and the per-party profile map are loaded
 * on the first transform and kept in fields for later calls. The result has a new four-column
 * schema, and on any failure the input is returned with an output column of "".
 */
package com.ibm.sifs.ecomm.transformer;

import com.ibm.sifs.ecomm.pojo.Party;
import com.ibm.sifs.ecomm.pojo.RiskIndicator;
import com.ibm.sifs.ecomm.util.SparkUtil;
import com.ibm.sifs.ecomm.util.Utility;

import java.sql.Date;
import java.util.ArrayList;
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

public class OutboundAnomalyRD extends Transformer {

	private static final long serialVersionUID = 1L;
	/**
	 * Assigned in the constructor, so each instance gets its own random uid.
	 */
	private String uid;

	private Param inputCol;
	private Param outputCol;
	private Param selfThreshold;
	private Param popThreshold;
	private Param riskScoreThreshold;
	private Param isCountProfile;


	static transient Logger sifsLogger  = LogManager.getLogger(OutboundAnomalyRD.class);
	private String description;
	/**
	 * Stays 0 until the first transform loads the risk indicator details.
	 */
	private Long id = 0l;
	/**
	 * Maps a party id to a Map whose "MEAN" and "STD" entries are that party's own statistics.
	 */
	private Map<Long,Object> profileMap;
	private Double popMean;	
	private Double popStdDev;

	public OutboundAnomalyRD() {

		uid = "OutboundAnomalyRD" + UUID.randomUUID().toString();
		inputCol = new Param(this, "inputCol", "Input Column");
		outputCol = new Param(this, "outputCol", "Output Column");
		selfThreshold = new Param(this, "selfThreshold", "Self Threshold Column");
		popThreshold = new Param(this, "popThreshold", "Population Threshold Column");
		riskScoreThreshold = new Param(this,"riskScoreThreshold","Risk Score Threshold Column");
		isCountProfile = new Param(this,"isCountProfile","Is Count Profile Column");

	}

	@Override
	public String uid() {
		return uid;
	}

	@Override
	public Transformer copy(ParamMap arg0) {
		return null;
	}
	
	@SuppressWarnings("serial")
	@Override
	public Dataset<Row> transform(Dataset<?> commDF) {
		Dataset<Row> transDataset = null;
		try
		{
			sifsLogger.info("Inside Outbound Anomaly Risk Indicator");
			
			// The lookups are keyed by the output column name but run only while these fields are
			// unset. Changing outputCol later does not reload them on this instance.
			if(description == null){
				List<String> rdDetails = SparkUtil.getRiskIndDetails(commDF.sparkSession(),getOutputCol());
				// Element 0 is parsed as the numeric indicator id and element 1 is the description
				// template.
				id = Long.valueOf(rdDetails.get(0));
				description = rdDetails.get(1);
			}

			if(popMean==null || popStdDev==null){
				// values[0] is the population mean and values[1] the population standard
				// deviation.
				Double[] values = SparkUtil.getEnterpriseProfile(commDF.sparkSession(),getOutputCol());
				popMean = values[0];
				popStdDev = values[1];
			}

			if (profileMap == null) 
				profileMap = SparkUtil.getProfileMap(commDF.sparkSession(),getOutputCol());

			// Rows with a null party id are dropped before grouping and before the evidence date
			// is read.
			Dataset<Row> filteredDataset = (Dataset<Row>) commDF.filter(commDF
					.col(getInputCol()).isNotNull());

			// Each grouped row holds only the input column, initiatorName and a Long count.
			Dataset<Row> outboundDataset = filteredDataset.groupBy(
					getInputCol(), "initiatorName").count();

			JavaRDD<Row> outBoundRdd = outboundDataset.toJavaRDD();
			// Every output row gets the start time of this one row as its evidence time and date.
			// first() throws on an empty filtered dataset, and that leads to the fallback.
			String commDateTime = (String) filteredDataset.first().getAs(
					"commStartTime");
			// Date.valueOf needs a yyyy-[m]m-[d]d string, so formatDBDate must return that form.
			Date commDate = Date.valueOf(Utility.formatDBDate(commDateTime)); 

			JavaRDD<Row> transformedRdd = outBoundRdd.map(new Function<Row,Row>(){

				@Override
				public Row call(Row row) throws Exception {
					Double count = ((Long)row.getAs("count")).doubleValue();
					// The grouped rows carry only the two grouping columns and count, so this read
					// uses the configured input column name.
					String initiatorPartyId = (String) row.getAs(getInputCol());
					// The input column must hold numeric strings, because Long.valueOf throws
					// NumberFormatException on anything else.
					Long partyId = Long.valueOf(initiatorPartyId);
					String initiatorPartyName = (String) row.getAs("initiatorName");


					// A party with no profile entry is scored against a self mean and standard
					// deviation of 0.0.
					Map<String,Double> valueMap = (Map<String,Double>)profileMap.get(partyId);
					Double selfAvg = 0.0d;
					Double selfStdDev = 0.0d;
					if(valueMap!=null){
						selfAvg = valueMap.get("MEAN");
						selfStdDev = valueMap.get("STD");
					}

					List<Party> involvedParties = new ArrayList<Party>();


					// The only involved party is the initiator, with the role "primary".
					Party party = new Party();
					party.setPartyId(partyId);
					party.setRole("primary");
					involvedParties.add(party);

					Double selfThrsh = 0.0d;
					Double popThrsh = 0.0d;
					Double riskThrsh = 0.0d;

					// A threshold set to null counts as 0.0.
					if(getSelfThreshold()!=null)
						selfThrsh = Double.valueOf(getSelfThreshold());
					if(getPopThreshold()!=null)
						popThrsh  = Double.valueOf(getPopThreshold());
					if(getRiskScoreThreshold()!=null)
						riskThrsh = Double.valueOf(getRiskScoreThreshold());

					double riskScore = Utility.computeKPIScore(count,selfAvg,popMean,selfStdDev,popStdDev,selfThrsh,popThrsh);

					// The comparison is strict. For example, with riskThrsh 0.5, a score of
					// exactly 0.5 leaves the value "" and no indicator is made.
					String value = "";
					if(riskScore > riskThrsh){
						RiskIndicator rd = new RiskIndicator();

						rd.setId(id);
						rd.setCode(getOutputCol());
						rd.setScore(riskScore);
						rd.setEvidenceTime(commDateTime);
						rd.setEvidenceType("Anomaly");
						rd.setDescription(Utility.generatePartyDescription(description,initiatorPartyName));
						rd.setInvolvedParties(involvedParties);

						value = rd.toJSON();
					}
					// The field order must match the schema below: party id, date, indicator JSON,
					// count.
					return RowFactory.create(partyId,commDate,value,count);
				}
			});

			// The output has only these four columns and does not keep the input's columns.
			List<StructField> fields = new ArrayList<StructField>();
			StructField field = DataTypes.createStructField("PARTY_ID", DataTypes.LongType, true);
			fields.add(field);
			field = DataTypes.createStructField("DATE", DataTypes.DateType, true);
			fields.add(field);

			field = DataTypes.createStructField(getOutputCol(), DataTypes.StringType, true);
			fields.add(field);
			// Holds the raw group count, so it is kept even when no indicator was made.
			field = DataTypes.createStructField(getOutputCol()+"_COUNT", DataTypes.DoubleType, true);
			fields.add(field);

			StructType schema = DataTypes.createStructType(fields);

			transDataset = commDF.sparkSession().createDataFrame(transformedRdd, schema);

		}catch (Exception e) {
			sifsLogger.error("Error in Outbound Anomaly Risk Indicator ",e);
			// The fallback keeps the input schema plus the output column, which differs from the
			// four-column success schema.
			transDataset = commDF.withColumn(getOutputCol(), functions.lit(""));

		}
		return transDataset;
		
	}

	@Override
	public StructType transformSchema(StructType structType) {
		return null;
	}

	public Param inputCol() {
		return inputCol;
	}

	public OutboundAnomalyRD setInputCol(String col) {
		return (OutboundAnomalyRD) set(inputCol(), col);
	}

	public String getInputCol() {
		return (String) $(inputCol());
	}

	public Param outputCol() {
		return outputCol;
	}

	public OutboundAnomalyRD setOutputCol(String col) {
		return (OutboundAnomalyRD) set(outputCol(), col);
	}

	public String getOutputCol() {
		return (String) $(outputCol());
	}

	public Param selfThreshold() {
		return selfThreshold;
	}

	public OutboundAnomalyRD setSelfThreshold(String col) {
		return (OutboundAnomalyRD) set(selfThreshold(), col);
	}

	public String getSelfThreshold() {
		return (String) $(selfThreshold());
	}

	public Param popThreshold() {
		return popThreshold;
	}

	public OutboundAnomalyRD setPopThreshold(String col) {
		return (OutboundAnomalyRD) set(popThreshold(), col);
	}

	public String getPopThreshold() {
		return (String) $(popThreshold());
	}
	
	public Param riskScoreThreshold() {
		return riskScoreThreshold;
	}

	public OutboundAnomalyRD setRiskScoreThreshold(String col) {
		return (OutboundAnomalyRD) set(riskScoreThreshold(), col);
	}

	public String getRiskScoreThreshold() {
		return (String) $(riskScoreThreshold());
	}

	
	public Param isCountProfile() {
		return isCountProfile;
	}

	public OutboundAnomalyRD setIsCountProfile(String col) {
		return (OutboundAnomalyRD) set(isCountProfile(), col);
	}

	public String getIsCountProfile() {
		return (String) $(isCountProfile());
	}
}
