package com.ibm.sifs.services;

import static com.ibm.sifs.services.Calls.count;
import static com.ibm.sifs.services.Calls.one;
import static com.ibm.sifs.services.Calls.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** 010's command-line client posts its sample alert (id 130), with a token, to the running war. */
class SIFSServiceClientTest {

    @Test
    void sampleAlertIsCreatedInTheRunningWar() {
        // The sample always uses alert id 130, so an earlier run's rows go first.
        for (String table : new String[] {"alert", "alert_involved_party_rel", "alert_ticker_rel", "alert_evidence_rel",
                "alert_risk_indicator_score"}) {
            sql("DELETE FROM " + table + " WHERE alert_id = 130");
        }

        SIFSServiceClient.main(new String[0]);

        assertEquals("spoofing", one("SELECT alert_type FROM alert WHERE alert_id = 130"));
        assertEquals("New", one("SELECT alert_status FROM alert WHERE alert_id = 130"));
        assertEquals("SIFS", one("SELECT s.alert_source_name FROM alert a JOIN alert_source_master s"
                + " ON s.alert_source_id = a.alert_source_id WHERE a.alert_id = 130"));
        assertEquals("2017-04-09", String.valueOf(one("SELECT alert_start_date FROM alert WHERE alert_id = 130")));
        assertEquals(0.63, ((Number) one("SELECT alert_score FROM alert WHERE alert_id = 130")).doubleValue());
        assertEquals("IQN,MSL", one("SELECT GROUP_CONCAT(ticker ORDER BY ticker) FROM alert_ticker_rel WHERE alert_id = 130"));
        assertEquals("PARTICIPANT", one("SELECT party_role FROM alert_involved_party_rel WHERE alert_id = 130 AND party_id = 10002"));
        assertEquals(1, count("SELECT COUNT(*) FROM alert_evidence_rel WHERE alert_id = 130 AND risk_evidence_id = 106"));
    }
}
