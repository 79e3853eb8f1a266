/*
 * Spark driver that runs trade risk inference for one trading date. main parses the arguments, and
 * the constructor builds the SparkSession from the properties file. The analysis methods then get
 * risk models from RMSBridge or a JSON file and load each model's evidence through
 * TradePersistence. Most rename its columns to the upper-case layout with a SQL query over the
 * shared temp view riskevidence1, then pass the rows to the sliding-window or no-window analyser.
 * The static fields propertiesFilePath and slidingLenght carry state between main and the
 * instance, so when each is assigned relative to the constructor matters.
 */
package com.ibm.sifs.trade.inference;

import com.ibm.sifs.trade.framework.persistence.TradePersistence;
import com.ibm.sifs.trade.framework.types.RiskEvidence;
import com.ibm.sifs.trade.framework.types.RiskModel;
import com.ibm.sifs.trade.framework.utils.RMSBridge;
import com.ibm.sifs.trade.inference.utils.Functions;

import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.function.ForeachFunction;
import org.apache.spark.api.java.function.MapFunction;
import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.StructType;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serializable because the anonymous MapFunction classes created in the instance methods keep a
 * reference to this object, and Spark serializes those functions to ship them to executors.
 */
public class Inference implements Serializable {

	
	static final   transient Logger sifsLogger = LogManager.getLogger(Inference.class);
	SparkSession spark;
	/**
	 * Nine-column layout with the same names and order as the SELECT lists that feed the
	 * analysers.
	 */
	StructType schema;
	/**
	 * Source table for AnalyseRiskEvidence1, which registers it as the riskevidence1 view.
	 */
	Dataset<Row> df;
	/**
	 * Window size given to every RiskInferenceSlidingWindow; the constructor sets it to "6
	 * minutes" and main may overwrite it afterwards for the modelid request.
	 */
	static String slidingLenght ;
	Common cmnFns;
	/**
	 * Must be assigned before the constructor runs, because the constructor passes it to Common to
	 * load every property.
	 */
	static String propertiesFilePath;
	
	Inference()
	{

		// Every entry of the properties file becomes a Spark setting, with a null key or value
		// replaced by an empty string before it is set.
		SparkConf sConf = new SparkConf();
		
		cmnFns = new Common(propertiesFilePath);
	
		 HashMap<String,String> appProperties = cmnFns.getAllPropertiesMap();
		 Iterator<Map.Entry<String, String>> entries = appProperties.entrySet().iterator();
		    while (entries.hasNext()) {
		        Map.Entry<String, String> entry = entries.next();
		        String key = (entry.getKey() == null) ? "": entry.getKey();
		        String value = (entry.getValue() == null) ? "": entry.getValue() ;	        
		        sConf.set(key, value);
		        		       
		    }		
		 // getOrCreate returns the session already active in this JVM if there is one, instead of
		 // building a second one.
		 spark = SparkSession
				  .builder()
				  .appName("TradeInference")
				  .config(sConf)
				  .getOrCreate();
		
		
		
		  schema = new StructType()
				  .add("RISK_EVIDENCE_ID", "string")
				  .add("RISK_INDICATOR_ID", "string")
				  .add("RISK_SCORE", "decimal")
				  .add("TICKER", "string")
				  .add("TRADER", "string")
				  .add("DATE_TIME", "string")
				  .add("RISK_EVIDENCE_TYPE_ID", "string")
				  .add("SIDE", "string")
				  .add("RELATED_EVIDENCES", "string");
		
		  // main runs the constructor first and only then overwrites this for modelid, so the
		  // user's value is not reset to this default.
		  slidingLenght = "6 minutes";
	}
	/**
	 * Returns the map's keys in HashMap iteration order, which is not insertion order; an empty
	 * map gives an empty list.
	 */
	public ArrayList<String> getRiskIndicatorsList(HashMap<String,String> indicators)
	{
		Map map =  (Map) indicators;
		Iterator entries = map.entrySet().iterator();
		ArrayList<String> result = new ArrayList<String>();
	    while (entries.hasNext()) {
	        Map.Entry entry = (Map.Entry) entries.next();
	        String key = (String)entry.getKey();
	        result.add(key);
	       
	    }
	    return result;		
	}
	/**
	 * Same keys as an array, the form TradePersistence.getRiskEvidence takes; for a map with keys
	 * A and B it gives both codes in unspecified order.
	 */
	private String[] getAllRiskIndicators(HashMap<String,String> indicators)
	{
	String[] result = indicators.keySet().toArray(new String[0]);
	 
	 return result;
		
	}
	
