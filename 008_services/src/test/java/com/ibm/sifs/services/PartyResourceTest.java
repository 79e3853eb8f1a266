/*
 * Builds one supervisor and one trader, then feeds the trader's data in from several sources: a
 * risk indicator in the risk-model service, behaviour and profile rows written straight into the
 * database, communications in Solr, and an evidence and two alerts sent through the alert service,
 * one of which is then closed. Each party endpoint is then read and checked against those inputs,
 * including date-range filters and look-ups of unknown ids. The private alert helper creates one
 * new alert with the trader as primary party.
 */
package com.ibm.sifs.services;

import static com.ibm.sifs.services.Calls.array;
import static com.ibm.sifs.services.Calls.email;
import static com.ibm.sifs.services.Calls.find;
import static com.ibm.sifs.services.Calls.freshInt;
import static com.ibm.sifs.services.Calls.freshLong;
import static com.ibm.sifs.services.Calls.get;
import static com.ibm.sifs.services.Calls.name;
import static com.ibm.sifs.services.Calls.ok;
import static com.ibm.sifs.services.Calls.party;
import static com.ibm.sifs.services.Calls.phone;
import static com.ibm.sifs.services.Calls.post;
import static com.ibm.sifs.services.Calls.put;
import static com.ibm.sifs.services.Calls.rms;
import static com.ibm.sifs.services.Calls.sql;
import static com.ibm.sifs.services.Calls.values;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** /surveillanceui/v1/party: a party's evidences, behaviour, anomalies, alerts, profile and look-ups. */
class PartyResourceTest {

    /**
     * Root path joined with each party endpoint below.
     */
    private static final String PARTY = "/surveillanceui/v1/party";

