/*
 * Runs as a Spark ML step that turns communication rows into per-party anomaly risk indicators for
 * two tag categories, "recruitvictims" and "recruitconspirators". On its first call, transform
 * loads risk-indicator ids and descriptions, population mean and standard deviation, and per-party
 * profile maps through SparkUtil, and keeps them on the instance for later calls. Each row is
 * marked 0.0 or 1.0 per category from the tags in its main JSON and its attachments, and its
 * tickers are gathered. The marks are then summed per party and scored against self and population
 * statistics with Utility.computeKPIScore. When a score is above the threshold, a RiskIndicator
 * JSON is emitted. The column-name and threshold params must be set before transform, because the
 * getters read them.
 */
package com.ibm.sifs.ecomm.transformer;

import com.ibm.sifs.ecomm.pojo.Party;
import com.ibm.sifs.ecomm.pojo.RiskIndicator;
import com.ibm.sifs.ecomm.util.CommUtil;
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
 * Keeps two loaded contexts, one per category. Fields prefixed rc belong to the conspirators
 * column and those prefixed rv to the victims column.
 */
public class RecruitAnomalyRD extends Transformer {
	private static final long serialVersionUID = 1L;
	private String uid;
	/**
	 * The threshold params hold strings that transform parses with Double.valueOf, so a
	 * non-numeric value throws and ends in the catch block.
	 */
	private Param selfThreshold;
	private Param popThreshold;
	private Param inputCol;
	private Param recruitVictimsOutputCol;
	private Param recruitConspiratorsOutputCol;
	private Param riskScoreThreshold;
	private Param isCountProfile;
	
	static transient Logger sifsLogger = LogManager
			.getLogger(RecruitAnomalyRD.class);
	
	/**
	 * The description and id come as a pair from the same lookup. A null description is the signal
	 * that the lookup has not run yet.
	 */
	private String rvDescription = null;
	private String rcDescription = null;
	private Long rcRdId = 0L;
	private Long rvRdId = 0L;
	/**
	 * Population statistics, filled once from getEnterpriseProfile and reused by every later
	 * transform on this instance.
	 */
	private Double rcPopMean;
	private Double rcPopStdDev;
	private Double rvPopMean;
	private Double rvPopStdDev;
	/**
	 * Profile maps keyed by party id. Each value is cast to a map holding "MEAN" and "STD" entries
	 * when the per-party scores are computed.
	 */
	private Map<Long,Object> rcProfileMap;
	private Map<Long,Object> rvProfileMap;

