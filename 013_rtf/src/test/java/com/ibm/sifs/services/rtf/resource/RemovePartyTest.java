/*
 * Tests the removeparty endpoint of the running web app end to end. Each test seeds a party
 * through JDBC and posts its Solr documents, then calls PUT with a fresh admin token. It then
 * reads Solr and MariaDB directly to check what changed. The seed's ids come from the clock, so
 * reruns on the same database and index do not collide. One test adds a database trigger that
 * refuses the final party_master update, then checks that every earlier database step was undone
 * with it. The trigger is dropped afterwards.
 */
package com.ibm.sifs.services.rtf.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.fci.jwt.FciJwt;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * PUT /v1/removeparty/{employeeid} of the war as it runs in Jetty (web.xml, JAX-RS, the JNDI data
 * source), against MariaDB database sifs and the Solr core sifs. Every test seeds its own party
 * with fresh ids, so the tests can run again on the same database and index.
 */
class RemovePartyTest {

    /**
     * The port comes from the jetty.port system property, or 9083 when it is unset.
     */
    private static final String BASE = "http://127.0.0.1:" + System.getProperty("jetty.port", "9083");
    private static final String DB_URL = "jdbc:mariadb://127.0.0.1:3306/sifs?user=root";
    /**
     * Solr URLs come from the siJNDIConfiguration bundle on the class path. They are trimmed
     * because stray spaces would make URI.create fail.
     */
    private static final ResourceBundle SETTINGS =
            ResourceBundle.getBundle("com.ibm.sifs.services.util.siJNDIConfiguration");
    private static final String SOLR = SETTINGS.getString("SOLR_SERVER_URL").trim();
    private static final String SOLR_UPDATE = SETTINGS.getString("SOLR_PROXY_URL").trim();
    /**
     * On removal, every one of these tables must lose all of the party's rows. When removal fails,
     * all of them must keep their rows.
     */
    private static final List<String> PARTY_TABLES = List.of("party_ext_attr", "party_contact_point",
            "party_behavior_profile", "party_risk_score", "party_profile");

    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    /** A seeded party: its ids, its name as the alerts carry it, and its comm entity. */
    private static final class Seed {
        long partyId;
        String employeeId;
        String fullName;
        /**
         * The database-generated key of the comm_entities row that points at the party.
         */
        long entityId;
        long alertId;
        /**
         * This alert carries the party's name but not its id among the participants.
         */
        long otherAlertId;
    }