	/**
	 * For each model RMSBridge returns for an empty lookup code, filters df to the model's
	 * indicator codes and runs the matching analyser. The string from cmnFns.getRiskIndicators is
	 * pasted straight into the IN clause, so it must already be valid SQL for an IN list. The
	 * first exception ends the loop and its message is returned instead of "Success".
	 */
	private String AnalyseRiskEvidence1() throws IOException
	{
		
		
		 HashMap<String,String> rmsProp = cmnFns.getRMSPropertiesMap();
		 for(Map.Entry<String, String> entry:  rmsProp.entrySet())
		 {
				sifsLogger.info("Key :" + entry.getKey() + "  Value :" + entry.getValue());  
		 }
		 ArrayList<RiskModel> rM = RMSBridge.getRiskModel("", rmsProp);
		 
		 for(int i =0;rM != null && i<rM.size();i++)
		 {
		 
		 RiskModel rMod = rM.get(i);
		 
		 HashMap<String,String> rind = rMod.getTradeRiskIndicator();
		 
		 String result = cmnFns.getRiskIndicators(rind);
		
		 String windowLength = null;
		 // The detection window only decides which analyser runs; the sliding analyser takes its
		 // size from slidingLenght, not from the model's metadata.
		 if( (rMod.getMetadata() != null) && (rMod.getMetadata().getDetectionWindow() != null))
		 windowLength = rMod.getMetadata().getDetectionWindow();
		 
		 	try{
		 			df.createOrReplaceTempView("riskevidence1");
		 			Dataset<Row> sqlResult = spark.sql("select RISK_EVIDENCE_ID,RISK_INDICATOR_ID,RISK_SCORE,TICKER,TRADER,DATE_TIME,RISK_EVIDENCE_TYPE_ID,SIDE,RELATED_EVIDENCES from riskevidence1 where RISK_INDICATOR_ID in(" + result + ")" );
			          
		 			if (windowLength != null){
			 			RiskInferenceSlidingWindow rISlidingWindow = new RiskInferenceSlidingWindow(slidingLenght);
			 			rISlidingWindow.AnalyseRisk(spark, sqlResult, rM.get(i));
			 		}
			 		else{
			 			RiskInferenceNoWindow rINoWindow = new RiskInferenceNoWindow();
			 			rINoWindow.AnalyseRisk(spark, sqlResult, rM.get(i));
			 		}
		  } catch(Exception e){
			  e.printStackTrace();
			  return e.getMessage();
		  }
		 }
		
		 
		 return "Success";
	}
	
