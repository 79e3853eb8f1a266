/*
 * Runs each trade risk indicator class directly on small day files and checks the evidence it
 * produces. start builds one local SparkSession and puts the database settings the indicators read
 * into its config. It also seeds parties and XBLK daily volumes and deletes earlier evidence
 * stored under this test's model codes. Each test builds a settings map with cfg, then calls run
 * or runFor, which points HDFSFilePath at the family's folder, initializes the indicator with a
 * RiskIndicatorConfig, calls detectRisk and collects the risk evidence and the trade evidence
 * count into a Result. The RAISE day should produce evidence, and the QUIET day should produce
 * none.
 */
package com.ibm.sifs.trade.riskindicators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.sifs.trade.framework.RiskIndicatorConfig;
import com.ibm.sifs.trade.framework.TradeDataSource;
import com.ibm.sifs.trade.framework.TradeRiskIndicator;
import com.ibm.sifs.trade.framework.types.RiskEvidence;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.spark.sql.SparkSession;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules of the 14 trade risk indicators, one test per family. Each family has a folder of day
 * files under src/test/resources/indicators/ (the layout FTRDataAccess reads under HDFSFilePath);
 * 2019-04-01 holds a case that should raise the indicator, 2019-04-10 one that should not. What an
 * indicator reads from MariaDB (daily volumes, earlier risk evidence) is seeded here under tickers
 * and model lookup codes of these tests only. Needs MariaDB (database sifs) on 127.0.0.1:3306.
 */
class RiskIndicatorRulesTest {

    static final String RAISE = "2019-04-01";
    static final String QUIET = "2019-04-10";
    /**
     * The sifs.test.db system property points the whole test at another database.
     */
    static final String DB_URL = System.getProperty("sifs.test.db", "jdbc:mysql://127.0.0.1:3306/sifs?permitMysqlScheme");
    /**
     * These are the model lookup codes of the evidence that proximityOfStoredEvidence seeds; start
     * deletes their earlier evidence so that each run sees only its own seeded rows.
     */
    static final List<String> CODES = Arrays.asList("TFRN", "TOPX", "TEVP", "TEVC", "TTEP");

    static SparkSession spark;

    @BeforeAll
    static void start() throws Exception {
        // The indicators read the database URL and credentials from the session config under these
        // keys. runFor overwrites HDFSFilePath before every run. Four shuffle partitions instead
        // of Spark's default of 200 keep the small joins quick.
        spark = SparkSession.builder().master("local[2]").appName("RiskIndicatorRulesTest")
                .config("spark.ui.enabled", "false").config("spark.sql.shuffle.partitions", "4")
                .config("db2jdbcurl", DB_URL).config("db2user", "root").config("db2password", "")
                .config("HDFSFilePath", "").config("CreateEvidenceREST", "").config("jwtToken", "")
                .getOrCreate();
        try (Connection c = db()) {
            update(c, "INSERT IGNORE INTO party_master (party_id, trader_id, party_first_name, party_last_name) VALUES (?,?,?,?),(?,?,?,?),(?,?,?,?)",
                    700101L, "T100", "Avery", "Stone", 700102L, "T200", "Blake", "Rivers", 700103L, "T300", "Casey", "Marsh");
            // Deleting XBLK first keeps reruns from doubling the day's volume. The two rows
            // inserted for each day sum to 6000 + 4000 = 10000, the daily volume that the bulk
            // order messages compare with (5% of it is 500).
            update(c, "DELETE FROM intra_day_trade_summary WHERE ticker = ?", "XBLK");
            for (String day : new String[] {RAISE, QUIET}) {
                update(c, "INSERT INTO intra_day_trade_summary (date_time, ticker, volume, price, mid_point, high, low, open, close) VALUES (?,?,?,?,?,?,?,?,?),(?,?,?,?,?,?,?,?,?)",
                        ts(day, "09:30:00"), "XBLK", 6000.0, 20.0, 20.0, 20.0, 20.0, 20.0, 20.0,
                        ts(day, "11:00:00"), "XBLK", 4000.0, 20.1, 20.1, 20.1, 20.1, 20.1, 20.1);
            }
            // One "?" is built per code, giving five placeholders that line up with
            // CODES.toArray() passed as the varargs values.
            String in = CODES.stream().map(x -> "?").collect(Collectors.joining(","));
            // Ticker links are deleted before the evidence rows, because the subquery can only
            // find the ids while the evidence rows still exist.
            update(c, "DELETE FROM evidence_ticker_rel WHERE risk_evidence_id IN (SELECT risk_evidence_id FROM risk_evidence WHERE model_lookup_code IN (" + in + "))", CODES.toArray());
            update(c, "DELETE FROM risk_evidence WHERE model_lookup_code IN (" + in + ")", CODES.toArray());
        }
    }

