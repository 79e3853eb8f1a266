/*
 * Scans each communication row for four anomalies and appends four string columns, each holding a
 * risk indicator as JSON or "" when that anomaly is absent. The four are: more attachments than a
 * threshold, a start time that the time-window check flags, more recipients than a threshold, and
 * a total mail size above a threshold. Before the per-row pass, transform loads the id and
 * description of each indicator into instance fields, and the row function then reads them when it
 * builds RiskIndicator objects. Each indicator's code is the name of its output column, and that
 * same name selects its details. Thresholds and the time window are string params read for every
 * row.
 */
package com.ibm.sifs.ecomm.transformer;

import com.ibm.sifs.ecomm.ECommConstants;
import com.ibm.sifs.ecomm.pojo.Party;
import com.ibm.sifs.ecomm.pojo.RiskIndicator;
import com.ibm.sifs.ecomm.util.CommUtil;
import com.ibm.sifs.ecomm.util.SparkUtil;
import com.ibm.sifs.ecomm.util.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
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
import org.apache.spark.sql.types.StructType;
import org.json.JSONArray;
import org.json.JSONObject;

public class CommunicationAnomalyRD extends Transformer {

	private static final long serialVersionUID = 1L;

	private String uid;

	private Param inputCol;
	private Param mailSizeOutputCol;
	private Param noRecipientsOutputCol;
	private Param noAttachmentsOutputCol;
	private Param commTimingsOutputCol;
	private Param mailSizeThreshold;
	private Param noOfRecipientsThreshold;
	private Param noOfAttachmentsThreshold;
	private Param windowStartTime;
	private Param windowEndTime;

	/**
	 * Cached indicator descriptions; null means the details have not yet been loaded, and each one
	 * is loaded at most once per instance.
	 */
	private String mailSizeDescription = null;
	private String noOfAttachmentDescription = null;
	private String unusualTimingsDescription = null;
	private String noOfRecipientsDescription = null;
	
	/**
	 * Indicator ids, 0 until transform loads them along with the matching description.
	 */
	private Long mailSizeRdId = 0L;
	private Long attachmentRdId = 0L;
	private Long timingRdId = 0L;
	private Long recipientsRdId = 0L;

	static transient Logger sifsLogger = LogManager.getLogger(CommunicationAnomalyRD.class);

	public CommunicationAnomalyRD() {
		super();
		// The uid is the class's simple name with a random UUID appended.
		uid = CommunicationAnomalyRD.class.getSimpleName() + UUID.randomUUID().toString();
		inputCol = new Param(this, "inputCol", "Input Column");
		mailSizeOutputCol = new Param(this, "mailSizeOutputCol", "Mail Size Output Column");
		noRecipientsOutputCol = new Param(this, "noRecipientsOutputCol", "Number Of Recipients Output Column");
		noAttachmentsOutputCol = new Param(this, "noAttachmentsOutputCol", "Number of Attachments Output Column");
		commTimingsOutputCol = new Param(this, "commTimingsOutputCol", "Comm Timings Output Column");
		mailSizeThreshold = new Param(this, "mailSizeThreshold", "Mail Size Threshold Column");
		noOfRecipientsThreshold = new Param(this, "noOfRecipientsThreshold", "Number of Recipients Threshold Column");
		noOfAttachmentsThreshold = new Param(this, "noOfAttachmentsThreshold", "Number of Attachments Threshold Column");
		windowStartTime = new Param(this, "windowStartTime", "Window Start Time");
		windowEndTime = new Param(this, "windowEndTime", "Window End Time");
	}

	@Override
	public String uid() {
		return uid;
	}

	@Override
	public Transformer copy(ParamMap paramMap) {
		return null;
	}

