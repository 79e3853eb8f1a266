/*
 * Gives Spark jobs read and write access to surveillance data and to the alert REST services.
 * Reader methods load risk evidence, trade, party, alert and model rows from the database at
 * db2jdbcurl over Spark JDBC and return them as Datasets. Writer methods append trade, market,
 * quote, FX and relation rows to tables, several of them first removing rows already stored for
 * the same date. REST methods build JSON payloads that create evidence, create alerts or update
 * alerts through SIFSRestClient POST calls. The SparkSession constructor fills both the JDBC write
 * credentials and the map of REST URLs, token and connection keys that these methods share. JDBC
 * reads are lazy, so a query runs only when an action such as first, count, show or collect is
 * applied.
 */
package com.ibm.sifs.trade.framework.persistence;

import com.ibm.sifs.services.client.SIFSRestClient;
import com.ibm.sifs.trade.framework.types.RiskEvidence;
import com.ibm.sifs.trade.framework.types.TradeEvidence;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.spark.api.java.function.MapFunction;
import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serializable because the anonymous MapFunction classes in the evidence readers are declared in
 * instance methods and keep a reference to this object, so Spark ships the instance along with the
 * function.
 */
public class TradePersistence implements Serializable{
	private static final long serialVersionUID = 1L;
	/**
	 * Used for every JDBC read, temp view and spark.sql call; it stays null after the map
	 * constructor, so those methods need the SparkSession constructor.
	 */
	SparkSession spark = null;
	static String TICKER_VAR = "$Ticker";
    /**
     * JDBC user and password for every append write; only the SparkSession constructor fills it.
     */
    Properties connectionProperties = null;
    /**
     * Static, so it is not part of the serialized state and each JVM creates its own logger.
     */
    static final transient Logger sifsLogger = LogManager.getLogger(TradePersistence.class);

	/**
	 * Keys read here are CreateEvidenceREST, CreateAlertREST, UpdateAlertREST, jwtToken, user,
	 * password and db2jdbcurl, plus inferenceREST when the map constructor supplies it.
	 */
	Map<String, String> properties = null;
	/**
	 * Prefix of the info line logged after each create-alert call, followed by the alert type.
	 */
	private static final String LOG_ALERT_CODE = "INFJ0001I ";
	/**
	 * Reads everything from the session's runtime config, where get(key) throws when the key is
	 * unset. The two credential lookups just below are outside any try, so a missing db2user or
	 * db2password makes construction fail. Each later key sits in its own try, so a missing URL or
	 * token only logs and leaves that key absent from the map.
	 */
	public TradePersistence(SparkSession spark) {
		this.spark = spark;
		
		this.connectionProperties = new Properties();
		connectionProperties.put("user", spark.conf().get("db2user"));
		connectionProperties.put("password", spark.conf().get("db2password"));
		
		properties = new HashMap<String, String>();
		try{
			properties.put("CreateEvidenceREST", spark.conf().get("CreateEvidenceREST"));
		}
		catch (Exception e){
			sifsLogger.warn("CreateEvidenceREST URL was not set "+ e.getMessage());
		}
		try{
			properties.put("jwtToken", spark.conf().get("jwtToken"));
		}
		catch (Exception e){
      sifsLogger.error("jwtToken was not set "+ e.getMessage());
		}
		try{
			properties.put("CreateAlertREST", spark.conf().get("CreateAlertREST"));
		}
		catch (Exception e){
			sifsLogger.warn("CreateAlertREST URL was not set "+ e.getMessage());
		}
		try{
			properties.put("UpdateAlertREST", spark.conf().get("UpdateAlertREST"));
		}
		catch (Exception e){
			sifsLogger.warn("UpdateAlertREST URL was not set "+ e.getMessage());
		}
		// user and password are copied again under the map keys that the map-based readers such as
		// getTradeRiskEvidence use; they are put before db2jdbcurl, so they are kept even when the
		// URL is missing.
		try{
			properties.put("user", spark.conf().get("db2user"));
			properties.put("password", spark.conf().get("db2password"));
			properties.put("db2jdbcurl", spark.conf().get("db2jdbcurl"));
		}
		catch (Exception e){
			sifsLogger.warn("user/password/db2jdbcurl URL was not set "+ e.getMessage());
		}
	}
	
	/**
	 * Sets only the map, leaving spark and connectionProperties null. Without a session only
	 * createAlert, updateAlert, invokeInference and the two persistRiskEvidence overloads can
	 * work, and persistRiskEvidence(String) still needs the session whenever a party is given by
	 * traderId.
	 */
	public TradePersistence(Map<String, String> properties) {
		this.properties = properties;
		
	}

	/**
	 * Returns the indicator id for a model lookup code. first() throws when no row matches and
	 * uses only the first row when several do, and getLong expects the id column to come back as a
	 * BIGINT.
	 */
	public long getRiskIndicatorId(String RILookupCode){
		String dbtable ="(Select risk_indicator_id as id from sifs.risk_indicator_master where model_lookup_code='"+RILookupCode+"')";
		Dataset<Row> jdbcDF = spark.read()
				  .format("jdbc")
				  .option("url", spark.conf().get("db2jdbcurl"))
				  .option("dbtable", dbtable)
				  .option("user", spark.conf().get("db2user"))
				  .option("password", spark.conf().get("db2password"))
				  .load(); 
		return jdbcDF.first().getLong(0);
	}
	/**
	 * Returns the tickers linked to one evidence id as a single column named t, one row per
	 * ticker.
	 */
	public Dataset<Row> getTickers(long evidenceId){
		String dbtable ="(Select ticker as t from sifs.evidence_ticker_rel where risk_evidence_id="+evidenceId+")";
		Dataset<Row> jdbcDF = spark.read()
				  .format("jdbc")
				  .option("url", spark.conf().get("db2jdbcurl"))
				  .option("dbtable", dbtable)
				  .option("user", spark.conf().get("db2user"))
				  .option("password", spark.conf().get("db2password"))
				  .load(); 
		return jdbcDF;
	}
	/**
	 * Loads the party's evidence for the given indicator ids dated from evidenceDate back three
	 * days, then maps each row positionally to a RiskEvidence bean.
	 */
	public Dataset<RiskEvidence> get3DaysOfRiskEvidences(String [] riskIndicatorIDs, String evidenceDate, long partyId) {
		// Builds a plain comma list, e.g. {"4","9","12"} gives 4,9,12. The last id is added
		// without a trailing comma, and an empty array leaves the string empty.
		String riskIndicatorIDCSV = "";
		for(int k=0;k<riskIndicatorIDs.length-1;k++)
			riskIndicatorIDCSV += riskIndicatorIDs[k]+",";
		if(riskIndicatorIDs.length>0)
			riskIndicatorIDCSV += riskIndicatorIDs[riskIndicatorIDs.length-1];
		
		// The day difference keeps evidenceDate and the three days before it. With evidenceDate as
		// day D, evidence on D-3 gives 3 and is kept, D-4 gives 4 and is dropped, and rows after D
		// give a negative value and are dropped.
		String dbtable ="(select * from sifs.risk_evidence where (days('"+evidenceDate+"') - days(date(date_time))) between  0 and 3 AND RISK_INDICATOR_ID in ("+riskIndicatorIDCSV+") and party_id="+partyId+")";
		 sifsLogger.debug(dbtable);
		Dataset<Row> riskEvidences = spark.read()
				  .format("jdbc")
				  .option("url", spark.conf().get("db2jdbcurl"))
				  .option("dbtable", dbtable)
				  .option("user", spark.conf().get("db2user"))
				  .option("password", spark.conf().get("db2password"))
				  .load(); 
 
		// Reads by position from select *, so the mapping follows the risk_evidence column order:
		// 0 evidence id, 1 indicator id (stored as text in code), 2 score, 3 timestamp, 5 party
		// id, 7 communication id.
		Dataset<RiskEvidence> evidenceSet = riskEvidences.map(new MapFunction<Row, RiskEvidence>() {
			@Override
			public RiskEvidence call(Row row) throws Exception {
				RiskEvidence re=new RiskEvidence();
				re.setPartyId(row.getLong(5));
				re.setId(row.getLong(0));
				re.setCode(new Long(row.getLong(1)).toString());
				re.setScore(row.getDouble(2));
				re.setEvidenceTime(row.getTimestamp(3));
				re.setCommId(row.getString(7));
				return re;
			}
		}, Encoders.bean(RiskEvidence.class)); 
		return evidenceSet;
	}
	/**
	 * Loads one day of evidence joined with its tickers, for indicators given as
	 * lookup-code:indicator-id strings. An evidence with several tickers appears once per ticker.
	 */
	public Dataset<RiskEvidence> getRiskEvidence(String [] riskIndicatorIDs, String evidenceDate) {

		// Gives a quoted list such as 'M1:4','M1:9', which matches the CONCAT of
		// MODEL_LOOKUP_CODE, a colon and RISK_INDICATOR_ID in the query below.
		String riskIndicatorIDCSV = extractRiskIndicatorAsString(riskIndicatorIDs);
		sifsLogger.debug("Risk indicators to be fetched from db:"+riskIndicatorIDCSV);
		String dbtable ="(select e.RISK_EVIDENCE_ID,RISK_INDICATOR_ID,DATE_TIME,PARTY_ID,RISK_SCORE,TICKER,TRADE_SIDE, RISK_EVIDENCE_TYPE_ID, MODEL_LOOKUP_CODE from sifs.risk_evidence e , sifs.evidence_ticker_rel et where date(date_time)=date('"+evidenceDate+"') AND CONCAT(CONCAT(MODEL_LOOKUP_CODE,':'),RISK_INDICATOR_ID) in (" + riskIndicatorIDCSV +") and e.risk_evidence_id=et.risk_evidence_id)t";
		sifsLogger.debug(dbtable);
		Dataset<Row> riskEvidences = spark.read()
				  .format("jdbc")
				  .option("url", spark.conf().get("db2jdbcurl"))
				  .option("dbtable", dbtable)
				  .option("user", spark.conf().get("db2user"))
				  .option("password", spark.conf().get("db2password"))
				  .load(); 
         // Positions follow the explicit select list: 0 evidence id, 1 indicator id, 2 date_time,
         // 3 party id, 4 score, 5 ticker, 6 trade side, 8 lookup code. Position 7 is not mapped.
         Dataset<RiskEvidence> evidenceSet = riskEvidences.map(new MapFunction<Row, RiskEvidence>() {
			@Override
			public RiskEvidence call(Row row) throws Exception {
				RiskEvidence re=new RiskEvidence();
				// getLong throws on a null value, so a missing party id is stored as 0.
				if(row.get(3)!=null)
					re.setPartyId(row.getLong(3));
				else re.setPartyId(0L);
				re.setId(row.getLong(0));
				// Rebuilds the same lookup-code:indicator-id form used in the filter; e.g. lookup
				// code M1 with indicator 4 gives M1:4, which persistRiskEvidence(RiskEvidence)
				// later splits on the colon.
				re.setCode(row.getString(8)+":"+(new Long(row.getLong(1)).toString()));
				re.setScore(row.getDouble(4));
				re.setEvidenceTime(row.getTimestamp(2));
				re.setSide(row.getString(6));
				re.setTickers(row.getString(5));
				re.setTransactId(row.getLong(1));
				return re;
			}
		}, Encoders.bean(RiskEvidence.class)); 
         // show(false) is an action. It runs the JDBC query here and prints up to 20 untruncated
         // rows to stdout, and since the Dataset is not cached, the query runs again when the
         // caller uses it.
         evidenceSet.show(false);
         return evidenceSet;
	}
	
