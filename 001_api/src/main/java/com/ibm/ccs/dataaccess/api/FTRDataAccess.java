/*
 * Loads trading data into Spark as untyped Dataset<Row> values, either from per-day CSV files
 * under the directory named by the session's HDFSFilePath setting or from tables and views in the
 * ccsdb catalog. Every method is static and takes the caller's SparkSession, and that session is
 * the only state they share. Most file readers register a temporary view under a fixed name, so
 * calling the same reader again replaces the earlier view. Catalog readers come in two forms: one
 * filters on an inclusive time range whose bounds pass through escapeSqlLiteral into the SQL text,
 * and the other filters on a list of ids through the DataFrame API.
 */
package com.ibm.ccs.dataaccess.api;

import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.functions;

@SuppressWarnings("serial")
public class FTRDataAccess {

	/**
	 * Escapes a value for use inside a double-quoted Spark SQL string literal.
	 */
	private static String escapeSqlLiteral(String value) {
		// A null bound is returned unchanged, and Java string concatenation in the callers then
		// writes the text null between the quotes.
		if (value == null) {
			return null;
		}
		// Backslashes are doubled before quotes are escaped, because the other order would double
		// the backslash just placed before each quote. Take a"b: escaping the quote first gives
		// a\"b, and a later backslash pass would turn that into a\\"b, where \\ is one literal
		// backslash and the bare quote ends the string literal early.
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * read Order Data From Disk
	 * @param spark
	 * @param AnalysisDate
	 * @return orderDS
	 */
	public static Dataset<Row> getOrderfromHDFS(SparkSession spark, String AnalysisDate) {
		// HDFSFilePath must end with a separator, because the subdirectory is appended directly: a
		// base of /data/ and AnalysisDate D give /data/order/Order_D.csv. If the setting is
		// absent, RuntimeConfig.get throws NoSuchElementException before any read takes place.
		String filepath = spark.conf().get("HDFSFilePath") + "order/Order_" + AnalysisDate + ".csv";
		
		// The header line supplies column names, column types are inferred from the data, and
		// timestamps are parsed with the yyyy-MM-dd HH:mm:ss pattern.
		Dataset<Row> orderDS = spark.read().option("treatEmptyValuesAsNulls", "true").option("header", "true").option("inferSchema", "true")
				.option("timestampFormat", "yyyy-MM-dd HH:mm:ss").option("delimiter", ",").csv(filepath);

		// Registers the data under the session-scoped name orders, replacing any view of that name
		// left by an earlier call, so later SQL in the same session can query it. The returned
		// Dataset is a query over that view, not the reader's own Dataset.
		orderDS.createOrReplaceTempView("orders");
		orderDS = spark.sql("select * from orders");

		return orderDS;
	}
	/**
	 * read execution data from disk
	 * @param spark
	 * @param AnalysisDate
	 * @return executionDS
	 */
	public static Dataset<Row> getExectionfromHDFS(SparkSession spark, String AnalysisDate) {
		String filepath = spark.conf().get("HDFSFilePath") + "execution/Execution_" + AnalysisDate + ".csv";
		Dataset<Row> executionDS = spark.read().option("treatEmptyValuesAsNulls", "true").option("header", "true").option("inferSchema", "true")
				.option("timestampFormat", "yyyy-MM-dd HH:mm:ss").option("delimiter", ",").csv(filepath);

		executionDS.createOrReplaceTempView("executions");
		executionDS = spark.sql("select * from executions");

		return executionDS;
	}
	
	/**
	 * Same read as getExectionfromHDFS but from the sampleExecution_ file. It is registered under
	 * its own view name, sampleExecutions, so it leaves the executions view in place.
	 */
	public static Dataset<Row> getSampleExectionfromHDFS(SparkSession spark, String AnalysisDate) {
		String filepath = spark.conf().get("HDFSFilePath") + "execution/sampleExecution_" + AnalysisDate + ".csv";
		
		Dataset<Row> executionDS = spark.read().option("treatEmptyValuesAsNulls", "true").option("header", "true").option("inferSchema", "true")
				.option("timestampFormat", "yyyy-MM-dd HH:mm:ss").option("delimiter", ",").csv(filepath);

		executionDS.createOrReplaceTempView("sampleExecutions");
		executionDS = spark.sql("select * from sampleExecutions");

		return executionDS;
	}
	
	/**
	 * read quote data from disk
	 * @param spark
	 * @param AnalysisDate
	 * @return quoteDS
	 * **/

	public static Dataset<Row> getQuotefromHDFS(SparkSession spark, String AnalysisDate) {
		String filepath = spark.conf().get("HDFSFilePath") + "quote/Quote_" + AnalysisDate + ".csv";

		Dataset<Row> quoteDS = spark.read().option("treatEmptyValuesAsNulls", "true").option("header", "true").option("inferSchema", "true")
				.option("timestampFormat", "yyyy-MM-dd HH:mm:ss").option("delimiter", ",").csv(filepath);

		quoteDS.createOrReplaceTempView("quotes");
		quoteDS = spark.sql("select * from quotes");

		return quoteDS;
	}
	
	/**
	 * read trade data from disk 
	 * @param spark
	 * @param AnalysisDate
	 * @return tradeDS
	 * **/
	public static Dataset<Row> getTradefromHDFS(SparkSession spark, String AnalysisDate) {
		String filepath = spark.conf().get("HDFSFilePath") + "trade/Trade_" + AnalysisDate + ".csv";

		// Unlike the inferred readers, trades use a fixed six-column schema, so no inference pass
		// is made and the column types do not depend on what the file contains.
		Dataset<Row> tradeDS = spark.read().option("treatEmptyValuesAsNulls", "true").option("header", "true").schema("id STRING, datetime TIMESTAMP, symbol STRING, volume INT, price FLOAT, side STRING")
				.option("timestampFormat", "yyyy-MM-dd HH:mm:ss").option("delimiter", ",").csv(filepath);

		tradeDS.createOrReplaceTempView("trade");
		tradeDS = spark.sql("select * from trade");

		return tradeDS;
	}
	
	/**
	 * read FX Transactions data from disk 
	 * @param spark
	 * @param AnalysisDate
	 */
	public static Dataset<Row> getFXTransactionsfromHDFS(SparkSession spark, String AnalysisDate) {
		String filepath = spark.conf().get("HDFSFilePath") + "fxtransactions/FXTransactions_" + AnalysisDate + ".csv";

		Dataset<Row> FXTransactionDS = spark.read().option("treatEmptyValuesAsNulls", "true").option("header", "true").schema("id STRING, linkedOrderID STRING, tradedatetime TIMESTAMP, valueDate STRING, productType STRING, dealerCode STRING, portfolioCode STRING, counterpartyCode STRING, counterpartyName STRING, counterpartyLocation STRING, channel STRING, broker STRING, buyCCY STRING, sellCCY STRING, dealRate FLOAT, buyCCYAmount FLOAT, sellCCYAmount FLOAT, transactionStatus STRING, traderId STRING, symbol STRING")
				.option("timestampFormat", "yyyy-MM-dd HH:mm:ss").option("delimiter", ",").csv(filepath);

		FXTransactionDS.createOrReplaceTempView("fxTransactions");
		FXTransactionDS = spark.sql("select * from fxTransactions");

		return FXTransactionDS;
	}
	
	/**
	 * read FXMarketSummary data from disk 
	 * @param spark
	 * @param analysisDate
	 */
	public static Dataset<Row> getFXMarketSummaryfromHDFS(SparkSession spark, String analysisDate) {
		String filepath = spark.conf().get("HDFSFilePath") + "fxmarketsummary/FXMarketSummary_" + analysisDate + ".csv";
		Dataset<Row> FXMarketSummaryDS= spark.read().option("treatEmptyValuesAsNulls", "true").option("header", "true").schema("symbol STRING, periodNumber INT, open FLOAT, high FLOAT, low FLOAT, close FLOAT, mid FLOAT, periodStart TIMESTAMP, periodEnd TIMESTAMP, totalVolume FLOAT")
				.option("timestampFormat", "yyyy-MM-dd HH:mm:ss").option("delimiter", ",").csv(filepath);
		// Returns the read Dataset directly, and no temporary view is registered for it.
		return FXMarketSummaryDS;
	}
	
	public static Dataset<Row> getExecutions(SparkSession spark, String start, String end) {
		// Both bounds are inclusive and are cast to TIMESTAMP inside Spark, so start and end must
		// be strings that cast to timestamps. A row whose datetime equals end is returned. Rows
		// come back sorted by datetime, and ccsdb.executions_vw must resolve in the session's
		// catalog.
		Dataset<Row> exec_sqlDF = spark.sql(
				"SELECT id, symbol, datetime, brokerid as brokerId, traderid as traderId, clientId, orderqty as orderQty, price, side, currency from ccsdb.executions_vw where datetime"
				+ " >=cast(\"" + escapeSqlLiteral(start) + "\" as timestamp) AND datetime<=cast(\"" + escapeSqlLiteral(end) + "\" as timestamp) order by datetime");
		return exec_sqlDF;
	}
	
	public static Dataset<Row> getQuotes(SparkSession spark, String start, String end) {
		Dataset<Row> quote_sqlDF = spark.sql(
				"select id, datetime, symbol, currency, offerprice as offerPrice, bidprice as bidPrice, offersize as offerSize, "
				+ "bidsize as bidSize from ccsdb.tblquotes where datetime >=cast(\"" + escapeSqlLiteral(start) + "\" as timestamp) AND datetime<=cast(\"" + escapeSqlLiteral(end) 
				+ "\" as timestamp) order by datetime");
		return quote_sqlDF;
	}
	
	public static Dataset<Row> getTrades(SparkSession spark, String start, String end) {
		Dataset<Row> trade_sqlDF = spark.sql(
				"select id, datetime, symbol, volume, price, side from ccsdb.tbltrades where datetime >=cast(\"" + escapeSqlLiteral(start) + "\" as timestamp) AND datetime<=cast(\""
						+ escapeSqlLiteral(end) + "\" as timestamp) order by datetime");
		return trade_sqlDF;
	}
	
	public static Dataset<Row> getFXMarketSummary(SparkSession spark, String start, String end) {
		// The range is tested on periodStart alone, so a period that starts at or before end is
		// returned even when its periodEnd falls after end.
		Dataset<Row> FXMarketSummary_sqlDF = spark.sql(
				"select symbol, periodNumber, open, high, low, close ,\n" + 
						"mid, periodStart, periodEnd, totalVolume from ccsdb.tblFXMarketSummary where periodStart >=cast(\"" + escapeSqlLiteral(start) + "\" as timestamp) AND periodStart <=cast(\""
						+ escapeSqlLiteral(end) + "\" as timestamp) order by periodStart");
		return FXMarketSummary_sqlDF;
	}
	
	
public static Dataset<Row> getFXTransactions(SparkSession spark, String start, String end) {
		Dataset<Row> FXTransactions_sqlDF = spark.sql(
				"select id , linkedOrderID , tradedatetime, valueDate , productType  , dealerCode  ,\n" + 
						"portfolioCode , counterpartyCode , counterpartyName , counterpartyLocation ,channel ,broker ,buyCCY ,sellCCY , dealRate, buyCCYAmount\n" + 
						", sellCCYAmount, transactionStatus , traderId , symbol from ccsdb.tblFXTransactions where tradedatetime >=cast(\"" + escapeSqlLiteral(start) + "\" as timestamp) AND tradedatetime"
						+ "<=cast(\"" + escapeSqlLiteral(end) + "\" as timestamp) order by tradedatetime");
		return FXTransactions_sqlDF;
	}
	
	
	public static Dataset<Row> getOrders(SparkSession spark, String start, String end) {

		// The trader column is returned here as partyId, while the execution readers return it as
		// traderId, so code that relates orders to executions must use both names.
		Dataset<Row> order_sqlDF = spark.sql("select id, symbol, datetime, traderid as partyId, orderqty as orderQty, price, side, currency,reforderid"
				+ " as refOrderId, ordertype as orderType from ccsdb.orders_vw where datetime >=cast(\""
				+ escapeSqlLiteral(start) + "\" as timestamp) AND datetime<=cast(\"" + escapeSqlLiteral(end) + "\" as timestamp) order by datetime");

		return order_sqlDF;
	}

	/**
	 * Selects the whole view and then keeps rows whose id is in the list, with no ordering
	 * applied. The id list must not be null because toArray is called on it. Duplicate ids do not
	 * duplicate rows, since isin only tests membership.
	 */
	public static Dataset<Row> getExecutions(SparkSession spark, List<String> id) {

		Dataset<Row> exec_sqlDF = spark.sql("SELECT id, symbol, datetime, brokerid as brokerId, traderid as traderId, "
				+ "clientId, orderqty as orderQty, price, side, currency from ccsdb.executions_vw")
				.where(functions.col("id").isin(id.toArray()));

		return exec_sqlDF;
	}

	public static Dataset<Row> getQuotes(SparkSession spark, List<String> id) {

		 Dataset<Row> quote_sqlDF = spark.sql(
				"select id, datetime, symbol, currency, offerprice as offerPrice, bidprice as bidPrice, offersize"
						+ " as offerSize, bidsize as bidSize from ccsdb.tblquotes")
				.where(functions.col("id").isin(id.toArray()));

		return quote_sqlDF;
	}

	public static Dataset<Row> getTrades(SparkSession spark, List<String> id) {

		Dataset<Row> trade_sqlDF = spark.sql(
				"select id, datetime, symbol, volume, price, side from ccsdb.tbltrades")
				.where(functions.col("id").isin(id.toArray()));

		return trade_sqlDF;
	}

	public static Dataset<Row> getOrders(SparkSession spark, List<String> id) {

		Dataset<Row> order_sqlDF = spark.sql("select id, symbol, datetime, traderid as partyId,"
				+ " orderqty as orderQty, price, side, currency, reforderid as refOrderId,ordertype as orderType"
				+ " from ccsdb.orders_vw")
				.where(functions.col("id").isin(id.toArray()));

		return order_sqlDF;
	}
	
	/**
	 * Reads config/tradeConfig.csv under HDFSFilePath, with no date in its name. No timestampFormat
	 * is set, so timestamp inference uses Spark's default patterns.
	 */
	public static Dataset<Row> getTradeConfig(SparkSession spark) {
	
		Dataset<Row> df = spark.read().format("com.databricks.spark.csv").option("treatEmptyValuesAsNulls", "true").option("header", "true").option("inferSchema", "true")
				.option("delimiter", ",").csv(spark.conf().get("HDFSFilePath") + "config/tradeConfig.csv");
		
		return df;
	}
}
