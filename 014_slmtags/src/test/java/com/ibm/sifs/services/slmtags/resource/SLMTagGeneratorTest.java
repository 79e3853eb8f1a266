/*
 * Tests each usage-metric job by calling it over HTTP with a token, reading the last tab-separated
 * key=value line it appended to its log, and checking the record's fixed fields and its figure.
 * The figure is compared with an independent count of the same data: activeParties and
 * complainingParties query the database, and voiceSeconds queries the search index. measure wraps
 * every job call between two such counts and retries until they agree, so seededShare can subtract
 * changes made by unrelated writers. Rule tests measure, seed rows with ids from freshId, measure
 * again, and expect the difference to equal what their own rows should add.
 */
package com.ibm.sifs.services.slmtags.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.ibm.fci.jwt.FciJwt;
import com.ibm.sifs.services.slmtags.util.SLMTagConstants;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * PUT /slm/complaints, /slm/ecomm, /slm/trade and /slm/voice of the war as it runs in Jetty (web.xml,
 * JAX-RS, the JNDI data source), against MariaDB database sifs and the Solr core sifs. Each call
 * appends one record to <SLM_TAG_OUTPUT_DIR>/<persistent id>_usage.log, read back here.
 *
 * The figures are totals over the shared database and index, which other runs and other modules
 * also fill. So a rule test measures before and after seeding its own rows, and subtracts what the
 * rows it did not seed contributed at each measurement ("others", counted at the same moment).
 */
class SLMTagGeneratorTest {

    /**
     * The port defaults to 9084 unless the jetty.port system property is set; job paths are
     * appended directly, so BASE carries no trailing slash.
     */
    private static final String BASE = "http://127.0.0.1:" + System.getProperty("jetty.port", "9084");
    private static final String DB_URL = "jdbc:mariadb://127.0.0.1:3306/sifs?user=root";
    /**
     * Loaded during class initialisation, so a missing bundle or key fails every test in the class
     * before any of them runs.
     */
    private static final ResourceBundle SETTINGS =
            ResourceBundle.getBundle("com.ibm.sifs.services.util.siJNDIConfiguration");
    private static final Path OUTPUT_DIR = Paths.get(SETTINGS.getString("SLM_TAG_OUTPUT_DIR"));
    /**
     * Used as a plain prefix before "select?...", so the configured value must already end with
     * the core path and a slash; trim drops stray whitespace from the properties value.
     */
    private static final String SOLR = SETTINGS.getString("SOLR_SERVER_URL").trim();
    /**
     * The voice rule test posts its documents here and measures straight afterwards, so the seeded
     * calls only count if this update is visible to searches at once.
     */
    private static final String SOLR_UPDATE = SETTINGS.getString("SOLR_PROXY_URL").trim();
    /**
     * Writes the local wall-clock time followed by a literal Z, with no zone conversion.
     */
    private static final DateTimeFormatter SOLR_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");

    /**
     * Shared by every request; it sets only the connect timeout, and each request sets its own
     * overall timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    /** A metric record and the others' figure counted around it. */
    private static final class Measure {
        Map<String, String> record;
        /**
         * Parsed from the record's "value" field.
         */
        long value;
        /**
         * The counter's result, which was equal before and after the job call.
         */
        long others;
    }

    /**
     * Lets measure recount the unrelated data with whichever query matches the job; it may throw
     * because both the SQL and the HTTP counters do.
     */
    private interface Counter {
        long count() throws Exception;
    }

    // --- one test per job -----------------------------------------------------------------------

    @Test
    void ecommLogsTheActivePartyCountForOneDay() throws Exception {
        // With no ids left out the counter covers all data, so the logged figure must equal it
        // exactly; the 1 passed to assertRecord is the window length in days.
        Measure m = measure("/slm/ecomm", SLMTagConstants.ECOMM_APP_PERSISTENT_ID, () -> activeParties(List.of()));
        assertRecord(m, SLMTagConstants.ECOMM_APP_PERSISTENT_ID, SLMTagConstants.ECOMM_APP_NAME, "USER",
                SLMTagConstants.ECOMM_METRIC_SUB_TYPE, 1);
        assertEquals(m.others, m.value);
    }

