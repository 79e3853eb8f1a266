/*
 * Pairs each order risk evidence with later execution evidence of the same ticker and side, and
 * scores how soon the execution followed. detectRisk reads two lookup codes and a proximity window
 * from the config. It loads both kinds of evidence for the analysis date through TradePersistence,
 * joins them, and turns each time gap into a score per order. The per-order rows are mapped to
 * RiskEvidence beans and handed to setRiskEvidence, which is the only output.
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

import static org.apache.spark.sql.functions.col;
import static org.apache.spark.sql.functions.first;
import static org.apache.spark.sql.functions.lit;
import static org.apache.spark.sql.functions.max;
import static org.apache.spark.sql.functions.min;
import static org.apache.spark.sql.functions.monotonicallyIncreasingId;

public class OrderProximity  extends TradeRiskIndicator implements Serializable {
	static final transient Logger sifsLogger = LogManager.getLogger(OrderProximity.class);
	
	public OrderProximity() { }
		
	public void detectRisk(TradeDataSource tds) {	
			String evidenceDate = getConfig().getAnalysisDate(); 
			// front selects the order rows and exec selects the execution rows; both are passed as
			// the codes to load, then used to split the loaded rows by their code column.
			String front = getConfig().getConfig().get("firstLookupcode");
			String exec = getConfig().getConfig().get("secondLookupcode");
			String interval = getConfig().getConfig().get("proximityTimeSecs");
			String[] stringArray = new String[] {front, exec};
			
			// In seconds, as the distance below; a missing or non-numeric value throws here.
			double window = Double.parseDouble(interval);

			TradePersistence tp = new TradePersistence(getSpark());					
			Dataset<Row> bulkDS = tp.getRiskEvidence(stringArray, evidenceDate).select(col("id"), col("partyid"), col("tickers"), col("evidenceTime"), col("side"), col("code"));
						
			Dataset<Row> bulkorderDS = bulkDS.filter(col("code").equalTo(front));
			// Each execution column is copied under an _exec name and the original is dropped, so
			// the self-join below has no two columns with the same name.
			Dataset<Row> bulkexecutionDS = bulkDS.filter(col("code").equalTo(exec)).withColumn("evidenceTime_exec", col("evidenceTime")).withColumn("id_exec", col("id")).withColumn("partyid_exec", col("partyid")).drop(col("partyid")).drop(col("id")).withColumn("side_exec", col("side")).withColumn("tickers_exec", col("tickers")).withColumn("code_exec", col("code")).drop(col("tickers")).drop(col("side")).drop(col("evidenceTime")).drop(col("code"));		
			 
			// Inner join: an order with no later execution of the same ticker and side yields no
			// row, and the strict greater-than excludes an execution at exactly the order time.
			Dataset<Row> df_joined = bulkorderDS.join(bulkexecutionDS, bulkexecutionDS.col("tickers_exec").equalTo(bulkorderDS.col("tickers")).and(bulkexecutionDS.col("side_exec").equalTo(bulkorderDS.col("side"))).and(col("evidenceTime_exec").gt(col("evidenceTime"))), "inner");
			// windo is distance over window, and the score input is 1 - windo, e.g. distance 2.5 s
			// with window 5 s gives 0.5; gaps longer than the window give negative input.
			Dataset<Row> df_pre_proximity = df_joined.withColumn("distance", col("evidenceTime_exec").cast("long").minus(col("evidenceTime").cast("long"))).withColumn("windo", col("distance").divide(lit(window))).withColumn("risk_score", SigmoidFunc.score((lit(1).minus(col("windo")))));
			df_pre_proximity.dropDuplicates();
			// Gives one row per order, with the nearest execution's gap and the highest score
			// across its matches. An order matched by executions 3 s and 8 s later keeps distance
			// 3. first takes the execution party from an arbitrary match, and transactionId is
			// unique per row but not consecutive.
			Dataset<Row> df_orderproximity = ((df_pre_proximity.groupBy("id", "partyid", "tickers", "evidenceTime", "side").agg(min(col("distance")).as("distance"), max("risk_score").as("risk_score"), first(col("partyid_exec")).as("partyid_exec")))).withColumn("transactionId", monotonicallyIncreasingId()); 
			Dataset<RiskEvidence> riskEvidences = df_orderproximity.map(new MapFunction<Row, RiskEvidence>() {
						private static final long serialVersionUID = -8940709795225426457L;
						@Override
						public RiskEvidence call(Row r) throws Exception {
							RiskEvidence rskevdc = new RiskEvidence();
							Long Id = (long) 0;
							rskevdc.setId(Id);
							rskevdc.setName(" ");
							rskevdc.setDescription(" ");
							rskevdc.setCategory("Trade");
							rskevdc.setSubCategory("Trade");
							rskevdc.setSource("SIFS");
							rskevdc.setSide(r.getAs("side"));
							rskevdc.setEvidenceType("Trade ");
							rskevdc.setCommId(" ");
							rskevdc.setTickers(r.getAs("tickers"));
							// The score is clamped to 0.25..0.85, so 0.9 is stored as 0.85 and 0.1
							// as 0.25.
							double score = r.getAs("risk_score");
							if(score < 0.25)
								rskevdc.setScore(0.25);
							else if(score > 0.85)
								rskevdc.setScore(0.85);
							else
								rskevdc.setScore(score);
							Timestamp dt = r.getAs("evidenceTime"); 
							rskevdc.setEvidenceTime(dt);
							rskevdc.setTransactId(r.getAs("transactionId"));
							long partyid = r.getAs("partyid");
							// Only the order's own party is recorded, as Primary; the execution
							// party gathered above is not carried into the evidence.
							Map<Long, String> involvedParties = new HashMap<Long, String>();
							involvedParties.put(partyid, "Primary");
							rskevdc.setInvolvedParties(involvedParties);
							return rskevdc;
						}
					}, Encoders.bean(RiskEvidence.class));
			setRiskEvidence(riskEvidences);
	}	
}
