/*
 * Runs TradeAnalytics end to end on the sample trade day and then checks the rows it leaves in the
 * database. prepare writes the sample properties, posts the model definition to the model service
 * named by rmsHostUrl, seeds three parties and deletes this model's evidence and the sample
 * tickers' trade evidence for the day, so that every run starts from the same rows. The test calls
 * main once and reads back the risk evidence, tickers, involved parties, trade evidence and
 * evidence-to-trade links. It reads them with the rows helper, which turns each result row into a
 * list of column values.
 */
package com.ibm.sifs.trade.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * TradeAnalytics through its main on the sample day (src/test/resources/tradeday, 2019-03-15) with
 * the sample model TRSPOOF (bulk cancel ratio, then quote price movement): the risk evidence goes
 * to the dashboard services (008, which write it to MariaDB) and the trade evidence and its links
 * to MariaDB. Needs MariaDB, 008 on 127.0.0.1:9081 and the stand-in server on 127.0.0.1:9090 (the
 * settings of the sample properties file); the test gives the stand-in the model.
 */
class TradeAnalyticsMainTest {

    static final String DAY = "2019-03-15";
    static final String MODEL = "TRSPOOF";
    static final String DB_URL = "jdbc:mysql://127.0.0.1:3306/sifs?permitMysqlScheme";

    static String properties;

