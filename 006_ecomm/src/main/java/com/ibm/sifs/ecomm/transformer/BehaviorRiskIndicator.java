/*
 * Scores each communication row for sad, anger and negative-sentiment risk. For each row it reads
 * emotion and sentiment JSON from the input column and from any attachments, and compares every
 * score with the initiator's own profile and with the enterprise-wide profile. It then appends
 * three risk-indicator JSON string columns and three raw-score double columns. transform first
 * loads indicator ids, descriptions, population means and standard deviations, and per-party
 * profile maps on the driver through SparkUtil. These are cached in fields, so each is fetched
 * once per instance, and the row function then reads them inside the map. All column-name and
 * threshold Params must be set before transform runs.
 */
package com.ibm.sifs.ecomm.transformer;

import com.ibm.sifs.ecomm.pojo.Party;
import com.ibm.sifs.ecomm.pojo.RiskIndicator;
import com.ibm.sifs.ecomm.util.CommUtil;
import com.ibm.sifs.ecomm.util.SparkUtil;
import com.ibm.sifs.ecomm.util.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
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
import org.apache.spark.sql.types.StructType;
import org.json.JSONObject;

/**
 * Column names and thresholds are held as string Params; the three output column names also act as
 * the risk indicator codes passed to SparkUtil and written into each RiskIndicator.
 */
public class BehaviorRiskIndicator extends Transformer
{
private static final long serialVersionUID = 1L;
/**
 * Built in the constructor from the class name plus a random UUID, so each instance gets its own
 * uid.
 */
private String uid;	
/**
 * Threshold Params hold numeric text that Double.valueOf parses inside the row function, so the
 * parse runs once per scored row.
 */
private Param selfThreshold;
private Param popThreshold;
private Param inputCol;
private Param sadOutputCol;
private Param angerOutputCol;
private Param sentimentOutputCol;
private Param riskScoreThreshold;
/**
 * Static and transient, so the logger is not carried along when the row function is shipped to
 * executors.
 */
static transient Logger sifsLogger = LogManager.getLogger(BehaviorRiskIndicator.class);

/**
 * A null description means that indicator's details have not been loaded yet; the id and the
 * description are filled from the same lookup.
 */
private String sadDescription = null;
private String angerDescription = null;
private String sentimentDescription = null;

/**
 * The ids stay 0 until transform loads them from the indicator details.
 */
private Long sadRiskIndId = 0l;
private Long angerRiskIndId = 0l;
private Long sentimentRiskIndId = 0l;

/**
 * Enterprise mean and standard deviation for each measure; both are reloaded if either one is
 * still null.
 */
private Double sadPopMean;
private Double sadPopStdDev;
private Double angerPopMean;
private Double angerPopStdDev;
private Double sentimentPopMean;
private Double sentimentPopStdDev;


/**
 * Per-party profiles keyed by the numeric party id; each value is read as a Map<String, Double>
 * with "MEAN" and "STD" entries.
 */
private Map<Long,Object> sadProfileMap;
private Map<Long,Object> angerProfileMap;
private Map<Long,Object> sentimentProfileMap;

public BehaviorRiskIndicator()
	{
		this.uid = "BehaviorRiskIndicator" + UUID.randomUUID().toString();
		this.inputCol = new Param(this, "inputCol", "Input Column");
		this.sadOutputCol = new Param(this, "sadOutputCol", "Sad Output Column");
		this.angerOutputCol = new Param(this, "angerOutputCol", "Anger Output Column");
		this.sentimentOutputCol = new Param(this, "sentimentOutputCol", "Sentiment Output Column");
		this.selfThreshold = new Param(this, "selfThreshold", "Self Threshold Column");
		this.popThreshold = new Param(this, "popThreshold", "Population Threshold Column");
		this.riskScoreThreshold = new Param(this, "riskScoreThreshold", "Risk Score Threshold Column");
	}

	public String uid() {
		return this.uid;
	}

	public Transformer copy(ParamMap arg0) {
		return null;
	}

