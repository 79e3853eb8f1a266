/*
 * Flags transaction cycles, where two traders trade roughly the same volume of a symbol back and
 * forth within one time window. Executions are bucketed into sliding windows and summed per
 * trader, symbol and side. Buy groups are then joined to similar-sized sell groups from a
 * different trader, and that pair table is joined with itself to find pairs whose roles are
 * reversed. Matching execution ids become trade evidence, and each cycle becomes one risk evidence
 * row stamped at the middle of its window. The config keys for window size, slide and volume
 * tolerance must be present and numeric, or parsing throws.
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
import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;

/**
* This class implements the risk indicator: Transaction Cycles.
*/
public class TransactionCyclesRiskIndicator extends TradeRiskIndicator implements Serializable {

    private static final long serialVersionUID = -6903369012871097467L;
    final static transient Logger sifsLogger = LogManager.getLogger(TransactionCyclesRiskIndicator.class);


    /**
     * Sets the trade evidence first and then the risk evidence on this indicator; both are built
     * from the same cached cycle dataset.
     */
    public void detectRisk(TradeDataSource tds) {
            final String windowLength = getConfig().getConfig().get("aggregationWindowSizeSecs") + " seconds";
            final String slidingLength = getConfig().getConfig().get("slidingWindowSizeSecs") + " seconds";
            // Uses integer division, so a 301-second window gives 150; this value is added to the
            // window start to get the evidence time.
            final int windowHalf = (Integer.parseInt(getConfig().getConfig().get("aggregationWindowSizeSecs")) / 2);
            final int windowSecs = Integer.parseInt(getConfig().getConfig().get("aggregationWindowSizeSecs"));
            // Half the slide, for example a 60-second slide gives "30 seconds", which shifts where
            // each window starts.
            final String windowOffset = (Integer.parseInt(getConfig().getConfig().get("slidingWindowSizeSecs")) / 2) + " seconds";
            sifsLogger.debug(" Window Specs: length " + windowLength + " slide " + slidingLength + " Offset " + windowOffset);
            // Used below as a fraction (1 - percent, 1 + percent). A value of 0.1 lets a
            // 1000-share buy match sells from 900 to 1100, with both ends included.
            final double percent = Double.parseDouble(getConfig().getConfig().get("buyToSellVolumeDiffPercentage"));

            Dataset<Row> executionDS = tds.getExecutionDataset();

            final String evidenceDateTime = getConfig().getAnalysisDate();
            // Timestamp.valueOf accepts only the yyyy-mm-dd hh:mm:ss[.f] form and throws
            // IllegalArgumentException for anything else.
            final Timestamp evidenceTime = java.sql.Timestamp.valueOf(evidenceDateTime);

            //Add a window to the execution dataset.
            Dataset<Row> windowedExecutionDS = executionDS.withColumn("windo", functions.window(functions.col("datetime"), windowLength, slidingLength, windowOffset));

            // Keep only the columns needed below
            windowedExecutionDS = windowedExecutionDS.select("windo", "id", "datetime", "traderId", "orderQty", "price", "side", "symbol");

            // Group By symbol, trader, side, window. & get order qty and collect list of ids.
            Dataset<Row> groupedExecutionDS = windowedExecutionDS.groupBy("windo", "traderId", "symbol", "side")
                    .agg(functions.sum("orderQty").as("orderQty"), functions.first("price").as("price"),
                            functions.collect_list("id"), functions.count("id").as("countIds"));

            //Split the buy & sell orders to separate datasets and then combine using a join.
            Dataset<Row> executionsBuyDS = groupedExecutionDS.filter(functions.col("side").equalTo("BUY")).withColumnRenamed("collect_list(id)", "buyIds");
            // Adds a _b suffix to every column so the two sides of the join keep distinct names.
            // The collected buy ids become buyIds_b.
            for (String x : executionsBuyDS.columns())
                executionsBuyDS = executionsBuyDS.withColumnRenamed(x, x + "_b");

            Dataset<Row> executionsSellDS = groupedExecutionDS.filter(functions.col("side").equalTo("SELL")).withColumnRenamed("collect_list(id)", "sellIds");
            for (String x : executionsSellDS.columns())
                executionsSellDS = executionsSellDS.withColumnRenamed(x, x + "_s");

            // Windows overlap when the slide is shorter than the window, so the same executions
            // can match in several windows; the duplicate drops below trim this.
            Dataset<Row> tradeCycleDS = executionsBuyDS.join(executionsSellDS, executionsBuyDS.col("windo_b").equalTo(executionsSellDS.col("windo_s"))
                                                            .and(executionsBuyDS.col("traderId_b").notEqual(executionsSellDS.col("traderId_s")))
                                                            .and(executionsBuyDS.col("symbol_b").equalTo(executionsSellDS.col("symbol_s")))
                                                            .and(executionsSellDS.col("orderQty_s").between(executionsBuyDS.col("orderQty_b").multiply((1-percent)), executionsBuyDS.col("orderQty_b").multiply((1+percent))))
                                                            );
            // Cached because the rows are read twice: once as the left side and once as the
            // aliased right side of the self-join.
            tradeCycleDS.persist();
            tradeCycleDS = tradeCycleDS.dropDuplicates();
            // Keeps one row per window, symbol and selling trader, so each seller keeps at most
            // one buyer per window. Which row survives is not set by the code.
            tradeCycleDS = tradeCycleDS.dropDuplicates("windo_s", "symbol_s", "traderId_s");

            //Find the transaction cycles: n1 sells to n2 and n2 sells back to n1 in the same window.
            // Alias a new dataset so it can be joined with itself.
            Dataset<Row> aliasDS = tradeCycleDS.as("ds1");
            // Adds an _a suffix so the self-join can refer to each copy's columns without
            // ambiguity.
            for (String x : aliasDS.columns())
                aliasDS = aliasDS.withColumnRenamed(x, x + "_a");

            // Keeps pairs where row A's seller is row B's buyer and A's buyer is B's seller, in
            // the same window and symbol, with A's sell size within tolerance of B's buy size. For
            // example, A (T1 buys, T2 sells) pairs with B (T2 buys, T1 sells).
            Dataset<Row> cycle = tradeCycleDS.crossJoin(aliasDS)
                                                .filter(tradeCycleDS.col("windo_s").equalTo(aliasDS.col("windo_s_a"))
                                                    .and(tradeCycleDS.col("symbol_s").equalTo(aliasDS.col("symbol_s_a")))
                                                    .and(tradeCycleDS.col("traderId_s").equalTo(aliasDS.col("traderId_b_a")))
                                                    .and(tradeCycleDS.col("traderId_b").equalTo(aliasDS.col("traderId_s_a")))
                                                    .and(tradeCycleDS.col("orderQty_s").between(aliasDS.col("orderQty_b_a").multiply((1-percent)), aliasDS.col("orderQty_b_a").multiply((1+percent))))
                                                );
            cycle = cycle.dropDuplicates();
            cycle = cycle.dropDuplicates("windo_s_a", "traderId_s_a", "traderId_b_a", "symbol_s_a");

            //Build a sorted party list so that mirrored cycles (parties reversed) become duplicates.
            cycle = cycle.withColumn("partyList", functions.array("traderId_b", "traderId_s", "traderId_b_a", "traderId_s_a"));
            cycle = cycle.withColumn("partyList", functions.sort_array(cycle.col("partyList")));
            // The window is not part of this key, so only one cycle per trader pair and symbol is
            // kept across all windows.
            cycle = cycle.dropDuplicates("partyList", "symbol_s_a");

            cycle = cycle.withColumn( "transactionId", functions.monotonicallyIncreasingId()); // To create the unique id

            // Cached so the generated ids are computed once and shared by the evidence explode and
            // the risk map below.
            cycle.persist();

            //Explode the id columns and join with the Execution dataSet, to get the 'trade evidence dataset'.
            Dataset<Row> cycleExploded1 = cycle.withColumn("refIds", functions.explode(cycle.col("buyIds_b"))).select("refIds", "transactionId");
            Dataset<Row> cycleExploded2 = cycle.withColumn("refIds", functions.explode(cycle.col("sellIds_s"))).select("refIds", "transactionId");
            Dataset<Row> cycleExploded3 = cycle.withColumn("refIds", functions.explode(cycle.col("sellIds_s_a"))).select("refIds", "transactionId");
            Dataset<Row> cycleExploded4 = cycle.withColumn("refIds", functions.explode(cycle.col("buyIds_b_a"))).select("refIds", "transactionId");

            // Combines both buy lists and both sell lists of each cycle into (execution id,
            // transactionId) rows. Repeated pairs are then removed.
            Dataset<Row> cycleExploded = cycleExploded1.union(cycleExploded2).union(cycleExploded3).union(cycleExploded4);
            cycleExploded = cycleExploded.dropDuplicates();

            // An inner join, so each execution yields one row for each cycle that lists it, tagged
            // with that cycle's transactionId.
            Dataset<Row> tradeEvidences = executionDS.join(cycleExploded, executionDS.col("id").equalTo(cycleExploded.col("refIds")));
            Dataset<TradeEvidence> tevidences = TradeDataExtractor.getExecutionTradeEvidence(tradeEvidences);
            setTradeEvidence(tevidences);

            //Add evidence time: the start of the buy window plus half the window length.
            final String lookupCode = getConfig().getLookUpCode().toString();
            // Parses the buy window's start to epoch seconds. This is the same window as the sell
            // side because the first join required them to be equal.
            cycle = cycle.withColumn("TempTime", functions.unix_timestamp(functions.col("windo_b.start"), "yyyy-MM-dd HH:mm:ss.SSS"));
            cycle=cycle.withColumn("TempTime", functions.col("TempTime").plus(windowHalf));
            // A start of 10:00:00 with a 300-second window gives 10:02:30.000. Precision is whole
            // seconds.
            cycle=cycle.withColumn("EvidenceTime", functions.from_unixtime(functions.col("TempTime"),"yyyy-MM-dd HH:mm:ss.SSS")).drop(functions.col("TempTime"));
            cycle = cycle.dropDuplicates();

            Dataset<RiskEvidence> riskEvidences = cycle.map(new MapFunction<Row, RiskEvidence>() {
                private static final long serialVersionUID = -8940709795225426457L;

                @Override
                public RiskEvidence call(Row r) throws Exception {
                    RiskEvidence rskevdc = new RiskEvidence();
                    // Every row gets the same fixed id and party id 0. Individual cycles are told
                    // apart by transactId.
                    rskevdc.setId(1000000000L);
                    rskevdc.setCode(lookupCode);
                    rskevdc.setName("Transaction Cycle");
                    rskevdc.setPartyId(0L);
                    String selltraderId=(String)r.getAs("traderId_s");
                    String buytraderId=(String)r.getAs("traderId_b");
                    // Lists the buyer first, then the seller.
                    List<String> traderids = Stream.of(buytraderId, selltraderId).collect(Collectors.toList());
                    rskevdc.setTraderId(traderids);
                    rskevdc.setTickers((String)r.getAs("symbol_s"));
                    rskevdc.setDescription("Transaction Cycles, found between parties " +  selltraderId + " and " + buytraderId + " in duration of " + windowSecs + " seconds for ticker " + (String)r.getAs("symbol_s"));
                    rskevdc.setCategory("Trade");
                    rskevdc.setSubCategory("Trade");
                    rskevdc.setSource("SIFS");
                    // The cast works because monotonicallyIncreasingId produces a long column.
                    rskevdc.setTransactId((Long)r.getAs("transactionId"));
                    rskevdc.setSide("");
                    rskevdc.setScore(0.85);
                    // Fails if EvidenceTime is null, which from_unixtime returns when the window
                    // start could not be parsed.
                    rskevdc.setEvidenceTime(java.sql.Timestamp.valueOf((String) r.getAs("EvidenceTime")));
                    rskevdc.setEvidenceType("Trade");
                    rskevdc.setCommId("");
                    return rskevdc;
                }
            }, Encoders.bean(RiskEvidence.class));

            // Prints the first rows to standard output. This runs a separate Spark job over the
            // dataset.
            riskEvidences.show();
            sifsLogger.debug("TIMESTAMP " + evidenceTime);
            // Both sides are cast to epoch seconds, so only cycles stamped at or after the
            // analysis date are kept, and fractions of a second are ignored.
            riskEvidences = riskEvidences.filter(functions.col("evidenceTime").cast("long").geq(functions.lit(evidenceTime).cast("long")));
            setRiskEvidence(riskEvidences);
    }

}
