package com.ibm.sifs.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.ibm.fci.jwt.FciJwt;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The filters of web.xml: the token filter (JWTJAXRSAuthFilter) refuses a call without a token or
 * with a bad one and serves one with a valid token; the audit filter then posts the call's request
 * and response records to the audit sink of the stand-in server.
 */
class SecurityAndAuditFiltersTest {

    static final String TYPES = "/alertservice/v1/alert/types";
    static final String SINK = "http://127.0.0.1:9090/audit/admin/posts";

    @Test
    void aCallNeedsAValidToken() {
        assertEquals(401, Calls.send("GET", Calls.BASE + TYPES, null).status);
        assertEquals(401, Calls.get(TYPES, "x-access-token", Calls.TOKEN + "x").status);
        assertEquals(200, Calls.get(TYPES).status);
    }

    @Test
    void anAuditedCallReachesTheSinkWithItsTwoRecords() throws Exception {
        String user = "audit-test-" + Calls.freshLong();
        String token = new FciJwt(user, "analyst").getToken();
        Calls.Reply reply = Calls.get(TYPES, "x-access-token", token, "Cookie", "id=someone-else");
        assertEquals(200, reply.status, reply.toString());

        JSONArray records = null;
        for (int i = 0; i < 100 && records == null; i++) {
            JSONObject post = Calls.find(Calls.send("GET", SINK, null).json().getJSONArray("posts"), "token", token);
            records = post == null ? null : post.getJSONArray("records");
            Thread.sleep(records == null ? 100 : 0);
        }
        assertNotNull(records, "no audit post with the call's token reached the sink");
        assertEquals(2, records.length(), records.toString());
        assertEquals("/SIFSServices" + TYPES, records.getJSONObject(0).getString("payload"));
        assertEquals(reply.body, records.getJSONObject(1).getString("payload"));
        for (int i = 0; i < 2; i++) {
            // GET_ALERT_TYPES: level INFO (3), type ALERT (1), subtype READ (4), by the token's user, not the cookie's
            JSONObject record = records.getJSONObject(i);
            assertEquals("3 3 1 4 " + user, record.getInt("productId") + " " + record.getInt("level") + " "
                    + record.getInt("type") + " " + record.getInt("subtype") + " " + record.getString("uid"));
        }
    }
}
