package com.ibm.sifs.cm.fci.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The assessment XML built from an alert, as the stand-in case-management server
 * (https://127.0.0.1:9443/casemanagement) receives and reads it back through its admin path.
 */
class FCICaseManagerImplTest {

    /**
     * Admin path that returns the server's whole state as JSON, with its "calls" and
     * "assessments".
     */
    private static final String STATE = "http://127.0.0.1:9090/casemanagement/admin/state";

    /**
     * The keys, including "fci_passsword", are used exactly as spelled here. Only the password
     * varies, so the refused-token test can pass a value the token endpoint rejects.
     */
    private static Properties settings(String password) {
        Properties properties = new Properties();
        properties.setProperty("fci_security_auth_url", "https://127.0.0.1:9443/casemanagement/auth/token");
        properties.setProperty("fci_user", "case-admin");
        properties.setProperty("fci_passsword", password);
        properties.setProperty("fci_host", "127.0.0.1");
        properties.setProperty("fci_port", "9443");
        properties.setProperty("fci_assessment_message_uri", "/casemanagement/assessments");
        properties.setProperty("fci_system_reference", "SYS");
        properties.setProperty("fci_context", "ctx");
        return properties;
    }

    /**
     * Email and phone derive from the id: party(7, ...) gives "7@x" and "+7". A null role removes
     * the key, as JSONObject.put does with null, so Bob has no role.
     */
    private static JSONObject party(long id, String name, String role) {
        return new JSONObject().put("partyid", id).put("partyname", name).put("role", role).put("email", id + "@x").put("phone", "+" + id);
    }

    @Test
    void partiesScoreEventAndCaseProperties() throws Exception {
        // A nanoTime id lets assessment() pick this alert out among the assessments the server
        // already holds.
        long alertId = System.nanoTime();
        // The type holds quotes, an ampersand and "]]>", to show the text arrives unchanged in
        // both the reason and the event Name.
        JSONObject alert = new JSONObject().put("alertid", alertId).put("type", "spoof \"A&B\" ]]>").put("timestamp", "04/09/2017 12:00:00")
                .put("alertscore", 0.75).put("sourcedescription", "Analytics").put("ticker", "AAA").put("assetclass", "Equity")
                .put("involvedparties", new JSONArray().put(party(7, "Ann Marie Lee", "Primary")).put(party(8, "Bob", null)));
        assertTrue(new FCICaseManagerImpl().registerCase(new JSONObject().put("alert", alert).toString(), settings("Y2FzZS1hZG1pbi1zZWNyZXQ=")));

        JSONObject kept = assessment(alertId);
        assertEquals("SYS", kept.getString("remoteSystemRef"));
        assertEquals("2017-04-09T12:00:00", kept.getString("startTimeStamp"));
        // The score is scaled by 1000: 0.75 gives "750.0", and in the next test 1 gives "1000.0".
        assertEquals("750.0", kept.getString("score"));
        assertEquals("ctx", kept.getString("context"));
        JSONObject properties = kept.getJSONObject("resultProperties");
        // party_nm is the PRIMARY party's full name, and emp_inv is "1" because parties are
        // present.
        assertEquals("Ann Marie Lee", properties.getString("cf.caseprop.party_nm"));
        assertEquals("1", properties.getString("cf.caseprop.emp_inv"));
        assertEquals(alertId + "-SI", properties.getString("systemKey"));
        assertEquals("spoof \"A&B\" ]]>", new JSONArray(properties.getString("cf.caseprop.reason")).getJSONObject(0)
                .getJSONArray("values").getString(0));
        JSONObject event = kept.getJSONObject("event");
        assertEquals(List.of("" + alertId, "sifs_alert", "spoof \"A&B\" ]]>", "2017-04-09T12:00:00"),
                List.of(event.get("EventReference"), event.get("Type"), event.get("Name"), event.get("ActualStart")));
        // Event properties come in this order; without ticker and assetclass, as in the next test,
        // only event_type remains.
        assertEquals("[event_type, asset_class, ticker]", types(event.getJSONArray("Properties")));
        JSONObject ann = kept.getJSONArray("parties").getJSONObject(0);
        JSONObject bob = kept.getJSONArray("parties").getJSONObject(1);
        // "Ann Marie Lee" is split into first word "Ann" and last word upper-cased "LEE"; a
        // one-word name "Bob" serves as both, giving "Bob" and "BOB".
        assertEquals(List.of("7", "Ann", "LEE", "7@x"), List.of(ann.get("externalRegisteredNumber"), ann.get("firstName"),
                ann.get("lastName"), ann.get("workEmail")));
        assertEquals(List.of("Bob", "BOB"), List.of(bob.get("firstName"), bob.get("lastName")));
    }

    @Test
    void withoutPartiesNoEmployeeIsInvolvedAndAnIntegerScoreIsScaled() throws Exception {
        long alertId = System.nanoTime();
        JSONObject alert = new JSONObject().put("alertid", alertId).put("type", "wash trade").put("timestamp", "12/31/2017 23:59:59")
                .put("alertscore", 1).put("sourcedescription", "Analytics");
        assertTrue(new FCICaseManagerImpl().registerCase(new JSONObject().put("alert", alert).toString(), settings("Y2FzZS1hZG1pbi1zZWNyZXQ=")));
        JSONObject kept = assessment(alertId);
        assertEquals("1000.0", kept.getString("score"));
        // With no involvedparties, emp_inv is "0", party_nm is empty and the parties array is
        // empty.
        assertEquals("0", kept.getJSONObject("resultProperties").getString("cf.caseprop.emp_inv"));
        assertEquals("", kept.getJSONObject("resultProperties").getString("cf.caseprop.party_nm"));
        assertEquals("[event_type]", types(kept.getJSONObject("event").getJSONArray("Properties")));
        assertEquals(0, kept.getJSONArray("parties").length());
    }

    @Test
    void aRefusedTokenRegistersNothing() throws Exception {
        // The calls list also holds calls from earlier tests, so only the calls after this count
        // are compared.
        int before = state().getJSONArray("calls").length();
        // An empty alert still returns false without error, because the token refusal comes first.
        assertFalse(new FCICaseManagerImpl().registerCase("{\"alert\":{}}", settings("d3Jvbmc=")));
        JSONArray calls = state().getJSONArray("calls");
        // Only the token request was made, with no assessment post after it.
        assertEquals("[\"POST /auth/token\"]", new JSONArray(calls.toList().subList(before, calls.length())).toString());
    }

    /**
     * Fetches the admin state afresh on each call, so counts taken before and after a registration
     * differ.
     */
    private static JSONObject state() throws Exception {
        HttpResponse<String> reply = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(STATE)).build(),
                HttpResponse.BodyHandlers.ofString());
        return new JSONObject(reply.body());
    }

    /**
     * Matches on resultProperties.ExternalAlertId as text, and fails the test with the id when
     * none matches.
     */
    private static JSONObject assessment(long alertId) throws Exception {
        JSONArray assessments = state().getJSONArray("assessments");
        for (int i = 0; i < assessments.length(); i++) {
            if (assessments.getJSONObject(i).getJSONObject("resultProperties").optString("ExternalAlertId").equals("" + alertId)) {
                return assessments.getJSONObject(i);
            }
        }
        throw new AssertionError("no assessment of alert " + alertId);
    }

    /**
     * Joins the Type of each property as "[a, b]", the same form List.toString gives.
     */
    private static String types(JSONArray properties) {
        StringBuilder types = new StringBuilder("[");
        for (int i = 0; i < properties.length(); i++) {
            types.append(i > 0 ? ", " : "").append(properties.getJSONObject(i).getString("Type"));
        }
        return types.append("]").toString();
    }
}