	public RecruitAnomalyRD() {
		// A random UUID suffix gives each instance its own uid.
		this.uid = "RecruitAnomalyRD" + UUID.randomUUID().toString();

		inputCol = new Param(this, "inputCol", "Input Column");
		recruitVictimsOutputCol = new Param(this, "recruitVictimsOutputCol", "Recruit Victims Output Column");
		recruitConspiratorsOutputCol = new Param(this, "recruitConspiratorsOutputCol", "Recruit Co-onspirators Output Column");
		selfThreshold = new Param(this, "selfThreshold", "Self Threshold Column");
		popThreshold = new Param(this, "popThreshold", "Population Threshold Column");
		riskScoreThreshold = new Param(this, "riskScoreThreshold", "Risk Score Threshold Column");
		isCountProfile = new Param(this, "isCountProfile", "Is Count Profile Column");		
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
	
		try {
			sifsLogger.info("Inside Recruit Anomaly Risk Indicator");
			
			// The lookup returns a list whose element 0 is parsed as the numeric indicator id and
			// element 1 is the description template. A non-numeric id throws NumberFormatException
			// into the catch block.
			if(rcDescription == null) {
				List<String> rdDetails = SparkUtil.getRiskIndDetails(dataset.sparkSession(), getRecruitConspiratorsOutputCol());
				rcRdId = Long.valueOf(rdDetails.get(0));
				rcDescription = rdDetails.get(1);
			}
			
			if(rvDescription == null) {
				List<String> rdDetails = SparkUtil.getRiskIndDetails(dataset.sparkSession(), getRecruitVictimsOutputCol());
				rvRdId = Long.valueOf(rdDetails.get(0));
				rvDescription = rdDetails.get(1);
			}
			
			// Element 0 of the returned array is the population mean and element 1 is the standard
			// deviation. Both are stored because the scoring map reads them for every party.
			if(rcPopMean == null || rcPopStdDev == null) {
				Double values[] = SparkUtil.getEnterpriseProfile(dataset.sparkSession(), getRecruitConspiratorsOutputCol());
				rcPopMean = values[0];
				rcPopStdDev = values[1];
			}
			
			if(rvPopMean == null || rvPopStdDev == null) {
				Double values[] = SparkUtil.getEnterpriseProfile(dataset.sparkSession(), getRecruitVictimsOutputCol());
				rvPopMean = values[0];
				rvPopStdDev = values[1];
			}
			
			// Loaded lazily, like the fields above. Replacing the stored maps requires a new
			// instance, because a non-null map is never reloaded.
			if(rcProfileMap == null) {
				rcProfileMap = SparkUtil.getProfileMap(dataset.sparkSession(), getRecruitConspiratorsOutputCol());
			}
			
			if(rvProfileMap == null) {
				rvProfileMap = SparkUtil.getProfileMap(dataset.sparkSession(), getRecruitVictimsOutputCol());
			}

			JavaRDD<Row> commRDD = (JavaRDD<Row>) dataset.toJavaRDD();
			JavaRDD<Row> rowRDD = commRDD.map(new Function<Row, Row>() {

				@Override
				public Row call(Row commRow) throws Exception {
					// Field names are collected so that the optional "attachment" column is read
					// only when the schema has it. Row.getAs by name throws for an absent field.
					List<String> fieldList = Arrays.asList(commRow.schema().fieldNames());
					Double rvScore = 0.0;
					Double rcScore = 0.0;
					Long partyId = null;
					String partyName = null;
					String ticker = null;

					// Rows whose initiator id is null, empty or parses to 0 skip all tag work and
					// return a null party id, which the filter after the map removes. A
					// non-numeric id throws from parseLong.
					String initiatorPartyId = commRow.getAs("initiatorId");

					if (initiatorPartyId != null && initiatorPartyId.length() > 0
							&& (Long.parseLong(initiatorPartyId) != 0)) {						
						
						partyId = Long.parseLong(initiatorPartyId);
						partyName = commRow.getAs("initiatorName");
						
						// The flags are overwritten for each JSON object checked, but the scores
						// below are only ever raised to 1.0. A row therefore scores 1.0 for a
						// category if the main body or any attachment carries that tag, never
						// more.
						Boolean recruitConspirators = false;
						Boolean recruitVictims = false;				
						Boolean tickerFlag = false;
						List<String> tickerList = new ArrayList<String>();
						
						String json = commRow.getAs(getInputCol());
						
						if (Utility.isNotEmpty(json)) {
							JSONObject jsonObject = new JSONObject(json);
							if (jsonObject.has("tags")) {
								JSONArray tagsArray = jsonObject.getJSONArray("tags");
								recruitConspirators = CommUtil.isLexiconFound(tagsArray, "recruitconspirators");
								recruitVictims = CommUtil.isLexiconFound(tagsArray, "recruitvictims");
								
								tickerFlag = CommUtil.isLexiconFound(tagsArray, "ticker");
								
								// The annotations are read only when a "ticker" tag is present.
								// getJSONArray throws JSONException if "annotations" is then
								// missing.
								if(tickerFlag) {
									JSONArray annotationsArray = jsonObject.getJSONArray("annotations");
									CommUtil.updateTickerList(annotationsArray,tickerList);
								}
				
								if (recruitVictims) {
									rvScore = 1.0;
								}
								if (recruitConspirators) {
									rcScore = 1.0;
								}
							}
						}
						// The attachment value is a JSON object whose values are objects in turn.
						// Each of them may hold a nested object under the same key as the input
						// column, with its own tags and annotations.
						if (fieldList.contains("attachment")) {
							String attachment = commRow.getAs("attachment");
							if (Utility.isNotEmpty(attachment)) {
								JSONObject outObject = new JSONObject(attachment);
								if (outObject != null) {									
									// getNames returns null for an empty object
									String[] keys = JSONObject.getNames(outObject);
									for (int i = 0; keys != null && i < keys.length; i++) {
										JSONObject attachObject = outObject.getJSONObject(keys[i]);
										if (attachObject.has(getInputCol())) {
											JSONObject conceptAtachObject = attachObject.getJSONObject(getInputCol());
											if (conceptAtachObject.has("tags")) {
												JSONArray tagsArray = conceptAtachObject.getJSONArray("tags");
												recruitConspirators = CommUtil.isLexiconFound(tagsArray, "recruitconspirators");
												recruitVictims = CommUtil.isLexiconFound(tagsArray, "recruitvictims");
	
												tickerFlag = CommUtil.isLexiconFound(tagsArray, "ticker");
												
												if(tickerFlag) {
													JSONArray annotationsArray = conceptAtachObject.getJSONArray("annotations");
													CommUtil.updateTickerList(annotationsArray,tickerList);
												}
												
												if (recruitVictims) {
													rvScore = 1.0;
												}
												if (recruitConspirators) {
													rcScore = 1.0;
												}
											}
										}
									}
								}
							}
						}
						// String.join on an empty list gives "", so every row that has a party
						// carries a non-null TICKER. Only rows without a party keep TICKER null.
						ticker = String.join(",", tickerList);
						sifsLogger.debug(" Recruit Anomaly ticker " + ticker + " rvScore " + rvScore + " rcScore " + rcScore);
					}
					// The column order here must match the schema built below: party id, name,
					// victims score, conspirators score, ticker.
					Row row = RowFactory.create(partyId,partyName,rvScore, rcScore,ticker);
					return row;
				}
			});

			List<StructField> fields = new ArrayList<StructField>();
			StructField field = DataTypes.createStructField("PARTY_ID", DataTypes.LongType, true);
			fields.add(field);
			
			field = DataTypes.createStructField("PARTY_NAME", DataTypes.StringType, true);
			fields.add(field);

			field = DataTypes.createStructField(getRecruitVictimsOutputCol(), DataTypes.DoubleType, true);
			fields.add(field);

			field = DataTypes.createStructField(getRecruitConspiratorsOutputCol(), DataTypes.DoubleType, true);
			fields.add(field);
			
			field = DataTypes.createStructField("TICKER", DataTypes.StringType, true);
			fields.add(field);

			StructType schema = DataTypes.createStructType(fields);

			Dataset<Row> recruitDataset = dataset.sparkSession().createDataFrame(rowRDD, schema);

			Dataset<Row> filteredDataset = recruitDataset.filter(recruitDataset.col("PARTY_ID").isNotNull());
			
			// collect_set keeps the distinct ticker strings per party. Each element may itself be
			// a comma-joined list from one row, for example ["AAA,BBB", "CCC"].
			Dataset<Row> tickerSet = filteredDataset.filter(filteredDataset.col("TICKER").isNotNull()).groupBy("PARTY_ID").agg(functions.collect_set("TICKER").as("TICKER"));

			// Spark names the sum columns "sum(<col>)", which the next map reads back by that
			// exact name. Example: three rows for party 7 with victims scores 1.0, 0.0 and 1.0
			// give sum 2.0.
			Dataset<Row> outboundDataset = filteredDataset.groupBy("PARTY_ID","PARTY_NAME")
					.sum(getRecruitVictimsOutputCol(), getRecruitConspiratorsOutputCol());
			
			// count() is an action, so the first map runs here. An exception from it, such as a
			// JSON parse error, is caught below.
			if(tickerSet != null && tickerSet.count() > 0)
				outboundDataset = outboundDataset.join(tickerSet,outboundDataset.col("PARTY_ID").equalTo(tickerSet.col("PARTY_ID")));
			else {
				// A null literal keeps a TICKER column in the schema, so fieldIndex("TICKER") in
				// the next map still resolves, and every row reads as null there.
				outboundDataset = outboundDataset.withColumn("TICKER", functions.lit(null));
			}

			JavaRDD<Row> outBoundRdd = outboundDataset.toJavaRDD();
			
			// One evidence time, taken from the first input row, is stamped on every output row.
			// An empty input makes first() throw, which ends in the catch and yields the empty
			// result.
			String commDateTime = commRDD.first().getAs("commStartTime");

			// Date.valueOf needs the yyyy-[m]m-[d]d form, so formatDBDate must return that shape
			// or an IllegalArgumentException is thrown.
			Date commDate = Date.valueOf(Utility.formatDBDate(commDateTime));

			JavaRDD<Row> transformedRdd = outBoundRdd.map(new Function<Row, Row>() {
				@Override
				public Row call(Row row) throws Exception {
					
					Double rvCount = row.getAs("sum(" + getRecruitVictimsOutputCol() + ")");
					Double rcCount = row.getAs("sum(" + getRecruitConspiratorsOutputCol() + ")");
					Long partyId = row.getAs("PARTY_ID");
					String partyName = row.getAs("PARTY_NAME");

					// A party with no profile entry is scored with a self mean and standard
					// deviation of 0.0. Only the population figures then carry real history.
					Map<String,Double> rcValueMap = (Map<String,Double>)rcProfileMap.get(partyId);
					Double rcSelfAvg = 0.0;
					Double rcSelfStdDev = 0.0;
					
					if(rcValueMap != null) {
						rcSelfAvg = rcValueMap.get("MEAN");
						rcSelfStdDev = rcValueMap.get("STD");
					}
					// One primary-party list is shared by both indicators built for this row.
					List<Party> involvedParties = new ArrayList<Party>();
					Party party = new Party();
					party.setPartyId(partyId);
					party.setRole("primary");
					involvedParties.add(party);
					
					// TICKER is null here when the null literal was added. tickerList then stays
					// null and no tickers are set on the indicators.
					boolean result = row.isNullAt(row.fieldIndex("TICKER"));
					
					List<String> tickerList = null;

					if (!result) {
						tickerList = row.getList(row.fieldIndex("TICKER"));
					}
					
					// Each threshold defaults to 0.0 only when its getter returns null. Spark's $
					// throws for a param that was never set, so all three must be set.
					Double selfThrsh = 0.0;
					Double popThrsh = 0.0;
					Double riskThrsh = 0.0;
					
					if(getSelfThreshold() != null)
						selfThrsh = Double.valueOf(getSelfThreshold());

					if(getPopThreshold () != null)
						popThrsh = Double.valueOf(getPopThreshold());
					
					if(getRiskScoreThreshold() != null) {					
						riskThrsh = Double.valueOf(getRiskScoreThreshold());
					}				

					// The summed count is passed together with the party's own mean and deviation
					// and the population ones. The self and population thresholds shape the score.
					double rcRiskScore = Utility.computeKPIScore(rcCount,rcSelfAvg,rcPopMean,rcSelfStdDev, rcPopStdDev,selfThrsh,popThrsh);

					// An empty string, not null, marks that no conspirators indicator passed the
					// threshold for this party.
					String rcValue = "";
					
					// The comparison is strict. With the default riskThrsh of 0.0, any positive
					// score emits an indicator, and a score of exactly 0.0 does not.
					if(rcRiskScore > riskThrsh) {
						RiskIndicator rd = new RiskIndicator();				
						rd.setId(rcRdId);
						rd.setCode(getRecruitConspiratorsOutputCol());
						rd.setScore(rcRiskScore);
						rd.setEvidenceTime(commDateTime);
						rd.setEvidenceType("Anomaly");
						rd.setDescription(Utility.generatePartyDescription(rcDescription,partyName));
						rd.setInvolvedParties(involvedParties);

						if(tickerList != null)
							rd.setTickers(tickerList);
						
						rcValue = rd.toJSON();						
					}

					// The same defaulting as for conspirators applies. A missing profile entry
					// leaves the self figures at 0.0.
					Map<String,Double> rvValueMap = (Map<String,Double>)rvProfileMap.get(partyId);
					
					Double rvSelfAvg = 0.0;
					Double rvSelfStdDev = 0.0;
					
					if(rvValueMap != null) {
						rvSelfAvg = rvValueMap.get("MEAN");
						rvSelfStdDev = rvValueMap.get("STD"); 
					}											

					double rvRiskScore = Utility.computeKPIScore(rvCount,rvSelfAvg,rvPopMean,rvSelfStdDev, rvPopStdDev,selfThrsh,popThrsh);

					String rvValue = "";
					if(rvRiskScore > riskThrsh) {
						RiskIndicator rd = new RiskIndicator();				
						rd.setId(rvRdId);
						rd.setCode(getRecruitVictimsOutputCol());
						rd.setScore(rvRiskScore);
						rd.setEvidenceTime(commDateTime);
						rd.setEvidenceType("Anomaly");
						rd.setDescription(Utility.generatePartyDescription(rvDescription,partyName));
						rd.setInvolvedParties(involvedParties);
						
						if(tickerList != null)
							rd.setTickers(tickerList);												
						
						rvValue = rd.toJSON();
					}
					// The six values match the schema below in order. The raw summed counts are
					// kept next to the JSON so they can be stored whether or not an indicator was
					// emitted.
					return RowFactory.create(partyId, commDate, rvValue, rcValue, rvCount, rcCount);
				}
			});

			fields = new ArrayList<StructField>();
			field = DataTypes.createStructField("PARTY_ID", DataTypes.LongType, true);
			fields.add(field);

			field = DataTypes.createStructField("DATE", DataTypes.DateType, true);
			fields.add(field);

			field = DataTypes.createStructField(getRecruitVictimsOutputCol(), DataTypes.StringType, true);
			fields.add(field);

			field = DataTypes.createStructField(getRecruitConspiratorsOutputCol(), DataTypes.StringType, true);
			fields.add(field);
			
			// The count columns take the indicator column names plus "_COUNT" and hold the
			// per-party sums as doubles.
			field = DataTypes.createStructField(getRecruitVictimsOutputCol() + "_COUNT", DataTypes.DoubleType, true);
			fields.add(field);
			
			field = DataTypes.createStructField(getRecruitConspiratorsOutputCol() + "_COUNT", DataTypes.DoubleType, true);
			fields.add(field);

			schema = DataTypes.createStructType(fields);

			Dataset<Row> transDataset = dataset.sparkSession().createDataFrame(transformedRdd, schema);
			return transDataset;
		} catch(Exception e) {
			sifsLogger.error("Error in Recruit Anomaly Risk Indicator ", e);
		}
		// on failure, return no rows in the same schema as the normal output
		StructType emptySchema = DataTypes.createStructType(Arrays.asList(
				DataTypes.createStructField("PARTY_ID", DataTypes.LongType, true),
				DataTypes.createStructField("DATE", DataTypes.DateType, true),
				DataTypes.createStructField(getRecruitVictimsOutputCol(), DataTypes.StringType, true),
				DataTypes.createStructField(getRecruitConspiratorsOutputCol(), DataTypes.StringType, true),
				DataTypes.createStructField(getRecruitVictimsOutputCol() + "_COUNT", DataTypes.DoubleType, true),
				DataTypes.createStructField(getRecruitConspiratorsOutputCol() + "_COUNT", DataTypes.DoubleType, true)));
		// Callers get a dataset with the normal six-column schema and no rows, so a failure does
		// not change the output shape.
		return dataset.sparkSession().createDataFrame(new ArrayList<Row>(), emptySchema);

	}

