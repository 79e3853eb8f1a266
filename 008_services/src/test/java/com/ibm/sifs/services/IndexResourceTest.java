/*
 * Checks that the index resource sends updates and searches on to Solr and returns Solr's own
 * reply bodies and status codes. One test adds a document, finds it, shows that a shards parameter
 * is dropped, provokes two 400 errors and then deletes the document, with each check depending on
 * the steps before it. The other test checks that a Solr error whose body is not JSON keeps its
 * status.
 */
package com.ibm.sifs.services;

import static com.ibm.sifs.services.Calls.freshLong;
import static com.ibm.sifs.services.Calls.get;
import static com.ibm.sifs.services.Calls.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** /surveillanceui/v1/index: Solr's search and update, passed through with Solr's replies. */
class IndexResourceTest {

    private static final String INDEX = "/surveillanceui/v1/index";

    @Test
    void updatesAndSearchesReachSolrAndItsRepliesComeBack() {
        // A fresh id makes sure the search below can only match the document that this run adds.
        String id = "idx_" + freshLong();
        Calls.Reply added = post(INDEX + "/update",
                new JSONObject().put("add", new JSONObject().put("doc", new JSONObject().put("id", id).put("doctype", "test").put("name", "pass through"))));
        assertEquals(200, added.status, added.toString());
        // Solr's own responseHeader comes back, with status 0 for success.
        assertEquals(0, added.json().getJSONObject("responseHeader").getInt("status"));

        // The search query string follows /search/ in the path itself, not in the URL's query
        // part.
        Calls.Reply found = get(INDEX + "/search/q=id:" + id + "&fl=id,name&wt=json");
        assertEquals(200, found.status, found.toString());
        JSONObject response = found.json().getJSONObject("response");
        // Only the fields listed in fl are asked for, so the name field is read back as well as
        // the id.
        assertEquals(1, response.getInt("numFound"));
        assertEquals("pass through", response.getJSONArray("docs").getJSONObject(0).getString("name"));

        // Only the search's own parameters reach Solr: a shards list (which this Solr refuses with 403) is not handed on.
        Calls.Reply searchOnly = get(INDEX + "/search/q=id:" + id + "&wt=json&shards=127.0.0.1:8983%2Fsolr%2Fsifs");
        assertEquals(200, searchOnly.status, searchOnly.toString());
        // The result matches the plain search, so the dropped shards parameter did not change it.
        assertEquals(1, searchOnly.json().getJSONObject("response").getInt("numFound"));

        // A document without an id breaks Solr's uniqueKey rule; the 400 and its message are
        // passed back as they are.
        Calls.Reply rejected = post(INDEX + "/update", new JSONObject().put("add", new JSONObject().put("doc", new JSONObject().put("doctype", "test"))));
        assertEquals(400, rejected.status, rejected.toString());
        assertTrue(rejected.json().getJSONObject("error").getString("msg").contains("uniqueKey"), rejected.toString());

        // The unbalanced parenthesis makes a query that cannot be parsed, and Solr's error code
        // appears in the body too.
        Calls.Reply badQuery = get(INDEX + "/search/q=id:(&wt=json");
        assertEquals(400, badQuery.status, badQuery.toString());
        assertEquals(400, badQuery.json().getJSONObject("error").getInt("code"));

        assertEquals(200, post(INDEX + "/update", new JSONObject().put("delete", new JSONObject().put("id", id))).status);
        // After the delete, the same search finds nothing.
        assertEquals(0, get(INDEX + "/search/q=id:" + id + "&wt=json").json().getJSONObject("response").getInt("numFound"));
    }

    @Test
    void aSolrErrorThatIsNotJsonKeepsSolrsStatus() {
        // With wt=xml the error body is not JSON, so only the status is checked.
        Calls.Reply badQuery = get(INDEX + "/search/q=id:(&wt=xml");
        assertEquals(400, badQuery.status, badQuery.toString());
    }
}