    @AfterAll
    static void stop() {
        // spark stays null if building the session failed, and then there is nothing to stop.
        if (spark != null) {
            spark.stop();
        }
    }

    @Test
    void cancelsBulkCancelRatio() {
        Map<String, String> cfg = cfg("orderCancellationThreshold", "0.5", "aggregationWindowSizeSecs", "60", "slidingWindowSizeSecs", "60",
                "name", "Bulk cancel ratio", "source", "SIFS", "category", "Trade", "subcategory", "Order");
        Result raised = run(new BulkCancelRatioRiskIndicator(), "cancels", RAISE, cfg);
        assertEquals(1, raised.risks.size(), raised.toString());
        RiskEvidence e = raised.risks.get(0);
        assertEquals("XBCR", e.getTickers());
        assertEquals("BUY", e.getSide());
        assertEquals(Arrays.asList("T100"), e.getTraderId());
        assertEquals(Timestamp.valueOf(RAISE + " 10:00:00"), e.getEvidenceTime());
        // The description must carry the 0.75 cancel ratio, which is over the 0.5 threshold; the
        // QUIET day's one cancel in four, 0.25, is under it.
        assertTrue(e.getDescription().contains("0.75"), e.getDescription());
        assertEquals(7, raised.trades, "the four orders and three cancels are its trade evidence");
        assertEquals(0, run(new BulkCancelRatioRiskIndicator(), "cancels", QUIET, cfg).risks.size(), "one cancel in four is below 0.5");
    }

    @Test
    void quotesQuotePriceMovement() {
        Map<String, String> cfg = cfg("aggregationWindowSizeSecs", "60", "slidingWindowSizeSecs", "60");
        Result raised = run(new QuotePriceMovement(), "quotes", RAISE, cfg);
        assertEquals(1, raised.risks.size(), raised.toString());
        assertEquals("XQPM", raised.risks.get(0).getTickers());
        assertEquals("BUY", raised.risks.get(0).getSide(), "the bid moved, the offer move is under its 20% threshold");
        assertEquals(4, raised.trades);
        assertEquals(0, run(new QuotePriceMovement(), "quotes", QUIET, cfg).risks.size());
        // the same quotes, listed latest first: the movement is still from the earliest to the latest
        Result reversed = run(new QuotePriceMovement(), "quotes", "2019-04-02", cfg);
        assertEquals(1, reversed.risks.size(), reversed.toString());
        // A move of 5 over 55 gives a score of sigmoid(0.0909), about 0.5227, so the expected
        // value also fixes which price the move is divided by.
        assertEquals(sigmoid(5.0 / 55), reversed.risks.get(0).getScore(), 1e-9);
    }

    @Test
    void bulkOrderAndBulkExecution() {
        Map<String, String> cfg = cfg("aggregationWindowSizeSecs", "60", "slidingWindowSizeSecs", "60");
        // Each indicator instance keeps the datasets of its last detectRisk call, so this instance
        // is read again below for its trade evidence, and the QUIET run uses a new one.
        BulkOrderRiskIndicator bulkOrders = new BulkOrderRiskIndicator();
        Result orders = run(bulkOrders, "bulk", RAISE, cfg);
        assertEquals(1, orders.risks.size(), "2000 ordered in a minute is over 5% of 10000: " + orders);
        assertEquals(Arrays.asList("T100"), orders.risks.get(0).getTraderId());
        // each order of the window keeps its own price (20.1, 20.2), not the window's first one
        assertEquals(Set.of(2010L, 2020L), bulkOrders.getTradeEvidence().collectAsList().stream()
                .map(t -> Math.round(t.getBuyPrice() * 100)).collect(Collectors.toSet()));
        assertEquals(0, run(new BulkOrderRiskIndicator(), "bulk", QUIET, cfg).risks.size(), "300 is under 500");

        BulkExecutionRiskIndicator bulkExecs = new BulkExecutionRiskIndicator();
        Result execs = run(bulkExecs, "bulk", RAISE, cfg);
        assertEquals(1, execs.risks.size(), execs.toString());
        assertEquals(Arrays.asList("T200"), execs.risks.get(0).getTraderId());
        assertEquals("SELL", execs.risks.get(0).getSide());
        assertEquals(2, execs.trades);
        // Same check on the sell side: each bulk execution keeps its own sell price.
        assertEquals(Set.of(2010L, 2020L), bulkExecs.getTradeEvidence().collectAsList().stream()
                .map(t -> Math.round(t.getSellPrice() * 100)).collect(Collectors.toSet()));
        assertEquals(0, run(new BulkExecutionRiskIndicator(), "bulk", QUIET, cfg).risks.size());
    }

