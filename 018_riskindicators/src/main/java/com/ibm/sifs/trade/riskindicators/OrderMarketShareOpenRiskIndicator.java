/*
 * Flags symbol/side pairs whose order quantity placed in a configured pre-market window is large
 * compared with the volume traded in a separate market-open surveillance window. detectRisk
 * filters orders and trades to their own windows with Spark SQL and sums each per symbol and side.
 * It joins the sums into an order-to-trade percentage and compares that with each symbol's open
 * threshold. Flagged pairs are scored, joined back to the raw orders and trades, and handed to the
 * base class as trade evidence and risk evidence. The temp views must be registered before the
 * queries that read them, and their names match those of the close-market indicator.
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
import org.apache.spark.sql.functions;

public class OrderMarketShareOpenRiskIndicator extends TradeRiskIndicator implements Serializable {
	
	final static transient Logger sifsLogger = LogManager.getLogger(OrderMarketShareOpenRiskIndicator.class);

	public void detectRisk(TradeDataSource tds) {
		//List of symbols and their thresholds
		Dataset<Row> percentageDS = tds.getPercentageDS();

		//Renaming the symbol to ticker to match the orders DS
			percentageDS = percentageDS.withColumnRenamed("symbol","ticker");
	
		/*
		 * Getting the starting and ending time for PreMarket 
		 */
		String preMarketStartTime = getConfig().getProperty("preMarketStartTime");
		String preMarketEndTime = getConfig().getProperty("preMarketEndTime");
		
		// Only the text before the first space of the analysis date is kept, so both windows are
		// built on the same day.
		String tradingDate = getConfig().getAnalysisDate().split(" ")[0];
		String preMarketStartDateTime = tradingDate+ " " + preMarketStartTime;
		String preMarketEndDateTime = tradingDate+ " " + preMarketEndTime;
		// Only the pre-market bounds are checked here; convertToDate returns null rather than
		// throwing on text it cannot parse.
		if (convertToDate(preMarketStartDateTime) == null || convertToDate(preMarketEndDateTime) == null) {
			throw new IllegalArgumentException("Invalid pre-market window: " + preMarketStartDateTime + " - " + preMarketEndDateTime);
		}
		/*
		 * Getting the starting and ending time for Open 
		 */
		String marketOpenTimeA = getConfig().getProperty("surveillanceWindowStart");
		String marketOpenTimeB = getConfig().getProperty("surveillanceWindowEnd");
		// The open window is built without that check; its start also sets the risk evidence time
		// in the map below.
		String marketOpenDateTimeA = tradingDate+ " " + marketOpenTimeA;
		String marketOpenDateTimeB = tradingDate+ " " + marketOpenTimeB;
		
		/*
		 * Premarket Order Information
		 */
		
		Dataset<Row> orderDS = tds.getOrderDataset();
		orderDS.createOrReplaceTempView("orderData");
		// Both pre-market bounds are inclusive, and Spark casts the spliced strings to timestamps.
		String sqlQuery = "select id,symbol,datetime,partyId,orderQty,price,side,orderType,currency from orderData where dateTime >= cast('"+preMarketStartDateTime+"' as timestamp) and dateTime <= cast('"+preMarketEndDateTime+"' as timestamp)";
		System.out.println(sqlQuery);
		sifsLogger.debug(sqlQuery);
		Dataset<Row> preMarketOrdersDS = getSpark().sql(sqlQuery);
		// One row per symbol and side with summed orderQty, the earliest and latest order times,
		// and the distinct partyIds used as the trader list.
		Dataset<Row>  preMarketOrdersBySymbolDS = preMarketOrdersDS.groupBy("symbol","side").agg(functions.sum("orderQty").as("totalOrders"), functions.min("datetime").as("evidenceStartTime"), functions.max("datetime").as("evidenceEndTime"),functions.collect_set("partyId").as("traderIds"));
		
		/*
		 * Marketopen Trade Informatiom
		 */
		
		//Get all the Trades
		Dataset<Row> tradeDS = tds.getTradeDataset();
	
		tradeDS.createOrReplaceTempView("tradeData");
		// Trades come from the open window, not the pre-market one, so the percentage weighs
		// earlier orders against later trading.
		Dataset<Row> marketTradeDS = getSpark().sql("select id,symbol,datetime,price,volume,side from tradeData where dateTime >= cast('"+marketOpenDateTimeA+"' as timestamp) and dateTime <= cast('"+marketOpenDateTimeB+"' as timestamp)");
		Dataset<Row>  marketTradeBySymbolDS = marketTradeDS.groupBy("symbol","side").agg(functions.sum("volume").as("totalTrades"));
		// Inner join on symbol and side, so pairs missing from either side drop out; the
		// right-hand symbol and side are dropped to keep single, unambiguous columns.
		Dataset<Row> finalDataForAnalysisDS = preMarketOrdersBySymbolDS.join(marketTradeBySymbolDS,preMarketOrdersBySymbolDS.col("symbol").equalTo(marketTradeBySymbolDS.col("symbol")).and(preMarketOrdersBySymbolDS.col("side").equalTo(marketTradeBySymbolDS.col("side")))).drop(marketTradeBySymbolDS.col("symbol")).drop(marketTradeBySymbolDS.col("side"));
		finalDataForAnalysisDS.createOrReplaceTempView("stagingds");
		// Spark's / yields a double, so 5000 ordered pre-market against 20000 traded at open gives
		// 25.0.
		Dataset<Row> stagingDS = getSpark().sql("select symbol, side, evidenceStartTime, evidenceEndTime, totalOrders, totalTrades, ((totalOrders/totalTrades)*100) as tradePercentage , traderIds from stagingds");
		
		//Join with the percentage DS
		Dataset<Row> stagingWithThreshold = stagingDS.join(percentageDS,stagingDS.col("symbol").equalTo(percentageDS.col("ticker")));
		
		
		// Uses the open threshold column, and the threshold join is inner, so unlisted symbols are
		// never flagged; 25.0 against a threshold of 30 is filtered out.
		Dataset<Row>  stagingWithThresholdFilter = stagingWithThreshold.filter(stagingWithThreshold.col("tradePercentage").geq(stagingWithThreshold.col("markTheOpenOrderThresholdPercentage")));

		//StagingDS with score and transaction id
		//Call sigmoid function
		Dataset<Row> riskDS = stagingWithThresholdFilter.withColumn("score", SigmoidFunc.score(functions.col("tradePercentage"))).withColumn("transactionId", functions.monotonicallyIncreasingId());
	
		
		// Each pre-market order of a flagged pair becomes evidence, carrying the pair's score and
		// transactionId; the order's own symbol and side give way to the risk row's.
		Dataset<Row> orderEvidencesDS = preMarketOrdersDS.join(riskDS,preMarketOrdersDS.col("symbol").equalTo(riskDS.col("symbol")).and(preMarketOrdersDS.col("side").equalTo(riskDS.col("side")))).drop(preMarketOrdersDS.col("symbol")).drop(preMarketOrdersDS.col("side"));
		// Same join for the trades of flagged pairs inside the open window.
		Dataset<Row> tradeEvidencesDS = marketTradeDS.join(riskDS, marketTradeDS.col("symbol").equalTo(riskDS.col("symbol")).and(marketTradeDS.col("side").equalTo(riskDS.col("side")))).drop(marketTradeDS.col("symbol")).drop(marketTradeDS.col("side"));
		
		//Map these to TradeEvidences
		Dataset<TradeEvidence> tevidences1 = TradeDataExtractor.getOrderTradeEvidence(orderEvidencesDS);
		sifsLogger.debug("Evidences mapped to TradeEvidence");
		Dataset<TradeEvidence> tevidences2 = TradeDataExtractor.getTradeEvidence(tradeEvidencesDS);
		sifsLogger.debug("Evidences mapped to TradeEvidence");
		// Order-based and trade-based evidence go to the base class as one dataset.
		Dataset<TradeEvidence> tevidences = tevidences1.union(tevidences2);
		
		
		//Set the Trade Evidences to TradeEvidence
		setTradeEvidence(tevidences);		
		//Map the risk DS to RiskEvidences
		Dataset<RiskEvidence> riskEvidences = riskDS.map(new MapFunction<Row, RiskEvidence>() {
			 // Code stamped on every risk evidence row this indicator produces.
			 private final String lookUpCode = "RD999";
	
             @Override
             public RiskEvidence call(Row r) throws Exception {
               RiskEvidence rskevdc = new RiskEvidence();
               Long Id = 0L;
               rskevdc.setId(Id);
               rskevdc.setCode(lookUpCode);
               rskevdc.setName(" ");
               rskevdc.setDescription("High Order Market Share At Open , "+"crossing a threshold of "+r.getAs("markTheOpenOrderThresholdPercentage")+" found for ticker "+r.getAs("symbol"));
               rskevdc.setCategory("Trade");
               rskevdc.setSubCategory("Trade");
               rskevdc.setSource("SIFS");
               rskevdc.setSide(r.getAs("side"));
               rskevdc.setEvidenceType("Trade ");
               rskevdc.setCommId(" ");
               rskevdc.setPartyId(0L);
               rskevdc.setTickers(r.getAs("symbol"));
               // Clamps the sigmoid score into [0.25, 0.85]: 0.1 becomes 0.25, 0.9 becomes 0.85
               // and 0.6 is kept.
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
               
               // Parsed for each row; the evidence time is five minutes after the open window
               // start, e.g. 09:30:00 gives 09:35:00.
               SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
               Date parsedDate = dateFormat.parse(marketOpenDateTimeA);
               Timestamp fiveMinutesPastMarketOpen = new Timestamp(parsedDate.getTime() + (5*60*1000));
               rskevdc.setEvidenceTime(fiveMinutesPastMarketOpen);
               // monotonicallyIncreasingId produces a long, unique but not consecutive, that ties
               // this row to its trade evidence.
               rskevdc.setTransactId((Long)r.getAs("transactionId"));
               List<String> traderList = r.getList(r.fieldIndex("traderIds"));
               rskevdc.setTraderId(traderList);
               return rskevdc;
                
               
             }
          }, Encoders.bean(RiskEvidence.class));
		
		sifsLogger.debug("High order market mapped to RiskEvidence");
		setRiskEvidence(riskEvidences);
	}
	
	public static void main(String args[]) {
		OrderMarketShareOpenRiskIndicator oMSORI = new OrderMarketShareOpenRiskIndicator();
		TradeDataSource tds = null;
		oMSORI.detectRisk(tds);
	}
	
	/**
	 * Prints the stack trace and returns null when the text does not match "yyyy-MM-dd hh:mm:ss";
	 * detectRisk treats that null as an invalid pre-market window.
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