	/**
	 * Same one-day evidence and ticker join, but with plain numeric indicator ids and untyped
	 * rows; the URL and credentials come from the properties map.
	 */
	public Dataset<Row> getTradeRiskEvidence(String [] riskIndicatorIDs, String evidenceDate) {
		String riskIndicatorIDCSV = "";
		for(int k=0;k<riskIndicatorIDs.length-1;k++)
			riskIndicatorIDCSV += riskIndicatorIDs[k]+",";
		if(riskIndicatorIDs.length>0)
			riskIndicatorIDCSV += riskIndicatorIDs[riskIndicatorIDs.length-1];
		
		// The date is compared with a bare string literal, so evidenceDate must already be text
		// the database accepts as a date.
		String dbtable ="(select e.RISK_EVIDENCE_ID,RISK_INDICATOR_ID,DATE_TIME,PARTY_ID,RISK_SCORE,TICKER from sifs.risk_evidence e , sifs.evidence_ticker_rel et where date(date_time)='"+evidenceDate+"' AND RISK_INDICATOR_ID in ("+riskIndicatorIDCSV+") and e.risk_evidence_id=et.risk_evidence_id)";

		sifsLogger.debug(dbtable);
		Dataset<Row> riskEvidences = spark.read()
				  .format("jdbc")
				  .option("url", properties.get("db2jdbcurl"))
				  .option("dbtable", dbtable)
				  .option("user", properties.get("user"))
				  .option("password", properties.get("password"))
				  .load(); 

         
		return riskEvidences;
	}
	
	/**
	 * Reads evidence joined with tickers over a look-back window of maxThreshold days ending on
	 * evidenceDate, limited to the given model lookup codes and party ids.
	 */
	public Dataset<Row> getCommRiskEvidences(String [] riskIndicatorCodes, String evidenceDate, String maxThreshold, long [] partyIds) {
		String riskIndicatorCodeCSV = "";
		String PartyIdsCodeCSV = "";
		// Both lists are quoted, so party ids go into the IN list as strings; e.g. {11, 12} gives
		// '11','12'. Empty arrays leave the list empty.
		for(int k=0;k<riskIndicatorCodes.length-1;k++)
			riskIndicatorCodeCSV += "'"+riskIndicatorCodes[k]+"',";
		for(int k=0;k<partyIds.length-1;k++)
			PartyIdsCodeCSV += "'"+partyIds[k]+"',";
		
		if(riskIndicatorCodes.length>0)
			riskIndicatorCodeCSV += "'"+riskIndicatorCodes[riskIndicatorCodes.length-1]+"'";
		if(partyIds.length>0)
			PartyIdsCodeCSV += "'"+partyIds[partyIds.length-1]+"'";
		
		// The window is inclusive at both ends. With maxThreshold 3 and evidenceDate D it covers
		// D-3 through D, four days.
		String dbtable ="(select e.RISK_EVIDENCE_ID,RISK_INDICATOR_ID,DATE_TIME,PARTY_ID,RISK_SCORE,TICKER from sifs.risk_evidence e , sifs.evidence_ticker_rel et where date(date_time) between (date('"+evidenceDate+"') - interval "+maxThreshold+" day) and date('"+evidenceDate+"')  AND MODEL_LOOKUP_CODE in ("+riskIndicatorCodeCSV+") AND PARTY_ID in ("+PartyIdsCodeCSV+") and e.risk_evidence_id=et.risk_evidence_id)t";
		sifsLogger.debug(dbtable);
		Dataset<Row> riskEvidences = spark.read()
				  .format("jdbc")
				  .option("url", properties.get("db2jdbcurl"))
				  .option("dbtable", dbtable)
				  .option("user", properties.get("user"))
				  .option("password", properties.get("password"))
				  .load(); 

         
		return riskEvidences;
	}
	
	/**
	 * Returns one day of evidence for one indicator id and the given parties. The rows have the
	 * same six columns as getTradeRiskEvidence, with ticker always empty.
	 */
	public Dataset<Row> getPartyRiskEvidences(String riskIndicatorId, String evidenceDate, long [] partyIds) {
		String partyIdCSV = "";
		for(int k=0;k<partyIds.length-1;k++)
			partyIdCSV += partyIds[k]+",";
		if(partyIds.length>0)
			partyIdCSV += partyIds[partyIds.length-1];
		
		String dbtable ="(select e.RISK_EVIDENCE_ID,RISK_INDICATOR_ID,DATE_TIME,e.PARTY_ID,e.RISK_SCORE, '' as ticker from sifs.risk_evidence e  where date(date_time) = '"+evidenceDate+"' AND RISK_INDICATOR_ID = " + riskIndicatorId + " and e.party_id in (" + partyIdCSV+"))";
		sifsLogger.debug(dbtable);
		Dataset<Row> riskEvidences = spark.read()
				  .format("jdbc")
				  .option("url", properties.get("db2jdbcurl"))
				  .option("dbtable", dbtable)
				  .option("user", properties.get("user"))
				  .option("password", properties.get("password"))
				  .load(); 

         
		return riskEvidences;
	}
	
	/**
	 * Returns every distinct pair of risk evidence id and trade evidence type linked through
	 * evidence_trade_rel, across all dates.
	 */
	public Dataset<Row> getTradeRiskEvidenceSide(String [] riskIndicatorIDs, String evidenceDate) {
		
		String dbtable ="(select distinct ev.risk_evidence_id, te.type from sifs.risk_evidence ev ,sifs.trade_evidence te, sifs.evidence_trade_rel ter where  ev.risk_evidence_id=ter.risk_evidence_id and ter.trade_evidence_id=te.trade_evidence_id)";
		sifsLogger.debug(dbtable);
		Dataset<Row> riskEvidences = spark.read()
				  .format("jdbc")
				  .option("url", spark.conf().get("db2jdbcurl"))
				  .option("dbtable", dbtable)
				  .option("user", spark.conf().get("db2user"))
				  .option("password", spark.conf().get("db2password"))
				  .load(); 
 
         
		return riskEvidences;
	}
	/**
	 * Loads one day of evidence for the indicator whose id a subquery resolves from the model
	 * lookup code, mapped positionally from select *.
	 */
	public Dataset<RiskEvidence> getRiskEvidence(String  RILookupCode, String evidenceDate) {
		String dbtable ="(select * from sifs.risk_evidence where date(date_time)=date('"
				+evidenceDate+"') AND RISK_INDICATOR_ID=(select RISK_INDICATOR_ID from sifs.risk_indicator_master where model_lookup_code='"+RILookupCode+"'))";
		sifsLogger.debug(dbtable);

		Dataset<Row> riskEvidences = spark.read()
				  .format("jdbc")
				  .option("url", spark.conf().get("db2jdbcurl"))
				  .option("dbtable", dbtable)
				  .option("user", spark.conf().get("db2user"))
				  .option("password", spark.conf().get("db2password"))
				  .load(); 
         // Same positions as get3DaysOfRiskEvidences but without the communication id: 0 id, 1
         // indicator id as code text, 2 score, 3 time, 5 party id.
         Dataset<RiskEvidence> evidenceSet = riskEvidences.map(new MapFunction<Row, RiskEvidence>() {
			@Override
			public RiskEvidence call(Row row) throws Exception {
				RiskEvidence re=new RiskEvidence();
				re.setPartyId(row.getLong(5));
				re.setId(row.getLong(0));
				re.setCode(new Long(row.getLong(1)).toString());
				re.setScore(row.getDouble(2));
				re.setEvidenceTime(row.getTimestamp(3));
				return re;
			}
		}, Encoders.bean(RiskEvidence.class)); 
         return evidenceSet;
	}
	/**
	 * Unlike the two-argument array overload, the quoted ids are matched against RISK_INDICATOR_ID
	 * alone, and the model lookup code is a separate equality filter.
	 */
	public Dataset<RiskEvidence> getRiskEvidence(String [] riskIndicatorIDs, String  evidenceDate, String modelLookupCode) {

		String riskIndicatorIDCSV = extractRiskIndicatorAsString(riskIndicatorIDs);
		sifsLogger.debug("Risk indicators to be fetched from db:"+riskIndicatorIDCSV);
		String dbtable ="(select e.RISK_EVIDENCE_ID,RISK_INDICATOR_ID,DATE_TIME,PARTY_ID,RISK_SCORE,TICKER,TRADE_SIDE, RISK_EVIDENCE_TYPE_ID, MODEL_LOOKUP_CODE from sifs.risk_evidence e , sifs.evidence_ticker_rel et where date(date_time)= date('"+evidenceDate+"') AND RISK_INDICATOR_ID in ("+riskIndicatorIDCSV+") and MODEL_LOOKUP_CODE = '"+modelLookupCode+"' and e.risk_evidence_id=et.risk_evidence_id)t";

		sifsLogger.debug(dbtable);
		Dataset<Row> riskEvidences = spark.read()
				  .format("jdbc")
				  .option("url", spark.conf().get("db2jdbcurl"))
				  .option("dbtable", dbtable)
				  .option("user", spark.conf().get("db2user"))
				  .option("password", spark.conf().get("db2password"))
				  .load(); 
         Dataset<RiskEvidence> evidenceSet = riskEvidences.map(new MapFunction<Row, RiskEvidence>() {
			@Override
			public RiskEvidence call(Row row) throws Exception {
				RiskEvidence re=new RiskEvidence();
				if(row.get(3)!=null)
					re.setPartyId(row.getLong(3));
				else re.setPartyId(0L);
				re.setId(row.getLong(0));
				// Here code holds only the lookup code, without the colon and indicator id.
				re.setCode(row.getString(8));
				re.setScore(row.getDouble(4));
				re.setEvidenceTime(row.getTimestamp(2));
				re.setSide(row.getString(6));
				re.setTickers(row.getString(5));
				re.setTransactId(row.getLong(1));
				return re;
			}
		}, Encoders.bean(RiskEvidence.class)); 
         evidenceSet.show(false);
         return evidenceSet;
	}