    @Test
    void marketShareAtOpenAndClose() {
        // One set of window settings, as a model gives them to all four indicators.
        Map<String, String> cfg = cfg("preMarketStartTime", "08:00:00", "preMarketEndTime", "09:29:59",
                "surveillanceWindowStart", "09:30:00", "surveillanceWindowEnd", "09:35:00",
                "marketCloseSurveillanceWindowStart", "15:50:00", "marketCloseSurveillanceWindowEnd", "16:00:00");

        Result orderOpen = run(new OrderMarketShareOpenRiskIndicator(), "marketshare", RAISE, cfg);
        assertEquals(1, orderOpen.risks.size(), orderOpen.toString());
        assertEquals("XMSO", orderOpen.risks.get(0).getTickers());
        // For the open indicator, the evidence time is the end of the surveillance window,
        // 09:35:00.
        assertEquals(Timestamp.valueOf(RAISE + " 09:35:00"), orderOpen.risks.get(0).getEvidenceTime());
        assertEquals(2, orderOpen.trades, "the pre-market order and the opening trade");
        assertEquals(0, run(new OrderMarketShareOpenRiskIndicator(), "marketshare", QUIET, cfg).risks.size());

        Result orderClose = run(new OrderMarketShareCloseRiskIndicator(), "marketshare", RAISE, cfg);
        assertEquals(1, orderClose.risks.size(), orderClose.toString());
        assertEquals("XMSC", orderClose.risks.get(0).getTickers());
        assertEquals(0, run(new OrderMarketShareCloseRiskIndicator(), "marketshare", QUIET, cfg).risks.size());

        Result tradeOpen = run(new TradeMarketShareOpenRiskIndicator(), "marketshare", RAISE, cfg);
        assertEquals(1, tradeOpen.risks.size(), tradeOpen.toString());
        assertEquals("XMSO", tradeOpen.risks.get(0).getTickers());
        assertEquals(Arrays.asList("T200"), tradeOpen.risks.get(0).getTraderId());
        assertEquals(0, run(new TradeMarketShareOpenRiskIndicator(), "marketshare", QUIET, cfg).risks.size());

        // XMSC: 60% at the close is over its close threshold (50) and under its open threshold (90).
        Result tradeClose = run(new TradeMarketShareCloseRiskIndicator(), "marketshare", RAISE, cfg);
        assertEquals(1, tradeClose.risks.size(), tradeClose.toString());
        assertEquals("XMSC", tradeClose.risks.get(0).getTickers());
        assertEquals(0, run(new TradeMarketShareCloseRiskIndicator(), "marketshare", QUIET, cfg).risks.size());
    }

    @Test
    void marketShareCloseWindowStartingAtNoon() {
        // Only the close window is given here, widened to start at noon. The expected times of
        // 12:05 and 12:10 are neither the window's start nor its end.
        Map<String, String> cfg = cfg("marketCloseSurveillanceWindowStart", "12:00:00", "marketCloseSurveillanceWindowEnd", "16:00:00");
        Result orders = run(new OrderMarketShareCloseRiskIndicator(), "marketshare", RAISE, cfg);
        assertEquals(1, orders.risks.size(), orders.toString());
        assertEquals(Timestamp.valueOf(RAISE + " 12:05:00"), orders.risks.get(0).getEvidenceTime());
        Result trades = run(new TradeMarketShareCloseRiskIndicator(), "marketshare", RAISE, cfg);
        assertEquals(1, trades.risks.size(), trades.toString());
        assertEquals(Timestamp.valueOf(RAISE + " 12:10:00"), trades.risks.get(0).getEvidenceTime());
    }