	/**
	 * Driver-side lookups run first and are wrapped in the try; the row function itself runs
	 * lazily, so errors inside it surface when the result is evaluated, not in the catch below.
	 */
	public Dataset<Row> transform(Dataset<?> dataset)
	{
		try
		{
			//fetch behaviour risk indicator id and description
			if(sadDescription == null)
			{
			// Index 0 of the returned list is parsed as the indicator id and index 1 is its
			// description; a non-numeric id throws, which falls through to the fallback return.
			List<String> rdDetails = SparkUtil.getRiskIndDetails(dataset.sparkSession(),this.getSadOutputCol());
			this.sadRiskIndId = Long.valueOf(rdDetails.get(0));
			this.sadDescription = rdDetails.get(1);
			}
			if(angerDescription == null)
			{
			List<String> rdDetails = SparkUtil.getRiskIndDetails(dataset.sparkSession(),this.getAngerOutputCol());
			this.angerRiskIndId = Long.valueOf(rdDetails.get(0));
			this.angerDescription = rdDetails.get(1);
			}
			if(sentimentDescription == null)
			{
			List<String> rdDetails = SparkUtil.getRiskIndDetails(dataset.sparkSession(),this.getSentimentOutputCol());
			this.sentimentRiskIndId = Long.valueOf(rdDetails.get(0));
			this.sentimentDescription = rdDetails.get(1);
			}

			//get enterprise level sad score
			if(sadPopMean == null || sadPopStdDev == null )
			{
			// values[0] is taken as the population mean and values[1] as the population standard
			// deviation.
			Double[] values = SparkUtil.getEnterpriseProfile(dataset.sparkSession(),this.getSadOutputCol());
			this.sadPopMean = values[0];
			this.sadPopStdDev = values[1];
			}
			
			//get enterprise level anger score
			if(angerPopMean == null || angerPopStdDev == null)
			{
			Double[] values = SparkUtil.getEnterpriseProfile(dataset.sparkSession(),this.getAngerOutputCol());
			this.angerPopMean = values[0];
			this.angerPopStdDev = values[1];
			}
			//get enterprise level sentiment score
			if(sentimentPopMean == null || sentimentPopStdDev == null)
			{
			Double[] values = SparkUtil.getEnterpriseProfile(dataset.sparkSession(),this.getSentimentOutputCol());
			this.sentimentPopMean = values[0];
			this.sentimentPopStdDev = values[1];
			}
			
			//get profile map
			if(sadProfileMap == null )
			{
				sadProfileMap = SparkUtil.getProfileMap(dataset.sparkSession(),getSadOutputCol());
			}
			if(angerProfileMap == null )
			{
				angerProfileMap = SparkUtil.getProfileMap(dataset.sparkSession(),getAngerOutputCol());
			}
			if(sentimentProfileMap == null )
			{
				sentimentProfileMap = SparkUtil.getProfileMap(dataset.sparkSession(),getSentimentOutputCol());
			}
			// Turns the dataset into an RDD of rows so that each row can be rebuilt with six extra
			// values.
			JavaRDD<Row> commRDD = (JavaRDD<Row>) dataset.toJavaRDD();
			
			JavaRDD<Row> rowRDD = commRDD.map(new Function<Row, Row>(){

				@Override
				public Row call(Row commRow) throws Exception 
				{
					// The field names are only used to test whether an "attachment" column exists.
					List<String> fieldList = Arrays.asList(commRow.schema().fieldNames());
					List<Object> dataList  = new ArrayList<Object>();
					// Copying every input value first keeps the new row in the same column order
					// as dataset.schema(), to which the six new columns are appended at the end.
					for (int i = 0; i < commRow.length(); i++)
						dataList.add(commRow.get(i));
					
					// These defaults (empty JSON and 0.0 scores) are what a row gets when it has
					// no usable initiator or no score passes the risk threshold.
					String sadOutput = "";
					String angerOutput = "";
					String sentimentOutput = "";

					Double sadScore = 0.0;
					Double angerScore = 0.0;
					Double sentimentScore = 0.0;
					
					String initiatorPartyId = (String)commRow.getAs("initiatorId");
					String participantsPartyId = (String)commRow.getAs("participantsId");
					List<Party> involvedParties = new ArrayList<Party>();
					String initiatorPartyName ="";
					
					// Rows whose initiator id is null, empty or "0" skip scoring entirely; a
					// non-numeric id makes Long.parseLong throw inside the task.
					if(initiatorPartyId != null && initiatorPartyId.length() >0 && Long.parseLong(initiatorPartyId) !=0)
					{
						involvedParties = CommUtil.createInvolvedPartyList(initiatorPartyId, participantsPartyId);
						initiatorPartyName = (String)commRow.getAs("initiatorName");
						
						// Each map holds one entry for the message body, keyed by communicationId,
						// and one per attachment, keyed by the attachment's JSON key; an
						// attachment key equal to the communicationId would replace the body
						// entry.
						Map<String, Double> sadScoreMap = new HashMap<String, Double>();
						Map<String, Double> angerScoreMap = new HashMap<String, Double>();
						Map<String, Double> sentimentScoreMap = new HashMap<String, Double>();
						
						//emotion and sentiment of the communication itself
						String json = (String)commRow.getAs(getInputCol());
						if(Utility.isNotEmpty(json))
						{
							JSONObject jsonObject = new JSONObject(json);
							
							// The assignment inside put also records the body's raw score, which
							// becomes the row's score column; attachment scores never reach the
							// score columns.
							sadScoreMap.put((String)commRow.getAs("communicationId"),sadScore = getSadScore(jsonObject));
							angerScoreMap.put((String)commRow.getAs("communicationId"),angerScore = getAngerScore(jsonObject));
							
							// Only negative sentiment is scored. The map keeps the signed score,
							// while the output column gets its absolute value, e.g. -0.6 becomes
							// 0.6.
							String sentimentType = getSentimentType(jsonObject);
							if(sentimentType != null && sentimentType.equalsIgnoreCase("negative"))
							{
								sentimentScoreMap.put((String)commRow.getAs("communicationId"),getSentimentScore(jsonObject));
								sentimentScore = Math.abs(getSentimentScore(jsonObject));
							}
						}

						// The attachment column is optional; when present it holds a JSON object
						// whose values are per-attachment objects.
						if(fieldList.contains("attachment"))
						{
							sifsLogger.debug("attachment exists for "+(String)commRow.getAs("communicationId"));
							String attachment = (String)commRow.getAs("attachment");
							if(Utility.isNotEmpty(attachment))
							{
								JSONObject outObject = new JSONObject(attachment);
								if(outObject != null)
								{
									// getNames returns null for an object with no keys, which the
									// loop guard treats as zero attachments.
									String[] keys = JSONObject.getNames(outObject);
									for (int i = 0; keys != null && i < keys.length; i++)
									{
										JSONObject attachObject  = outObject.getJSONObject(keys[i]);
										
										// Attachments that lack an entry under the input column
										// name add nothing to any map.
										if(attachObject.has(getInputCol()))
										{
											JSONObject emotionAttachObj = attachObject.getJSONObject(getInputCol());
											
											sadScoreMap.put(keys[i],getSadScore(emotionAttachObj));
											angerScoreMap.put(keys[i],getAngerScore(emotionAttachObj));
											
											String sentimentType = getSentimentType(emotionAttachObj);
											if(sentimentType != null && sentimentType.equalsIgnoreCase("negative"))
											{
												sentimentScoreMap.put(keys[i],getSentimentScore(emotionAttachObj));
											}
										}
									}
								}
							}
						}
						
						// Any threshold Param that reads as null stays at 0.0.
						Double selfThrsh = 0.0;
						Double popThrsh  = 0.0;
						Double riskThrsh = 0.0;
						
						if(getSelfThreshold() != null )
						{
							selfThrsh = Double.valueOf(getSelfThreshold());
						}
						
						if(getPopThreshold() != null )
						{
							popThrsh = Double.valueOf(getPopThreshold());
						}
						
						if(getRiskScoreThreshold() != null )
						{
							riskThrsh = Double.valueOf(getRiskScoreThreshold());
						}
						
						// Each entry's KPI comes from Utility.computeKPIScore using self and
						// population statistics. Only KPIs above riskThrsh count, and these are
						// combined as a root mean square. For example, KPIs 3 and 4 give
						// sqrt(9+16)/sqrt(2) ≈ 3.54.
						if(sadScoreMap.size() > 0)
						{
							// An initiator with no profile entry is scored with a self mean and
							// standard deviation of 0.0.
							Map<String, Double> valueMap = (Map<String, Double>)sadProfileMap.get(Long.valueOf(initiatorPartyId));
							Double selfAvg = 0.0;
							Double selfStdDev = 0.0;
							if(valueMap !=null)
							{
								selfAvg = valueMap.get("MEAN");
								selfStdDev = valueMap.get("STD");
							}

							Double num = 0.0;
							Double den = 0.0;
							
							for(String sadkey:sadScoreMap.keySet())
							{
								double kpiScore = Utility.computeKPIScore(sadScoreMap.get(sadkey),selfAvg, sadPopMean,selfStdDev,sadPopStdDev,selfThrsh,popThrsh);

								if(kpiScore > riskThrsh)
								{
									num = num + kpiScore*kpiScore;
									den = den +1;
								}
							}
							// If no KPI passed the threshold, den is 0, no indicator is built and
							// the sad output stays an empty string.
							if(den > 0)
							{
								double sadRiskscore = (Math.sqrt(num))/(Math.sqrt(den));

								RiskIndicator rd = new RiskIndicator();
								rd.setId(sadRiskIndId);
								rd.setCode(getSadOutputCol());
								rd.setScore(sadRiskscore);
								// Evidence time and communication id are copied from the row's
								// commStartTime and communicationId columns.
								rd.setEvidenceTime((String)commRow.getAs("commStartTime"));
								rd.setCommId((String)commRow.getAs("communicationId"));
								rd.setEvidenceType("Emotion");
								rd.setDescription(Utility.generatePartyDescription(sadDescription, initiatorPartyName));
								rd.setInvolvedParties(involvedParties);
								
								sadOutput = rd.toJSON();
							}
						}
						
						// The anger aggregation matches the sad one, but uses the anger profile
						// map and population statistics.
						if(angerScoreMap.size() > 0)
						{
							Map<String, Double> valueMap = (Map<String, Double>)angerProfileMap.get(Long.valueOf(initiatorPartyId));
							Double selfAvg = 0.0;
							Double selfStdDev = 0.0;
							if(valueMap !=null)
							{
								selfAvg = valueMap.get("MEAN");
								selfStdDev = valueMap.get("STD");
							}

							
							Double num = 0.0;
							Double den = 0.0;
							for(String key:angerScoreMap.keySet())
							{
								double kpiScore = Utility.computeKPIScore(angerScoreMap.get(key),selfAvg, angerPopMean,selfStdDev,angerPopStdDev,selfThrsh,popThrsh);	
								
								if(kpiScore > riskThrsh)
								{
									num = num + kpiScore*kpiScore;
									den = den +1;
								}
							}
							if(den > 0)
							{
								double angerRiskscore = (Math.sqrt(num))/(Math.sqrt(den));

								RiskIndicator rd = new RiskIndicator();
								rd.setId(angerRiskIndId);
								rd.setCode(getAngerOutputCol());
								rd.setScore(angerRiskscore);
								rd.setEvidenceTime((String)commRow.getAs("commStartTime"));
								rd.setCommId((String)commRow.getAs("communicationId"));
								rd.setEvidenceType("Emotion");
								rd.setDescription(Utility.generatePartyDescription(angerDescription, initiatorPartyName));
								rd.setInvolvedParties(involvedParties);
								
								angerOutput = rd.toJSON();
							}
						}
						
						// The sentiment aggregation works the same way, but the map holds only
						// negative-type entries, and each one is passed to the KPI as an absolute
						// value.
						if(sentimentScoreMap.size() > 0)
						{
							Map<String, Double> valueMap = (Map<String, Double>)sentimentProfileMap.get(Long.valueOf(initiatorPartyId));
							Double selfAvg = 0.0;
							Double selfStdDev = 0.0;
							if(valueMap !=null)
							{
								selfAvg = valueMap.get("MEAN");
								selfStdDev = valueMap.get("STD");
							}

							
							Double num = 0.0;
							Double den = 0.0;
							
							for(String key:sentimentScoreMap.keySet())
							{
								double kpiScore = Utility.computeKPIScore(Math.abs(sentimentScoreMap.get(key)),selfAvg, sentimentPopMean,selfStdDev,sentimentPopStdDev,selfThrsh,popThrsh);
								
								if(kpiScore > riskThrsh)
								{
									num = num + kpiScore*kpiScore;
									den = den +1;
								}
							}
							
							if(den > 0)
							{
								double sentimentRiskscore = (Math.sqrt(num))/(Math.sqrt(den));
								
								RiskIndicator rd = new RiskIndicator();
								rd.setId(sentimentRiskIndId);
								rd.setCode(getSentimentOutputCol());
								rd.setScore(sentimentRiskscore);
								rd.setEvidenceTime((String)commRow.getAs("commStartTime"));
								rd.setCommId((String)commRow.getAs("communicationId"));
								// Sentiment indicators are tagged "Sentiment", whereas sad and
								// anger use "Emotion".
								rd.setEvidenceType("Sentiment");
								rd.setDescription(Utility.generatePartyDescription(sentimentDescription, initiatorPartyName));
								rd.setInvolvedParties(involvedParties);
								
								sentimentOutput = rd.toJSON();
								
							}
						}

					}
					// The append order must match the schema built below: three string indicator
					// columns, then three double score columns.
					dataList.add(sadOutput);
					dataList.add(angerOutput);
					dataList.add(sentimentOutput);

					dataList.add(sadScore);
					dataList.add(angerScore);
					dataList.add(sentimentScore);

					
					// RowFactory gives a row without a schema; the schema is attached when the
					// DataFrame is created below.
					Row row = RowFactory.create(dataList.toArray());
					return row;
				} 
			});
			// Score column names are the output column names with "_SCORE" appended, e.g. an
			// output column "SAD" gives "SAD_SCORE".
			String sadScoreCol = getSadOutputCol()+"_SCORE";
			String angerScoreCol = getAngerOutputCol()+"_SCORE";
			String sentimentScoreCol = getSentimentOutputCol()+"_SCORE";

			StructType finalStructType = dataset.schema().add(getSadOutputCol(), DataTypes.StringType).add(getAngerOutputCol(), DataTypes.StringType).add(getSentimentOutputCol(), DataTypes.StringType).add(sadScoreCol, DataTypes.DoubleType).add(angerScoreCol, DataTypes.DoubleType).add(sentimentScoreCol, DataTypes.DoubleType);
			// createDataFrame pairs the rebuilt rows with the extended schema by position, so a
			// row whose value count or types differ from finalStructType fails when the data is
			// evaluated.
			Dataset<Row> behaviorDataSet = dataset.sparkSession().createDataFrame(rowRDD,finalStructType);
			return behaviorDataSet;
		}
		catch(Exception e)
		{
			// The error is logged and execution drops to the fallback return, which yields the
			// input plus three empty indicator columns.
			sifsLogger.error("Error while computing Behavior Risk Indicator ",e);
		}
		// Reached only after a failure on the driver. In that case the three indicator columns are
		// added as empty strings; the score columns are left out, so the party profile gets no
		// made-up scores.
		return dataset.withColumn(getSadOutputCol(), functions.lit("")).withColumn(getAngerOutputCol(), functions.lit("")).withColumn(getSentimentOutputCol(), functions.lit(""));
	}