	/**
	 * Loads party_master and applies the trader filter to the Dataset. show() runs the query once
	 * and first() runs it again, throwing when the trader is not found; if a trader id repeats,
	 * the first match wins.
	 */
	public long getPartyIdForTrader(String traderId) {
		String dbtable ="(select party_id, trader_id from sifs.party_master)";
		Dataset<Row> jdbcDF = spark.read()
				  .format("jdbc")
				  .option("url", spark.conf().get("db2jdbcurl"))
				  .option("dbtable", dbtable)
				  .option("user", spark.conf().get("db2user"))
				  .option("password", spark.conf().get("db2password"))
				  .load()
				  .filter(functions.col("trader_id").equalTo(traderId))
				  .select("party_id"); 
		jdbcDF.show();
		return jdbcDF.first().getLong(0);
	}
	/**
	 * Same lookup without show(), so the query runs once.
	 */
	public long getPartyIdForTrader2(String traderId) {
		String dbtable ="(select party_id, trader_id from sifs.party_master)";
		Dataset<Row> jdbcDF = spark.read()
				  .format("jdbc")
				  .option("url", spark.conf().get("db2jdbcurl"))
				  .option("dbtable", dbtable)
				  .option("user", spark.conf().get("db2user"))
				  .option("password", spark.conf().get("db2password"))
				  .load()
				  .filter(functions.col("trader_id").equalTo(traderId))
				  .select("party_id"); 
		return jdbcDF.first().getLong(0);
	}
	/**
	 * Sums intra-day volume per ticker for one date; the result has columns dailyVol and ticker.
	 */
	public Dataset<Row> getDailyTradeVolume(String currentDate) {
		String dbtable ="(select sum(volume) as dailyVol , ticker from sifs.intra_day_trade_summary where date(date_time)=date('"+currentDate+"') group by ticker)t";
		sifsLogger.debug("getDailyTradeVolumeDS sql :"+dbtable);
		Dataset<Row> jdbcDF = spark.read()
				.format("jdbc")
				.option("url", spark.conf().get("db2jdbcurl"))
				.option("dbtable", dbtable)
				.option("user", spark.conf().get("db2user"))
				.option("password", spark.conf().get("db2password"))
				.load(); 
		
		return jdbcDF;
	}
	/**
	 * Collects the trader ids to the driver, reading the first column of each row as a string. It
	 * returns party id, trader id and a name built as first name, a space, then last name for
	 * those traders, or null when the input is empty.
	 */
	public Dataset<Row> getPartyIds(Dataset<Row> traderIds) {
		List<Row> ids = traderIds.collectAsList();
		if(ids.size()>0){
			Object[] traderIdValues = new Object[ids.size()];
			for(int i=0;i<ids.size();i++)
				traderIdValues[i] = ids.get(i).getString(0);
			
		String dbtable ="(select party_id,trader_id, party_first_name || ' ' || party_last_name as party_name  from sifs.party_master)t";
		sifsLogger.debug(dbtable);

		Dataset<Row> jdbcDF = spark.read()
				  .format("jdbc")
				  .option("url", spark.conf().get("db2jdbcurl"))
				  .option("dbtable", dbtable)
				  .option("user", spark.conf().get("db2user"))
				  .option("password", spark.conf().get("db2password"))
				  .load()
				  .filter(functions.col("trader_id").isin(traderIdValues)); 
		return jdbcDF;
		}
		return null;
	}
	/**
	 * Collects party ids to the driver and counts alert links per party into columns c (the count)
	 * and id. A party with no alerts gets no row.
	 */
	public Dataset<Row> getPartyAlertCount(Dataset<Long> partyIds) {
		List<Long> p = partyIds.collectAsList();
		String partyList = "";
		StringBuilder sb = new StringBuilder(); 
		// Builds 1,2,3 from [1,2,3]; an empty input leaves the IN list empty.
		for (int i = 0; i < p.size() - 1; i++) {
			sb.append(p.get(i).longValue());
			sb.append(",");
		}
		if(p.size()>0)
			sb.append(p.get(p.size() - 1).longValue());
		partyList = sb.toString();
		String dbtable ="(select count(*) as c, party_id as id from sifs.alert_involved_party_rel where party_id in ("+partyList+") group by party_id) ";
		sifsLogger.debug(dbtable);

		Dataset<Row> alertCounts = spark.read()
				  .format("jdbc")
				  .option("url", spark.conf().get("db2jdbcurl"))
				  .option("dbtable", dbtable)
				  .option("user", spark.conf().get("db2user"))
				  .option("password", spark.conf().get("db2password"))
				  .load(); 
 
		return alertCounts;
	}
	/**
	 * Loads the whole risk_indicator_master table, with no filter.
	 */
	public Dataset<Row> getRiskIndicatorMaster() {
		 return spark.read().format("jdbc").option("url", spark.conf().get("db2jdbcurl"))
				.option("dbtable", "sifs.risk_indicator_master").option("user", spark.conf().get("db2user"))
				.option("password", spark.conf().get("db2password")).load();
	}
	/**
	 * Appends trade evidence, deduplicated on trade_evidence_id alone. Ids already stored on the
	 * date of the first input row are removed, then duplicates within the batch are dropped before
	 * a single-partition write.
	 */
	public boolean persistTradeEvidence3(Dataset<Row> tradeEvidenceData){
		// first() throws on an empty input. Only the first row's DATE_TIME picks the day of stored
		// ids to compare, so rows of other days are checked against that day only.
		String dbtable ="(select trade_evidence_id from sifs.trade_evidence where date(date_time)=date('"+tradeEvidenceData.first().getAs("DATE_TIME").toString()+"'))t";
		Dataset<Row> existingEvidences = spark.read()
				  .format("jdbc")
				  .option("url", spark.conf().get("db2jdbcurl"))
				  .option("dbtable", dbtable)
				  .option("user", spark.conf().get("db2user"))
				  .option("password", spark.conf().get("db2password"))
				  .load();
		sifsLogger.debug("Received "+tradeEvidenceData.count()+" evidences to perist");
		// Renamed to tid so the subquery column is distinct from the incoming trade_evidence_id.
		existingEvidences = existingEvidences.toDF("tid");
		tradeEvidenceData.createOrReplaceTempView("tradeevidencedata");
		existingEvidences.createOrReplaceTempView("existingevidences");
		
		Dataset<Row> finalEvidenceData = spark.sql("select * from tradeevidencedata where trade_evidence_id not in (select distinct tid from existingevidences)");
		// dropDuplicates keeps one arbitrary row per TRADE_EVIDENCE_ID; Spark SQL resolves column
		// names case-insensitively by default.
		finalEvidenceData = finalEvidenceData.dropDuplicates("TRADE_EVIDENCE_ID");
		// coalesce(1) writes through a single partition, so the JDBC append uses one connection,
		// and SaveMode.Append inserts into the existing table.
		finalEvidenceData
		.coalesce(1)
		.write()
		.mode(SaveMode.Append)
		.jdbc(spark.conf().get("db2jdbcurl"), "trade_evidence", connectionProperties);
		return true;

	}
	/**
	 * Variant that treats a row as already stored only when id, date_time, type and ticker all
	 * match a stored row of that day.
	 */
	public boolean persistTradeEvidence4(Dataset<Row> tradeEvidenceData){
		String dbtable ="(select trade_evidence_id,date_time,type,ticker from sifs.trade_evidence where date(date_time)=date('"+tradeEvidenceData.first().getAs("DATE_TIME").toString()+"'))";
		Dataset<Row> existingEvidences = spark.read()
				  .format("jdbc")
				  .option("url", spark.conf().get("db2jdbcurl"))
				  .option("dbtable", dbtable)
				  .option("user", spark.conf().get("db2user"))
				  .option("password", spark.conf().get("db2password"))
				  .load();
		sifsLogger.debug("Received "+tradeEvidenceData.count()+" evidences to perist");
		existingEvidences = existingEvidences.toDF("tid","datetime","tradetype","tradeticker");
		tradeEvidenceData.createOrReplaceTempView("tradeevidencedata");
		existingEvidences.createOrReplaceTempView("existingevidences");
		
		// A row with a stored id but a different type or ticker passes this filter, but the
		// id-only dropDuplicates below can still drop it within the batch.
		Dataset<Row> finalEvidenceData = spark.sql("select * from tradeevidencedata where (trade_evidence_id,date_time,type,ticker) not in (select distinct tid,datetime,tradetype,tradeticker from existingevidences)");
		finalEvidenceData = finalEvidenceData.dropDuplicates("TRADE_EVIDENCE_ID");
		finalEvidenceData
		.coalesce(1)
		.write()
		.mode(SaveMode.Append)
		.jdbc(spark.conf().get("db2jdbcurl"), "trade_evidence", connectionProperties);
		return true;

	}
	/**
	 * Appends trade evidence after removing incoming rows that equal stored rows of the first
	 * row's day, then keeps one row per TRADE_EVIDENCE_ID.
	 */
	public boolean persistTradeEvidence(Dataset<Row> tradeEvidenceData) {
		// The selected columns follow getTradeEvidenceSchema order. except compares by position,
		// so the input must have these fourteen columns in this order with compatible types.
		String dbtable ="(select trade_evidence_id,type,ticker,date_time,trader_id,trade_volume,trade_price,counter_party_name,buy_volume,buy_price,buy_ccy,sell_volume,sell_price,sell_ccy from sifs.trade_evidence where date(date_time)=date('"+tradeEvidenceData.first().getAs("DATE_TIME").toString()+"'))";
		 sifsLogger.debug(dbtable);
		Dataset<Row> existingEvidences = spark.read()
				  .format("jdbc")
				  .option("url", spark.conf().get("db2jdbcurl"))
				  .option("dbtable", dbtable)
				  .option("user", spark.conf().get("db2user"))
				  .option("password", spark.conf().get("db2password"))
				  .load();
		
		// except is a distinct set difference, so it also collapses exact duplicates in the input.
		// A row that differs from the stored one in any column, such as price, is kept.
		tradeEvidenceData = tradeEvidenceData.except(existingEvidences);
		
		tradeEvidenceData = tradeEvidenceData.dropDuplicates("TRADE_EVIDENCE_ID");
		tradeEvidenceData.sort("trade_evidence_id", "type", "ticker", "date_time");
		tradeEvidenceData
		.coalesce(1)
		.write()
		.mode(SaveMode.Append)
		.jdbc(spark.conf().get("db2jdbcurl"), "trade_evidence", connectionProperties);
		return true;

	}
	
