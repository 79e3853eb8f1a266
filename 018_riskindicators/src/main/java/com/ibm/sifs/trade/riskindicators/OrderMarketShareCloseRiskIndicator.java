/*
 * Flags symbol/side pairs whose order quantity inside a configured market-close window is large
 * compared with the volume traded in that same window. detectRisk filters orders and trades to the
 * window with Spark SQL and sums each per symbol and side. It divides the two sums into an
 * order-to-trade percentage and keeps the pairs at or above their symbol's threshold. Kept pairs
 * are scored and joined back to the raw orders and trades, and both results go to the base class
 * as trade evidence and risk evidence. The temp views "orderData", "tradeData" and "stagingds"
 * must be registered before the queries that read them.
 */
package com.ibm.sifs.trade.riskindicators;

import com.ibm.sifs.trade.framework.TradeDataExtractor;
import com.ibm.sifs.trade.framework.TradeDataSource;
import com.ibm.sifs.trade.framework.TradeRiskIndicator;
import com.ibm.sifs.trade.framework.types.RiskEvidence;
import com.ibm.sifs.trade.framework.types.TradeEvidence;
import com.ibm.sifs.trade.framework.utils.SigmoidFunc;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.spark.api.java.function.MapFunction;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.StructType;

/**
 * The anonymous MapFunction in detectRisk is an inner class of this one, so an instance may be
 * serialized with it when Spark sends the function to executors.
 */
public class OrderMarketShareCloseRiskIndicator extends TradeRiskIndicator implements Serializable {
	
	final static transient Logger sifsLogger = LogManager.getLogger(OrderMarketShareCloseRiskIndicator.class);
    
    /**
     * Static, so every instance shares one session; detectRisk sets it from getSpark() and the
     * file helpers overwrite it with getOrCreate.
     */
    private static SparkSession sSession;

