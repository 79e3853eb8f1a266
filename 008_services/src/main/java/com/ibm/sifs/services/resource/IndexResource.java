/*
 * Relays dashboard search and update requests to a Solr server whose base URL is the JNDI value
 * SOLR_SERVER_URL, with select or update appended directly. The configured value must therefore
 * already end where those words can follow, such as with a trailing slash. Both endpoints pick an
 * HTTP or HTTPS connection by URL scheme and return the server's JSON body and status code. On an
 * IOException they read the server's error stream instead. A code still at -1 afterwards becomes
 * HTTP 500 with whatever body was captured, possibly empty.
 */
package com.ibm.sifs.services.resource;

import com.ibm.sifs.services.common.util.SIJNDIManager;
import com.ibm.sifs.services.common.util.SIUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@Path("/surveillanceui/v1/index")
public class IndexResource {
	private static final String CLASS_NAME = IndexResource.class.getName();
	private static final Logger LOG = Logger.getLogger(CLASS_NAME);
	// The search parameters that the dashboard sends; no other parameter is handed on to the index server.
	private static final List<String> SEARCH_PARAMETERS = Arrays.asList("q", "fq", "fl", "rows", "start", "sort", "wt", "indent");

	/**
	 * searchParams is one path segment of name=value pairs joined by &. Pairs are kept only if the
	 * text before the first '=' is a listed name, so "q=a:b&debug=true&rows=10" becomes
	 * "q=a:b&rows=10" and values containing '=' stay whole.
	 */
	@GET
	@Path("/search/{searchparams}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getIndexedObjects(
			@PathParam("searchparams") String searchParams) {
		JSONObject responseObject = null;
		HttpURLConnection conn = null;
		// -1 marks that no status was obtained from the server; the final return maps it to 500.
		int responseCode = -1;
		String response ="";
		try 
		{
			StringJoiner query = new StringJoiner("&");
			for (String param : searchParams.split("&")) {
				if (SEARCH_PARAMETERS.contains(param.split("=", 2)[0])) {
					query.add(param);
				}
			}
			String solrURLString = SIJNDIManager.getValue("SOLR_SERVER_URL").trim() + "select?" + query;
			// Only spaces are percent-encoded; every other character of the kept parameters is
			// passed as given.
			URL solrUrl = new URL(solrURLString.replace(" ", "%20"));
			if(solrURLString.startsWith("https")){
				// HttpsURLConnection extends HttpURLConnection, so both branches store into the
				// same variable and differ only in the cast.
				conn = (HttpsURLConnection) solrUrl.openConnection();;
			}	else{
				conn = (HttpURLConnection) solrUrl.openConnection();;
			}

			conn.setRequestMethod("GET");
			conn.setRequestProperty("content-type",MediaType.APPLICATION_JSON);
			conn.setDoOutput(true);
			conn.connect();

			responseCode = conn.getResponseCode();
			LOG.log(Level.FINE,"Received Response Message." + conn.getResponseMessage());

			// HttpURLConnection.getInputStream throws IOException for error statuses such as 400,
			// which sends those replies into the error-stream branch below.
			try (InputStream responseStream = conn.getInputStream()) {
				responseObject = new JSONObject(SIUtil.getStringFromInputStream(responseStream));
			}
			response = responseObject.toString();

		}catch(IOException e){
			LOG.log(Level.SEVERE, "IOException while processing Indexing request.", e);
			// conn is null when failure happens before a connection is opened, for example a
			// malformed URL, leaving the code at -1 and the body empty.
			InputStream errorStream = conn != null ? conn.getErrorStream() : null;
			if(errorStream != null){
				try (InputStreamReader errorStreamReader = new InputStreamReader(errorStream)) {
					responseCode = conn.getResponseCode();
					responseObject = new JSONObject(new JSONTokener(errorStreamReader));
				} catch (IOException | JSONException e1) {
					LOG.log(Level.SEVERE, "Could not process the Error data from Server. Response Code is "+ responseCode + ". Error message:"+e1.getMessage(), e1);
				}
				if(responseObject != null){
					response = responseObject.toString();
				}
			}
		}
		catch(Exception e){
			// A non-JSON success body lands here with the code already set from the server, so the
			// reply carries that status with an empty body.
			LOG.log(Level.SEVERE, "Exception while processing Indexing request.", e);
		}
		return Response.status(responseCode == -1 ? HttpURLConnection.HTTP_INTERNAL_ERROR : responseCode).type(MediaType.APPLICATION_JSON)
				.entity(response).build();
	}

	/**
	 * Sends the raw request body as UTF-8 to the update endpoint and relays the reply the same way
	 * as the search endpoint. Unlike search, the connection is disconnected in finally.
	 */
	@POST
	@Path("/update")
	@Produces(MediaType.APPLICATION_JSON)
	public Response indexDocument(String bodyContent) {
		JSONObject responseObject = null;
		String response ="";
		HttpURLConnection conn = null;
		int responseCode = -1;

		try {
			String solrURLString  = SIJNDIManager.getValue("SOLR_SERVER_URL").trim();
			URL solrUrl = new URL(solrURLString+ "update");

			if(solrURLString.startsWith("https")){
				conn = (HttpsURLConnection) solrUrl.openConnection();;
			}	else{
				conn = (HttpURLConnection) solrUrl.openConnection();;
			}

			conn.setRequestMethod("POST");

			conn.setRequestProperty("content-type",MediaType.APPLICATION_JSON);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.connect();

			try (OutputStream outStr = conn.getOutputStream()) {
				// The body is written only after connect(), and the output stream is closed before
				// the response is requested.
				outStr.write(bodyContent.getBytes("UTF-8"));
			}

			LOG.log(Level.FINE,"Received Response Message." + conn.getResponseMessage());
			responseCode = conn.getResponseCode();

			InputStream responseStream = conn.getInputStream();
			try (InputStreamReader responseStreamReader = new InputStreamReader(responseStream, StandardCharsets.UTF_8)) {
				responseObject = new JSONObject(new JSONTokener(responseStreamReader));
			}
			response = responseObject.toString();

		}catch(IOException e) {
			LOG.log(Level.SEVERE, "IOException while processing Indexing request. Error message:"+e.getMessage(), e);
			InputStream errorStream = conn != null ? conn.getErrorStream() : null;
			if(errorStream != null){
				try (InputStreamReader errorStreamReader = new InputStreamReader(errorStream)) {
					responseCode = conn.getResponseCode();
					responseObject = new JSONObject(new JSONTokener(errorStreamReader));
				} catch (IOException | JSONException e1) {
					LOG.log(Level.SEVERE, "Could not process the Error data from Server. Response Code is "+ responseCode + ". Error message:"+e1.getMessage(), e1);
				}
				if(responseObject != null){
					response = responseObject.toString();
				}
			}
		}catch(Exception e) {
			LOG.log(Level.SEVERE, "Exception while processing Request."+e.getMessage(), e);
		}finally {
			if(conn != null){
				conn.disconnect();
			}
		}
		return Response.status(responseCode == -1 ? HttpURLConnection.HTTP_INTERNAL_ERROR : responseCode).type(MediaType.APPLICATION_JSON).entity(response).build();
	}

}