    @Test
    void cyclesTransactionCycles() {
        // buyToSellVolumeDiffPercentage 0.1 sets how far the buy and sell volumes of a cycle may
        // differ.
        Map<String, String> cfg = cfg("aggregationWindowSizeSecs", "60", "slidingWindowSizeSecs", "60", "buyToSellVolumeDiffPercentage", "0.1");
        Result raised = run(new TransactionCyclesRiskIndicator(), "cycles", RAISE, cfg);
        assertEquals(1, raised.risks.size(), raised.toString());
        assertEquals("XCYC", raised.risks.get(0).getTickers());
        // containsAll lets the trader list hold the two traders in either order, or with others.
        assertTrue(raised.risks.get(0).getTraderId().containsAll(Arrays.asList("T100", "T200")));
        assertEquals(4, raised.trades);
        assertEquals(0, run(new TransactionCyclesRiskIndicator(), "cycles", QUIET, cfg).risks.size(), "a trade one way is no cycle");
    }

    @Test
    void fxDealRateAnomaly() {
        // No settings are passed at all, so the rate band in the QUIET message comes from the
        // indicator or its data, not from this test.
        Result raised = run(new FXDealRateAnomalyIndicator(), "fx", RAISE, cfg());
        assertEquals(1, raised.risks.size(), raised.toString());
        assertEquals("EURUSD", raised.risks.get(0).getTickers());
        assertEquals(Arrays.asList("T100"), raised.risks.get(0).getTraderId());
        assertEquals(1, raised.trades);
        assertEquals(0, run(new FXDealRateAnomalyIndicator(), "fx", QUIET, cfg()).risks.size(), "1.13 is inside 1.129-1.132");
    }

