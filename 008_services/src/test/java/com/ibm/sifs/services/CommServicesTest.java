/*
 * Drives the communication service end to end over HTTP and checks what each call leaves in the
 * database, in the Solr index and in later replies. The main test creates a communication with
 * emotion and entity features, reads it back, links an evidence to it through the alert service,
 * then adds and removes tags, with each step's checks resting on the state the steps before it
 * left. The other two tests cover a feature naming an unknown entity type, which is refused with
 * no entity links written, and a communication sent without any features.
 */
package com.ibm.sifs.services;

import static com.ibm.sifs.services.Calls.array;
import static com.ibm.sifs.services.Calls.comm;
import static com.ibm.sifs.services.Calls.count;
import static com.ibm.sifs.services.Calls.email;
import static com.ibm.sifs.services.Calls.freshLong;
import static com.ibm.sifs.services.Calls.get;
import static com.ibm.sifs.services.Calls.name;
import static com.ibm.sifs.services.Calls.ok;
import static com.ibm.sifs.services.Calls.one;
import static com.ibm.sifs.services.Calls.party;
import static com.ibm.sifs.services.Calls.peopleEntity;
import static com.ibm.sifs.services.Calls.post;
import static com.ibm.sifs.services.Calls.solrDoc;
import static com.ibm.sifs.services.Calls.sql;
import static com.ibm.sifs.services.Calls.strings;
import static com.ibm.sifs.services.Calls.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** /commservice/v1: communications, their tags and the tag list. */
class CommServicesTest {

    /**
     * Root path joined with each endpoint of the communication service below.
     */
    private static final String COMM = "/commservice/v1";

    @Test
    void communicationIsCreatedReadTaggedAndUntagged() {
        int initiator = party("Ann", "Sender", null, 1, 0.3);
        int participant = party("Bob", "Receiver", null, 1, 0.3);
        // Applied to the initiator only; the participant is the one named in the entity feature.
        peopleEntity(initiator);
        // A fresh id keeps this run's rows and Solr document apart from those of earlier runs
        // against the same database.
        String commId = "c" + freshLong();
        // Emotion scores arrive as text, as the emotion analyzer writes them.
        JSONObject emotion = new JSONObject()
                .put("emotions", new JSONObject().put("anger", "0.632").put("joy", "0.1").put("sad", "0.2").put("disgust", "0.05").put("fear", "0.3"))
                .put("keywords", new JSONObject().put("anger", array("furious")).put("joy", array()).put("sad", array())
                        .put("disgust", array()).put("fear", array("worried")))
                .put("sentiment", new JSONObject().put("type", "negative").put("score", -0.6))
                .put("tags", array("angry"));
        // The entity feature names the participant both as an entity of type "people" and as an
        // annotation; both are checked below.
        JSONObject entity = new JSONObject()
                .put("entities", array(new JSONObject().put("name", name(participant)).put("type", "people")))
                .put("annotations", array(new JSONObject().put("entitytypeid", "3").put("entitytext", name(participant))))
                .put("tags", array("Person"));

        JSONObject created = ok(post(COMM + "/createComm",
                comm(commId, initiator, participant, "2017-04-09 11:00:00", "emotionFeature", emotion, "entityFeature", entity)));
        assertEquals("Success", created.getString("message"));
        // The mapping row stores the id with a "gcid-" prefix, so "c42" maps to "gcid-c42".
        assertEquals("gcid-" + commId, one("SELECT source_reference_id FROM comm_mapping WHERE communication_id = ?", commId));
        // The "people" entity is resolved to the participant's party id through comm_entities, not
        // stored as the name that was sent.
        assertEquals(participant, ((Number) one("SELECT e.entity_reference_id FROM comm_entity_rel r JOIN comm_entities e"
                + " ON e.entity_id = r.target_entity_id WHERE r.communication_id = ?", commId)).intValue());
        JSONObject edits = new JSONObject((String) one("SELECT entity_json FROM communication_edit WHERE communication_id = ?", commId));
        assertEquals(List.of(name(participant)), values(edits.getJSONArray("annotations"), "entitytext"));
        // The stored tag list is the emotion feature's tags followed by the entity feature's tags,
        // in that order.
        assertEquals(List.of("angry", "Person"), storedTags(commId));

        JSONObject indexed = solrDoc("comm_" + commId);
        // The score sent as the text "0.632" is indexed as the number 0.632.
        assertEquals(0.632, indexed.getDouble("anger_score"));
        assertEquals(-0.6, indexed.getDouble("negativesentiment_score"));
        // Keywords from every emotion are merged into one field; only anger and fear had any,
        // which gives furious then worried.
        assertEquals(List.of("furious", "worried"), strings(indexed.getJSONArray("all_keywords")));
        assertEquals(List.of("angry", "Person"), strings(indexed.getJSONArray("commtags")));
        // Only the entity feature's tags become lexicons; "angry" from the emotion feature is kept
        // out of this field.
        assertEquals(List.of("Person"), strings(indexed.getJSONArray("lexicon_ss")));
        assertEquals(List.of(name(participant)), strings(indexed.getJSONArray("entity")));
        // The "yyyy-MM-dd HH:mm:ss" start time is indexed in ISO form with a Z suffix.
        assertEquals("2017-04-09T11:00:00Z", indexed.getString("commstarttime"));

        JSONObject read = ok(get(COMM + "/communication/" + commId));
        JSONObject details = read.getJSONObject("communicationDetails");
        assertEquals("E-MAIL", details.getString("communicationType"));
        assertEquals(email(initiator), details.getString("initiator"));
        assertEquals(email(participant), details.getString("participants"));
        // The read reply shows the date as MM/dd/yyyy, so 2017-04-09 becomes 04/09/2017.
        assertEquals("04/09/2017", details.getString("date"));
        assertEquals(List.of("angry", "Person"), strings(details.getJSONObject("tags").getJSONArray("tags")));
        assertEquals(name(participant), read.getString("mentioned"));
        // No evidence refers to this communication yet; the next block adds one.
        assertEquals(0, read.getJSONArray("evidences").length());

        JSONObject mail = new JSONObject().put("type", "E-mail").put("riskscore", 0.5).put("description", "angry mail " + commId)
                .put("riskindicatorid", 17).put("timestamp", "04/09/2017 11:00:00").put("commid", commId)
                .put("involvedparties", array(new JSONObject().put("partyid", initiator)));
        // The evidence is created through the alert service and is tied to the communication only
        // by its commid.
        long evidenceId = post("/alertservice/v1/alert/createEvidence",
                new JSONObject().put("alert", new JSONObject().put("evidences", array(mail))))
                .message().getJSONArray("evidences").getJSONObject(0).getLong("evidenceid");
        JSONArray evidences = ok(get(COMM + "/communication/" + commId)).getJSONArray("evidences");
        // The communication's reply reports the evidence id as a string.
        assertEquals(List.of("" + evidenceId), values(evidences, "evidenceid"));
        assertEquals(List.of("angry mail " + commId), values(evidences, "description"));

        // "angry" is already present, so only "Insider" is new; comparing as sets ignores both
        // order and any repeated "angry".
        ok(post(COMM + "/communication/" + commId + "/createTag", new JSONObject().put("tags", array("Insider", "angry"))));
        assertEquals(Set.of("angry", "Person", "Insider"), sorted(storedTags(commId)));
        // The tag change must reach the Solr document as well as the database row.
        assertEquals(Set.of("angry", "Person", "Insider"), sorted(strings(solrDoc("comm_" + commId).getJSONArray("commtags"))));

        // Removing a tag updates both the stored features and the indexed commtags.
        ok(post(COMM + "/communication/" + commId + "/removeTag", new JSONObject().put("tags", array("angry"))));
        assertEquals(Set.of("Person", "Insider"), sorted(storedTags(commId)));
        assertEquals(Set.of("Person", "Insider"), sorted(strings(solrDoc("comm_" + commId).getJSONArray("commtags"))));

        // The tag is written straight into tag_master to check that /alltags reads that table; a
        // fresh name keeps the contains check meaningful across runs.
        String tag = "tag" + freshLong();
        sql("INSERT INTO tag_master (tag_name) VALUES (?)", tag);
        assertTrue(strings(ok(get(COMM + "/alltags")).getJSONArray("tags")).contains(tag));
    }