	public void detectRisk(TradeDataSource tds) {
		// Must happen first, because every sSession.sql call below runs on this session.
		this.sSession = getSpark();
		//List of symbols and their thresholds
		Dataset<Row> percentageDS = tds.getPercentageDS();

		//Renaming the symbol to ticker to match the orders DS
			percentageDS = percentageDS.withColumnRenamed("symbol","ticker");
	
		/*
		 * Getting the starting and ending time for Close 
		 */
		String closeMarketStartTime = getConfig().getProperty("marketCloseSurveillanceWindowStart");
		String closeMarketEndTime = getConfig().getProperty("marketCloseSurveillanceWindowEnd");
		
		// Keeps only the text before the first space of the analysis date and appends each
		// configured time to it, so both bounds fall on the analysis day, e.g. a start time of
		// 15:50:00 gives "<date> 15:50:00".
		String tradingDate = getConfig().getAnalysisDate().split(" ")[0];
		String closeMarketStartDateTime = tradingDate+ " " + closeMarketStartTime;
		String closeMarketEndDateTime = tradingDate+ " " + closeMarketEndTime;
		// convertToDate returns null instead of throwing, so a window property that does not parse
		// stops the run here rather than being spliced into the SQL text below.
		if (convertToDate(closeMarketStartDateTime) == null || convertToDate(closeMarketEndDateTime) == null) {
			throw new IllegalArgumentException("Invalid market close surveillance window: " + closeMarketStartDateTime + " - " + closeMarketEndDateTime);
		}
		
		
		/*
		 * Market Close Order Information
		 */
		
		Dataset<Row> orderDS = tds.getOrderDataset();
		
		// The view name is session-wide and the open-market indicator registers the same name, so
		// whichever registered last owns it when the query runs.
		orderDS.createOrReplaceTempView("orderData");
		// Both bounds are inclusive, and Spark casts the spliced window strings to timestamps.
		String sqlQuery = "select id,symbol,datetime,partyId,orderQty,price,side,orderType,currency from orderData where dateTime >= cast('"+closeMarketStartDateTime+"' as timestamp) and dateTime <= cast('"+closeMarketEndDateTime+"' as timestamp)";
		
		sifsLogger.debug(sqlQuery);
		Dataset<Row> marketCloseOrdersDS = sSession.sql(sqlQuery);
		// show(false) runs a Spark job and prints up to 20 rows without truncating long values.
		marketCloseOrdersDS.show(false);
		// One row per symbol and side: totalOrders sums orderQty, the earliest and latest order
		// times bound the evidence, and collect_set gives the distinct partyIds that later become
		// the risk evidence trader list.
		Dataset<Row> preMarketOrdersBySymbolDS = marketCloseOrdersDS.groupBy("symbol","side").agg(functions.sum("orderQty").as("totalOrders"), functions.min("datetime").as("evidenceStartTime"), functions.max("datetime").as("evidenceEndTime"),functions.collect_set("partyId").as("traderIds"));
		preMarketOrdersBySymbolDS.show(false);
		
		/*
		 * Market Close Trade Informatiom
		 */
		
		//Get all the Trades
		Dataset<Row> tradeDS = tds.getTradeDataset();
		tradeDS.show(false);
	
		tradeDS.createOrReplaceTempView("tradeData");
		// Uses the same inclusive window as the orders, so both sums cover identical times.
		Dataset<Row> marketTradeDS = sSession.sql("select id,symbol,datetime,price,volume,side from tradeData where dateTime >= cast('"+closeMarketStartDateTime+"' as timestamp) and dateTime <= cast('"+closeMarketEndDateTime+"' as timestamp)");
		Dataset<Row>  marketTradeBySymbolDS = marketTradeDS.groupBy("symbol","side").agg(functions.sum("volume").as("totalTrades"));
		marketTradeBySymbolDS.show(false);
		// Inner join on symbol and side, so a pair with orders but no trades in the window, or the
		// reverse, drops out; the right-hand symbol and side are dropped so the SQL below sees one
		// copy of each.
		Dataset<Row> finalDataForAnalysisDS = preMarketOrdersBySymbolDS.join(marketTradeBySymbolDS,preMarketOrdersBySymbolDS.col("symbol").equalTo(marketTradeBySymbolDS.col("symbol")).and(preMarketOrdersBySymbolDS.col("side").equalTo(marketTradeBySymbolDS.col("side")))).drop(marketTradeBySymbolDS.col("symbol")).drop(marketTradeBySymbolDS.col("side"));
		finalDataForAnalysisDS.createOrReplaceTempView("stagingds");
		// Spark's / yields a double, so 3000 ordered against 10000 traded gives 30.0 rather than
		// an integer quotient.
		Dataset<Row> stagingDS = sSession.sql("select symbol, side, evidenceStartTime, evidenceEndTime, totalOrders, totalTrades, ((totalOrders/totalTrades)*100) as tradePercentage , traderIds from stagingds");
		
		//Join with the percentage DS
		Dataset<Row> stagingWithThreshold = stagingDS.join(percentageDS,stagingDS.col("symbol").equalTo(percentageDS.col("ticker")));
		stagingWithThreshold.show(false);
		
		
		// The threshold join above is inner, so a symbol absent from the threshold list is never
		// flagged; of the rest, 30.0 against a threshold of 25 is kept and 20.0 is not.
		Dataset<Row>  stagingWithThresholdFilter = stagingWithThreshold.filter(stagingWithThreshold.col("tradePercentage").geq(stagingWithThreshold.col("markTheCloseOrderThresholdPercentage")));

		//StagingDS with score and transaction id
		//Call sigmoid function
		Dataset<Row> riskDS = stagingWithThresholdFilter.withColumn("score", SigmoidFunc.score(functions.col("tradePercentage"))).withColumn("transactionId", functions.monotonicallyIncreasingId());
		riskDS.show(false);
		
		// Joins every raw order in the window to its flagged pair, so only orders of flagged pairs
		// become evidence and each carries the pair's score and transactionId; the order's own
		// symbol and side are dropped in favour of the risk row's.
		Dataset<Row> orderEvidencesDS = marketCloseOrdersDS.join(riskDS,marketCloseOrdersDS.col("symbol").equalTo(riskDS.col("symbol")).and(marketCloseOrdersDS.col("side").equalTo(riskDS.col("side")))).drop(marketCloseOrdersDS.col("symbol")).drop(marketCloseOrdersDS.col("side"));

		// Same join for the raw trades of flagged pairs.
		Dataset<Row> tradeEvidencesDS = marketTradeDS.join(riskDS, marketTradeDS.col("symbol").equalTo(riskDS.col("symbol")).and(marketTradeDS.col("side").equalTo(riskDS.col("side")))).drop(marketTradeDS.col("symbol")).drop(marketTradeDS.col("side"));

		//Map these to TradeEvidences
		Dataset<TradeEvidence> tevidences1 = TradeDataExtractor.getOrderTradeEvidence(orderEvidencesDS);
		sifsLogger.debug("Evidences mapped to TradeEvidence");
		
		Dataset<TradeEvidence> tevidences2 = TradeDataExtractor.getTradeEvidence(tradeEvidencesDS);
		sifsLogger.debug("Evidences mapped to TradeEvidence");
		// Order-based and trade-based evidence reach the base class as a single dataset.
		Dataset<TradeEvidence> tevidences = tevidences1.union(tevidences2);
		
		
		//Set the Trade Evidences to TradeEvidence
		setTradeEvidence(tevidences);	
		tevidences.show();
		//Map the risk DS to RiskEvidences
		Dataset<RiskEvidence> riskEvidences = riskDS.map(new MapFunction<Row, RiskEvidence>() {
            // Code stamped on every risk evidence row this indicator produces.
            private final String lookUpCode = "RD000";
            private final Double threshold = 0.50;
            @Override
            public RiskEvidence call(Row r) throws Exception {
               RiskEvidence rskevdc = new RiskEvidence();
               Long Id = 0L;
               rskevdc.setId(Id);
               rskevdc.setCode(lookUpCode);
               rskevdc.setName(" ");
               rskevdc.setDescription("High Order Market Share At Close, "+" crossing the threshold of "+r.getAs("markTheCloseOrderThresholdPercentage")+" was found for ticker "+r.getAs("symbol"));
               rskevdc.setCategory("Trade");
               rskevdc.setSubCategory("Trade");
               rskevdc.setSource("SIFS");
               rskevdc.setSide(r.getAs("side"));
               rskevdc.setEvidenceType("Trade ");
               rskevdc.setCommId(" ");
               rskevdc.setPartyId(0L);
               rskevdc.setTickers(r.getAs("symbol"));
               // Clamps the sigmoid score into [0.25, 0.85]: 0.1 becomes 0.25, 0.9 becomes 0.85
               // and 0.6 passes through.
               double score = r.getAs("score");
               if(score < 0.25){
                   rskevdc.setScore(0.25);
               }
               else if(score > 0.85){
                   rskevdc.setScore(0.85);
               }
               else{
                   rskevdc.setScore(r.getAs("score"));
               }
               
               // Parsed for each row from the captured window start, and the evidence time is five
               // minutes later, e.g. a 15:50:00 start gives 15:55:00.
               SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
               Date parsedDate = dateFormat.parse(closeMarketStartDateTime);
               Timestamp fiveMinutesPastMarketOpen = new Timestamp(parsedDate.getTime() + (5*60*1000));
               rskevdc.setEvidenceTime(fiveMinutesPastMarketOpen);
               // monotonicallyIncreasingId yields a long that is unique but not consecutive, and
               // it links this row to its trade evidence.
               rskevdc.setTransactId((Long)r.getAs("transactionId"));
               // Reads the collect_set array of partyIds by its position in the row.
               List<String> traderList = r.getList(r.fieldIndex("traderIds"));
               rskevdc.setTraderId(traderList);
               rskevdc.setTraderId(traderList);

               return rskevdc;
               }
          }, Encoders.bean(RiskEvidence.class));
		
		sifsLogger.debug("High order market share at close mapped to RiskEvidence");
		riskEvidences.show(false);
		setRiskEvidence(riskEvidences);
	}
	