    @Test
    void removesThePartyFromSolrAndTheDatabase() throws Exception {
        Seed seed = seedParty();

        HttpResponse<String> response = put(seed.employeeId);
        assertEquals(200, response.statusCode(), response.body());
        JSONObject body = new JSONObject(response.body());
        assertEquals(200, body.getInt("status"));
        assertEquals("Success", body.getString("message"));

        // Solr: the party document loses its personal fields, the alert its trader name.
        JSONObject party = solrDoc("party_" + seed.partyId);
        // The party document keeps its id but gets the name Removed and empty strings for its
        // personal fields.
        assertEquals("Removed", party.getString("name"));
        assertEquals("", party.getString("role"));
        assertEquals("", party.getString("city"));
        assertEquals("", party.getString("state"));
        assertEquals("", party.getString("employeeid"));
        JSONObject alert = solrDoc("alert_" + seed.alertId);
        // Only the party's own entry in tradernames becomes Removed, and the participant ids stay
        // as they were. The other alert shows the match goes by participant, not by name.
        assertEquals(List.of("Removed", "Bob Other"), alert.getJSONArray("tradernames").toList());
        assertEquals(List.of(Long.toString(seed.partyId), "1"), alert.getJSONArray("participants").toList());
        // An alert the party is not part of keeps the name.
        JSONObject other = solrDoc("alert_" + seed.otherAlertId);
        assertEquals(List.of(seed.fullName), other.getJSONArray("tradernames").toList());

        // Database: the party's rows are gone, its entity points at nobody, its master row is anonymised.
        try (Connection c = db()) {
            for (String table : PARTY_TABLES) {
                assertEquals(0, count(c, table, seed.partyId), table);
            }
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT entity_reference_id FROM comm_entities WHERE entity_id = ?")) {
                ps.setLong(1, seed.entityId);
                try (ResultSet rs = ps.executeQuery()) {
                    assertTrue(rs.next());
                    // getLong returns 0 for SQL NULL, so wasNull is what tells an emptied
                    // reference apart from a real one.
                    rs.getLong(1);
                    assertTrue(rs.wasNull());
                }
            }
            try (PreparedStatement ps = c.prepareStatement("SELECT party_first_name, party_last_name, party_position, "
                    + "city, desk_no, active_flag, party_status, state, street, employee_id, role_start_date, country, zip "
                    + "FROM party_master WHERE party_id = ?")) {
                ps.setLong(1, seed.partyId);
                try (ResultSet rs = ps.executeQuery()) {
                    assertTrue(rs.next());
                    assertEquals("Removed", rs.getString(1));
                    assertEquals("", rs.getString(2));
                    assertEquals("", rs.getString(3));
                    assertEquals("", rs.getString(4));
                    // desk_no was seeded as 42, so NULL here shows it was cleared.
                    assertNull(rs.getObject(5));
                    assertEquals("N", rs.getString(6));
                    assertEquals("deactivated", rs.getString(7));
                    assertEquals("", rs.getString(8));
                    assertEquals("", rs.getString(9));
                    // employee_id is replaced by the party id, which is why the later PUT with the
                    // old employee id finds nothing.
                    assertEquals(Long.toString(seed.partyId), rs.getString(10));
                    // role_start_date goes from the seeded 2015-03-01 to 1970-01-01, while country
                    // and zip keep their seeded values.
                    assertEquals(LocalDate.of(1970, 1, 1), rs.getObject(11, LocalDate.class));
                    assertEquals("US", rs.getString(12));
                    assertEquals("10001", rs.getString(13));
                }
            }
        }

