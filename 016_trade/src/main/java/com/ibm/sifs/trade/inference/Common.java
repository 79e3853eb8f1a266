/*
 * Turns risk-evidence rows held in Spark datasets into inference inputs. It loads a properties
 * map, checks Rule comparisons against evidence rows, and builds an InferenceRequest.
 * buildInferenceRequest is the main path: it queries the evidence through a temp view and uses
 * private helpers to collect per-indicator top scores, evidence IDs and distinct trader IDs. It
 * then merges in party and communication evidence fetched through TradePersistence, and returns
 * the request only when sendToInferenceEngine accepts the merged scores. filterDataBasedOnRule,
 * executeRule and executeModelRule apply a rule's lHS, operator and rHS comparison, either per row
 * inside a Spark map or over rows collected to the driver.
 */
package com.ibm.sifs.trade.inference;

import com.ibm.sifs.trade.framework.helpers.SIFSHelper;
import com.ibm.sifs.trade.framework.persistence.TradePersistence;
import com.ibm.sifs.trade.framework.types.RiskModel;
import com.ibm.sifs.trade.framework.types.Rule;
import com.ibm.sifs.trade.inference.exception.InferenceException;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.spark.api.java.function.MapFunction;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.catalyst.encoders.ExpressionEncoder;
import org.apache.spark.sql.catalyst.encoders.RowEncoder;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;

/**
 * Serializable matters because the anonymous MapFunction in filterDataBasedOnRule is created in an
 * instance method, so it holds this instance and is serialized with the function Spark runs.
 */