	@Override
	public Dataset<Row> transform(Dataset<?> dataset) {

		try {
			sifsLogger.info("Inside transform Communication Anomaly RD ");
			
			// Details are loaded on the driver before the map is defined, because the anonymous
			// row function reads these fields from the copy of this object that is shipped with
			// it.
			if (mailSizeDescription == null) {
				// The returned list is read as id at index 0 and description at index 1; a
				// non-numeric id makes Long.valueOf throw, and the catch below then returns blank
				// columns.
				List<String> rdDetails = SparkUtil.getRiskIndDetails(dataset.sparkSession(), getMailSizeOutputCol());
				mailSizeRdId =  Long.valueOf(rdDetails.get(0));
				mailSizeDescription = rdDetails.get(1);
			}
			if (noOfAttachmentDescription == null) {
				List<String> rdDetails = SparkUtil.getRiskIndDetails(dataset.sparkSession(), getNoAttachmentsOutputCol());
				attachmentRdId =  Long.valueOf(rdDetails.get(0));
				noOfAttachmentDescription = rdDetails.get(1);
			}
			if (unusualTimingsDescription == null) {
				List<String> rdDetails = SparkUtil.getRiskIndDetails(dataset.sparkSession(), getCommTimingsOutputCol());
				timingRdId =  Long.valueOf(rdDetails.get(0));
				unusualTimingsDescription = rdDetails.get(1);
			}
			if (noOfRecipientsDescription == null) {
				List<String> rdDetails = SparkUtil.getRiskIndDetails(dataset.sparkSession(), getNoRecipientsOutputCol());
				recipientsRdId =  Long.valueOf(rdDetails.get(0));
				noOfRecipientsDescription = rdDetails.get(1);
			}

			JavaRDD<Row> commRDD = (JavaRDD<Row>) dataset.toJavaRDD();

			JavaRDD<Row> rowRDD = commRDD.map(new Function<Row, Row>() {

				@Override
				public Row call(Row commRow) throws Exception {
					List<String> fieldList = Arrays.asList(commRow.schema().fieldNames());
					// The row's existing values are copied first, so the four appended values
					// follow them in the same order as the four columns added to the schema.
					List<Object> dataList = new ArrayList<Object>();
					for (int i = 0; i < commRow.length(); i++) {
						dataList.add(commRow.get(i));
					}

					// These stay "" for any anomaly that is not found, and also for all four when
					// the row has no usable initiator.
					String mailSizeValue = "";
					String noAttachValue = "";
					String commTimingValue = "";
					String noRecipientsValue = "";

					String initiatorPartyId = (String) commRow.getAs("initiatorId");
					// A row is checked only when initiatorId is non-empty and parses to a non-zero
					// long; "0" or "" leaves all four values blank, and non-numeric text makes
					// parseLong throw.
					if (initiatorPartyId != null && initiatorPartyId.length() > 0
							&& Long.parseLong(initiatorPartyId) != 0) {
						String evidenceType = Utility.getEvidenceType((String) commRow.getAs("commType"));
						String initiatorPartyName = (String) commRow.getAs("initiatorName");
						String participantsPartyId = (String) commRow.getAs("participantsId");

						// The same party list and evidence type are attached to every indicator
						// raised for this row.
						List<Party> involvedParties = CommUtil.createInvolvedPartyList(initiatorPartyId,
								participantsPartyId);
						int noOfParticpants = 0;
						// Recipients are counted as ';'-separated tokens, so "11;12;13" gives 3;
						// StringTokenizer skips empty tokens, so "11;;12" gives 2.
						if (Utility.isNotEmpty(participantsPartyId)) {
							StringTokenizer stringTokenizer = new StringTokenizer(participantsPartyId, ";");
							if (stringTokenizer != null) {
								noOfParticpants = stringTokenizer.countTokens();
							}
						}

						int attachmentCount = 0;
						// Attachments are counted as the number of top-level keys in the
						// attachment JSON object; the count stays 0 when the column is missing,
						// empty or an empty object.
						if (fieldList.contains("attachment")) {
							String attachment = (String) commRow.getAs("attachment");
							if (Utility.isNotEmpty(attachment)) {
								JSONObject outObject = new JSONObject(attachment);
								// getNames returns null for an object without keys
								String[] attachmentNames = JSONObject.getNames(outObject);
								if (attachmentNames != null) {
									attachmentCount = attachmentNames.length;
								}
							}
						}

						// No of attachments
						Integer noOfAttachmentsThreshold = 0;
						// An unset threshold counts as 0, so any attachment at all is flagged.
						if (getNoOfAttachmentsThreshold() != null) {
							noOfAttachmentsThreshold = Integer.valueOf(getNoOfAttachmentsThreshold());
						}

						// The comparison is strict, so with threshold "2" three attachments raise
						// the indicator and two do not.
						if (attachmentCount > noOfAttachmentsThreshold.intValue()) {
							RiskIndicator rd = new RiskIndicator();
							rd.setId(attachmentRdId);
							// The indicator code is the output column name, the same key used to
							// look up its id and description.
							rd.setCode(getNoAttachmentsOutputCol());
							rd.setScore(ECommConstants.RISK_SCORE);
							rd.setEvidenceTime((String) commRow.getAs("commStartTime"));
							rd.setCommId((String) commRow.getAs("communicationId"));
							rd.setEvidenceType(evidenceType);
							rd.setDescription(
									Utility.generatePartyDescription(noOfAttachmentDescription, initiatorPartyName));
							rd.setInvolvedParties(involvedParties);
							noAttachValue = rd.toJSON();
						}

						// Communications with unusual timings
						String commStartTime = (String) commRow.getAs("commStartTime");
						if (Utility.isNotEmpty(commStartTime)) {
							// The start time and window bounds are passed as raw strings;
							// Utility.checkTimeWindow alone decides what is unusual.
							boolean flag = Utility.checkTimeWindow(commStartTime, getWindowStartTime(),
									getWindowEndTime());
							if (flag) {
								RiskIndicator rd = new RiskIndicator();
								rd.setId(timingRdId);
								rd.setCode(getCommTimingsOutputCol());
								rd.setScore(ECommConstants.RISK_SCORE);
								rd.setEvidenceTime((String) commRow.getAs("commStartTime"));
								rd.setCommId((String) commRow.getAs("communicationId"));
								rd.setEvidenceType(evidenceType);
								rd.setDescription(Utility.generatePartyDescription(unusualTimingsDescription,
										initiatorPartyName));
								rd.setInvolvedParties(involvedParties);
								commTimingValue = rd.toJSON();
							}
						}

						// Communications with too many recipients
						Integer noOfRecipientsThreshold = 0;
						// As with attachments, a null threshold becomes 0, so any row with one or
						// more recipients is flagged.
						if (getNoOfRecipientsThreshold() != null) {
							noOfRecipientsThreshold = Integer.valueOf(getNoOfRecipientsThreshold());
						}

						// The comparison is strict, so threshold "5" flags six recipients but not
						// five.
						if (noOfParticpants > noOfRecipientsThreshold.intValue()) {
							RiskIndicator rd = new RiskIndicator();
							rd.setId(recipientsRdId);
							rd.setCode(getNoRecipientsOutputCol());
							rd.setScore(ECommConstants.RISK_SCORE);
							rd.setEvidenceTime((String) commRow.getAs("commStartTime"));
							rd.setCommId((String) commRow.getAs("communicationId"));
							rd.setEvidenceType(evidenceType);
							rd.setDescription(
									Utility.generatePartyDescription(noOfRecipientsDescription, initiatorPartyName));
							rd.setInvolvedParties(involvedParties);
							noRecipientsValue = rd.toJSON();
						}

						// The input column must hold a JSON object with a "features" array;
						// getJSONArray throws when that key is absent.
						String json = (String) commRow.getAs(getInputCol());
						if (Utility.isNotEmpty(json)) {
							JSONObject jsonObject = new JSONObject(json);
							JSONArray featureArray = jsonObject.getJSONArray("features");
							if (featureArray != null && featureArray.length() > 0) {
								JSONObject mailSizeObj = null;
								// When several feature objects carry "totalSize", the last one in
								// the array wins.
								for (int i = 0; i < featureArray.length(); i++) {
									JSONObject featureObj = (JSONObject) featureArray.get(i);
									if (featureObj.has("totalSize")) {
										mailSizeObj = featureObj;
									}
								}
								if (mailSizeObj != null) {
									String size = mailSizeObj.getString("totalSize");
									if (Utility.isNotEmpty(size)) {
										Long mailSizeThreshold = 0L;
										if (getMailSizeThreshold() != null) {
											mailSizeThreshold = Long.valueOf(getMailSizeThreshold());
										}
										// The size string must parse as a long and must be
										// strictly greater than the threshold; a threshold of
										// "1000" flags 1001 but not 1000.
										if (Long.parseLong(size) > mailSizeThreshold) {
											RiskIndicator rd = new RiskIndicator();
											rd.setId(mailSizeRdId);
											rd.setCode(getMailSizeOutputCol());
											rd.setScore(ECommConstants.RISK_SCORE);
											rd.setEvidenceTime((String) commRow.getAs("commStartTime"));
											rd.setCommId((String) commRow.getAs("communicationId"));
											rd.setEvidenceType(evidenceType);
											rd.setDescription(Utility.generatePartyDescription(mailSizeDescription,
													initiatorPartyName));
											rd.setInvolvedParties(involvedParties);
											mailSizeValue = rd.toJSON();
										}
									}
								}
							}
						}
					}
					// The append order is mail size, attachments, timing, recipients, which must
					// match the order of the schema columns added below.
					dataList.add(mailSizeValue);
					dataList.add(noAttachValue);
					dataList.add(commTimingValue);
					dataList.add(noRecipientsValue);

					Row row = RowFactory.create(dataList.toArray());
					return row;
				}
			});

			// All four new columns are strings, so "" and JSON text both fit each one.
			StructType finalStructType = dataset.schema()
					.add(getMailSizeOutputCol(), DataTypes.StringType)
					.add(getNoAttachmentsOutputCol(), DataTypes.StringType)
					.add(getCommTimingsOutputCol(), DataTypes.StringType)
					.add(getNoRecipientsOutputCol(), DataTypes.StringType);
			Dataset<Row> updatedDataset = dataset.sparkSession().createDataFrame(rowRDD, finalStructType);
			return updatedDataset;
		} catch (Exception e) {
			// On failure all four output columns are added, filled with "".
			sifsLogger.error("Error in Communication Anomaly Risk Indicator ", e);
			return dataset.withColumn(getMailSizeOutputCol(), functions.lit(""))
					.withColumn(getNoAttachmentsOutputCol(), functions.lit(""))
					.withColumn(getCommTimingsOutputCol(), functions.lit(""))
					.withColumn(getNoRecipientsOutputCol(), functions.lit(""));
		}
	}