	/**
	 * Appends typed trade evidence with no check against stored rows.
	 */
	public boolean persistTradeEvidence2(Dataset<TradeEvidence> tradeEvidenceData) {
		// toDF renames by position, so these fifteen names must follow the column order of the
		// TradeEvidence bean encoding.
		Dataset<Row> TradeEvidenceDS = tradeEvidenceData.toDF("buy_ccy", "buy_price", "buy_volume", "counter_party_name", "date_time", "sell_ccy", "sell_price", "sell_volume", "ticker",
				"trade_evidence_id", "trade_price", "trade_volume", "trader_id", "transactIds","type");
		 // Drops transactIds and puts the columns in getTradeEvidenceSchema order before the
		 // append.
		 TradeEvidenceDS=TradeEvidenceDS.select("trade_evidence_id", "type","ticker","date_time","trader_id","trade_volume","trade_price","counter_party_name","buy_volume","buy_price","buy_ccy","sell_volume","sell_price","sell_ccy");
		String dbtable ="(select trade_evidence_id,type,ticker,date_time,trader_id,trade_volume,trade_price,counter_party_name,buy_volume,buy_price,buy_ccy,sell_volume,sell_price,sell_ccy from sifs.trade_evidence where date(date_time)=date('"+TradeEvidenceDS.first().getAs("date_time")+"'))";
	    sifsLogger.debug(dbtable);
		TradeEvidenceDS	.coalesce(1)
		.write()
		.mode(SaveMode.Append)
		.jdbc(spark.conf().get("db2jdbcurl"), "trade_evidence", connectionProperties);
		return true;
	}
	/**
	 * Appends risk-evidence to trade-evidence links after dropping rows identical in every column;
	 * rows already in the table are not checked.
	 */
	public boolean persistEvidenceTradeRel(Dataset<Row> evidenceTradeRel) {
		evidenceTradeRel = evidenceTradeRel.dropDuplicates();
		evidenceTradeRel.sort("RISK_EVIDENCE_ID", "TRADE_EVIDENCE_ID", "TYPE");
		evidenceTradeRel
		.coalesce(1)
		.write()
		.mode(SaveMode.Append)
		.jdbc(spark.conf().get("db2jdbcurl"), "evidence_trade_rel", connectionProperties);
		return true;
	}
/**
 * Drops rows identical in every column before the append; the first() calls below throw on an
 * empty input.
 */
public boolean persistEvidenceTradeRel2(Dataset<Row> evidenceTradeRel) {
		
		evidenceTradeRel = evidenceTradeRel.dropDuplicates();
		evidenceTradeRel.createOrReplaceTempView("evidenceTradeRel");
		String dbtable ="(select risk_evidence_id from sifs.risk_evidence where date(date_time)=date('"+evidenceTradeRel.first().getAs("DATE_TIME").toString()+"'))t";
		String dbtable2 ="(select trade_evidence_id from sifs.trade_evidence where date(date_time)=date('"+evidenceTradeRel.first().getAs("DATE_TIME").toString()+"'))t";
		sifsLogger.debug(dbtable);
		sifsLogger.debug(dbtable2);
		Dataset<Row> existingRiskEvidences = spark.read()
				  .format("jdbc")
				  .option("url", spark.conf().get("db2jdbcurl"))
				  .option("dbtable", dbtable)
				  .option("user", spark.conf().get("db2user"))
				  .option("password", spark.conf().get("db2password"))
				  .load();
		
		Dataset<Row> existingTradeEvidences = spark.read()
				  .format("jdbc")
				  .option("url", spark.conf().get("db2jdbcurl"))
				  .option("dbtable", dbtable2)
				  .option("user", spark.conf().get("db2user"))
				  .option("password", spark.conf().get("db2password"))
				  .load();
		
		existingRiskEvidences.createOrReplaceTempView("existingRiskEvidences");
		existingTradeEvidences.createOrReplaceTempView("existingTradeEvidences");
		spark.sql("select * from evidenceTradeRel where (trade_evidence_id) not in (select distinct trade_evidence_id from existingTradeEvidences)");
		spark.sql("select * from evidenceTradeRel where (risk_evidence_id) not in (select distinct risk_evidence_id from existingRiskEvidences)");

		evidenceTradeRel.sort("RISK_EVIDENCE_ID", "TRADE_EVIDENCE_ID", "TYPE");
		evidenceTradeRel
		.coalesce(1)
		.write()
		.mode(SaveMode.Append)
		.jdbc(spark.conf().get("db2jdbcurl"), "evidence_trade_rel", connectionProperties);
		
		return true;
	}
	
	/**
	 * Reads the whole intra_day_trade_summary table, removes incoming rows equal to any stored row
	 * and appends the rest. except compares by position, so the input needs the table's column
	 * order, as in getTradeSummarySchema.
	 */
	public boolean persistTradeSummary(Dataset<Row> tradeSummary) {
		String dbtable ="(select * from sifs.intra_day_trade_summary)t";
		sifsLogger.debug(dbtable);
		Dataset<Row> existingTradeData = spark.read()
				  .format("jdbc")
				  .option("url", spark.conf().get("db2jdbcurl"))
				  .option("dbtable", dbtable)
				  .option("user", spark.conf().get("db2user"))
				  .option("password", spark.conf().get("db2password"))
				  .load();
		
		tradeSummary = tradeSummary.except(existingTradeData);
		
		tradeSummary 
		.coalesce(1)
		.write()
		.mode(SaveMode.Append)
		.jdbc(spark.conf().get("db2jdbcurl"), "intra_day_trade_summary", connectionProperties);
		return true;
	}
	/**
	 * Renames the twenty-one columns by position to the fx_transaction names and appends them with
	 * no duplicate check; toDF throws if the column count differs.
	 */
	public boolean persistTransactionFX(Dataset<Row> transactions) {
		transactions = transactions.toDF("TRANSACTION_ID", "LINKED_ORDER_ID", "TRADE_DATE", "TIME_EXECUTED", "VALUE_DATE", "PRODUCT_TYPE",
				"DEALER_CODE", "PORTFOLIO_CODE", "COUNTERPARTY_CODE", "COUNTERPARTY_NAME",
				"COUNTERPARTY_LOCATION", "CHANNEL", "BROKER", "BUY_CCY", "SELL_CCY", "DEAL_RATE", "BUY_CCY_AMOUNT",
				"SELL_CCY_AMOUNT", "TRANSACTION_STATUS", "TRADER_ID", "TICKER");
		transactions
		.coalesce(1)
		.write()
		.mode(SaveMode.Append)
		.jdbc(spark.conf().get("db2jdbcurl"), "fx_transaction", connectionProperties);		
 
		return true;
	}
	/**
	 * Appends trade samples not already stored for the date and ticker of the first row; positions
	 * 0 and 5 are DATE and TICKER in getMarketEvidenceSchema.
	 */
	public boolean persistMarketEvidence(Dataset<Row> marketEvidenceData) {

		String dbtable = "(select * from sifs.trade_sample where date='"+marketEvidenceData.first().getString(0)+"' AND TICKER='"+marketEvidenceData.first().getString(5)+"' ORDER BY DATE)"; 		  
		sifsLogger.debug(dbtable);
		Dataset<Row> existingEvidences = spark.read()
								  .format("jdbc")
								  .option("url", spark.conf().get("db2jdbcurl"))
								  .option("dbtable", dbtable)
								  .option("user", spark.conf().get("db2user"))
								  .option("password", spark.conf().get("db2password"))
								  .load();
		// Each of the three counts runs a separate job, and their results only feed the log.
		sifsLogger.debug("Received "+marketEvidenceData.count()+" market evidences to perist");
		sifsLogger.debug("Found "+existingEvidences.count()+" existing market evidences in the dataase" );
		marketEvidenceData = marketEvidenceData.except(existingEvidences);
		sifsLogger.debug("Persisting remaining "+marketEvidenceData.count()+" market evidences" );
			
		marketEvidenceData
		.coalesce(1)
		.write()
		.mode(SaveMode.Append)
		.jdbc(spark.conf().get("db2jdbcurl"), "trade_sample", connectionProperties);
 
		return true;
	}
	
