/*
 * Flags FX transactions whose deal rate falls outside the low–high range of a quote for the same
 * symbol whose period covers the trade time. detectRisk joins the two datasets from the
 * TradeDataSource and tags each matching row with a generated transactionId. That one dataset then
 * feeds two outputs: trade evidence through TradeDataExtractor, and risk evidence built row by row
 * with a fixed score. Both are handed to the inherited setters.
 */
package com.ibm.sifs.trade.riskindicators;

import com.ibm.sifs.trade.framework.TradeDataExtractor;
import com.ibm.sifs.trade.framework.TradeDataSource;
import com.ibm.sifs.trade.framework.TradeRiskIndicator;
import com.ibm.sifs.trade.framework.types.RiskEvidence;
import com.ibm.sifs.trade.framework.types.TradeEvidence;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.spark.api.java.function.MapFunction;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;

/**
 * Class implementation of the algorithm for the FX Deal Rate Anomaly Indicator.
 *
 */
public class FXDealRateAnomalyIndicator extends TradeRiskIndicator implements Serializable {

  static final transient Logger sifsLogger = LogManager.getLogger(FXDealRateAnomalyIndicator.class);

  /**
   * Main method
   *
   * @param args arguments.
   */
  public static void main(String[] args) {
    FXDealRateAnomalyIndicator fxindicator = new FXDealRateAnomalyIndicator();
    fxindicator.detectRisk(null);
  }

  /**
   * Detect the risks
   *
   * @param tds the TradeDataSource
   */
  public void detectRisk(TradeDataSource tds) {

    Dataset<Row> FXQuotes = tds.getFXQuotesDataset();
    Dataset<Row> FXTransactions = tds.getFXTransactionsDataset();

    // transactions whose deal rate lies outside the quoted low/high range of their period
    Dataset<Row> anomalyDS = FXTransactions
        .join(FXQuotes,
                FXQuotes.col("symbol").equalTo(FXTransactions.col("symbol"))
                        .and(functions.not(FXTransactions.col("dealRate").between(FXQuotes.col("low"), FXQuotes.col("high"))))

                        .and(FXTransactions.col("tradedatetime").between(FXQuotes.col("periodStart"),
                                FXQuotes.col("periodEnd"))))
        .withColumn("transactionId", functions.monotonicallyIncreasingId());
    // anomalyDS is read twice, by the trade evidence extractor and by the map below. Persisting it
    // lets both reuse one computed join, so its generated transactionId values stay the same for
    // both while the data stays cached.
    anomalyDS.persist();

    sifsLogger.debug("computed anomaly");
    Dataset<TradeEvidence> anomalyTradeEvidence = TradeDataExtractor.getFXTradeEvidence(anomalyDS);
    setTradeEvidence(anomalyTradeEvidence);
    sifsLogger.debug("extracted trade evidence");

    // build risk evidence with a fixed score

    Dataset<RiskEvidence> re = anomalyDS.map(new MapFunction<Row, RiskEvidence>() {
      /**
       * The Call
       *
       * @param r  the row
       * @return  the RiskEvidence
       * @throws Exception the Exception
       */
      public RiskEvidence call(Row r) throws Exception {
        RiskEvidence rskevdc = new RiskEvidence();
        rskevdc.setId(1000000000L);
        rskevdc.setName("FX Deal Rate Anomaly");
        rskevdc.setPartyId(0L);
        // setTraderId takes a list, so the row's single traderId is wrapped in a one-element list.
        List<String> traderids = Stream.of((String) r.getAs("traderId")).collect(Collectors.toList());
        rskevdc.setTraderId(traderids);

        rskevdc.setTickers((String) r.getAs("symbol"));
        rskevdc.setDescription("Deal Rate Anomaly, " + r.getAs("dealRate") + " not between market reference range "
            + r.getAs("low") + " and " + r.getAs("high") + " for  FX transaction performed by " + r.getAs("traderId")
            + " for ticker " + r.getAs("symbol"));
        rskevdc.setCategory("Trade");
        rskevdc.setSubCategory("Trade");
        rskevdc.setSource("SIFS");
        // This is the transactionId added to anomalyDS, the same dataset passed to the trade
        // evidence extractor, so the risk evidence and the trade evidence come from the same row.
        rskevdc.setTransactId((Long) r.getAs("transactionId"));
        rskevdc.setSide("");
        // Every anomaly gets the same score, 0.85, which is the upper bound that FrontOrder clamps
        // its scores to.
        rskevdc.setScore(0.85);
        rskevdc.setEvidenceTime((Timestamp) r.getAs("tradedatetime"));
        rskevdc.setEvidenceType("Trade");
        rskevdc.setCommId("");
        return rskevdc;
      }
    }, Encoders.bean(RiskEvidence.class));

    setRiskEvidence(re);
    sifsLogger.debug("create risk evidence data set");
  }
}
