/*
 * Flags trader, symbol and side groups whose cancelled order quantity is a high share of their
 * placed order quantity within sliding time windows. detectRisk windows the non-cancel orders and
 * matches each cancel record to the order it references when the cancel falls inside that order's
 * window. It then sums cancelled and placed quantities per window, trader, symbol and side. Groups
 * over the configured threshold become RiskEvidence through RiskEvidenceMapper, and the order and
 * cancel ids of those groups are joined back to the raw orders to build TradeEvidence; both go to
 * the base class setters.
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
import java.util.ArrayList;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.spark.api.java.function.MapFunction;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.Row;

import static org.apache.spark.sql.functions.array;
import static org.apache.spark.sql.functions.col;
import static org.apache.spark.sql.functions.collect_list;
import static org.apache.spark.sql.functions.count;
import static org.apache.spark.sql.functions.lit;
import static org.apache.spark.sql.functions.monotonicallyIncreasingId;
import static org.apache.spark.sql.functions.sum;
import static org.apache.spark.sql.functions.window;

public class BulkCancelRatioRiskIndicator extends TradeRiskIndicator implements Serializable {

	private static final long serialVersionUID = 4843465206105212846L;
	static final transient Logger sifsLogger = LogManager.getLogger(BulkCancelRatioRiskIndicator.class);
	
	/**
	 * Turns one flagged window row into a RiskEvidence record. The name, source, category,
	 * subcategory and window size come from the config map and are read once, when the mapper is
	 * constructed in detectRisk, so every call reuses them.
	 */
	class RiskEvidenceMapper implements MapFunction<Row, RiskEvidence> {

		private static final long serialVersionUID = -8940709795225426457L;
		private final String lookUpCode = getConfig().getLookUpCode().toString();
		private final String name = getConfig().getConfig().get("name");
		private final String source = getConfig().getConfig().get("source");
		private final String category = getConfig().getConfig().get("category");
		private final String subcategory = getConfig().getConfig().get("subcategory");
		private final String windowLength = getConfig().getConfig().get("aggregationWindowSizeSecs");
		
		@Override
		public RiskEvidence call(Row r) throws Exception {
			// Database Mapping

			RiskEvidence rskevdc = new RiskEvidence();
			Long Id = 0L;
			rskevdc.setId(Id);
			rskevdc.setCode(lookUpCode);
			rskevdc.setName(name);
			rskevdc.setDescription("High Order to Cancel Ratio , "
					+ r.getAs("CanceltoLimitRatio") + " was found in a duration of " + windowLength + " seconds for trader "
					+ r.getAs("partyId") + " for the ticker " + r.getAs("symbol"));
			rskevdc.setCategory(category);
			rskevdc.setSubCategory(subcategory);
			rskevdc.setSource(source);
			rskevdc.setSide(r.getAs("side"));
			rskevdc.setEvidenceType("Trade");
			rskevdc.setCommId(" ");
			rskevdc.setPartyId(0L);
			rskevdc.setTickers(r.getAs("symbol"));
			// Clamp the score to the range [0.25, 0.85]
			double score = r.getAs("score");
			// For example, a sigmoid score of 0.95 is stored as 0.85 and one of 0.1 as 0.25, so
			// stored scores never leave that band.
			if (score<0.25)
				rskevdc.setScore(0.25);
			else if (score>0.85)
				rskevdc.setScore(0.85);
			else
				rskevdc.setScore(r.getAs("score"));
			rskevdc.setEvidenceTime(r.getAs("EvidenceTime"));
			rskevdc.setTransactId(r.getAs("transactionId"));
			
			ArrayList<String> list = new ArrayList<String>();
			list.add(r.getAs("partyId"));
			
			rskevdc.setTraderId(list);
			return rskevdc;
		}
	}

	@Override
	public void detectRisk(TradeDataSource tds) {

		// Timestamp.valueOf needs the yyyy-mm-dd hh:mm:ss[.f...] form or it throws
		// IllegalArgumentException; the resulting time later removes windows that start before it.
		String evidenceDate = getConfig().getAnalysisDate();
		Timestamp evidenceTime = Timestamp.valueOf(evidenceDate);
		double HighOrderCancellationthreshold = Double
				.parseDouble(getConfig().getProperty("orderCancellationThreshold"));
		// Window and slide are built as Spark interval strings, so 300 and 60 become "300 seconds"
		// and "60 seconds", and each order then falls into five overlapping windows.
		String windowLength = getConfig().getProperty("aggregationWindowSizeSecs")+" seconds";
		String slidingLength = getConfig().getProperty("slidingWindowSizeSecs")+" seconds";

		// Calculate the ratio of the orders cancelled to the traded orders
		Dataset<Row> orderDS = tds.getOrderDataset();
		
		Dataset<Row> marketOrderDS = orderDS.filter("orderType !='Cancel'");
		
		// The cancel's refOrderId is renamed to id so it becomes the join key against the order it
		// cancels, while the cancel's own id is kept as id_cancel for the evidence list.
		Dataset<Row> cancelOrderDS = orderDS.filter("orderType ='Cancel'")
				.select(col("id").as("id_cancel"), col("refOrderId"),col("orderType"),col("datetime"))
				.withColumnRenamed("refOrderId", "id")
				.withColumnRenamed("datetime", "TransactTimeCancel")
				.withColumnRenamed("orderType", "OrderCancelled");

		Dataset<Row> windowedMarketOrderDS = marketOrderDS.withColumn("windo",
				window(col("datetime"), windowLength,
						slidingLength))
				.select("partyId", "id", "windo", "windo.start", "windo.end", "side","symbol","orderType","orderQty");
		// An order-window pair is kept only when a cancel references that order and the cancel
		// time lies strictly between the window start and end. The order's quantity, not the
		// cancel's, is what later sums into CancelQty.
		Dataset<Row> windowedCancelOrderDS = windowedMarketOrderDS
				.join(cancelOrderDS, 
						windowedMarketOrderDS.col("id").equalTo(cancelOrderDS.col("id"))
						.and(cancelOrderDS.col("TransactTimeCancel").gt(windowedMarketOrderDS.col("start")))
						.and(cancelOrderDS.col("TransactTimeCancel").lt(windowedMarketOrderDS.col("end"))),"cross")
				.drop(windowedMarketOrderDS.col("orderType")).drop(cancelOrderDS.col("id"));
		
		Dataset<Row> relevantCancelOrderCount = windowedCancelOrderDS.groupBy("windo", "partyId","symbol","side")
    			.agg(count("orderCancelled"), sum("orderQty").as("CancelQty"), collect_list("id").as("refOrderId"),collect_list("id_cancel"))
    			.withColumnRenamed("count(orderCancelled)", "CancelCount");
		
		// Placed volume per window, party, symbol and side; this side of the ratio counts every
		// non-cancel order in the window, whether it was cancelled or not.
		Dataset<Row> relevantMarketOrderCount = windowedMarketOrderDS.groupBy("windo","partyId","symbol","side")
    			.agg(count("orderType"), sum("orderQty").as("OrderVol"), collect_list("id"))
    			.withColumnRenamed("Count(orderType)", "CountLimit");
		
		// Only groups with at least one in-window cancel survive this inner join, and the key
		// columns from the cancel side are dropped so that later selects by name resolve to a
		// single column.
		Dataset<Row> relevantRiskOrder = relevantCancelOrderCount.join(relevantMarketOrderCount,
				relevantMarketOrderCount.col("windo").equalTo(relevantCancelOrderCount.col("windo"))
				.and(relevantMarketOrderCount.col("partyId").equalTo(relevantCancelOrderCount.col("partyId")))
				.and(relevantMarketOrderCount.col("symbol").equalTo(relevantCancelOrderCount.col("symbol")))
				.and(relevantMarketOrderCount.col("side").equalTo(relevantCancelOrderCount.col("side"))),"inner")
				.drop(relevantCancelOrderCount.col("partyId")).drop(relevantCancelOrderCount.col("windo"))
		        .drop(relevantCancelOrderCount.col("symbol")).drop(relevantCancelOrderCount.col("side"));
				
		// Flatten the order ids and cancel ids into one row per reference id
		Dataset<Row> relevantRiskOrderIds = relevantRiskOrder.select(col("windo"),col("partyId"),col("symbol"),col("side"),
				col("CountLimit"), col("CancelQty"), col("OrderVol"), col("CancelCount"),
				array(col("collect_list(id)"),col("collect_list(id_cancel)")).as("referenceid"))
				.withColumn("referenceid",org.apache.spark.sql.functions.explode(col("referenceid")))
				.withColumn("referenceid",org.apache.spark.sql.functions.explode(col("referenceid")));
		
		// The two explodes first unpack the array of two lists and then each list, so regrouping
		// gives every group one flat list that holds both its order ids and its cancel ids.
		Dataset<Row> groupedIdsRiskOrder = relevantRiskOrderIds.groupBy("windo","partyId","symbol","side","CountLimit", "CancelCount", "CancelQty", "OrderVol")
			    .agg(collect_list("referenceid").as("referenceid"));
		
		groupedIdsRiskOrder.dropDuplicates();
		
		// Calculate the order cancellation rate
		Dataset<Row> cancelratioOrderDS = groupedIdsRiskOrder.withColumn("CanceltoLimitRatio", groupedIdsRiskOrder
				.col("CancelQty").divide(groupedIdsRiskOrder.col("OrderVol")))
				.withColumn("EvidenceTime", org.apache.spark.sql.functions.col("windo.start"))
				.withColumn("score", SigmoidFunc.score(org.apache.spark.sql.functions.col("CanceltoLimitRatio")))
				.withColumn("transactionId", monotonicallyIncreasingId());
		// The ratio is CancelQty over OrderVol. For example, 600 cancelled out of 1000 placed
		// gives 0.6, which is kept when the threshold is 0.5. The comparison is strict, so a ratio
		// equal to the threshold is not flagged.
		Dataset<Row> cancelratioActualDS = cancelratioOrderDS.filter(col("CanceltoLimitRatio").gt(HighOrderCancellationthreshold));
		

		sifsLogger.debug("Calculated the CanceltoOrderRatios");
		// Each flagged group expands to one row per referenced id, and the join back to the full
		// order data, cancels included, yields the raw records used as TradeEvidence.
		Dataset<Row> cancelratioDSexplode = cancelratioActualDS.withColumn("referenceids", org.apache.spark.sql.functions.explode(col("referenceid")));
		Dataset<Row> cancelratioTrade = orderDS.join(cancelratioDSexplode,cancelratioDSexplode.col("referenceids").equalTo(orderDS.col("id")));
		
		sifsLogger.debug("Calculated the evidences");
		

		Dataset<TradeEvidence> tevidences = TradeDataExtractor.getOrderTradeEvidence(cancelratioTrade);
		sifsLogger.debug("Evidences mapped to TradeEvidence");

		setTradeEvidence(tevidences);

		Dataset<RiskEvidence> riskEvidences = cancelratioActualDS.map(new RiskEvidenceMapper(), Encoders.bean(RiskEvidence.class));
		sifsLogger.debug("HighCancel Ratios mapped to RiskEvidence");
		
		// Drops evidence from windows that begin before the analysis time; both sides are cast to
		// long seconds, so the comparison works at one-second resolution.
		riskEvidences = riskEvidences.filter(org.apache.spark.sql.functions.col("evidenceTime").cast("long").geq(lit(evidenceTime).cast("long")));
		setRiskEvidence(riskEvidences);
		sifsLogger.debug("Calculated the riskEvidences");
	}
}