	public static void main(String args[]) {
		OrderMarketShareCloseRiskIndicator oMSCRI = new OrderMarketShareCloseRiskIndicator();
		TradeDataSource tds = null;
		oMSCRI.detectRisk(tds);
	}
	
	
	/**
	 * Reads a headerless trade CSV whose columns map by position to the schema below;
	 * DROPMALFORMED discards rows that do not fit it, such as one with a non-numeric volume.
	 */
	private Dataset<Row> getTradeDataFromFile(String fileName) {
		sSession = SparkSession.builder().appName("RiskIndicator").getOrCreate();
		StructType schema1 =  new StructType()
			    .add("id", "int")
			    .add("symbol", "string")
			    .add("datetime", "timestamp")
			    .add("traderId", "string")
			    .add("price", "double")
			    .add("volume", "int")
			    .add("side", "string");
	
		Dataset<Row> df1 = sSession.read().option("mode", "DROPMALFORMED").schema(schema1).csv(fileName);
		return df1;
	}

	
	/**
	 * Same for orders: nine positional columns in the order listed.
	 */
	private Dataset<Row> getOrderDataFromFile(String fileName) {
		sSession = SparkSession.builder().appName("RiskIndicator").getOrCreate();
		StructType schema =  new StructType()
			    .add("id", "int")
			    .add("symbol", "string")
			    .add("datetime", "timestamp")
			    .add("currency", "string")
			    .add("partyId", "string")
			    .add("orderType", "string")
			    .add("side", "string")
			    .add("orderQty", "int")
			    .add("price", "double");
	
		Dataset<Row> df = sSession.read().option("mode", "DROPMALFORMED").schema(schema).csv(fileName);
		return df;
	}
	
	/**
	 * Prints the stack trace and returns null when the text does not match "yyyy-MM-dd hh:mm:ss";
	 * detectRisk relies on that null to reject a bad window.
	 */
	public Date convertToDate(String tradingDatetime) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
		Date parsedDate = null;
		try {
			parsedDate = dateFormat.parse(tradingDatetime);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return parsedDate;
	}


}
