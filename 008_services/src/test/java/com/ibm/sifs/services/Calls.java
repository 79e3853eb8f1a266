package com.ibm.sifs.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Calls for the tests: the war started by the build (http://127.0.0.1:9081/SIFSServices), the
 * stand-in risk-model service, Solr core sifs, and MariaDB database sifs. The database is not
 * reset between runs, so every test makes its rows with fresh ids. The war's calls carry a token
 * (TOKEN, minted with the war's secret) unless a test gives its own headers.
 */
final class Calls {

    static final String BASE = "http://127.0.0.1:9081/SIFSServices";
    static final String RMS = "http://127.0.0.1:9090/RMSModelServices";
    static final String SOLR = "http://127.0.0.1:8983/solr/sifs/";
    /** The case-server stand-in's admin look-up of one case; append the case id. */
    static final String CASES = "http://127.0.0.1:9090/cases/admin/case?id=";
    static final String TOKEN = new FciJwt("dashboard-test", "admin").getToken();

    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static final AtomicLong NEXT_ID = new AtomicLong(System.currentTimeMillis() * 1000);

    private Calls() {
    }

    /** Status and body of a reply. */
    static final class Reply {
        final int status;
        final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }

        JSONObject json() {
            return new JSONObject(body);
        }

        JSONArray array() {
            return new JSONArray(body);
        }

        /** The message of a ServiceResponse body, parsed when it holds JSON itself. */
        JSONObject message() {
            return new JSONObject(json().getString("message"));
        }

        @Override
        public String toString() {
            return status + " " + body;
        }
    }

    static Reply send(String method, String url, Object body, String... headers) {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
        for (int i = 0; i + 1 < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        if (body != null) {
            request.header("Content-Type", "application/json");
        }
        request.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(body.toString()));
        try {
            HttpResponse<String> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
            return new Reply(response.statusCode(), response.body());
        } catch (Exception e) {
            throw new IllegalStateException(method + " " + url + ": " + e, e);
        }
    }

    static Reply get(String path, String... headers) {
        return send("GET", BASE + path, null, headers.length > 0 ? headers : new String[] {"x-access-token", TOKEN});
    }

    static Reply post(String path, Object body) {
        return send("POST", BASE + path, body, "x-access-token", TOKEN);
    }

    static Reply put(String path, Object body) {
        return send("PUT", BASE + path, body, "x-access-token", TOKEN);
    }

    static Reply delete(String path, Object body) {
        return send("DELETE", BASE + path, body, "x-access-token", TOKEN);
    }

    /** A reply that must be 200, as JSON. */
    static JSONObject ok(Reply reply) {
        assertEquals(200, reply.status, reply.toString());
        return reply.json();
    }

    /** Stores records in the stand-in risk-model service (admin path riskindicator, lexicon, riskmodel). */
    static void rms(String kind, Object records) {
        Reply reply = send("POST", RMS + "/admin/" + kind, records);
        assertEquals(200, reply.status, reply.toString());
    }

    /** The GETs that reached the stand-in risk-model service, oldest first. */
    static JSONArray rmsCalls() {
        return send("GET", RMS + "/admin/calls", null).json().getJSONArray("records");
    }

    /** The stored documents Solr finds for a query. */
    static JSONArray solr(String query) {
        Reply reply = send("GET", SOLR + "select?wt=json&rows=100&q=" + encode(query), null);
        assertEquals(200, reply.status, reply.toString());
        return reply.json().getJSONObject("response").getJSONArray("docs");
    }

    static JSONObject solrDoc(String id) {
        JSONArray docs = solr("id:\"" + id + "\"");
        assertEquals(1, docs.length(), "Solr document " + id);
        return docs.getJSONObject(0);
    }

    static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    static Connection db() throws SQLException {
        return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/sifs?user=root");
    }

    static int sql(String statement, Object... params) {
        try (Connection c = db(); PreparedStatement ps = c.prepareStatement(statement)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(statement + ": " + e, e);
        }
    }

    /** The first column of the first row, or null. */
    static Object one(String query, Object... params) {
        try (Connection c = db(); PreparedStatement ps = c.prepareStatement(query)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(query + ": " + e, e);
        }
    }

    static long count(String query, Object... params) {
        return ((Number) one(query, params)).longValue();
    }

    /** A fresh id that fits an int (party ids and risk-model ids are read as int). */
    static int freshInt() {
        return 1_000_000_000 + ThreadLocalRandom.current().nextInt(1_000_000_000);
    }

    /** A fresh id for alerts and communications: the start time in microseconds, counted on. */
    static long freshLong() {
        return NEXT_ID.incrementAndGet();
    }

    /**
     * A party with an e-mail and a phone contact point: employee id E&lt;id&gt;, trader id
     * T&lt;id&gt;, last name = the given one plus the id, so names are unique too.
     */
    static int party(String first, String last, Integer supervisor, long jobRole, double riskRating) {
        int id = freshInt();
        sql("INSERT INTO party_master (party_id, employee_id, trader_id, party_first_name, party_last_name, party_position,"
                + " party_division, supervisor_party_id, party_status, party_job_role_id, street, city, state, country, zip,"
                + " desk_no, risk_rating, role_start_date) VALUES (?, ?, ?, ?, ?, 'Desk head', 'FX', ?, 'active', ?,"
                + " '1 Main St', 'New York', 'NY', 'US', '10001', 12, ?, '2015-06-01')",
                id, "E" + id, "T" + id, first, last + id, supervisor, jobRole, riskRating);
        sql("INSERT INTO party_contact_point (party_id, comm_type_id, primary_contact_point) VALUES (?, 1, ?)", id, email(id));
        sql("INSERT INTO party_contact_point (party_id, comm_type_id, primary_contact_point) VALUES (?, 3, ?)", id, phone(id));
        return id;
    }

    static String email(int partyId) {
        return "p" + partyId + "@bank.test";
    }

    static String phone(int partyId) {
        return "+1" + partyId;
    }

    static String name(int partyId) {
        return (String) one("SELECT CONCAT_WS(' ', party_first_name, party_last_name) FROM party_master WHERE party_id = ?", partyId);
    }

    static JSONArray array(Object... values) {
        JSONArray array = new JSONArray();
        for (Object value : values) {
            array.put(value);
        }
        return array;
    }

    /**
     * A createComm body: an e-mail from the initiator to the participant on the given start time
     * (yyyy-MM-dd HH:mm:ss), with features given as name and value object pairs.
     */
    static JSONObject comm(String commId, int initiator, int participant, String start, Object... features) {
        JSONObject comm = new JSONObject();
        comm.put("commid", commId);
        comm.put("commtype", "E-MAIL");
        comm.put("commchannel", "email");
        comm.put("sourcereferenceid", "gcid-" + commId);
        comm.put("commstarttime", start);
        comm.put("commsubject", "Subject of " + commId);
        comm.put("commtext", "Text of " + commId);
        comm.put("comminitiatorid", String.valueOf(initiator));
        comm.put("comminitiatorname", name(initiator));
        comm.put("comminitiatorcontact", email(initiator));
        comm.put("commparticipantsid", array(String.valueOf(participant)));
        comm.put("commparticipantsname", array(name(participant)));
        comm.put("commparticipantscontact", array(email(participant)));
        JSONArray featureArray = new JSONArray();
        for (int i = 0; i + 1 < features.length; i += 2) {
            featureArray.put(new JSONObject().put("name", features[i]).put("value", features[i + 1].toString()));
        }
        comm.put("features", featureArray);
        return comm;
    }

    /** The entity of type people that stands for a party, as the party loads keep them. */
    static void peopleEntity(int partyId) {
        sql("INSERT INTO comm_entities (entity_reference_id, entity_type_id, entity_name) VALUES (?, 1, ?)", partyId, name(partyId));
    }

    /** The element of an array of objects whose key holds the value, or null. */
    static JSONObject find(JSONArray array, String key, Object value) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject element = array.getJSONObject(i);
            if (element.has(key) && String.valueOf(element.get(key)).equals(String.valueOf(value))) {
                return element;
            }
        }
        return null;
    }

    /** The values of one key over an array of objects, as strings. */
    static List<String> values(JSONArray array, String key) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            values.add(String.valueOf(array.getJSONObject(i).opt(key)));
        }
        return values;
    }

    /** The elements of an array as strings. */
    static List<String> strings(JSONArray array) {
        List<String> values = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            values.add(String.valueOf(array.get(i)));
        }
        return values;
    }
}
