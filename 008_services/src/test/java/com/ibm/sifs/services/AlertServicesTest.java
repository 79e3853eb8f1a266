/*
 * Exercises the alert service over HTTP and checks the effects in SQL rows and in the indexed
 * documents read through solrDoc. Ids come from freshInt and freshLong, so each test works on its
 * own rows. The first test builds one full scenario: parties, a ticker, risk indicators, a model,
 * a feature and a mail. It then creates evidences before the alert that refers to them. Next it
 * reads every view and applies updates. The other tests check that bad evidences, unknown types or
 * refused status changes leave stored data as it was.
 */
package com.ibm.sifs.services;

import static com.ibm.sifs.services.Calls.array;
import static com.ibm.sifs.services.Calls.comm;
import static com.ibm.sifs.services.Calls.count;
import static com.ibm.sifs.services.Calls.find;
import static com.ibm.sifs.services.Calls.freshInt;
import static com.ibm.sifs.services.Calls.freshLong;
import static com.ibm.sifs.services.Calls.get;
import static com.ibm.sifs.services.Calls.name;
import static com.ibm.sifs.services.Calls.ok;
import static com.ibm.sifs.services.Calls.one;
import static com.ibm.sifs.services.Calls.party;
import static com.ibm.sifs.services.Calls.peopleEntity;
import static com.ibm.sifs.services.Calls.post;
import static com.ibm.sifs.services.Calls.put;
import static com.ibm.sifs.services.Calls.rms;
import static com.ibm.sifs.services.Calls.solrDoc;
import static com.ibm.sifs.services.Calls.sql;
import static com.ibm.sifs.services.Calls.strings;
import static com.ibm.sifs.services.Calls.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** /alertservice/v1/alert: evidences, alerts, their views and updates. */
class AlertServicesTest {

    /**
     * Base path shared by every call in this class.
     */
    private static final String ALERT = "/alertservice/v1/alert";