    @Test
    void proximityOfStoredEvidence() throws Exception {
        try (Connection c = db()) {
            // FrontOrder: a bulk execution of XFRO at 10:05 on both days; T300's execution comes
            // 2 minutes before it on RAISE and 2 minutes after it on QUIET.
            evidence(c, "TFRN", 31, RAISE + " 10:05:00", 700102L, "BUY", "XFRO", 0.7);
            evidence(c, "TFRN", 31, QUIET + " 10:05:00", 700102L, "BUY", "XFRO", 0.7);
            // OrderProximity: a bulk order then a bulk execution 3 s later (RAISE); the other way
            // round on QUIET.
            evidence(c, "TOPX", 41, RAISE + " 10:00:00", 700101L, "BUY", "XOPX", 0.6);
            evidence(c, "TOPX", 42, RAISE + " 10:00:03", 700102L, "BUY", "XOPX", 0.6);
            evidence(c, "TOPX", 41, QUIET + " 10:00:03", 700101L, "BUY", "XOPX", 0.6);
            evidence(c, "TOPX", 42, QUIET + " 10:00:00", 700102L, "BUY", "XOPX", 0.6);
            // EventProximity: a front order of party 700101 and an e-comm evidence of the same
            // party and ticker the day before (RAISE, with a second front order later that day);
            // on QUIET the e-comm evidence is 10 days old.
            evidence(c, "TEVP", 61, RAISE + " 10:00:00", 700101L, "BUY", "XEVP", 0.6);
            evidence(c, "TEVP", 61, RAISE + " 11:00:00", 700101L, "BUY", "XEVP", 0.6);
            // With a null side, evidence() stores type id 2; every other seeded row stores type id
            // 1.
            evidence(c, "TEVC", 62, "2019-03-31 09:00:00", 700101L, null, "XEVP", 0.8);
            evidence(c, "TEVP", 61, QUIET + " 10:00:00", 700101L, "BUY", "XEVP", 0.6);
            // TradeEventProximity: a transaction cycle and a quote price movement 5 s apart
            // (RAISE); only the cycle on QUIET.
            evidence(c, "TTEP", 51, RAISE + " 10:00:00", 700101L, "", "XTEP", 0.85);
            evidence(c, "TTEP", 52, RAISE + " 10:00:05", null, "BUY", "XTEP", 0.5);
            evidence(c, "TTEP", 51, QUIET + " 10:00:00", 700101L, "", "XTEP", 0.85);
        }

        // Lookup codes are the model code and risk indicator id joined by ":", matching the seeded
        // rows TFRN/31. T300's execution 120 s before the bulk execution lies inside the 300 s
        // window; on QUIET it comes 120 s after it instead.
        Map<String, String> front = cfg("bulkexecutionlookupcode", "TFRN:31", "FrontOrderWindowSecs", "300");
        Result frontRaised = run(new FrontOrder(), "proximity", RAISE, front);
        assertEquals(1, frontRaised.risks.size(), frontRaised.toString());
        assertEquals(Arrays.asList("T300"), frontRaised.risks.get(0).getTraderId());
        // The evidence takes the time of the bulk execution, not the time of T300's earlier
        // execution.
        assertEquals(Timestamp.valueOf(RAISE + " 10:05:00"), frontRaised.risks.get(0).getEvidenceTime());
        assertEquals(0, run(new FrontOrder(), "proximity", QUIET, front).risks.size());

        // The order comes first on RAISE and second on QUIET, so only RAISE matches; the 3 s gap
        // fits the 5 s window.
        Map<String, String> order = cfg("firstLookupcode", "TOPX:41", "secondLookupcode", "TOPX:42", "proximityTimeSecs", "5");
        Result orderRaised = run(new OrderProximity(), "proximity", RAISE, order);
        assertEquals(1, orderRaised.risks.size(), orderRaised.toString());
        // The party of the first lookup code's evidence is recorded with the role Primary.
        assertEquals("Primary", orderRaised.risks.get(0).getInvolvedParties().get(700101L));
        // 3 s of a 5 s window: the logistic of 1 - 3/5, both in seconds
        assertEquals(sigmoid(1 - 3.0 / 5), orderRaised.risks.get(0).getScore(), 1e-9);
        assertEquals(0, run(new OrderProximity(), "proximity", QUIET, order).risks.size());

        // The second lookup code is the model code TEVC with no indicator id. The e-comm evidence
        // from one day earlier falls inside 2 days, while the QUIET one, 10 days old, does not;
        // the second RAISE front order still yields only one evidence.
        Map<String, String> event = cfg("firstLookupcode", "TEVP:61", "secondLookupcode", "TEVC", "proximityTimeDays", "2");
        Result eventRaised = run(new EventProximity(), "proximity", RAISE, event);
        assertEquals(1, eventRaised.risks.size(), eventRaised.toString());
        assertEquals("XEVP", eventRaised.risks.get(0).getTickers());
        // The evidence takes the time of the earlier e-comm evidence.
        assertEquals(Timestamp.valueOf("2019-03-31 09:00:00"), eventRaised.risks.get(0).getEvidenceTime());
        assertEquals(0, run(new EventProximity(), "proximity", QUIET, event).risks.size());

        // This indicator takes bare indicator ids, so it runs under model code TTEP, the code of
        // the seeded rows, instead of TRUL.
        Map<String, String> trade = cfg("quotePriceId", "52", "transactionCyclesId", "51", "proximityTimeSecs", "10");
        Result tradeRaised = runFor(new TradeEventProximity(), "proximity", RAISE, trade, "TTEP");
        assertEquals(1, tradeRaised.risks.size(), tradeRaised.toString());
        assertEquals("XTEP", tradeRaised.risks.get(0).getTickers());
        // A 5 s gap in a 10 s window gives sigmoid(1 - 0.5) = sigmoid(0.5), about 0.6225.
        assertEquals(sigmoid(1 - 5.0 / 10), tradeRaised.risks.get(0).getScore(), 1e-9);
        assertEquals(0, runFor(new TradeEventProximity(), "proximity", QUIET, trade, "TTEP").risks.size());
    }

    // ------------------------------------------------------------------------------------------

    static final class Result {
        /**
         * The risk evidence is collected to the driver, while the trade evidence is kept only as a
         * count.
         */
        final List<RiskEvidence> risks;
        final long trades;

        Result(List<RiskEvidence> risks, long trades) {
            this.risks = risks;
            this.trades = trades;
        }