        // The employee id no longer finds the party.
        assertEquals(204, put(seed.employeeId).statusCode());
    }

    @Test
    void anUnknownEmployeeIdRemovesNothing() throws Exception {
        HttpResponse<String> response = put("NOSUCH" + System.nanoTime());
        // An employee id that matches no party answers 204, not an error.
        assertEquals(204, response.statusCode(), response.body());
    }

    @Test
    void anEmployeeIdWithSpecialCharactersIsRejected() throws Exception {
        // The quotes and spaces fail validation with 500 and a message in the body. The id is
        // URL-encoded so it reaches the service unchanged.
        HttpResponse<String> response = put("E1' OR '1'='1");
        assertEquals(500, response.statusCode(), response.body());
        assertTrue(response.body().contains("Validation error"), response.body());
    }

    @Test
    void theDatabaseStepsCommitOrRollBackTogether() throws Exception {
        Seed seed = seedParty();
        // The party id in the trigger's name keeps repeated runs from clashing over one trigger.
        String trigger = "rtf_test_fail_" + seed.partyId;
        try (Connection c = db(); Statement st = c.createStatement()) {
            // The last step, the party_master update, fails for this party only.
            st.execute("CREATE TRIGGER " + trigger + " BEFORE UPDATE ON party_master FOR EACH ROW "
                    + "IF NEW.party_id = " + seed.partyId + " THEN "
                    + "SIGNAL SQLSTATE '45000' SET MESSAGE_TEXT = 'party_master update refused by the test'; END IF");
        }
        try {
            HttpResponse<String> response = put(seed.employeeId);
            assertEquals(500, response.statusCode(), response.body());
            assertTrue(response.body().contains("refused by the test"), response.body());
        } finally {
            try (Connection c = db(); Statement st = c.createStatement()) {
                st.execute("DROP TRIGGER IF EXISTS " + trigger);
            }
        }
        // The deletes and the entity update before it were rolled back with it.
        try (Connection c = db()) {
            for (String table : PARTY_TABLES) {
                // Rows still present show that the deletes earlier in the same removal were rolled
                // back.
                assertTrue(count(c, table, seed.partyId) > 0, table);
            }
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT entity_reference_id FROM comm_entities WHERE entity_id = ?")) {
                ps.setLong(1, seed.entityId);
                try (ResultSet rs = ps.executeQuery()) {
                    assertTrue(rs.next());
                    // The entity reference still holds the party id, so the comm_entities update
                    // was undone as well.
                    assertEquals(seed.partyId, rs.getLong(1));
                }
            }
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT party_first_name, party_status, employee_id FROM party_master WHERE party_id = ?")) {
                ps.setLong(1, seed.partyId);
                try (ResultSet rs = ps.executeQuery()) {
                    assertTrue(rs.next());
                    assertEquals("Ann" + seed.partyId, rs.getString(1));
                    assertEquals("active", rs.getString(2));
                    assertEquals(seed.employeeId, rs.getString(3));
                }
            }
        }
        // With the refusal gone, the removal goes through.
        assertEquals(200, put(seed.employeeId).statusCode());
    }

    // ------------------------------------------------------------------------------------------

    private static Seed seedParty() throws Exception {
        Seed seed = new Seed();
        // Milliseconds times 1000 plus a microsecond remainder. For example, 5 ms with
        // nanoTime/1000 at 12345 gives 5000 + 345 = 5345. Calls within the same millisecond
        // usually get different remainders.
        long base = System.currentTimeMillis() * 1000 + (System.nanoTime() / 1000) % 1000;
        seed.partyId = base;
        seed.employeeId = "E" + base;
        // The party and alert share the base number. Their Solr ids stay distinct through the
        // party_ and alert_ prefixes, and the other alert takes base + 1.
        seed.alertId = base;
        seed.otherAlertId = base + 1;
        String first = "Ann" + base;
        seed.fullName = first + " Lee";

        try (Connection c = db()) {
            // Every field the removal blanks gets a non-empty seed value here, so each change can
            // be seen.
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO party_master (party_id, employee_id, trader_id, "
                    + "party_first_name, party_last_name, party_position, party_division, party_status, street, city, "
                    + "state, country, zip, desk_no, role_start_date) VALUES (?, ?, ?, ?, ?, ?, ?, 'active', ?, ?, ?, ?, ?, ?, ?)")) {
                ps.setLong(1, seed.partyId);
                ps.setString(2, seed.employeeId);
                ps.setString(3, "T" + base);
                ps.setString(4, first);
                ps.setString(5, "Lee");
                ps.setString(6, "Trader");
                ps.setString(7, "Equities");
                ps.setString(8, "1 Main Street");
                ps.setString(9, "New York");
                ps.setString(10, "NY");
                ps.setString(11, "US");
                ps.setString(12, "10001");
                ps.setLong(13, 42);
                ps.setObject(14, LocalDate.of(2015, 3, 1));
                ps.executeUpdate();
            }
            update(c, "INSERT INTO party_contact_point (party_id, comm_type_id, primary_contact_point, "
                    + "alternate_contact_point) VALUES (?, 1, ?, ?)", seed.partyId, "ann" + base + "@example.com",
                    "ann.lee" + base + "@example.com");
            // A second contact point, so the delete must remove more than one row of this table.
            update(c, "INSERT INTO party_contact_point (party_id, comm_type_id, primary_contact_point, "
                    + "alternate_contact_point) VALUES (?, 4, ?, NULL)", seed.partyId, "+1 212 555 " + base % 10000);
            update(c, "INSERT INTO party_ext_attr (party_id, attr_name, attr_value) VALUES (?, 'badge', ?)",
                    seed.partyId, "B" + base);
            update(c, "INSERT INTO party_behavior_profile (party_id, date, anger_score, communication_count) "
                    + "VALUES (?, ?, 0.4, 3)", seed.partyId, LocalDate.now());
            update(c, "INSERT INTO party_risk_score (party_id, date_time, risk_score) VALUES (?, ?, 0.7)",
                    seed.partyId, LocalDateTime.now().withNano(0));
            update(c, "INSERT INTO party_profile (party_id, date, risk_indicator_id, score, communication_count) "
                    + "VALUES (?, ?, 1, 0.9, 3)", seed.partyId, LocalDate.now());
            // The generated key is read back because entity_id is assigned by the database.
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO comm_entities (entity_reference_id, "
                    + "entity_type_id, entity_name) VALUES (?, 1, ?)", Statement.RETURN_GENERATED_KEYS)) {
                ps.setLong(1, seed.partyId);
                ps.setString(2, seed.fullName);
                ps.executeUpdate();
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    assertTrue(keys.next());
                    seed.entityId = keys.getLong(1);
                }
            }
        }

        JSONArray docs = new JSONArray();
        docs.put(new JSONObject().put("id", "party_" + seed.partyId).put("doctype", "party").put("name", seed.fullName)
                .put("role", "Trader").put("city", "New York").put("state", "NY").put("employeeid", seed.employeeId));
        // This alert lists the party next to participant 1 and a second trader name, so the test
        // can see that only the party's entry changes.
        docs.put(new JSONObject().put("id", "alert_" + seed.alertId).put("doctype", "alert")
                .put("alertid", new JSONArray().put(seed.alertId)).put("alerttype", "spoofing")
                .put("participants", new JSONArray().put(Long.toString(seed.partyId)).put("1"))
                .put("tradernames", new JSONArray().put(seed.fullName).put("Bob Other")));
        docs.put(new JSONObject().put("id", "alert_" + seed.otherAlertId).put("doctype", "alert")
                .put("alertid", new JSONArray().put(seed.otherAlertId)).put("alerttype", "spoofing")
                .put("participants", new JSONArray().put("2"))
                .put("tradernames", new JSONArray().put(seed.fullName)));
        // All three documents go to the update URL in one JSON array, and only a 200 reply is
        // required.
        HttpResponse<String> posted = HTTP.send(HttpRequest.newBuilder(URI.create(SOLR_UPDATE))
                .timeout(Duration.ofSeconds(60)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(docs.toString())).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, posted.statusCode(), posted.body());
        return seed;
    }

    private static HttpResponse<String> put(String employeeId) throws Exception {
        // URLEncoder encodes for forms and turns a space into +, which a path would read as a
        // literal plus, so each + is changed to %20.
        String path = "/v1/removeparty/" + URLEncoder.encode(employeeId, StandardCharsets.UTF_8).replace("+", "%20");
        // A new token is made for each call, as user rtf-test with the admin role, and the timeout
        // is two minutes.
        return HTTP.send(HttpRequest.newBuilder(URI.create(BASE + path)).timeout(Duration.ofSeconds(120))
                .header("x-access-token", new FciJwt("rtf-test", "admin").getToken()).PUT(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static JSONObject solrDoc(String id) throws Exception {
        // The id is quoted inside the query and then URL-encoded, and exactly one document must
        // match it.
        String query = "select?wt=json&q=" + URLEncoder.encode("id:\"" + id + "\"", StandardCharsets.UTF_8);
        HttpResponse<String> response = HTTP.send(HttpRequest.newBuilder(URI.create(SOLR + query))
                .timeout(Duration.ofSeconds(60)).GET().build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        JSONArray docs = new JSONObject(response.body()).getJSONObject("response").getJSONArray("docs");
        assertEquals(1, docs.length(), id);
        JSONObject doc = docs.getJSONObject(0);
        assertNotNull(doc);
        return doc;
    }

    private static Connection db() throws SQLException {
        return DriverManager.getConnection(DB_URL);
    }

    private static int count(Connection c, String table, long partyId) throws SQLException {
        // The table name is joined into the SQL text, so callers pass only names from
        // PARTY_TABLES.
        try (PreparedStatement ps = c.prepareStatement("SELECT COUNT(*) FROM " + table + " WHERE party_id = ?")) {
            ps.setLong(1, partyId);
            try (ResultSet rs = ps.executeQuery()) {
                // COUNT(*) always returns exactly one row, so the result of next() is not checked.
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    /**
     * Binds the values in order with setObject, which lets the driver map LocalDate and
     * LocalDateTime to their SQL types.
     */
    private static void update(Connection c, String sql, Object... values) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
        }
    }
}
