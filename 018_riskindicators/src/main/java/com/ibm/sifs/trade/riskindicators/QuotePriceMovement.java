/*
 * Flags symbols whose bid or offer quote moved more, within a sliding time window, than a
 * per-symbol percentage threshold. Quotes are bucketed into overlapping windows. For each window
 * and symbol, the relative move of each side is computed and compared with the thresholds from
 * getPercentageDS, and passing windows become scored rows. Those rows feed two outputs: the
 * underlying quotes, matched back by id, go to setTradeEvidence, and one RiskEvidence per passing
 * window and side goes to setRiskEvidence.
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

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.spark.api.java.function.MapFunction;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.Row;

import static org.apache.spark.sql.functions.abs;
import static org.apache.spark.sql.functions.col;
import static org.apache.spark.sql.functions.collect_list;
import static org.apache.spark.sql.functions.explode;
import static org.apache.spark.sql.functions.first;
import static org.apache.spark.sql.functions.last;
import static org.apache.spark.sql.functions.lit;
import static org.apache.spark.sql.functions.max;
import static org.apache.spark.sql.functions.min;
import static org.apache.spark.sql.functions.struct;
import static org.apache.spark.sql.functions.monotonicallyIncreasingId;
import static org.apache.spark.sql.functions.window;

public class QuotePriceMovement extends TradeRiskIndicator implements Serializable {
    static final transient Logger sifsLogger = LogManager.getLogger(QuotePriceMovement.class);

	private static final long serialVersionUID = 4262746489728980066L;

	/**
	 * Relies on the quote columns datetime, symbol, id, bidPrice and offerPrice, and on
	 * percentageDS having symbol, bidpercentage and offerpercentage.
	 */
	public void detectRisk(TradeDataSource tds) 
    {
		// Getting Data and  Configuration Objects
   	    Dataset<Row> QuoteDS = tds.getQuoteDataset();
   	    String evidenceDateTime = getConfig().getAnalysisDate();
   		Timestamp evidenceDate = Timestamp.valueOf(evidenceDateTime);
   	    Dataset<Row> percentageDS = tds.getPercentageDS();
	    String windowLength = getConfig().getProperty("aggregationWindowSizeSecs") +" seconds";
	    String slidingLength = getConfig().getProperty("slidingWindowSizeSecs") +" seconds";
	    // The offset is half the slide, so a 60-second slide gives 30 seconds. Integer division
	    // truncates an odd slide, so 45 gives 22 seconds, and a non-integer value throws.
	    String windowOffset = (Integer.parseInt(getConfig().getConfig().get("slidingWindowSizeSecs"))/2) + " seconds";
	    sifsLogger.debug(" Window Specs: length "+windowLength+" slide "+slidingLength+" Offset "+windowOffset);

		sifsLogger.debug("QMValues " + windowLength + " " + slidingLength);
		
		// Windowing
	    Dataset<Row> windowedQuoteOrderDS = QuoteDS.withColumn("windo", window(col(("datetime")), windowLength, slidingLength, windowOffset));
	   
	    // Grouping
	    Dataset<Row> groupedQuoteOrder = windowedQuoteOrderDS.groupBy("windo","symbol").agg((collect_list(col("id")).as("referenceid")),
	    		max(struct(col("datetime"), col("bidPrice"))).getField("bidPrice").minus(min(struct(col("datetime"), col("bidPrice"))).getField("bidPrice")).divide(max(struct(col("datetime"), col("bidPrice"))).getField("bidPrice")).as("bidPriceMovement"),
			    max(struct(col("datetime"), col("offerPrice"))).getField("offerPrice").minus(min(struct(col("datetime"), col("offerPrice"))).getField("offerPrice")).divide(max(struct(col("datetime"), col("offerPrice"))).getField("offerPrice")).as("offerPriceMovement")
				).join(percentageDS, (percentageDS.col("symbol")).equalTo(windowedQuoteOrderDS.col("symbol"))).drop(percentageDS.col("symbol"));
	    // Movement is (last - first) / last within each window, e.g. 100 then 102 gives about
	    // 0.0196. first and last are the earliest and latest quotes by datetime. Symbols with no percentage row are
	    // dropped by the join. Persisted because both filters below read it.
	    groupedQuoteOrder.persist();

	    // Compute in term of percentage
	    Dataset<Row> quoteBidOrderDS = groupedQuoteOrder.filter(abs(col("bidPriceMovement")).gt(col("bidpercentage").divide(100.00)))
	    		.withColumn("offerPriceMovement",lit(0.00)).withColumn("score", SigmoidFunc.score(col("bidPriceMovement")));
	    // A side is kept only when its absolute move exceeds its percentage over 100; a percentage
	    // of 1.5 gives 0.015, which a move of 0.0196 passes. The other side's movement is set to 0
	    // so the row records which side fired, and a window passing on both sides yields two rows.
	    Dataset<Row> quoteOfferOrderDS = groupedQuoteOrder.filter(abs(col("offerPriceMovement")).gt(col("offerpercentage").divide(100.00)))
	    		.withColumn("bidPriceMovement", lit(0.00)).withColumn("score", SigmoidFunc.score(col("offerPriceMovement")));
	    // The evidence time is the window start, and transactionId gives each flagged row an id
	    // that is unique but not consecutive.
	    Dataset<Row> quotepriceDS = quoteBidOrderDS.union(quoteOfferOrderDS).withColumn("EvidenceTime", col("windo.start")).withColumn("transactionId", monotonicallyIncreasingId());
	    quotepriceDS.persist();
	    sifsLogger.debug("Calculated the QuotePriceMovement");
	    

	    /// Setting trade Evidence
	    Dataset<Row> quotePriceDSexplode = quotepriceDS.withColumn("referenceids", explode(col("referenceid")));
		// Exploding the collected quote ids and joining on them recovers every quote that lay in a
		// flagged window.
		Dataset<Row> bulkQuoteTrade = QuoteDS.join(quotePriceDSexplode, quotePriceDSexplode.col("referenceids").equalTo(QuoteDS.col("id")));
	    sifsLogger.debug("Calculated the evidences");
	    // A quote can sit in several overlapping windows or under both a bid and an offer row;
	    // keeping one row per id reports it once.
	    bulkQuoteTrade = bulkQuoteTrade.dropDuplicates("id");
	   
	    Dataset<TradeEvidence> tevidences = TradeDataExtractor.getQuotePriceMovementTradeEvidence(bulkQuoteTrade);
	    sifsLogger.debug("Evidences mapped to TradeEvidence");
	    setTradeEvidence(tevidences);
	    // Read here so the map function below captures the code as a plain string, along with
	    // windowLength.
	    String lookUpCode  = getConfig().getLookUpCode().toString();
	    
		// Set Risk Evidence
		Dataset<RiskEvidence> riskEvidences = quotepriceDS.map(new MapFunction<Row, RiskEvidence>() {
			private static final long serialVersionUID = -8940709795225426457L;
			@Override
			public RiskEvidence call(Row r) throws Exception {
				RiskEvidence rskevdc = new RiskEvidence();
				Long Id = (long) 0;
				rskevdc.setId(Id);
				rskevdc.setCode(lookUpCode);
				rskevdc.setName("" +" ");
				rskevdc.setDescription("Unusual Quote Price Movement, " +" found in the duration of " + windowLength + " for ticker " + r.getAs("symbol"));
				rskevdc.setCategory("Trade");
				rskevdc.setSubCategory("Trade" +" ");
				rskevdc.setSource("SIFS");
				// Bid rows carry an offer movement of exactly 0.00 and are labelled BUY; offer
				// rows are labelled SELL.
				Double direction = (Double)r.getAs("offerPriceMovement");
				if(direction.equals(0.00))
					rskevdc.setSide("BUY");
				else
					rskevdc.setSide("SELL");
				rskevdc.setEvidenceType("Trade");
				rskevdc.setCommId(" ");
				rskevdc.setTickers(r.getAs("symbol"));
				// Clamped to 0.25..0.85 as in the other indicators, so 0.95 is stored as 0.85.
				double score = r.getAs("score");
				if(score < 0.25)
					rskevdc.setScore(0.25);
				else if(score > 0.85)
					rskevdc.setScore(0.85);
				else
					rskevdc.setScore(r.getAs("score"));
				Timestamp dt = (Timestamp) (r.getAs("EvidenceTime"));
				rskevdc.setEvidenceTime(dt);
				rskevdc.setTransactId((Long)r.getAs("transactionId")); 
				return rskevdc;
			}
		}, Encoders.bean(RiskEvidence.class));
		sifsLogger.debug("High Price Movement mapped to RiskEvidence");
		setRiskEvidence(riskEvidences);
		sifsLogger.debug("Calculated the riskEvidences");
    }
   }