    @Test
    void tradeLogsTheActivePartyCountForOneDay() throws Exception {
        // Same check as for ecomm: trade logs the same active-party count over a one-day window.
        Measure m = measure("/slm/trade", SLMTagConstants.TRADE_APP_PERSISTENT_ID, () -> activeParties(List.of()));
        assertRecord(m, SLMTagConstants.TRADE_APP_PERSISTENT_ID, SLMTagConstants.TRADE_APP_NAME, "USER",
                SLMTagConstants.TRADE_METRIC_SUB_TYPE, 1);
        assertEquals(m.others, m.value);
    }

    @Test
    void complaintsLogTheComplainingPartyCountForThirtyDays() throws Exception {
        Measure m = measure("/slm/complaints", SLMTagConstants.COMPLAINTS_APP_PERSISTENT_ID,
                () -> complainingParties(List.of()));
        // Complaints use a 30-day window, which assertRecord checks against the record's start and
        // end.
        assertRecord(m, SLMTagConstants.COMPLAINTS_APP_PERSISTENT_ID, SLMTagConstants.COMPLAINTS_APP_NAME, "USER",
                SLMTagConstants.COMPLAINTS_METRIC_SUB_TYPE, 30);
        assertEquals(m.others, m.value);
    }

    @Test
    void voiceLogsTheVoiceSecondsForThirtyDays() throws Exception {
        Measure m = measure("/slm/voice", SLMTagConstants.VOICE_APP_PERSISTENT_ID, () -> voiceSeconds(List.of()));
        // Voice is the only job whose record type is "FEED" rather than "USER".
        assertRecord(m, SLMTagConstants.VOICE_APP_PERSISTENT_ID, SLMTagConstants.VOICE_APP_NAME, "FEED",
                SLMTagConstants.VOICE_METRIC_SUB_TYPE, 30);
        assertEquals(m.others, m.value);
    }

    // --- the rules ------------------------------------------------------------------------------

    @Test
    void ecommAndTradeCountActivePartiesOnly() throws Exception {
        // Three consecutive ids from one base keep the seeded parties apart from rows written by
        // earlier runs.
        long base = freshId();
        List<Long> seeded = List.of(base, base + 1, base + 2);
        // The seeded ids are excluded here, so they can show up only in the job's own value and
        // not in others.
        Counter others = () -> activeParties(seeded);
        Measure ecomm1 = measure("/slm/ecomm", SLMTagConstants.ECOMM_APP_PERSISTENT_ID, others);
        Measure trade1 = measure("/slm/trade", SLMTagConstants.TRADE_APP_PERSISTENT_ID, others);
        // JDBC connections start in auto-commit mode, so each insert is visible to the service
        // before the second measurements.
        try (Connection c = db()) {
            insertParty(c, base, "active");
            insertParty(c, base + 1, "active");
            insertParty(c, base + 2, "deactivated");
        }
        Measure ecomm2 = measure("/slm/ecomm", SLMTagConstants.ECOMM_APP_PERSISTENT_ID, others);
        Measure trade2 = measure("/slm/trade", SLMTagConstants.TRADE_APP_PERSISTENT_ID, others);
        // Example: before, value 50 and others 50; the two active parties are added and an
        // unrelated one arrives, giving value 53 and others 51; (53 − 50) − (51 − 50) = 2, and the
        // deactivated party adds nothing.
        assertEquals(2, seededShare(ecomm1, ecomm2));
        assertEquals(2, seededShare(trade1, trade2));
    }

    @Test
    void complaintsCountEachActivePartyOnceWithinTheLastThirtyDays() throws Exception {
        long base = freshId();
        // inWindow has two complaints (2 and 29 days old), outOfWindow has one 31 days old, and
        // deactivated has one recent complaint on an inactive party, so only inWindow should
        // count.
        long inWindow = base, outOfWindow = base + 1, deactivated = base + 2;
        List<Long> seeded = List.of(inWindow, outOfWindow, deactivated);
        Counter others = () -> complainingParties(seeded);
        Measure before = measure("/slm/complaints", SLMTagConstants.COMPLAINTS_APP_PERSISTENT_ID, others);
        // Nanoseconds are dropped so the inserted timestamps carry whole seconds.
        LocalDateTime now = LocalDateTime.now().withNano(0);
        try (Connection c = db()) {
            insertParty(c, inWindow, "active");
            insertParty(c, outOfWindow, "active");
            insertParty(c, deactivated, "deactivated");
            // Two complaints of one party inside the window count once.
            insertComplaint(c, inWindow, now.minusDays(2));
            insertComplaint(c, inWindow, now.minusDays(29));
            insertComplaint(c, outOfWindow, now.minusDays(31));
            insertComplaint(c, deactivated, now.minusDays(3));
        }
        Measure after = measure("/slm/complaints", SLMTagConstants.COMPLAINTS_APP_PERSISTENT_ID, others);
        // DISTINCT counting turns inWindow's two complaints into one party, and the other two
        // parties are excluded, giving 1.
        assertEquals(1, seededShare(before, after));
    }

