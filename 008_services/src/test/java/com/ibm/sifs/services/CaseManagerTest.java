/*
 * Checks that a new alert becomes a case on whichever of two case managers is chosen. The first
 * test covers the configured manager: it posts the alert to the war and then reads the case back.
 * The second test covers the other manager. It points JNDI in this JVM at Jndi, checks that the
 * settings and data source resolve through it, and then clears the factory property. Next it
 * rebuilds the message that createAlert hands on and registers it through SIFSCaseManagerUtil
 * directly. Both tests share alert(), which seeds the parties, ticker, mail and evidence, and
 * assertRegistered(), which picks where to look by class name.
 */
package com.ibm.sifs.services;

import static com.ibm.sifs.services.Calls.CASES;
import static com.ibm.sifs.services.Calls.array;
import static com.ibm.sifs.services.Calls.comm;
import static com.ibm.sifs.services.Calls.email;
import static com.ibm.sifs.services.Calls.find;
import static com.ibm.sifs.services.Calls.freshInt;
import static com.ibm.sifs.services.Calls.freshLong;
import static com.ibm.sifs.services.Calls.name;
import static com.ibm.sifs.services.Calls.ok;
import static com.ibm.sifs.services.Calls.party;
import static com.ibm.sifs.services.Calls.post;
import static com.ibm.sifs.services.Calls.send;
import static com.ibm.sifs.services.Calls.sql;
import static com.ibm.sifs.services.Calls.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.sifs.services.common.util.SIDB2Connection;
import com.ibm.sifs.services.common.util.SIJNDIManager;
import com.ibm.sifs.services.util.SIFSCaseManagerUtil;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.mariadb.jdbc.MariaDbDataSource;

/**
 * A new alert goes to the case manager that CASEMANAGER_FULL_CLASSNAME names: the configured one
 * through the war over HTTP, the other one through the same code (SIFSCaseManagerUtil) in this
 * JVM, where a JNDI entry of that name wins over the settings bundle as it does in the war. Each
 * case is then read back from the stand-in case server that received it.
 */
class CaseManagerTest {

    private static final String CASE_MANAGEMENT = "http://127.0.0.1:9090/casemanagement/admin/state";
    /**
     * POSTS_JSON is the only value that sends assertRegistered to the case look-up by alert id;
     * any other class name goes to the assessments branch.
     */
    private static final String POSTS_JSON = "com.ibm.sifs.cm.actiance.ActianceCaseManagerImpl";
    private static final String POSTS_XML = "com.ibm.sifs.cm.fci.service.FCICaseManagerImpl";
    private static final ResourceBundle SETTINGS = ResourceBundle.getBundle("com.ibm.sifs.services.util.siJNDIConfiguration");
    private static final String CONFIGURED = SETTINGS.getString("CASEMANAGER_FULL_CLASSNAME");
    /**
     * Whichever of the two is not configured; if the bundle names neither class, OTHER falls to
     * POSTS_JSON.
     */
    private static final String OTHER = CONFIGURED.equals(POSTS_JSON) ? POSTS_XML : POSTS_JSON;