	/**
	 * Expects five arguments: properties path, request type (allmodels or modelid), trading date
	 * as yyyy-MM-dd, model lookup code and sliding window. The last two are read only for modelid.
	 * A wrong count is logged but does not stop the run.
	 */
	public static void main(String[] args) throws Exception {
		if(args.length != 5){
			sifsLogger.error("TradeInference spark job needs 6 parameters to proceed!!");
			sifsLogger.info("usage: <sparkcmd> /home/sifsuser/lib/sifs.spark.properties modelid 2017-05-10 SPOO \"6 minutes\"" );
		}
		
		// Set before new Inference() below, since the constructor reads it.
		propertiesFilePath =  args[0].trim();
		
		String requestType = args[1].trim();
	 
		String AnalysisDate =  args[2].trim();
		String result = "";
		
		Inference tI = new Inference();
		
	    if(AnalysisDate!= null){
	    	
	    	String tradingDate = AnalysisDate;

	    	try{
	    		// A date that fails to parse throws ParseException, which the catch below logs
	    		// before ending main.
	    		if(!tI.validateTradingDate(tradingDate)){
	    			sifsLogger.error("Invalid Date Parameter");
	    		}
	    	}catch(ParseException e){
	    		e.printStackTrace();
	    		sifsLogger.error("Error Occurred - "+e.getMessage());
	    		return;
	    	}
	    	
	    	// The request type is matched case-insensitively, so "AllModels" and "MODELID" both
	    	// work.
	    	if(requestType.toLowerCase().equals("allmodels")){
	    		try {
					result = tI.AnalyseRiskEvidence(tradingDate);
				} catch (IOException e) {
					e.printStackTrace();  
				}
	    	}else if(requestType.toLowerCase().equals("modelid")){
	    		
	    		String ModelName =  args[3].trim();
	    		String modelLookupCode = ModelName;
	    	    String slidingWindowSize = null;
	    	    if(args[4]!= null) 
	    	    slidingWindowSize = args[4].trim();
	    	    // sliding window must look like "<1-60> minutes"
	    	    if(slidingWindowSize == null)
	    	    	throw new Exception("Please ender the sliding window");
	    	    // "6 minutes" splits into "6" and "minutes": two tokens, 6 lies in 1 to 60 and the
	    	    // unit contains "minutes", so it is accepted. "90 minutes" fails the range, and "6
	    	    // minutes" with two spaces gives three tokens. A non-numeric count makes parseInt
	    	    // throw NumberFormatException out of main.
	    	    String[] data = slidingWindowSize.split(" ");
	    	    if((data == null) || data.length != 2)
	    	    	throw new Exception("Please ender the sliding window in the format '6 minutes'");
	    	    int mins = Integer.parseInt(data[0]);
	    	    if( mins <= 0 || mins > 60)
	    	    	throw new Exception("Please ender the sliding window in the format '6 minutes'");
	    	    String units = data[1];
	    	    // contains rather than equals, so any unit text holding "minutes" in any letter
	    	    // case passes.
	    	    Boolean isValid = units.toLowerCase().contains("minutes"); 
	    	    if(!isValid)
	    	    	throw new Exception("Please ender the sliding window in the format '6 minutes'");
	    	    // Written after the constructor stored its default, so this is the value the
	    	    // sliding analyser receives.
	    	    slidingLenght = slidingWindowSize;
	    	    
	    		try {
					result = tI.AnalyseRiskEvidenceForModelId(tradingDate, modelLookupCode);
				} catch (Exception e) {
					e.printStackTrace();
					sifsLogger.error("Error Occurred - "+e.getMessage());
				}	    		
	    	}else{
	    		sifsLogger.error("Invalid Operation");
	    	}
	    	
	    }else{
	    	sifsLogger.error("Trading date missing in the input");
	    }
		
		// result stays empty when the analysis threw or the request type was not recognised.
		sifsLogger.debug("Status = "+result);
		
	}
	
	
	/**
	 * Non-lenient yyyy-MM-dd parse: "2017-05-10" passes, while "2017-02-30" or "2017-13-01" throws
	 * ParseException instead of rolling over to a later date. It returns false only for null
	 * input; a parse failure is rethrown, not turned into false.
	 */
	private boolean validateTradingDate(String inTradingDate) throws ParseException{
		
		boolean result = false;
		
		if (inTradingDate!= null) {
			SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			
			sDateFormat.setLenient(false);
			try{
				sDateFormat.parse(inTradingDate);
				result = true;
			}catch(ParseException e){
				throw e;
			}
		} 

		return result;
	}
	