    @Test
    void alertIsBuiltFromEvidencesReadInEveryViewAndUpdated() {
        // The supervisor is created first because the trader's party takes the supervisor's id.
        int supervisor = party("Sam", "Super", null, 2, 0.2);
        int trader = party("Tom", "Trader", supervisor, 1, 0.8);
        // The ticker is registered with asset class Equity, which later appears as assetclass in
        // both the indexed alert and the alert list.
        String ticker = "TK" + freshInt();
        sql("INSERT INTO ticker_master (ticker, asset_class) VALUES (?, 'Equity')", ticker);
        int tradeRi = freshInt();
        int commRi = freshInt();
        int lexicon = freshInt();
        int model = freshInt();
        // Two risk indicators, one for trades and one for communications. The model below uses
        // their ids as strings for its nodes, with an edge from comm to trade. The reasoning view
        // later lists the nodes in that same order.
        rms("riskindicator", array(
                new JSONObject().put("id", tradeRi).put("lookupcode", "RD" + tradeRi).put("name", "Spoof orders " + tradeRi)
                        .put("usecase", "Trade").put("category", "Trade"),
                new JSONObject().put("id", commRi).put("lookupcode", "RD" + commRi).put("name", "Anger " + commRi)
                        .put("usecase", "Comm").put("category", "Behavior")));
        rms("lexicon", new JSONObject().put("entitytypeid", lexicon).put("entitytypename", "Lexicon " + lexicon)
                .put("entitytypecategory", "Category " + lexicon).put("entitycolorcode", "#00ff00"));
        rms("riskmodel", new JSONObject().put("modelid", model).put("lookupcode", "SPOOF" + model).put("name", "Spoofing " + model)
                .put("model", new JSONObject()
                        .put("nodes", array(new JSONObject().put("id", "" + tradeRi), new JSONObject().put("id", "" + commRi)))
                        .put("edges", array(new JSONObject().put("source", "" + commRi).put("target", "" + tradeRi)))));
        // A feature tagged calm and angry, which /alltags must return in that order.
        String feature = "feature" + freshLong();
        sql("INSERT INTO feature_master (feature_name, feature_tags) VALUES (?, ?)", feature,
                new JSONObject().put("feature", feature).put("tags", array("calm", "angry")).toString());

        // A mail of the trader that mentions the supervisor and the ticker.
        String commId = "c" + freshLong();
        peopleEntity(trader);
        JSONObject entities = new JSONObject().put("entities", array(
                new JSONObject().put("name", name(supervisor)).put("type", "people"),
                new JSONObject().put("name", ticker).put("type", "ticker")));
        // The mail mentions the supervisor by name and the ticker. These two entities later become
        // the two "mentions" links of the network view and the "mentioned" text of the comm
        // evidence.
        ok(post("/commservice/v1/createComm", comm(commId, trader, supervisor, "2017-04-09 11:00:00", "entityFeature", entities)));

        // Evidences first: a trade and the mail.
        JSONObject trade = new JSONObject().put("type", "Trade").put("riskscore", 0.7).put("description", "spoof order in " + ticker)
                .put("riskindicatorid", tradeRi).put("timestamp", "04/09/2017 10:00:00").put("tickers", ticker).put("side", "BUY")
                .put("riskModelLookupCode", "SPOOF" + model)
                .put("involvedparties", array(new JSONObject().put("partyid", trader).put("role", "primary")));
        JSONObject mail = new JSONObject().put("type", "E-mail").put("riskscore", 0.5).put("description", "angry mail " + commId)
                .put("riskindicatorid", commRi).put("timestamp", "04/09/2017 11:00:00").put("commid", commId)
                .put("involvedparties", array(new JSONObject().put("partyid", trader)));
        // Both evidences are created in one call. The reply lists their ids in the order sent:
        // index 0 is the trade and index 1 is the mail.
        JSONArray created = post(ALERT + "/createEvidence", alert(new JSONObject().put("evidences", array(trade, mail))))
                .message().getJSONArray("evidences");
        long tradeEvidence = created.getJSONObject(0).getLong("evidenceid");
        long mailEvidence = created.getJSONObject(1).getLong("evidenceid");
        assertEquals("BUY", one("SELECT trade_side FROM risk_evidence WHERE risk_evidence_id = ?", tradeEvidence));
        // The stored lookup code is the model lookup code, a colon, then the indicator id; for
        // model 42 and indicator 17 that is "SPOOF42:17".
        assertEquals("SPOOF" + model + ":" + tradeRi,
                one("SELECT risk_indicator_lookup_code FROM risk_evidence WHERE risk_evidence_id = ?", tradeEvidence));
        assertEquals(ticker, one("SELECT ticker FROM evidence_ticker_rel WHERE risk_evidence_id = ?", tradeEvidence));
        // The mail evidence carries a commid, so its id is added to that communication's indexed
        // document.
        assertEquals(List.of("" + mailEvidence), strings(solrDoc("comm_" + commId).getJSONArray("evidenceids")));

        // Then the alert on them.
        long alertId = freshLong();
        // The trader is marked primary and the supervisor has no role. The alert links both
        // evidences and both indicators with their scores.
        JSONObject alert = new JSONObject().put("alertid", alertId).put("modelid", model).put("type", "spoofing").put("source", "SIFS")
                .put("alertscore", 0.63).put("timestamp", "04/09/2017 12:00:00").put("startdate", "04/09/2017")
                .put("enddate", "04/09/2017").put("ticker", ticker).put("fcicaseid", "CASE-" + alertId).put("alerttyperank", "1")
                .put("involvedparties", array(new JSONObject().put("partyid", trader).put("role", "primary"),
                        new JSONObject().put("partyid", supervisor)))
                .put("evidences", array(new JSONObject().put("evidenceid", tradeEvidence),
                        new JSONObject().put("evidenceid", mailEvidence).put("commid", commId)))
                .put("riskindicators", array(new JSONObject().put("riskindicatorid", tradeRi).put("riskscore", 0.7),
                        new JSONObject().put("riskindicatorid", commRi).put("riskscore", 0.5)));
        assertEquals("Alert Created", ok(post(ALERT + "/createAlert", alert(alert))).getString("message"));
        JSONObject indexed = solrDoc("alert_" + alertId);
        assertEquals("New", indexed.getString("alertstatus"));
        assertEquals("Equity", indexed.getString("assetclass"));
        assertEquals("CASE-" + alertId, indexed.getString("fcicaseid_s"));
        // The indexed trader names follow the order of involvedparties.
        assertEquals(List.of(name(trader), name(supervisor)), strings(indexed.getJSONArray("tradernames")));
        assertEquals(List.of("" + tradeEvidence, "" + mailEvidence), strings(indexed.getJSONArray("evidenceids")));
        // The alert id reaches the comm's document because one of the alert's evidences names this
        // commid.
        assertEquals(List.of("" + alertId), strings(solrDoc("comm_" + commId).getJSONArray("alertid")));

        // The views.
        assertTrue(strings(ok(get(ALERT + "/types")).getJSONArray("alerttypes")).contains("spoofing"));
        JSONObject listed = find(ok(get(ALERT + "/alerts")).getJSONArray("alerts"), "alertid", alertId);
        assertEquals("New", listed.getString("status"));
        assertEquals(ticker, listed.getString("ticker"));
        assertEquals("Equity", listed.getString("assetclass"));

        // The full view returns the dates in MM/dd/yyyy form and includes the reasoning.
        JSONObject details = ok(get(ALERT + "/" + alertId));
        JSONObject shown = details.getJSONObject("alert");
        assertEquals("04/09/2017", shown.getString("startdate"));
        assertEquals(model, shown.getLong("modelid"));
        assertEquals(List.of("" + trader, "" + supervisor), values(shown.getJSONArray("involvedparties"), "partyid"));
        assertEquals(List.of(name(trader), name(supervisor)), values(shown.getJSONArray("involvedparties"), "partyname"));
        assertEquals(List.of("Trade", "E-mail"), values(shown.getJSONArray("evidences"), "type"));
        assertTrue(shown.getBoolean("hastradeevidences"));
        JSONObject reasoning = details.getJSONObject("reasoning");
        assertEquals(List.of("" + tradeRi, "" + commRi), values(reasoning.getJSONObject("network").getJSONArray("nodes"), "id"));
        assertEquals("Spoof orders " + tradeRi, reasoning.getJSONObject("network").getJSONArray("nodes").getJSONObject(0).getString("name"));
        // The reasoning evidence is grouped by date. Each entry holds one score per node, and the
        // trade node carries the 0.7 sent with the trade evidence.
        JSONObject scores = reasoning.getJSONArray("evidence").getJSONObject(0);
        assertEquals("04/09/2017", scores.getString("date"));
        assertEquals(0.7, find(scores.getJSONArray("values"), "nodeid", tradeRi).getDouble("score"));
        // With forHeader the reasoning is left out but the evidences are still there.
        JSONObject header = ok(get(ALERT + "/" + alertId + "?forHeader=true"));
        assertFalse(header.has("reasoning"));
        assertEquals(2, header.getJSONObject("alert").getJSONArray("evidences").length());

        JSONArray employees = ok(get(ALERT + "/involvedemployees/" + alertId + "/")).getJSONArray("involvedparties");
        assertEquals("primary", find(employees, "partyid", trader).getString("role"));
        // The supervisor was sent without a role and is reported as PARTICIPANT.
        assertEquals("PARTICIPANT", find(employees, "partyid", supervisor).getString("role"));
        // This alert is the only active one of a freshly created trader.
        assertEquals(1, find(employees, "partyid", trader).getInt("activealerts"));
        assertEquals("New York, NY", find(employees, "partyid", trader).getString("location"));

        JSONObject evidence = ok(get(ALERT + "/" + alertId + "/commevidences/" + mailEvidence));
        assertEquals(commId, evidence.getString("communicationId"));
        assertEquals(name(trader), evidence.getString("partyname"));
        assertEquals("E-MAIL", evidence.getJSONObject("communicationDetails").getString("communicationType"));
        assertEquals(Calls.email(trader), evidence.getJSONObject("communicationDetails").getString("initiator"));
        assertEquals(name(supervisor) + ", " + ticker, evidence.getString("mentioned"));
        // A trade evidence has no communication, so the comm-evidence view of it has no
        // communicationDetails.
        assertFalse(ok(get(ALERT + "/" + alertId + "/commevidences/" + tradeEvidence)).has("communicationDetails"));

        // One link per mentioned entity, two in all. Their order is not relied on, so the loop
        // branches on the target's type.
        JSONArray network = ok(get(ALERT + "/" + alertId + "/network")).getJSONArray("network");
        assertEquals(2, network.length());
        for (int i = 0; i < network.length(); i++) {
            JSONObject link = network.getJSONObject(i);
            assertEquals("mentions", link.getString("entitytype"));
            assertEquals(name(trader), link.getJSONObject("source").getString("entityname"));
            assertEquals("" + mailEvidence, values(link.getJSONArray("evidences"), "evidenceid").get(0));
            JSONObject target = link.getJSONObject("target");
            if (target.getString("entitytype").equals("people")) {
                assertEquals(name(supervisor), target.getString("entityname"));
                assertEquals(supervisor, target.getLong("entityreferenceid"));
            } else {
                assertEquals("ticker", target.getString("entitytype"));
                assertEquals(ticker, target.getString("entityname"));
            }
        }

        // This endpoint and /allentitytypes answer with a bare array, so the reply is read with
        // array() rather than ok().
        assertEquals(List.of("calm", "angry"), strings(find(get(ALERT + "/alltags").array(), "feature", feature).getJSONArray("tags")));
        JSONObject lexicons = find(get(ALERT + "/allentitytypes").array(), "category", "Category " + lexicon);
        assertEquals("Lexicon " + lexicon, lexicons.getJSONArray("lexicons").getJSONObject(0).getString("entitytypename"));
        JSONArray indicators = ok(get(ALERT + "/getallriskentitymaster")).getJSONArray("riskindicatorid");
        assertEquals("RD" + tradeRi, find(indicators, "riskindicatorid", tradeRi).getString("risk_lookup_code"));
        assertEquals("Anger " + commRi, find(indicators, "riskindicatorid", commRi).getString("risk_indicator_name"));

        // The updates, each seen in the alert or the communication.
        ok(put(ALERT + "/" + alertId + "?status=Investigating", null));
        JSONObject action = new JSONObject().put("alertactionstatus", "Escalated").put("alertactioncomments", "Escalated to compliance, see mail");
        ok(put(ALERT + "/action/" + alertId, action));
        shown = ok(get(ALERT + "/" + alertId + "?forHeader=true")).getJSONObject("alert");
        assertEquals("Investigating", shown.getString("status"));
        assertEquals("Escalated", shown.getString("alertactionstatus"));
        assertEquals("Escalated to compliance, see mail", shown.getString("alertactioncomments"));

        // Updating the tags rewrites only the tags in comm_features: the stored features stay, and
        // the new tags are also copied to the indexed commtags.
        ok(put(ALERT + "/" + alertId + "/commevidences/" + commId, new JSONObject().put("tags", array("Rumour"))));
        JSONObject stored = new JSONObject((String) one("SELECT features FROM comm_features WHERE communication_id = ?", commId));
        assertEquals(List.of("Rumour"), strings(stored.getJSONArray("tags")));
        assertEquals("entityFeature", stored.getJSONArray("features").getJSONObject(0).getString("name"));
        assertEquals(List.of("Rumour"), strings(solrDoc("comm_" + commId).getJSONArray("commtags")));

        // A copy of the trade evidence with a new description, a higher score and a time on the
        // next day.
        JSONObject second = new JSONObject(trade.toString()).put("description", "second spoof in " + ticker)
                .put("riskscore", 0.95).put("timestamp", "04/10/2017 08:59:00");
        JSONObject update = new JSONObject().put("alertid", alertId).put("alertscore", 0.9).put("timestamp", "04/10/2017 09:00:00")
                .put("profit", 1000.5).put("partyid", trader)
                .put("riskindicators", array(new JSONObject().put("riskindicatorid", tradeRi).put("riskscore", 0.95)))
                .put("evidences", array(second));
        // Updating on 04/10 moves enddate to 04/10 and appends the new evidence as the third one.
        // The reasoning then has two date entries, 04/09 and 04/10. The profit is stored for the
        // party named in the update.
        ok(post(ALERT + "/updateAlert", alert(update)));
        details = ok(get(ALERT + "/" + alertId));
        shown = details.getJSONObject("alert");
        assertEquals(0.9, shown.getDouble("alertscore"));
        assertEquals("04/10/2017", shown.getString("enddate"));
        assertEquals(List.of("spoof order in " + ticker, "angry mail " + commId, "second spoof in " + ticker),
                values(shown.getJSONArray("evidences"), "description"));
        assertEquals(2, details.getJSONObject("reasoning").getJSONArray("evidence").length());
        assertEquals(1000.5, ((Number) one("SELECT profit FROM party_profit WHERE party_id = ?", trader)).doubleValue());
        assertEquals(0.9, solrDoc("alert_" + alertId).getDouble("alert_score"));
    }

