package com.ibm.sifs.trade.riskindicators;

import static org.apache.spark.sql.functions.col;
import static org.apache.spark.sql.functions.lit;
import static org.apache.spark.sql.functions.max;
import static org.apache.spark.sql.functions.monotonicallyIncreasingId;

import com.ibm.sifs.trade.framework.TradeDataSource;
import com.ibm.sifs.trade.framework.TradeRiskIndicator;
import com.ibm.sifs.trade.framework.persistence.TradePersistence;
import com.ibm.sifs.trade.framework.types.RiskEvidence;
import com.ibm.sifs.trade.framework.utils.SigmoidFunc;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.spark.api.java.function.MapFunction;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;

/**
 * Class implementation of the algorithm for the Event Proximity risk indicator.
 *
 */
public class EventProximity extends TradeRiskIndicator implements Serializable {
  static final transient Logger sifsLogger = LogManager.getLogger(EventProximity.class);
  private static final long serialVersionUID = 1L;

  /**
   * Detect the risks.
   *
   * @param tds the trade data source
   */
  public void detectRisk(TradeDataSource tds) {
     // Get configuration depending @getConfig()
    String front = getConfig().getConfig().get("firstLookupcode");
    String ecom = getConfig().getConfig().get("secondLookupcode");
    String interval = getConfig().getConfig().get("proximityTimeDays");
    String[] stringArray = {front};
    String[] commstringArray = {ecom};
    // proximityTimeDays is read both as a double here and as the SQL interval's number of days
    // below, so it must be a plain number of days. For example, "2" gives a window of 172800
    // seconds and an interval of 2 days.
    double window = Double.parseDouble(interval);
    // convert the window to seconds for calculation
    window=window*24*3600;
    // For getting communication related evidence
     String thresholdinDays= interval;
    // get the evidenceDate from the @getConfig()
    String evidenceDate = getConfig().getAnalysisDate();
    // To interact with the database
    TradePersistence tp = new TradePersistence(getSpark());
    // getting Front order events from the database
    Dataset<Row> frontOrderDS = tp.getRiskEvidence(stringArray, evidenceDate)
        .select(col("evidenceTime"), col("id").as("id_fo"), col("partyId").as("partyId_fo"), col("tickers").as("ticker_fo"))
        .drop(col("id"))
        .drop(col("tickers"))
         .drop(col("traderId"));

    sifsLogger.debug("retrieved frontorder data");

    // Distinct party ids of the front order events are collected on the driver to narrow the
    // communication query. Each partyId must be a non-null long for getLong(0).
    List<Row> partyIds = frontOrderDS.select("partyId_fo").distinct().collectAsList();

    // With no front order events this array is empty.
    long[] partyIdList = new long[partyIds.size()];

    for (int i = 0; i < partyIds.size(); i++) {
      partyIdList[i] = partyIds.get(i).getLong(0);
    }

    // Getting the communication risk evidence from database
    Dataset<Row> ecomDS = tp.getCommRiskEvidences(commstringArray, evidenceDate, thresholdinDays, partyIdList)
        .select(col("DATE_TIME").as("evidenceTime_ecomm"), col("RISK_EVIDENCE_ID"), col("PARTY_ID"), col("TICKER"))
        .drop(col("evidenceTime"));

    sifsLogger.debug("retrieved ecomm data");

    // Join the data from the both the dataset.
    Dataset<Row> df_joined = ecomDS.join(frontOrderDS, (ecomDS.col("TICKER").equalTo(frontOrderDS.col("ticker_fo")))
        .and(ecomDS.col("PARTY_ID").equalTo(frontOrderDS.col("partyId_fo"))), "inner").drop("partyId_fo");

    // Casting a timestamp to long gives epoch seconds, so distance is the front order time minus
    // the communication time. For example, with a 172800 s window, a communication 43200 s earlier
    // gives windo 0.25 and a sigmoid input of 0.75. Closer events give a larger input, and a
    // communication after the order gives an input above 1.
    Dataset<Row> df_proximity= df_joined.withColumn("distance",col("evidenceTime").cast("long").minus(col("evidenceTime_ecomm").cast("long")))
                                        .withColumn("windo", col("distance").divide(lit(window)))
                                        .withColumn("risk_score",SigmoidFunc.score(lit(1).minus(col("windo"))));

    df_proximity.dropDuplicates();

    /**
     * Taking only the Minimum distanced front order events considering it as a proximate.
     */
    Dataset<Row> df_orderproximity = df_proximity.groupBy("RISK_EVIDENCE_ID","evidenceTime_ecomm","TICKER", "PARTY_ID")
        .agg(functions.min(col("distance")).as("distance"),max("risk_score").as("risk_score"))
        .withColumn("transactionId", monotonicallyIncreasingId());

    sifsLogger.debug("Calculated the Event proximity");

    // Read once on the driver so the map function uses this captured string.
    String lookUpCode = getConfig().getLookUpCode().toString();

    // Creating the risk Evidence for Front Order and Proximity events.
    Dataset<RiskEvidence> riskEvidences = df_orderproximity.map(new MapFunction<Row, RiskEvidence>() {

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

                  // Every evidence built here carries id 0.
                  Long Id = 0l;

                  rskevdc.setId(Id);
                  rskevdc.setCode(lookUpCode);
                  rskevdc.setName(" ");
                  rskevdc.setDescription("Proximity between Intent to Use Insider Information and Front Order events on  ticker "
                                          +r.getAs("TICKER")+ " for  party "+r.getAs("PARTY_ID"));
                  rskevdc.setCategory("Trade");
                  rskevdc.setSubCategory("Trade");
                  rskevdc.setSource("SIFS");
                  rskevdc.setEvidenceType("Trade ");
                  rskevdc.setCommId(" ");
                  rskevdc.setTickers(r.getAs("TICKER"));
                   //Normalize the score to 0.25 to 0.85
                  double score = (Double)r.getAs("risk_score");
                 // Clamps the score into [0.25, 0.85], so 0.1 becomes 0.25 and 0.93 becomes 0.85.
                 if (score < 0.25) {
                    rskevdc.setScore(0.25);
                 } else if (score > 0.85) {
                    rskevdc.setScore(0.85);
                 } else {
                    rskevdc.setScore(score);
                 }
                 // The evidence time is the communication time, not the front order time.
                 rskevdc.setEvidenceTime(r.getAs("evidenceTime_ecomm"));
                 // Ids from monotonicallyIncreasingId are unique but not consecutive.
                 rskevdc.setTransactId(r.getAs("transactionId"));

                 // Unboxing into a primitive long fails if PARTY_ID is null.
                 long partyid = r.getAs("PARTY_ID");
                 Map<Long, String> involvedParties = new HashMap<Long, String>();
                 involvedParties.put(partyid, "Primary");
                 rskevdc.setInvolvedParties(involvedParties);

                 return rskevdc;
              }
            }, Encoders.bean(RiskEvidence.class));

    sifsLogger.debug("Calculated the riskEvidences");

    setRiskEvidence(riskEvidences);
  }
}
