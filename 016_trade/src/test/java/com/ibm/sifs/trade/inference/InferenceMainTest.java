/*
 * Runs the trade inference entry point end to end against live services. prepare writes a
 * properties file from the classpath defaults, each key overridable by a sifs.test.<key> system
 * property, registers the risk models from the JSON resource, deletes earlier alerts and evidence
 * of the three models for the sample day, and persists two evidence rows per model through
 * TradePersistence, keeping their ids in evidence. The test then runs Inference.main for single
 * models and then for all models, and checks the alert rows, their relation rows and the alert as
 * served over HTTP. The static settings and evidence are filled once by @BeforeAll before the test
 * reads them.
 */
package com.ibm.sifs.trade.inference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.sifs.trade.framework.helpers.SIFSHelper;
import com.ibm.sifs.trade.framework.persistence.TradePersistence;
import com.ibm.sifs.trade.framework.types.RiskEvidence;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Inference through its main. The stand-in risk-model service is given three models over the same
 * two indicators (src/test/resources/riskmodels.json): TRSPOOF, whose rule (bulk cancels on the
 * BUY side) holds for the evidence of 2019-03-18, and TRSPOOFN, whose rule (SELL side) does not.
 * TRSPOOF's node 101 is mandatory and its node 103, which finds nothing that day, is optional.
 * TRSPOOFW is TRSPOOF without a detection window; its model id puts it after both windowed models.
 * The evidence is created as TradeAnalytics creates it, through the dashboard services (008); the
 * alert must come out of 008's createAlert into MariaDB and be served by 008. Needs MariaDB, 008 on
 * 127.0.0.1:9081 and the stand-in server (risk-model service and inference engine) on 9090.
 */
class InferenceMainTest {

    /**
     * Used both as the day argument to main and as the filter for cleanup and alert lookups.
     */
    static final String DAY = "2019-03-18";
    static final String DB_URL = "jdbc:mysql://127.0.0.1:3306/sifs?permitMysqlScheme";
    /**
     * HOLDS, FAILS and NO_WINDOW are the risk_model_id values under which alerts are filed; the
     * evidence uses the model codes instead.
     */
    static final long HOLDS = 7301L;
    static final long FAILS = 7302L;
    static final long NO_WINDOW = 7303L;

    /**
     * The absolute path of the written file, passed to main as its first argument.
     */
    static String properties;
    static Map<String, String> settings;
    /**
     * Maps each model code to its evidence ids in insertion order (node 101, then 102); the test
     * compares this list with ids sorted ascending, so the 101 row must receive the smaller id.
     */
    static final Map<String, List<Long>> evidence = new HashMap<>();

