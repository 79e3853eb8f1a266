/*
 * Flags tickers whose pre-market executed order volume is large against the market volume traded
 * in the market open surveillance window. detectRisk sums pre-market executions and open-window
 * trades per symbol and side, joins the two sums, turns them into a percentage, and keeps rows at
 * or over each ticker's configured threshold. Kept rows get a score and an id, are joined back to
 * the raw executions and trades to build TradeEvidence, and are mapped to RiskEvidence. Both
 * results go to the base class through setTradeEvidence and setRiskEvidence. The temp views
 * executionData, tradeData and stagingds are registered on the shared session, so each SQL query
 * needs its view created first.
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

/**
 * RD997 - Trade Market Share At Open.
 * Compares pre-market executed order volume with the market volume in the
 * market open surveillance window and flags tickers over the configured percentage threshold.
 */
public class TradeMarketShareOpenRiskIndicator extends TradeRiskIndicator implements Serializable {
	/**
	 * Transient and static, so the logger is not carried along when Spark serializes the map
	 * function that refers to this class.
	 */
	final transient static Logger sifsLogger = LogManager.getLogger(TradeMarketShareOpenRiskIndicator.class);
	/**
	 * Static and shared by every instance; detectRisk reassigns it on each call before any SQL
	 * runs.
	 */
	private static SparkSession sSession;