public class Common implements Serializable {

/**
 * Static, so every Common instance shares one map and each constructor call replaces it for all of
 * them.
 */
private static HashMap<String, String> allPropertiesMap;
private HashMap<String, String> rmsPropertiesMap;
/**
 * Static fields are not serialized with the instance, so the copy of this class running the map
 * function on executors gets its own logger.
 */
static final transient Logger sifsLogger = LogManager.getLogger(Common.class);

public HashMap<String, String> getAllPropertiesMap() {
	return allPropertiesMap;
}

public Common(){
	allPropertiesMap = SIFSHelper.getSparkProperties(AppConstants.PROPERTIES_FILE);
}

/**
 * Also overwrites AppConstants.PROPERTIES_FILE, so later instances built with the no-argument
 * constructor load this same path.
 */
public Common(String propertiesPath){
	AppConstants.PROPERTIES_FILE = propertiesPath;
	allPropertiesMap = SIFSHelper.getSparkProperties(propertiesPath);
}

/**
 * Builds a new map on every call from seven keys of the shared properties map. A key absent from
 * the properties becomes a null value. The local variable hides the field of the same name, which
 * this method leaves unchanged.
 */
public HashMap<String, String> getRMSPropertiesMap() {
	HashMap<String, String> rmsPropertiesMap = new HashMap<>();
	rmsPropertiesMap.put("fci_passsword", allPropertiesMap.get("fci_passsword"));
	rmsPropertiesMap.put("fci_user", allPropertiesMap.get("fci_user"));
	rmsPropertiesMap.put("fci_security_auth_url", allPropertiesMap.get("fci_security_auth_url"));
	rmsPropertiesMap.put("fci_host", allPropertiesMap.get("fci_host"));
	rmsPropertiesMap.put("prop_rms_rest_port", allPropertiesMap.get("prop_rms_rest_port"));
	rmsPropertiesMap.put("rmsHostUrl", allPropertiesMap.get("rmsHostUrl"));
	rmsPropertiesMap.put("jwtToken", allPropertiesMap.get("jwtToken"));
	return rmsPropertiesMap;
}

/**
 * Returns true as soon as one rule-indicator-0 row and one rule-indicator-1 row satisfy the
 * operator on their lHS and rHS columns. The indicators array needs at least two entries; with
 * fewer, the index throws before the loop and the exception leaves the method. Example: indicators
 * ["A","B"], lHS and rHS "SIDE", EQUAL_TO, rows A/BUY and B/buy give true because the comparison
 * ignores case.
 */
public boolean executeRule(Rule iRule, Dataset<Row> dsRecordsWindow, SparkSession sSession){
	// The fixed view name replaces any earlier view of that name in the session; executeModelRule
	// registers the same name.
	dsRecordsWindow.createOrReplaceTempView("DatasourceWindow");
	String[] indicators = iRule.getIndicators();
	Dataset<Row> dsRecordsBO = sSession.table("DatasourceWindow").filter(functions.col("RISK_INDICATOR_ID").equalTo(indicators[0])).select("RISK_INDICATOR_ID","SIDE");
	Dataset<Row> dsRecordsBE = sSession.table("DatasourceWindow").filter(functions.col("RISK_INDICATOR_ID").equalTo(indicators[1])).select("RISK_INDICATOR_ID","SIDE");
	
	List<Row> rowsBO = dsRecordsBO.select("RISK_INDICATOR_ID","SIDE").collectAsList();
	ListIterator<Row> it1 = rowsBO.listIterator();
	Boolean result = false;
	
	while (it1.hasNext()) {
		try {
		Row record = it1.next();
		// lHS and rHS are uppercased and must name RISK_INDICATOR_ID or SIDE, the only selected
		// columns; any other name makes fieldIndex throw, and that outer row is skipped by the
		// catch.
		String lHS = iRule.getlHS().toUpperCase();
		
		String operator = iRule.getOperator();
		
		
		// Collected inside the outer loop, so each indicator-0 row triggers a fresh Spark collect
		// of the indicator-1 rows.
		List<Row> rowsBE = dsRecordsBE.select("RISK_INDICATOR_ID","SIDE").collectAsList();
		ListIterator<Row> it2 = rowsBE.listIterator();
		while (it2.hasNext()) {
			Row record2 = it2.next();
			String rHS = iRule.getrHS().toUpperCase();
			sifsLogger.info("LHS =:"+lHS+" and RHS =:"+rHS);
			switch(operator.toUpperCase()) {
		    case "EQUAL_TO":
		        // A null lHS value throws here, and the catch below moves on to the next
		        // indicator-0 row.
		        if  (record.getString(record.fieldIndex(lHS)).equalsIgnoreCase(record2.getString(record2.fieldIndex(rHS))) ) {
		        	result = true;
		        	sifsLogger.info("Rule Result :"+result);
		        }
		        break;
		    case "NOT_EQUAL_TO":
		    	String lhsValue = record.getString(record.fieldIndex(lHS));
		    	// A null lHS value counts as not equal, so it satisfies NOT_EQUAL_TO.
		    	if  (lhsValue == null || !lhsValue.equalsIgnoreCase(record2.getString(record2.fieldIndex(rHS)))) {
		        	result = true;
		        	sifsLogger.info("Rule Result :"+result);
		        }
		    	break;
		    
		    // An unknown operator only logs; result stays false, so every pair is still visited.
		    default:
		    	sifsLogger.error("SIINF0101W-Invalid category tag");
		}
			// result is never reset to false, so once set it ends both loops.
			if(result)
				break;
		}
		if(!result)
			continue;
		else
			break;
	} catch (Exception e) {
		continue;
	}
	} 
	return result;
}
//records from common data source
public InferData extractInferData(Dataset<Row> evidencesDS, SparkSession sSession ){
	InferData iR=new InferData();
	HashMap<String,Double> rIndScore=new HashMap<String,Double>();
	 ArrayList<String> allEvidenceIDs = new ArrayList<String>();
	 evidencesDS.createOrReplaceTempView("riskEvidences");
	 Dataset<Row> dsAllEvidences = sSession.sql("select RISK_INDICATOR_ID from riskEvidences");
	 List<Row> lstAllEvidences = dsAllEvidences.select("RISK_INDICATOR_ID").collectAsList();
	 ListIterator<Row> recordRowAE = lstAllEvidences.listIterator();
	 while (recordRowAE.hasNext()) {
		 try{	
		 Row record = recordRowAE.next();
		 String rID = record.getString(record.fieldIndex("RISK_INDICATOR_ID"));
		allEvidenceIDs.add(rID);
		 } catch(Exception e) {continue;}
	 }
	
	 Dataset<Row> highScoreDF = evidencesDS.groupBy("RISK_INDICATOR_ID").agg(functions.max("RISK_SCORE").as("SCORE"));
	 List<Row> rowHS = highScoreDF.select("RISK_INDICATOR_ID","SCORE").collectAsList();
	 ListIterator<Row> recordRowHS = rowHS.listIterator();
	 
	 
	 String ticker="";
		 
		 
	 while (recordRowHS.hasNext()) {
		 try {
			 Row record = recordRowHS.next();
			String riskID = record.getString(record.fieldIndex("RISK_INDICATOR_ID"));
			Double riskScore = record.getDouble(record.fieldIndex("SCORE"));
			rIndScore.put(riskID, riskScore);
		 } catch(Exception e) {continue;}
	 }
	

	 
	 iR.setEvidenceWithHighScore(rIndScore);
	 iR.setAllEvidenceID(allEvidenceIDs);
	 iR.setTicker(ticker);
	return iR;	
}

public InferenceRequest buildInferenceRequest(Dataset<Row> evidencesDS, SparkSession sSession, String tradingDatetime, RiskModel riskModel, String ticker) {
	InferenceRequest iR=new InferenceRequest();
	 HashMap<String,Double> rIndScore=new HashMap<String,Double>();
	 ArrayList<Long> allEvidenceIDs = new ArrayList<Long>();
	 
	 ArrayList<Long> traders = new ArrayList<Long>();
	 // tradingDatetime must match yyyy-MM-dd HH:mm:ss, because parsedDate becomes the request
	 // timestamp near the end of the method.
	 SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	 Date parsedDate = null;
	try {
		 parsedDate = dateFormat.parse(tradingDatetime);
	} catch (ParseException e) {
		e.printStackTrace();
	}
		
	 
	 evidencesDS.createOrReplaceTempView("riskEvidences");
	 // The nine columns are all the helpers below read: RISK_INDICATOR_ID, RISK_SCORE,
	 // RISK_EVIDENCE_ID, RELATED_EVIDENCES and TRADER.
	 Dataset<Row> dsAllEvidences = sSession.sql("select RISK_EVIDENCE_ID, RISK_INDICATOR_ID, RISK_SCORE, TICKER, TRADER, DATE_TIME, RISK_EVIDENCE_TYPE_ID, SIDE, RELATED_EVIDENCES from riskEvidences");
	 // Keys here are RELATED_EVIDENCES values as decimal strings, not indicator IDs; party and
	 // communication scores merged later are keyed by indicator ID.
	 rIndScore = extractLookupCodeWithHighScore(dsAllEvidences, sSession);
	 allEvidenceIDs = extractAllEvidenceIDs(dsAllEvidences, sSession);
	 // Traders are already distinct because extractAllPartyIDs groups by TRADER.
	 traders = extractAllPartyIDs(dsAllEvidences, sSession);
	 long[] ids = getDistinctTradeIds(traders);
	 sifsLogger.info("No of parties = "+ids.length);
	 TradePersistence dbFns = new TradePersistence(sSession);
	 // Strict yyyy-MM-dd formatting turns the trading date-time into the date string the
	 // persistence queries take.
	 SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	 sDateFormat.setLenient(false);
	 if (ids != null) {
		 try {
			 String tradingDate = sDateFormat.format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(tradingDatetime));
			 sifsLogger.info(tradingDate);
			 // Only one key of the model's party indicator map is used, and HashMap iteration
			 // order decides which one.
			 String partyRiskID = getPartyIndicator(riskModel);
			 System.out.println("Party risk evidence id :"+partyRiskID);
			 if (partyRiskID != null) {
				 Dataset<Row> sqlResult = dbFns.getPartyRiskEvidences(partyRiskID, tradingDate, ids);
				 sifsLogger.info("Printing the Party Risk Evidence");
				 // put overwrites any window score under the same key, so party evidence wins on a
				 // clash.
				 HashMap<String,Double> riskScore = getHighScoreEvidence(sqlResult, sSession);
				 sifsLogger.info("Risk Score Map size :"+riskScore.size());
				 for (Map.Entry<String, Double> entry : riskScore.entrySet()) {
				       String key = entry.getKey();
				       Double value = entry.getValue();
				       sifsLogger.info(key + " : " + value);
				       rIndScore.put(key, value);
				 }
				 ArrayList<Long> partyRiskEvidenceIds = extractAllEvidenceIDs(sqlResult, sSession);
				 for (int i =0; i<partyRiskEvidenceIds.size(); i++) {
					 allEvidenceIDs.add(partyRiskEvidenceIds.get(i));
				 } 
			 }
		 } catch(ParseException e) {
			 e.printStackTrace();
			 sifsLogger.error(e.getMessage());
		 } catch(Exception ex) {
			 sifsLogger.error(ex.getMessage());
		 }
	 }
	 // Counts only communication evidence for this ticker; it decides the final result when the
	 // metadata requires communication evidence.
	 int commEvidenceCount=0;
	 if (riskModel.getCommRiskIndicator()!=null && ids != null && riskModel.getCommRiskIndicator().size() >0 && ids.length >0) {
		 String [] commLookUpCodes = getLookUpCodes(riskModel.getCommRiskIndicator());
		 try {
			 String tradingDate = sDateFormat.format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(tradingDatetime));
			 // The history window is passed to the query as a string.
			 String commHistoryWindow = Integer.toString(riskModel.getMetadata().getCommHistoryWindow());
			 Dataset<Row> commRiskEvidenceDS = dbFns.getCommRiskEvidences(commLookUpCodes, tradingDate, commHistoryWindow, ids);
			 // Communication evidence for other tickers is dropped before scoring and counting.
			 Dataset<Row> commEvidence = commRiskEvidenceDS.filter(functions.col("TICKER").equalTo(ticker));
			 
			 HashMap<String,Double> riskScore = getHighScoreEvidence(commEvidence, sSession);
			 sifsLogger.info("Risk Score Map size :"+riskScore.size());
			 for (Map.Entry<String, Double> entry : riskScore.entrySet()) {
			       String key = entry.getKey();
			       Double value = entry.getValue();
			       sifsLogger.info(key + " : " + value);
			       rIndScore.put(key, value);
			 }
			 ArrayList<Long> partyRiskEvidenceIds = extractAllEvidenceIDs(commEvidence, sSession);
			 commEvidenceCount = partyRiskEvidenceIds.size();
			 for (int i =0; i<partyRiskEvidenceIds.size(); i++) {
				 allEvidenceIDs.add(partyRiskEvidenceIds.get(i));
			 }
		 }catch(ParseException e) {
			 e.printStackTrace();
		 }
		 
	 }
	 
	 iR.setEvidenceWithHighScore(rIndScore);
	 iR.setAllPropertiesMap(allPropertiesMap);
	 iR.setEvidenceIDs(allEvidenceIDs);
	 iR.setAllParties(traders);
	 iR.setDatetime(new Timestamp(parsedDate.getTime()));
	 	// Returns null when a mandatory indicator is missing from the merged scores, or when
	 	// communication evidence is required and none matched. Example: mandatory {101:true,
	 	// 102:false} with score keys {"101","305"} passes, but with the requirement set and
	 	// commEvidenceCount 0 the result is still null.
	 	Boolean canProceed = sendToInferenceEngine(rIndScore, riskModel);
		if (canProceed) {
			if(riskModel.getMetadata().geteCommEvidenceRequired() && (commEvidenceCount == 0)) {
				return null;
			} else {
				return iR;
			}
			
		}
		else {
			return null;
		}
}

