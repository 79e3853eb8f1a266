/*
 * Exercises the voice ingestion web app over HTTP while Jetty runs it, then inspects its side
 * effects: the converted WAV stored under target/voice-data and the encrypted metadata record on
 * the Kafka topic sifs.voice.in. One test checks that the liveness endpoint needs no credentials.
 * The other builds a stereo tone with writeWav and posts it with metadata through ingest, first
 * without credentials to see the Digest challenge, then through digestClient, and last with an
 * unsupported file extension. findPublished reads the topic from its beginning and decrypts
 * records until it finds the call's id.
 */
package com.ibm.sifs.voice.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.fci.security.FCISecurity;
import com.ibm.sifs.services.common.util.SIUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.Properties;
import java.util.UUID;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ingestion war as Jetty runs it (port 9085, Digest realm of WEB-INF/web.xml), against ffmpeg,
 * the local "HDFS" under the server's user.dir (pom) and the Kafka broker on 127.0.0.1:9092.
 */
class IngestionServiceTest {

    static final String URL = "http://127.0.0.1:9085/voice/v1";
    /**
     * Resolved from the Maven basedir property, or the working directory, to the sibling
     * target/voice-data folder, where the test reads the server's stored files.
     */
    static final Path DATA = Paths.get(System.getProperty("basedir", "."), "..", "target", "voice-data").normalize();

    /**
     * JUnit creates a fresh directory for each test and removes it afterwards. It holds the
     * generated WAV.
     */
    @TempDir
    Path tmp;

    @Test
    void isServiceAliveAnswersWithoutCredentials() throws Exception {
        try (CloseableHttpClient http = HttpClients.createDefault()) {
            HttpResponse response = http.execute(new HttpGet(URL + "/isServiceAlive"));
            assertEquals(200, response.getStatusLine().getStatusCode());
            assertEquals("Success", new JSONObject(EntityUtils.toString(response.getEntity())).getString("message"));
        }
    }

    @Test
    void ingestConvertsStoresAndPublishes() throws Exception {
        // A random id, so files and topic records left by earlier runs cannot match.
        String gcid = "gcid-" + UUID.randomUUID();
        // The hash names the storage folder and is expected back in the published metadata.
        String hash = SIUtil.getUniqueHash(gcid);
        // 44.1 kHz stereo input, so the format checks below show that the server converted it.
        File audio = writeWav(tmp.resolve("upload.wav"), 44100f, 2);
        // The date part of CallStartTimeStamp becomes the storage folder's date. AudioFileName,
        // space included, becomes the stored file's name.
        JSONObject metadata = new JSONObject().put("CallStartTimeStamp", "2024-03-15 09:30:00")
                .put("GlobalCommId", gcid).put("AudioFileName", "call one.wav")
                .put("Initiator", new JSONObject().put("ContactID", "jdoe"));

        try (CloseableHttpClient anonymous = HttpClients.createDefault()) {
            // Without credentials the server answers 401 with a Digest challenge rather than
            // Basic.
            HttpResponse refused = anonymous.execute(ingest(metadata, audio));
            assertEquals(401, refused.getStatusLine().getStatusCode());
            assertTrue(refused.getFirstHeader("WWW-Authenticate").getValue().startsWith("Digest "));
        }
        // HttpClient answers the challenge itself and retries with the registered credentials.
        try (CloseableHttpClient http = digestClient()) {
            HttpResponse response = http.execute(ingest(metadata, audio));
            String body = EntityUtils.toString(response.getEntity());
            // The response body is the failure message.
            assertEquals(200, response.getStatusLine().getStatusCode(), body);

            // converted to mono 8 kHz 16-bit PCM and copied to <working dir>/voice/<date>/<hash>/<name>.wav
            AudioFormat wav = AudioSystem.getAudioFileFormat(
                    DATA.resolve("voice/2024-03-15/" + hash + "/call one.wav").toFile()).getFormat();
            assertEquals(8000f, wav.getSampleRate());
            assertEquals(1, wav.getChannels());
            assertEquals(16, wav.getSampleSizeInBits());
            // the local copies are cleaned up
            try (java.util.stream.Stream<Path> left = Files.list(DATA.resolve("temp/voice/2024-03-15/" + hash))) {
                // Files.list fails if the folder is gone, so the folder must remain and only its
                // files are expected to be deleted. The stream is closed through
                // try-with-resources.
                assertEquals(0, left.count());
            }
            // the metadata, with the hash added, is on the topic, encrypted
            JSONObject published = findPublished(gcid);
            assertEquals(hash, published.getString("GlobalCommIdHash"));
            assertEquals("jdoe", published.getJSONObject("Initiator").getString("ContactID"));

            // Same metadata and audio, with only the declared name changed to a .txt extension.
            // The server is expected to answer 500 with a message naming that extension.
            metadata.put("AudioFileName", "notes.txt");
            HttpResponse unsupported = http.execute(ingest(metadata, audio));
            assertEquals(500, unsupported.getStatusLine().getStatusCode());
            assertTrue(EntityUtils.toString(unsupported.getEntity()).contains("Unsupported file format txt"));
        }
    }

