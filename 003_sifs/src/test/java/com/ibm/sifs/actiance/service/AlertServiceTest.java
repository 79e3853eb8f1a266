/*
 * Checks how AlertService.prepareAlertCaseMessage turns an alert, wrapped under the key "alert",
 * into case JSON, and that AlertService.publishAlert and ActianceCaseManagerImpl.registerCase
 * reach a case server. Each test starts from the alert() fixture, changes one field, builds the
 * case and reads fields back from the parsed result. The last test also needs a case server
 * listening on local port 9090, and it calls the static AlertServiceConfig setters before
 * publishing.
 */
package com.ibm.sifs.actiance.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.sifs.cm.actiance.ActianceCaseManagerImpl;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The case JSON built from an alert (AlertService.prepareAlertCaseMessage). */
class AlertServiceTest {

    /**
     * The fixture has a PRIMARY party with an id and an email, and a participant with neither. The
     * ticker has an empty item between commas. The evidences hold a repeated commid, one entry
     * without a commid, and a second commid, so that deduplication and skipping can both be
     * checked.
     */
    private static JSONObject alert() {
        return new JSONObject().put("alertid", 42).put("timestamp", "04/09/2017 12:00:00").put("alerturl", "http://ui/alerts/42")
                .put("type", "spoofing").put("sourcedescription", "Analytics").put("ticker", "AAA,,BBB")
                .put("involvedparties", new JSONArray()
                        .put(new JSONObject().put("role", "PRIMARY").put("partyname", "Ann Lee").put("partyid", 7).put("email", "ann@x"))
                        .put(new JSONObject().put("role", "participant").put("partyname", "Bob Roe")))
                .put("evidences", new JSONArray()
                        .put(new JSONObject().put("commid", "c1").put("referenceid", "g1").put("timestamp", 1000L))
                        .put(new JSONObject().put("commid", "c1").put("referenceid", "g2").put("timestamp", 2000L))
                        .put(new JSONObject().put("evidenceid", 9))
                        .put(new JSONObject().put("commid", "c2").put("referenceid", "g3").put("timestamp", 3000L)));
    }

    @Test
    void caseCarriesTheAlertItsPartiesAndOneCommunicationPerCommId() {
        JSONObject built = new JSONObject(AlertService.prepareAlertCaseMessage(new JSONObject().put("alert", alert())));
        assertEquals(42, built.getInt("id"));
        assertEquals("spoofing", built.getString("subject"));
        assertEquals("Analytics", built.getString("source"));
        JSONObject event = built.getJSONObject("policy-event");
        // 04/09/2017 12:00:00 is read as month/day/year at UTC: 98 days into 2017 plus 12 hours
        // gives 1491739200 seconds, hence 1491739200000 ms.
        assertEquals(1491739200000L, event.getLong("timestamp"));
        assertEquals("http://ui/alerts/42", event.getString("foreign-url"));
        // The empty item of "AAA,,BBB" yields no Ticker, and Main Trader comes from the PRIMARY
        // party; order matters because pairs keeps the array order.
        assertEquals(List.of("Asset Type=Equities", "Ticker=AAA", "Ticker=BBB", "Main Trader=Ann Lee"), pairs(event.getJSONArray("attributes")));
        // Only the first evidence per commid is kept (g1, not g2), and the evidence without a
        // commid is dropped. Each kept one carries its referenceid as gcid and its timestamp.
        assertEquals("[{\"gcid\":\"g1\",\"timestamp\":1000},{\"gcid\":\"g3\",\"timestamp\":3000}]",
                built.getJSONArray("communications").toString());
        JSONObject ann = built.getJSONArray("participants").getJSONObject(0);
        JSONObject bob = built.getJSONArray("participants").getJSONObject(1);
        // Participants are numbered from 1 in party order, the PRIMARY role becomes initiator and
        // the email becomes user-id; Bob has no email, so he gets no user-id.
        assertEquals(List.of("Participant_1", "initiator", "ann@x"), List.of(ann.get("participant-id"), ann.get("role"), ann.get("user-id")));
        assertEquals(List.of("Participant_2", "participant"), List.of(bob.get("participant-id"), bob.get("role")));
        assertFalse(bob.has("user-id"));
    }