/**
 * For each indicator, keeps the rows holding its highest score, breaks ties by the largest
 * RISK_EVIDENCE_ID, and maps that row's RELATED_EVIDENCES to the score. Example: (id 5, 0.8,
 * related 40), (id 7, 0.8, related 41), (id 9, 0.3, related 42) yield "41" → 0.8.
 */
private HashMap<String, Double> extractLookupCodeWithHighScore(Dataset<Row> evidencesDS, SparkSession sSession) {
	HashMap<String, Double> rIndScore = new HashMap<String, Double>();
	 Dataset<Row> highScoreDF = evidencesDS.groupBy("RISK_INDICATOR_ID").agg(functions.max("RISK_SCORE").as("SCORE"));
	 // Dropping the aggregate's RISK_INDICATOR_ID leaves one column of that name, so the next
	 // groupBy is not ambiguous.
	 Dataset<Row> targetDF = evidencesDS.join(highScoreDF, 
			 evidencesDS.col("RISK_INDICATOR_ID").equalTo(highScoreDF.col("RISK_INDICATOR_ID"))
			 .and(evidencesDS.col("RISK_SCORE").equalTo(highScoreDF.col("SCORE")))).drop(highScoreDF.col("RISK_INDICATOR_ID"));
	 
	 Dataset<Row> highScoreID = targetDF.groupBy("RISK_INDICATOR_ID").agg(functions.max("RISK_EVIDENCE_ID").as("ID"));
	 Dataset<Row> idHighScoreDS = highScoreID.join(targetDF, highScoreID.col("ID").equalTo(targetDF.col("RISK_EVIDENCE_ID")));
	 ListIterator<Row> recordRowHS = idHighScoreDS.select("RELATED_EVIDENCES","SCORE").collectAsList().listIterator();
	 
	 String ticker="";
		 
		 
	 while (recordRowHS.hasNext()) {
		 try {
			 Row record = recordRowHS.next();
			// A null RELATED_EVIDENCES makes getLong throw and the row is skipped; two indicators
			// with the same related evidence share one key, and the later put wins.
			String riskID = Long.toString(record.getLong(record.fieldIndex("RELATED_EVIDENCES")));
			Double riskScore = record.getDouble(record.fieldIndex("SCORE"));
			rIndScore.put(riskID, riskScore);
		 } catch(Exception e) {continue;}
	 }
	return rIndScore;
}