    @Test
    void voiceSumsTheCallsStartedWithinTheLastThirtyDays() throws Exception {
        long base = freshId();
        List<Long> seeded = List.of(base, base + 1, base + 2, base + 3);
        Counter others = () -> voiceSeconds(seeded);
        Measure before = measure("/slm/voice", SLMTagConstants.VOICE_APP_PERSISTENT_ID, others);
        // The local wall-clock time is what comm formats with a literal Z.
        LocalDateTime now = LocalDateTime.now(ZoneId.systemDefault()).withNano(0);
        JSONArray docs = new JSONArray();
        // Expected share: 600 + 45 = 645 seconds; the 31-day-old call falls outside NOW-30DAYS,
        // and the chat document fails the commchannel:voice clause.
        docs.put(comm(base, "voice", now.minusDays(2), 600));
        docs.put(comm(base + 1, "voice", now.minusDays(10), 45));
        docs.put(comm(base + 2, "voice", now.minusDays(31), 300)); // started before the window
        docs.put(comm(base + 3, "chat", now.minusDays(1), 1000)); // not a call
        HttpResponse<String> posted = HTTP.send(HttpRequest.newBuilder(URI.create(SOLR_UPDATE))
                .timeout(Duration.ofSeconds(60)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(docs.toString())).build(), HttpResponse.BodyHandlers.ofString());
        // The response body is used as the failure message, so an index error shows in the test
        // output.
        assertEquals(200, posted.statusCode(), posted.body());
        Measure after = measure("/slm/voice", SLMTagConstants.VOICE_APP_PERSISTENT_ID, others);
        assertEquals(645, seededShare(before, after));
    }

    // --- helpers --------------------------------------------------------------------------------

    /** What the seeded rows added to the figure between two measurements. */
    private static long seededShare(Measure before, Measure after) {
        // Example: value 100 → 745 and others 90 → 100 give (745 − 100) − (100 − 90) = 635, the
        // part added by the seeded rows alone.
        return (after.value - before.value) - (after.others - before.others);
    }

    /**
     * Calls the job and reads the record it appended, with the others' figure counted just before
     * and just after; tries again when that figure moved in between.
     */
    private static Measure measure(String path, String persistentId, Counter others) throws Exception {
        // At most five attempts; each attempt calls the job, so every retry appends another record
        // to the log.
        for (int attempt = 0; attempt < 5; attempt++) {
            long othersBefore = others.count();
            Map<String, String> record = call(path, persistentId);
            long othersAfter = others.count();
            // Equal counts around the call are taken to mean that unrelated data stayed still
            // while the job computed its figure.
            if (othersBefore == othersAfter) {
                Measure m = new Measure();
                m.record = record;
                m.value = Long.parseLong(record.get("value"));
                m.others = othersBefore;
                return m;
            }
        }
        // fail throws, so the return below only satisfies the compiler.
        fail("the figures behind " + path + " kept changing while it was measured");
        return null;
    }

