/*
 * Runs six ordered HTTP tests against the deployed voice data service: a heartbeat check, a
 * multipart export, an import of that call, streaming its audio, a bulk tar.gz export and an
 * export that carries no audio. Every run uses a fresh COMM_ID and GCID, shared as static state by
 * all tests, and the GCID's unique hash names the archive folder and the audio URL. seed writes
 * the database rows, risk-model lexicon and Solr document that import and bulk export need, and is
 * called at the start of those two tests. cleanUp removes the rows and the Solr document by
 * COMM_ID once all tests finish, and call, post and update do the HTTP and JDBC work.
 */
package com.ibm.sifs.voice.services;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.fci.jwt.FciJwt;
import com.ibm.sifs.services.common.util.SIUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The voice data war as Jetty runs it (port 9087, /SIFSVoiceDataService), against the local
 * "HDFS" under the server's user.dir (pom), MariaDB sifs, the risk-model stand-in and Solr. One
 * call is exported first; the later tests read it back. Calls carry a token, but for the heartbeat.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VoiceDataServiceTest {

    static final String HOST = "http://127.0.0.1:9087";
    static final String URL = HOST + "/SIFSVoiceDataService/voice/v1";
    /**
     * Falls back to the working directory when the basedir property is absent; the parent folder
     * is taken, so DATA and the archive path returned by the bulk export are both resolved from
     * there.
     */
    static final Path ROOT = Paths.get(System.getProperty("basedir", "."), "..").normalize();
    static final Path DATA = ROOT.resolve("target/voice-data");
    static final String DB = "jdbc:mariadb://127.0.0.1:3306/sifs?user=root";
    /**
     * commit=true makes Solr commit after each update, so seeded and deleted documents take effect
     * before the next request.
     */
    static final String SOLR = "http://127.0.0.1:8983/solr/sifs/update?commit=true";
    /**
     * Built once and sent as the x-access-token header by call and by the audio test.
     */
    static final String TOKEN = new FciJwt("voice-test", "admin").getToken();

    /**
     * A random id per run keeps runs apart; cleanUp and cleanRows delete by this value only.
     */
    static final String COMM_ID = "voice-test-" + UUID.randomUUID();
    /**
     * Sent as GlobalCommId in METADATA and stored as source_reference_id in comm_mapping; its hash
     * names the call's folder.
     */
    static final String GCID = "gcid-" + COMM_ID;
    static final String DATE = "2024-03-16";
    /**
     * The same id goes into the communication_edit annotation and the lexicon posted to the
     * risk-model service, which is how the bulk analysis resolves the name VoiceTestSecurities.
     */
    static final int LEXICON_ID = 9101;
    /**
     * The tests only compare these bytes after export, streaming and bulk archiving; nothing here
     * parses them as audio.
     */
    static final byte[] AUDIO = "RIFF....WAVEfmt not really a wav, just bytes to carry".getBytes(StandardCharsets.UTF_8);
    /**
     * The date part of CallStartTimeStamp equals DATE, which the export test expects as the
     * archive folder, and AudioFileName is the name the audio is stored under (call.wav, not the
     * uploaded upload.wav).
     */
    static final JSONObject METADATA = new JSONObject().put("CallStartTimeStamp", DATE + " 10:00:00")
            .put("GlobalCommId", GCID).put("AudioFileName", "call.wav")
            .put("Initiator", new JSONObject().put("ContactID", "jdoe"));
    /**
     * Two utterance blocks: the first has one nBest hypothesis, the second none, so import yields
     * 2 utterances and one alternate list whose first entry is "by it now".
     */
    static final JSONObject TRANSCRIPT = new JSONObject().put("allUtterances", new JSONArray()
            .put(new JSONObject().put("utteranceStart", 0.0).put("utteranceEnd", 1.5)
                    .put("utterances", new JSONArray().put(new JSONObject().put("SpeakerId", 1).put("Utterance", "buy it now").put("startTime", 0.2)))
                    .put("nBestHypotheses", new JSONArray().put(new JSONObject().put("text", "by it now"))))
            .put(new JSONObject().put("utteranceStart", 1.5).put("utteranceEnd", 3.0)
                    .put("utterances", new JSONArray().put(new JSONObject().put("SpeakerId", 2).put("Utterance", "done")))));

    /**
     * The folder name under voice_archive/DATE and the path segment of the audio URL both come
     * from this.
     */
    static String hash() throws Exception {
        return SIUtil.getUniqueHash(GCID);
    }

    @Test
    @Order(1)
    void isServiceAliveWithoutATokenButNothingElse() throws Exception {
        // toString on the first reply and consume on the second read each entity to its end, which
        // hands the connection back before the next execute.
        try (CloseableHttpClient http = HttpClients.createDefault()) {
            HttpResponse alive = http.execute(new HttpGet(URL + "/isServiceAlive"));
            assertEquals(200, alive.getStatusLine().getStatusCode());
            assertEquals("Success", new JSONObject(EntityUtils.toString(alive.getEntity())).getString("message"));
            HttpResponse other = http.execute(new HttpGet(URL + "/" + COMM_ID));
            EntityUtils.consume(other.getEntity());
            // A communication read with no token must be refused, while the heartbeat above needs
            // none.
            assertEquals(401, other.getStatusLine().getStatusCode());
        }
    }

    @Test
    @Order(2)
    void exportWritesTheCallIntoHdfs() throws Exception {
        // Part names metadata, transcript and audiofile are the ones the service reads; transcript
        // goes as plain text.
        HttpPost post = new HttpPost(URL + "/export");
        post.setEntity(MultipartEntityBuilder.create()
                .addTextBody("metadata", METADATA.toString(), ContentType.APPLICATION_JSON)
                .addTextBody("transcript", TRANSCRIPT.toString(), ContentType.TEXT_PLAIN)
                .addBinaryBody("audiofile", AUDIO, ContentType.create("audio/wav"), "upload.wav").build());
        // Runs first among the data tests; tests 3 to 5 read the folder this export creates.
        assertEquals("success", call(post, 200).getString("result"));

        // For example voice_archive/2024-03-16/<hash of gcid-voice-test-…>.
        Path dir = DATA.resolve("voice_archive/" + DATE + "/" + hash());
        // Exact string comparison: the metadata must be stored byte for byte as sent, while later
        // tests compare with similar, which ignores key order.
        assertEquals(METADATA.toString(), new String(Files.readAllBytes(dir.resolve("metadata.json")), StandardCharsets.UTF_8));
        assertEquals(TRANSCRIPT.toString(), new String(Files.readAllBytes(dir.resolve("transcript.txt")), StandardCharsets.UTF_8));
        assertArrayEquals(AUDIO, Files.readAllBytes(dir.resolve("call.wav")));
    }

    @Test
    @Order(3)
    void importReadsTheCallByItsCommunicationId() throws Exception {
        // Import needs the comm_mapping row that links COMM_ID to GCID and the date, so the rows
        // are written before the read.
        seed();
        JSONObject reply = call(new HttpGet(URL + "/" + COMM_ID), 200);
        assertTrue(METADATA.similar(reply.getJSONObject("metadata")));
        JSONArray utterances = reply.getJSONObject("transcript").getJSONArray("Utterances");
        assertEquals(2, utterances.length());
        assertEquals("Speaker 1", utterances.getJSONObject(0).getString("Speaker"));
        assertEquals("buy it now", utterances.getJSONObject(0).getString("Speech"));
        // 0 is the index of this utterance's list in AlternateUtterances, checked on the next
        // line.
        assertEquals(0, utterances.getJSONObject(0).getInt("alternateutterance"));
        assertEquals("by it now", reply.getJSONObject("transcript").getJSONArray("AlternateUtterances").getJSONArray(0).getJSONObject(0).getString("text"));
        // A relative path; the next test fetches it on HOST.
        assertEquals("/SIFSVoiceDataService/voice/v1/" + DATE + "/" + hash() + "/audio", reply.getString("audiourl"));
    }

    @Test
    @Order(4)
    void audioIsStreamedFromItsUrl() throws Exception {
        try (CloseableHttpClient http = HttpClients.createDefault()) {
            HttpGet get = new HttpGet(HOST + "/SIFSVoiceDataService/voice/v1/" + DATE + "/" + hash() + "/audio");
            get.setHeader("x-access-token", TOKEN);
            HttpResponse response = http.execute(get);
            assertEquals(200, response.getStatusLine().getStatusCode());
            // The reply carries audio/x-wav even though the part was uploaded as audio/wav.
            assertEquals("audio/x-wav", response.getEntity().getContentType().getValue());
            assertArrayEquals(AUDIO, EntityUtils.toByteArray(response.getEntity()));
        }
    }

    @Test
    @Order(5)
    void bulkExportArchivesTheChosenPartsWithTheAnalysis() throws Exception {
        // cleanRows runs inside seed first, so calling it a second time does not duplicate the
        // rows.
        seed();
        HttpPost post = new HttpPost(URL + "/bulk");
        // "all" asks for every part; the unknown id "no-such-comm" is included, and the request
        // must still answer 200 with the known call archived.
        post.setEntity(new StringEntity(new JSONObject().put("exportoptions", new JSONArray().put("all"))
                .put("communicationids", new JSONArray().put(COMM_ID).put("no-such-comm")).toString(), ContentType.APPLICATION_JSON));
        String archive = call(post, 200).getString("archive_file_location");

        Path out = Files.createTempDirectory("voice-bulk");
        // Uses the system tar on the PATH; the archive path in the reply is relative and resolved
        // against ROOT.
        Process tar = new ProcessBuilder("tar", "-xzf", ROOT.resolve(archive).toString(), "-C", out.toString()).inheritIO().start();
        assertEquals(0, tar.waitFor());
        // Inside the archive each call's folder is named by its communication id, not by the GCID
        // hash.
        Path call = out.resolve(COMM_ID);
        assertTrue(METADATA.similar(new JSONObject(new String(Files.readAllBytes(call.resolve("metadata.json")), StandardCharsets.UTF_8))));
        assertArrayEquals(AUDIO, Files.readAllBytes(call.resolve("call.wav")));
        // The speaker-wise transcript is a JSON array; entry 1 comes from the second utterance
        // block ("done").
        JSONArray speakerwise = new JSONArray(new String(Files.readAllBytes(call.resolve("speakerwise-transcript.txt")), StandardCharsets.UTF_8));
        assertEquals("done", speakerwise.getJSONObject(1).getString("Speech"));

        // Each value checked here comes from seed: the annotation's id 9101 maps to the posted
        // lexicon name, the evidence from the risk_evidence row, and the tags from the Solr
        // commtags in their given order.
        JSONObject analysis = new JSONObject(new String(Files.readAllBytes(call.resolve("communicationanalysis.json")), StandardCharsets.UTF_8));
        assertEquals("VoiceTestSecurities", analysis.getJSONArray("annotations").getJSONObject(0).getString("entitytypename"));
        JSONObject evidence = analysis.getJSONArray("evidences").getJSONObject(0);
        assertEquals("urgent buy", evidence.getString("description"));
        assertEquals("Voice", evidence.getString("type"));
        assertEquals(COMM_ID, evidence.getString("communicationId"));
        assertEquals(new JSONArray().put("urgent").put("equity").toString(), analysis.getJSONArray("tags").toString());
        // The staging folder shares the archive's base name, e.g. x.tar.gz gives x, and must be
        // gone once the archive is written.
        String staging = Paths.get(archive).getFileName().toString().replace(".tar.gz", "");
        assertFalse(Files.exists(DATA.resolve("voice_bulk_export").resolve(staging)));
    }

    @Test
    @Order(6)
    void audioUrlOfACallExportedWithoutAudioAnswersAnError() throws Exception {
        // A second call with its own GCID and only a metadata part, so it is archived without
        // audio under the same DATE.
        String gcid = GCID + "-noaudio";
        HttpPost post = new HttpPost(URL + "/export");
        post.setEntity(MultipartEntityBuilder.create().addTextBody("metadata",
                new JSONObject(METADATA.toString()).put("GlobalCommId", gcid).toString(), ContentType.APPLICATION_JSON).build());
        call(post, 200);
        // call parses the error body as JSON, so the 500 reply is expected to be a JSON object
        // with a message.
        JSONObject reply = call(new HttpGet(URL + "/" + DATE + "/" + SIUtil.getUniqueHash(gcid) + "/audio"), 500);
        assertEquals("No audio file found at the given HDFS location.", reply.getString("message"));
    }

    /** The rows 008 keeps for the call, its lexicon at the risk-model service and its Solr document. */
    static void seed() throws Exception {
        // The database work runs first; the lexicon and Solr posts follow after the connection is
        // closed.
        try (Connection db = DriverManager.getConnection(DB)) {
            cleanRows(db);
            // comm_type_id is looked up by the VOICE type; if no such master row exists, the
            // INSERT … SELECT adds nothing and update accepts the count of 0.
            update(db, "INSERT INTO comm_mapping (communication_id, comm_type_id, source_reference_id, comm_date_time)"
                    + " SELECT ?, comm_type_id, ?, ? FROM comm_type_master WHERE comm_type = 'VOICE'", COMM_ID, GCID, DATE + " 10:00:00");
            // The annotation marks "it" in "buy it now": characters 4 and 5, with end 6 exclusive.
            update(db, "INSERT INTO communication_edit (communication_id, reviewer_id, review_status, entity_json, last_updated_ts)"
                    + " VALUES (?, 'reviewer', 1, ?, NOW(6))", COMM_ID, new JSONObject().put("annotations", new JSONArray()
                    .put(new JSONObject().put("entitytypeid", LEXICON_ID).put("text", "it").put("start", 4).put("end", 6))).toString());
            // The evidence type id is looked up by the name Voice, which the bulk test reads back
            // as the evidence type.
            update(db, "INSERT INTO risk_evidence (risk_indicator_id, risk_score, date_time, risk_evidence_type_id, party_id, description, communication_id, model_lookup_code)"
                    + " SELECT 77, 0.8, ?, risk_evidence_type_id, 12, 'urgent buy', ?, 'VOICE_MODEL' FROM risk_evidence_type_master WHERE risk_evidence_type_name = 'Voice'",
                    DATE + " 10:00:05", COMM_ID);
        }
        // Uses the same key names that Lexicon.getJSON writes.
        post("http://127.0.0.1:9090/RMSModelServices/admin/lexicon", new JSONObject().put("entitytypeid", LEXICON_ID)
                .put("entitytypename", "VoiceTestSecurities").put("entitytypedesc", "tickers").put("entitycolorcode", "#ff0000")
                .put("entitytypecategory", "Finance").toString());
        // The Solr id comm_ + COMM_ID is the one cleanUp deletes.
        post(SOLR, new JSONArray().put(new JSONObject().put("id", "comm_" + COMM_ID).put("doctype", "comm").put("commid", COMM_ID)
                .put("commtags", new JSONArray().put("urgent").put("equity"))).toString());
    }

    /**
     * JUnit runs this once after all tests, including when some fail; it must be static under the
     * default per-method lifecycle.
     */
    @AfterAll
    static void cleanUp() throws Exception {
        try (Connection db = DriverManager.getConnection(DB)) {
            cleanRows(db);
        }
        post(SOLR, new JSONObject().put("delete", new JSONObject().put("id", "comm_" + COMM_ID)).toString());
    }

    static void cleanRows(Connection db) throws Exception {
        // Only rows of this run's COMM_ID are removed; the second call of the no-audio test has no
        // rows.
        for (String table : new String[] {"comm_mapping", "communication_edit", "risk_evidence"}) {
            update(db, "DELETE FROM " + table + " WHERE communication_id = ?", COMM_ID);
        }
    }

    static void update(Connection db, String sql, Object... values) throws Exception {
        try (PreparedStatement statement = db.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                // JDBC parameters are 1-based, so values[0] binds the first ?.
                statement.setObject(i + 1, values[i]);
            }
            assertTrue(statement.executeUpdate() >= 0);
        }
    }

    static void post(String url, String json) throws Exception {
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
        try (CloseableHttpClient http = HttpClients.createDefault()) {
            HttpResponse response = http.execute(post);
            EntityUtils.consume(response.getEntity());
            // The URL is the failure message, showing which service refused the post.
            assertEquals(200, response.getStatusLine().getStatusCode(), url);
        }
    }

    static JSONObject call(HttpUriRequest request, int status) throws Exception {
        // Every request through this helper carries the token; only the heartbeat and the 401
        // check go without it.
        request.setHeader("x-access-token", TOKEN);
        try (CloseableHttpClient http = HttpClients.createDefault()) {
            HttpResponse response = http.execute(request);
            String body = EntityUtils.toString(response.getEntity());
            // The body is the failure message, so a wrong status shows the service's reply.
            assertEquals(status, response.getStatusLine().getStatusCode(), body);
            return new JSONObject(body);
        }
    }
}
