/*
 * Runs RegisterSIFS in-process against a case-management server and the casedb MariaDB database,
 * then checks what it did. It compares the server's logged calls, contexts and flows, read as JSON
 * from an admin path, and the rows written to casedb. Before all tests the schema script is loaded
 * and the context tables are emptied. Each run captures standard output and error and keeps only
 * the server calls logged after its start. The failure tests register fresh context names, so
 * contexts left on the server by earlier runs cannot match them. Together they show the run order:
 * validation first, then the token, the server registration, and the database last.
 */
package com.ibm.sifs.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * RegisterSIFS run as the README runs it (from the repository root) on the sample settings,
 * against the stand-in case-management server (http://127.0.0.1:9090/casemanagement, read through
 * its admin path) and MariaDB database casedb; then the steps' order and where a run stops.
 */
class RegisterSIFSTest {

    /**
     * Paths are relative to the working directory, so the tests must run from the repository root.
     */
    private static final String SAMPLE = "009_services/src/main/config/registerSIFS.properties";
    /**
     * This endpoint returns the server's whole call log, contexts and flows, which the helpers
     * below search.
     */
    private static final String STATE = "http://127.0.0.1:9090/casemanagement/admin/state";

    @BeforeAll
    static void caseDatabase() throws Exception {
        // Loads casedb.sql through the mariadb client as root with no password. The merged output
        // is read fully before waitFor, so a full pipe cannot stall the process, and a non-zero
        // exit fails the test with that output.
        Process mariadb = new ProcessBuilder("mariadb", "-uroot", "-h127.0.0.1")
                .redirectInput(new File("009_services/src/main/config/casedb.sql")).redirectErrorStream(true).start();
        String output = new String(mariadb.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, mariadb.waitFor(), output);
        // The stand-in server's context ids start anew each time it starts; casedb keeps its rows.
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/casedb?user=root")) {
            // If rows from an earlier run stayed, they could share an id with a context registered
            // now, and the per-context column checks would see extra rows.
            c.createStatement().executeUpdate("DELETE FROM context_case_property");
            c.createStatement().executeUpdate("DELETE FROM context_assessment_type");
        }
    }

    @Test
    void sampleSettingsRegisterEverythingInOrderAndSeedTheDatabase() throws Exception {
        Run run = run(SAMPLE);
        // The flow's element id is assigned by the server, so the expected state call is built
        // from the flow read back after the run.
        assertEquals(List.of("POST /auth/token", "PUT /contexts", "PUT /contexts/assessmentvalues",
                "PUT /assessmentactions/surveillance_alerts", "POST /flows", "PUT /flows/" + flow("surveillance_alerts_flow")
                        .getString("element_id") + "/state", "PUT /businessobjects?context_csv_list=surveillance_alerts"), run.calls);
        assertTrue(run.out.contains("database with Surveillance values"), run.out);

        JSONObject context = context("surveillance_alerts");
        // The four assessment actions must keep this order, highest first.
        assertEquals(List.of("very_high", "high", "medium", "low"),
                values(context.getJSONArray("assessmentactions"), "value"));
        assertEquals(4, context.getJSONObject("assessmentvalues").getJSONArray("ranges").length());
        assertEquals("individual", context.getJSONArray("businessobjects").getJSONObject(0).getString("name"));
        JSONArray versions = flow("surveillance_alerts_flow").getJSONArray("versions");
        assertEquals("approved", versions.getJSONObject(versions.length() - 1).getString("state"));
        assertEquals("SURVEILLANCE", versions.getJSONObject(versions.length() - 1).getString("reference"));

        long id = context.getLong("id");
        // The expected list is in case-insensitive order, with ExternalAlertId between
        // cf.caseprop.source and systemKey, so it relies on the column's collation ignoring case.
        assertEquals(List.of("caseSearchFlag", "cf.caseprop.emp_inv", "cf.caseprop.party_nm", "cf.caseprop.reason",
                "cf.caseprop.source", "ExternalAlertId", "systemKey"),
                column("SELECT property_type FROM context_case_property WHERE context_id = ? ORDER BY property_type", id));
        // ORDER BY 1 sorts the joined strings rather than the scores, which is why high:701 comes
        // before low:0.
        assertEquals(List.of("high:701", "low:0", "medium:451", "very_high:951"), column(
                "SELECT CONCAT(assessment_value, ':', min_score) FROM context_assessment_type WHERE context_id = ? ORDER BY 1", id));
        // event_type is not filtered by context, so exactly one row must exist across all runs.
        assertEquals(List.of("sifs_alert"), column("SELECT event_type FROM event_type"));
    }

    @Test
    void aPathWithADashOrDotFolderIsRefusedBeforeAnything() throws Exception {
        // The folder name bad-path puts a dash into the settings path, and no call may reach the
        // server.
        Run run = run(settings("bad-path", "surveillance_alerts", null, null));
        assertEquals(List.of(), run.calls);
        assertTrue(run.err.contains("Validation error"), run.err);
    }

    @Test
    void aRefusedTokenStopsTheRun() throws Exception {
        // A nanoTime suffix gives each run a context name the server has not seen.
        String name = "refused_token_" + System.nanoTime();
        // Only the password is changed, so the token request is the sole call the server logs.
        Run run = run(settings("refusedtoken", name, "fci_passsword", "d3Jvbmc="));
        assertEquals(List.of("POST /auth/token"), run.calls);
        assertTrue(run.err.contains("Error while retrieving JWT token"), run.err);
    }

    @Test
    void aRefusedBusinessObjectStopsTheRunBeforeTheDatabase() throws Exception {
        String name = "refused_bo_" + System.nanoTime();
        Path broken = Path.of("009_services/target/refusedbo/broken.json");
        Files.createDirectories(broken.getParent());
        // This truncated JSON is still sent, as the seventh call shows, so the refusal comes back
        // from that business-object call.
        Files.writeString(broken, "{\"name\": \"individual\",");
        Run run = run(settings("refusedbo", name, "fci_bo_individual", broken.toString()));
        assertEquals(7, run.calls.size(), run.calls.toString());
        assertEquals("PUT /businessobjects?context_csv_list=" + name, run.calls.get(6));
        assertTrue(run.err.contains("Failed while update business object."), run.err);
        // The context was registered before the failure, yet no rows exist for its id, so the
        // database is seeded only after the business objects succeed.
        long id = context(name).getLong("id");
        assertEquals(List.of(), column("SELECT property_type FROM context_case_property WHERE context_id = ?", id));
        assertEquals(List.of(), column("SELECT assessment_value FROM context_assessment_type WHERE context_id = ?", id));
    }

    /** What one run printed and the calls the case-management server got during it. */
    private static final class Run {
        String out;
        String err;
        /**
         * Entries take the server's "METHOD path" form and are limited to calls logged during this
         * run.
         */
        List<String> calls;
    }

    private static Run run(String settings) throws Exception {
        // The call log only grows, so its length before the run marks where this run's calls
        // begin.
        int before = state().getJSONArray("calls").length();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        PrintStream stderr = System.err;
        // The run reports through standard output and error, so both are swapped for buffers. The
        // finally block restores them even if main throws, so later output does not go into a
        // discarded buffer.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
        try {
            RegisterSIFS.main(new String[] {settings});
        } finally {
            System.setOut(stdout);
            System.setErr(stderr);
        }
        Run run = new Run();
        run.out = out.toString(StandardCharsets.UTF_8);
        run.err = err.toString(StandardCharsets.UTF_8);
        JSONArray calls = state().getJSONArray("calls");
        run.calls = new ArrayList<>();
        for (int i = before; i < calls.length(); i++) {
            run.calls.add(calls.getString(i));
        }
        return run;
    }

    /** The sample settings with another context (and one more key changed), in 009_services/target/folder. */
    private static String settings(String folder, String context, String key, String value) throws Exception {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(SAMPLE)) {
            properties.load(in);
        }
        properties.setProperty("fci_context", context);
        // The flow name follows the context name, so a fresh context also gets a fresh flow.
        properties.setProperty("fci_sifs_flow", context + "_flow");
        if (key != null) {
            properties.setProperty(key, value);
        }
        // The folder becomes part of the path RegisterSIFS is given, which is how the bad-path
        // case gets its dash.
        File file = new File("009_services/target/" + folder + "/registerSIFS.properties");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        }
        return file.getPath();
    }

    private static JSONObject state() throws Exception {
        HttpResponse<String> reply = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(STATE)).build(),
                HttpResponse.BodyHandlers.ofString());
        // Anything but 200 fails here, with the body as the message.
        assertEquals(200, reply.statusCode(), reply.body());
        return new JSONObject(reply.body());
    }

    private static JSONObject context(String name) throws Exception {
        return find(state().getJSONArray("contexts"), name);
    }

    private static JSONObject flow(String name) throws Exception {
        return find(state().getJSONArray("flows"), name);
    }

    /**
     * Matches the name key exactly. A missing name fails the test and puts the whole array in the
     * message.
     */
    private static JSONObject find(JSONArray array, String name) {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).getString("name").equals(name)) {
                return array.getJSONObject(i);
            }
        }
        throw new AssertionError("no " + name + " in " + array);
    }

    private static List<String> values(JSONArray array, String key) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            values.add(array.getJSONObject(i).getString(key));
        }
        return values;
    }

    /**
     * Opens a new connection for each query and binds the parameters in order from index 1. It
     * returns the first column of each row as text, in the order the query gives.
     */
    private static List<String> column(String query, Object... params) throws Exception {
        List<String> values = new ArrayList<>();
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/casedb?user=root");
                PreparedStatement ps = c.prepareStatement(query)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    values.add(rs.getString(1));
                }
            }
        }
        return values;
    }
}