	/**
	 * Same pattern for quotes: positions 0 and 7 are DATE and TICKER in getQuoteSampleSchema, and
	 * except removes rows equal to stored quotes of that date and ticker.
	 */
	public boolean persistQuoteSamples(Dataset<Row> quotes) {
		String dbtable = "(select * from sifs.quote_sample where date='"+quotes.first().getString(0)+"' AND TICKER='"+quotes.first().getString(7)+"' ORDER BY DATE)"; 		  
		
		sifsLogger.debug(dbtable);
		Dataset<Row> existingEvidences = spark.read()
								  .format("jdbc")
								  .option("url", spark.conf().get("db2jdbcurl"))
								  .option("dbtable", dbtable)
								  .option("user", spark.conf().get("db2user"))
								  .option("password", spark.conf().get("db2password"))
								  .load();
		sifsLogger.debug("Received "+quotes.count()+" quote evidences to perist");
		quotes = quotes.except(existingEvidences);
		quotes
		.coalesce(1)
		.write()
		.mode(SaveMode.Append)
		.jdbc(spark.conf().get("db2jdbcurl"), "quote_sample", connectionProperties);
		return true;
	}
	/**
	 * Turns incoming risk-indicator JSON into the create-evidence payload, posts it, and returns
	 * the created evidence ids as strings in reply order. Each riskIndicators entry needs code,
	 * evidenceType, score, description and evidenceTime, and may carry commId, tickers and
	 * involvedParties. Returns null when the array is empty.
	 */
	public List<String> persistRiskEvidence(String riskEvidenceJSON) throws Exception {

		sifsLogger.debug("Incoming JSON "+riskEvidenceJSON);
		JSONObject riskEviObj=new JSONObject(riskEvidenceJSON);
		
		// org.json getJSONArray throws when the key is missing, so the input must carry
		// riskIndicators even when it is empty.
		JSONArray riskIndArr=riskEviObj.getJSONArray("riskIndicators");
		JSONObject riskIndObj, ejsonObject=null;
		if(riskIndArr!=null  && riskIndArr.length()>0){
			JSONObject outAlertObj=new JSONObject();
			JSONObject outEviObject=new JSONObject();
			JSONArray outEvidences= new JSONArray();
			for(int i=0;i<riskIndArr.length();i++){
				riskIndObj=riskIndArr.getJSONObject(i);
				String code=riskIndObj.getString("code");
				// One output evidence per indicator, with keys renamed to lower case; e.g. score
				// becomes riskscore and code becomes riskindicator.
				ejsonObject = new JSONObject();
				ejsonObject.put("type", riskIndObj.getString("evidenceType"));
				ejsonObject.put("riskscore", riskIndObj.getDouble("score"));
				ejsonObject.put("riskindicator", code);
				String description=riskIndObj.getString("description");
				if(description==null)
					description="";
				String commId="";
				if(riskIndObj.has("commId")){
					commId=riskIndObj.getString("commId");
					if(commId!=null)
					    ejsonObject.put("commid", commId);
				}
				// Tickers are flattened into one comma string, e.g. ["A","B"] becomes A,B.
				if(riskIndObj.has("tickers")){
					JSONArray tickerArr=riskIndObj.getJSONArray("tickers");
					if(tickerArr!=null && tickerArr.length()>0){
						StringBuffer tickerBuffer=new StringBuffer();
						for(int j=0;j<tickerArr.length();j++){
							tickerBuffer.append(tickerArr.getString(j));
							if(j < tickerArr.length()-1)
								tickerBuffer.append(",");
						}
						if(tickerBuffer.length()>0)
					       ejsonObject.put("tickers", tickerBuffer.toString());
					}
				}
				ejsonObject.put("description", description);
				// A party keeps partyId when it is given; otherwise traderId is resolved through
				// getPartyIdForTrader, which needs the session and throws for an unknown trader. A
				// party with neither key is still added, holding only its role if any.
				if(riskIndObj.has("involvedParties")){
					JSONArray partyArr=riskIndObj.getJSONArray("involvedParties");
					if(partyArr!=null && partyArr.length()>0){
					JSONArray parties = new JSONArray();
					for(int j=0;j<partyArr.length();j++){
						JSONObject inPartyObj=partyArr.getJSONObject(j);
						JSONObject partyObject =new JSONObject();
						if(inPartyObj.has("partyId")){
							long partyId = inPartyObj.getLong("partyId");
							partyObject.put("partyid", partyId);  
						}
						else if(inPartyObj.has("traderId")){
							String traderId=inPartyObj.getString("traderId");
							Long partyId =getPartyIdForTrader(traderId);
							// partyid is added only for a nonzero id.
							if(partyId != null && partyId !=0)
								partyObject.put("partyid", partyId);  
						}
						if(inPartyObj.has("role"))
							partyObject.put("role", inPartyObj.getString("role"));
						parties.put(partyObject);
					}
					if(parties.length()>0)
						ejsonObject.put("involvedparties", parties);
					else sifsLogger.info("No involved parties found");
				}
				}
				
				// evidenceTime must start in yyyy-MM-dd HH:mm:ss form, or parse throws and the
				// method exits. It is sent reordered as month/day/year with the same time.
				String eviTimeString=riskIndObj.getString("evidenceTime");
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date formattedDate = sdf.parse(eviTimeString);
				SimpleDateFormat sdfOut = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
				ejsonObject.put("timestamp",sdfOut.format(formattedDate));
				outEvidences.put(ejsonObject);
			}
			// The evidences are nested as alert.evidences, the same envelope
			// persistRiskEvidence(RiskEvidence) sends.
			outEviObject.put("evidences", outEvidences);
			outAlertObj.put("alert", outEviObject);
			String content = outAlertObj.toString();
			sifsLogger.debug("calling create evidence service : " + content);			
			String token = properties.get("jwtToken");
			String result = SIFSRestClient.invokePOST(token, properties.get("CreateEvidenceREST"), content); 
			sifsLogger.debug("Create Evidence Service result "+result);
			JSONObject r=new JSONObject(result);
			// The reply's message field is itself a JSON string, so it is parsed again to reach
			// the evidences array, where each entry gives an evidenceid.
			JSONArray evidenceIds=new JSONObject((String) r.get("message")).getJSONArray("evidences");
			ArrayList<String> idList = new ArrayList<String>();
			for(int j=0;j<evidenceIds.length();j++){
				 idList.add(
							((JSONObject)evidenceIds.get(j)).get("evidenceid").toString()
				 );
				 
			}
			return idList; 
		}
		return null;
	}
	/**
	 * Fourteen-column trade_evidence layout with nullable flags, in the column order
	 * persistTradeEvidence compares by.
	 */
	public static StructType getTradeEvidenceSchema(){
		StructType structType = new StructType();
		structType = structType.add("TRADE_EVIDENCE_ID", DataTypes.StringType, false);
		structType = structType.add("TYPE", DataTypes.StringType, false);
		structType = structType.add("TICKER", DataTypes.StringType, true);
		structType = structType.add("DATE_TIME", DataTypes.StringType, false);
		structType = structType.add("TRADER_ID", DataTypes.StringType, true);
		structType = structType.add("TRADE_VOLUME", DataTypes.DoubleType, true);
		structType = structType.add("TRADE_PRICE", DataTypes.DoubleType, true);
		structType = structType.add("COUNTER_PARTY_NAME", DataTypes.StringType, true);
		structType = structType.add("BUY_VOLUME", DataTypes.DoubleType, true);
		structType = structType.add("BUY_PRICE", DataTypes.DoubleType, true);
		structType = structType.add("BUY_CCY", DataTypes.StringType, true);
		structType = structType.add("SELL_VOLUME", DataTypes.DoubleType, true);
		structType = structType.add("SELL_PRICE", DataTypes.DoubleType, true);
		structType = structType.add("SELL_CCY", DataTypes.StringType, true);
		return structType;
	}
	