	@Override
	public StructType transformSchema(StructType schema) {
		return null;
	}
	
	public Param inputCol() {
		return inputCol;
	}

	public RecruitAnomalyRD setInputCol(String inputCol) {
		// Setters return this instance, cast, so the configuration calls can be chained.
		return (RecruitAnomalyRD) set(inputCol(), inputCol);
	}
	
	public String getInputCol() {
		// Reads the current value through Spark's $, which resolves set values and defaults from
		// the param map.
		return (String) $(inputCol());
	}
	
	public Param selfThreshold() {
		return selfThreshold;
	}
	
	public RecruitAnomalyRD setSelfThreshold(String selfThreshold) {
		return (RecruitAnomalyRD) set(selfThreshold(), selfThreshold);
	}
	
	public String getSelfThreshold() {
		return (String) $(selfThreshold());
	}

	public Param popThreshold() {
		return popThreshold;
	}
	
	public RecruitAnomalyRD setPopThreshold(String popThreshold) {
		return (RecruitAnomalyRD) set(popThreshold(), popThreshold);
	}
	
	public String getPopThreshold() {
		return (String) $(popThreshold());
	}
	
	public Param riskScoreThreshold() {
		return riskScoreThreshold;
	}

	public RecruitAnomalyRD setRiskScoreThreshold(String riskScoreThreshold) {
		return (RecruitAnomalyRD) set(riskScoreThreshold(), riskScoreThreshold);
	}
	public String getRiskScoreThreshold() {
		return (String) $(riskScoreThreshold());
	}