    /**
     * Builds a multipart body with a JSON part named metadata and a file part named audiofile. The
     * file part keeps the temp file's own name, while AudioFileName in the metadata decides the
     * stored name, as the path checked above shows.
     */
    static HttpPost ingest(JSONObject metadata, File audio) {
        HttpPost post = new HttpPost(URL + "/ingest");
        post.setEntity(MultipartEntityBuilder.create()
                .addTextBody("metadata", metadata.toString(), ContentType.APPLICATION_JSON)
                .addBinaryBody("audiofile", audio, ContentType.create("audio/wav"), audio.getName()).build());
        return post;
    }

    /**
     * AuthScope.ANY offers these credentials to any host and realm that challenges.
     */
    static CloseableHttpClient digestClient() {
        BasicCredentialsProvider credentials = new BasicCredentialsProvider();
        credentials.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials("voiceadaptor", "voice-ingest-secret"));
        return HttpClients.custom().setDefaultCredentialsProvider(credentials).build();
    }

    /** One second of a 440 Hz tone as 16-bit PCM WAV. */
    static File writeWav(Path file, float rate, int channels) throws Exception {
        // The frame count equals the rate, so the tone lasts one second. At 44100 Hz stereo that
        // is 44100 × 2 channels × 2 bytes = 176400 bytes.
        int frames = (int) rate;
        byte[] pcm = new byte[frames * channels * 2];
        for (int i = 0, p = 0; i < frames; i++) {
            // An amplitude of 12000 stays within the signed 16-bit range of ±32767.
            short s = (short) (Math.sin(2 * Math.PI * 440 * i / rate) * 12000);
            for (int c = 0; c < channels; c++) {
                // Writes little-endian, low byte first, to match bigEndian false below. The same
                // sample goes to every channel.
                pcm[p++] = (byte) s;
                pcm[p++] = (byte) (s >> 8);
            }
        }
        // Signed 16-bit little-endian PCM with the requested rate and channel count.
        AudioFormat format = new AudioFormat(rate, 16, channels, true, false);
        AudioSystem.write(new AudioInputStream(new java.io.ByteArrayInputStream(pcm), format, frames),
                AudioFileFormat.Type.WAVE, file.toFile());
        return file.toFile();
    }

    /** Reads sifs.voice.in from the start and returns the decrypted record of the given call. */
    static JSONObject findPublished(String gcid) throws Exception {
        Properties props = new Properties();
        props.put("bootstrap.servers", "127.0.0.1:9092");
        // A new group id on each call, together with the earliest offset reset, makes the consumer
        // read the whole topic instead of resuming from a committed offset.
        props.put("group.id", "voice-test-" + UUID.randomUUID());
        props.put("auto.offset.reset", "earliest");
        props.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        // Values are read as bytes, then decoded as UTF-8 text before decryption.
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
                    // optString avoids an exception for records that lack the field. Such records
                    // never match a generated id.
                    if (gcid.equals(json.optString("GlobalCommId"))) {
                        return json;
                    }
                }
            }
        }
        throw new AssertionError("no record for " + gcid + " on sifs.voice.in");
    }
}