    @BeforeAll
    static void prepare() throws Exception {
        Properties p = new Properties();
        // If the resource is missing the stream is null and p.load throws NullPointerException.
        try (InputStream in = InferenceMainTest.class.getClassLoader().getResourceAsStream("sifs.spark.properties")) {
            p.load(in);
        }
        // -Dsifs.test.<key>=<value> points a run at other hosts (e.g. a second copy of 008)
        for (String key : p.stringPropertyNames()) {
            p.setProperty(key, System.getProperty("sifs.test." + key, p.getProperty(key)));
        }
        // A relative path, so the file lands under target of the working directory.
        File file = new File("target/inference-test.properties");
        try (OutputStream out = new FileOutputStream(file)) {
            p.store(out, "sample settings for InferenceMainTest");
        }
        properties = file.getAbsolutePath();
        // The settings are read back through SIFSHelper; the test later uses rmsHostUrl,
        // CreateAlertREST and jwtToken from them.
        settings = SIFSHelper.getSparkProperties(properties);

        // Any status other than 200 stops the class, since the models must exist before inference
        // runs.
        HttpResponse<String> stored = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create(settings.get("rmsHostUrl") + "/RMSModelServices/admin/riskmodel"))
                .POST(HttpRequest.BodyPublishers.ofFile(Path.of("src/test/resources/riskmodels.json"))).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, stored.statusCode(), stored.body());

        try (Connection c = db()) {
            // INSERT IGNORE lets reruns keep the party row already present instead of failing.
            update(c, "INSERT IGNORE INTO party_master (party_id, trader_id, party_first_name, party_last_name) VALUES (?,?,?,?)",
                    700101L, "T100", "Avery", "Stone");
            String alerts = "SELECT alert_id FROM alert WHERE risk_model_id IN (?, ?, ?) AND alert_start_date = ?";
            // The relation rows are removed first: their subquery selects from alert, so deleting
            // alerts first would leave these rows behind.
            for (String table : new String[] {"alert_evidence_rel", "alert_involved_party_rel", "alert_ticker_rel", "alert_risk_indicator_score"}) {
                update(c, "DELETE FROM " + table + " WHERE alert_id IN (" + alerts + ")", HOLDS, FAILS, NO_WINDOW, DAY);
            }
            update(c, "DELETE FROM alert WHERE risk_model_id IN (?, ?, ?) AND alert_start_date = ?", HOLDS, FAILS, NO_WINDOW, DAY);
            String ofDay = "SELECT risk_evidence_id FROM risk_evidence WHERE model_lookup_code IN (?, ?, ?) AND date(date_time) = ?";
            // Same order for evidence: the link tables go before risk_evidence, which their
            // subquery reads.
            for (String table : new String[] {"evidence_ticker_rel", "evidence_involved_party_rel"}) {
                update(c, "DELETE FROM " + table + " WHERE risk_evidence_id IN (" + ofDay + ")", "TRSPOOF", "TRSPOOFN", "TRSPOOFW", DAY);
            }
            update(c, "DELETE FROM risk_evidence WHERE model_lookup_code IN (?, ?, ?) AND date(date_time) = ?", "TRSPOOF", "TRSPOOFN", "TRSPOOFW", DAY);
        }

        // For each model, what TradeAnalytics found on the sample day: T100's bulk cancels on the
        // BUY side of ACME at 10:00 and ACME's bid jump in the window from 10:00:30.
        TradePersistence persistence = new TradePersistence(settings);
        for (String model : new String[] {"TRSPOOF", "TRSPOOFN", "TRSPOOFW"}) {
            List<Long> ids = new ArrayList<>();
            // persistRiskEvidence returns an array, and its first element is kept as the evidence
            // id; node 101 names party 700101 as primary.
            ids.add(persistence.persistRiskEvidence(evidence(model + ":101", DAY + " 10:00:00", 0.68, 700101L, "High Order to Cancel Ratio , 0.75")) [0]);
            // Node 102 has no party and is passed null, which evidence turns into an empty map.
            ids.add(persistence.persistRiskEvidence(evidence(model + ":102", DAY + " 10:00:30", 0.52, null, "Unusual Quote Price Movement")) [0]);
            evidence.put(model, ids);
        }
        // Set after the database work and before main runs: local Spark with two threads and no
        // web UI.
        System.setProperty("spark.master", "local[2]");
        System.setProperty("spark.ui.enabled", "false");
    }

    /**
     * Every evidence row gets the BUY side, the ACME ticker and the "Trade" type; only code, time,
     * score, party and description vary.
     */
    static RiskEvidence evidence(String code, String time, double score, Long party, String description) {
        RiskEvidence re = new RiskEvidence();
        re.setCode(code);
        re.setEvidenceType("Trade");
        re.setDescription(description);
        re.setScore(score);
        re.setSide("BUY");
        re.setTickers("ACME");
        re.setEvidenceTime(Timestamp.valueOf(time));
        re.setInvolvedParties(party == null ? Collections.emptyMap() : Collections.singletonMap(party, "Primary"));
        return re;
    }

    @Test
    void alertsForTheModelWhoseRulesHold() throws Exception {
        // Arguments: the properties path, mode "modelid", the day, the model code and a detection
        // window of "6 minutes".
        Inference.main(new String[] {properties, "modelid", DAY, "TRSPOOF", "6 minutes"});

        List<List<Object>> alerts = alerts(HOLDS);
        // Exactly one alert is expected because prepare deleted this model's alerts for the day.
        assertEquals(1, alerts.size(), alerts.toString());
        long alertId = ((Number) alerts.get(0).get(0)).longValue();
        assertEquals("Spoofing", alerts.get(0).get(1));
        assertEquals("New", alerts.get(0).get(2));
        // the stand-in inference engine's noisy OR of the two indicator scores
        assertEquals(1 - (1 - 0.68) * (1 - 0.52), ((Number) alerts.get(0).get(3)).doubleValue(), 1e-9);
        try (Connection c = db()) {
            assertEquals(List.of(List.of("ACME")), rows(c, "SELECT ticker FROM alert_ticker_rel WHERE alert_id = ?", alertId));
            // The role is expected in lower case, although the evidence was created with
            // "Primary".
            assertEquals(List.of(List.of(700101L, "primary")),
                    rows(c, "SELECT party_id, party_role FROM alert_involved_party_rel WHERE alert_id = ?", alertId));
            List<Long> linked = new ArrayList<>();
            for (List<Object> r : rows(c, "SELECT risk_evidence_id FROM alert_evidence_rel WHERE alert_id = ? ORDER BY 1", alertId)) {
                linked.add(((Number) r.get(0)).longValue());
            }
            assertEquals(evidence.get("TRSPOOF"), linked);
        }

        // 008 serves the alert with its evidence (to the job's token)
        String url = settings.get("CreateAlertREST").replace("/createAlert", "/" + alertId);
        HttpResponse<String> served = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url))
                .header("x-access-token", settings.get("jwtToken")).GET().build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, served.statusCode(), served.body());
        JSONArray servedEvidence = new JSONObject(served.body()).getJSONObject("alert").getJSONArray("evidences");
        List<Long> servedIds = new ArrayList<>();
        for (int i = 0; i < servedEvidence.length(); i++) {
            servedIds.add(servedEvidence.getJSONObject(i).getLong("evidenceid"));
        }
        // Sorted because the order of the served evidence is not asserted.
        Collections.sort(servedIds);
        assertEquals(evidence.get("TRSPOOF"), servedIds);

        Inference.main(new String[] {properties, "modelid", DAY, "TRSPOOFN", "6 minutes"});
        assertTrue(alerts(FAILS).isEmpty(), "the SELL-side rule does not hold");

        // allmodels takes no code or window; it adds a second TRSPOOF alert to the one from the
        // first run.
        Inference.main(new String[] {properties, "allmodels", DAY});
        assertEquals(2, alerts(HOLDS).size(), "allmodels runs TRSPOOF again");
        assertTrue(alerts(FAILS).isEmpty());
        assertEquals(1, alerts(NO_WINDOW).size(), "TRSPOOFW, after the windowed models, is analysed without a window");
    }

    static List<List<Object>> alerts(long modelId) throws Exception {
        try (Connection c = db()) {
            // Each row holds id, type, status and score, read by position in the test.
            return rows(c, "SELECT alert_id, alert_type, alert_status, alert_score FROM alert WHERE risk_model_id = ? AND alert_start_date = ?",
                    modelId, DAY);
        }
    }

    static Connection db() throws Exception {
        return DriverManager.getConnection(DB_URL, "root", "");
    }

    /**
     * Binds each value with setObject at positions 1 to n, in argument order.
     */
    static void update(Connection c, String sql, Object... values) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
        }
    }

    static List<List<Object>> rows(Connection c, String sql, Object... values) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            List<List<Object>> rows = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    List<Object> row = new ArrayList<>();
                    // Values are kept as the driver returns them, so List.of(700101L, "primary")
                    // matches only if party_id comes back as a Long.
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