/**
 * Duplicates are kept; null or non-long IDs are skipped by the catch.
 */
private ArrayList<Long> extractAllEvidenceIDs(Dataset<Row> evidencesDS, SparkSession sSession) {
	ArrayList<Long> allEvidenceIDs = new ArrayList<Long>();
	ListIterator<Row> recordRowAE = evidencesDS.select("RISK_EVIDENCE_ID").collectAsList().listIterator();
	while (recordRowAE.hasNext()) {
		 try{	
		 Row record = recordRowAE.next();
		 Long rID = record.getLong(record.fieldIndex("RISK_EVIDENCE_ID"));
		allEvidenceIDs.add(rID);
		 } catch(Exception e) {continue;}
	 }
	return allEvidenceIDs;
}
private ArrayList<Long> extractAllPartyIDs(Dataset<Row> evidencesDS, SparkSession sSession) {
	ArrayList<Long> allPartyIDs = new ArrayList<Long>();
	// The max aggregate only exists to make groupBy return rows; the null-TRADER group (TRADER is
	// nullable in the filter schema) fails getLong and is skipped.
	ListIterator<Row> recordRowAE = evidencesDS.groupBy("TRADER").agg(functions.max("RISK_SCORE")).collectAsList().listIterator();
	while (recordRowAE.hasNext()) {
		 try{	
		 Row record = recordRowAE.next();
		 Long rID = record.getLong(record.fieldIndex("TRADER"));
		 allPartyIDs.add(rID);
		 } catch(Exception e) {continue;}
	 }
	return allPartyIDs;
}
/**
 * Copies the list into a primitive array: a null list gives null, an empty list gives length 0.
 */
