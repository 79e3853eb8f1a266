/*
 * Drives the call-recording adaptor web app over HTTP, with one test for each record format it
 * accepts (PBX, shoutdown, ringdown), plus a liveness check and a refused upload. Each format test
 * builds its record as JSON. postAndFindIngested posts the record with a generated 16 kHz mono WAV
 * and expects the adaptor to echo it with 201. It then looks for the converted 8 kHz mono file in
 * the local storage folder and the decrypted metadata on sifs.voice.in, and checks the fields
 * shared by all formats. Each test then checks the fields of its own format.
 */
package com.ibm.sifs.voice.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.fci.security.FCISecurity;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collections;
import java.util.Properties;
import java.util.UUID;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The adaptor war as Jetty runs it (port 9086), posting through the running ingestion war (021,
 * Digest auth, port 9085): each record format must come out of ingestion as a converted WAV in the
 * local "HDFS" and as mapped metadata on Kafka topic sifs.voice.in.
 */
class Cloud9AdaptorServiceTest {

    static final String URL = "http://127.0.0.1:9086";
    /**
     * The storage folder that ingestion writes under. It is resolved from the Maven basedir
     * property, or the working directory.
     */
    static final Path DATA = Paths.get(System.getProperty("basedir", "."), "..", "target", "voice-data").normalize();

    @TempDir
    Path tmp;

    @Test
    void isServiceAlive() throws Exception {
        try (CloseableHttpClient http = HttpClients.createDefault()) {
            HttpResponse response = http.execute(new HttpGet(URL + "/isServiceAlive"));
            assertEquals(200, response.getStatusLine().getStatusCode());
            // The liveness reply also carries its status inside the JSON body.
            assertEquals(200, new JSONObject(EntityUtils.toString(response.getEntity())).getInt("status"));
        }
    }

    @Test
    void pbxRecordIsIngested() throws Exception {
        // The recording file is named gcid plus .wav. Because findPublished matches on
        // GlobalCommId, the published id is expected to be the file name without its extension.
        String gcid = "pbx-" + UUID.randomUUID();
        JSONObject record = pbxRecord(gcid + ".wav");
        JSONObject published = postAndFindIngested("/pbxs", record, gcid);
        // The record's StopTime has no seconds, yet the published end time shows :00. The adaptor
        // therefore accepts both time patterns.
        assertEquals("2024-03-15 09:31:00", published.getString("CallEndTimeStamp"));
        JSONObject participant = published.getJSONArray("Participants").getJSONObject(0);
        assertEquals("+15550001", participant.getString("ContactID"));
        assertEquals("Bob Broker", participant.getString("Name"));
    }

