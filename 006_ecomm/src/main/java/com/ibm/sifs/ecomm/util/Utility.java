/*
 * Static helpers shared by the code in this package. They reformat UTC timestamp strings, test
 * whether a timestamp falls outside a weekday time window, grade a score against personal and
 * population statistics, and hash, decode and validate strings. They also handle JSON arrays and
 * call HTTP services. invokeRESTService sends GET requests to invokeGETService and other methods
 * to callREST, which moves https URLs to callHTTPSREST; every response body is read by
 * getStringFromInputStream. invokeService first gets a digest-auth context from
 * createHttpClientForDigest, then sends a GET request with it. The logger is the only shared
 * state.
 */
package com.ibm.sifs.ecomm.util;

import com.ibm.sifs.ecomm.ECommConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONArray;

public class Utility {

    /**
     * Several methods log failures here and return false or null instead of throwing, so callers
     * see only the fallback value.
     */
    static transient Logger sifsLogger = LogManager.getLogger(Utility.class);

    /**
     * Turns a "yyyy-MM-dd'T'HH:mm:ss" string into "yyyy-MM-dd HH:mm:ss" by parsing and
     * reformatting in UTC. Both sides use the same zone, so the fields stay the same and only the
     * T becomes a space. A null input returns null, and unparsable text throws ParseException.
     */
    public static String formatDate(String date) throws Exception {
        // The ThreadLocal is built anew on each call, so every call gets its own SimpleDateFormat
        // and no formatter is shared between threads.
        ThreadLocal<DateFormat> df1 = new ThreadLocal<DateFormat>() {
            @Override
            protected DateFormat initialValue() {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                return sdf;
            }
        };
        Date parsedDate = null;
        if (date != null) {
            parsedDate = df1.get().parse(date);
        }

        ThreadLocal<DateFormat> df2 = new ThreadLocal<DateFormat>() {
            @Override
            protected DateFormat initialValue() {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                return sdf;
            }
        };

        // parsedDate is non-null exactly when date is, so this check guards the format call.
        if (date != null) {
            return df2.get().format(parsedDate);
        }
        return null;
    }

    /**
     * Parses a "yyyy-MM-dd HH:mm:ss" string in UTC and returns only its "yyyy-MM-dd" part,
     * dropping the time of day. A null input returns null.
     */
    public static String formatDBDate(String date) throws Exception {
        ThreadLocal<DateFormat> df1 = new ThreadLocal<DateFormat>() {
            @Override
            protected DateFormat initialValue() {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                return sdf;
            }
        };
        Date parsedDate = null;
        if (date != null) {
            parsedDate = df1.get().parse(date);
        }
        ThreadLocal<DateFormat> df2 = new ThreadLocal<DateFormat>() {
            @Override
            protected DateFormat initialValue() {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                return sdf;
            }
        };

        if (date != null) {
            return df2.get().format(parsedDate);
        }
        return null;
    }

    /**
     * Counts bytes in the platform default charset, so a character that encodes to several bytes
     * counts more than once; null gives 0.
     */
    public static long computeSize(String content) {
        if (content == null)
            return 0;

        return content.getBytes().length;
    }