    /**
     * One evidence with a yyyy-MM-dd timestamp fails the whole batch. The well-formed one sent
     * with it is not written either.
     */
    @Test
    void evidencesWithAMalformedTimestampAreNotWritten() {
        int trader = party("Ed", "Evidence", null, 1, 0.1);
        String description = "badly timed " + freshLong();
        JSONObject good = new JSONObject().put("type", "Trade").put("riskscore", 0.4).put("description", description)
                .put("riskindicatorid", 1).put("timestamp", "04/09/2017 10:00:00")
                .put("involvedparties", array(new JSONObject().put("partyid", trader)));
        // The same evidence as good, but with the date in the wrong order.
        JSONObject bad = new JSONObject(good.toString()).put("timestamp", "2017-04-09 10:00:00");

        Calls.Reply reply = post(ALERT + "/createEvidence", alert(new JSONObject().put("evidences", array(good, bad))));
        assertEquals(500, reply.status, reply.toString());
        assertEquals("Evidence Creation Failed", reply.json().getString("message"));
        assertEquals(0, count("SELECT COUNT(*) FROM risk_evidence WHERE description = ?", description));
    }

    @Test
    void anEvidenceOfAnUnknownTypeLeavesTheEvidencesAndTheAlertAsTheyWere() {
        long alertId = freshLong();
        String description = "before an unknown type " + alertId;
        ok(post(ALERT + "/createAlert", alert(pumpAndDump(alertId, new JSONArray()).put("evidences", new JSONArray()))));
        JSONObject trade = new JSONObject().put("type", "Trade").put("riskscore", 0.4).put("description", description)
                .put("riskindicatorid", 1).put("timestamp", "04/10/2017 08:00:00").put("involvedparties", new JSONArray());
        JSONArray evidences = array(trade, new JSONObject(trade.toString()).put("type", "Meeting"));

        assertEquals(500, post(ALERT + "/createEvidence", alert(new JSONObject().put("evidences", evidences))).status);
        JSONObject update = new JSONObject().put("alertid", alertId).put("alertscore", 0.9).put("timestamp", "04/10/2017 09:00:00")
                .put("riskindicators", new JSONArray()).put("evidences", evidences);
        assertEquals(500, post(ALERT + "/updateAlert", alert(update)).status);

        assertEquals(0, count("SELECT COUNT(*) FROM risk_evidence WHERE description = ?", description));
        assertEquals(0.5, ((Number) one("SELECT alert_score FROM alert WHERE alert_id = ?", alertId)).doubleValue());
    }

