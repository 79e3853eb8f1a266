/*
 * Links transaction-cycle risk evidence to quote-price-movement evidence on the same ticker and
 * scores how close in time they fell. detectRisk reads both evidence codes and a proximity window
 * from the config, then loads the evidence for the analysis date and model. It pairs every
 * transaction row with every quote row of its ticker and keeps the pairs that fall within the
 * window. Each transaction row then gets its nearest gap and best score, and the result is mapped
 * to RiskEvidence and passed to setRiskEvidence.
 */
package com.ibm.sifs.trade.riskindicators;

import com.ibm.sifs.trade.framework.TradeDataSource;
import com.ibm.sifs.trade.framework.TradeRiskIndicator;
import com.ibm.sifs.trade.framework.persistence.TradePersistence;
import com.ibm.sifs.trade.framework.types.RiskEvidence;
import com.ibm.sifs.trade.framework.utils.SigmoidFunc;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.spark.api.java.function.MapFunction;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.Row;

import static org.apache.spark.sql.functions.abs;
import static org.apache.spark.sql.functions.col;
import static org.apache.spark.sql.functions.lit;
import static org.apache.spark.sql.functions.max;
import static org.apache.spark.sql.functions.min;
import static org.apache.spark.sql.functions.monotonicallyIncreasingId;

public class TradeEventProximity extends TradeRiskIndicator implements Serializable {
    static final transient Logger sifsLogger = LogManager.getLogger(BulkOrderRiskIndicator.class);

    public TradeEventProximity() { }

    public void detectRisk(TradeDataSource tds) {	

			String quote = getConfig().getProperty("quotePriceId");
			String transac = getConfig().getProperty("transactionCyclesId");
			String interval = getConfig().getProperty("proximityTimeSecs");
			String modelLookupCode = getConfig().getModelLookupCode();
			String[] stringArray = new String[] {transac, quote};
			String evidenceDate = getConfig().getAnalysisDate();
			// In seconds, as the distance below; a missing or non-numeric value throws here.
			double window = Double.parseDouble(interval);
			TradePersistence tp = new TradePersistence(getSpark());					
			Dataset<Row> ds = tp.getRiskEvidence(stringArray, evidenceDate, modelLookupCode).select(col("evidenceTime"), col("partyid"), col("id"), col("tickers"), col("code"));
			Dataset<Row> dfTransactions = ds.filter(col("transactId").equalTo(transac));
			Dataset<Row> dfPriceMovement = ds.filter(col("transactId").equalTo(quote)).select(col("id").as("id_quote"),col("evidenceTime").as("evidenceTime_quote"), col("tickers").as("ticker_quote"), col("code").as("code_quote"));
			// The join matches on ticker alone, so each transaction row pairs with every quote row
			// of that ticker before the distance filter.
			Dataset<Row> df_joined = dfPriceMovement.join(dfTransactions, (((dfTransactions.col("tickers").equalTo(dfPriceMovement.col("ticker_quote"))))));
			// abs makes the gap symmetric in time. windo is distance over window, e.g. 2.5 s of
			// 10 s gives 0.25 and a score input of 0.75.
			Dataset<Row> df_proximity = df_joined.withColumn("distance", abs(col("evidenceTime_quote").cast("long").minus(col("evidenceTime").cast("long")))).withColumn("windo", col("distance").divide(lit(window))).withColumn("risk_score", SigmoidFunc.score((lit(1).minus(col("windo")))));
			df_proximity = df_proximity.dropDuplicates();
			// Keeping distances up to the window holds the score input between 0 and 1; a gap
			// equal to the window gives an input of 0.
			Dataset filtered = df_proximity.filter(df_proximity.col("distance").leq(lit(window)));
			// Gives one row per transaction evidence, with its smallest gap to any quote change
			// and the highest score among those pairs.
			Dataset<Row> df_eventproximity = ((filtered.groupBy("id", "tickers","evidenceTime", "partyid").agg(min(col("distance")).as("distance"), max("risk_score").as("risk_score")))).withColumn("transactionId", monotonicallyIncreasingId()); 
	
			// Read outside the map function so only this string is captured with it.
			String lookUpCode  = getConfig().getLookUpCode().toString();
			Dataset<RiskEvidence> riskEvidences = df_eventproximity.map(new MapFunction<Row, RiskEvidence>() {
						private static final long serialVersionUID = -8940709795225426457L;
						@Override
						public RiskEvidence call(Row r) throws Exception {
							RiskEvidence rskevdc = new RiskEvidence();
							Long Id = (long) 0;
							rskevdc.setId(Id);
							rskevdc.setCode(lookUpCode);
							rskevdc.setName(" ");
							rskevdc.setDescription("Trade Event Proximity , "+"found between transaction cycles and quote price change.");
							rskevdc.setCategory("Trade");
							rskevdc.setSubCategory("Trade");
							rskevdc.setSource("SIFS");
							rskevdc.setEvidenceType("Trade ");
							rskevdc.setCommId(" ");
							rskevdc.setTickers(r.getAs("tickers"));
							// column 5 is risk_score, column 6 is transactionId
							double score = r.getDouble(5);
							// Clamped to 0.25..0.85. The positions read here follow the groupBy
							// keys and aggregates above, so reordering them changes what indexes 5
							// and 6 return.
							if(score < 0.25)
								rskevdc.setScore(0.25);
							else if(score > 0.85)
								rskevdc.setScore(0.85);
							else
								rskevdc.setScore(r.getDouble(5));
							Timestamp dt = (Timestamp) r.getAs("evidenceTime");
							rskevdc.setEvidenceTime(dt);
							rskevdc.setTransactId(r.getLong(6));
							// partyid is unboxed into a primitive long, so a null party id in the
							// row throws here.
							long partyid = r.getAs("partyid");
							Map<Long, String> involvedParties = new HashMap<Long, String>();
							// Only the transaction's party is recorded, as Primary.
							involvedParties.put(partyid, "Primary");
							rskevdc.setInvolvedParties(involvedParties);
							return rskevdc;
						}
					}, Encoders.bean(RiskEvidence.class));
			setRiskEvidence(riskEvidences);
	}
}
