package com.ibm.sifs.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * GET /data/commevidence/{commId} through the war (MODE not DEMO): global id and start time from
 * comm_mapping in MariaDB, the text from the archive of the stand-in server (HTTPS, Digest
 * authentication, trust store), for an e-mail the disclaimer split off by the disclaimer service.
 * Then how the archive's reply is read.
 */
class CommEvidenceTest {

    private static final String RUN = UUID.randomUUID().toString().substring(0, 8);
    private static final List<String> COMM_IDS = new ArrayList<>();

    @BeforeAll
    static void standInServerHasTheArchive() throws Exception {
        HttpResponse<String> status = WarClient.send("GET", WarClient.STUBS + "/stubs/status", null, null);
        JSONArray services = new JSONObject(status.body()).getJSONArray("services");
        assertTrue(services.toList().contains("/archive") && services.toList().contains("/disclaimer"),
                "the stand-in server runs without the archive or the disclaimer service; restart it (stubs/server/stop.sh, start.sh)");
    }

    @AfterAll
    static void removeMappings() throws Exception {
        try (Connection con = WarClient.db();
                PreparedStatement ps = con.prepareStatement("DELETE FROM comm_mapping WHERE communication_id = ?")) {
            for (String id : COMM_IDS) {
                ps.setString(1, id);
                ps.executeUpdate();
            }
        }
    }

    @Test
    void emailTextComesFromTheArchiveWithoutItsDisclaimer() throws Exception {
        String commId = mapping("E-MAIL", "G-MAIL-" + RUN, "2024-06-01 10:15:30.250");
        archive(new JSONObject().put("gcid", "G-MAIL-" + RUN).put("startTime", "2024-06-01 10:15:30.250")
                .put("type", "email").put("subject", "Quarterly numbers").put("from", "alice@bank.example")
                .put("to", new JSONArray().put("bob@bank.example"))
                .put("body", "Bob,\n\nBuy 100 XYZ before the call.\n\nAlice\n\n-----\nDISCLAIMER: This e-mail is confidential and intended only for its addressee.")
                .put("html", "<p>Bob,</p><p>Buy 100 XYZ before the call.</p>"));

        HttpResponse<String> response = WarClient.get("/data/commevidence/" + commId);
        assertEquals(200, response.statusCode(), response.body());
        JSONObject text = new JSONObject(response.body());
        assertEquals("Quarterly numbers", text.getString("subject"));
        // The plain-text body event is read, not the HTML one.
        assertEquals("Bob,\n\nBuy 100 XYZ before the call.\n\nAlice", text.getString("body"));
        assertEquals("DISCLAIMER: This e-mail is confidential and intended only for its addressee.", text.getString("disclaimer"));
    }

    @Test
    void chatTextComesFromTheArchive() throws Exception {
        String commId = mapping("CHAT", "G-CHAT-" + RUN, "2024-06-01 11:00:00");
        archive(new JSONObject().put("gcid", "G-CHAT-" + RUN).put("startTime", 1717239600000L).put("type", "chat")
                .put("messages", new JSONArray()
                        .put(new JSONObject().put("from", "alice").put("text", "Hi Bob. "))
                        .put(new JSONObject().put("from", "bob").put("text", "numbers.xlsx").put("type", "FileTransfer")
                                .put("contentType", "application/vnd.ms-excel"))
                        .put(new JSONObject().put("from", "bob").put("text", "Got it."))));

        HttpResponse<String> response = WarClient.get("/data/commevidence/" + commId);
        assertEquals(200, response.statusCode(), response.body());
        JSONObject text = new JSONObject(response.body());
        assertEquals("", text.getString("subject"));
        // Only plain-text Message events, each as "<display name>:<content>", one after the other.
        assertEquals("alice:Hi Bob. bob:Got it.", text.getString("body"));
        assertTrue(!text.has("disclaimer"), "a chat goes to no disclaimer service");
    }

    @Test
    void emailWithoutDisclaimerKeepsItsWholeBody() throws Exception {
        String commId = mapping("E-MAIL", "G-PLAIN-" + RUN, "2024-06-02 08:00:00.5");
        archive(new JSONObject().put("gcid", "G-PLAIN-" + RUN).put("startTime", "2024-06-02 08:00:00.500")
                .put("type", "email").put("subject", "Lunch").put("body", "Lunch at noon?"));

        HttpResponse<String> response = WarClient.get("/data/commevidence/" + commId);
        assertEquals(200, response.statusCode(), response.body());
        JSONObject text = new JSONObject(response.body());
        assertEquals("Lunch", text.getString("subject"));
        assertEquals("Lunch at noon?", text.getString("body"));
        assertEquals("", text.getString("disclaimer"));
    }

    @Test
    void unknownCommunicationIsNotFound() throws Exception {
        assertEquals(404, WarClient.get("/data/commevidence/no-such-comm-" + RUN).statusCode());
    }

    @Test
    void archiveWithoutThatStartTimeIsNotFound() throws Exception {
        // The archive keeps the gcid at another time only: the archive answers 404, so does the war.
        String commId = mapping("E-MAIL", "G-TIME-" + RUN, "2024-06-03 09:00:00");
        archive(new JSONObject().put("gcid", "G-TIME-" + RUN).put("startTime", "2024-06-03 09:00:01")
                .put("type", "email").put("subject", "Later").put("body", "text"));
        assertEquals(404, WarClient.get("/data/commevidence/" + commId).statusCode());
    }

    /** A comm_mapping row as 008's createComm writes it; the start time is stored as given (UTC). */
    private static String mapping(String commType, String gcid, String startTime) throws Exception {
        String commId = "t007-" + commType.toLowerCase() + "-" + gcid;
        try (Connection con = WarClient.db();
                PreparedStatement ps = con.prepareStatement("INSERT INTO comm_mapping (communication_id, comm_type_id, "
                        + "source_reference_id, comm_date_time) SELECT ?, comm_type_id, ?, ? FROM comm_type_master WHERE comm_type = ?")) {
            ps.setString(1, commId);
            ps.setString(2, gcid);
            ps.setString(3, startTime);
            ps.setString(4, commType);
            assertEquals(1, ps.executeUpdate());
        }
        COMM_IDS.add(commId);
        return commId;
    }

    private static void archive(JSONObject communication) throws Exception {
        HttpResponse<String> response = WarClient.send("POST", WarClient.STUBS + "/archive/admin/communication",
                "application/json", communication.toString());
        assertEquals(200, response.statusCode(), response.body());
    }
}
