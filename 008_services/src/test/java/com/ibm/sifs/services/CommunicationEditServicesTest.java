/*
 * Exercises a reviewer's edit session on one communication, and every step depends on the state
 * that the steps before it leave. Two lexicons are registered with the risk-model service, then a
 * communication is created carrying one annotation of the first of them. The test then checks that
 * only the holder of the review lock can add or remove annotations, that the Solr lexicon field
 * follows the set of lexicons still annotated, and that once the review status is set to 1,
 * further annotations are refused. A second test shows that all three edit calls refuse a
 * communication that has no review row.
 */
package com.ibm.sifs.services;

import static com.ibm.sifs.services.Calls.array;
import static com.ibm.sifs.services.Calls.comm;
import static com.ibm.sifs.services.Calls.delete;
import static com.ibm.sifs.services.Calls.freshInt;
import static com.ibm.sifs.services.Calls.freshLong;
import static com.ibm.sifs.services.Calls.get;
import static com.ibm.sifs.services.Calls.ok;
import static com.ibm.sifs.services.Calls.party;
import static com.ibm.sifs.services.Calls.post;
import static com.ibm.sifs.services.Calls.rms;
import static com.ibm.sifs.services.Calls.solrDoc;
import static com.ibm.sifs.services.Calls.strings;
import static com.ibm.sifs.services.Calls.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** /communicationservice/v1/communication/{id}: review lock, annotations and review status. */
class CommunicationEditServicesTest {

    @Test
    void reviewerLocksAnnotatesAndReleasesACommunication() {
        // Fresh ids keep these lexicons apart from any registered by earlier runs.
        int first = freshInt();
        int second = freshInt();
        rms("lexicon", array(new JSONObject().put("entitytypeid", first).put("entitytypename", "Desk " + first),
                new JSONObject().put("entitytypeid", second).put("entitytypename", "Product " + second)));
        int initiator = party("Rita", "Writer", null, 1, 0.3);
        int participant = party("Paul", "Reader", null, 1, 0.3);
        String commId = "c" + freshLong();
        // The comm arrives with one annotation of the first lexicon, tagged with its name.
        JSONObject entity = new JSONObject().put("entities", array())
                .put("annotations", array(annotation(first, "alpha")))
                .put("tags", array("Desk " + first));
        // The communication must exist before any edit call, because the edit endpoints work on
        // its review row.
        ok(post("/commservice/v1/createComm", comm(commId, initiator, participant, "2017-04-09 11:00:00", "entityFeature", entity)));
        // The lexicon field starts with the first lexicon's name, taken from the entity feature's
        // tags.
        assertEquals(List.of("Desk " + first), lexicons(commId));
        String edit = "/communicationservice/v1/communication/" + commId;

        // The first reviewer to ask gets the lock.
        JSONObject lock = ok(post(edit + "/createreviewlock", reviewer("rev1")));
        assertTrue(lock.getBoolean("review_lock_created"));
        assertEquals("lock acquired", lock.getString("message"));
        // A different reviewer is refused while rev1 holds it, with a message in place of an error
        // status.
        lock = ok(post(edit + "/createreviewlock", reviewer("rev2")));
        assertFalse(lock.getBoolean("review_lock_created"));
        assertEquals("communication is already locked by other user", lock.getString("message"));
        // Asking again as the current holder still reports success.
        assertTrue(ok(post(edit + "/createreviewlock", reviewer("rev1"))).getBoolean("review_lock_created"));

        // Annotations from a reviewer who does not hold the lock are refused.
        assertFalse(ok(post(edit + "/createcommunicationannotations", annotate("rev2", second, "beta"))).getBoolean("annotation_created"));
        // An annotation of the second lexicon adds that lexicon's name to the Solr document.
        assertTrue(ok(post(edit + "/createcommunicationannotations", annotate("rev1", second, "beta"))).getBoolean("annotation_created"));
        assertEquals(List.of("Desk " + first, "Product " + second), lexicons(commId));
        // A second annotation of a lexicon that is already listed does not add it again.
        assertTrue(ok(post(edit + "/createcommunicationannotations", annotate("rev1", first, "alpha2"))).getBoolean("annotation_created"));
        assertEquals(List.of("Desk " + first, "Product " + second), lexicons(commId));

        JSONObject edits = ok(get(edit + "/getallcommunicationedits")).getJSONObject("communication");
        assertEquals("rev1", edits.getString("reviewerid"));
        assertEquals(0, edits.getInt("reviewstatus"));
        // The stored annotations keep their order: the original from creation first, then the
        // added ones in the order they were sent.
        assertEquals(List.of("alpha", "beta", "alpha2"), values(edits.getJSONObject("entityjson").getJSONArray("annotations"), "entitytext"));

        // Removing the last annotation of a lexicon removes the lexicon; another of the same lexicon keeps it.
        JSONObject removed = ok(delete(edit + "/removecommunicationannotations", annotate("rev1", second, "beta")));
        // beta was the only annotation of the second lexicon, so that lexicon leaves the field.
        assertTrue(removed.getBoolean("annotation_removed"));
        assertEquals(List.of("Desk " + first), lexicons(commId));
        // alpha2 still belongs to the first lexicon, so removing alpha keeps "Desk" listed.
        assertTrue(ok(delete(edit + "/removecommunicationannotations", annotate("rev1", first, "alpha"))).getBoolean("annotation_removed"));
        assertEquals(List.of("Desk " + first), lexicons(commId));
        // Removing an annotation that is no longer stored reports false.
        assertFalse(ok(delete(edit + "/removecommunicationannotations", annotate("rev1", first, "alpha"))).getBoolean("annotation_removed"));

        // Setting the review status to 1 succeeds for the lock holder.
        JSONObject status = ok(post(edit + "/updatereviewstatus", reviewer("rev1").put("reviewstatus", 1)));
        assertTrue(status.getBoolean("review_lock_updated"));
        // After status 1, even the lock holder can no longer add annotations.
        assertFalse(ok(post(edit + "/createcommunicationannotations", annotate("rev1", second, "gamma"))).getBoolean("annotation_created"));
        edits = ok(get(edit + "/getallcommunicationedits")).getJSONObject("communication");
        assertEquals(1, edits.getInt("reviewstatus"));
        // Of the three annotations added during the session, only alpha2 was not removed.
        assertEquals(List.of("alpha2"), values(edits.getJSONObject("entityjson").getJSONArray("annotations"), "entitytext"));
        // An unknown communication returns a plain message string under "communication" where an
        // object would be.
        assertEquals("no communication details found",
                ok(get("/communicationservice/v1/communication/c" + freshLong() + "/getallcommunicationedits")).getString("communication"));
    }

