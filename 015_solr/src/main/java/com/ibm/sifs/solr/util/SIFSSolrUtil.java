package com.ibm.sifs.solr.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is the utility class collection of commonly used functionalities.
 */
public class SIFSSolrUtil {

	private static final String  CLASS_NAME = SIFSSolrUtil.class.getName();
    private static final Logger  LOG        = Logger.getLogger(CLASS_NAME);


    private SIFSSolrUtil() {

    }

	/**
	 * Appends every element of the first array to the end of the second as a string. The first
	 * array is left unchanged.
	 */
	public static void concatArray(JSONArray targetArray, JSONArray destinationArray) {
		for (int i=0; i < targetArray.length();i++){
			destinationArray.put(String.valueOf(targetArray.get(i)));
		}
	}
	
	/**
	 * This method queries SOLR based on the SOLR URL and the Search parameters for search criteria.
	 * 
	 * @param solrServerURL base URL of the SOLR core
	 * @param searchParams query string appended after "select?"
	 * @return the parsed response, the parsed error response, or null
	 */
	public static JSONObject searchInSolr(String solrServerURL, String searchParams) {

		JSONObject responseObject = null;
		HttpURLConnection conn = null;
		try {

			String solrURLString = solrServerURL + "select?" + searchParams;
			// Only spaces are percent-encoded, so other reserved characters in searchParams must
			// arrive already encoded.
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

			// Reading the response message forces the request to be sent.
			LOG.log(Level.FINE,"Received Response Message." + conn.getResponseMessage());

			InputStream responseStream = conn.getInputStream();
			responseObject = new JSONObject(getStreamContent(responseStream));
		} catch (IOException e) {			
			LOG.log(Level.SEVERE,"IOException while querying to Solr.", e);

			// conn is still null when building the URL failed. On an HTTP error status,
			// getInputStream throws, and the body is read from the error stream so Solr's error
			// JSON is returned.
			InputStream errorStream = conn != null ? conn.getErrorStream() : null;
			if(errorStream != null){				
				try {
					responseObject = new JSONObject(getStreamContent(errorStream));
				} catch (Exception errorReadException) {
					LOG.log(Level.SEVERE,"Could not process the Error data from Server",e);
				}
			}
		} catch (Exception e) {
			LOG.log(Level.SEVERE,"Exception while querying to Solr.",e);
		}	
		return responseObject;
	}

	public static String getStreamContent(InputStream inputStream) throws IOException {

		// This bounds each read only, not the total length.
		int MAX_SIZE = 2048;
		char[] buffer = new char[MAX_SIZE];
		StringBuilder out = new StringBuilder();

		// Decodes UTF-8 and closes the given stream.
		try(BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
			for (int numRead; (numRead = in.read(buffer, 0, buffer.length)) > -1;) {
				out.append(buffer, 0, numRead);
			}
		}

		return out.toString();
	}
}