	public void detectRisk(TradeDataSource tds) {
		sSession = getSpark();
		
		// Load data for account specific percentage thresholds
		
		Dataset<Row> percentageDS = tds.getPercentageDS();
		// Renaming to ticker keeps the later join on symbol equals ticker from producing two
		// columns both named symbol.
		percentageDS = percentageDS.withColumnRenamed("symbol", "ticker"); 

		// load execution data
		// - Execution data
		// - Pre Market window
		// - Trader, broker details
		String preMarketStartTime = this.getConfig().getProperty("preMarketStartTime");
		String preMarketEndTime = this.getConfig().getProperty("preMarketEndTime"); 

		// Keeps only the text before the first space, so an analysis date of the form "D T" yields
		// "D" as the trading day.
		String tradingDate = this.getConfig().getAnalysisDate().split(" ")[0];
		
		String preMarketStartDateTime = tradingDate+ " " + preMarketStartTime;
		String preMarketEndDateTime = tradingDate+ " " + preMarketEndTime;
	    
		// convertToDate returns null when a string does not parse, so a missing or malformed
		// window property stops the run here rather than in the SQL.
		if (convertToDate(preMarketStartDateTime) == null || convertToDate(preMarketEndDateTime) == null) {
			throw new IllegalArgumentException("Invalid pre-market window: " + preMarketStartDateTime + " - " + preMarketEndDateTime);
		}

		Dataset<Row> executionDS = tds.getExecutionDataset();
		
		executionDS.createOrReplaceTempView("executionData");
		// Both window bounds are inclusive and are inlined into the query as timestamp casts.
		String sqlQuery = "select id, symbol, datetime, brokerid as brokerId, traderid as traderId, clientId, currency, orderqty as orderQty, price, side from executionData" + 
				" where dateTime >= cast('" + preMarketStartDateTime + "' as timestamp) and dateTime <= cast('" + preMarketEndDateTime + "' as timestamp)";
		sifsLogger.debug(sqlQuery);
		Dataset<Row> preMarketExecutionDS = sSession.sql(sqlQuery);

		//creating orderSummary
		Dataset<Row> preMarketExecutionBySymbolDS = preMarketExecutionDS.groupBy("symbol","side")
		.agg(functions.sum("orderQty").as("totalOrders"), functions.min("datetime").as("evidenceStartTime"),functions.max("datetime").as("evidenceEndTime"),functions.collect_set("traderId").as("traderIds"));
		
		// Load Trade details during Market Open 
		String marketOpenTimeA = this.getConfig().getProperty("surveillanceWindowStart");
		// The open window comes from separate properties and uses the same trading date as the
		// pre-market window.
		String marketOpenTimeB = this.getConfig().getProperty("surveillanceWindowEnd");

		String marketOpenDateTimeA = tradingDate+ " " + marketOpenTimeA;
		String marketOpenDateTimeB = tradingDate+ " " + marketOpenTimeB;
	    
	
		// Get Trade data in the given window
		Dataset<Row> tradeDS =  tds.getTradeDataset();
		// Replacing the view means a later createOrReplaceTempView with the same name on this
		// session changes what this query name refers to.
		tradeDS.createOrReplaceTempView("tradeData");
		Dataset<Row> marketTradeDS = sSession.sql("select id,symbol,datetime,price,volume,side from tradeData" + 
				" where dateTime >= cast('" + marketOpenDateTimeA + "' as timestamp) and dateTime <= cast('" + marketOpenDateTimeB + "' as timestamp)");

		// Market Open trade summary         
        Dataset<Row> marketTradeBySymbolDS = marketTradeDS.groupBy("symbol","side")
          .agg(functions.sum("volume").as("totalTrades"));

        //joining orderSummary and tradeSummary
        Dataset<Row> finalDataForAnalysisDS = preMarketExecutionBySymbolDS.join(marketTradeBySymbolDS,
				(preMarketExecutionBySymbolDS.col("symbol").equalTo(marketTradeBySymbolDS.col("symbol")))
				.and((preMarketExecutionBySymbolDS.col("side").equalTo(marketTradeBySymbolDS.col("side")))))
				.drop(marketTradeBySymbolDS.col("symbol")).drop(marketTradeBySymbolDS.col("side"));
		
		finalDataForAnalysisDS.createOrReplaceTempView("stagingds");
        // The percentage is pre-market order quantity over open-window traded volume; for example
        // 300 ordered against 1200 traded gives 25.0. Only symbol and side pairs present in both
        // sums reach this step, because the join above is an inner join.
        Dataset<Row> stagingDS = sSession.sql("select symbol, side, evidenceStartTime, evidenceEndTime, totalOrders, totalTrades, ((totalOrders/totalTrades)*100) "
        		+ "as tradePercentage, traderIds from stagingds");
		
		
		// choose records where order% is equal or greater than the ticker threshold
		
		Dataset<Row> stagingWithThreshold = stagingDS.join(percentageDS,
				(stagingDS.col("symbol").equalTo(percentageDS.col("ticker"))));
		
		// A row survives only if its ticker has a threshold row and its percentage is at or above
		// markTheOpenTradeThresholdPercentage.
		Dataset<Row> stagingWithThresholdFilter = stagingWithThreshold.filter(stagingWithThreshold
				.col("tradePercentage").geq(stagingWithThreshold.col("markTheOpenTradeThresholdPercentage")));
		
		// monotonicallyIncreasingId gives each kept row a unique id, but the ids are not
		// consecutive across partitions.
		Dataset<Row> riskDS = stagingWithThresholdFilter.withColumn("score", SigmoidFunc.score(functions.col("tradePercentage")))
				.withColumn("transactionId",functions.monotonicallyIncreasingId());
		
        
        //Need to join again with orderbook and trade book to fetch evidence
        // Step1 - detect  symbol which will qualify for  % check and score calculation
        // Step2 - Join step1 records to orderbook , assemble evidence available and record them.

		// Executions for symbols whose market share is over the threshold.
		Dataset<Row> executionEvidencesDS = preMarketExecutionDS.join(riskDS,
				(preMarketExecutionDS.col("symbol").equalTo(riskDS.col("symbol")))
				.and((preMarketExecutionDS.col("side").equalTo(riskDS.col("side")))))
				.drop(preMarketExecutionDS.col("symbol")).drop(preMarketExecutionDS.col("side"));

		// Trade book records for symbols whose market share is over the threshold.
		Dataset<Row> tradeEvidencesDS = marketTradeDS.join(riskDS,
				(marketTradeDS.col("symbol").equalTo(riskDS.col("symbol")))
				.and((marketTradeDS.col("side").equalTo(riskDS.col("side")))))
				.drop(marketTradeDS.col("symbol")).drop(marketTradeDS.col("side"));

		
		// Extract Trade evidence
		Dataset<TradeEvidence> tevidences1 = TradeDataExtractor.getExecutionTradeEvidence(executionEvidencesDS);
		sifsLogger.debug("Evidences mapped to TradeEvidence");

		// Trade evidence comes from the open-window trades, while the execution evidence above
		// comes from the pre-market executions.
		Dataset<TradeEvidence> tevidences2 = TradeDataExtractor.getTradeEvidence(tradeEvidencesDS);
		sifsLogger.debug("Evidences mapped to TradeEvidence");

		// union matches columns by position, which holds here because both sides are encoded as
		// TradeEvidence.
		Dataset<TradeEvidence> tevidences = tevidences1.union(tevidences2);
		
		// setTradeEvidence
		setTradeEvidence(tevidences);
		
		
		// mapOpenTradeMarketShareToRiskEvidence

		Dataset<RiskEvidence> riskEvidences = riskDS.map(new MapFunction<Row, RiskEvidence>() {
			// Each RiskEvidence built by this mapper carries this code.
			private final String lookUpCode = "RD997";
			private final Double threshold = 0.50;

			@Override
			public RiskEvidence call(Row r) throws Exception {
				RiskEvidence rskevdc = new RiskEvidence();
				// Every record gets id 0; transactId below is the per-row value.
				Long Id = 0L;
				rskevdc.setId(Id);
				rskevdc.setCode(lookUpCode);
				rskevdc.setName(" ");
				rskevdc.setDescription("High Trade market Share At Open, crossing the threshold of "
						+ threshold + " was found for ticker " + r.getAs("symbol"));
				rskevdc.setCategory("Trade");
				rskevdc.setSubCategory("Trade");
				rskevdc.setSource("SIFS");
				rskevdc.setSide((String) r.getAs("side"));
				rskevdc.setEvidenceType("Trade ");
				rskevdc.setCommId(" ");
				rskevdc.setPartyId(0L);
				rskevdc.setTickers((String) r.getAs("symbol"));
				// The score is clamped to the range 0.25 to 0.85; for example 0.1 becomes 0.25,
				// 0.9 becomes 0.85, and 0.6 is kept.
				double score = (Double)r.getAs("score");
				if (score<0.25)
				 rskevdc.setScore(0.25);
				else if (score > 0.85)
				 rskevdc.setScore(0.85);
				else
				 rskevdc.setScore((Double) r.getAs("score"));
				
					rskevdc.setEvidenceTime((Timestamp) r.getAs("evidenceStartTime"));
				
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// marketOpenDateTimeA is captured from detectRisk and parsed once per row. A
				// ParseException thrown here fails the Spark task.
				Date parsedDate = dateFormat.parse(marketOpenDateTimeA);
				
					//adding 6 minutes to market open time
				Timestamp fiveMinutesPastMarketOpen = new Timestamp(parsedDate.getTime() + (6 * 60 * 1000));
				// For a window start of 09:30:00 the stored evidence time is 09:36:00.
				rskevdc.setEvidenceTime((fiveMinutesPastMarketOpen));
				//unique transaction id
				rskevdc.setTransactId((Long)r.getAs("transactionId"));
				
				// traderIds comes from collect_set, so the list holds distinct trader ids in no
				// guaranteed order.
				List<String> traderList = r.getList(r.fieldIndex("traderIds"));
				rskevdc.setTraderId(traderList);
				return rskevdc;
			}
		}, Encoders.bean(RiskEvidence.class));
		sifsLogger.debug("High trade market mapped to RiskEvidence");
		
		// The RiskEvidence dataset is lazy, so the map runs only when the base class or a caller
		// triggers an action on it.
		setRiskEvidence(riskEvidences);
		
	}

	/**
	 * Parses the pattern yyyy-MM-dd hh:mm:ss. On failure it prints the stack trace and returns
	 * null.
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