	@Override
	public StructType transformSchema(StructType schema) {
		return null;
	}

	public Param inputCol() {
		return this.inputCol;
	}

	public CommunicationAnomalyRD setInputCol(String value) {
		return (CommunicationAnomalyRD) set(inputCol(), value);
	}

	public String getInputCol() {
		// Every getter reads its param through Spark's $ lookup, which throws when the param was
		// never set and has no default.
		return (String) $(inputCol());
	}

	public Param mailSizeOutputCol() {
		return this.mailSizeOutputCol;
	}

	public CommunicationAnomalyRD setMailSizeOutputCol(String value) {
		return (CommunicationAnomalyRD) set(mailSizeOutputCol(), value);
	}

	public String getMailSizeOutputCol() {
		return (String) $(mailSizeOutputCol());
	}

	public Param noRecipientsOutputCol() {
		return this.noRecipientsOutputCol;
	}

	public CommunicationAnomalyRD setNoRecipientsOutputCol(String value) {
		return (CommunicationAnomalyRD) set(noRecipientsOutputCol(), value);
	}

	public String getNoRecipientsOutputCol() {
		return (String) $(noRecipientsOutputCol());
	}

	public Param noAttachmentsOutputCol() {
		return this.noAttachmentsOutputCol;
	}

	public CommunicationAnomalyRD setNoAttachmentsOutputCol(String value) {
		return (CommunicationAnomalyRD) set(noAttachmentsOutputCol(), value);
	}

