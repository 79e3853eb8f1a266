/*
 * Runs the command-line client's main method against the running war and then checks the stored
 * alert with id 130 across the alert tables, in Solr and in the case service. Because the id is
 * fixed, the same cleanup runs before and after each test, so a failed earlier run cannot leave
 * rows that make the checks pass or fail.
 */
package com.ibm.sifs.services;

import static com.ibm.sifs.services.Calls.CASES;
import static com.ibm.sifs.services.Calls.count;
import static com.ibm.sifs.services.Calls.SOLR;
import static com.ibm.sifs.services.Calls.one;
import static com.ibm.sifs.services.Calls.send;
import static com.ibm.sifs.services.Calls.solrDoc;
import static com.ibm.sifs.services.Calls.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** 010's command-line client posts its sample alert (id 130), with a token, to the running war. */
class SIFSServiceClientTest {

    /** The sample always uses alert id 130: an earlier run's rows go first, this run's once checked. */
    @BeforeEach
    @AfterEach
    void removeAlert130() {
        // Every table that holds rows keyed by alert_id is cleared.
        for (String table : new String[] {"alert", "alert_involved_party_rel", "alert_ticker_rel", "alert_evidence_rel",
                "alert_risk_indicator_score"}) {
            sql("DELETE FROM " + table + " WHERE alert_id = 130");
        }
        // commit=true makes the deletion visible to searches straight away.
        send("POST", SOLR + "update?commit=true", new JSONObject().put("delete", new JSONObject().put("id", "alert_130")));
    }

    @Test
    void sampleAlertIsCreatedInTheRunningWar() {
        // Called with no arguments, so the client uses its built-in sample.
        SIFSServiceClient.main(new String[0]);

        assertEquals("spoofing", one("SELECT alert_type FROM alert WHERE alert_id = 130"));
        assertEquals("New", one("SELECT alert_status FROM alert WHERE alert_id = 130"));
        assertEquals("SIFS", one("SELECT s.alert_source_name FROM alert a JOIN alert_source_master s"
                + " ON s.alert_source_id = a.alert_source_id WHERE a.alert_id = 130"));
        // String.valueOf turns the database's date value into "2017-04-09" whatever its Java type.
        assertEquals("2017-04-09", String.valueOf(one("SELECT alert_start_date FROM alert WHERE alert_id = 130")));
        // The score column may come back as any Number type, so it is compared as a double.
        assertEquals(0.63, ((Number) one("SELECT alert_score FROM alert WHERE alert_id = 130")).doubleValue());
        // GROUP_CONCAT sorted by ticker gives the two tickers in a fixed order.
        assertEquals("IQN,MSL", one("SELECT GROUP_CONCAT(ticker ORDER BY ticker) FROM alert_ticker_rel WHERE alert_id = 130"));
        assertEquals("PARTICIPANT", one("SELECT party_role FROM alert_involved_party_rel WHERE alert_id = 130 AND party_id = 10002"));
        assertEquals(1, count("SELECT COUNT(*) FROM alert_evidence_rel WHERE alert_id = 130 AND risk_evidence_id = 106"));
        // indexed in Solr and registered as a case with the case-server stand-in
        assertEquals("spoofing", solrDoc("alert_130").getString("alerttype"));
        // The alert must also be registered with the case service, which answers 200 for id 130.
        assertEquals(200, send("GET", CASES + 130, null).status);
    }
}
