/*
 * Runs a batch of risk indicators over trade data on Spark and stores the evidence they produce.
 * main reads a properties file, fetches risk indicator definitions through RMSBridge, turns each
 * one into a RiskIndicatorConfig and sorts them with PriorityComparator. For each config that
 * matches the command-line filter, it loads the implementation class by reflection and calls
 * initialize, detectRisk and the two evidence getters in that order. Risk evidence goes through
 * persistRE or persistREForMultiLookups, which resolve party ids and store each record through
 * TradePersistence inside a lazy Spark map. persistTE stores the trade evidence and
 * persistEvidenceTradeRel stores the join between the two. defaultLookUpCodes and allRdClasses are
 * filled by main from the RMS response before the indicator loop and are read there on the driver.
 */
package com.ibm.sifs.trade.framework;

import com.ibm.sifs.trade.framework.helpers.SIFSHelper;
import com.ibm.sifs.trade.framework.persistence.TradePersistence;
import com.ibm.sifs.trade.framework.types.RMSRiskIndicatorResponse;
import com.ibm.sifs.trade.framework.types.RiskEvidence;
import com.ibm.sifs.trade.framework.types.TradeEvidence;
import com.ibm.sifs.trade.framework.utils.RMSBridge;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.spark.api.java.function.FlatMapFunction;
import org.apache.spark.api.java.function.ForeachFunction;
import org.apache.spark.api.java.function.MapFunction;
import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.catalyst.encoders.ExpressionEncoder;
import org.apache.spark.sql.catalyst.encoders.RowEncoder;
import org.apache.spark.sql.functions;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serializable because the anonymous Spark functions declared in the instance methods hold a
 * reference to the enclosing TradeAnalytics, and Spark serializes that reference along with each
 * function when shipping it to executors.
 */
public class TradeAnalytics implements Serializable {
	
	/**
	 * Static and transient, so it is never serialized with an instance; code running on executors
	 * reaches it through the class, and each JVM gets its own logger.
	 */
	final static transient Logger sifsLogger = LogManager.getLogger(TradeAnalytics.class);
	private static final long serialVersionUID = 4262746489728980066L;
	/**
	 * Maps an implementation class name to the default lookup codes shared by all of its
	 * default-type configs; main replaces it with the RMS response before any config is built.
	 */
	public static Map<String, ArrayList<String>> defaultLookUpCodes = new HashMap<String, ArrayList<String>>();
    public static HashSet<String> allLookUpCodes = new HashSet<>();
    /**
     * Holds each risk-detection class name reported by RMS; main seeds one false flag per entry so
     * that each class's default lookup codes are handed out only once.
     */
    public static HashSet<String> allRdClasses = new HashSet<>();
	