    @Test
    void statusUpdateIsVisibleInTheAlertOnlyWhenItIsAccepted() {
        int trader = party("Stu", "Status", null, 1, 0.1);
        long alertId = freshLong();
        JSONObject alert = pumpAndDump(alertId, array(new JSONObject().put("partyid", trader))).put("evidences", new JSONArray());
        ok(post(ALERT + "/createAlert", alert(alert)));

        assertEquals("Success", ok(put(ALERT + "/" + alertId + "?status=Closed", null)).getString("message"));
        assertEquals("Closed", ok(get(ALERT + "/" + alertId + "?forHeader=true")).getJSONObject("alert").getString("status"));

        Calls.Reply rejected = put(ALERT + "/" + alertId + "?status=Re%20opened", null);
        assertEquals(500, rejected.status, rejected.toString());
        assertEquals("Closed", ok(get(ALERT + "/" + alertId + "?forHeader=true")).getJSONObject("alert").getString("status"));

        assertEquals(204, put(ALERT + "/" + freshLong() + "?status=Closed", null).status);
    }

    @Test
    void alertWithoutAnEvidencesKeyIsCreatedAndIndexed() {
        int trader = party("Nat", "Noevidence", null, 1, 0.1);
        long alertId = freshLong();
        JSONObject alert = pumpAndDump(alertId, array(new JSONObject().put("partyid", trader)))
                .put("fcicaseid", "CASE-" + alertId).put("alerttyperank", "1");

        assertEquals("Alert Created", ok(post(ALERT + "/createAlert", alert(alert))).getString("message"));
        assertEquals(1, count("SELECT COUNT(*) FROM alert WHERE alert_id = ?", alertId));
        assertEquals("New", solrDoc("alert_" + alertId).getString("alertstatus"));
    }

    /** A one-day alert of model 1 for createAlert, without an evidences key. */
    private static JSONObject pumpAndDump(long alertId, JSONArray involvedParties) {
        return new JSONObject().put("alertid", alertId).put("modelid", 1).put("type", "pump and dump").put("source", "SIFS")
                .put("alertscore", 0.5).put("timestamp", "04/09/2017 12:00:00").put("startdate", "04/09/2017")
                .put("enddate", "04/09/2017").put("involvedparties", involvedParties);
    }

    /**
     * Wraps the content under the "alert" key that every alert request body uses here.
     */
    private static JSONObject alert(JSONObject content) {
        return new JSONObject().put("alert", content);
    }
}
