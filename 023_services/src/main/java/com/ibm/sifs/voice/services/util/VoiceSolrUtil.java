/*
 * Sends a GET query to the Solr server named by the SOLR_SERVER_URL JNDI value and returns the
 * body parsed as JSON. On an I/O failure it tries to parse the server's error body instead.
 * Callers may therefore receive either a result or an error document, and null when neither can be
 * read.
 */
package com.ibm.sifs.voice.services.util;

import com.ibm.sifs.services.common.util.SIJNDIManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Helper for performing Solr Query's
 *
 */

public class VoiceSolrUtil {
	private static final String CLASS_NAME = VoiceSolrUtil.class.getName();
	private static final Logger LOG = Logger.getLogger(CLASS_NAME);

	// Private constructor (Util)
	private VoiceSolrUtil() {
	}

	/**
	 * Performs a request to Solr (Search) and returns a json with the
	 * response.
	 * 
	 * @param searchParams query string appended after "select?"
	 * @return the parsed response, or null on failure
	 */
	public static JSONObject searchInSolr(String searchParams) {
		JSONObject responseObject = null;
		HttpURLConnection conn = null;
		try {
			// The configured URL is joined straight to select?, so it needs a trailing slash. Only
			// spaces are escaped, so other special characters in searchParams must already be
			// encoded.
			String solrURLString =  SIJNDIManager.getValue("SOLR_SERVER_URL").trim() + "select?" + searchParams;
			URL solrUrl = new URL(solrURLString.replace(" ", "%20"));

			if (solrURLString.startsWith("https")) {
				conn = (HttpsURLConnection) solrUrl.openConnection();
			} else {
				conn = (HttpURLConnection) solrUrl.openConnection();
			}

			conn.setRequestMethod("GET");
			conn.setRequestProperty("content-type", "application/json");

			conn.setDoOutput(true);
			conn.connect();

			// For an HTTP error status, getInputStream throws IOException, which sends control to
			// the error stream handling below.
			LOG.log(Level.FINE, "Received Response Message." + conn.getResponseMessage());

			InputStream responseStream = conn.getInputStream();

			InputStreamReader responseStreamReader = new InputStreamReader(responseStream, StandardCharsets.UTF_8);

			int rsz;
			final int bufferSize = 1024;
			final char[] buffer = new char[bufferSize];
			final StringBuilder out = new StringBuilder();
			Reader in = responseStreamReader;
			while (true) {
				rsz = in.read(buffer, 0, buffer.length);
				if (rsz < 0)
					break;
				out.append(buffer, 0, rsz);
			}
			responseObject = new JSONObject(out.toString());

		} catch (IOException e) {
			LOG.log(Level.SEVERE, "IOException while querying to Solr.", e);
			// conn may still be null if opening the connection failed, hence the check; a JSON
			// error body from Solr becomes the return value.
			InputStream errorStream = conn != null ? conn.getErrorStream() : null;
			if (errorStream != null) {
				try (InputStreamReader errorStreamReader = new InputStreamReader(errorStream)) {
					responseObject = new JSONObject(new JSONTokener(errorStreamReader));
				} catch (IOException | JSONException e2) {
					LOG.log(Level.SEVERE, "Could not read the Solr error response.", e2);
				}
			}
		} catch (Exception e) {
			LOG.log(Level.SEVERE, "Exception while querying to Solr.", e);
		}

		return responseObject;
	}
}