    private static Map<String, String> call(String path, String persistentId) throws Exception {
        Path file = OUTPUT_DIR.resolve(persistentId + "_usage.log");
        // A log file that does not exist yet counts as zero lines, so the first call can create
        // it.
        int linesBefore = Files.exists(file) ? Files.readAllLines(file, StandardCharsets.UTF_8).size() : 0;
        // Taken before sending, so the record's end can be checked against the time the request
        // was sent.
        Instant sent = Instant.now();
        // PUT with no body, authenticated by a token from FciJwt for "slm-test" with the "admin"
        // role; the long timeout allows slow counting jobs.
        HttpResponse<String> response = HTTP.send(HttpRequest.newBuilder(URI.create(BASE + path))
                .timeout(Duration.ofSeconds(120)).header("x-access-token", new FciJwt("slm-test", "admin").getToken()).PUT(HttpRequest.BodyPublishers.noBody()).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        JSONObject body = new JSONObject(response.body());
        // The JSON body carries its own status and message, and both are checked in addition to
        // the HTTP status.
        assertEquals(200, body.getInt("status"));
        assertEquals("Success", body.getString("message"));

        assertTrue(Files.exists(file), file.toString());
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        // This proves only that at least one line was added; the record is then taken from the
        // last line.
        assertTrue(lines.size() > linesBefore, "no record appended to " + file);
        Map<String, String> record = new HashMap<>();
        // Each tab-separated field is split at its first '=', so values may contain '='; a field
        // without '=' makes substring throw StringIndexOutOfBoundsException.
        for (String field : lines.get(lines.size() - 1).split("\t")) {
            int eq = field.indexOf('=');
            record.put(field.substring(0, eq), field.substring(eq + 1));
        }
        // end must be an ISO-8601 instant such as one ending in Z, or Instant.parse throws.
        Instant end = Instant.parse(record.get("end"));
        // A one-second margin on each side of the call absorbs clock rounding in the logged time.
        assertFalse(end.isBefore(sent.minusSeconds(1)), "record ends before the call: " + record);
        assertFalse(end.isAfter(Instant.now().plusSeconds(1)), "record ends after the call: " + record);
        return record;
    }

    private static void assertRecord(Measure m, String persistentId, String name, String type, String subType,
            int days) {
        assertEquals(persistentId, m.record.get("persistentId"));
        assertEquals(name, m.record.get("name"));
        assertEquals(SLMTagConstants.INSTANCE_PATH, m.record.get("instance"));
        assertEquals(type, m.record.get("type"));
        assertEquals(subType, m.record.get("subType"));
        // The comparison uses the JVM's default zone; across a daylight-saving change the start
        // lies an hour more or less than days × 24 hours before the end.
        Instant end = Instant.parse(m.record.get("end"));
        Instant start = Instant.parse(m.record.get("start"));
        // The window is the given number of calendar days back from the end, at the same time of day.
        assertEquals(end.atZone(ZoneId.systemDefault()).minusDays(days).toInstant(), start);
    }

    /** Active parties, leaving out the given ids (the rule SLMTagDBServices counts by). */
    private static long activeParties(List<Long> leaveOut) throws SQLException {
        // The number of NOT IN placeholders equals the number of ids left out, or one when the
        // list is empty.
        try (Connection c = db(); PreparedStatement ps = c.prepareStatement(
                "SELECT COUNT(*) FROM party_master WHERE party_status = 'active' AND party_id NOT IN ("
                        + placeholders(leaveOut) + ")")) {
            // The leave-out ids are the only parameters, so binding starts at position 1.
            bind(ps, 1, leaveOut);
            return single(ps);
        }
    }

    /** Active parties with a complaint from 30 days before today up to today, leaving out the given ids. */
    private static long complainingParties(List<Long> leaveOut) throws SQLException {
        // COUNT(DISTINCT c.party_id) counts a party with several complaints once; the join with
        // party_master applies the status filter.
        try (Connection c = db(); PreparedStatement ps = c.prepareStatement(
                "SELECT COUNT(DISTINCT c.party_id) FROM complaint c JOIN party_master p ON p.party_id = c.party_id "
                        + "WHERE p.party_status = 'active' AND c.date_time BETWEEN ? AND ? AND c.party_id NOT IN ("
                        + placeholders(leaveOut) + ")")) {
            LocalDate today = LocalDate.now();
            // Both bounds are calendar dates in the JVM's default zone; positions 1 and 2 are used
            // here, so the left-out ids are bound from position 3.
            ps.setObject(1, today.minusDays(30));
            ps.setObject(2, today);
            bind(ps, 3, leaveOut);
            return single(ps);
        }
    }

    /** Whole seconds of the voice calls started in the last 30 days, leaving out comm_<id> of the given ids. */
    private static long voiceSeconds(List<Long> leaveOut) throws Exception {
        // Solr date math makes the range inclusive at both ends and relative to the server's clock
        // when it runs the query.
        String q = "doctype:comm AND commchannel:voice AND commstarttime:[NOW-30DAYS TO NOW]";
        if (!leaveOut.isEmpty()) {
            // Example: ids 5 and 6 add " AND -id:(comm_5 OR comm_6)", matching the ids comm
            // writes; with an empty list nothing is added.
            q += " AND -id:(" + leaveOut.stream().map(id -> "comm_" + id).collect(Collectors.joining(" OR ")) + ")";
        }
        // A very large rows value returns every match in one page, and fl limits the payload to
        // the fields the sum needs.
        String query = "select?wt=json&rows=10000000&fl=id,commstarttime,commendtime&q="
                + URLEncoder.encode(q, StandardCharsets.UTF_8);
        HttpResponse<String> response = HTTP.send(HttpRequest.newBuilder(URI.create(SOLR + query))
                .timeout(Duration.ofSeconds(60)).GET().build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        JSONArray docs = new JSONObject(response.body()).getJSONObject("response").getJSONArray("docs");
        // Milliseconds are summed and divided once, so fractions are not lost per call: two 1.5 s
        // calls give 3, not 2.
        long millis = 0;
        for (int i = 0; i < docs.length(); i++) {
            JSONObject doc = docs.getJSONObject(i);
            millis += Instant.parse(doc.getString("commendtime")).toEpochMilli()
                    - Instant.parse(doc.getString("commstarttime")).toEpochMilli();
        }
        return millis / 1000;
    }

    /**
     * The id "comm_" + id is the form voiceSeconds excludes; commtype repeats the channel.
     */
    private static JSONObject comm(long id, String channel, LocalDateTime start, int seconds) {
        // Times are written as the service reads them: local time with a literal Z.
        return new JSONObject().put("id", "comm_" + id).put("doctype", "comm").put("commid", Long.toString(id))
                .put("commchannel", channel).put("commtype", channel)
                .put("commstarttime", start.format(SOLR_TIME))
                .put("commendtime", start.plusSeconds(seconds).format(SOLR_TIME));
    }

    /**
     * employee_id and first name are derived from the id, so each seeded party gets distinct
     * values.
     */
    private static void insertParty(Connection c, long partyId, String status) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO party_master (party_id, employee_id, "
                + "party_first_name, party_last_name, party_status) VALUES (?, ?, ?, ?, ?)")) {
            ps.setLong(1, partyId);
            ps.setString(2, "S" + partyId);
            ps.setString(3, "Slm" + partyId);
            ps.setString(4, "Test");
            ps.setString(5, status);
            ps.executeUpdate();
        }
    }