    /** Stands in for the app server's JNDI in this JVM: the data source and the case-manager entries. */
    public static final class Jndi implements InitialContextFactory {
        @Override
        public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
            // The entries are rebuilt on every call, so each new InitialContext gets a fresh data
            // source. Map.of throws if SI_DB_JNDI_NAME matches one of the two other keys.
            Map<String, Object> entries;
            try {
                entries = Map.of(SETTINGS.getString("SI_DB_JNDI_NAME"), new MariaDbDataSource("jdbc:mariadb://127.0.0.1:3306/sifs?user=root"),
                        "CASEMANAGER_FULL_CLASSNAME", OTHER,
                        // the settings' path is relative to the repository root; tests run in the module folder
                        "CASEMANAGER_PROP_LOC", Path.of("..", SETTINGS.getString("CASEMANAGER_PROP_LOC")).toString());
            } catch (SQLException e) {
                // A failure to build the data source reaches the caller only as the text of a
                // NamingException.
                throw new NamingException(e.toString());
            }
            // Only lookup is answered; every other Context method returns null and does nothing.
            return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] {Context.class}, (proxy, method, args) -> {
                if (!method.getName().equals("lookup")) {
                    return null;
                }
                // A String or a Name argument is matched by its string form, and an unknown name
                // fails the way JNDI does for a missing entry.
                if (!entries.containsKey(String.valueOf(args[0]))) {
                    throw new NameNotFoundException(String.valueOf(args[0]));
                }
                return entries.get(String.valueOf(args[0]));
            });
        }
    }

    @Test
    void alertCreatedThroughTheWarIsRegisteredWithTheConfiguredCaseManager() {
        // Each call seeds fresh parties, a ticker, a mail and evidence, because the database is
        // never reset between runs.
        JSONObject alert = alert();
        assertEquals("Alert Created", ok(post("/alertservice/v1/alert/createAlert", new JSONObject().put("alert", alert)))
                .getString("message"));
        assertRegistered(CONFIGURED, alert);
    }

    @Test
    void theOtherCaseManagerRegistersAnAlertThroughTheSameCode() throws Exception {
        // These are set before the case manager runs, so connections that use the default SSL
        // settings trust the configured store. The password is kept Base64-encoded in the bundle.
        System.setProperty("javax.net.ssl.trustStore", SETTINGS.getString("SERVER_TRUSTSTORE"));
        System.setProperty("javax.net.ssl.trustStorePassword", new String(Base64.getDecoder().decode(SETTINGS.getString("SERVER_TRUSTSTORE_PWD"))));
        // the settings and the data source are read from JNDI once, here, and kept
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Jndi.class.getName());
        // Both reads must happen while the factory property is set. Getting OTHER rather than
        // CONFIGURED shows that the Jndi entry won over the bundle.
        try {
            assertEquals(OTHER, SIJNDIManager.getValue("CASEMANAGER_FULL_CLASSNAME"));
            assertNotNull(SIDB2Connection.getDataSource());
        } finally {
            // Cleared even when an assertion fails, so later InitialContext creations in this JVM
            // fall back to the default factory.
            System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
        }
        JSONObject alert = alert();
        // The alert is stored through the war too, so the rows exist that the case manager code
        // may read.
        ok(post("/alertservice/v1/alert/createAlert", new JSONObject().put("alert", alert)));

        // The message createAlert hands on: the alert with the server's time, its asset class,
        // its parties' names and roles, and status New.
        SimpleDateFormat utc = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        // The server's time is expected in UTC, in the same MM/dd/yyyy HH:mm:ss form.
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The alert is copied through its string form, because assertRegistered later reads the
        // original's party list and this copy replaces it with an empty one.
        JSONObject handedOn = new JSONObject(alert.toString()).put("timestamp", utc.format(new Date())).put("assetclass", "Equity")
                .put("status", "New").put("involvedparties", new JSONArray());
        JSONArray parties = alert.getJSONArray("involvedparties");
        for (int i = 0; i < parties.length(); i++) {
            int id = parties.getJSONObject(i).getInt("partyid");
            // A party without a role gets PARTICIPANT, so the supervisor gets PARTICIPANT while
            // the trader keeps "primary".
            handedOn.getJSONArray("involvedparties").put(new JSONObject().put("partyid", id).put("partyname", name(id))
                    .put("role", parties.getJSONObject(i).optString("role", "PARTICIPANT")));
        }
        String caseMessage = SIFSCaseManagerUtil.createCaseManagerJSON(new JSONObject().put("alert", handedOn).toString());
        // The message is wrapped in an "alert" object before conversion, as createAlert would hand
        // it on.
        assertTrue(SIFSCaseManagerUtil.registerCase(null, caseMessage));
        assertRegistered(OTHER, alert);
    }

    /** An alert of a trader (primary) and a supervisor on a ticker, with the evidence of one mail. */
    private static JSONObject alert() {
        // The supervisor is made first so that the trader can name it as supervisor_party_id.
        int supervisor = party("Cara", "Case", null, 2, 0.2);
        int trader = party("Carl", "Case", supervisor, 1, 0.8);
        String ticker = "TK" + freshInt();
        // Its asset class Equity is why the handed-on message says Equity and why the assessment's
        // event properties list Equity.
        sql("INSERT INTO ticker_master (ticker, asset_class) VALUES (?, 'Equity')", ticker);
        String commId = "c" + freshLong();
        // The trader starts the mail and the supervisor receives it, which fixes the participant
        // order initiator, then participant.
        ok(post("/commservice/v1/createComm", comm(commId, trader, supervisor, "2017-04-09 11:00:00")));
        JSONObject mail = new JSONObject().put("type", "E-mail").put("riskscore", 0.5).put("description", "mail " + commId)
                .put("riskindicatorid", 1).put("timestamp", "04/09/2017 11:00:00").put("commid", commId)
                .put("involvedparties", array(new JSONObject().put("partyid", trader)));
        // The createEvidence reply carries JSON inside its message, and the new evidence id is
        // taken from the first element.
        long evidence = post("/alertservice/v1/alert/createEvidence", new JSONObject().put("alert",
                new JSONObject().put("evidences", array(mail)))).message().getJSONArray("evidences").getJSONObject(0).getLong("evidenceid");
        long alertId = freshLong();
        // The score of 0.63 is expected back as "630.0" in the assessments branch, and fcicaseid
        // follows the CASE-<alert id> pattern.
        return new JSONObject().put("alertid", alertId).put("modelid", 1).put("type", "front running").put("source", "SIFS")
                .put("alertscore", 0.63).put("timestamp", "04/09/2017 12:00:00").put("startdate", "04/09/2017")
                .put("enddate", "04/09/2017").put("ticker", ticker).put("fcicaseid", "CASE-" + alertId).put("alerttyperank", "1")
                .put("alerturl", "http://127.0.0.1:9081/alerts/" + alertId)
                .put("involvedparties", array(new JSONObject().put("partyid", trader).put("role", "primary"),
                        new JSONObject().put("partyid", supervisor)))
                .put("evidences", array(new JSONObject().put("evidenceid", evidence).put("commid", commId)))
                .put("riskindicators", new JSONArray());
    }

    private static void assertRegistered(String caseManager, JSONObject alert) {
        long alertId = alert.getLong("alertid");
        JSONArray parties = alert.getJSONArray("involvedparties");
        // This relies on alert() listing the trader first and the supervisor second.
        int trader = parties.getJSONObject(0).getInt("partyid");
        int supervisor = parties.getJSONObject(1).getInt("partyid");
        String source = "Alerts raised by the surveillance analytics jobs";
        if (caseManager.equals(POSTS_JSON)) {
            JSONObject kept = send("GET", CASES + alertId, null).json();
            assertEquals(alertId, kept.getLong("id"));
            assertEquals("front running", kept.getString("subject"));
            assertEquals(source, kept.getString("source"));
            JSONObject event = kept.getJSONObject("policy-event");
            assertEquals(alert.getString("alerturl"), event.getString("foreign-url"));
            assertEquals(name(trader), find(event.getJSONArray("attributes"), "name", "Main Trader").getString("value"));
            assertEquals(alert.getString("ticker"), find(event.getJSONArray("attributes"), "name", "Ticker").getString("value"));
            JSONObject communication = kept.getJSONArray("communications").getJSONObject(0);
            assertEquals("gcid-" + alert.getJSONArray("evidences").getJSONObject(0).getString("commid"), communication.getString("gcid"));
            // 1491735600000 is 2017-04-09 11:00:00, the mail's start time, read as UTC in epoch
            // milliseconds.
            assertEquals(1491735600000L, communication.getLong("timestamp"));
            // The names come from party_master, so a last name carries the party id, for example
            // Carl Case1234567890.
            assertEquals(List.of(name(trader), name(supervisor)), values(kept.getJSONArray("participants"), "display-name"));
            assertEquals(List.of("initiator", "participant"), values(kept.getJSONArray("participants"), "role"));
            assertEquals(email(trader), kept.getJSONArray("participants").getJSONObject(0).getString("user-id"));
        } else {
            JSONObject kept = null;
            JSONArray assessments = send("GET", CASE_MANAGEMENT, null).json().getJSONArray("assessments");
            // Every assessment is scanned, and if several carry this alert id the last one wins.
            for (int i = 0; i < assessments.length(); i++) {
                if (assessments.getJSONObject(i).getJSONObject("resultProperties").getString("ExternalAlertId").equals("" + alertId)) {
                    kept = assessments.getJSONObject(i);
                }
            }
            assertNotNull(kept, "assessment of alert " + alertId);
            JSONObject properties = kept.getJSONObject("resultProperties");
            // The system key is the alert id with -SI appended, for example 42-SI for alert 42.
            assertEquals(alertId + "-SI", properties.getString("systemKey"));
            assertEquals(name(trader), properties.getString("cf.caseprop.party_nm"));
            assertEquals(source, properties.getString("cf.caseprop.source"));
            // The alert score of 0.63 scaled by 1000 gives 630.0.
            assertEquals("630.0", kept.getString("score"));
            assertEquals("surveillance_alerts", kept.getString("context"));
            assertEquals("front running", kept.getJSONObject("event").getString("Name"));
            // The event properties are expected in this order: type, asset class, ticker.
            assertEquals(List.of("front running", "Equity", alert.getString("ticker")),
                    values(kept.getJSONObject("event").getJSONArray("Properties"), "Value"));
            assertEquals(List.of(email(trader), email(supervisor)), values(kept.getJSONArray("parties"), "workEmail"));
            // The stored last name is "Case" plus the party id, and it is expected back
            // upper-cased, as CASE plus the id.
            assertEquals("CASE" + trader, kept.getJSONArray("parties").getJSONObject(0).getString("lastName"));
        }
    }
}