	/**
	 * Nine columns of intra_day_trade_summary; only DATE_TIME is non-nullable.
	 */
	public static StructType getTradeSummarySchema(){
		StructType structType = new StructType();
		structType = structType.add("DATE_TIME", DataTypes.StringType, false);
		structType = structType.add("TICKER", DataTypes.StringType, true);
		structType = structType.add("VOLUME", DataTypes.DoubleType, true);
		structType = structType.add("PRICE", DataTypes.DoubleType, true);
		structType = structType.add("MID_POINT", DataTypes.DoubleType, true);
		structType = structType.add("HIGH", DataTypes.DoubleType, true);
		structType = structType.add("LOW", DataTypes.DoubleType, true);
		structType = structType.add("OPEN", DataTypes.DoubleType, true);
		structType = structType.add("CLOSE", DataTypes.DoubleType, true);
		return structType;
	}
	/**
	 * Trade sample layout; DATE at position 0 and TICKER at position 5 are what
	 * persistMarketEvidence reads.
	 */
	public static StructType getMarketEvidenceSchema(){
		StructType structType = new StructType();
		structType = structType.add("DATE", DataTypes.StringType, false);
		structType = structType.add("TIME", DataTypes.StringType, false);
		structType = structType.add("QUANTITY", DataTypes.DoubleType, true);
		structType = structType.add("PRICE", DataTypes.DoubleType, true);
		structType = structType.add("TRADER_ID", DataTypes.StringType, true);
		structType = structType.add("TICKER", DataTypes.StringType, false);
		return structType;
	}
	/**
	 * Quote sample layout; DATE at position 0 and TICKER at position 7 are what
	 * persistQuoteSamples reads.
	 */
	public static StructType getQuoteSampleSchema(){
		StructType structType = new StructType();
		structType = structType.add("DATE", DataTypes.StringType, false);
		structType = structType.add("TIME", DataTypes.StringType, false);
		structType = structType.add("BID_SIZE", DataTypes.DoubleType, true);
		structType = structType.add("BID_PRICE", DataTypes.DoubleType, true);
		structType = structType.add("TRADER_ID", DataTypes.StringType, true);
		structType = structType.add("OFFER_SIZE", DataTypes.DoubleType, true);
		structType = structType.add("OFFER_PRICE", DataTypes.DoubleType, true);
		structType = structType.add("TICKER", DataTypes.StringType, false);
		return structType;
	}
	/**
	 * Link layout; DATE_TIME is the column persistEvidenceTradeRel2 reads from the first row.
	 */
	public static StructType getEvidenceTradeRelSchema(){
		StructType structType = new StructType();
		structType = structType.add("RISK_EVIDENCE_ID", DataTypes.LongType, false);
		structType = structType.add("TRADE_EVIDENCE_ID", DataTypes.StringType, false);
		structType = structType.add("TYPE", DataTypes.StringType, false);
		structType = structType.add("DATE_TIME", DataTypes.StringType, false);
		return structType;
	}
	/**
	 * Returns, as a string, only the model JSON of the first entry built by getModelNetwork.
	 */
	public String getModel(String modelLookupCd){
		JSONArray network=new JSONArray();
		network=new JSONArray(getModelNetwork(modelLookupCd));
		return network.getJSONObject(0).get("model").toString();
	}
	/**
	 * Builds a one-element JSON array for a model row of RISK_MODEL_MASTER. It holds the parsed
	 * RISK_MODEL_JSON under model plus type, trimmed name as alerttype, lookup code and id. Only
	 * the first matching row is used, and first() throws when nothing matches.
	 */
	public String getModelNetwork(String modelLookupCd){
		JSONArray network=new JSONArray();
		StringBuffer selectQuery= new StringBuffer("(SELECT A.RISK_MODEL_TYPE_ID AS MT, A.RISK_MODEL_JSON AS RM, TRIM(A.RISK_MODEL_NAME) AS AT, A.RISK_MODEL_LOOKUP_CODE AS LC , A.RISK_MODEL_ID AS ID FROM SIFS.RISK_MODEL_MASTER A WHERE A.RISK_MODEL_STATUS = 2 ");
		// With a null lookup code the query is not narrowed by code, so the first row of any model
		// with the given status is returned.
		if(modelLookupCd!=null) {
			selectQuery.append(" AND RISK_MODEL_LOOKUP_CODE = '"+modelLookupCd+"'");
		}
		selectQuery.append(")");
		sifsLogger.debug(selectQuery.toString());
		String dbtable=selectQuery.toString();
		Dataset<Row> riskModel = spark.read()
				 .format("jdbc")
				 .option("url", spark.conf().get("db2jdbcurl"))
				 .option("dbtable", dbtable)
				 .option("user", spark.conf().get("db2user"))
				 .option("password", spark.conf().get("db2password"))
				 .load();
		String modelJSON="";
		Row modelResults=riskModel.first();
		// The RM column must hold JSON object text, since new JSONObject parses it and throws
		// otherwise.
		modelJSON=(String) modelResults.get(1);
		JSONObject modelJson = new JSONObject();
		modelJson.put("model", new JSONObject(modelJSON));
		modelJson.put("modeltype", modelResults.getLong(0));
		modelJson.put("alerttype", modelResults.getString(2));
		modelJson.put("modelcode", modelResults.getString(3));
		modelJson.put("modelid", modelResults.getLong(4));
		network.put(modelJson);
		sifsLogger.debug(" network  "+network.toString());
		return network.toString();
	}
	/**
	 * Posts a create-alert payload with one primary party. It returns true once the POST returns,
	 * or false when any step throws, logging failures only at debug level. The timestamp is
	 * alertDate and time joined by a space, and startdate and enddate both equal alertDate.
	 */
	public boolean createAlert(long [] evidenceIds, long alertId, String alertType, long partyId, String symbol, String alertDate,String time,double score, String source, JSONArray riScores, String[] commIds, long modelId) {
		try{
			JSONObject alertJSON=new JSONObject();
			JSONObject jsonObject =new JSONObject();
			jsonObject.put("alertid", alertId);
			jsonObject.put("type", alertType);
			jsonObject.put("modelid", modelId);
			jsonObject.put("source", source);
			jsonObject.put("alertscore", score);
			jsonObject.put("timestamp", alertDate+" "+time);
			
			jsonObject.put("startdate", alertDate);
			jsonObject.put("enddate", alertDate);
			
			if(symbol!=null && !symbol.equals(""))
				jsonObject.put("ticker", symbol);
			JSONArray parties = new JSONArray();
			String role="primary";
			JSONObject partyObject =new JSONObject();
				partyObject.put("partyid", partyId);
				partyObject.put("role", role);
			parties.put(partyObject);
			jsonObject.put("involvedparties", parties);
			JSONArray evidences = new JSONArray();
			// commIds, when given, is read at the same index as evidenceIds, so it must be at
			// least as long; a shorter array throws and the method returns false.
			for(int j=0;j<evidenceIds.length;j++){
				JSONObject ejsonObject=new JSONObject();
				ejsonObject.put("evidenceid", evidenceIds[j]);
				if(commIds!=null)
				   ejsonObject.put("commid", commIds[j]);
				evidences.put(ejsonObject);
			}
			jsonObject.put("evidences", evidences);
			JSONArray ri = new JSONArray();
			// Each riScores entry needs id as a numeric string plus a score; e.g. {id:"12",
			// score:0.8} becomes riskindicatorid 12 and riskscore 0.8. A missing key or
			// non-numeric id makes the method return false.
			for(int k=0;k<riScores.length();k++){
				JSONObject riObject = new JSONObject();
				riObject.put("riskindicatorid", Long.parseLong(((JSONObject)riScores.get(k)).getString("id")));
				riObject.put("riskscore",((JSONObject)riScores.get(k)).getDouble("score"));
				ri.put(riObject);
			}
			jsonObject.put("riskindicators", ri);
 
			alertJSON.put("alert", jsonObject);
			String content = alertJSON.toString();
			sifsLogger.debug("calling create alert service : " + content);
			String token = properties.get("jwtToken");
			String result = SIFSRestClient.invokePOST(token, properties.get("CreateAlertREST"), content);
			sifsLogger.debug("Result from Alert Service "+result);
			sifsLogger.info(LOG_ALERT_CODE+alertType);
			// The reply body is only logged; its content does not affect the return value.
			return true;
		}catch(Exception e){
			sifsLogger.debug("Error creating alert for alertId  "+alertId, e); 
			return(false);
		} 
	}
	
	/**
	 * Same payload for several parties, each listed with the primary role.
	 */
	public boolean createAlert(long [] evidenceIds, long alertId, String alertType, long [] partyIds, String symbol, String alertDate,String time,double score, String source, JSONArray riScores, String[] commIds, long modelId) {
		try{
			JSONObject alertJSON=new JSONObject();
			JSONObject jsonObject =new JSONObject();
			jsonObject.put("alertid", alertId);
			jsonObject.put("type", alertType);
			jsonObject.put("modelid", modelId);
			jsonObject.put("source", source);
			jsonObject.put("alertscore", score);
			jsonObject.put("timestamp", alertDate+" "+time);
			
			jsonObject.put("startdate", alertDate);
			jsonObject.put("enddate", alertDate);
			
			if(symbol!=null && !symbol.equals(""))
				jsonObject.put("ticker", symbol);
			JSONArray parties = new JSONArray();
			String role="primary";
			for(int index=0;index<partyIds.length;index++){
				// Zero ids are skipped, e.g. {5, 0, 7} gives two parties; if every id is zero,
				// involvedparties is sent as an empty array.
				if(partyIds[index]!=0){
					JSONObject partyObject =new JSONObject();
					partyObject.put("partyid", partyIds[index]);
					partyObject.put("role", role);
					parties.put(partyObject);
				}
			}
			
			jsonObject.put("involvedparties", parties);
			JSONArray evidences = new JSONArray();
			for(int j=0;j<evidenceIds.length;j++){
				JSONObject ejsonObject=new JSONObject();
				ejsonObject.put("evidenceid", evidenceIds[j]);
				if(commIds!=null)
				   ejsonObject.put("commid", commIds[j]);
				evidences.put(ejsonObject);
			}
			jsonObject.put("evidences", evidences);
			JSONArray ri = new JSONArray();
			for(int k=0;k<riScores.length();k++){
				JSONObject riObject = new JSONObject();
				riObject.put("riskindicatorid", Long.parseLong(((JSONObject)riScores.get(k)).getString("id")));
				riObject.put("riskscore",((JSONObject)riScores.get(k)).getDouble("score"));
				ri.put(riObject);
			}
			jsonObject.put("riskindicators", ri);
 
			alertJSON.put("alert", jsonObject);
			String content = alertJSON.toString();
			sifsLogger.debug("calling create alert service : " + content);
			String token = properties.get("jwtToken");
			String result = SIFSRestClient.invokePOST(token, properties.get("CreateAlertREST"), content);
			sifsLogger.debug("Result from Alert Service "+result);
			sifsLogger.info(LOG_ALERT_CODE+alertType);
			return true;
		}catch(Exception e){
			sifsLogger.debug("Error creating alert for alertId  "+alertId, e); 
			return(false);
		} 
	}
	//fetch the latest open alert of the given type where the party is primary and which ended within the last 3 days
	
	public Dataset<Row> getExistingAlert(String useCaseType,long partyId, String evalDate) throws Exception{
		HashMap<String, Object> outerEnv = new HashMap<String, Object>();
		JSONArray network=new JSONArray();
			 
			// Picks at most one alert that is not Closed, is of this type, has the party as
			// primary and ended zero to three days before evalDate, taking the latest end date.
			// evalDate must be YYYY-MM-DD for to_date.
			String dbtable = "(SELECT ALERT_ID, ALERT_END_DATE FROM SIFS.ALERT WHERE ALERT_ID IN ( " + 
			 		"SELECT AL.ALERT_ID FROM SIFS.ALERT AL, SIFS.ALERT_INVOLVED_PARTY_REL  ALIPREL WHERE AL.ALERT_STATUS <>'Closed' AND " + 
			 		"trim(AL.ALERT_TYPE)='"+useCaseType+"'  AND ALIPREL.PARTY_ID="+partyId+" "+
					"AND trim(ALIPREL.PARTY_ROLE)='primary' AND ALIPREL.ALERT_ID = AL.ALERT_ID " + 
			 		"AND (days(to_date('"+evalDate+"','YYYY-MM-DD')) - days(ALERT_END_DATE))  between 0 and 3 ORDER BY AL.ALERT_END_DATE DESC FETCH FIRST 1 ROWS ONLY ))";
			
			Dataset<Row> existingAlertResults = spark.read().format("jdbc").option("url", spark.conf().get("db2jdbcurl"))
 				.option("dbtable", dbtable).option("user", spark.conf().get("db2user"))
				.option("password", spark.conf().get("db2password")).load();
			// count() runs the query for the log, and the returned Dataset runs it again when
			// used.
			sifsLogger.debug("Returning "+existingAlertResults.count()+" existing alert");
			return existingAlertResults;
	}
	/**
	 * Returns the non-derived indicator scores stored for one alert on endDate, or null when
	 * alert_Id is -1.
	 */
	public Dataset<Row> getAlertRiskIndicatorScore(long alert_Id, String endDate) {
		 
		 sifsLogger.debug("Parameter to histRIScoreQuery :" + alert_Id+":"+endDate);
		 
			if(alert_Id!=-1){
				String histRIScoreQuery="(SELECT S.RISK_INDICATOR_ID, S.DATE_TIME, S.SCORE FROM SIFS.ALERT_RISK_INDICATOR_SCORE S, SIFS.RISK_INDICATOR_MASTER M WHERE ALERT_ID ="+alert_Id+" AND DATE(DATE_TIME)='"+endDate+"' AND S.RISK_INDICATOR_ID = M.RISK_INDICATOR_ID AND M.RISK_INDICATOR_CATEGORY != 'Derived')";
				Dataset<Row> histRIScoreResults = spark.read().format("jdbc").option("url", spark.conf().get("db2jdbcurl"))
						 .option("dbtable", histRIScoreQuery).option("user", spark.conf().get("db2user"))
						.option("password", spark.conf().get("db2password")).load();
				return histRIScoreResults;
			}
		 return null;
	}
	
