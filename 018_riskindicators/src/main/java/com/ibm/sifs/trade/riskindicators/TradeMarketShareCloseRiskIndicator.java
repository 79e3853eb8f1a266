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
 * RD998 - Trade Market Share At Close.
 * Flags tickers whose executed order volume in the market close surveillance window
 * is at or over the configured percentage of the total market volume in that window.
 */
public class TradeMarketShareCloseRiskIndicator extends TradeRiskIndicator implements Serializable {
	/**
	 * Static and transient, so the logger is never serialized along with this instance when the
	 * anonymous map function below captures it.
	 */
	final transient static Logger sifsLogger = LogManager.getLogger(TradeMarketShareCloseRiskIndicator.class);
	private static SparkSession sSession;

	/**
	 * Sums executions per symbol and side inside the close window and divides by market trade
	 * volume in the same window. Pairs at or over the ticker's threshold become RiskEvidence;
	 * their rows become TradeEvidence.
	 */
	public void detectRisk(TradeDataSource tds) {
		sSession = getSpark();
		
		// Load data for account specific percentage thresholds
		
		Dataset<Row> percentageDS = tds.getPercentageDS();
		// Renamed so the threshold table's key does not clash with the "symbol" column of the
		// staging data in the join below.
		percentageDS = percentageDS.withColumnRenamed("symbol", "ticker"); 

		// Set market close surveillance window
		String marketCloseStartTime = this.getConfig().getProperty("marketCloseSurveillanceWindowStart");
		String marketCloseEndTime = this.getConfig().getProperty("marketCloseSurveillanceWindowEnd");

		// The analysis date is split on the first space and only the date part is kept; a value
		// with no space is used whole.
		String tradingDate = this.getConfig().getAnalysisDate().split(" ")[0];
		
		// A configured time of 15:50:00 gives "<analysis date> 15:50:00", which the SQL casts to a
		// timestamp.
		String marketCloseStartDateTime = tradingDate+ " " + marketCloseStartTime;
		String marketCloseEndDateTime = tradingDate+ " " + marketCloseEndTime;
	    
		if (convertToDate(marketCloseStartDateTime) == null || convertToDate(marketCloseEndDateTime) == null) {
			throw new IllegalArgumentException("Invalid market close surveillance window: " + marketCloseStartDateTime + " - " + marketCloseEndDateTime);
		}
		
		
		// load execution data
		Dataset<Row> executionDS = tds.getExecutionDataset();
		executionDS.createOrReplaceTempView("executionData");
		// Both window bounds are inclusive.
		String sqlQuery = "select id, symbol, datetime, brokerid as brokerId, traderid as traderId, clientId, currency, orderqty as orderQty, price, side from executionData"
				+ " where dateTime >= cast('" + marketCloseStartDateTime + "' as timestamp)"
				+ " and dateTime <= cast('" + marketCloseEndDateTime + "' as timestamp)";
		Dataset<Row> marketCloseExecutionDS = sSession.sql(sqlQuery);

		//marketCloseExecutionDS contains orders within the market close window.
		Dataset<Row> marketCloseExecutionBySymbolDS = marketCloseExecutionDS.groupBy("symbol","side")
		.agg(functions.sum("orderQty").as("totalOrders"), functions.min("datetime").as("evidenceStartTime"),functions.max("datetime").as("evidenceEndTime"),functions.collect_set("traderId").as("traderIds"));
		//marketCloseExecutionBySymbolDS contains order summary per symbol and side for the window
		marketCloseExecutionBySymbolDS.show(false);

		// Get Trade data in the market close window
		Dataset<Row> tradeDS =  tds.getTradeDataset();
		tradeDS.show();
		tradeDS.createOrReplaceTempView("tradeData");
		Dataset<Row> marketTradeDS = sSession.sql("select id,symbol,datetime,price,volume,side from tradeData" + 
				" where dateTime >= cast('" + marketCloseStartDateTime + "' as timestamp) and dateTime <= cast('" + marketCloseEndDateTime + "' as timestamp)");
		System.out.println("SQL select id,symbol,datetime,price,volume,side from tradeData" + 
				" where dateTime >= cast('" + marketCloseStartDateTime + "' as timestamp) and dateTime <= cast('" + marketCloseEndDateTime + "' as timestamp)");

		// Market close trade details - symbol summary         
        Dataset<Row> marketTradeBySymbolDS = marketTradeDS.groupBy("symbol","side")
          .agg(functions.sum("volume").as("totalTrades"));
		
        marketTradeBySymbolDS.show(false);
		
        // put the order information and trade information in same dataset for computation
        Dataset<Row> finalDataForAnalysisDS = marketCloseExecutionBySymbolDS.join(marketTradeBySymbolDS,
				(marketCloseExecutionBySymbolDS.col("symbol").equalTo(marketTradeBySymbolDS.col("symbol")))
				.and((marketCloseExecutionBySymbolDS.col("side").equalTo(marketTradeBySymbolDS.col("side")))))
				.drop(marketTradeBySymbolDS.col("symbol")).drop(marketTradeBySymbolDS.col("side"));
		
		finalDataForAnalysisDS.createOrReplaceTempView("stagingds");
        // Example: 300 ordered against 1,200 traded gives 25.0. Values can exceed 100 when orders
        // outnumber trades.
        Dataset<Row> stagingDS = sSession.sql("select symbol, side, evidenceStartTime, evidenceEndTime, totalOrders, totalTrades, ((totalOrders/totalTrades)*100) "
        		+ "as tradePercentage, traderIds from stagingds");
        stagingDS.show(false);
		
		
		// choose records where order% is equal or greater than the ticker threshold
		
		Dataset<Row> stagingWithThreshold = stagingDS.join(percentageDS,
				(stagingDS.col("symbol").equalTo(percentageDS.col("ticker"))));
		stagingWithThreshold.show(false);
		
		// Tickers missing from the threshold table are dropped by the inner join. Equality counts
		// as a hit, and the threshold must use the same 0–100 scale.
		Dataset<Row> stagingWithThresholdFilter = stagingWithThreshold.filter(stagingWithThreshold
				.col("tradePercentage").geq(stagingWithThreshold.col("markTheCloseTradeThresholdPercentage")));
		
		// monotonicallyIncreasingId is unique per row but not consecutive.
		Dataset<Row> riskDS = stagingWithThresholdFilter.withColumn("score", SigmoidFunc.score(functions.col("tradePercentage")))
				.withColumn("transactionId",functions.monotonicallyIncreasingId());
		riskDS.show(false);
		
		
        
        //Need to join again with orderbook and trade book to fetch evidences
        // Step1 - detect  symbol which will qualify for  % check and score calculation
        // Step2 - Join step1 records to orderbook , assemble evidence available and record them.

		// Executions for symbols whose market share is over the threshold.
		Dataset<Row> executionEvidencesDS = marketCloseExecutionDS.join(riskDS,
				(marketCloseExecutionDS.col("symbol").equalTo(riskDS.col("symbol")))
				.and((marketCloseExecutionDS.col("side").equalTo(riskDS.col("side")))))
				.drop(marketCloseExecutionDS.col("symbol")).drop(marketCloseExecutionDS.col("side"));
		executionEvidencesDS.show(false);
		// Trade book records for symbols whose market share is over the threshold.
		Dataset<Row> tradeEvidencesDS = marketTradeDS.join(riskDS,
				(marketTradeDS.col("symbol").equalTo(riskDS.col("symbol")))
				.and((marketTradeDS.col("side").equalTo(riskDS.col("side")))))
				.drop(marketTradeDS.col("symbol")).drop(marketTradeDS.col("side"));

		
		// Extract Trade evidence
		Dataset<TradeEvidence> tevidences1 = TradeDataExtractor.getExecutionTradeEvidence(executionEvidencesDS);

		Dataset<TradeEvidence> tevidences2 = TradeDataExtractor.getTradeEvidence(tradeEvidencesDS);

		// union matches columns by position. Both inputs come from TradeDataExtractor as
		// TradeEvidence, so their layouts agree.
		Dataset<TradeEvidence> tevidences = tevidences1.union(tevidences2);
		
		// setTradeEvidence
		setTradeEvidence(tevidences);
		tevidences.show();

		// create risk event for all records 
		
		Dataset<RiskEvidence> riskEvidences = riskDS.map(new MapFunction<Row, RiskEvidence>() {
			private final String lookUpCode = "RD998";
			private final Double threshold = 0.50;

			@Override
			public RiskEvidence call(Row r) throws Exception {
				RiskEvidence rskevdc = new RiskEvidence();
				// The id is always 0; transactId carries the per-row unique value.
				Long Id = 0L;
				rskevdc.setId(Id);
				rskevdc.setCode(lookUpCode);
				rskevdc.setName(" ");
				rskevdc.setDescription("Trade Market Share At Close , crossing the threshold of "
						+ r.getAs("markTheCloseTradeThresholdPercentage") + " was found for ticker " + r.getAs("symbol"));
				rskevdc.setCategory("Trade");
				rskevdc.setSubCategory("Trade");
				rskevdc.setSource("SIFS");
				rskevdc.setSide((String) r.getAs("side"));
				rskevdc.setEvidenceType("Trade ");
				rskevdc.setCommId(" ");
				rskevdc.setPartyId(0L);
				rskevdc.setTickers((String) r.getAs("symbol"));
				double score = (Double)r.getAs("score");
				// The score is clamped to [0.25, 0.85], e.g. 0.95 becomes 0.85 and 0.10 becomes
				// 0.25.
				if (score<0.25)
				 rskevdc.setScore(0.25);
				else if (score > 0.85)
				 rskevdc.setScore(0.85);
				else
				 rskevdc.setScore((Double) r.getAs("score"));
				
				// A new SimpleDateFormat per call, since instances are not thread-safe and this
				// runs on executors.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date parsedDate = dateFormat.parse(marketCloseStartDateTime);
				
					//adding 10 minutes to market close window start time
				Timestamp fiveMinutesPastMarketOpen = new Timestamp(parsedDate.getTime() + (10 * 60 * 1000));
				rskevdc.setEvidenceTime((fiveMinutesPastMarketOpen));
				//unique transaction id
				rskevdc.setTransactId((Long)r.getAs("transactionId"));
				
				// traderIds comes from collect_set, so there are no duplicates and the order is
				// not fixed.
				List<String> traderList = r.getList(r.fieldIndex("traderIds"));
				rskevdc.setTraderId(traderList);
				return rskevdc;
			}
		}, Encoders.bean(RiskEvidence.class));
		sifsLogger.debug("High trade market mapped to RiskEvidence");
		riskEvidences.show(false);
		setRiskEvidence(riskEvidences);
		
	

	}

	
	/**
	 * Returns null after printing the stack trace when the text does not match "yyyy-MM-dd
	 * hh:mm:ss".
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
