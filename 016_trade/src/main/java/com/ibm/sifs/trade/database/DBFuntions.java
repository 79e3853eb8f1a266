/*
 * Reads one day's risk evidence rows from the sifs schema through Spark's JDBC source and maps
 * each row into a RiskEvidence bean. The public path builds a filter list from lookup codes and
 * splices it, with the escaped date, into a subquery in parentheses that is passed as the dbtable
 * option. It then maps the result columns by position. The connection URL, user and password come
 * from the Spark session configuration, so those keys must be set before either query method runs.
 */
package com.ibm.sifs.trade.database;

import com.ibm.sifs.trade.framework.types.RiskEvidence;
import com.ibm.sifs.trade.inference.TradeInference;

import java.io.Serializable;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.spark.api.java.function.MapFunction;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

public class DBFuntions implements Serializable {

	/**
	 * The logger is static and transient, so it is not serialized with instances sent to
	 * executors. It is named after TradeInference, so its output appears under that class's
	 * logger.
	 */
	static final transient Logger sifsLogger = LogManager.getLogger(TradeInference.class);

	@SuppressWarnings("unused")
	private Dataset<RiskEvidence> getRiskEvidenceOld(String riskIndicatorIDs [], String evidenceDate,  SparkSession spark){

		String riskIndicatorIDCSV ="";

		// Appends every id except the last with a trailing comma, and the guard below adds the
		// last one without a comma. For {"1","2","3"} the list is 1,2,3, and an empty array leaves
		// it empty.
		for(int k = 0; k < riskIndicatorIDs.length-1 ; k++){
			riskIndicatorIDCSV += toNumericLiteral(riskIndicatorIDs[k]) + ",";			
		}

		if(riskIndicatorIDs.length > 0){
			riskIndicatorIDCSV += toNumericLiteral(riskIndicatorIDs[riskIndicatorIDs.length -1]);
		}
		String dbtable="(select * from sifs.risk_evidence where date(date_time)='"+escapeSqlLiteral(evidenceDate)+"' AND RISK_INDICATOR_ID in ("+riskIndicatorIDCSV+"))";
		sifsLogger.debug(dbtable);
		sifsLogger.debug(spark.conf().get("db2jdbcurl"));

		// spark.conf().get throws if a key is unset. Spark runs the dbtable text in parentheses as
		// a subquery on the database.
		Dataset<Row> riskEvidences = spark.read()
				.format("jdbc")
				.option("url", spark.conf().get("db2jdbcurl"))
				.option("dbtable", dbtable)
				.option("user", spark.conf().get("db2user"))
				.option("password", spark.conf().get("db2password"))
				.load();

		Dataset<RiskEvidence> evidenceSet = riskEvidences.map(
				new MapFunction<Row, RiskEvidence>() {
					public RiskEvidence call(Row row) throws Exception {

						RiskEvidence re = new RiskEvidence();
						re.setPartyId(row.getLong(5));
						re.setId(row.getLong(0));
						re.setCode(new Long(row.getLong(1)).toString());
						re.setScore(row.getDouble(2));
						re.setEvidenceTime(row.getTimestamp(3));
						re.setCommId(row.getString(7));
						re.setSide(row.getString(8));
						return re;
					}
				}, Encoders.bean(RiskEvidence.class));
		return evidenceSet;
	}

	/**
	 * Evidence rows are inner-joined to evidence_ticker_rel, so an evidence row with several
	 * ticker rows yields one RiskEvidence per ticker.
	 */
	public Dataset<RiskEvidence> getRiskEvidence(String riskIndicatorIDs [], String evidenceDate,  SparkSession spark){

		String riskIndicatorIDCSV = extractRiskIndicatorAsString(riskIndicatorIDs);
		sifsLogger.debug("Risk indicators :"+ riskIndicatorIDCSV);

		String dbtable="(select e.RISK_EVIDENCE_ID,RISK_INDICATOR_ID,DATE_TIME,PARTY_ID,RISK_SCORE,TICKER,TRADE_SIDE, RISK_EVIDENCE_TYPE_ID, RISK_INDICATOR_LOOKUP_CODE from sifs.risk_evidence e , sifs.evidence_ticker_rel et where date(date_time)='"+escapeSqlLiteral(evidenceDate)+"' AND RISK_INDICATOR_LOOKUP_CODE in ("+riskIndicatorIDCSV+") and e.risk_evidence_id=et.risk_evidence_id)";
		System.out.println(dbtable);
		sifsLogger.debug(dbtable);
		sifsLogger.debug(spark.conf().get("db2jdbcurl"));

		Dataset<Row> riskEvidences = spark.read()
				.format("jdbc")
				.option("url", spark.conf().get("db2jdbcurl"))
				.option("dbtable", dbtable)
				.option("user", spark.conf().get("db2user"))
				.option("password", spark.conf().get("db2password"))
				.load();

		Dataset<RiskEvidence> evidenceSet = riskEvidences.map(
				new MapFunction<Row, RiskEvidence>() {
					public RiskEvidence call(Row row) throws Exception {

						// Column positions follow the select list of the query above
						RiskEvidence re = new RiskEvidence();
						re.setPartyId(row.getLong(3));
						re.setId(row.getLong(0));
						re.setCode(row.getString(8));
						re.setScore(row.getDouble(4));
						re.setEvidenceTime(row.getTimestamp(2));
						re.setSide(row.getString(6));
						re.setTickers(row.getString(5));
						return re;
					}
				}, Encoders.bean(RiskEvidence.class));
		return evidenceSet;
	}

	/**
	 * Wraps each escaped id in quotes and joins them with commas, so {"A","B"} gives 'A','B' and a
	 * value O'X becomes 'O''X'.
	 */
	private String extractRiskIndicatorAsString(String riskIndicatorIDs[]){
		String rIStr = null;
		for (int k = 0; k < riskIndicatorIDs.length; k++){
			String key = escapeSqlLiteral(riskIndicatorIDs[k]);
			if(rIStr != null){
				rIStr +=",'"+key+"'";
			}else{
				rIStr = "'"+key+"'";
			}

		}
		return rIStr;
	}

	// Renders a numeric risk indicator id as an SQL number
	private static String toNumericLiteral(String value){
		return Long.toString(Long.parseLong(value.trim()));
	}

	// Doubles single quotes so the value stays inside its SQL string literal
	private static String escapeSqlLiteral(String value){
		return value == null ? null : value.replace("'", "''");
	}
}
