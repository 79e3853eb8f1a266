/*
 * Flags party, symbol and side groups whose placed order quantity within a sliding window exceeds
 * a configured percentage of the symbol's daily traded volume. detectRisk leaves out cancel
 * records and sums orderQty per window, party, symbol and side. It joins the symbol's percentage
 * and the daily volume for the analysis date, then keeps groups above the limit and scores the
 * excess with a sigmoid. An anonymous MapFunction turns each flagged group into RiskEvidence, and
 * the group's order ids are joined back to the order data to build TradeEvidence; both go to the
 * base class setters.
 */
package com.ibm.sifs.trade.riskindicators;

import com.ibm.sifs.trade.framework.TradeDataExtractor;
import com.ibm.sifs.trade.framework.TradeDataSource;
import com.ibm.sifs.trade.framework.TradeRiskIndicator;
import com.ibm.sifs.trade.framework.persistence.TradePersistence;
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

import static org.apache.spark.sql.functions.col;
import static org.apache.spark.sql.functions.collect_list;
import static org.apache.spark.sql.functions.lit;
import static org.apache.spark.sql.functions.monotonicallyIncreasingId;
import static org.apache.spark.sql.functions.sum;
import static org.apache.spark.sql.functions.window;

public class BulkOrderRiskIndicator extends TradeRiskIndicator implements Serializable {

	static final transient Logger sifsLogger = LogManager.getLogger(BulkOrderRiskIndicator.class);
	
	private static final long serialVersionUID = 4262746489728980066L;

	
	@Override
	public void detectRisk(TradeDataSource tds) {
		
		String evidenceDateTime = getConfig().getAnalysisDate();
		Timestamp evidenceTime = Timestamp.valueOf(evidenceDateTime);
		// Get configuration parameters
		String windowLength = getConfig().getProperty("aggregationWindowSizeSecs")+" seconds";
		String slidingLength = getConfig().getProperty("slidingWindowSizeSecs")+" seconds";

		TradePersistence tp = new TradePersistence(getSpark());
		Dataset<Row> DailyVolDS = tp.getDailyTradeVolume(getConfig().getAnalysisDate());

		// Calculate the Bulk Orders
		Dataset<Row> orderDS = tds.getOrderDataset();
		Dataset<Row> percentageDS = tds.getPercentageDS();
		// Cancel records are left out so that only placed orders add to the volume, while the
		// evidence join later still uses the full orderDS.
		Dataset<Row> marketOrderDS = orderDS.filter("orderType !='Cancel'");
		
		Dataset<Row> windowedOrderDS = marketOrderDS.withColumn("windo", window(col("datetime"), windowLength, slidingLength));
		// This join and the daily volume join are both inner, so a symbol missing from either
		// table yields no bulk orders. Price comes from first, which gives one order's price in
		// the group.
		Dataset<Row> groupedOrderDS = windowedOrderDS
				.groupBy("windo", "partyId","symbol", "side").agg(
						sum("orderQty").as("orderVol"),
						org.apache.spark.sql.functions.first("price").as("price"),collect_list("id"))
				.join(percentageDS,percentageDS.col("symbol").equalTo(windowedOrderDS.col("symbol"))).drop(percentageDS.col("symbol"));
		
		Dataset<Row> groupedDailyVolExecutionDS = groupedOrderDS.join(DailyVolDS,DailyVolDS.col("TICKER").equalTo(groupedOrderDS.col("symbol"))).drop(DailyVolDS.col("TICKER"));
		groupedDailyVolExecutionDS = groupedDailyVolExecutionDS.dropDuplicates();
		
		// The limit is percentage/100 × DAILYVOL; with 2 and 500000 it is 10000. A window volume
		// of 12000 is then flagged with score sigmoid((12000 − 10000) / 10000), which is
		// sigmoid(0.2).
		Dataset<Row> bulkOrderDS = groupedDailyVolExecutionDS.filter(col("orderVol").gt(col("percentage").divide(100.0).multiply(col("DAILYVOL"))))
				.withColumnRenamed("collect_list(id)", "referenceid")
				.withColumn("EvidenceTime", org.apache.spark.sql.functions.col("windo.start")).withColumn("score", 
				SigmoidFunc.score(col("orderVol").minus(col("percentage").divide(100.0).multiply(col("DAILYVOL"))).divide(col("percentage").divide(100.0).multiply(col("DAILYVOL"))))).withColumn("transactionId", monotonicallyIncreasingId());
		sifsLogger.debug("Calculated the BulkOrder");
		
		Dataset<Row> bulkOrderDSexplode = bulkOrderDS.withColumn("referenceids", org.apache.spark.sql.functions.explode(col("referenceid")));
		// Price is dropped from the flagged side, so each joined row keeps the raw order's own
		// price. An order inside several flagged overlapping windows joins once per window.
		Dataset<Row> bulkOrderTrade = orderDS.join(bulkOrderDSexplode.drop("price"),bulkOrderDSexplode.col("referenceids").equalTo(orderDS.col("id")));
		sifsLogger.debug("Calculated the evidences");
		

		
		Dataset<TradeEvidence> tevidences = TradeDataExtractor.getOrderTradeEvidence(bulkOrderTrade);
		sifsLogger.debug("Evidences mapped to TradeEvidence");

		setTradeEvidence(tevidences);

		// The anonymous mapper reads the lookup code from config once, when it is created here;
		// category, subcategory and source are fixed strings.
		Dataset<RiskEvidence> riskEvidences = bulkOrderDS.map(new MapFunction<Row, RiskEvidence>() {

			private static final long serialVersionUID = -8940709795225426457L;
			private final String lookUpCode = getConfig().getLookUpCode().toString();
			@Override
			public RiskEvidence call(Row r) throws Exception {
				// Database Mapping

				RiskEvidence rskevdc = new RiskEvidence();
				Long Id = 0L;
				rskevdc.setId(Id);
				rskevdc.setCode(lookUpCode);
				rskevdc.setName(" ");
				rskevdc.setDescription("Bulk Order , volume of " + r.getAs("orderVol") + " at "
						+ r.getAs("price") + "USD was placed by trader " + r.getAs("partyId") + " for the ticker "
						+ r.getAs("symbol"));
				rskevdc.setCategory("Trade");
				rskevdc.setSubCategory("Trade");
				rskevdc.setSource("SIFS");
				rskevdc.setSide(r.getAs("side"));
				rskevdc.setEvidenceType("Trade ");
				rskevdc.setCommId(" ");
				rskevdc.setPartyId(0L);
				rskevdc.setTickers(r.getAs("symbol"));
				// Clamp the score to the range [0.25, 0.85]
				double score = r.getAs("score");
				// For example, a raw score of 0.9 is stored as 0.85 and one of 0.1 as 0.25.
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
		}, Encoders.bean(RiskEvidence.class));

		sifsLogger.debug("BulkOrders mapped to RiskEvidence");
		// Removes evidence from sliding windows that start before the analysis time; the
		// comparison is in whole seconds.
		riskEvidences = riskEvidences.filter(org.apache.spark.sql.functions.col("evidenceTime").cast("long").geq(lit(evidenceTime).cast("long")));
		setRiskEvidence(riskEvidences);

		sifsLogger.debug("Calculated the riskEvidences");
	}

}