	public Param recruitVictimsOutputCol() {
		return recruitVictimsOutputCol;
	}

	public RecruitAnomalyRD setRecruitVictimsOutputCol(String recruitVictimsOutputCol) {
		return (RecruitAnomalyRD) set(recruitVictimsOutputCol(), recruitVictimsOutputCol);
	}

	/**
	 * The victims column name serves three purposes: it is the risk-indicator and profile lookup
	 * key, the indicator code, and the base of the output column names.
	 */
	public String getRecruitVictimsOutputCol() {
		return (String) $(recruitVictimsOutputCol());
	}
	
	public Param recruitConspiratorsOutputCol() {
		return recruitConspiratorsOutputCol;
	}

	public RecruitAnomalyRD setRecruitConspiratorsOutputCol(String recruitConspiratorsOutputCol) {
		return (RecruitAnomalyRD) set(recruitConspiratorsOutputCol(), recruitConspiratorsOutputCol);
	}

	/**
	 * The conspirators column name plays the same three roles for the conspirators category.
	 */
	public String getRecruitConspiratorsOutputCol() {
		return (String) $(recruitConspiratorsOutputCol());
	}

	public Param isCountProfile() {
		return isCountProfile;
	}
	
	public RecruitAnomalyRD setIsCountProfile(String isCountProfile) {
		return (RecruitAnomalyRD) set(isCountProfile(), isCountProfile);
	}
	
	public String getIsCountProfile() {
		return (String) $(isCountProfile());
	}
		
}
