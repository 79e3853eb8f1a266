/*
 * Runs EvidencePersistence.persistRiskEvidence against a local HTTP server that plays the
 * createEvidence endpoint. It then checks the returned ids, the forwarded token and the fields of
 * the posted evidence. The handler records each request body and x-access-token header in two
 * lists, which the test reads once the call has returned. The indicator is filled and wrapped in a
 * riskIndicators array the way the transformers hand it over, so the asserts pin the field
 * mapping: type, score, ids, tickers joined by commas, the reformatted timestamp and the party
 * roles.
 */
package com.ibm.sifs.common.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.fci.jwt.FciJwt;
import com.ibm.sifs.ecomm.pojo.RiskIndicator;
import com.ibm.sifs.ecomm.util.CommUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * A risk indicator built as the transformers build it goes, as SparkUtil.persistsRiskEvidence sends
 * it, to a createEvidence endpoint on this machine, which checks what 008 reads from it.
 */
class EvidencePersistenceTest {

	@Test
	void postsTheEvidenceThatCreateEvidenceReads() throws Exception {
		// Filled on the server's dispatcher thread, one entry per request, and read by the asserts
		// only after persistRiskEvidence has got its reply.
		List<String> bodies = new ArrayList<String>();
		List<String> tokens = new ArrayList<String>();
		// Port 0 lets the system pick a free port, which is read back below to build the endpoint
		// URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/alertservice/v1/alert/createEvidence", exchange -> {
			bodies.add(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
			tokens.add(exchange.getRequestHeaders().getFirst("x-access-token"));
			// The reply's message field is itself a JSON string holding the evidences array; its
			// evidenceid 41 is what persistRiskEvidence must return, as the string "41".
			byte[] reply = "{\"message\":\"{\\\"evidences\\\":[{\\\"evidenceid\\\":41}]}\"}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		server.start();
		try {
			RiskIndicator rd = new RiskIndicator();
			rd.setId(12L);
			rd.setCode("RD12");
			rd.setScore(0.85);
			rd.setEvidenceTime("2024-03-01 09:15:00");
			rd.setCommId("c0ffee");
			rd.setEvidenceType("E-mail");
			rd.setDescription("Insider information shared by Alice Smith");
			// The first argument becomes the primary party and the second is split on ";", so "7"
			// and "8;9" give three parties: 7 as primary and the last as participant, as asserted
			// below.
			rd.setInvolvedParties(CommUtil.createInvolvedPartyList("7", "8;9"));
			rd.setTickers(Arrays.asList("ORCL", "MSFT"));
			// persistRiskEvidence takes an object whose riskIndicators array holds each
			// indicator's own JSON.
			String riskEvidenceJSON = new JSONObject().put("riskIndicators", new JSONArray().put(new JSONObject(rd.toJSON()))).toString();

			String token = new FciJwt("sifsjob", "admin").getToken();
			Map<String, String> properties = new HashMap<String, String>();
			properties.put("CreateEvidenceREST",
					"http://127.0.0.1:" + server.getAddress().getPort() + "/alertservice/v1/alert/createEvidence");
			properties.put("JWT_TOKEN", token);
			// The endpoint and the token reach EvidencePersistence only through these two property
			// keys.
			List<String> ids = new EvidencePersistence(properties).persistRiskEvidence(riskEvidenceJSON);

			assertEquals(Arrays.asList("41"), ids);
			assertEquals(Arrays.asList(token), tokens);
			JSONObject evidence = new JSONObject(bodies.get(0)).getJSONObject("alert").getJSONArray("evidences").getJSONObject(0);
			assertEquals("E-mail", evidence.getString("type"));
			assertEquals(0.85, evidence.getDouble("riskscore"));
			assertEquals(12L, evidence.getLong("riskindicatorid"));
			assertEquals("RD12", evidence.getString("riskindicator"));
			assertEquals("c0ffee", evidence.getString("commid"));
			assertEquals("ORCL,MSFT", evidence.getString("tickers"));
			// Only the date's form changes: the dashed year-month-day given to setEvidenceTime
			// becomes month/day/year with slashes, and the time stays as it was.
			assertEquals("03/01/2024 09:15:00", evidence.getString("timestamp"));
			assertEquals("Insider information shared by Alice Smith", evidence.getString("description"));
			JSONArray parties = evidence.getJSONArray("involvedparties");
			assertEquals(3, parties.length());
			assertEquals(7L, parties.getJSONObject(0).getLong("partyid"));
			assertEquals("primary", parties.getJSONObject(0).getString("role"));
			assertEquals("participant", parties.getJSONObject(2).getString("role"));
		} finally {
			// Stops with no delay, also when an assert fails, so the server's thread and port are
			// freed.
			server.stop(0);
		}
	}
}