    @Test
    void partyViewsShowItsDataFromTheDatabaseSolrAndTheRiskModelService() {
        int supervisor = party("Sue", "Boss", null, 2, 0.1);
        // The supervisor is created first so that its id can be given as the trader's supervisor.
        int trader = party("Tim", "Dealer", supervisor, 1, 0.9);
        // A fresh id for the risk indicator, whose name "Odd hours <id>" is checked in the anomaly
        // reply.
        int ri = freshInt();
        rms("riskindicator", new JSONObject().put("id", ri).put("lookupcode", "RD" + ri).put("name", "Odd hours " + ri)
                .put("usecase", "Comm").put("category", "Behavior"));
        // Two days of behaviour for the trader; the reply for 2017-05-02 shows anger 0.75 and
        // sentiment score 0.7 from the second row.
        sql("INSERT INTO party_behavior_profile VALUES (?, '2017-05-01', 0.5, 0.1, 0.2, 0.3, 0.4, 0.6, 2),"
                + " (?, '2017-05-02', 0.75, 0.1, 0.2, 0.3, 0.4, 0.7, 1)", trader, trader);
        // One anomaly row for the fresh risk indicator; the anomaly reply reports score 0.5 and
        // volume 3 from it.
        sql("INSERT INTO party_profile VALUES (?, '2017-05-01', ?, 0.1, 0.2, 0.5, 3)", trader, ri);
        // The trader's communications, two on the first day and one on the second, in Solr.
        for (String start : List.of("2017-05-01T09:00:00Z", "2017-05-01T17:30:00Z", "2017-05-02T10:15:00Z")) {
            String commId = "c" + freshLong();
            ok(post("/surveillanceui/v1/index/update", new JSONObject().put("add", new JSONObject().put("doc", new JSONObject()
                    .put("id", "comm_" + commId).put("doctype", "comm").put("commid", commId)
                    .put("comminitiatorid", "" + trader).put("commstarttime", start)))));
        }
        String commId = "c" + freshLong();
        JSONObject mail = new JSONObject().put("type", "E-mail").put("riskscore", 0.8).put("description", "odd hours mail " + commId)
                .put("riskindicatorid", ri).put("timestamp", "05/01/2017 23:10:00").put("commid", commId)
                .put("involvedparties", array(new JSONObject().put("partyid", trader)));
        // The evidence ties the trader to the risk indicator on 2017-05-01, which the
        // emotionEvidence query below selects by party, risk and date.
        ok(post("/alertservice/v1/alert/createEvidence", new JSONObject().put("alert", new JSONObject().put("evidences", array(mail)))));
        long closed = alert(trader, supervisor);
        long open = alert(trader, supervisor);
        // Closing one alert leaves the other "New", so each status counts 1 in the summary.
        ok(put("/alertservice/v1/alert/" + closed + "?status=Closed", null));

        JSONArray evidences = ok(get(PARTY + "/emotionEvidence?partyid=" + trader + "&riskid=" + ri + "&date=2017-05-01"))
                .getJSONArray("evidences");
        assertEquals(List.of(commId), values(evidences, "communicationId"));
        assertEquals(List.of("odd hours mail " + commId), values(evidences, "description"));

        JSONArray behaviour = ok(get(PARTY + "/" + trader + "/behaviourProfile")).getJSONArray("behaviorprofile");
        assertEquals(2, behaviour.length());
        assertEquals(2, find(behaviour, "date", "05/01/2017").getInt("totalcommunications"));
        assertEquals(1, find(behaviour, "date", "05/02/2017").getInt("totalcommunications"));
        assertEquals(0.75, find(behaviour, "date", "05/02/2017").getJSONObject("emotions").getDouble("anger"));
        assertEquals(0.7, find(behaviour, "date", "05/02/2017").getJSONObject("sentiment").getDouble("score"));
        // A range whose start and end are the same day returns only that day's row.
        behaviour = ok(get(PARTY + "/" + trader + "/behaviourProfile?startDate=2017-05-02&endDate=2017-05-02")).getJSONArray("behaviorprofile");
        assertEquals(List.of("05/02/2017"), values(behaviour, "date"));
        assertEquals(1, behaviour.getJSONObject(0).getInt("totalcommunications"));

        JSONArray anomalies = ok(get(PARTY + "/" + trader + "/anomaly")).getJSONArray("commanomalies");
        JSONObject anomaly = find(anomalies, "date", "05/01/2017").getJSONArray("anomalies").getJSONObject(0);
        assertEquals("Odd hours " + ri, anomaly.getString("name"));
        assertEquals(0.5, anomaly.getDouble("score"));
        assertEquals(3, anomaly.getInt("volume"));
        // A range after every stored row returns an empty list.
        assertEquals(0, ok(get(PARTY + "/" + trader + "/anomaly?startDate=2017-06-01&endDate=2017-06-30"))
                .getJSONArray("commanomalies").length());

        JSONObject summary = ok(get(PARTY + "/" + trader + "/summary")).getJSONObject("party");
        assertEquals(name(trader), summary.getString("partyname"));
        assertEquals(1, find(summary.getJSONArray("alertsummary"), "status", "Closed").getInt("count"));
        assertEquals(1, find(summary.getJSONArray("alertsummary"), "status", "New").getInt("count"));
        // Both alerts appear in the history whatever their status; the ids come back as strings,
        // compared here as sets.
        assertEquals(new TreeSet<>(List.of("" + closed, "" + open)), new TreeSet<>(values(summary.getJSONArray("alerthistory"), "alertid")));

        JSONObject top = find(ok(get(PARTY + "/topParties")).getJSONArray("parties"), "partyid", trader);
        assertEquals(email(trader), top.getString("email"));
        assertEquals(phone(trader), top.getString("phone"));
        // The open alert counts as active and the closed one as a past violation.
        assertEquals(1, top.getInt("activealerts"));
        assertEquals(1, top.getInt("pastviolations"));

        JSONObject profile = ok(get(PARTY + "/" + trader + "/profile")).getJSONObject("partyprofile");
        assertEquals("Tim", profile.getString("firstname"));
        assertEquals(1, profile.getInt("activealerts"));
        assertEquals(1, profile.getInt("pastviolations"));
        assertEquals(email(trader), profile.getJSONObject("personalinfo").getString("email"));
        assertEquals("Trader", profile.getJSONObject("personalinfo").getString("role"));
        assertEquals(name(supervisor), profile.getJSONObject("supervisor").getString("name"));
        assertEquals(phone(supervisor), profile.getJSONObject("supervisor").getString("phone"));
        // An unknown party gets an empty object, not an error.
        assertEquals("{}", ok(get(PARTY + "/" + freshInt() + "/profile")).getJSONObject("partyprofile").toString());

        // Looks a party up by "E" followed by its id.
        assertEquals(trader, ok(get(PARTY + "/E" + trader)).getInt("partyid"));
        // Searches by contact point, here the trader's email address.
        JSONObject byContact = ok(get(PARTY + "/search/contactpoint/" + email(trader)));
        assertEquals(trader, byContact.getInt("partyid"));
        assertEquals(name(trader), byContact.getString("partyname"));
        assertEquals("FX", byContact.getString("partydivision"));
        // An unknown contact point gives an object with no keys.
        assertEquals(Set.of(), ok(get(PARTY + "/search/contactpoint/nobody" + freshLong())).keySet());
    }

    /** A new alert on the trader (primary) and the supervisor. */
    private static long alert(int trader, int supervisor) {
        // A fresh alert id, so alerts from earlier runs don't affect the status counts.
        long alertId = freshLong();
        JSONObject alert = new JSONObject().put("alertid", alertId).put("modelid", 1).put("type", "spoofing").put("source", "SIFS")
                .put("alertscore", 0.5).put("timestamp", "05/01/2017 12:00:00").put("startdate", "05/01/2017")
                .put("enddate", "05/01/2017").put("evidences", new JSONArray())
                .put("involvedparties", array(new JSONObject().put("partyid", trader).put("role", "primary"),
                        new JSONObject().put("partyid", supervisor)));
        ok(post("/alertservice/v1/alert/createAlert", new JSONObject().put("alert", alert)));
        return alertId;
    }
}
