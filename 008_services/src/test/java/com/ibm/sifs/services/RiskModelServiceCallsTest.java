/*
 * Checks that a request carrying an x-access-token header has that same token forwarded on the
 * war's call to the risk-model service, and that the same request without the header gets 401. A
 * lexicon with a fresh category is registered first so that the reply can be matched to this run.
 * The test then scans the list of calls the risk-model service recorded for one that carries the
 * token.
 */
package com.ibm.sifs.services;

import static com.ibm.sifs.services.Calls.find;
import static com.ibm.sifs.services.Calls.freshInt;
import static com.ibm.sifs.services.Calls.freshLong;
import static com.ibm.sifs.services.Calls.get;
import static com.ibm.sifs.services.Calls.rms;
import static com.ibm.sifs.services.Calls.rmsCalls;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.fci.jwt.FciJwt;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The war's calls to the risk-model service (SIFSRestClient) carry the caller's token; a caller
 * without one is refused before that.
 */
class RiskModelServiceCallsTest {

    @Test
    void callersTokenIsForwardedAndACallWithoutOneIsRefused() {
        int lexicon = freshInt();
        // The fresh category is what the reply is searched for below.
        rms("lexicon", new JSONObject().put("entitytypeid", lexicon).put("entitytypename", "Lexicon " + lexicon)
                .put("entitytypecategory", "Category " + lexicon));
        // A fresh subject makes the token differ from tokens made by other tests.
        String token = new FciJwt("rms-test-" + freshLong(), "admin").getToken();

        Calls.Reply withToken = get("/alertservice/v1/alert/allentitytypes", "x-access-token", token);
        assertNotNull(find(withToken.array(), "category", "Category " + lexicon), withToken.toString());
        // Lists the calls the risk-model service received, each with the path and the token it
        // carried.
        JSONArray calls = rmsCalls();
        // Stays -1 unless some recorded call carried this token; the loop keeps the last match.
        int forwarded = -1;
        for (int i = 0; i < calls.length(); i++) {
            if (token.equals(calls.getJSONObject(i).opt("token"))) {
                forwarded = i;
            }
        }
        assertTrue(forwarded >= 0, "token not seen by the risk-model service: " + calls);
        // The forwarded call is the one that lists all entity types.
        assertEquals("/entitytype/all", calls.getJSONObject(forwarded).getString("path"));

        // Built with send directly, so no token header is added.
        Calls.Reply withoutToken = Calls.send("GET", Calls.BASE + "/alertservice/v1/alert/allentitytypes", null);
        assertEquals(401, withoutToken.status, withoutToken.toString());
    }
}
