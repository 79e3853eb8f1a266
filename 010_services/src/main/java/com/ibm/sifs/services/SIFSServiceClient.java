/*
 * Sends a JSON body by HTTP POST and returns the reply body as text. callREST looks at the URL
 * prefix and goes down the plain or HTTPS path; both set the method, the JSON content type and a
 * token from FciJwt in x-access-token, then hand the connection to post. post writes the body as
 * UTF-8, reads the reply line by line and disconnects in a finally block. main builds a sample
 * alert with getTestAlertJSON, posts it to a createAlert endpoint and logs the request and the
 * reply.
 */
package com.ibm.sifs.services;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

import com.ibm.fci.jwt.FciJwt;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Posts JSON bodies to REST endpoints, with a token in x-access-token, and returns the response
 * body as text.
 */
public class SIFSServiceClient {
    /**
     * The logger is named after the class's fully qualified name.
     */
    private static final String CLASS_NAME = SIFSServiceClient.class.getName();
    private static final Logger LOG = Logger.getLogger(CLASS_NAME);

    /**
     * A manual test entry point; a failure of any kind is caught and logged at INFO with its
     * message, and is not rethrown.
     */
    public static void main(String args[]) {

        try {

            String content=getTestAlertJSON();
            String result = callREST("http://localhost:9081/SIFSServices/alertservice/v1/alert/createAlert", content);
            LOG.log(Level.INFO, content);
            LOG.log(Level.INFO, result);

        } catch (Exception e) {
            LOG.log(Level.INFO, "Exception creating alert " + e.getMessage());
        }
    }

    /**
     * The check is case-sensitive, so only URLs starting with lower-case "https" take the HTTPS
     * path; a null restURL throws NullPointerException.
     */
    public static String callREST(String restURL, String content) throws Exception {

        if (restURL.startsWith("https")) {
            return callHTTPSREST(restURL, content);
        }

        URL url = new URL(restURL);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("content-type", "application/json");
        // A new token is created on each call; nothing here caches it.
        conn.setRequestProperty("x-access-token", new FciJwt("sifs", "admin").getToken());
        // Without doOutput, getOutputStream in post would throw ProtocolException.
        conn.setDoOutput(true);

        return post(conn, content);
    }

    private static String callHTTPSREST(String restURL, String jsonContent) throws Exception {
        URL url = new URL(restURL);
        // The cast works only for an https URL, which callREST guarantees; no SSL settings are
        // made here, so the JVM defaults apply.
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("content-type", "application/json");
        conn.setRequestProperty("x-access-token", new FciJwt("sifs", "admin").getToken());
        conn.setDoOutput(true);

        return post(conn, jsonContent);
    }

    /** Sends the content as UTF-8 and answers the reply's text; the connection is released either way. */
    private static String post(HttpURLConnection conn, String content) throws Exception {
        InputStream responseStream = null;
        InputStreamReader responseStreamReader = null;
        conn.connect();
        try {
            OutputStream outStr = conn.getOutputStream();
            // A null content throws NullPointerException before anything is sent.
            outStr.write(content.getBytes("UTF-8"));
            outStr.close();

            // For HTTP status codes of 400 and above, getInputStream throws IOException, so the
            // caller gets an exception instead of the error body.
            responseStream = conn.getInputStream();

            responseStreamReader = new InputStreamReader(responseStream, StandardCharsets.UTF_8);

            BufferedReader br = new BufferedReader(responseStreamReader);
            StringBuffer stringBuffer = new StringBuffer();
            String result = null;
            String currentStr = null;
            // readLine strips line terminators, so a multi-line reply is joined into one string;
            // JSON still parses, because line breaks there are only whitespace between tokens.
            while ((currentStr = br.readLine()) != null) {
                stringBuffer.append(currentStr);
            }

            // An empty reply body gives null, not an empty string.
            if (stringBuffer.length() > 0) {
                result = stringBuffer.toString();
            }

            return result;
        } finally {
            // Closing the underlying stream is enough, because the reader and the buffer only wrap
            // it.
            if (responseStream != null) {
                responseStream.close();
            }
            conn.disconnect();
        }
    }