	public StructType transformSchema(StructType arg0) {
		return null;
	}

	public Param inputCol() {
		return this.inputCol ;
	}

	/**
	 * Each setter stores its value in the Param map and returns this so calls can be chained; each
	 * getter reads the value back through $().
	 */
	public BehaviorRiskIndicator setInputCol(String inputCol) {
		return (BehaviorRiskIndicator)set(inputCol(), inputCol);
	}

	public String getInputCol() {
		return (String)$(inputCol());
	}

	public Param sadOutputCol() {
		return this.sadOutputCol;
	}

	public BehaviorRiskIndicator setSadOutputCol(String sadOutputCol) {
		return (BehaviorRiskIndicator)set(sadOutputCol(), sadOutputCol);
	}

	public String getSadOutputCol() {
		return (String)$(sadOutputCol());
	}

	public Param angerOutputCol() {
		return this.angerOutputCol;
	}

	public BehaviorRiskIndicator setAngerOutputCol(String angerOutputCol) {
		return (BehaviorRiskIndicator)set(angerOutputCol(), angerOutputCol);
	}

	public String getAngerOutputCol() {
		return (String)$(angerOutputCol());
	}

	public Param selfThreshold() {
		return this.selfThreshold;
	}

	public BehaviorRiskIndicator setSelfThreshold(String selfThreshold) {
		return (BehaviorRiskIndicator)set(selfThreshold(), selfThreshold);
	}

