/*
 * Calls the status endpoint and expects HTTP 200 together with a body whose status is 200 and
 * whose message is "Success".
 */
package com.ibm.sifs.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** GET /Service/status through the war. */
class StatusTest {

    @Test
    void statusAnswersSuccess() throws Exception {
        HttpResponse<String> response = WarClient.get("/Service/status");
        assertEquals(200, response.statusCode(), response.body());
        JSONObject body = new JSONObject(response.body());
        assertEquals(200, body.getInt("status"));
        assertEquals("Success", body.getString("message"));
    }
}