	/**
	 * Reads a multi-line JSON document, explodes its risk_models array into one row per model,
	 * turns each back into JSON text and builds a RiskModel from it with RiskModelConfig.
	 * show(false) is the action that makes Spark run the map; the models are only printed and
	 * "Success" is returned.
	 */
	public String getModels() throws IOException
	{
		
		
		String jsonFilePath = "file:///home/sifsuser/data/RiskModel1.json";
		
		Dataset<Row> ds = spark.read().option("multiLine", true).json(jsonFilePath);
		
		Dataset<Row> dss = ds.select(new Column[] {functions.explode(functions.col("risk_models")).as("model")}).select(new Column[] {functions.to_json(functions.col("model")).as("models")}); 
		
		
		RiskModelConfig rmConfig = new RiskModelConfig();
		
		Dataset<RiskModel> evidenceSet = dss.map(new MapFunction<Row, RiskModel>() { 
			@Override
			public RiskModel call(Row row) throws Exception {
				
				  String rModelStr = row.getString(0);
				  sifsLogger.debug("Model Details :" + rModelStr);
				  JSONObject jobj = new JSONObject(rModelStr);
				  
				  RiskModel rModel = rmConfig.extractRiskModel(jobj);
				  return rModel;
			}
		}, Encoders.bean(RiskModel.class) );
		
		evidenceSet.show(false);
		
		String riskModelStr = "";
	
		return "Success";
	}
	
	/**
	 * Reads the file in Spark's default one-JSON-object-per-line format, so each line is one row;
	 * each row is turned back into JSON text and converted to a RiskModel. count() is the action
	 * that forces the lazy map to run, so conversion errors surface there.
	 */
	public String processRiskModels() throws IOException
	{
		
		
		String jsonFilePath = "file:///home/sifsuser/data/RiskModel2.json";
		
		Dataset<Row> ds = spark
			    .read()
			    .json(jsonFilePath);
		ds.show(false);;
		ds.printSchema();
		
		
		
		RiskModelConfig rmConfig = new RiskModelConfig();
		
		Dataset<RiskModel> evidenceSet = ds.toJSON().map(new MapFunction<String, RiskModel>() { 
			@Override
			public RiskModel call(String row) throws Exception {
				
				  String rModelStr = row.toString();
				  sifsLogger.debug("Model Details :" + rModelStr);
				  JSONObject jobj = new JSONObject(rModelStr);
				  
				  RiskModel rModel = rmConfig.extractRiskModel(jobj);
				  
				  return rModel;
			}
		}, Encoders.bean(RiskModel.class) );
		evidenceSet.count();
	
		return "Success";
	}
	