private long[] getDistinctTradeIds(ArrayList<Long> traders) {
	long[] partyIds=null;
	if(traders!=null) {
		int traderCount = traders.size();
		partyIds = new long[traderCount];
		for (int i=0; i<traderCount; i++) {
			partyIds[i]=traders.get(i);
		}
	}
	return partyIds;
}
/**
 * Here RISK_INDICATOR_ID is read as a long, so a dataset holding it as a string produces no
 * entries, only a logged error per group.
 */
private HashMap<String, Double> getHighScoreEvidence(Dataset<Row> partyEvidenceDS, SparkSession sSession) {
	HashMap<String, Double> rIndScore = new HashMap<String, Double>();
	Dataset<Row> highScoreDF = partyEvidenceDS.groupBy("RISK_INDICATOR_ID").agg(functions.max("RISK_SCORE"));
	ListIterator<Row> recordRowAE = partyEvidenceDS.groupBy("RISK_INDICATOR_ID").agg(functions.max("RISK_SCORE").as("SCORE")).collectAsList().listIterator();
	while (recordRowAE.hasNext()) {
		 try{	
		 Row record = recordRowAE.next();
		 String rIndId = Long.toString(record.getLong(record.fieldIndex("RISK_INDICATOR_ID")));
		 Double rScore = record.getDouble(record.fieldIndex("SCORE"));
		 sifsLogger.info("Risk Indicator :"+rIndId+" Score :"+rScore);
		 rIndScore.put(rIndId, rScore);
		 } catch(Exception exception) {
			 sifsLogger.error(exception.getMessage());
			 continue;
		 }
	}
	return rIndScore;
}