        @Override
        public String toString() {
            // Used as the assertion message, so a failing count shows each evidence's ticker,
            // side, time, traders and description.
            return risks.stream().map(r -> r.getTickers() + "/" + r.getSide() + "/" + r.getEvidenceTime() + "/" + r.getTraderId()
                    + "/" + r.getDescription()).collect(Collectors.toList()) + ", trade evidence " + trades;
        }
    }

    static Result run(TradeRiskIndicator indicator, String family, String day, Map<String, String> config) {
        // TRUL is the model lookup code for every indicator that does not read stored evidence.
        return runFor(indicator, family, day, config, "TRUL");
    }

    /** Runs the indicator as TradeAnalytics does: initialize, then detectRisk on the day's data. */
    static Result runFor(TradeRiskIndicator indicator, String family, String day, Map<String, String> config, String modelLookupCode) {
        // The session config is shared, so every run first points HDFSFilePath at its family's
        // folder; the value ends with "/".
        spark.conf().set("HDFSFilePath", new File("src/test/resources/indicators/" + family).getAbsolutePath() + "/");
        RiskIndicatorConfig ric = new RiskIndicatorConfig();
        ric.setImplClassName(indicator.getClass().getName());
        // The lookup code is the model code joined by ":" to 1, the same form as the codes stored
        // with evidence.
        ric.setLookUpCode(Arrays.asList(modelLookupCode + ":1"));
        ric.setModelLookupCode(modelLookupCode);
        ric.setPriority(1);
        ric.setConfigType("default");
        ric.setConfig(new HashMap<>(config));
        // The analysis date is set to 08:00 of the day under test.
        ric.setAnalysisDate(day + " 08:00:00");
        indicator.initialize(spark, ric);
        indicator.detectRisk(new TradeDataSource(spark, day, "hdfs"));
        List<RiskEvidence> risks = indicator.getRiskEvidence().collectAsList();
        // An indicator may leave its trade evidence null, which counts here as 0.
        long trades = indicator.getTradeEvidence() == null ? 0 : indicator.getTradeEvidence().count();
        return new Result(risks, trades);
    }

    static double sigmoid(double x) {
        // The logistic function e^x / (e^x + 1), which gives 0.5 at x = 0; the tests use it to
        // recompute expected scores.
        return Math.exp(x) / (Math.exp(x) + 1);
    }

    static Map<String, String> cfg(String... pairs) {
        Map<String, String> m = new HashMap<>();
        // Arguments are taken as key, value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException at the last key.
        for (int i = 0; i < pairs.length; i += 2) {
            m.put(pairs[i], pairs[i + 1]);
        }
        return m;
    }

    static Connection db() throws Exception {
        return DriverManager.getConnection(DB_URL, "root", "");
    }

    static Timestamp ts(String day, String time) {
        // Timestamp.valueOf needs the "yyyy-mm-dd hh:mm:ss" form and throws
        // IllegalArgumentException otherwise.
        return Timestamp.valueOf(day + " " + time);
    }

    static void update(Connection c, String sql, Object... values) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
        }
    }

    /** One stored risk evidence with its ticker, as the dashboard service writes them. */
    static void evidence(Connection c, String model, long riskIndicatorId, String time, Long partyId, String side, String ticker,
            double score) throws Exception {
        long id;
        // The generated key is requested so that the new evidence id can be used for the ticker
        // link below.
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO risk_evidence (risk_indicator_id, risk_score, date_time, "
                + "risk_evidence_type_id, party_id, description, trade_side, model_lookup_code) VALUES (?,?,?,?,?,?,?,?)",
                Statement.RETURN_GENERATED_KEYS)) {
            ps.setLong(1, riskIndicatorId);
            ps.setDouble(2, score);
            ps.setTimestamp(3, Timestamp.valueOf(time));
            // Type id 1 is stored when a side is given, and type id 2 when it is null.
            ps.setLong(4, side == null ? 2 : 1);
            ps.setObject(5, partyId);
            ps.setString(6, "seeded by RiskIndicatorRulesTest");
            ps.setString(7, side);
            ps.setString(8, model);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                keys.next();
                id = keys.getLong(1);
            }
        }
        // The ticker link is what ties the seeded evidence to a ticker for the proximity
        // indicators.
        update(c, "INSERT INTO evidence_ticker_rel (ticker, risk_evidence_id) VALUES (?,?)", ticker, id);
        // Fails the test if the generated key was read as 0.
        assertFalse(id == 0);
    }
}