	/**
	 * Posts an update for an existing alert; unlike createAlert, any failure, including one from
	 * the POST, propagates to the caller.
	 */
	public void updateAlert(long alertID, double alertScore, String evalDate, List<Long> partyIDs, long [] evidenceIDs, JSONArray riScores, boolean updateFlag, String[] commIds) throws Exception{
		
		JSONObject alertJson = new JSONObject();
		JSONObject rootJSON = new JSONObject();
		JSONArray alertIPs = new JSONArray();
		// A null party list sends an empty involvedparties array, and no role is set on the
		// parties sent.
		if(partyIDs!=null){
			for(Long partyID : partyIDs){
				JSONObject partyObj = new JSONObject();
				partyObj.put("partyid", partyID.longValue());
				alertIPs.put(partyObj);
				
			}
		}
		alertJson.put("involvedparties",alertIPs);
		// The pattern begins with a space, so the timestamp is evalDate followed by a space and
		// the current local time of day, e.g. evalDate then " 14:05:09".
		DateFormat format = new SimpleDateFormat(" HH:mm:ss");
		Date currDate = Calendar.getInstance().getTime();
		String currTime = format.format(currDate);
		alertJson.put("timestamp",evalDate+""+currTime);
		alertJson.put("alertscore",alertScore);
		alertJson.put("alertid",alertID);
		// Sent as the string true or false, not as a JSON boolean.
		alertJson.put("UPDATE_RI_SCORES",(updateFlag?"true":"false"));
		
		// Evidences are sent only when evidenceIDs is not null; commIds is read at the same index,
		// so it must be at least as long when given.
		if(evidenceIDs!=null){
			JSONArray evIds = new JSONArray();
			for(int p = 0; p < evidenceIDs.length; p++){
				JSONObject evObj = new JSONObject();
				if(commIds!=null)
					evObj.put("commid", commIds[p]);
				evObj.put("evidenceid", evidenceIDs[p]);
				evIds.put(evObj);
			}
			alertJson.put("evidences",evIds);
		}
		JSONArray ri = new JSONArray();
		// riScores must not be null, and each entry needs a numeric-string id and a score, as in
		// createAlert.
		for(int k=0;k<riScores.length();k++){
	         JSONObject riObject = new JSONObject();
	         riObject.put("riskindicatorid", Long.parseLong(((JSONObject)riScores.get(k)).getString("id")));
	         riObject.put("riskscore",((JSONObject)riScores.get(k)).getDouble("score"));
	         ri.put(riObject);
       }
		
		alertJson.put("riskindicators",ri);
		rootJSON.put("alert", alertJson);
		String jsonString = rootJSON.toString();
		sifsLogger.debug("Alert Update Json:"+jsonString);
		
		String token = properties.get("jwtToken");
		String result = SIFSRestClient.invokePOST(token, properties.get("UpdateAlertREST"), jsonString);
		sifsLogger.debug("Result from Alert Service "+result);
	}
	
	//In order to optimize call to DB for fetching all AlertsMap by alert type, the below method is created.
	//It returns a HashMap and creates the entire alert history in the Map 
	public HashMap getAllExistingAlertsByType(String useCaseType, String evalDate) throws Exception{
		// Keyed by alert id. Each value holds alertid and enddate, plus one entry per non-derived
		// indicator mapping its id to its score on the end date.
		HashMap<Long, Map> outerEnv = new HashMap<Long, Map>();
		JSONArray network=new JSONArray();
		try{
			// Selects open alerts of the type whose end date is one to ten days before evalDate;
			// both the strict less-than and the between 1 and 10 exclude alerts ending on evalDate
			// itself.
			String dbtable = "(SELECT A.ALERT_ID, ALERT_END_DATE FROM SIFS.ALERT A WHERE A.ALERT_ID IN " + 
					"(SELECT AL.ALERT_ID FROM SIFS.ALERT AL  WHERE AL.ALERT_STATUS <>'Closed' AND " + 
					" trim(AL.ALERT_TYPE)='"+useCaseType+"'  AND AL.ALERT_END_DATE <  DATE( to_date('"+evalDate+"', 'YYYY-MM-DD')  ) ) " + 
					"  AND (days(to_date('"+evalDate+"','YYYY-MM-DD')) - days(ALERT_END_DATE))  " + 
					" between 1 and 10  )";
			
			sifsLogger.debug(" executing: " + dbtable);
				Dataset<Row> existingAlerts = spark.read().format("jdbc").option("url", spark.conf().get("db2jdbcurl"))
 				.option("dbtable", dbtable).option("user", spark.conf().get("db2user"))
				.option("password", spark.conf().get("db2password")).load();
				sifsLogger.debug("Alert History count :" + existingAlerts.count());
				//Iterate over the Alert History dataset and create Alert History Map
				List<Row> existingAlertsList = existingAlerts.collectAsList();
				// An alert id returned twice overwrites its earlier entry, so each id appears
				// once.
				for (int i = 0; i < existingAlertsList.size(); i++) {
					HashMap<Object, Object> alertObj = new HashMap<Object, Object>();
					alertObj.put("alertid", existingAlertsList.get(i).getLong(0));
					alertObj.put("enddate", existingAlertsList.get(i).getDate(1));
					outerEnv.put(existingAlertsList.get(i).getLong(0),  alertObj);
				}
				// Runs one JDBC query per alert and collects each to the driver, so the cost grows
				// with the number of alerts found.
				for (Map.Entry<Long,Map> entry : outerEnv.entrySet()) {
					Map alertO = entry.getValue();
					long alertID = ((Long) (alertO.get("alertid"))).longValue();
					DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
					// enddate is the java.sql.Date from getDate, formatted back to yyyy-MM-dd for
					// the score query.
					String convertedEndDate = df.format(alertO.get("enddate"));
					dbtable = "(SELECT S.RISK_INDICATOR_ID, S.DATE_TIME, S.SCORE FROM SIFS.ALERT_RISK_INDICATOR_SCORE S , " + 
							"SIFS.RISK_INDICATOR_MASTER M WHERE ALERT_ID ="+alertID+  
					 		"\tAND DATE(DATE_TIME)='"+convertedEndDate+"' AND S.RISK_INDICATOR_ID=M.RISK_INDICATOR_ID "+
							"AND M.RISK_INDICATOR_CATEGORY !='Derived')";
					sifsLogger.debug("Parameter to fetch RI scores :" + alertID+":"+alertO.get("enddate"));
					Dataset<Row> histRIScoreResults = spark.read().format("jdbc").option("url", spark.conf().get("db2jdbcurl"))
							.option("dbtable", dbtable).option("user", spark.conf().get("db2user"))
							.option("password", spark.conf().get("db2password")).load();
					List<Row> histRIScoreResultsList = histRIScoreResults.collectAsList();
					for (int k = 0; k < histRIScoreResultsList.size(); k++) {
						// Score keys are Long indicator ids sitting beside the String keys alertid
						// and enddate in the same raw map; a later row for the same indicator
						// replaces an earlier one.
						alertO.put(histRIScoreResultsList.get(k).getLong(0), histRIScoreResultsList.get(k).getDouble(2));
						
					}
					entry.setValue(alertO);
				}
				sifsLogger.debug("Alert History Map returned in getAllExistingAlertsByType :" + outerEnv.toString());
		}
		catch(Exception excp){
			// Logged and rethrown, so callers still see the failure.
			sifsLogger.error("Error while fetching Alert History in getAllExistingAlertsByType." + excp.getMessage());
			throw excp;
		}
		return outerEnv;
		
	}
	/**
	 * Posts the inference object to url, or to the map's inferenceREST entry when url is null. The
	 * SparkSession constructor never sets that key, so it can only come through the map
	 * constructor. Any failure is logged and null returned.
	 */
	public String invokeInference(String url, JSONObject inferenceObj) {
		
		String response = null;
		try {
			String token = properties.get("jwtToken");
			response = SIFSRestClient.invokePOST(token, (url != null ? url : properties.get("inferenceREST")), inferenceObj.toString());
		} catch (Exception e1) {
			sifsLogger.error("Error while invoking Inference service", e1);
		}

		return response;
	}
	/**
	 * Returns one row per party with the ids and communication ids of that party's evidence on one
	 * day for the given indicator ids.
	 */
	public Dataset<Row> getAlertEvidences(String [] riskIndicatorIDs,
			String evidenceDate, List<Long> partyList) {

		String riskIndicatorIDCSV = "";
		for(int k=0;k<riskIndicatorIDs.length-1;k++)
			riskIndicatorIDCSV += riskIndicatorIDs[k]+",";
		if(riskIndicatorIDs.length>0)
			riskIndicatorIDCSV += riskIndicatorIDs[riskIndicatorIDs.length-1];
		
		// Comma list of party ids, e.g. [3,8] gives 3,8; an empty list leaves the IN list empty.
		StringBuffer stringBuffer = new StringBuffer();
		int i=0;
		for(Long partyId : partyList){
			i++;
			stringBuffer.append(partyId);
			if(i<partyList.size())
				stringBuffer.append(",");
		}	
		
		// coalesce turns a null communication id into an empty string. collect_list skips nulls,
		// so without it the commid list could be shorter than the evidenceid list, while
		// createAlert and updateAlert read commIds at the evidence index.
		String dbtable ="(select party_id,risk_evidence_id,coalesce(communication_id,'') as communication_id from sifs.risk_evidence where party_id in ("+stringBuffer.toString()+") and date(date_time)='"+evidenceDate+"' AND RISK_INDICATOR_ID in ("+riskIndicatorIDCSV+"))";	
		sifsLogger.debug(dbtable);
		sifsLogger.debug(spark.conf().get("db2jdbcurl"));

		Dataset<Row> riskEvidences = spark.read()
				  .format("jdbc")
				  .option("url", spark.conf().get("db2jdbcurl"))
				  .option("dbtable", dbtable)
				  .option("user", spark.conf().get("db2user"))
				  .option("password", spark.conf().get("db2password"))
				  .load(); 
 
		// The output columns are PARTY_ID, evidenceid and commid.
		Dataset<Row> aggregatedSet = riskEvidences.groupBy("PARTY_ID").agg(functions.collect_list("RISK_EVIDENCE_ID").
				as("evidenceid"),functions.collect_list("COMMUNICATION_ID").as("commid"));
		
		return aggregatedSet;
	}
	