	public String getSelfThreshold() {
		return (String)$(selfThreshold());
	}
	
	public Param popThreshold() {
		return this.popThreshold;
	}

	public BehaviorRiskIndicator setPopThreshold(String popThreshold) {
		return (BehaviorRiskIndicator)set(popThreshold(), popThreshold);
	}

	public String getPopThreshold() {
		return (String)$(popThreshold());
	}
	
	public Param riskScoreThreshold() {
		return this.riskScoreThreshold;
	}

	public BehaviorRiskIndicator setRiskScoreThreshold(String riskScoreThreshold) {
		return (BehaviorRiskIndicator)set(riskScoreThreshold(), riskScoreThreshold);
	}

	public String getRiskScoreThreshold() {
		return (String)$(riskScoreThreshold());
	}
	
	public Param sentimentOutputCol() {
		return this.sentimentOutputCol;
	}

	public BehaviorRiskIndicator setSentimentOutputCol(String sentimentOutputCol) {
		return (BehaviorRiskIndicator)set(sentimentOutputCol(), sentimentOutputCol);
	}

	public String getSentimentOutputCol() {
		return (String)$(sentimentOutputCol());
	}
	
	/**
	 * Returns 0.0 when there is no "emotions" object; otherwise the "sad" value is read with
	 * getString and parsed as a double.
	 */
	private Double getSadScore(JSONObject jsonObject)
	{
		Double score = 0.0;
		if(jsonObject.has("emotions"))
		{
			JSONObject emotionObj = jsonObject.getJSONObject("emotions");
			score = Double.parseDouble(emotionObj.getString("sad"));
		}
		return score;
	}
	/**
	 * Same lookup as getSadScore, but for the "anger" value.
	 */
	private Double getAngerScore(JSONObject jsonObject)
	{
		Double score = 0.0;
		if(jsonObject.has("emotions"))
		{
			JSONObject emotionObj = jsonObject.getJSONObject("emotions");
			score = Double.parseDouble(emotionObj.getString("anger"));
		}
		return score;
	}
	/**
	 * Expects a "sentiment" object, since org.json's get throws on a missing key. Integral scores
	 * arrive as Long or Integer and are widened, and any other value is cast to Double.
	 */
	private Double getSentimentScore(JSONObject jsonObject)
	{
		Double sentimentScore = 0.0;

		JSONObject sentimentObj = (JSONObject)jsonObject.get("sentiment");
		Object sentObjScore = sentimentObj.get("score");
		if(sentObjScore instanceof Long)
		{
			Long longSent = (Long)sentObjScore;
			sentimentScore = longSent.doubleValue();
		}
		else if(sentObjScore instanceof Integer)
		{
			Integer intSent = (Integer)sentObjScore;
			sentimentScore = intSent.doubleValue();
		}
		else
		{
			sentimentScore = (Double)sentObjScore;
		}
		
		return sentimentScore;
	}
	/**
	 * Returns the "type" text of the sentiment object, which callers compare case-insensitively
	 * with "negative".
	 */
	private String getSentimentType(JSONObject jsonObject)
	{
		JSONObject sentimentObj = (JSONObject)jsonObject.get("sentiment");
		return (String)sentimentObj.get("type");
	}
}