	/**
	 * Reads the risk model file on the driver and splits its risk_models array into one JSON
	 * string per model. Spark converts these to RiskModel beans, which are collected back to the
	 * driver and analysed one by one for the trading date. Unlike the other analysis methods, a
	 * failing model is only printed and the loop moves on to the next, and the method still
	 * returns "Success".
	 */
	public String executeRisModels(String tradingDate) throws IOException{
		String riskModelStr = "";
		riskModelStr = Functions.convertJSONFileToString("/home/sifsuser/data/RiskModel1.json");
		
		JSONObject jobj = new JSONObject(riskModelStr);
		
		// An absent risk_models key makes getJSONArray throw JSONException out of this method.
		JSONArray jRModels = new JSONArray(jobj.getJSONArray("risk_models").toString());
		
		List<String> rModel = new ArrayList<String>();
		
		for(int i = 0; i < jRModels.length();i++){
			JSONObject jRModel = jRModels.getJSONObject(i);
			rModel.add(jRModel.toString());
		}
		
		sifsLogger.debug("No of risk models :" + rModel.size());
		
		Dataset<String> models = spark.createDataset(rModel, Encoders.STRING());
		
		RiskModelConfig rmConfig = new RiskModelConfig();
		String tradeDate = tradingDate;
		
		// rmConfig is captured by the closure and travels with it to the executors.
		Dataset<RiskModel> evidenceSet = models.map(new MapFunction<String, RiskModel>() { 
			@Override
			public RiskModel call(String row) throws Exception {
				
				  String rModelStr = row.toString();
				  JSONObject jobj = new JSONObject(rModelStr);
				  RiskModel rModel = rmConfig.extractRiskModel(jobj);
				  return rModel;
			}
		}, Encoders.bean(RiskModel.class) );
		
		// One persistence object serves every model in the loop.
		TradePersistence dbFns = new TradePersistence(spark);
		
		// collectAsList brings all converted models to the driver, because the per-model analysis
		// below starts its own Spark jobs.
		for (RiskModel rMod : evidenceSet.collectAsList()) {
				
				if(rMod!= null){
					 
					 HashMap<String,String> rind = rMod.getTradeRiskIndicator();
					 String[] result = getAllRiskIndicators(rind);
					 String windowLength = null;
					 	if( (rMod.getMetadata() != null) && (rMod.getMetadata().getDetectionWindow() != null))
							 windowLength = rMod.getMetadata().getDetectionWindow();
							 	try{
							 		
							 		sifsLogger.debug("record count :" + result.length);
							 		sifsLogger.debug("trading date :" + tradeDate);
							 		
							 		// Evidence is requested for this model's indicator codes and
							 		// the given trading date.
							 		Dataset<RiskEvidence> sqlResult = dbFns.getRiskEvidence(result, tradeDate);
								 	
								 	// Every model reuses this view name and replaces the view on
								 	// each pass, so the query below is built right after the view
								 	// is registered.
								 	sqlResult.createOrReplaceTempView("riskevidence1");
								 	
								 	// Renames the bean fields to the upper-case columns the
								 	// analysers read; for example score becomes RISK_SCORE and
								 	// partyId becomes TRADER.
								 	Dataset<Row> riskEvidenceData = spark.sql("select id as RISK_EVIDENCE_ID, code as RISK_INDICATOR_ID, score as RISK_SCORE, tickers as TICKER, partyId as TRADER, evidenceTime as DATE_TIME, evidenceType as RISK_EVIDENCE_TYPE_ID, side as SIDE, transactId as RELATED_EVIDENCES from riskevidence1");
								 	
								 		if (windowLength != null){
								 			RiskInferenceSlidingWindow rISlidingWindow = new RiskInferenceSlidingWindow(slidingLenght);
								 			rISlidingWindow.AnalyseRisk(spark, riskEvidenceData, rMod);
								 		}
								 		else{
								 			RiskInferenceNoWindow rINoWindow = new RiskInferenceNoWindow();
								 			rINoWindow.AnalyseRisk(spark, riskEvidenceData, rMod);
								 		}
							  } catch(Exception e){
								  e.printStackTrace();
							  }				
				}
		}
		return "Success";
	}

	/**
	 * Analyses every model RMSBridge returns, for the trading date. The first model whose analysis
	 * throws ends the loop and its message is returned, so later models are not analysed in that
	 * run.
	 */
	private String AnalyseRiskEvidence(String tradingDate) throws IOException
	{
		
		
		HashMap<String,String> rmsProp = cmnFns.getRMSPropertiesMap();
		 for(Map.Entry<String, String> entry:  rmsProp.entrySet())
		 {
				sifsLogger.info("Key :" + entry.getKey() + "  Value :" + entry.getValue());  
		 }
		 ArrayList<RiskModel> rM = RMSBridge.getAllRiskModels(rmsProp);
		 
		 String tradeDate = tradingDate;
		 
		 for(int i =0;i<rM.size();i++)
		 {
		 
			 RiskModel rMod = rM.get(i);
			 HashMap<String,String> rind = rMod.getTradeRiskIndicator();
			 
			 String[] result = getAllRiskIndicators(rind);
			 String windowLength = null;
			 if( (rMod.getMetadata() != null) && (rMod.getMetadata().getDetectionWindow() != null))
				 windowLength = rMod.getMetadata().getDetectionWindow();
			 
				 	try{
				 		
				 		TradePersistence dbFns = new TradePersistence(spark);
				 		
				 		Dataset<RiskEvidence> sqlResult = dbFns.getRiskEvidence(result, tradeDate);
					 	
					 	sqlResult.createOrReplaceTempView("riskevidence1");
					 	
					 	Dataset<Row> riskEvidenceData = spark.sql("select id as RISK_EVIDENCE_ID, code as RISK_INDICATOR_ID, score as RISK_SCORE, tickers as TICKER, partyId as TRADER, evidenceTime as DATE_TIME, evidenceType as RISK_EVIDENCE_TYPE_ID, side as SIDE, transactId as RELATED_EVIDENCES from riskevidence1");
					 	
					 		if (windowLength != null){
					 			RiskInferenceSlidingWindow rISlidingWindow = new RiskInferenceSlidingWindow(slidingLenght);
					 			rISlidingWindow.AnalyseRisk(spark, riskEvidenceData, rM.get(i));
					 		}
					 		else{
					 			RiskInferenceNoWindow rINoWindow = new RiskInferenceNoWindow();
					 			rINoWindow.AnalyseRisk(spark, riskEvidenceData, rM.get(i));
					 		}
				  } catch(Exception e){
					  e.printStackTrace();
					  return e.getMessage();
				  }
		 }
		
		 
		 return "Success";
	}
	