    @Test
    void aCaseThatCannotBeBuiltIsNullAndNotRegistered() {
        // A timestamp not in month/day/year form, or an evidence missing its referenceid, makes
        // the builder return null rather than a partial case.
        assertNull(AlertService.prepareAlertCaseMessage(new JSONObject().put("alert", alert().put("timestamp", "2017-04-09 12:00"))));
        JSONObject noReference = alert();
        noReference.getJSONArray("evidences").getJSONObject(0).remove("referenceid");
        assertNull(AlertService.prepareAlertCaseMessage(new JSONObject().put("alert", noReference)));
        // Port 1 on the loopback address is expected to refuse the connection, so registerCase,
        // given an alert whose alerturl is null, must throw.
        Properties unreachable = new Properties();
        unreachable.setProperty(ActianceCaseManagerImpl.KEY_CASEMANAGER_URL, "http://127.0.0.1:1/cases");
        assertThrows(Exception.class, () -> new ActianceCaseManagerImpl()
                .registerCase(new JSONObject().put("alert", alert().put("alerturl", JSONObject.NULL)).toString(), unreachable));
    }

    @Test
    void aPartyWithAnIdButNoEmailIsStillAParticipant() {
        JSONObject alert = alert();
        // Only an id is added; with still no email, Bob keeps his display name and role but gets
        // no user-id.
        alert.getJSONArray("involvedparties").getJSONObject(1).put("partyid", 8);
        JSONObject bob = new JSONObject(AlertService.prepareAlertCaseMessage(new JSONObject().put("alert", alert)))
                .getJSONArray("participants").getJSONObject(1);
        assertEquals(List.of("Bob Roe", "participant"), List.of(bob.get("display-name"), bob.get("role")));
        assertFalse(bob.has("user-id"));
    }

    @Test
    void aCaseIsPostedAsUtf8() throws Exception {
        // Needs a case server on local port 9090 that keeps posted cases and returns them by id on
        // its admin path.
        AlertServiceConfig.setSERVICE_URL("http://127.0.0.1:9090/cases/case");
        AlertServiceConfig.setSERVICE_AUTH_USER_NAME("case-writer");
        AlertServiceConfig.setSERVICE_AUTH_PASSWORD("case-secret");
        // A nanoTime id keeps this case apart from cases the server kept from earlier runs.
        JSONObject alert = alert().put("alertid", System.nanoTime());
        // The name mixes Latin-1, Latin Extended and CJK characters; reading it back unchanged
        // shows the body went out as UTF-8.
        alert.getJSONArray("involvedparties").getJSONObject(0).put("partyname", "Zo\u00eb \u014cta \u674e");
        assertTrue(AlertService.publishAlert(null, AlertService.prepareAlertCaseMessage(new JSONObject().put("alert", alert))));
        String kept = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:9090/cases/admin/case?id="
                + alert.get("alertid"))).build(), HttpResponse.BodyHandlers.ofString()).body();
        assertEquals("Zo\u00eb \u014cta \u674e", new JSONObject(kept).getJSONArray("participants").getJSONObject(0).getString("display-name"));
    }

    /**
     * Flattens the attributes into name=value strings in array order, so the assertion checks
     * order as well as content.
     */
    private static List<String> pairs(JSONArray attributes) {
        List<String> pairs = new ArrayList<>();
        for (int i = 0; i < attributes.length(); i++) {
            pairs.add(attributes.getJSONObject(i).getString("name") + "=" + attributes.getJSONObject(i).getString("value"));
        }
        return pairs;
    }
}
