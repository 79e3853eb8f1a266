/*
 * Flags communications that contain "recruit victims" or "recruit conspirators" lexicon tags and
 * appends one risk-indicator JSON string column for each. transform first looks up each
 * indicator's id and description once, keyed by its output column name, and keeps them in instance
 * fields for later calls. It then maps every row, scanning the tags in the message's concept JSON
 * and in each attachment's concept JSON, and gathering ticker annotations along the way. Rows
 * without a usable initiator id, and rows with no hit, get empty strings in both new columns.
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

public class RecruitVictimsConspiratorsRD extends Transformer {

	private static final long serialVersionUID = 1L;
	private String uid;
	private Param inputCol;
	private Param recruitVictimsOutputCol;
	private Param recruitConspiratorsOutputCol;

	static transient Logger sifsLogger = LogManager.getLogger(RecruitVictimsConspiratorsRD.class);

	/**
	 * A null description means the lookup for that indicator has not run yet; the matching id is
	 * set in the same step.
	 */
	private String rvDescription = null;
	private String rcDescription = null;
	private Long rcRdId = 0L;
	private Long rvRdId = 0L;

	public RecruitVictimsConspiratorsRD() {

		this.uid = "RecruitVictimsConspiratorsRD" + UUID.randomUUID().toString();
		inputCol = new Param(this, "inputCol", "Input Column");
		recruitVictimsOutputCol = new Param(this, "recruitVictimsOutputCol", "Recruit Victims Output Column");
		recruitConspiratorsOutputCol = new Param(this, "recruitConspiratorsOutputCol",
				"Recruit Conspirators Output Column");

	}

	@Override
	public String uid() {
		return this.uid;
	}

	@Override
	public Transformer copy(ParamMap arg0) {
		return null;
	}

	@Override
	public Dataset<Row> transform(Dataset<?> dataset) {
		try {
			// The details are loaded only on the first call and reused afterwards, so the lookup
			// is not repeated for every dataset passed through this instance.
			if (rcDescription == null) {
				List<String> rdDetails = SparkUtil.getRiskIndDetails(dataset.sparkSession(),
						getRecruitConspiratorsOutputCol());
				// Element 0 is parsed as the numeric indicator id and element 1 is the description
				// text; a non-numeric element 0 throws and lands in the catch below.
				rcRdId = Long.valueOf(rdDetails.get(0));
				rcDescription = rdDetails.get(1);
			}

			if (rvDescription == null) {
				List<String> rdDetails = SparkUtil.getRiskIndDetails(dataset.sparkSession(),
						getRecruitVictimsOutputCol());
				rvRdId = Long.valueOf(rdDetails.get(0));
				rvDescription = rdDetails.get(1);
			}

			JavaRDD<Row> commRDD = (JavaRDD<Row>) dataset.toJavaRDD();
			JavaRDD<Row> rowRDD = commRDD.map(new Function<Row, Row>() {
				public Row call(Row commRow) throws Exception {
					// The field names are needed only to test whether the row has an attachment
					// column before reading it.
					List<String> fieldList = Arrays.asList(commRow.schema().fieldNames());
					List<Object> dataList = new ArrayList<Object>();
					// All original values are copied first, so the two new values end up after
					// them in the same order as the extended schema.
					for (int i = 0; i < commRow.length(); i++) {
						dataList.add(commRow.get(i));
					}
					// An empty string means "no indicator" and is also what rows skipped by the
					// initiator check receive.
					String rvValue = "";
					String rcValue = "";
					String initiatorPartyId = (String) commRow.getAs("initiatorId");
					String participantsPartyId = (String) commRow.getAs("participantsId");
					List<Party> involvedParties = new ArrayList<>();
					String initiatorPartyName = "";
					// The row is evaluated only when the initiator id is present and parses to a
					// non-zero number; for example "0" or "" skips it and leaves both values
					// empty.
					if (initiatorPartyId != null && initiatorPartyId.length() > 0
							&& Long.parseLong(initiatorPartyId) != 0) {
						involvedParties = CommUtil.createInvolvedPartyList(initiatorPartyId, participantsPartyId);

						initiatorPartyName = (String) commRow.getAs("initiatorName");
						String json = (String) commRow.getAs(getInputCol());

						Boolean recruitConspirators = false;
						Boolean recruitVictims = false;
						Boolean ticker = false;
						List<String> tickerList = new ArrayList<String>();
						// The input column holds concept JSON whose "tags" array is searched for
						// each lexicon name; "annotations" is read only when a ticker tag is
						// present.
						if (Utility.isNotEmpty(json)) {
							JSONObject jsonObject = new JSONObject(json);
							if (jsonObject.has("tags")) {
								JSONArray tagsArray = jsonObject.getJSONArray("tags");
								recruitConspirators = CommUtil.isLexiconFound(tagsArray,
										"recruitconspirators");
								recruitVictims = CommUtil.isLexiconFound(tagsArray,
										"recruitvictims");
								ticker = CommUtil.isLexiconFound(tagsArray, "ticker");
								if (ticker) {
									JSONArray annotationsArray = jsonObject.getJSONArray("annotations");
									CommUtil.updateTickerList(annotationsArray, tickerList);
								}

							}
						}
						// The attachment value is a JSON object keyed by attachment name, each
						// entry holding its own concept JSON under the same input column name.
						if (fieldList.contains("attachment")) {
							String attachment = (String) commRow.getAs("attachment");
							if (Utility.isNotEmpty(attachment)) {
								JSONObject outObject = new JSONObject(attachment);
								if (outObject != null) {
									String[] keys = outObject.getNames(outObject); // get all attachment names
									for (int i = 0; keys != null && i < keys.length; i++) {
										JSONObject attachObject = outObject.getJSONObject(keys[i]);
										if (attachObject.has(getInputCol())) {
											JSONObject conceptAtachObject = attachObject
													.getJSONObject(getInputCol());
											if (conceptAtachObject.has("tags")) {
												JSONArray tagsArray = conceptAtachObject
														.getJSONArray("tags");
												// a hit in the body or any earlier attachment is kept
												recruitConspirators = CommUtil.isLexiconFound(tagsArray,
														"recruitconspirators") || recruitConspirators;
												recruitVictims = CommUtil.isLexiconFound(tagsArray,
														"recruitvictims") || recruitVictims;
												// The ticker flag is reset for each attachment, but
												// tickerList keeps growing, so tickers from the body
												// and from every attachment end up in both
												// indicators.
												ticker = CommUtil.isLexiconFound(tagsArray, "ticker");
												if (ticker) {
													JSONArray annotationsArray = conceptAtachObject
															.getJSONArray("annotations");
													CommUtil.updateTickerList(annotationsArray, tickerList);
												}
											}
										}
									}
								}
							}

						}
						// Both indicators share this evidence type, the party list and the ticker
						// list.
						String evidenceType = Utility.getEvidenceType((String) commRow.getAs("commType"));
						// For example, a body tagged "recruitvictims" plus an attachment tagged
						// "recruitconspirators" fills both columns, each with its own id and
						// description.
						if (recruitVictims) {
							RiskIndicator rd = new RiskIndicator();
							rd.setId(rvRdId);
							rd.setCode(getRecruitVictimsOutputCol());
							rd.setScore(ECommConstants.RISK_SCORE);
							rd.setEvidenceTime((String) commRow.getAs("commStartTime"));
							rd.setCommId((String) commRow.getAs("communicationId"));
							rd.setEvidenceType(evidenceType);
							rd.setDescription(Utility.generatePartyDescription(rvDescription, initiatorPartyName));
							rd.setInvolvedParties(involvedParties);
							rd.setTickers(tickerList);
							rvValue = rd.toJSON();
						}

						if (recruitConspirators) {

							RiskIndicator rd = new RiskIndicator();
							rd.setId(rcRdId);
							rd.setCode(getRecruitConspiratorsOutputCol());
							rd.setScore(ECommConstants.RISK_SCORE);
							rd.setEvidenceTime((String) commRow.getAs("commStartTime"));
							rd.setCommId((String) commRow.getAs("communicationId"));
							rd.setEvidenceType(evidenceType);
							rd.setDescription(Utility.generatePartyDescription(rcDescription, initiatorPartyName));
							rd.setInvolvedParties(involvedParties);
							rd.setTickers(tickerList);
							rcValue = rd.toJSON();
						}
					}

					// The victims value must come before the conspirators value to line up with
					// the schema built below.
					dataList.add(rvValue);
					dataList.add(rcValue);
					sifsLogger.info("rd value " + rvValue + " " + rcValue);
					Row row = RowFactory.create(dataList.toArray());
					return row;
				}
			});

			// Appending to the input schema keeps every original column and adds the two string
			// columns last, matching the row layout made in the map.
			StructType finalStructType = dataset.schema().add(getRecruitVictimsOutputCol(), DataTypes.StringType)
					.add(getRecruitConspiratorsOutputCol(), DataTypes.StringType);

			Dataset<Row> outDataSet = dataset.sparkSession().createDataFrame(rowRDD, finalStructType);
			return outDataSet;
		} catch (Exception e) {
			// When the driver-side steps fail, such as the detail lookup, the input is returned
			// with both columns set to empty strings, so later stages still find them.
			sifsLogger.error("Error while computing Recruit Victims and Conspirators Risk Indicator ", e);
			return dataset.withColumn(getRecruitVictimsOutputCol(), functions.lit(""))
					.withColumn(getRecruitConspiratorsOutputCol(), functions.lit(""));
		}
	}

	@Override
	public StructType transformSchema(StructType arg0) {
		return null;
	}

	public Param inputCol() {
		return inputCol;
	}

	/**
	 * Each setter stores the value in this transformer's param map and returns the same instance,
	 * so calls can be chained.
	 */
	public RecruitVictimsConspiratorsRD setInputCol(String value) {
		return (RecruitVictimsConspiratorsRD) set(inputCol(), value);
	}

	public String getInputCol() {
		return (String) $(inputCol());
	}

	public Param recruitVictimsOutputCol() {
		return recruitVictimsOutputCol;
	}

	public RecruitVictimsConspiratorsRD setRecruitVictimsOutputCol(String value) {
		return (RecruitVictimsConspiratorsRD) set(recruitVictimsOutputCol(), value);
	}

	public String getRecruitVictimsOutputCol() {
		return (String) $(recruitVictimsOutputCol());
	}

	public Param recruitConspiratorsOutputCol() {
		return recruitConspiratorsOutputCol;
	}

	public RecruitVictimsConspiratorsRD setRecruitConspiratorsOutputCol(String value) {
		return (RecruitVictimsConspiratorsRD) set(recruitConspiratorsOutputCol(), value);
	}

	public String getRecruitConspiratorsOutputCol() {
		return (String) $(recruitConspiratorsOutputCol());
	}

}
