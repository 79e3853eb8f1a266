/*
 * Runs both jobs of ECommPipeline.main end to end with the shipped settings against the live
 * hosts, as two ordered tests that share static state. seed clears leftovers, loads the sample
 * SQL, seeds the services and posts the sample policy. The first test starts the stream job on its
 * own thread, waits for its consumer groups, posts the sample e-mail and chat, and waits for both
 * in SIFS.COMMUNICATION and comm_mapping. It then stops the streaming context and checks the
 * features, the entity relations, 008 and Solr. The second test needs those rows: it runs the
 * daily job for DAY and checks the risk evidence and the party, enterprise and behavior profiles.
 */
package com.ibm.sifs.ecomm.spark;

import static com.ibm.sifs.ecomm.PipelineHosts.await;
import static com.ibm.sifs.ecomm.PipelineHosts.indicatorId;
import static com.ibm.sifs.ecomm.PipelineHosts.origin;
import static com.ibm.sifs.ecomm.PipelineHosts.rows;
import static com.ibm.sifs.ecomm.PipelineHosts.set;
import static com.ibm.sifs.ecomm.PipelineHosts.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.sifs.ecomm.PipelineHosts;
import com.ibm.sifs.ecomm.util.Utility;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.spark.streaming.StreamingContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import scala.Option;

