/*
 * Finds orders placed shortly before a bulk execution risk evidence on the same symbol and side,
 * and scores them by order value relative to a per-symbol threshold. detectRisk loads that day's
 * bulk execution evidence through TradePersistence and joins it to executions. It keeps orders
 * inside the configured window, joins the thresholds and applies a sigmoid score. The scored rows
 * become trade evidence and also risk evidence with scores clamped to 0.25–0.85. Risk evidence
 * earlier than the analysis time is then dropped.
 */
package com.ibm.sifs.trade.riskindicators;

import static org.apache.spark.sql.functions.col;
import static org.apache.spark.sql.functions.expr;
import static org.apache.spark.sql.functions.lit;
import static org.apache.spark.sql.functions.monotonicallyIncreasingId;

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

/**
 * Class implementation of the algorithm for the Front Order risk indicator.
 *
 */
public class FrontOrder extends TradeRiskIndicator implements Serializable {

  private static final long serialVersionUID = 1L;
  static final transient Logger sifsLogger = LogManager.getLogger(FrontOrder.class);

  /**
   * Detect the risks.
   *
   * @param tds the trade data source
   */
  public void detectRisk(TradeDataSource tds) {
    // Get configuration depending @getConfig()
    String exec = getConfig().getConfig().get("bulkexecutionlookupcode");
    // get the evidenceDate from the @getConfig()
    String evidenceDate = getConfig().getAnalysisDate();
    // The analysis date is parsed with Timestamp.valueOf, so it must be in yyyy-mm-dd hh:mm:ss
    // form or an IllegalArgumentException is thrown.
    String evidenceDateTime = getConfig().getAnalysisDate();
    Timestamp evidenceTime = Timestamp.valueOf(evidenceDateTime);

    Dataset<Row> percentageDS = tds.getPercentageDS().select("threshold", "symbol");
    String[] stringArray = { exec };

    // For example, "300" gives "INTERVAL 300 SECONDS". The filter below subtracts this from
    // evidenceTime with strict bounds, so for evidence at 10:00:00 it keeps orders after 09:55:00
    // and before 10:00:00.
    String windoLength = "INTERVAL " + getConfig().getConfig().get("FrontOrderWindowSecs") + " SECONDS";

    // To interact with the database
    TradePersistence tp = new TradePersistence(getSpark());

    Dataset<Row> ds = tds.getExecutionDataset();
    // get the bulk execution Risk Evidences from the database
    Dataset<Row> bulkexecutionDS = tp.getRiskEvidence(stringArray, evidenceDate)
        .select(col("id").as("id_exec"), col("partyId"), col("tickers"), col("evidenceTime"), col("side").as("side_exec"));
    // Each execution is paired with every bulk evidence row of the same symbol and side, so one
    // order can appear several times with different evidence times.
    Dataset<Row> joinedDS = ds.join(bulkexecutionDS, (ds.col("symbol").equalTo(bulkexecutionDS.col("tickers")))
        .and(ds.col("side").equalTo(bulkexecutionDS.col("side_exec"))));

    joinedDS.cache();
    joinedDS = joinedDS.dropDuplicates();

    // get the Orders placed within the window before the bulk execution Risk Evidence
    Dataset<Row> frontRunningDS = joinedDS
        .filter(col("datetime").lt(col("evidenceTime"))
            .and(col("datetime").gt(col("evidenceTime").minus(expr(windoLength)))))
        .withColumn("transactionId", monotonicallyIncreasingId());
    // This inner join drops orders whose symbol has no threshold. FOscore is then the sigmoid of
    // orderQty*price/threshold: for example, 1000 × 5.0 / 10000 gives 0.5 before the sigmoid.
    Dataset<Row> frontRunPercentageDS = frontRunningDS
        .join(percentageDS, percentageDS.col("symbol").equalTo(frontRunningDS.col("symbol"))).drop(percentageDS.col("symbol"));

    // calculate front running score based on order value relative to the symbol threshold
    Dataset<Row> scoredfrontRunningDS = frontRunPercentageDS
        .withColumn("FOscore",
            SigmoidFunc
                .score(col("orderQty").multiply(col("price")).divide(col("threshold"))))
        .drop(col("threshold"));

    sifsLogger.debug("Calculated the FrontOrder count is:" + scoredfrontRunningDS.count());

    // Trade evidence is built from every scored row, before the evidenceTime filter applied to the
    // risk evidence below.
    Dataset<TradeEvidence> tevidences = TradeDataExtractor.getExecutionTradeEvidence(scoredfrontRunningDS);
    sifsLogger.debug("Evidences mapped to TradeEvidence");

    setTradeEvidence(tevidences);

    Dataset<RiskEvidence> riskEvidences = scoredfrontRunningDS.map(new MapFunction<Row, RiskEvidence>() {

      private static final long serialVersionUID = -8940709795225426457L;

      /**
       * The Call
       *
       * @param r  the row
       * @return  the RiskEvidence
       * @throws Exception the Exception
       */
      public RiskEvidence call(Row r) throws Exception {
      RiskEvidence rskevdc = new RiskEvidence();
      Long Id = 0l;
      rskevdc.setId(Id);
      rskevdc.setName(" ");
      rskevdc.setDescription("Front order of volume " + r.getAs("orderQty") +" placed by party "+ r.getAs("traderId") + " for ticker " + r.getAs("symbol"));
      rskevdc.setCategory("Trade");
      rskevdc.setSubCategory("Trade");
      rskevdc.setSource("SIFS");
      rskevdc.setSide(r.getAs("side"));
      rskevdc.setEvidenceType("Trade ");
      rskevdc.setCommId(" ");
      rskevdc.setPartyId(0l);
      rskevdc.setTickers(r.getAs("symbol"));
      //Normalize the score to 0.25 to 0.85
      double score = (Double)r.getAs("FOscore");
      // The score is clamped to the range 0.25 to 0.85: 0.1 becomes 0.25, 0.9 becomes 0.85, and
      // 0.6 is kept.
      if (score < 0.25) {
         rskevdc.setScore(0.25);
      } else if (score > 0.85) {
         rskevdc.setScore(0.85);
      } else {
         rskevdc.setScore(score);
      }
      // The evidence time is the bulk execution's time, not the order's datetime, and the final
      // filter tests this field.
      rskevdc.setEvidenceTime(r.getAs("evidenceTime"));
      rskevdc.setTransactId(r.getAs("transactionId"));
      ArrayList<String> list = new ArrayList<String>();
      list.add(r.getAs("traderId"));
      rskevdc.setTraderId(list);
      return rskevdc;
      }
      }, Encoders.bean(RiskEvidence.class));

      // Both sides are cast to epoch seconds, so sub-second parts are ignored. Evidence at exactly
      // the analysis second is kept.
      riskEvidences=riskEvidences.filter(col("evidenceTime").cast("long").geq(lit(evidenceTime).cast("long")));

    setRiskEvidence(riskEvidences);
  }
}