	/**
	 * Returns open alerts of the type that ended zero to ten days before evalDate, each with lists
	 * of its non-derived indicator scores and ids taken on its end date.
	 */
	public Dataset<Row> getPendingAlertsByType(String useCaseType, String evalDate, Dataset<Row> alertDs) throws Exception{
		try{
			String dbtable ="(SELECT S.ALERT_ID, AL.ALERT_END_DATE,S.RISK_INDICATOR_ID, S.SCORE FROM SIFS.ALERT_RISK_INDICATOR_SCORE S, SIFS.RISK_INDICATOR_MASTER M, SIFS.ALERT AL WHERE AL.ALERT_ID = S.ALERT_ID AND AL.ALERT_STATUS <>'Closed' AND  trim(AL.ALERT_TYPE)= '"+useCaseType+"' AND (days(to_date('"+evalDate+"','YYYY-MM-DD')) - days(ALERT_END_DATE))  between 0 and 10 AND DATE(DATE_TIME) = AL.ALERT_END_DATE AND S.RISK_INDICATOR_ID = M.RISK_INDICATOR_ID AND M.RISK_INDICATOR_CATEGORY != 'Derived')";
			Dataset<Row> histRIScoreResults = spark.read().format("jdbc").option("url", spark.conf().get("db2jdbcurl"))
					.option("dbtable", dbtable).option("user", spark.conf().get("db2user"))
					.option("password", spark.conf().get("db2password")).load();
			// One row per alert and end date, with SCORE and RISK_INDICATOR_ID collected as lists
			// from the same rows.
			Dataset<Row> aggregatedSet = histRIScoreResults.groupBy("ALERT_ID", "ALERT_END_DATE")
					.agg(functions.collect_list("SCORE").as("SCORE"),
							functions.collect_list("RISK_INDICATOR_ID").as("RISK_INDICATOR_ID"));
		
			aggregatedSet.cache();
			if(alertDs!=null) {
				// Only alertDs entries with isAlert false are used; the left_anti join then keeps
				// only aggregated alerts whose ALERT_ID matches none of their alertId values.
				alertDs=alertDs.filter(alertDs.col("isAlert").equalTo(false));
				Dataset<Row>  unprocessedAlerts = aggregatedSet.join(alertDs, aggregatedSet.col("ALERT_ID").equalTo(alertDs.col("alertId")), "left_anti")
						.select("ALERT_ID", "ALERT_END_DATE", "SCORE", "RISK_INDICATOR_ID");
				return unprocessedAlerts;
			}
			return aggregatedSet.select("ALERT_ID", "ALERT_END_DATE", "SCORE", "RISK_INDICATOR_ID");
		}
		catch(Exception excp){
			// Errors are logged and the method returns null instead of throwing.
			sifsLogger.error("Error while fetching Alert History in getPendingAlertsByType ", excp);
		}
		return null;
	}
	
	/**
	 * Pairs evidence of indicator rd1 on frontOrderDate with evidence of indicator rd2 for the
	 * same party. The second evidence's timestamp must lie between the first's minus maxThreshold
	 * and the first's minus minThreshold, and the first evidence's tickers are joined in.
	 */
	public Dataset<Row> getEventProximityEvidences(String rd1, String rd2, String frontOrderDate, String maxThreshold, String minThreshold) throws Exception {
		try{
		String dbtable = "(select s1.risk_evidence_id as frontri_id, s2.risk_evidence_id as intentri_id, s1.party_id, "
				+ "s1.date_time as front_date, s2.date_time as intent_date, etr.ticker from sifs.risk_evidence s1, "
				+ "sifs.risk_evidence s2, sifs.evidence_ticker_rel etr "
				+ "where s1.risk_indicator_id = "+rd1+" and s2.risk_indicator_id = "+rd2+" and s1.party_id = s2.party_id "
				+ "and s1.risk_evidence_id = etr.risk_evidence_id " 
				+ "and date(s1.date_time) = '"+frontOrderDate+"' "
				+ "and s2.date_time between (s1.date_time - "+maxThreshold+" ) "
				+ "and s1.date_time - " + minThreshold+" )";
		
		sifsLogger.debug("sql"+dbtable);
		Dataset<Row> eventProximityRI = spark.read().format("jdbc")
                .option("url", spark.conf().get("db2jdbcurl")).option("dbtable", dbtable)
                .option("user", spark.conf().get("db2user")).option("password", spark.conf().get("db2password"))
                .load();
		// count() runs the query for the log; any error is caught, logged, and null returned.
		sifsLogger.debug("result :"+eventProximityRI.count());
		return eventProximityRI;
		}catch(Exception excp){
			sifsLogger.error("Error while fetching EventProximity in getEventProximityEvidences ", excp);
		}
		return null;
	}
	/**
	 * Posts one evidence built from a RiskEvidence and returns the created ids as longs. The code
	 * must have the lookup-code:indicator-id form produced by getRiskEvidence(String[], String);
	 * without a colon the index 1 access throws.
	 */
	public long[] persistRiskEvidence(RiskEvidence sourceObj) throws Exception {
		JSONObject alertJSON=new JSONObject();
		JSONObject jsonObject =new JSONObject();
		
		JSONArray parties = new JSONArray();
		// Each involved party becomes an object with partyid and its mapped role; a null map from
		// getInvolvedParties throws here.
		Map<Long, String> sourceParties= sourceObj.getInvolvedParties();
		Iterator<Long> keys = sourceParties.keySet().iterator();
		while(keys.hasNext()){
			JSONObject partyObject =new JSONObject();
			Long curr = keys.next();
			partyObject.put("partyid", curr.longValue());  
			partyObject.put("role", sourceParties.get(curr));
			parties.put(partyObject);
		}
		JSONArray evidences = new JSONArray();
		
			String [] LookupCode = sourceObj.getCode().split(":");
			JSONObject ejsonObject=new JSONObject();
			ejsonObject.put("type", sourceObj.getEvidenceType());
			ejsonObject.put("description", sourceObj.getDescription());
			ejsonObject.put("riskscore", sourceObj.getScore());
			// E.g. code M1:42 sends riskindicatorid 42 and riskModelLookupCode M1; the part after
			// the colon must parse as an int.
			ejsonObject.put("riskindicatorid", Integer.parseInt(LookupCode[1]));
			ejsonObject.put("riskModelLookupCode",LookupCode[0]);
			ejsonObject.put("involvedparties", parties);
			ejsonObject.put("side",sourceObj.getSide());
			ejsonObject.put("tickers",sourceObj.getTickers());
			// Formatted as MM/dd/yyyy HH:mm:ss, the same output form persistRiskEvidence(String)
			// sends.
			ejsonObject.put("timestamp",new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(sourceObj.getEvidenceTime()));
			evidences.put(ejsonObject);
		
		jsonObject.put("evidences", evidences);
		alertJSON.put("alert", jsonObject);
		String content = alertJSON.toString();
		sifsLogger.debug("calling create evidence service : " + content);
		String token = properties.get("jwtToken");
		String result = SIFSRestClient.invokePOST(token, properties.get("CreateEvidenceREST"), content);
		JSONObject r=new JSONObject(result);
		// Same reply shape as the JSON overload: message is a JSON string holding the evidences
		// array.
		JSONArray evidenceIds=new JSONObject((String) r.get("message")).getJSONArray("evidences");
		long [] ids=new long[evidenceIds.length()];
		for(int i=0;i<evidenceIds.length();i++){
			ids[i]=((JSONObject)evidenceIds.get(i)).getLong("evidenceid");
			sifsLogger.debug("Evidence id created : "+ids[i]);
		}
		
		return ids;
	}
	/**
	 * Quotes each entry and joins them with commas, e.g. {A:1, B:2} gives 'A:1','B:2'; an empty
	 * array returns null.
	 */
	private String extractRiskIndicatorAsString(String[] riskIndicatorIDs) {
		String rIStr = null;
		for (int k = 0; k < riskIndicatorIDs.length; k++) {
			String key = riskIndicatorIDs[k];
			if (rIStr != null) {
				rIStr += ",'" + key + "'";
			} else {
				rIStr = "'" + key + "'";
			}
		}
		return rIStr;
	}

	/**
	 * Reads evidence joined with tickers over maxThreshold days ending on evidenceDate for one
	 * model lookup code; the riskIndicatorCodes values are matched, quoted, against
	 * RISK_INDICATOR_ID.
	 */
	public Dataset<Row> getRiskEvidencesForMultipleDays(String[] riskIndicatorCodes, String evidenceDate, String maxThreshold,
			String modelLookupCode) {
		String riskIndicatorCodeCSV = "";
		String PartyIdsCodeCSV = "";
		for(int k=0;k<riskIndicatorCodes.length-1;k++)
			riskIndicatorCodeCSV += "'"+riskIndicatorCodes[k]+"',";
		
		if(riskIndicatorCodes.length>0)
			riskIndicatorCodeCSV += "'"+riskIndicatorCodes[riskIndicatorCodes.length-1]+"'";
		
		// With maxThreshold 2 and evidenceDate D, the window runs from D-2 through D inclusive.
		String dbtable = "(select e.RISK_EVIDENCE_ID,RISK_INDICATOR_ID,DATE_TIME,PARTY_ID,RISK_SCORE,TICKER from sifs.risk_evidence e , sifs.evidence_ticker_rel et where date(date_time) between (date('"+ evidenceDate+ "') - " + maxThreshold+ " DAYS ) "
				+ "and date('"+ evidenceDate+"') AND MODEL_LOOKUP_CODE in ('"+ modelLookupCode+ "' ) "
				+ "AND E.RISK_INDICATOR_ID IN ("+ riskIndicatorCodeCSV+ ") AND E.RISK_EVIDENCE_ID=ET.RISK_EVIDENCE_ID "+ "and e.risk_evidence_id=et.risk_evidence_id)";

		sifsLogger.debug(dbtable);
		// The connection settings come from the properties map, as in getCommRiskEvidences.
		Dataset<Row> riskEvidences = spark.read().format("jdbc").option("url", properties.get("db2jdbcurl"))
				.option("dbtable", dbtable).option("user", properties.get("user"))
				.option("password", properties.get("password")).load();

		return riskEvidences;
	}

}
