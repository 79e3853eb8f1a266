/*
 * Runs the intra-day summary job end to end through its main method on the sample trade files
 * under src/test/resources/summaryday, then checks the rows it writes to intra_day_trade_summary.
 * The @BeforeAll step copies the classpath Spark properties into a file under target with
 * HDFSFilePath pointed at the sample folder, deletes earlier rows of the three test tickers, and
 * sets Spark to a local two-thread master. The test calls main three times in order and reads the
 * table back through rows, which opens a fresh connection for each query.
 */
package com.ibm.sifs.trade.summaries;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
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
 * IntraDaySummary through its main, on the trades (and the FX market summary) of
 * src/test/resources/summaryday for 2019-03-20, into MariaDB's intra_day_trade_summary.
 */
class IntraDaySummaryMainTest {

    /**
     * The trading day passed to main as its second argument.
     */
    static final String DAY = "2019-03-20";
    /**
     * The permitMysqlScheme option lets the MariaDB JDBC driver accept a URL with the jdbc:mysql
     * scheme.
     */
    static final String DB_URL = "jdbc:mysql://127.0.0.1:3306/sifs?permitMysqlScheme";
    /**
     * Absolute path of the properties file that prepare writes. main gets it as its first
     * argument, so prepare must run before the test.
     */
    static String properties;

    @BeforeAll
    static void prepare() throws Exception {
        Properties p = new Properties();
        try (InputStream in = IntraDaySummaryMainTest.class.getClassLoader().getResourceAsStream("sifs.spark.properties")) {
            p.load(in);
        }
        // Points the job's input folder at the bundled sample files, as an absolute path that ends
        // in a separator.
        p.setProperty("HDFSFilePath", new File("src/test/resources/summaryday").getAbsolutePath() + "/");
        File file = new File("target/intra-day-summary-test.properties");
        try (OutputStream out = new FileOutputStream(file)) {
            p.store(out, "sample settings for IntraDaySummaryMainTest");
        }
        properties = file.getAbsolutePath();
        // Clears rows left by earlier runs for the two equity tickers and the FX pair, so the row
        // counts asserted below see only this run.
        try (Connection c = db(); PreparedStatement ps = c.prepareStatement("DELETE FROM intra_day_trade_summary WHERE ticker IN (?, ?, ?)")) {
            ps.setString(1, "SUMA");
            ps.setString(2, "SUMB");
            ps.setString(3, "GBPUSD");
            ps.executeUpdate();
        }
        // Spark reads these as settings: two local worker threads and no web UI.
        System.setProperty("spark.master", "local[2]");
        System.setProperty("spark.ui.enabled", "false");
    }

    @Test
    void oneRowPerMinuteAndTickerThenTheFxPeriods() throws Exception {
        // Arguments are the properties file, the day, 1 and minute. The assertions below show that
        // this yields one row per ticker and minute.
        IntraDaySummary.main(new String[] {properties, DAY, "1", "minute"});
        List<List<Object>> rows = rows("SELECT ticker, date_format(date_time, '%H:%i:%s'), volume, price, high, low, open, close "
                + "FROM intra_day_trade_summary WHERE ticker IN (?, ?) ORDER BY ticker, date_time", "SUMA", "SUMB");
        // Expects two minutes for SUMA and one for SUMB. The failure message prints the rows.
        assertEquals(3, rows.size(), rows.toString());
        // SUMA 09:30: three trades, mean volume 200, mean price 10.25, from 10.00 to 10.25 by way of 10.50
        assertEquals(List.of("SUMA", "09:30:00", 200.0, 10.25, 10.5, 10.0, 10.0, 10.25), rows.get(0));
        // A minute with a single trade has equal price, high, low, open and close.
        assertEquals(List.of("SUMA", "09:31:00", 400.0, 11.0, 11.0, 11.0, 11.0, 11.0), rows.get(1));
        assertEquals(List.of("SUMB", "09:30:00", 1000.0, 50.0, 50.0, 50.0, 50.0, 50.0), rows.get(2));

        // Running the same day again must leave the count at 3, so main must not add duplicate
        // rows for a ticker and minute already stored.
        IntraDaySummary.main(new String[] {properties, DAY, "1", "minute"});
        assertEquals(3, rows("SELECT 1 FROM intra_day_trade_summary WHERE ticker IN (?, ?)", "SUMA", "SUMB").size(),
                "a second run of the day adds nothing");

        // Adding FX and hour buckets switches to the FX market summary. It is expected as a single
        // GBPUSD row for the 09:00 hour, with mid_point in place of price.
        IntraDaySummary.main(new String[] {properties, DAY, "1", "hour", "FX"});
        List<List<Object>> fx = rows("SELECT date_format(date_time, '%H:%i:%s'), volume, mid_point, high, low, open, close "
                + "FROM intra_day_trade_summary WHERE ticker = ?", "GBPUSD");
        assertEquals(1, fx.size(), fx.toString());
        assertEquals("09:00:00", fx.get(0).get(0));
        // Volume is compared exactly, and the prices with a 1e-6 tolerance because they are
        // doubles.
        assertEquals(750000.0, (Double) fx.get(0).get(1), 0.0);
        assertEquals(1.3215, (Double) fx.get(0).get(2), 1e-6);
        assertEquals(1.3250, (Double) fx.get(0).get(3), 1e-6);
        assertEquals(1.3180, (Double) fx.get(0).get(4), 1e-6);
    }

    /**
     * Opens a new connection with the fixed test credentials on each call. Callers close it with
     * try-with-resources.
     */
    static Connection db() throws Exception {
        return DriverManager.getConnection(DB_URL, "root", "");
    }

    /**
     * Binds the values to the ? placeholders in order, since JDBC indexes start at 1. Returns
     * every result row as a list of column values in select order, so a row compares with
     * List.of(...) through equals.
     */
    static List<List<Object>> rows(String sql, Object... values) throws Exception {
        try (Connection c = db(); PreparedStatement ps = c.prepareStatement(sql)) {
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