/**
 * Returns the map's keys in HashMap iteration order, so the order of the lookup codes is not
 * fixed.
 */
private String[] getLookUpCodes(HashMap<String, String> riskIndicators) {
	String[] lookupCodes = new String[riskIndicators.size()];
	int i=0;
    for (String key : riskIndicators.keySet()) {
    	lookupCodes[i] = key;
        i++;
     }
	return lookupCodes;
}

/**
 * Builds a SQL-style quoted list, for example keys A and B give 'A','B' in iteration order. An
 * empty map returns null.
 */
public String getRiskIndicators(HashMap<String, String> indicators) {
	Map map = indicators;
    Iterator entries = map.entrySet().iterator();
    Map.Entry entry;
    String result = null;
    String key;
    while (entries.hasNext()) {
         entry = (Map.Entry) entries.next();
         key = (String)entry.getKey();
         if(result == null || result.length() == 0) {
                result = "'"+key+"'";
         }else {
                result = result + ",'" + key + "'";
         }
    }
    return result;
}

/**
 * True only when every ID marked mandatory (true) in the map, as a decimal string, is a key of
 * riskIndicators; optional IDs (false) need not be. An empty mandatory map passes; a null map on
 * either side fails.
 */
private boolean sendToInferenceEngine(HashMap<String, Double> riskIndicators, RiskModel riskModel) {
		Boolean result = false;
		HashMap<Long, Boolean> mandatoryRiskIndicator = riskModel.getMandatoryRiskId();
		if (mandatoryRiskIndicator != null && riskIndicators != null) {
			try {
				for (Map.Entry<Long, Boolean> entry : mandatoryRiskIndicator.entrySet()) {
					Long riskEvidenceId = entry.getKey();
					if(entry.getValue() && !riskIndicators.containsKey(riskEvidenceId.toString())) {
						return false;
					}
				}
				result = true;
			} catch(NullPointerException np) {
				result = false;
			}
		} else {
			return false;
		}
		return result;
	}

	/**
	 * Returns the first key met in the model's party indicator map, or null when the model is
	 * null, the map is empty, or reading it throws.
	 */
	private String getPartyIndicator(RiskModel model) {
	String partyRiskId=null;
	try {
		if (model!=null) {
			HashMap<String,String> partyRiskIds = model.getPartyRiskIndicator();
			for (Map.Entry<String, String> entry : partyRiskIds.entrySet()) {
				partyRiskId = entry.getKey();
				break;
			}
		}
	}catch(Exception ex) {
		InferenceException iExcep = new InferenceException();
		iExcep.ErrorCode = "INF000001";
		iExcep.ErrorMessage = "Party Risk Evidence Missing";
		iExcep.ErrorDescription = "Party Risk Evidence Missing";
	}
		return partyRiskId;
		
	}
	
	/**
	 * Drops evidence rows that fail the rule registered for their indicator; rows with no rule, or
	 * with an unknown operator, are kept. Spark evaluates lazily, so errors inside call surface
	 * when the result is used, not in this catch, which only returns null for failures while the
	 * plan is built.
	 */
	public Dataset<Row> filterDataBasedOnRule(RiskModel iRiskModel, Dataset<Row> evidenceDataSource) {
		Dataset<Row> resultDS=null;
		try {
			Dataset<Row>  riskEvidenceDataSource = evidenceDataSource.withColumn("FLAG",functions.lit(true));
			// Must list the evidence columns in their dataset order followed by FLAG, because rows
			// are rebuilt by position.
			StructType structType = new StructType();
		    structType = structType.add("RISK_EVIDENCE_ID", DataTypes.LongType, false);
		    structType = structType.add("RISK_INDICATOR_ID", DataTypes.StringType, false);
		    structType = structType.add("RISK_SCORE", DataTypes.DoubleType, false);
		    structType = structType.add("TICKER", DataTypes.StringType, false);
			structType = structType.add("TRADER", DataTypes.LongType, true);
			structType = structType.add("DATE_TIME", DataTypes.TimestampType, false);
			structType = structType.add("RISK_EVIDENCE_TYPE_ID", DataTypes.StringType, true);
			structType = structType.add("SIDE", DataTypes.StringType, false);
			structType = structType.add("RELATED_EVIDENCES", DataTypes.LongType, false);
			structType = structType.add("FLAG", DataTypes.BooleanType, false);
			
			ExpressionEncoder<Row> encoder = ExpressionEncoder.apply(structType);
			
			Dataset<Row> tempDS = riskEvidenceDataSource.map(new MapFunction<Row, Row>() {
				// The rule map is read once on the driver when the function is created, and is
				// sent to executors with it.
				private final HashMap<String, Rule> iRules = iRiskModel.getMetadata().getRuleMap();
				@Override
				public Row call(Row row) throws Exception {
					Row newRow = null;
					// Position 1 is assumed to hold RISK_INDICATOR_ID, the rule map key.
					String riskCode = row.getString(1);
					Rule iRule = iRules.get(riskCode);
					Boolean result = true;
					if (iRule != null) {
						String lHS = iRule.getlHS();
						String operator = iRule.getOperator();
						String rHS = iRule.getrHS();
						switch(operator.toUpperCase()) {
					    case "EQUAL_TO":
					        // Unlike executeRule, rHS is compared as a literal value and lHS is
					        // used as given, not uppercased; a null lHS value throws here, inside
					        // the Spark task.
					        if  (row.getString(row.fieldIndex(lHS)).equalsIgnoreCase(rHS) ) {
					        	result = true;
					        }else {
					        	result = false;
					        }
					        break;
					    case "NOT_EQUAL_TO":
					    	String lhsValue = row.getString(row.fieldIndex(lHS));
					    	if  (lhsValue == null || !lhsValue.equalsIgnoreCase(rHS)) {
					        	result = true;
					        }else {
					        	result = false;
					        }
					    	break;
					    default:
					    	sifsLogger.error("SIINF0101W-Invalid category tag");
						}
						
						if(!result) {
							// Only failing rows are rebuilt, with FLAG false; passing rows keep
							// the FLAG true added earlier.
							newRow = RowFactory.create(row.get(0), row.get(1), row.get(2), row.get(3), row.get(4), row.get(5), row.get(6), row.get(7), row.get(8), result);
						}else {
							newRow = row;
						}
					}else {
						newRow = row;
					}
				    return newRow;
				 }
				}, encoder);
			// Keeps only rows whose FLAG is still true.
			resultDS = tempDS.filter(functions.col("FLAG").equalTo(true));
		}catch(Exception exception) {
			exception.printStackTrace();
		}
		return resultDS;
		
		
	}
	
	
	/**
	 * Returns true at the first indicator-0 row whose lHS column satisfies the operator against
	 * the literal rHS. Example: lHS SIDE, rHS "sell", a row with SIDE "Sell" gives true under
	 * EQUAL_TO. A row that fails to compare is skipped, and an unknown operator leaves result
	 * false.
	 */
	public boolean executeModelRule(Rule iRule, Dataset<Row> dsRecordsWindow, SparkSession sSession){
		dsRecordsWindow.createOrReplaceTempView("DatasourceWindow");
		String[] indicators = iRule.getIndicators();
		Dataset<Row> dsRecordsBO = sSession.table("DatasourceWindow").filter(functions.col("RISK_INDICATOR_ID").equalTo(indicators[0])).select("RISK_INDICATOR_ID","SIDE");
		
		List<Row> rowsBO = dsRecordsBO.select("RISK_INDICATOR_ID","SIDE").collectAsList();
		ListIterator<Row> it1 = rowsBO.listIterator();
		Boolean result = false;
		String lHS = iRule.getlHS().toUpperCase();
		String rHS = iRule.getrHS().toUpperCase();
		String operator = iRule.getOperator();
		while (it1.hasNext()) {
			try {
				Row record = it1.next();
				switch(operator.toUpperCase()) {
				    case "EQUAL_TO":
				        if  (record.getString(record.fieldIndex(lHS)).equalsIgnoreCase(rHS) ) {
				        	result = true;
				        }
				        break;
				    case "NOT_EQUAL_TO":
				    	String lhsValue = record.getString(record.fieldIndex(lHS));
				    	if  (lhsValue == null || !lhsValue.equalsIgnoreCase(rHS)) {
				        	result = true;
				        }
				    	break;
				    default:
				    	sifsLogger.error("SIINF0101W-Invalid category tag");
				}
				if(!result) {
				continue;
			}
			else
				break;
		} catch (Exception e) {
			continue;
		}
		} 
		return result;
	}
	
}