	// Persists RiskEvidence using the first lookup code
	public Dataset<RiskEvidence> persistRE(Dataset<RiskEvidence> riskEvidenceDS, SparkSession spark,List<String> lookups )
        {
            // Endpoint and token are read from the Spark configuration on the driver; the map
            // function below captures this map so each record can build its own TradePersistence
            // on the executor.
            Map<String, String> properties2 = new HashMap<String, String>();

            sifsLogger.debug("**Starting Risk Evidence");
            // A missing configuration key, an empty input (first() throws on an empty Dataset) or
            // a failed party lookup all land in the catch below, which returns null instead of a
            // Dataset.
            try {
                properties2.put("CreateEvidenceREST", spark.conf().get("CreateEvidenceREST"));
                properties2.put("jwtToken", spark.conf().get("jwtToken"));
                TradePersistence tradePersistence = new TradePersistence(spark);
                boolean partyIdsAvailable = false;
                boolean traderIdsAvailable = false;

                // check if getInvolvedParties of the first RiskEvidence is not null
                RiskEvidence firstRow = riskEvidenceDS.first();
                // Only the first record is inspected, so that one row decides for the whole
                // dataset whether the trader-to-party map is built.
                if (firstRow.getInvolvedParties() != null) {
                    partyIdsAvailable = true;
                }
                // check if TraderList is not null
                if (firstRow.getTraderId() != null) {
                    traderIdsAvailable = true;
                }

                // if only the trader list is available, the party ids are fetched once at the driver level
                Map<String, Long> partyTraderIds = null;
                // Example: a first row with involvedParties null and traderId [A, B] takes this
                // branch; a first row that already carries involvedParties skips it, which leaves
                // the map null for every record.
                if (!partyIdsAvailable && traderIdsAvailable) {
                    // Explodes every record's traderId list into one column and removes
                    // duplicates, so each trader id is looked up once no matter how many records
                    // name it.
                    Dataset<Row> partyTraderIdsDS = tradePersistence.getPartyIds(riskEvidenceDS.select(functions.explode(riskEvidenceDS.col("traderId"))).distinct());
                    partyTraderIds = new HashMap<String, Long>();
                    if (partyTraderIdsDS != null) {

                        //select the party_id and trader_id
                        List<Row> partyTraders = partyTraderIdsDS.select("party_id", "trader_id").collectAsList();
                        for (int i = 0; i < partyTraders.size(); i++) {
                            //insert the trader_id and party_id into the map
                            partyTraderIds.put(partyTraders.get(i).getString(1), partyTraders.get(i).getLong(0));
                        }
                    }
                }
                // This effectively final copy exists because the anonymous function below captures
                // it; it is null when the branch above was skipped.
                final Map<String, Long> partyTraderIdsMap = partyTraderIds;
                List<String> lookuplist = lookups;

                // Spark runs this map lazily, so nothing is persisted until an action consumes the
                // returned Dataset, and each recomputation calls persistRiskEvidence again.
                Dataset<RiskEvidence> RiskEvidenceDS = riskEvidenceDS.map(new MapFunction<RiskEvidence, RiskEvidence>() {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public RiskEvidence call(RiskEvidence re) throws Exception {
                        // Each record gets a new TradePersistence, built from the captured
                        // properties map rather than from the SparkSession.
                        TradePersistence tp = new TradePersistence(properties2);
                        // Each record receives only the first lookup code; an empty lookups list
                        // makes get(0) throw outside the inner catches, so the task fails when the
                        // Dataset is evaluated.
                        re.setCode(lookuplist.get(0));

                        //if involvedParties set earlier is null, then the if condition will be applied
                        if (re.getInvolvedParties() == null) {
                            Map<Long, String> involvedparties = new HashMap<Long, String>();
                            // if TraderId is not null, then gets the party id and sets the primary party id
                            if (re.getTraderId() != null) {
                                List<String> traders = re.getTraderId();
                                sifsLogger.debug("Traders " + traders.toString());
                                // Trader order decides roles. For traders [A, B, C] resolving to
                                // parties 1, 2 and 3, the map becomes {1: Primary, 2: Secondary,
                                // 3: Secondary} and partyId is 1. If two traders resolve to the
                                // same party, the later label replaces the earlier one.
                                for (int i = 0; i < traders.size(); i++) {
                                    try {
                                        // Unboxing a null Long throws when the trader is absent
                                        // from the map or the map was never built. The catch logs
                                        // it and leaves that trader out, so if the first trader
                                        // fails, no Primary party or partyId is set.
                                        long partyId = partyTraderIdsMap.get(traders.get(i));
                                        sifsLogger.debug("traderid " + traders.get(i) + "partyId :" + partyId);
                                        if (i == 0) {
                                            involvedparties.put(partyId, "Primary");
                                            re.setPartyId(partyId);
                                        } else {
                                            involvedparties.put(partyId, "Secondary");
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        sifsLogger.error("Error fetching partyId for trader " + traders.get(i) + " "
                                                + e.getMessage());
                                    }
                                }
                            }
                            re.setInvolvedParties(involvedparties);
                        } else //if re.getInvolvedParties is not null
                        {
                            //find the key of the Primary party and set it as PartyId
                            Iterator<Long> iterator = re.getInvolvedParties().keySet().iterator();
                            while (iterator.hasNext()) {
                                Long key = iterator.next();
                                if (re.getInvolvedParties().get(key).equals("Primary")) {
                                    re.setPartyId(key);
                                }
                            }
                        }

                        re.setEvidenceType("Trade");
                        try {
                            // Only the first returned id is kept on the record; any others are
                            // just logged.
                            long[] ids = tp.persistRiskEvidence(re);
                            sifsLogger.info("Persisted RisEvidence ");
                            if (ids.length > 0) {
                                for (int i = 0; i < ids.length; i++) {
                                    sifsLogger.info("RiskEvidence Id: " + ids[i]);
                                }
                                re.setId(ids[0]);
                            } else {
                                sifsLogger.error("Evidence persistence did not return any risk evidence ids");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            sifsLogger.error("Error while evidence persistence  " + e.getMessage());
                        }
                        return re;
                    }
                }, (Encoders.bean(RiskEvidence.class)));

                sifsLogger.debug("**Exiting Risk Evidence");
                return RiskEvidenceDS;
            } catch (Exception e) {
                sifsLogger.error("Error in peristRE, Risk Indicator will be null");
                sifsLogger.error("Risk Evidence Persistence  " + e.getMessage());
                e.printStackTrace();
                return null;
            }
    }

	// Persists one RiskEvidence per lookup code
	public Dataset<RiskEvidence> persistREForMultiLookups(Dataset<RiskEvidence> riskEvidenceDS, SparkSession spark,List<String> lookups ) {
		
			sifsLogger.debug("**Starting Risk Evidence MultiLookups");
			try{
				
				// Captures the configuration the same way persistRE does; both keys must be
				// present in the Spark configuration, or the catch below returns null.
				Map<String, String> properties2 = new HashMap<String, String>();
				
				properties2.put("CreateEvidenceREST",spark.conf().get("CreateEvidenceREST"));
				properties2.put("jwtToken", spark.conf().get("jwtToken"));

		TradePersistence tradePersistence = new TradePersistence(spark);
		boolean partyIdsAvailable = false;
		boolean traderIdsAvailable = false;

		// check if getInvolvedParties of the first RiskEvidence is not null
		RiskEvidence firstRow = riskEvidenceDS.first();
		if (firstRow.getInvolvedParties() != null) {
			partyIdsAvailable = true;
		}
		// check if TraderList is not null
		if (firstRow.getTraderId() != null) {
			traderIdsAvailable = true;
		}

		// if only the trader list is available, the party ids are fetched once at the driver level
		Map<String, Long> partyTraderIds = null;
		if (!partyIdsAvailable && traderIdsAvailable) {
                    // Queries each distinct trader id once; the collected rows become a
                    // driver-side map from trader id to party id.
                    Dataset<Row> partyTraderIdsDS = tradePersistence.getPartyIds(riskEvidenceDS.select(functions.explode(riskEvidenceDS.col("traderId"))).distinct());
                    partyTraderIds = new HashMap<String, Long>();
			if (partyTraderIdsDS != null) {

				//select the party_id and trader_id   
				List<Row> partyTraders = partyTraderIdsDS.select("party_id", "trader_id").collectAsList();
				for (int i = 0; i < partyTraders.size(); i++) {
					//insert the trader_id and party_id into the map
					partyTraderIds.put(partyTraders.get(i).getString(1), partyTraders.get(i).getLong(0));
				}
			}
                }
                // Null when the first row already had involved parties; any later record lacking
                // them then gets an empty party map, because every lookup below throws and is
                // caught.
                final Map<String, Long> partyTraderIdsMap = partyTraderIds;

                // The flatMap function captures this list; unlike persistRE, an empty list does
                // not throw here.
                final List<String> lookuplist = lookups;
                sifsLogger.debug("LookupCode for Multi" + lookuplist.toString()); 
              // gets different RiskEvidence instances for different LookupCodes
		//while it gets the TraderId at the executor level
                Dataset<RiskEvidence> RiskEvidenceDS = riskEvidenceDS.flatMap(new FlatMapFunction<RiskEvidence, RiskEvidence>() {
                    private static final long serialVersionUID = -8940709795225426457L;

                    @Override
                    public Iterator<RiskEvidence> call(RiskEvidence r) throws Exception {
                        // Each input record yields one output per lookup code whose evidence was
                        // persisted. An empty lookup list yields no rows.
                        List<RiskEvidence> test = new ArrayList<RiskEvidence>();

                        // One TradePersistence per input record, reused for all of that record's
                        // lookup-code copies.
                        TradePersistence tp = new TradePersistence(properties2);

                        //if InvolvedParties of RiskEvidence is null
                        if (r.getInvolvedParties() == null) {
                            Map<Long, String> involvedparties = new HashMap<Long, String>();
                            //if trader list is not null
                            if (r.getTraderId() != null) {
                                List<String> traders = r.getTraderId();
                                sifsLogger.debug("Traders " + traders.toString());
                                for (int i = 0; i < traders.size(); i++) {
                                    try {
                                        //get partyId from partyTraderIdsMap
                                        long partyId = partyTraderIdsMap.get(traders.get(i));
                                        sifsLogger.debug("traderid " + traders.get(i) + "partyId :" + partyId);
                                        //sets the first party as Primary and the rest as Secondary
                                        if (i == 0) {
                                            involvedparties.put(partyId, "Primary");
                                            r.setPartyId(partyId);
                                        } else {
                                            involvedparties.put(partyId, "Secondary");
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        sifsLogger.error("Error fetching partyId for trader " + traders.get(i) + " "
                                                + e.getMessage());
                                    }
                                }
                            }
                            r.setInvolvedParties(involvedparties);
                        } else {
                            //find the key of the Primary party and set it as PartyId
                            Iterator<Long> iterator = r.getInvolvedParties().keySet().iterator();
                            while (iterator.hasNext()) {
                                Long key = iterator.next();
                                if (r.getInvolvedParties().get(key).equals("Primary")) {
                                    r.setPartyId(key);
                                }
                            }
                        }

                        // Party resolution and the evidence type are done once on r before the
                        // loop, so every copy carries the same partyId and involvedParties.
                        r.setEvidenceType("Trade");

                        //for each Lookupcode in the Lookup code list, copies the evidence, persists it and sets the risk evidence id
                        for (String lookUp : lookuplist) {
                            // A fresh bean per lookup code, so each output row has its own code
                            // and id; the id is not taken from r but from the persistence result.
                            RiskEvidence re = new RiskEvidence();
                            re.setCode(lookUp);
                            re.setName(r.getName());
                            re.setDescription(r.getDescription());
                            re.setCategory(r.getCategory());
                            re.setSubCategory(r.getSubCategory());
                            re.setSource(r.getSource());
                            re.setSide(r.getSide());
                            re.setEvidenceType(r.getEvidenceType());
                            re.setCommId(r.getCommId());
                            re.setTickers(r.getTickers());
                            re.setScore(r.getScore());
                            re.setEvidenceTime(r.getEvidenceTime());
                            re.setTransactId(r.getTransactId());
                            re.setTraderId(r.getTraderId());
                            re.setInvolvedParties(r.getInvolvedParties());
                            re.setPartyId(r.getPartyId());
                            try {
                                sifsLogger.info("About to persist riskevidences");
                                // A copy reaches the output only when at least one id comes back,
                                // so a failed lookup code drops just that copy while the other
                                // codes still produce rows.
                                long[] ids = tp.persistRiskEvidence(re);
                                sifsLogger.debug("Persisted RISKEvidence ");
                                if (ids.length > 0) {
                                    for (int i = 0; i < ids.length; i++) {
                                        sifsLogger.debug("RiskEvidence Id: " + ids[i]);
                                    }
                                    re.setId(ids[0]);
                                    test.add(re);
                                } else {
                                    sifsLogger.error("Evidence persistence did not return any risk evidence ids");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                sifsLogger.error("Error while evidence persistence  " + e.getMessage());
                            }
                        }

                        return test.iterator();
                    }

                }, (Encoders.bean(RiskEvidence.class)));
                sifsLogger.debug("**Exiting Risk Evidence");
                return RiskEvidenceDS;
            } catch (Exception e) {
                sifsLogger.error("Error in multilookup method , Risk Evidence Persistence  " + e.getMessage());
                sifsLogger.error("persistREMultiLookup failed! risk indicator will be null!");
                e.printStackTrace();
                return null;
            }
    }
    
    // persists TradeEvidence
	public void persistTE(Dataset<TradeEvidence> TradeEvidenceDS, SparkSession spark) {
            // Uses the trade evidence Dataset's own session to build the persistence helper.
            TradePersistence tradePersistence = new TradePersistence(TradeEvidenceDS.sparkSession());
            // Any failure while building the encoder, mapping rows or writing is caught below and
            // only logged, so the caller cannot tell whether the write succeeded.
            try {
                // Rows are positional, so this schema must list the same fields, in the same order
                // and with the same types, as the values given to RowFactory.create below.
                ExpressionEncoder<Row> encoder = ExpressionEncoder.apply((TradePersistence.getTradeEvidenceSchema()));

                Dataset<Row> tradeEvidence = TradeEvidenceDS.map(new MapFunction<TradeEvidence, Row>() {
                    @Override
                    public Row call(TradeEvidence r) throws Exception {
                        // Volumes are cast to double to fit the schema, and dateTime becomes text
                        // with millisecond precision through a new SimpleDateFormat per row, so no
                        // formatter instance is shared between threads. The constant "US" fills
                        // the column after the buy price and the column after the sell price. A
                        // null dateTime makes format throw and fails the task.
                        return RowFactory.create(
                                r.getTradeEvidenceid(),
                                r.getType(),
                                r.getTicker(),
                                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(r.getDateTime()),
                                r.getTraderId(),
                                (double) r.getTradeVolume(),
                                r.getTradePrice(),
                                r.getCounterPartyName(),
                                (double) r.getBuyVolume(),
                                r.getBuyPrice(),
                                "US",
                                (double) r.getSellVolume(),
                                r.getSellPrice(),
                                "US");
                    }
                }, encoder);

                tradePersistence.persistTradeEvidence3(tradeEvidence);

                sifsLogger.info("TradeEvidence Persisted");
            } catch (Exception exc) {
                exc.printStackTrace();
                sifsLogger.error("error while persisting trade evidence" + exc.getMessage());
            }
            }
    
    
    // persists into evidence_trade_rel
    public void persistEvidenceTradeRel(Dataset<RiskEvidence> RE, Dataset<TradeEvidence> TE, SparkSession spark)	{
             // The join and select sit outside the try, so an error raised there, such as an
             // unresolved column, reaches the caller instead of being logged here.
             TradePersistence tradePersistence = new TradePersistence(TE.sparkSession());
             // An inner join on transactId pairs each trade evidence row with every risk evidence
             // row of the same transaction, and rows without a match on either side are dropped.
             // Example: one trade and three risk evidence rows from a default config with three
             // lookup codes give three relation rows.
             Dataset<Row> TEDataSet = TE.join(RE, RE.col("transactId").equalTo(TE.col("transactId")));	
             // Keeps the columns read by name below; id is the risk evidence id set during
             // persistence by persistRE or persistREForMultiLookups.
             TEDataSet = TEDataSet.select("tradeEvidenceId", "id", "type", "side", "dateTime");
             
             try{
            	 ExpressionEncoder<Row> encoder = ExpressionEncoder.apply(TradePersistence.getEvidenceTradeRelSchema()); 
            	 Dataset<Row> evidenceTradeRelDS = TEDataSet.map(new MapFunction<Row, Row>(){
             			@Override
             			public Row call(Row r)throws Exception{
						// The value order must match getEvidenceTradeRelSchema: risk evidence id,
						// trade evidence id, type, then the formatted time. dateTime must hold a
						// java.util.Date, or the cast throws and fails the task.
						return RowFactory.create(							
							r.getAs("id"),
							r.getAs("tradeEvidenceId"),
							r.getAs("type"),
							new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format((Date)r.getAs("dateTime"))
						);
			}
                 },encoder);   
            	// Failures in this write or in the mapping above are caught and only logged.
            	tradePersistence.persistEvidenceTradeRel2(evidenceTradeRelDS);         
            	sifsLogger.info("Evidence Trade Rel Persisted"); 
             }catch(Exception exc){
     			exc.printStackTrace();
                sifsLogger.error("error while persisting evidence_trade_rel "+exc.getMessage());
     		}
      }
    

	/**
	 * Entry point of the Spark job; any argument count other than four is logged and ends the run
	 * before anything else happens.
	 */
	public static void main(String[] args) throws InstantiationException, IllegalAccessException, ClassNotFoundException, NoSuchMethodException, SecurityException, IllegalArgumentException, InvocationTargetException {
		
		TradeAnalytics ta = new TradeAnalytics();
		if(args.length != 4) {
			sifsLogger.error("TradeFramework spark job needs 4 parameters to proceed!!");
			sifsLogger.info("usage: <sparkcmd> /home/sifsuser/lib/sifs.spark.properties all SPOO 2017-05-10@09:30:00.000");
			return;
		}
		
		// The arguments are the properties file path, the risk indicator filter ("all" or text
		// matched inside implementation class names), the model name ("all" or a single model) and
		// the analysis time written as date@time.
		String propertiesFileName = args[0].trim();
		String riskIndicatorParam = args[1].trim();
		String modelName = args[2].trim();
		// For an argument D@T, analysisDateTime becomes "D T" and is given to every config, while
		// analysisDate is D and scopes the trade data source; an argument without "@" yields the
		// whole string for both.
		String analysisDateTime = args[3].trim().replace("@", " ");
		String analysisDate = args[3].trim().split("@")[0];
		
		sifsLogger.info("Step 1. Get all published models");
		// The same map later configures the SparkSession; tradeBigDataType selects the instance
		// type for both the session and the data source.
		HashMap<String, String> allPropertiesMap = SIFSHelper.getSparkProperties(propertiesFileName);
		String sparkInstanceType = allPropertiesMap.get("tradeBigDataType");
		
		// Only the RMS host URL and token are passed to RMSBridge.
		HashMap<String, String> rmsPropertiesMap = new HashMap<String,String>();
		rmsPropertiesMap.put("rmsHostUrl", allPropertiesMap.get("rmsHostUrl"));
		rmsPropertiesMap.put("jwtToken", allPropertiesMap.get("jwtToken"));
		
		RMSRiskIndicatorResponse RIR;
		
		if(modelName.equals("all")) {
			RIR = RMSBridge.getAllRiskIndicators(rmsPropertiesMap);
		}else {
			RIR = RMSBridge.getRiskIndicatorsFor(modelName, rmsPropertiesMap);
		}
		
		// A null response ends the run before any Spark session is created.
		if (RIR == null) {
			sifsLogger.error("No trade risk indicators found for " + modelName);
			return;
		}
		// allModels maps a model name to its lookup codes, each with a config JSON that holds
		// implementationClass, type, priority and pairs.
		Map<String, Map<String, JSONObject>> allModels = RIR.getAllModels();
		TradeAnalytics.defaultLookUpCodes = RIR.getDefaultLookUpCodes();
                TradeAnalytics.allRdClasses = RIR.getAllRdClasses();
		
		Map<String, JSONObject> currentModel = new HashMap<String,JSONObject>();
		
		List<RiskIndicatorConfig> riskIndicators = new ArrayList<RiskIndicatorConfig>();
		
                sifsLogger.debug("\n allmodels.keySet:" +allModels.keySet());
                sifsLogger.debug("defaultKeyset" +defaultLookUpCodes.keySet().toString());
                for(String classname:defaultLookUpCodes.keySet()){
                sifsLogger.info("defaultLookupCodes for "  +classname +" are "+defaultLookUpCodes.get(classname).toString());
                }
		sifsLogger.info("Step 2. Iterate through each model and extract risk indicators");
                // Holds one flag per known class, starting false, recording whether that class's
                // default lookup codes have already been given to a config.
                Map<String,Boolean> flagMap = new HashMap<String,Boolean>();
                for(String rdClass : TradeAnalytics.allRdClasses) {
                        flagMap.put(rdClass, false);
                }
		for(String model:allModels.keySet()) {
			currentModel = allModels.get(model);
                        sifsLogger.info("currentModel" +currentModel.keySet());
			for(String lookUpCode:currentModel.keySet()) {
				JSONObject configJSON = currentModel.get(lookUpCode);
				// org.json's getString throws when the key is absent, and nothing in main catches
				// it, so a malformed config ends the job.
				String implementationClass = configJSON.getString("implementationClass");
				String configType = configJSON.getString("type");
                                List<String> lookupCode = new ArrayList<>();
				sifsLogger.info("class " +implementationClass);
                                // Example: if class C has default codes [L1, L2] and two
                                // default-type entries use C, the first becomes one config
                                // carrying [L1, L2] and the second is skipped. A non-default entry
                                // always becomes its own config holding only its own lookup code.
                                if(configType.equals("default") && defaultLookUpCodes.containsKey(implementationClass)) {
                                    sifsLogger.info("Original Lookup "+lookUpCode +" in present in default lookups "+defaultLookUpCodes.get(implementationClass));
                                        if (!flagMap.get(implementationClass)){
                                                ArrayList<String> modelLookups =  defaultLookUpCodes.get(implementationClass);
                                                for(String modelLookUp : modelLookups){
                                                    lookupCode.add(modelLookUp);
                                                }
                                                flagMap.put(implementationClass, true);
                                        }
                                    else{
                                        continue;
                                    }
                                }
                                else{
                                sifsLogger.info("Non default LookupCodes Added");
                                lookupCode.add(lookUpCode);
				}
                                RiskIndicatorConfig ric = new RiskIndicatorConfig();
				// pairs must be a JSON array of objects with name and value strings; each becomes
				// one config entry, and a repeated name keeps the last value.
				JSONArray pairs = (JSONArray) configJSON.get("pairs");
				String priority = configJSON.getString("priority");
				// The model lookup code is the text before the first colon, so "M:2" gives "M"; a
				// key without a colon is kept whole.
				String modelLookupCode = lookUpCode.split(":")[0];
				HashMap<String, String> config = new HashMap<String, String>();
				// Priority arrives as text; parseInt throws on non-numeric text, and since nothing
				// here catches it, the job ends.
				ric.setPriority(Integer.parseInt(priority));
				ric.setLookUpCode(lookupCode);
				ric.setModelLookupCode(modelLookupCode);
				ric.setImplClassName(implementationClass);
				ric.setConfigType(configType);
				for(int i=0;i<pairs.length();i++) {
					JSONObject property = pairs.getJSONObject(i);
					String propertyName = property.getString("name");
					String propertyValue = property.getString("value");
					sifsLogger.info("lookupcode:" +lookupCode +"implementationClass :" +implementationClass +" PropertyName "+ propertyName+" propertyValue "+ propertyValue);
					config.put(propertyName, propertyValue);
				}
				ric.setConfig(config);
				ric.setAnalysisDate(analysisDateTime);
				riskIndicators.add(ric);
				
			}
		}
		// The count includes configs that the filter will skip later; the list is then sorted with
		// PriorityComparator, which fixes the run order.
		sifsLogger.info("Step 2.1. Found " +riskIndicators.size() + " risk indicators to run");
		
		//sorting list of risk indicators to run based on priority
	
		Collections.sort(riskIndicators, new PriorityComparator());
		
		//Start prints code block
				riskIndicators.forEach((r) -> {
					// Debug output only: dumps each config's properties, lookup codes and
					// priority.
					for(String s : r.getConfig().keySet()) {
						sifsLogger.debug("key " +s + " value " +r.getConfig().get(s));
					}
					sifsLogger.debug(r.getLookUpCode() + " priority -> " +r.getPriority());
                                        sifsLogger.debug("LookupCodes"+r.getLookUpCode().toString());
				});
		//End prints code block
				
		sifsLogger.info(sparkInstanceType + " instance , Trade DataSource for date" + analysisDate);
		// The session is created only after every config has been built, from the full properties
		// map.
		SparkSession spark = JavaSparkSessionSingleton.getInstance(allPropertiesMap,sparkInstanceType);
		// A single data source for the analysis date is shared by every indicator run below.
		TradeDataSource tds = new TradeDataSource(spark,analysisDate,sparkInstanceType);
		
		List<Class<?>> classes = new ArrayList<>();
			
                
                sifsLogger.info("Step 3: Run each risk indicator by priority");
                sifsLogger.info("defaultLookUpCodesList :"+defaultLookUpCodes.keySet().toString());

	// Each indicator runs inside its own try, so a failure is logged and the loop moves on to the
	// next config.
	for(RiskIndicatorConfig rInd:riskIndicators)	{
		sifsLogger.info("Running risk indicator " +rInd.getLookUpCode() +" with impl class "+rInd.getImplClassName() +" has lookup codes "+rInd.getLookUpCode().toString()+" is of Default Type ?"+TradeAnalytics.defaultLookUpCodes.containsKey(rInd.getImplClassName()));
                // With "all" every config runs; otherwise any implementation class whose name
                // contains the parameter as a substring runs, so a short parameter can match
                // several classes.
                if(riskIndicatorParam.equals("all") || rInd.getImplClassName().contains(riskIndicatorParam)) {
                try {

                    sifsLogger.info("Executing " + rInd.getImplClassName());

                    // newInstance needs an accessible no-argument constructor, and getMethod finds
                    // only public methods with exactly these parameter types; a missing one throws
                    // NoSuchMethodException, which the general catch handles.
                    Class rdClass = Class.forName(rInd.getImplClassName());
                    Object rdClassObj = rdClass.newInstance();
                    Method detectRisk = rdClass.getMethod("detectRisk", TradeDataSource.class);
                    Method initializeRdClass = rdClass.getMethod("initialize", SparkSession.class, RiskIndicatorConfig.class);
                    Method getRE = rdClass.getMethod("getRiskEvidence");
                    Method getTE = rdClass.getMethod("getTradeEvidence");
                    sifsLogger.debug("Executing " + rInd.getImplClassName().split("\\.")[rInd.getImplClassName().split("\\.").length - 1] + "..");
                    // The calls follow a fixed order: initialize receives the session and this
                    // config, detectRisk then runs against the shared data source, and only after
                    // that are the evidence getters read.
                    initializeRdClass.invoke(rdClassObj, spark, rInd);
                    detectRisk.invoke(rdClassObj, tds);
                    Dataset<RiskEvidence> RiskDS = (Dataset<RiskEvidence>) getRE.invoke(rdClassObj);
                    List<String> lookups = rInd.getLookUpCode();
                    // Default-type configs may carry several lookup codes and take the
                    // multi-lookup path; the others carry one and use persistRE, which reads only
                    // the first code.
                    if(rInd.getConfigType().equals("default"))
                    {
                        RiskDS = ta.persistREForMultiLookups(RiskDS, spark, lookups);
                    } else {
                        RiskDS = ta.persistRE(RiskDS, spark, lookups);
                    }
                    sifsLogger.debug("RiskEvidence created");
                    // persists TradeEvidence and the evidence-trade relation
                    Dataset<TradeEvidence> TradeDS = (Dataset<TradeEvidence>) getTE.invoke(rdClassObj);
                    if(TradeDS != null)
                    {
                        ta.persistTE(TradeDS, spark);
                        // Marks both Datasets for caching, so the join below and any later action
                        // can reuse computed rows instead of rerunning the maps behind them,
                        // including the one that persists risk evidence.
                        TradeDS.persist();
                        RiskDS.persist();
                        sifsLogger.info("Persisted RiskEvidence for " + rInd.getImplClassName());
                        sifsLogger.info("TradeEvidence Extracted" + rInd.getImplClassName());
                        sifsLogger.debug("Persisted TradeEvidence for " + rInd.getImplClassName());
				      
                        ta.persistEvidenceTradeRel(RiskDS, TradeDS, spark);
                    }
                    else{
                        // With no trade evidence, this foreach is the action that runs the lazy
                        // risk evidence map, so the evidence gets persisted; the debug logging is
                        // incidental.
                        RiskDS.foreach((ForeachFunction<RiskEvidence> & Serializable)riskevidence-> sifsLogger.debug("ForEach Running!"+riskevidence.getCategory()+riskevidence.getCode()));
                        sifsLogger.info("tradeDS is empty for" +rInd.getImplClassName());
                    }
                } catch (ClassNotFoundException cnfe) {
                    cnfe.printStackTrace();
                    sifsLogger.error("Class \"" + rInd.getImplClassName() + "\" not found. Skipping..");
                } catch (Exception e) {
                    sifsLogger.error("Error while executing risk indicator ");
                    e.printStackTrace();
                }
            }
	}
      }
}