	public String getNoAttachmentsOutputCol() {
		return (String) $(noAttachmentsOutputCol());
	}

	public Param commTimingsOutputCol() {
		return this.commTimingsOutputCol;
	}

	public CommunicationAnomalyRD setCommTimingsOutputCol(String value) {
		return (CommunicationAnomalyRD) set(commTimingsOutputCol(), value);
	}

	public String getCommTimingsOutputCol() {
		return (String) $(commTimingsOutputCol());
	}

	public Param mailSizeThreshold() {
		return this.mailSizeThreshold;
	}

	public CommunicationAnomalyRD setMailSizeThreshold(String value) {
		return (CommunicationAnomalyRD) set(mailSizeThreshold(), value);
	}

	/**
	 * Threshold params are strings, converted with Integer.valueOf or Long.valueOf on each row, so
	 * a non-numeric value throws during the row pass.
	 */
	public String getMailSizeThreshold() {
		return (String) $(mailSizeThreshold());
	}

	public Param noOfRecipientsThreshold() {
		return this.noOfRecipientsThreshold;
	}

	public CommunicationAnomalyRD setNoOfRecipientsThreshold(String value) {
		return (CommunicationAnomalyRD) set(noOfRecipientsThreshold(), value);
	}

	public String getNoOfRecipientsThreshold() {
		return (String) $(noOfRecipientsThreshold());
	}

	public Param noOfAttachmentsThreshold() {
		return this.noOfAttachmentsThreshold;
	}

	public CommunicationAnomalyRD setNoOfAttachmentsThreshold(String value) {
		return (CommunicationAnomalyRD) set(noOfAttachmentsThreshold(), value);
	}

	public String getNoOfAttachmentsThreshold() {
		return (String) $(noOfAttachmentsThreshold());
	}

	public Param windowStartTime() {
		return this.windowStartTime;
	}

	public CommunicationAnomalyRD setWindowStartTime(String value) {
		return (CommunicationAnomalyRD) set(windowStartTime(), value);
	}

	/**
	 * The window bounds stay unparsed here and are handed as they are to the time-window check.
	 */
	public String getWindowStartTime() {
		return (String) $(windowStartTime());
	}

	public Param windowEndTime() {
		return this.windowEndTime;
	}

	public CommunicationAnomalyRD setWindowEndTime(String value) {
		return (CommunicationAnomalyRD) set(windowEndTime(), value);
	}

	public String getWindowEndTime() {
		return (String) $(windowEndTime());
	}
}