    /**
     * Only null and "" count as empty; a string of spaces returns true.
     */
    public static boolean isNotEmpty(String content) {
        if (content != null && content.length() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns true when the timestamp falls on a Saturday or Sunday in UTC, or when its UTC time
     * of day is not strictly between the window bounds. It returns false inside the window, and on
     * any exception such as a null or unparsable currentTime. With a window of "09:00:00" to
     * "17:00:00", a weekday time of 18:30:00 returns true, and so does exactly 09:00:00.
     */
    public static boolean checkTimeWindow(String currentTime, String windowStartTime, String windowEndTime) {
        // check for Weekend

        String xmlTimeFormat = null;
        try {
            // A dot marks a millisecond fraction, so the pattern gains ".SSS"; other layouts fail
            // to parse and end in the catch.
            if (currentTime.contains(".")) {
                xmlTimeFormat = "yyyy-MM-dd HH:mm:ss.SSS";
            } else {
                xmlTimeFormat = "yyyy-MM-dd HH:mm:ss";
            }
            SimpleDateFormat sdf = new SimpleDateFormat(xmlTimeFormat);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date currDate = sdf.parse(currentTime);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
            calendar.setTime(currDate);
            int day = calendar.get(Calendar.DAY_OF_WEEK);
            if (day == Calendar.SUNDAY || day == Calendar.SATURDAY) {
                return true;
            }
            // check for weekday
            sdf = new SimpleDateFormat("HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Formatting and re-parsing with a time-only pattern removes the date, so the email
            // time and both window bounds fall on the same base day and compare by time of day
            // alone.
            Date emailDate = sdf.parse(sdf.format(currDate));
            Date windowStartDate = sdf.parse(windowStartTime);
            Date windowEndDate = sdf.parse(windowEndTime);
            // after and before are strict, so a time equal to either bound counts as outside the
            // window.
            boolean result = emailDate.after(windowStartDate)
                    && emailDate.before(windowEndDate);
            if (!result) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            sifsLogger.error("Exception in checkTimeWindow ", e);
            return false;
        }
    }

    /**
     * Scores the value against the entity's own mean and against the population mean, then
     * combines the two grades. Bands are checked from the highest bound down, and the first match
     * gives 0.85, 0.6, 0.4 or 0.2. A side whose average is zero or less keeps a grade of 0.
     * Example: score 10, selfAvg 5, selfStd 2, selfThreshold 2 gives bounds 13, 9 and 7; 10
     * exceeds 9, so selfScore is 0.6.
     */
    public static double computeKPIScore(double score, double selfAvg, double popAvg, double selfStd, double popStd,
                                         double selfThreshold, double popThreshold) {
        double selfScore = 0;
        double popScore = 0;
        if (selfAvg > 0) {
            if (score > ((2 * selfThreshold * selfStd) + selfAvg)) {
                selfScore = 0.85;
            } else if (score > ((selfThreshold * selfStd) + selfAvg)) {
                selfScore = 0.6;
            } else if (score > ((selfStd) + selfAvg)) {
                selfScore = 0.4;
            } else if (score > selfAvg) {
                selfScore = 0.2;
            }
        }
        if (popAvg > 0) {
            if (score > ((2 * popThreshold * popStd) + popAvg)) {
                popScore = 0.85;
            } else if (score > ((popThreshold * popStd) + popAvg)) {
                popScore = 0.6;
            } else if (score > ((popStd) + popAvg)) {
                popScore = 0.4;
            } else if (score > popAvg) {
                popScore = 0.2;
            }
        }
        // Root mean square of the two grades. With selfScore 0.6 and popScore 0, the result is
        // sqrt(0.18), about 0.424; when both grades are 0.85, the result is 0.85.
        return Math.sqrt(((selfScore * selfScore) + (popScore * popScore)) / 2);

    }

    /**
     * Replaces every "$party_name" in the template with partyName and otherwise returns the
     * template unchanged; a null template throws NullPointerException.
     */
    public static String generatePartyDescription(String genDescription, String partyName) {
        String description = null;
        if (genDescription.indexOf("$party_name") != -1) {
            description = genDescription.replace("$party_name", partyName);
        } else {
            description = genDescription;
        }
        return description;
    }

    /**
     * Matches case-insensitively. "phone", "ipaddress" and "loginname" all map to "Voice", and
     * null or any other value gives an empty string.
     */
    public static String getEvidenceType(String commType) {
        if ("e-mail".equalsIgnoreCase(commType)) {
            return "E-mail";
        } else if ("chat".equalsIgnoreCase(commType)) {
            return "Chat";
        } else if ("phone".equalsIgnoreCase(commType)) {
            return "Voice";
        } else if ("ipaddress".equalsIgnoreCase(commType)) {
            return "Voice";
        } else if ("loginname".equalsIgnoreCase(commType)) {
            return "Voice";
        }
        return "";
    }

    /**
     * Hex SHA-1 of the content's default-charset bytes. Because BigInteger.toString drops leading
     * zeros, the result can be shorter than 40 characters.
     */
    public static String getUniqueHash(String content) throws Exception {
        MessageDigest objSHA = MessageDigest.getInstance("SHA-1");
        byte[] bytSHA = objSHA.digest(content.getBytes());
        BigInteger intNumber = new BigInteger(1, bytSHA);
        String strHashCode = intNumber.toString(16);
        return strHashCode;
    }


    /**
     * Sends a GET request with digest credentials and an x-access-token header. It returns the
     * body only for status 200 with a non-empty body; every other status, an empty body or an
     * exception is logged and gives null.
     */
    public static String invokeService(String url, String user, String password, String token) {
        try {
            URIBuilder uriBuilder = new URIBuilder(url);
            HttpClientBuilder clientBuilder = HttpClientBuilder.create();
            HttpClientContext context = createHttpClientForDigest(uriBuilder, clientBuilder, user, password);
            // Try-with-resources closes the client after the body has been read into a String.
            try (CloseableHttpClient httpClient = clientBuilder.build()) {

            HttpGet httpget = new HttpGet(uriBuilder.build());
            httpget.addHeader("x-access-token", token);
            HttpResponse httpResponse = httpClient.execute(httpget, context);
            if (httpResponse != null) {
                int responseCode = httpResponse.getStatusLine().getStatusCode();
                if (responseCode == 200) {
                    String response = Utility.getStringFromInputStream(httpResponse.getEntity().getContent());
                    if (response == null || response.length() == 0) {
                        sifsLogger.error("Invalid response received from REST service!!");
                        return null;
                    }
                    return response;
                } else {
                    sifsLogger.error(responseCode + " response code received from REST service!!");
                }
            } else {
                sifsLogger.error("No response code received from REST service!!");
            }
            return null;
            }
        } catch (Exception e) {
            sifsLogger.error("Error while invoking service ", e);
        }
        return null;
    }

    /**
     * A null method defaults to POST. GET ignores content. Any exception, including an HTTP error,
     * is logged with the URL and gives null.
     */
    public static String invokeRESTService(String url, String content, String method) {
        String result = null;
        try {
            if (method == null) {
                method = "POST";
            }
            if (method.equalsIgnoreCase("GET")) {
                result = invokeGETService(url);
            } else {
                result = callREST(url, content, method);
            }
        } catch (Exception e) {
            sifsLogger.error("Error while invoking REST service " + url + " ", e);
        }
        return result;
    }

    /**
     * The "https" prefix check is case-sensitive. Both branches send content as a UTF-8 JSON body.
     * A null content throws, and an error status makes getInputStream throw IOException to the
     * caller.
     */
    public static String callREST(String restURL, String content, String method) throws Exception {
        if (restURL.startsWith("https")) {
            return callHTTPSREST(restURL, content, method);
        } else {
            URL url = new URL(restURL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(method);
            conn.setRequestProperty("content-type", "application/json");
            conn.setDoOutput(true);
            // getOutputStream is called after connect; the written body is sent when the response
            // is requested through getInputStream.
            conn.connect();
            OutputStream outStr = conn.getOutputStream();
            outStr.write(content.getBytes(StandardCharsets.UTF_8));
            return getStringFromInputStream(conn.getInputStream());
        }
    }

    private static String callHTTPSREST(String restURL, String jsonContent, String method) throws Exception {
        URL url = new URL(restURL);
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setRequestMethod(method);
        conn.setRequestProperty("content-type", "application/json");
        conn.setDoOutput(true);
        conn.connect();
        OutputStream outStr = conn.getOutputStream();
        outStr.write(jsonContent.getBytes(StandardCharsets.UTF_8));
        return getStringFromInputStream(conn.getInputStream());
    }

    /**
     * Sends a GET request with no body that asks for JSON; error statuses surface as an
     * IOException from getInputStream.
     */
    public static String invokeGETService(String restURL) throws Exception {
        URL url = new URL(restURL);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Accept", "application/json");
        conn.connect();
        return getStringFromInputStream(conn.getInputStream());
    }

    /**
     * Removes duplicates through a HashSet, so the order of the result may differ from the input.
     * getString throws JSONException for an element that is not a string.
     */
    public static JSONArray getDistinctArray(JSONArray targetArray) {
        Set<String> set = new HashSet<String>();
        for (int i = 0; i < targetArray.length(); i++) {
            set.add(targetArray.getString(i));
        }
        return new JSONArray(set);
    }

    /**
     * Parses a UTC "yyyy-MM-dd HH:mm:ss" string and converts epoch milliseconds to whole seconds
     * by integer division.
     */
    public static long getUnixTime(String date) throws Exception {
        long time = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date parsedDate = sdf.parse(date);
        time = parsedDate.getTime() / 1000;
        return time;
    }

    /**
     * Uses the standard Base64 alphabet and reads the bytes as UTF-8; malformed input throws
     * IllegalArgumentException.
     */
    public static String decode(String encodedString) {
        byte[] base64decodedBytes = Base64.getDecoder().decode(encodedString);
        String clearText = new String(base64decodedBytes, StandardCharsets.UTF_8);
        return clearText;
    }


    /**
     * Null input passes. Any other input must match ECommConstants.REGEX_PATTERN in full, or an
     * Exception naming the text is thrown.
     */
    public static void validateNotToHaveSpecialCharacters(String inputText) throws Exception {
        if (inputText != null) {
            if (!ECommConstants.REGEX_PATTERN.matcher(inputText).matches()) {
                throw new Exception("Validation error. Unexpected characters found in input text " + inputText);
            }
        }

    }

    /**
     * Reads UTF-8 text in 2048-character chunks until read returns -1. The try-with-resources
     * closes the reader and the stream it wraps.
     */
    public static String getStringFromInputStream(InputStream is) throws IOException {
        final int MAX_SIZE = 2048;
        final char[] buffer = new char[MAX_SIZE];
        final StringBuilder out = new StringBuilder();
        try (final BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            for (; ; ) {
                int length = reader.read(buffer, 0, buffer.length);
                if (length <= -1) {
                    break;
                }
                out.append(buffer, 0, length);
            }
        }
        return out.toString();

    }

    /**
     * Adds the string form of each element of targetArray to the end of destinationArray, changing
     * destinationArray in place.
     */
    public static void concatArray(JSONArray targetArray, JSONArray destinationArray) {
        for (int i = 0; i < targetArray.length(); i++) {
            destinationArray.put(String.valueOf(targetArray.get(i)));
        }
    }

    /**
     * A null array gives an empty list; a non-string element makes getString throw.
     */
    public static List<String> convertArrayToList(JSONArray jsonArray) {
        List<String> strList = new ArrayList<>();
        if (jsonArray != null) {
            return IntStream.range(0, jsonArray.length())
                    .mapToObj(i -> jsonArray.getString(i)).collect(Collectors.toList());
        }
        return strList;
    }

    /**
     * Builds a request context that offers the given credentials for any auth scope and caches a
     * DigestScheme for the URL's host, port and scheme. Any exception is logged and gives null.
     */
    public static HttpClientContext createHttpClientForDigest(URIBuilder uriBuilder, HttpClientBuilder clientBuilder,
                                                              String user, String password) {
        HttpClientContext context = null;
        try {
            context = HttpClientContext.create();
            HttpHost targetHost = new HttpHost(uriBuilder.getHost(), uriBuilder.getPort(), uriBuilder.getScheme());

            CredentialsProvider credsProvider = new BasicCredentialsProvider();
            credsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(user, password));

            AuthCache authCache = new BasicAuthCache();
            DigestScheme digestScheme = new DigestScheme();
            // Keying the cached scheme by the target host ties digest authentication to requests
            // for that host made with this context.
            authCache.put(targetHost, digestScheme);
            context.setCredentialsProvider(credsProvider);
            context.setAuthCache(authCache);
        } catch (Exception e) {
            sifsLogger.error("Error while invoking service ", e);
        }
        return context;
    }
}
