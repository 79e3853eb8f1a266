/*
 * Loads one day of order, quote, execution, trade, FX transaction and FX market summary data
 * through FTRDataAccess when constructed, and exposes each as a Dataset<Row> through a getter. The
 * HDFS argument picks the source: exactly "hdfs" reads each feed by date, and any other value
 * queries a time range covering that whole day. Each feed load has its own catch, so a failing
 * feed is logged, its field stays null and the remaining feeds still load. The trade configuration
 * is read last, outside any catch.
 */
package com.ibm.sifs.trade.framework;

import com.ibm.ccs.dataaccess.api.FTRDataAccess;

import java.io.Serializable;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

/**
 * This class extracts Order and Trade data from the standard data sources.
 * 
 */
public class TradeDataSource  implements Serializable {

	/**
	 * Being static, the logger is never part of an instance's serialized state.
	 */
	final static  transient Logger sifsLogger = LogManager.getLogger(TradeDataSource.class);
	private Dataset<Row> orderDS;
	private Dataset<Row> quoteDS;
	private Dataset<Row> executionDS;
	private Dataset<Row> tradeDS;
	private Dataset<Row> FXTransactionsDS;
	private Dataset<Row> FXQuotesDS;
	
	private Dataset<Row> percentageDS;

	public TradeDataSource(SparkSession spark, String analysisDate, String HDFS) {

		//pass the date value in the format YYYY-MM-DD
		System.out.println("****TDS "+analysisDate+" "+HDFS);

		sifsLogger.info("TradeDataSource Fetched Data from FTR for date: "+analysisDate);
		// The match is case-sensitive, so "HDFS" takes the range-query branch, and a null argument
		// throws NullPointerException.
		if(HDFS.equals("hdfs")) {
			try {
				orderDS  =FTRDataAccess.getOrderfromHDFS(spark,  analysisDate);

			} catch (Exception e) {
				sifsLogger.error("Error reading order data for "+analysisDate, e);
			}	

			try {
				quoteDS = FTRDataAccess.getQuotefromHDFS(spark, analysisDate );

			} catch (Exception e) {
				sifsLogger.error("Error reading quotes data for "+analysisDate, e);
			}	

			try {
				executionDS  =FTRDataAccess.getExectionfromHDFS(spark,  analysisDate);

			} catch (Exception e) {
				sifsLogger.error("Error reading execution data for "+analysisDate, e);
			}	

			try {
				tradeDS = FTRDataAccess.getTradefromHDFS(spark, analysisDate);

			} catch (Exception e) {
				sifsLogger.error("Error reading trade data for "+analysisDate, e);
			}	
			
			try {
				FXTransactionsDS = FTRDataAccess.getFXTransactionsfromHDFS(spark, analysisDate);

			} catch (Exception e) {
				sifsLogger.error("Error reading FXTransactions data for "+analysisDate, e);
			}	
			
			try {
				FXQuotesDS = FTRDataAccess.getFXMarketSummaryfromHDFS(spark, analysisDate);

			} catch (Exception e) {
				sifsLogger.error("Error reading FXTransactions data for "+analysisDate, e);
			}	
			
		}
		else
		{
			System.out.println("*****HIVE*********");
			try {
				// The day's range is built by string concatenation: for an analysisDate D, the
				// query covers "D 00:00:00.000" to "D 23:59:59.999", so D must be in the
				// YYYY-MM-DD form noted above.
				orderDS  =FTRDataAccess.getOrders(spark,  analysisDate.concat(" 00:00:00.000"),   analysisDate.concat(" 23:59:59.999"));

			} catch (Exception e) {
				sifsLogger.error("Error reading order data for "+analysisDate, e);
			}	

			try {
				quoteDS = FTRDataAccess.getQuotes(spark, analysisDate.concat(" 00:00:00.000"), analysisDate.concat(" 23:59:59.999"));

			} catch (Exception e) {
				sifsLogger.error("Error reading quotes data for "+analysisDate, e);
			}	

			try {
				executionDS  =FTRDataAccess.getExecutions(spark,  analysisDate.concat(" 00:00:00.000"),   analysisDate.concat(" 23:59:59.999"));

			} catch (Exception e) {
				sifsLogger.error("Error reading execution data for "+analysisDate, e);
			}	

			try {
				tradeDS = FTRDataAccess.getTrades(spark, analysisDate.concat(" 00:00:00.000"), analysisDate.concat(" 23:59:59.999"));

			} catch (Exception e) {
				sifsLogger.error("Error reading trade data for "+analysisDate, e);
			}	
			
			try {
				FXTransactionsDS  =FTRDataAccess.getFXTransactions(spark,  analysisDate.concat(" 00:00:00.000"),   analysisDate.concat(" 23:59:59.999"));

			} catch (Exception e) {
				// These two catches print the stack trace and log the message without attaching
				// the exception, unlike the earlier catches.
				e.printStackTrace(); 
				sifsLogger.error("Error reading FXTransactions data for "+analysisDate);
			}	
			
			try {
				FXQuotesDS = FTRDataAccess.getFXMarketSummary(spark, analysisDate.concat(" 00:00:00.000"), analysisDate.concat(" 23:59:59.999"));

			} catch (Exception e) {
				e.printStackTrace();
				sifsLogger.error("Error reading FXTransactions data for "+analysisDate);
			}	

		}


		// Unlike the feed loads, this call has no catch, so an exception here propagates out of
		// the constructor.
		percentageDS =FTRDataAccess.getTradeConfig(spark);	


	}


	/**
	 * Each getter returns whatever the constructor stored, which is null for any feed whose load
	 * threw.
	 */
	public Dataset<Row> getPercentageDS() {
		return percentageDS;
	}

	public Dataset<Row> getOrderDataset()
	{
		return orderDS;
	}

	public Dataset<Row> getQuoteDataset()
	{
		return quoteDS;
	}

	public Dataset<Row> getExecutionDataset()
	{
		return executionDS;
	}

	public Dataset<Row> getTradeDataset()
	{
		return tradeDS;
	}

	public Dataset<Row> getFXTransactionsDataset()
	{
		return FXTransactionsDS;
	}

	public Dataset<Row> getFXQuotesDataset()
	{
		return FXQuotesDS;
	}



}