    /**
     * Builds {"alert": {...}} with keys that match SIFSConstants names; alertid is a number while
     * partyid is a string, and the alert links to its parties and evidence only by id.
     */
    private static String getTestAlertJSON() {
        String json = "";
        JSONObject alertJSON = new JSONObject();
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("alertid", 130);
        jsonObject.put("modelid", 1);
        jsonObject.put("type", "spoofing");
        jsonObject.put("status", "NEW");
        jsonObject.put("source", "SIFS");
        jsonObject.put("alertscore", 0.63);
        jsonObject.put("timestamp", "04/09/17 12:12:12");
        jsonObject.put("startdate", "04/09/2017"); // MM/dd/yyyy format
        jsonObject.put("enddate", "04/09/2017"); // MM/dd/yyyy format
        // Several tickers are sent as one comma-separated string rather than as an array.
        jsonObject.put("ticker", "IQN,MSL");
        // Solr's alert document needs fcicaseid (no case yet) and alerttyperank, the case manager alerturl
        jsonObject.put("fcicaseid", "");
        jsonObject.put("alerttyperank", "1");
        jsonObject.put("alerturl", "http://localhost:9081/SIFSServices/alertservice/v1/alert/130");
        //involved parties JSON
        JSONArray parties = new JSONArray();
        JSONObject partyObject1 = new JSONObject();
        partyObject1.put("partyid", "10002");
        parties.put(partyObject1);
        jsonObject.put("involvedparties", parties);

        //evidence JSON
        JSONArray evidences = new JSONArray();
        JSONObject ejsonObject = new JSONObject();
        ejsonObject.put("evidenceid", 106);
        evidences.put(ejsonObject);
        jsonObject.put("evidences", evidences);

        alertJSON.put("alert", jsonObject);

        json=alertJSON.toString();
        return json;

    }
/**
 * An update body holds alertid, to identify the alert, plus only the fields being changed.
 */
private static String getTestAlertUpdateJSON() throws Exception {
        String json = "";
        JSONObject alertUpdateJSON = new JSONObject();
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("alertid", 130);
        jsonObject.put("alertscore", 0.01);
        jsonObject.put("enddate", "05/09/17"); // MM/dd/yy format
        jsonObject.put("partyid", "10002");
        jsonObject.put("profit", 728.01);
        jsonObject.put("timestamp", "2017-04-20 12:12:12");


        alertUpdateJSON.put("alert", jsonObject);

        json=alertUpdateJSON.toString();
        return json;
    }
    /**
     * Builds a full evidence record inside an alert wrapper with no alertid; unlike the alert
     * sample, this evidence carries its own involved parties and tickers.
     */
    private static String getTestEvidenceJSON() {
        String json = "";
        JSONObject alertJSON = new JSONObject();
        JSONObject jsonObject = new JSONObject();

        //involved parties JSON
        JSONArray parties = new JSONArray();
        JSONObject partyObject1 = new JSONObject();
        partyObject1.put("partyid", "10002");
        parties.put(partyObject1);

        //evidence JSON
        JSONArray evidences = new JSONArray();
        JSONObject ejsonObject = new JSONObject();
        ejsonObject.put("type", "trade");
        ejsonObject.put("description", "some description");
        ejsonObject.put("riskscore", 0.9);
        ejsonObject.put("riskindicator", "Risk");
        ejsonObject.put("involvedparties", parties);
        ejsonObject.put("tickers", "IQN,MSL"); // may have multiple comma separated tickers
        ejsonObject.put("timestamp", "12/09/17 13:04:12");

        evidences.put(ejsonObject);

        jsonObject.put("evidences", evidences);

        alertJSON.put("alert", jsonObject);

        json=alertJSON.toString();
        return json;

    }

}