    @BeforeAll
    static void prepare() throws Exception {
        // sampleProperties returns the absolute path of the file it writes; the same path is read
        // back here for rmsHostUrl and later passed to main.
        properties = sampleProperties(new File("src/test/resources/tradeday").getAbsolutePath() + "/");
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(Path.of(properties))) {
            p.load(in);
        }
        // The model definition is stored before main runs, because main is given only its lookup
        // code; assertEquals carries the response body as its message, so a non-200 reply shows
        // why it failed.
        HttpResponse<String> stored = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create(p.getProperty("rmsHostUrl") + "/RMSModelServices/admin/riskmodel"))
                .POST(HttpRequest.BodyPublishers.ofFile(Path.of("src/test/resources/tradeday/riskmodel-TRSPOOF.json"))).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, stored.statusCode(), stored.body());

        try (Connection c = db()) {
            // INSERT IGNORE leaves party rows that already exist untouched, so reruns do not fail
            // on duplicate keys; the assertions below rely on T100 being party 700101.
            update(c, "INSERT IGNORE INTO party_master (party_id, trader_id, party_first_name, party_last_name) VALUES (?,?,?,?),(?,?,?,?),(?,?,?,?)",
                    700101L, "T100", "Avery", "Stone", 700102L, "T200", "Blake", "Rivers", 700103L, "T300", "Casey", "Marsh");
            // The link tables are cleared first, each through this subquery on risk_evidence: the
            // subquery finds the day's evidence ids only while those risk_evidence rows still
            // exist, so deleting risk_evidence first would leave its links behind.
            String ofDay = "SELECT risk_evidence_id FROM risk_evidence WHERE model_lookup_code = ? AND date(date_time) = ?";
            for (String table : new String[] {"evidence_trade_rel", "evidence_ticker_rel", "evidence_involved_party_rel"}) {
                update(c, "DELETE FROM " + table + " WHERE risk_evidence_id IN (" + ofDay + ")", MODEL, DAY);
            }
            update(c, "DELETE FROM risk_evidence WHERE model_lookup_code = ? AND date(date_time) = ?", MODEL, DAY);
            // Trade evidence carries no model lookup code, so it is cleared by day and by the two
            // sample tickers instead.
            update(c, "DELETE FROM trade_evidence WHERE date(date_time) = ? AND ticker IN (?, ?)", DAY, "ACME", "BOLT");
        }
        // Spark configuration picks up spark.* system properties, so main runs with a two-thread
        // local master and without the web UI.
        System.setProperty("spark.master", "local[2]");
        System.setProperty("spark.ui.enabled", "false");
    }

    /** The sample properties file with HDFSFilePath set to the given folder, written under target/. */
    static String sampleProperties(String hdfsFilePath) throws Exception {
        Properties p = new Properties();
        try (InputStream in = TradeAnalyticsMainTest.class.getClassLoader().getResourceAsStream("sifs.spark.properties")) {
            p.load(in);
        }
        p.setProperty("HDFSFilePath", hdfsFilePath);
        // -Dsifs.test.<key>=<value> points a run at other hosts (e.g. a second copy of 008)
        for (String key : p.stringPropertyNames()) {
            // The loop runs after HDFSFilePath is set, so a -Dsifs.test.HDFSFilePath value also
            // overrides the folder passed in.
            p.setProperty(key, System.getProperty("sifs.test." + key, p.getProperty(key)));
        }
        // The path is relative to the working directory and fixed, so each call overwrites the
        // file written by the previous one.
        File file = new File("target/trade-analytics-test.properties");
        try (OutputStream out = new FileOutputStream(file)) {
            p.store(out, "sample settings for TradeAnalyticsMainTest");
        }
        return file.getAbsolutePath();
    }

    @Test
    void evidenceOfTheDayReachesTheDashboardAndTheTradeTables() throws Exception {
        // main takes the properties path, "all", the model lookup code, and the day joined by "@"
        // to a start time.
        TradeAnalytics.main(new String[] {properties, "all", MODEL, DAY + "@09:00:00"});

        try (Connection c = db()) {
            // The inner joins drop evidence that has no ticker link or no known type. Ordering by
            // risk_indicator_id puts the bulk cancel ratio evidence (101) before the quote
            // movement evidence (102), which the index-based checks below rely on.
            List<List<Object>> evidence = rows(c, "SELECT e.risk_evidence_id, e.risk_indicator_id, e.trade_side, e.party_id, t.ticker, "
                    + "date_format(e.date_time, '%H:%i:%s'), m.risk_evidence_type_name FROM risk_evidence e "
                    + "JOIN evidence_ticker_rel t ON t.risk_evidence_id = e.risk_evidence_id "
                    + "JOIN risk_evidence_type_master m ON m.risk_evidence_type_id = e.risk_evidence_type_id "
                    + "WHERE e.model_lookup_code = ? AND date(e.date_time) = ? ORDER BY e.risk_indicator_id", MODEL, DAY);
            assertEquals(2, evidence.size(), evidence.toString());
            // bulk cancel ratio: T100 cancelled 3000 of 4000 bought in the minute from 10:00
            List<Object> cancels = evidence.get(0);
            assertEquals(101L, ((Number) cancels.get(1)).longValue());
            assertEquals("BUY", cancels.get(2));
            assertEquals(700101L, ((Number) cancels.get(3)).longValue(), "T100 is party 700101");
            assertEquals("ACME", cancels.get(4));
            assertEquals("10:00:00", cancels.get(5));
            assertEquals("Trade", cancels.get(6));
            // quote price movement: ACME's bid went from 50 to 55 in the window from 10:00:30
            List<Object> quotes = evidence.get(1);
            assertEquals(102L, ((Number) quotes.get(1)).longValue());
            assertEquals("ACME", quotes.get(4));
            assertEquals("10:00:30", quotes.get(5));
            assertEquals(null, quotes.get(3), "a quote movement names no party");
            // The cancel evidence must also be linked to its trader's party in the involved-party
            // table, not only carry the party_id column.
            assertEquals(1, rows(c, "SELECT party_id FROM evidence_involved_party_rel WHERE risk_evidence_id = ? AND party_id = ?",
                    cancels.get(0), 700101L).size());

            // trade_evidence_id comes back as a string, so it sorts as text. "Order" sorts before
            // "Quote", so index 7 being the first quote means 7 order rows and 4 quote rows, 11 in
            // all.
            List<List<Object>> trades = rows(c, "SELECT type, trade_evidence_id FROM trade_evidence WHERE date(date_time) = ? "
                    + "AND ticker = ? ORDER BY type, trade_evidence_id", DAY, "ACME");
            assertEquals(11, trades.size(), trades.toString());
            assertEquals(List.of("Order", "1001"), trades.get(0));
            assertEquals(List.of("Quote", "2001"), trades.get(7));

            // count(*) is read through Number because the driver chooses its Java type. The
            // expected 7 order links and 4 quote links add up to all 11 ACME trade evidence rows
            // counted above.
            List<List<Object>> links = rows(c, "SELECT risk_evidence_id, type, count(*) FROM evidence_trade_rel WHERE risk_evidence_id IN (?, ?) "
                    + "GROUP BY risk_evidence_id, type ORDER BY risk_evidence_id", cancels.get(0), quotes.get(0));
            assertEquals(2, links.size(), links.toString());
            assertEquals(List.of(cancels.get(0), "Order", 7L), List.of(links.get(0).get(0), links.get(0).get(1), ((Number) links.get(0).get(2)).longValue()));
            assertEquals(List.of(quotes.get(0), "Quote", 4L), List.of(links.get(1).get(0), links.get(1).get(1), ((Number) links.get(1).get(2)).longValue()));
            assertTrue(rows(c, "SELECT 1 FROM risk_evidence WHERE model_lookup_code = ? AND date(date_time) = ? AND trade_side = ?",
                    MODEL, DAY, "SELL").isEmpty(), "T200's one cancel in four on BOLT raises nothing");
        }
    }

    /**
     * Each call opens a new connection, and every caller closes it with try-with-resources.
     */
    static Connection db() throws Exception {
        return DriverManager.getConnection(DB_URL, "root", "");
    }

    /**
     * Values are bound in order to the 1-based statement parameters, and setObject lets the driver
     * pick the SQL type from each value's Java class.
     */
    static void update(Connection c, String sql, Object... values) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
        }
    }

    /**
     * Every column of every row is read with getObject, so values keep the driver's Java types;
     * callers convert ids and counts through Number before comparing them with long literals.
     */
    static List<List<Object>> rows(Connection c, String sql, Object... values) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            List<List<Object>> rows = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    List<Object> row = new ArrayList<>();
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        row.add(rs.getObject(i));
                    }
                    rows.add(row);
                }
            }
            return rows;
        }
    }
}
