/*
 * Flags trader, symbol and side groups whose executed quantity within a sliding time window
 * exceeds a configured percentage of the symbol's daily traded volume. detectRisk windows the
 * executions and sums quantity per window, trader, symbol and side. It attaches the symbol's
 * percentage and the daily volume for the analysis date, keeps groups over that limit and scores
 * how far they exceed it with a sigmoid. Flagged groups become RiskEvidence through
 * RiskEvidenceMapper, and their execution ids are joined back to the raw executions for
 * TradeEvidence; both go to the base class setters.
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

public class BulkExecutionRiskIndicator extends TradeRiskIndicator implements Serializable {

	static final transient Logger sifsLogger = LogManager.getLogger(BulkExecutionRiskIndicator.class);

	private static final long serialVersionUID = 4262746489728980066L;

	/**
	 * Maps one flagged group to RiskEvidence with fixed category, subcategory and source strings;
	 * the lookup code is read from config once, when the mapper is built.
	 */
	class RiskEvidenceMapper implements MapFunction<Row, RiskEvidence> {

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
			rskevdc.setDescription("Bulk Execution " + ", volume of " + r.getAs("orderVol") + " at "
					+ r.getAs("price") + " USD was placed by trader " + r.getAs("traderId") + " for the ticker "
					+ r.getAs("symbol"));
			rskevdc.setCategory("Trade");
			rskevdc.setSubCategory("Trade");
			rskevdc.setSource("SIFS");
			rskevdc.setSide(r.getAs("side"));
			rskevdc.setPartyId(0L);
			rskevdc.setEvidenceType("Trade");
			rskevdc.setCommId(" ");
			rskevdc.setTransactId(r.getAs("transactionId"));
			rskevdc.setTickers(r.getAs("symbol"));
			// Clamp the score to the range [0.25, 0.85]
			double score = r.getAs("score");
			// For example, a raw score of 0.9 is stored as 0.85 and one of 0.2 as 0.25.
			if (score<0.25)
				rskevdc.setScore(0.25);
			else if (score>0.85)
				rskevdc.setScore(0.85);
			else
				rskevdc.setScore(score);
			rskevdc.setEvidenceTime(r.getAs("EvidenceTime"));
			ArrayList<String> list = new ArrayList<String>();
			list.add(r.getAs("traderId"));
			
			rskevdc.setTraderId(list);

			return rskevdc;
		}

	}

	@Override
	public void detectRisk(TradeDataSource tds) {
		
		String evidenceDateTime = getConfig().getAnalysisDate();
		Timestamp evidenceTime = Timestamp.valueOf(evidenceDateTime);
		// Get configuration parameters
		String windowLength = getConfig().getProperty("aggregationWindowSizeSecs")+" seconds";
		String slidingLength = getConfig().getProperty("slidingWindowSizeSecs")+" seconds";

		
		// The daily volume per TICKER for the analysis date is the base of the bulk limit below.
		TradePersistence tp = new TradePersistence(getSpark());
		Dataset<Row> DailyVolDS = tp.getDailyTradeVolume(getConfig().getAnalysisDate());

		// Calculate the Bulk Executions
		Dataset<Row> executionDS = tds.getExecutionDataset();
		
		Dataset<Row> percentageDS = tds.getPercentageDS();
		Dataset<Row> windowedExecutionDS = executionDS.withColumn("windo", window(col("datetime"), windowLength, slidingLength));
		// Price comes from first, which gives one execution's price in the group rather than an
		// average. The percentage join is inner, so symbols with no percentage row are never
		// flagged.
		Dataset<Row> groupedExecutionDS = windowedExecutionDS
				.groupBy("windo", "traderId","symbol", "side").agg(
						sum("orderQty").as("orderVol"),collect_list("id"),
						org.apache.spark.sql.functions.first("price").as("price"))
				.join(percentageDS,percentageDS.col("symbol").equalTo(windowedExecutionDS.col("symbol"))).drop(percentageDS.col("symbol"));
		
		// This join is also inner, so symbols without a daily volume for that date drop out.
		// dropDuplicates removes identical rows that the joins produce when a lookup table repeats
		// a symbol.
		Dataset<Row> groupedDailyVolExecutionDS = groupedExecutionDS.join(DailyVolDS,DailyVolDS.col("TICKER").equalTo(groupedExecutionDS.col("symbol"))).drop(DailyVolDS.col("TICKER"));
		groupedDailyVolExecutionDS = groupedDailyVolExecutionDS.dropDuplicates();
		
		// The limit is percentage/100 × DAILYVOL; for example, 5 and 200000 give 10000. A window
		// volume of 15000 then passes and is scored as sigmoid((15000 − 10000) / 10000), which is
		// sigmoid(0.5).
		Dataset<Row> bulkExecutionDS = groupedDailyVolExecutionDS.filter(col("orderVol").gt(col("percentage").divide(100.0).multiply(col("DAILYVOL"))))
				.withColumnRenamed("collect_list(id)", "referenceid")
				.withColumn("EvidenceTime", org.apache.spark.sql.functions.col("windo.start")).withColumn("score", 
				SigmoidFunc.score(col("orderVol").minus(col("percentage").divide(100.0).multiply(col("DAILYVOL"))).divide(col("percentage").divide(100.0).multiply(col("DAILYVOL"))))).withColumn("transactionId", monotonicallyIncreasingId()).drop(col("DAILYVOL")).drop(col("threshold"));
		sifsLogger.debug("Calculated the BulkExecution");
		
		Dataset<Row> bulkExecutionDSexplode = bulkExecutionDS.withColumn("referenceids", org.apache.spark.sql.functions.explode(col("referenceid")));

		// Price is dropped from the flagged side, so each joined row keeps a single price column:
		// the raw execution's own price.
		Dataset<Row> bulkExecutionTrade = executionDS.join(bulkExecutionDSexplode.drop("price"),bulkExecutionDSexplode.col("referenceids").equalTo(executionDS.col("id")));
		sifsLogger.debug("Calculated the evidences");
		
		// Overlapping sliding windows can flag the same execution more than once; deduplicating by
		// id keeps one TradeEvidence row per execution.
		bulkExecutionTrade = bulkExecutionTrade.dropDuplicates("id");
		Dataset<TradeEvidence> tevidences = TradeDataExtractor.getExecutionTradeEvidence(bulkExecutionTrade);
		sifsLogger.debug("Evidences mapped to TradeEvidence");

		setTradeEvidence(tevidences);
		
		Dataset<RiskEvidence> riskEvidences = bulkExecutionDS.map(new RiskEvidenceMapper(), Encoders.bean(RiskEvidence.class));
		// Keeps only evidence whose window starts at or after the analysis time, compared in whole
		// seconds.
		riskEvidences = riskEvidences.filter(org.apache.spark.sql.functions.col("evidenceTime").cast("long").geq(lit(evidenceTime).cast("long")));
		sifsLogger.debug("BulkExecutions mapped to RiskEvidence");

		setRiskEvidence(riskEvidences);

		sifsLogger.debug("Calculated the riskEvidences");
	}

}