    @Test
    void editsOfACommunicationWithoutAReviewRowAreRefused() {
        // This id was never created, so there is no review row.
        String edit = "/communicationservice/v1/communication/c" + freshLong();
        assertFalse(ok(post(edit + "/updatereviewstatus", reviewer("rev1").put("reviewstatus", 1))).getBoolean("review_lock_updated"));
        assertFalse(ok(post(edit + "/createcommunicationannotations", annotate("rev1", 1, "x"))).getBoolean("annotation_created"));
        assertFalse(ok(delete(edit + "/removecommunicationannotations", annotate("rev1", 1, "x"))).getBoolean("annotation_removed"));
    }

    private static List<String> lexicons(String commId) {
        // optJSONArray is used because the lexicon field may be absent from the document.
        return strings(solrDoc("comm_" + commId).optJSONArray("lexicon_ss"));
    }

    private static JSONObject reviewer(String id) {
        return new JSONObject().put("reviewerid", id);
    }

    private static JSONObject annotation(int lexicon, String text) {
        // Sends the lexicon id as a string and spans the whole text; for "alpha", start is 0 and
        // end is 5.
        return new JSONObject().put("entitytypeid", "" + lexicon).put("entitytext", text).put("start", 0).put("end", text.length());
    }

    private static JSONObject annotate(String reviewer, int lexicon, String text) {
        // Merges the reviewer id and the annotation into the request body that the create and
        // remove endpoints read.
        return reviewer(reviewer).put("entityjson", annotation(lexicon, text));
    }
}