    @Test
    void shoutdownRecordIsIngested() throws Exception {
        String gcid = "shoutdown-" + UUID.randomUUID();
        // Shoutdown start times are epoch milliseconds. Computing them in this JVM's default zone
        // keeps the expected local CallStartTimeStamp consistent.
        long start = LocalDateTime.of(2024, 3, 15, 9, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        // Two activity records. The expected end time is the latest stop, 09:35 from the second
        // record, not 09:32:10 from the first. Participants are collected across both in order, 1
        // + 2 = 3, so the third one is the second record's last far-end user.
        JSONObject record = new JSONObject().put("UserInfo", new JSONObject().put("UserName", "jdoe"))
                .put("RecordingFile", new JSONObject().put("FileName", gcid + ".wav"))
                .put("TimeStampForCallStart", start)
                .put("ActivityRecords", new JSONArray()
                        .put(activity("03/15/2024 09:30:00", "03/15/2024 09:32:10", "bob"))
                        .put(activity("03/15/2024 09:31", "03/15/2024 09:35", "carol", "dave")));
        JSONObject published = postAndFindIngested("/shoutdowns", record, gcid);
        assertEquals("2024-03-15 09:35:00", published.getString("CallEndTimeStamp"));
        assertEquals(3, published.getJSONArray("Participants").length());
        assertEquals("dave", published.getJSONArray("Participants").getJSONObject(2).getString("ContactID"));
    }

    @Test
    void ringdownRecordIsIngested() throws Exception {
        String gcid = "ringdown-" + UUID.randomUUID();
        // Ringdown uses a long in year-to-second digits for the start rather than epoch
        // milliseconds, and a single ActivityRecord object rather than an array.
        JSONObject record = new JSONObject().put("UserInfo", new JSONObject().put("UserName", "jdoe"))
                .put("RecordingFile", new JSONObject().put("FileName", gcid + ".wav"))
                .put("TimeStampForCallStart", 20240315093000L)
                .put("ActivityRecord", activity("03/15/2024 09:30:00", "03/15/2024 09:33:00", "bob"));
        JSONObject published = postAndFindIngested("/ringdowns", record, gcid);
        assertEquals("2024-03-15 09:33:00", published.getString("CallEndTimeStamp"));
        assertEquals("bob", published.getJSONArray("Participants").getJSONObject(0).getString("ContactID"));
    }

    @Test
    void recordThatIngestionRefusesIsNotCreated() throws Exception {
        String gcid = "pbx-" + UUID.randomUUID();
        JSONObject record = pbxRecord(gcid + ".txt");
        // The .txt name passes through the adaptor to ingestion, which refuses it. The adaptor
        // answers 500 and includes ingestion's message.
        String body = post("/pbxs", record, gcid, 500);
        assertTrue(body.contains("Unsupported file format txt"), body);
    }

    /**
     * A shared PBX record whose StopTime has no seconds. Its one connected number and far-end
     * contact name are expected back as the single participant.
     */
    static JSONObject pbxRecord(String fileName) {
        return new JSONObject().put("UserInfo", new JSONObject().put("UserName", "jdoe"))
                .put("RecordingFile", new JSONObject().put("FileName", fileName))
                .put("StartTime", "03/15/2024 09:30:00").put("StopTime", "03/15/2024 09:31")
                .put("ConnectedNumbers", new JSONArray().put("+15550001")).put("FarEndContactName", "Bob Broker");
    }

    /**
     * Builds one activity entry in which each far-end user becomes an object with a UserName. With
     * no users given, the array is empty.
     */
    static JSONObject activity(String start, String stop, String... farEndUsers) {
        JSONArray users = new JSONArray();
        for (String user : farEndUsers) {
            users.put(new JSONObject().put("UserName", user));
        }
        return new JSONObject().put("StartTime", start).put("StopTime", stop).put("FarEndUsers", users);
    }

    /** Posts the record with a WAV and expects the given status; answers the reply's body. */
    String post(String path, JSONObject record, String gcid, int status) throws Exception {
        // The uploaded file has the same gcid-based name as the record's RecordingFile.
        File audio = writeWav(tmp.resolve(gcid + ".wav"));
        HttpPost post = new HttpPost(URL + path);
        // The adaptor's form uses the parts callRecord and callRecordFile, not ingestion's
        // metadata and audiofile.
        post.setEntity(MultipartEntityBuilder.create()
                .addTextBody("callRecord", record.toString(), ContentType.APPLICATION_JSON)
                .addBinaryBody("callRecordFile", audio, ContentType.create("audio/wav"), audio.getName()).build());
        // No credentials are set on this client.
        try (CloseableHttpClient http = HttpClients.createDefault()) {
            HttpResponse response = http.execute(post);
            String body = EntityUtils.toString(response.getEntity());
            // The status check passes the body as its failure message.
            assertEquals(status, response.getStatusLine().getStatusCode(), body);
            return body;
        }
    }

    /** Posts the record with a WAV, expects 201 with the record, and checks what ingestion made of it. */
    JSONObject postAndFindIngested(String path, JSONObject record, String gcid) throws Exception {
        String body = post(path, record, gcid, 201);
        // similar compares JSON content without regard to key order, so the 201 body must carry
        // exactly the posted record.
        assertTrue(record.similar(new JSONObject(body)), body);
        // Hex SHA-1 of gcid in UTF-8. With signum 1, BigInteger keeps the value positive but drops
        // leading zeros, so a digest that starts with a zero nibble gives fewer than 40 digits.
        String hash = new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(gcid.getBytes(StandardCharsets.UTF_8))).toString(16);
        // The folder's date comes from the call start, and the file name comes from the record.
        AudioFormat wav = AudioSystem.getAudioFileFormat(DATA.resolve("voice/2024-03-15/" + hash + "/" + gcid + ".wav").toFile()).getFormat();
        assertEquals(8000f, wav.getSampleRate());
        assertEquals(1, wav.getChannels());

        JSONObject published = findPublished(gcid);
        assertEquals("2024-03-15 09:30:00", published.getString("CallStartTimeStamp"));
        assertEquals(gcid + ".wav", published.getString("AudioFileName"));
        assertEquals(hash, published.getString("GlobalCommIdHash"));
        // Every format is expected to publish ContactIDType loginname, with the Initiator taken
        // from UserInfo.UserName.
        assertEquals("loginname", published.getString("ContactIDType"));
        assertEquals("jdoe", published.getJSONObject("Initiator").getString("ContactID"));
        return published;
    }

    /** One second of a 440 Hz tone, 16 kHz mono 16-bit PCM WAV. */
    static File writeWav(Path file) throws Exception {
        // 16000 frames at 16 kHz make one second, which is 32000 bytes of mono 16-bit samples.
        int frames = 16000;
        byte[] pcm = new byte[frames * 2];
        for (int i = 0; i < frames; i++) {
            short s = (short) (Math.sin(2 * Math.PI * 440 * i / 16000.0) * 12000);
            // Little-endian, low byte first, matching bigEndian false in the format below.
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        AudioSystem.write(new AudioInputStream(new java.io.ByteArrayInputStream(pcm), new AudioFormat(16000f, 16, 1, true, false), frames),
                AudioFileFormat.Type.WAVE, file.toFile());
        return file.toFile();
    }

    /** Reads sifs.voice.in from the start and returns the decrypted record of the given call. */
    static JSONObject findPublished(String gcid) throws Exception {
        // A fresh group id and the earliest offset reset make each search read the topic from its
        // beginning.
        Properties props = new Properties();
        props.put("bootstrap.servers", "127.0.0.1:9092");
        props.put("group.id", "voice-test-" + UUID.randomUUID());
        props.put("auto.offset.reset", "earliest");
        props.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        props.put("value.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
        FCISecurity security = new FCISecurity();
        try (KafkaConsumer<String, byte[]> consumer = new KafkaConsumer<>(props)) {
            consumer.subscribe(Collections.singletonList("sifs.voice.in"));
            // Polls one second at a time for up to 30 seconds, then throws an AssertionError.
            long end = System.currentTimeMillis() + 30_000;
            while (System.currentTimeMillis() < end) {
                for (ConsumerRecord<String, byte[]> record : consumer.poll(Duration.ofSeconds(1))) {
                    JSONObject json;
                    try {
                        json = new JSONObject(security.decryptData(new String(record.value(), StandardCharsets.UTF_8)));
                    } catch (java.security.GeneralSecurityException otherKey) {
                        continue;
                    }
                    if (gcid.equals(json.optString("GlobalCommId"))) {
                        return json;
                    }
                }
            }
        }
        throw new AssertionError("no record for " + gcid + " on sifs.voice.in");
    }
}