    @Test
    void communicationMentioningAnUnknownEntityTypeIsReportedAsAnError() {
        int initiator = party("Una", "Known", null, 1, 0.3);
        int participant = party("Ray", "Reader", null, 1, 0.3);
        peopleEntity(initiator);
        String commId = "c" + freshLong();
        // An entity whose type is neither "people" nor any other type the service accepts.
        JSONObject entity = new JSONObject().put("entities", array(new JSONObject().put("name", "Widget").put("type", "gizmo")));

        Calls.Reply reply = post(COMM + "/createComm", comm(commId, initiator, participant, "2017-04-09 11:00:00", "entityFeature", entity));
        // The status check also prints the reply, to make a failure easier to read.
        assertEquals(500, reply.status, reply.toString());
        assertEquals("Check JSON input", reply.json().getString("message"));
        // The failed create must not have left any entity links behind for this communication.
        assertEquals(0, count("SELECT COUNT(*) FROM comm_entity_rel WHERE communication_id = ?", commId));
    }

    @Test
    void communicationWithoutFeaturesIsCreated() {
        int initiator = party("Fay", "Plain", null, 1, 0.3);
        int participant = party("Lee", "Plain", null, 1, 0.3);
        String commId = "c" + freshLong();
        JSONObject plain = comm(commId, initiator, participant, "2017-04-09 11:00:00");
        // Drops the features object that comm() builds, so the request carries no features key at
        // all.
        plain.remove("features");

        assertEquals("Success", ok(post(COMM + "/createComm", plain)).getString("message"));
        assertEquals(1, count("SELECT COUNT(*) FROM comm_mapping WHERE communication_id = ?", commId));
    }

    /**
     * Reads the JSON text in comm_features.features and returns its "tags" array as strings.
     */
    private static List<String> storedTags(String commId) {
        String features = (String) one("SELECT features FROM comm_features WHERE communication_id = ?", commId);
        return strings(new JSONObject(features).getJSONArray("tags"));
    }

    /**
     * Turns a list into a sorted set, so comparisons with Set.of ignore order and duplicates.
     */
    private static Set<String> sorted(List<String> values) {
        return new TreeSet<>(values);
    }
}