/**
 * The two jobs through ECommPipeline.main with the shipped settings and sample data: the sample
 * e-mail and chat posted to 007 come out of the Kafka stream with their features, in
 * SIFS.COMMUNICATION, in 008 and in Solr; then the daily run over that day posts their risk
 * evidence to 008 and writes the profiles.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ECommPipelineTest {

	/**
	 * The day the sample messages fall on; the daily run is given it, and clean removes
	 * communications whose start time begins with it.
	 */
	static final String DAY = "2021-03-05";
	/**
	 * Party ids the sample contacts must resolve to, and whose evidence, contact points and
	 * profiles clean deletes.
	 */
	static final long ALICE = 6000001L, BOB = 6000002L, CAROL = 6000003L;
	/**
	 * Eight hex characters of a random UUID, so each run gets fresh message ids and a consumer
	 * group of its own.
	 */
	static final String RUN = UUID.randomUUID().toString().replace("-", "").substring(0, 8);
	/**
	 * These replace the sample files' placeholder ids (see email() and chat()), so the hashed
	 * communication ids differ from run to run.
	 */
	static final String EMAIL_ID = "MSG-" + RUN, CHAT_ID = "CHAT-" + RUN;

	static Properties props;
	static String settings;
	/**
	 * Hashed with Utility.getUniqueHash from the source ids; the asserts find the pipeline's rows
	 * in both databases and in Solr by these hashes.
	 */
	static String emailCommId, chatCommId;

	@BeforeAll
	static void seed() throws Exception {
		// A master set from outside is kept; otherwise the job runs locally on two threads.
		if (System.getProperty("spark.master") == null) {
			System.setProperty("spark.master", "local[2]");
		}
		System.setProperty("spark.ui.enabled", "false");
		props = PipelineHosts.settings();
		// A group of its own that starts at the end of the topics, and short batches
		props.setProperty("group.id", "ecomm-pipeline-test-" + RUN);
		props.setProperty("kafkaDuration", "2");
		// main takes the path of a settings file, so the changed properties are written under
		// target and that path is passed on.
		settings = PipelineHosts.write(props, "ecomm-test.properties").toString();
		emailCommId = Utility.getUniqueHash(EMAIL_ID);
		chatCommId = Utility.getUniqueHash(CHAT_ID);

		// Cleaning first removes what an aborted earlier run left behind, so the counts and
		// profiles below start from the sample alone.
		clean();
		PipelineHosts.runSql("sample.sql");
		PipelineHosts.seedServices(props);
		// post already requires HTTP 200; the body carries its own status, which must also be 200
		// for the policy to count as taken.
		JSONObject policy = PipelineHosts.post(props.getProperty("policyServiceUrl"), new JSONObject(PipelineHosts.sample("policy.json")));
		assertEquals(200, policy.getInt("status"), policy.toString());
	}

	@AfterAll
	static void removeData() throws Exception {
		// Only the rows of 008 keyed by this run's two communication ids are removed.
		for (String table : new String[] {"comm_features", "communication_edit", "comm_entity_rel", "comm_mapping"}) {
			update("sifs", "DELETE FROM " + table + " WHERE communication_id IN (?, ?)", emailCommId, chatCommId);
		}
		// Deletes by query on the Solr ids comm_ followed by each communication id; commit=true
		// makes the removal visible at once.
		PipelineHosts.post(PipelineHosts.SOLR + "update?commit=true", new JSONObject().put("delete",
				new JSONObject().put("query", "id:\"comm_" + emailCommId + "\" OR id:\"comm_" + chatCommId + "\"")));
		clean();
	}

	/** Removes what this test writes: the sample's policy, parties and profiles, the day's communications and their traces. */
	static void clean() throws Exception {
		// The policy code is read from the same sample file that seed posts, so the row removed is
		// the one that was seeded.
		update("sifs", "DELETE FROM policy WHERE policy_code = ?",
				new JSONObject(PipelineHosts.sample("policy.json")).getJSONObject("policy").getString("policycode"));
		for (long party : new long[] {ALICE, BOB, CAROL}) {
			// The relation rows are found through risk_evidence, so they must go first; deleted
			// after the evidence, the subquery would match nothing and they would stay.
			for (String rel : new String[] {"evidence_involved_party_rel", "evidence_ticker_rel"}) {
				update("sifs", "DELETE FROM " + rel + " WHERE risk_evidence_id IN (SELECT risk_evidence_id FROM risk_evidence"
						+ " WHERE party_id = ?)", party);
			}
			update("sifs", "DELETE FROM risk_evidence WHERE party_id = ?", party);
			update("sifs", "DELETE FROM party_contact_point WHERE party_id = ?", party);
			update("sifs", "DELETE FROM party_master WHERE party_id = ?", party);
			update("SIFS", "DELETE FROM PARTY_BEHAVIOR_PROFILE WHERE PARTY_ID = ?", party);
		}
		// Removes the profiles of every party for each of the daily run's indicators, not only
		// those of the three test parties.
		for (String key : PipelineHosts.INDICATORS) {
			update("SIFS", "DELETE FROM PARTY_PROFILE WHERE RISK_INDICATOR_ID = ?", indicatorId(props, key));
			update("SIFS", "DELETE FROM ENTERPRISE_PROFILE WHERE RISK_INDICATOR_ID = ?", indicatorId(props, key));
		}
		// The entity relations are again found through COMMUNICATION, so they are deleted before
		// it; LIKE with DAY + "%" matches any start time on that day.
		update("SIFS", "DELETE FROM COMM_ENTITY_REL WHERE COMMUNICATIONID IN (SELECT COMMUNICATIONID FROM COMMUNICATION"
				+ " WHERE COMMSTARTTIME LIKE ?)", DAY + "%");
		update("SIFS", "DELETE FROM COMMUNICATION WHERE COMMSTARTTIME LIKE ?", DAY + "%");
	}

	@Test
	@Order(1)
	void emailAndChatComeOutOfTheStreamWithTheirFeatures() throws Exception {
		// A one-slot array lets the lambda hand back what main threw, since a lambda may not
		// assign a local variable.
		Throwable[] failure = new Throwable[1];
		Thread job = new Thread(() -> {
			try {
				// Blocks until the streaming context stops, which the finally block below does.
				ECommPipeline.main(new String[] {settings, "stream"});
			} catch (Throwable e) {
				failure[0] = e;
			}
		}, "ecomm-stream");
		job.start();
		try {
			// The streams have their partitions once each topic's group has committed its positions
			try (Admin admin = Admin.create(Map.of(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, props.getProperty("bootstrap.servers")))) {
				for (String topic : new String[] {"sifs.email.in", "sifs.chat.in"}) {
					// Each topic has its own group, named group.id plus "." plus the topic.
					// assertNull throws an AssertionError, which await does not catch, so a failed
					// job ends the wait at once instead of after 180 seconds.
					await("the consumer group of " + topic, 180, () -> {
						assertNull(failure[0]);
						Set<String> topics = new HashSet<String>();
						admin.listConsumerGroupOffsets(props.getProperty("group.id") + "." + topic).partitionsToOffsetAndMetadata().get()
								.keySet().forEach(partition -> topics.add(partition.topic()));
						// Ready only once the group's committed offsets name exactly this topic.
						return topics.equals(set(topic));
					});
				}
			}
			// The endpoints for raw messages sit on the same host and port as the policy service.
			String war = origin(props.getProperty("policyServiceUrl"));
			// The trailing pair is sent as the request header source.
			HttpResponse<String> email = PipelineHosts.send("POST", war + "/data/email", "text/plain", email(), "source", "ACTIANCE");
			assertEquals(200, email.statusCode(), email.body());
			HttpResponse<String> chat = PipelineHosts.send("POST", war + "/data/chat", "text/plain", chat(), "source", "ACTIANCE");
			assertEquals(200, chat.statusCode(), chat.body());

			// Two rows in each store means both messages went through; a failed job ends the wait
			// at once, as above.
			await("both communications in SIFS.COMMUNICATION and in 008", 240, () -> {
				assertNull(failure[0]);
				return rows("SIFS", "SELECT 1 FROM COMMUNICATION WHERE COMMUNICATIONID IN (?, ?)", emailCommId, chatCommId).size() == 2
						&& rows("sifs", "SELECT 1 FROM comm_mapping WHERE communication_id IN (?, ?)", emailCommId, chatCommId).size() == 2;
			});
		} finally {
			// stop(false, false) stops the streaming context without stopping the Spark context
			// and without waiting for queued batches, which also lets main return on the job
			// thread.
			Option<StreamingContext> active = StreamingContext.getActive();
			if (active.isDefined()) {
				active.get().stop(false, false);
			}
			// Waits at most two minutes; the asserts after it report a job that is still running
			// or one that failed.
			job.join(120_000);
		}
		assertFalse(job.isAlive(), "the stream did not end when its context stopped");
		assertNull(failure[0]);

		JSONObject mail = communication(emailCommId);
		assertEquals("e-mail", mail.getString("COMMTYPE"));
		assertEquals(EMAIL_ID, mail.getString("SOURCECOMMID"));
		// A late evening start, which the daily run later scores as unusual timing for the e-mail.
		assertEquals(DAY + " 21:30:00", mail.getString("COMMSTARTTIME"));
		assertEquals("alice.ames@ecomm-test.example", mail.getString("INITIATORCONTACT"));
		// Several participants' contacts, and their ids below, are joined with ";".
		assertEquals("bob.burns@ecomm-test.example;carol.cruz@ecomm-test.example", mail.getString("PARTICIPANTSCONTACT"));
		assertEquals(ALICE + "", mail.getString("INITIATORID"));
		assertEquals("Alice Ames", mail.getString("INITIATORNAME"));
		assertEquals(BOB + ";" + CAROL, mail.getString("PARTICIPANTSID"));
		assertEquals("false", mail.getString("OUTOFOFFICE"));
		// An empty tags array: preprocessing tagged the e-mail neither out of office nor spam.
		assertEquals("[]", feature(mail, "PREPROCESSINGFEATURE").getJSONArray("tags").toString());
		assertEquals(Arrays.asList("Bob Burns/people", "ORCL/ticker"), entities(feature(mail, "ENTITYFEATURE")));
		assertEquals(set("insiderinformation", "ticker"), set(feature(mail, "CONCEPTFEATURE").getJSONArray("tags")));
		JSONObject emotion = feature(mail, "EMOTIONFEATURE");
		// Emotion scores are stored as strings.
		assertEquals("0.632", emotion.getJSONObject("emotions").getString("anger"));
		assertEquals("negative", emotion.getJSONObject("sentiment").getString("type"));
		// The disclaimer ("... do not share it") was cut off before the classifier saw the text
		assertEquals(set("general"), set(feature(mail, "CLASSIFICATIONFEATURE").getJSONArray("tags")));
		assertEquals(new JSONArray().put("en").toString(), feature(mail, "LANGUAGEFEATURE").getJSONArray("languages").toString());
		assertEquals(new JSONArray().put("intent").toString(), feature(mail, "RULEFEATURE").getJSONArray("tags").toString());
		// TAGS gathers the tags of the separate features, so it must hold both a concept tag and
		// the rule tag.
		assertTrue(set(new JSONObject(mail.getString("TAGS")).getJSONArray("tags")).containsAll(set("insiderinformation", "intent")));

		JSONObject chat = communication(chatCommId);
		assertEquals("chat", chat.getString("COMMTYPE"));
		assertEquals("alice.ames", chat.getString("INITIATORCONTACT"));
		assertEquals(BOB + "", chat.getString("PARTICIPANTSID"));
		assertEquals(set("recruitvictims", "recruitconspirators"), set(feature(chat, "CONCEPTFEATURE").getJSONArray("tags")));
		assertEquals(set("confidential"), set(feature(chat, "CLASSIFICATIONFEATURE").getJSONArray("tags")));
		assertEquals(new JSONArray().put("intent").toString(), feature(chat, "RULEFEATURE").getJSONArray("tags").toString());

		// The initiator mentions Bob Burns and ORCL
		assertEquals(2, rows("SIFS", "SELECT 1 FROM COMM_ENTITY_REL WHERE COMMUNICATIONID = ? AND SOURCEENTITY = 'Alice Ames'"
				+ " AND ENTITYRELATIONTYPE = 'mentions'", emailCommId).size());

		// 008 keeps the mapping and the features; Solr has both documents
		assertEquals(EMAIL_ID, rows("sifs", "SELECT source_reference_id FROM comm_mapping WHERE communication_id = ?", emailCommId)
				.get(0).get(0));
		assertEquals(1, rows("sifs", "SELECT 1 FROM comm_features WHERE communication_id = ?", chatCommId).size());
		JSONObject solrMail = solr(emailCommId);
		assertEquals(EMAIL_ID, solrMail.getString("sourcereferenceid"));
		// commtags holds the concept and rule tags together.
		assertTrue(set(solrMail.getJSONArray("commtags")).containsAll(set("insiderinformation", "ticker", "intent")));
		assertTrue(set(solr(chatCommId).getJSONArray("commtags")).containsAll(set("recruitvictims", "confidential")));
	}

	/**
	 * Scores what the stream test left; the first assert stops it with a clear message when that
	 * test did not write both communications.
	 */
	@Test
	@Order(2)
	void dailyRunPostsTheEvidenceAndWritesTheProfiles() throws Exception {
		assertEquals(2, rows("SIFS", "SELECT 1 FROM COMMUNICATION WHERE COMMUNICATIONID IN (?, ?)", emailCommId, chatCommId).size(),
				"the stream job left no communications to score");
		// Runs the daily job for DAY on this thread and returns when it has finished.
		ECommPipeline.main(new String[] {settings, "daily", DAY});

		// Evidence per communication: anger, late hours and insider information in the e-mail, the
		// recruiting in the chat; per party: who sent, received and recruited
		Set<String> evidence = new HashSet<String>();
		// The BETWEEN range takes in the indicators whose ids lie between those of sadRD and
		// recruitConspiratorsAnomalyRD; date_time >= DAY drops evidence of earlier days.
		for (List<Object> row : rows("sifs", "SELECT risk_indicator_id, COALESCE(communication_id, ''), party_id FROM risk_evidence"
				+ " WHERE risk_indicator_id BETWEEN ? AND ? AND (communication_id IN (?, ?) OR party_id IN (?, ?, ?))"
				+ " AND date_time >= ?", indicatorId(props, "sadRD"), indicatorId(props, "recruitConspiratorsAnomalyRD"),
				emailCommId, chatCommId, ALICE, BOB, CAROL, DAY)) {
			// Each row becomes "indicator:kind:party", where kind is email, chat or empty for
			// evidence tied only to a party, as in the id of inboundAnomalyRD + "::" + BOB.
			// COALESCE keeps the column non-null so equals can be called on it.
			evidence.add(row.get(0) + ":" + (row.get(1).equals(emailCommId) ? "email" : row.get(1).equals(chatCommId) ? "chat" : "")
					+ ":" + row.get(2));
		}
		for (String expected : new String[] {
				indicatorId(props, "angerRD") + ":email:" + ALICE, indicatorId(props, "unusualTimingRD") + ":email:" + ALICE,
				indicatorId(props, "insiderInformationRD") + ":email:" + ALICE,
				indicatorId(props, "recruitVictimsRD") + ":chat:" + ALICE, indicatorId(props, "recruitConspiratorsRD") + ":chat:" + ALICE,
				indicatorId(props, "inboundAnomalyRD") + "::" + BOB, indicatorId(props, "inboundAnomalyRD") + "::" + CAROL,
				indicatorId(props, "outboundAnomalyRD") + "::" + ALICE, indicatorId(props, "confidentialAnomalyRD") + "::" + ALICE,
				indicatorId(props, "recruitVictimsAnomalyRD") + "::" + ALICE,
				indicatorId(props, "recruitConspiratorsAnomalyRD") + "::" + ALICE}) {
			// The failure message lists the whole set found, so a wrong party or kind shows at
			// once.
			assertTrue(evidence.contains(expected), expected + " missing from " + evidence);
		}
		// Only the e-mail's start time falls outside working hours.
		assertFalse(evidence.contains(indicatorId(props, "unusualTimingRD") + ":chat:" + ALICE), "the chat was in working hours");
		assertEquals("ORCL", rows("sifs", "SELECT t.ticker FROM evidence_ticker_rel t JOIN risk_evidence e ON e.risk_evidence_id"
				+ " = t.risk_evidence_id WHERE e.communication_id = ? AND e.risk_indicator_id = ?", emailCommId,
				indicatorId(props, "insiderInformationRD")).get(0).get(0));

		// Party profile of the day: the scores, then the mean over the window
		assertEquals(0.316, profile(ALICE, "angerRD", "SCORE"), 1e-9);
		// 0.316 is half the e-mail's anger of 0.632, with two communications of ALICE on that day;
		// the mean averages 0.316 with one other score of 0.1, giving 0.208.
		assertEquals((0.1 + 0.316) / 2, profile(ALICE, "angerRD", "MEAN"), 1e-9);
		// BOB received both messages and CAROL only the e-mail, hence inbound 2 and 1; ALICE sent
		// both, hence outbound 2, and only the chat is classified confidential, hence 1. The
		// enterprise mean is (2 + 1) / 2 = 1.5.
		assertEquals(2.0, profile(BOB, "inboundAnomalyRD", "SCORE"), 1e-9);
		assertEquals(1.0, profile(CAROL, "inboundAnomalyRD", "SCORE"), 1e-9);
		assertEquals(2.0, profile(ALICE, "outboundAnomalyRD", "SCORE"), 1e-9);
		assertEquals(1.0, profile(ALICE, "confidentialAnomalyRD", "SCORE"), 1e-9);
		// Enterprise profile of the day: inbound counts 2 and 1
		assertEquals(1.5, ((Number) rows("SIFS", "SELECT MEAN FROM ENTERPRISE_PROFILE WHERE DATE = ? AND RISK_INDICATOR_ID = ?",
				Date.valueOf(DAY), indicatorId(props, "inboundAnomalyRD")).get(0).get(0)).doubleValue(), 1e-9);
		// Behavior profile: the day's strongest anger and lowest sentiment of Alice's two communications
		List<Object> behavior = rows("SIFS", "SELECT ANGER_SCORE, NEGATIVE_SENTIMENT_SCORE, COMMUNICATION_COUNT FROM"
				+ " PARTY_BEHAVIOR_PROFILE WHERE PARTY_ID = ? AND DATE = ?", ALICE, Date.valueOf(DAY)).get(0);
		// 0.632 is the e-mail's anger, the higher of the two; the count 2 covers the e-mail and
		// the chat.
		assertEquals(0.632, ((Number) behavior.get(0)).doubleValue(), 1e-9);
		assertTrue(((Number) behavior.get(1)).doubleValue() < 0);
		assertEquals(2L, ((Number) behavior.get(2)).longValue());
	}

	/**
	 * Requires exactly one non-null value for the party, DAY and the key's indicator; column goes
	 * straight into the SQL, so only column names written in this class are passed.
	 */
	static double profile(long party, String key, String column) throws Exception {
		List<List<Object>> found = rows("SIFS", "SELECT " + column + " FROM PARTY_PROFILE WHERE PARTY_ID = ? AND DATE = ?"
				+ " AND RISK_INDICATOR_ID = ?", party, Date.valueOf(DAY), indicatorId(props, key));
		assertEquals(1, found.size(), "profile of " + party + " for " + key);
		assertNotNull(found.get(0).get(0), column + " of " + party + " for " + key);
		return ((Number) found.get(0).get(0)).doubleValue();
	}

	/** The sample messages, each with this run's id. */
	static String email() throws Exception {
		// Only the placeholder id changes; the rest of the sample message is sent as shipped.
		return PipelineHosts.sample("email.xml").replace("MSG-0001", EMAIL_ID);
	}

	static String chat() throws Exception {
		return PipelineHosts.sample("chat.xml").replace("CHAT-0001", CHAT_ID);
	}

	/** The row of SIFS.COMMUNICATION, its columns by name. */
	static JSONObject communication(String commId) throws Exception {
		// Read by position, so this array fixes both the SELECT list and the keys of the result.
		String[] columns = {"COMMTYPE", "SOURCECOMMID", "COMMSTARTTIME", "INITIATORCONTACT", "INITIATORID", "INITIATORNAME",
				"PARTICIPANTSCONTACT", "PARTICIPANTSID", "OUTOFOFFICE", "PREPROCESSINGFEATURE", "ENTITYFEATURE", "CONCEPTFEATURE",
				"EMOTIONFEATURE", "CLASSIFICATIONFEATURE", "LANGUAGEFEATURE", "RULEFEATURE", "TAGS"};
		List<Object> row = rows("SIFS", "SELECT " + String.join(",", columns) + " FROM COMMUNICATION WHERE COMMUNICATIONID = ?", commId)
				.get(0);
		JSONObject comm = new JSONObject();
		for (int i = 0; i < columns.length; i++) {
			// A null column becomes "", since org.json's put drops a key given null and getString
			// would then throw; feature() treats "" as a missing feature.
			comm.put(columns[i], row.get(i) == null ? "" : row.get(i));
		}
		return comm;
	}

	static JSONObject feature(JSONObject comm, String column) {
		// An empty column means the pipeline stored no value for that feature.
		assertFalse(comm.getString(column).isEmpty(), column + " is empty");
		return new JSONObject(comm.getString(column));
	}

	static List<String> entities(JSONObject entityFeature) {
		List<String> entities = new ArrayList<String>();
		JSONArray array = entityFeature.getJSONArray("entities");
		for (int i = 0; i < array.length(); i++) {
			// Kept in order as name/type, so the assert on this list checks the order too.
			entities.add(array.getJSONObject(i).getString("name") + "/" + array.getJSONObject(i).getString("type"));
		}
		return entities;
	}

	static JSONObject solr(String commId) throws Exception {
		// The quoted id query is URL-encoded, and exactly one document must match.
		HttpResponse<String> response = PipelineHosts.send("GET", PipelineHosts.SOLR + "select?wt=json&q="
				+ URLEncoder.encode("id:\"comm_" + commId + "\"", StandardCharsets.UTF_8), null, null);
		JSONArray docs = new JSONObject(response.body()).getJSONObject("response").getJSONArray("docs");
		assertEquals(1, docs.length(), "Solr documents of " + commId);
		return docs.getJSONObject(0);
	}
}
