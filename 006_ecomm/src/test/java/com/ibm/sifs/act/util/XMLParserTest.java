/*
 * Checks the path from exported XML to pipeline rows. XMLParser turns an e-mail and a chat into
 * JSON strings, and Spark reads both into one Dataset. CommUtil.convertRowDataset then enriches
 * them from a party master split by communication type and from a policy map keyed by category.
 * The assertions fix how senders, recipients and times are chosen and how parties missing from the
 * master are treated.
 */
package com.ibm.sifs.act.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.sifs.JavaSparkSessionSingleton;
import com.ibm.sifs.ecomm.pojo.Party;
import com.ibm.sifs.ecomm.pojo.Policy;
import com.ibm.sifs.ecomm.util.CommUtil;
import com.ibm.sifs.ecomm.util.Utility;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Parses an exported e-mail and chat, reads the JSON as CommProcessor does and turns it into the
 * pipeline's rows with CommUtil.convertRowDataset, against a small party master.
 */
class XMLParserTest {

	/**
	 * The bcc repeats the to address and the cc address has no master entry, so the e-mail row
	 * covers a repeated recipient and an unknown party.
	 */
	static final String EMAIL = "<email><id>MSG-1001</id><from>alice@bank.example</from>"
			+ "<to>bob@bank.example</to><cc>carol@bank.example</cc><bcc>bob@bank.example</bcc>"
			+ "<subject>Q3 numbers</subject><sent>2024-03-01T09:15:00</sent>"
			+ "<body>Keep this between us.</body><attachment>q3.xlsx</attachment><queue>q1</queue></email>";
	/**
	 * The chat has one participant element and two message senders; the escaped ampersand checks
	 * entity decoding in the text.
	 */
	static final String CHAT = "<chat><id>CHAT-77</id><participant>bob</participant>"
			+ "<message from=\"alice\" time=\"2024-03-01T10:00:05\">Hi Bob</message>"
			+ "<message from=\"dave\" time=\"2024-03-01T10:02:00\">Hello &amp; welcome</message></chat>";

	/**
	 * Every test party gets the same job role; a null last name is allowed and yields a party name
	 * of the first name alone.
	 */
	static Party party(long id, String first, String last) {
		Party party = new Party();
		party.setPartyId(id);
		party.setFirstName(first);
		party.setLastName(last);
		party.setJobRole("Trader");
		return party;
	}

	@Test
	void exportsBecomeTheCommunicationRowsOfThePipeline() throws Exception {
		String email = XMLParser.parseEmailData(EMAIL);
		String chat = XMLParser.parseChatData(CHAT);
		JSONObject emailJSON = new JSONObject(email);
		// totalSize is the length of the raw XML text, and both values are strings inside a
		// metaFeatures value that is itself a JSON string.
		assertEquals("{\"features\":[{\"totalSize\":\"" + EMAIL.length() + "\"},{\"noOfAttachments\":\"1\"}]}",
				emailJSON.getString("metaFeatures"));
		JSONObject chatJSON = new JSONObject(chat);
		// Chat text puts each message on its own line as sender, colon, text, with &amp; decoded;
		// a chat has an empty subject.
		assertEquals("alice: Hi Bob\ndave: Hello & welcome", chatJSON.getString("commText"));
		assertEquals("", chatJSON.getString("commSubject"));

		SparkSession spark = JavaSparkSessionSingleton.getInstance(
				new SparkConf().setMaster("local[1]").setAppName("XMLParserTest").set("spark.ui.enabled", "false"));
		JavaSparkContext jsc = JavaSparkContext.fromSparkContext(spark.sparkContext());
		// Reading both JSON strings together gives one inferred schema holding the fields of both.
		Dataset<Row> commDataSet = spark.read().json(jsc.parallelize(Arrays.asList(email, chat)));

		Map<String, Party> emailParties = new HashMap<String, Party>();
		emailParties.put("alice@bank.example", party(7, "Alice", "Smith"));
		emailParties.put("bob@bank.example", party(8, "Bob", "Jones"));
		Map<String, Party> chatParties = new HashMap<String, Party>();
		chatParties.put("alice", party(7, "Alice", "Smith"));
		chatParties.put("dave", party(9, "Dave", null));
		Map<String, Object> masterDataMap = new HashMap<String, Object>();
		// Parties are looked up by address for e-mail and by handle for chat, under keys matching
		// the commType values asserted below.
		masterDataMap.put("e-mail", emailParties);
		masterDataMap.put("chat", chatParties);
		Policy policy = new Policy();
		policy.setPolicyCode("P1");
		policy.setFeatures(Arrays.asList("emotionFeature"));
		Map<String, Object> policyRoleMap = new HashMap<String, Object>();
		// Policies are grouped by category and then by code; P1's single feature is what must
		// appear in featureMap.
		policyRoleMap.put("system", Collections.singletonMap("P1", policy));

		List<Row> rows = CommUtil.convertRowDataset(commDataSet, policyRoleMap, masterDataMap)
				.orderBy("sourceCommId").collectAsList();

		Row chatRow = rows.get(0);
		assertEquals(Utility.getUniqueHash("CHAT-77"), chatRow.getAs("communicationId"));
		assertEquals("chat", chatRow.getAs("commType"));
		assertEquals("e-comm", chatRow.getAs("commChannel"));
		// Chat start and end come from the first and last message times with the T replaced by a
		// space, and the first message's sender is the initiator.
		assertEquals("2024-03-01 10:00:05", chatRow.getAs("commStartTime"));
		assertEquals("2024-03-01 10:02:00", chatRow.getAs("commEndTime"));
		assertEquals("alice", chatRow.getAs("initiator"));
		// Participants keep the listed handle and add the other sender, but only the one found in
		// the chat master gives an id and a name; party 9 has no last name, so its name is the
		// first name alone.
		assertEquals("bob;dave", chatRow.getAs("participants"));
		assertEquals("9", chatRow.getAs("participantsId"));
		assertEquals("Dave", chatRow.getAs("participantsName"));

		Row emailRow = rows.get(1);
		assertEquals("MSG-1001", emailRow.getAs("sourceCommId"));
		assertEquals("e-mail", emailRow.getAs("commType"));
		assertEquals("Q3 numbers", emailRow.getAs("commSubject"));
		assertEquals("Keep this between us.", emailRow.getAs("commText"));
		assertEquals("2024-03-01 09:15:00", emailRow.getAs("commStartTime"));
		// An e-mail starts and ends at its sent time.
		assertEquals("2024-03-01 09:15:00", emailRow.getAs("commEndTime"));
		assertEquals("7", emailRow.getAs("initiatorId"));
		assertEquals("Alice Smith", emailRow.getAs("initiatorName"));
		// The bcc address already in to is not repeated, and the cc party lacks a master entry, so
		// the ids and names list only party 8.
		assertEquals("bob@bank.example;carol@bank.example", emailRow.getAs("participants"));
		assertEquals("8", emailRow.getAs("participantsId"));
		assertEquals("Bob Jones", emailRow.getAs("participantsName"));
		// Queue elements become a JSON array string of id objects.
		assertEquals("[{\"id\":\"q1\"}]", emailRow.getAs("queues"));
		assertTrue(emailRow.getJavaMap(emailRow.fieldIndex("featureMap")).containsKey("emotionFeature"));
	}
}