    private static void insertComplaint(Connection c, long partyId, LocalDateTime when) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO complaint (party_id, date_time, description) VALUES (?, ?, ?)")) {
            ps.setLong(1, partyId);
            // setObject with a LocalDateTime stores the local time without zone conversion.
            ps.setObject(2, when);
            ps.setString(3, "seeded by " + SLMTagGeneratorTest.class.getSimpleName());
            ps.executeUpdate();
        }
    }

    /**
     * Current milliseconds × 1000 plus 0–999 from nanoTime: a clock of 1,000 ms gives between
     * 1,000,000 and 1,000,999.
     */
    private static long freshId() {
        return System.currentTimeMillis() * 1000 + (System.nanoTime() / 1000) % 1000;
    }

    private static String placeholders(List<Long> ids) {
        // NOT IN () is not SQL; an id no party has stands in for an empty list.
        List<Long> values = ids.isEmpty() ? Collections.singletonList(-1L) : ids;
        // Returns "?, ?, ?" for three ids and "?" for an empty list, which must match how bind
        // fills the same positions.
        return String.join(", ", Collections.nCopies(values.size(), "?"));
    }

    private static void bind(PreparedStatement ps, int first, List<Long> ids) throws SQLException {
        // Mirrors placeholders: an empty list binds -1 at position first, so the count of '?' and
        // the count of bound values always agree.
        List<Long> values = ids.isEmpty() ? Collections.singletonList(-1L) : new ArrayList<>(ids);
        for (int i = 0; i < values.size(); i++) {
            ps.setLong(first + i, values.get(i));
        }
    }

    private static long single(PreparedStatement ps) throws SQLException {
        try (ResultSet rs = ps.executeQuery()) {
            // A COUNT query always returns one row, so the result of next() is not checked.
            rs.next();
            return rs.getLong(1);
        }
    }

    private static Connection db() throws SQLException {
        // Each call opens a new connection; callers close it with try-with-resources.
        return DriverManager.getConnection(DB_URL);
    }
}