	/**
	 * Same flow as AnalyseRiskEvidence, but only for the models matching modelLookupCode. main
	 * calls it for the modelid request after slidingLenght has been set.
	 */
	private String AnalyseRiskEvidenceForModelId(String tradingDate, String modelLookupCode) throws IOException
	{
	

		 HashMap<String,String> rmsProp = cmnFns.getRMSPropertiesMap();
		 for(Map.Entry<String, String> entry:  rmsProp.entrySet())
		 {
				sifsLogger.info("Key :" + entry.getKey() + "  Value :" + entry.getValue());  
		 }
		 // A null result skips the loop, and the method returns "Success" without analysing
		 // anything.
		 ArrayList<RiskModel> rM =  RMSBridge.getRiskModel(modelLookupCode, rmsProp);
		 
		 String tradeDate = tradingDate;
		 
		 for(int i =0;rM != null && i<rM.size();i++)
		 {
		 
			 RiskModel rMod = rM.get(i);
			 HashMap<String,String> rind = rMod.getTradeRiskIndicator();
			 
			 String[] result = getAllRiskIndicators(rind);
			 String windowLength = null;
			 if( (rMod.getMetadata() != null) && (rMod.getMetadata().getDetectionWindow() != null))
				 windowLength = rMod.getMetadata().getDetectionWindow();
			 
				 	try{
				 		
				 		TradePersistence dbFns = new TradePersistence(spark);
				 		
				 		Dataset<RiskEvidence> sqlResult = dbFns.getRiskEvidence(result, tradeDate);
					 	
					 	sqlResult.createOrReplaceTempView("riskevidence1");
					 	
					 	Dataset<Row> riskEvidenceData = spark.sql("select id as RISK_EVIDENCE_ID, code as RISK_INDICATOR_ID, score as RISK_SCORE, tickers as TICKER, partyId as TRADER, evidenceTime as DATE_TIME, evidenceType as RISK_EVIDENCE_TYPE_ID, side as SIDE, transactId as RELATED_EVIDENCES from riskevidence1");
					 	
					 		if (windowLength != null){
					 			RiskInferenceSlidingWindow rISlidingWindow = new RiskInferenceSlidingWindow(slidingLenght);
					 			rISlidingWindow.AnalyseRisk(spark, riskEvidenceData, rM.get(i));
					 		}
					 		else{
					 			RiskInferenceNoWindow rINoWindow = new RiskInferenceNoWindow();
					 			rINoWindow.AnalyseRisk(spark, riskEvidenceData, rM.get(i));
					 		}
				  } catch(Exception e){
					  e.printStackTrace();
					  return e.getMessage();
				  }
		 }
		
		 
		 return "Success";
	}
}
