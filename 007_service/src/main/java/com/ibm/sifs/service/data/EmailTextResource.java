/*
 * Serves the text of one stored communication by its id. retrieve reads the global id, start time
 * and communication type from the database. When the MODE setting is DEMO it takes subject and
 * body from Solr; otherwise it fetches the record from an archive REST service over TLS with basic
 * authentication and pulls the text out of the returned JSON. For e-mails both paths send the body
 * to a disclaimer service, whose reply splits it into body and disclaimer fields. All settings are
 * read through SIJNDIManager.
 */
package com.ibm.sifs.service.data;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.sifs.service.util.SIDBUtil;
import com.ibm.sifs.services.client.SIFSRestClient;
import com.ibm.sifs.services.common.util.SIException;
import com.ibm.sifs.services.common.util.SIJNDIManager;
import com.ibm.sifs.services.common.util.SIUtil;
import com.ibm.sifs.solr.util.SIFSSolrUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContexts;

/**
 * This class implements the /data/commevidence REST endpoint.
 * It returns the email/chat text traversed from given GCID and Start time.
 *
 */
@Path("/data/commevidence")
public class EmailTextResource {
	private final static Logger LOG = java.util.logging.Logger.getLogger(EmailTextResource.class.getName());

	@Path("/{commId}") 
	@GET
	@Produces({"application/json"})
	public Response retrieve(@Context UriInfo uriInfo, @Context HttpHeaders httpHeaders, @Context HttpServletRequest request, @PathParam("commId")String commId) throws SIException {
		LOG.log(Level.FINE,"Received request for EmailText "+commId);
		String textResponse = null;
		// Declared outside the try so the finally block can close the archive reply reader on
		// every exit path.
		BufferedReader in = null;
		try {
			//Get JWT Token
			String token = SIUtil.getJWTToken(request);

			//Get the global id and start time from the database
			SIDBUtil dbUtil = new SIDBUtil();
			// Index 0 is used as the global id, 1 as the start time and 2 as the communication
			// type; all three must be non-null to go on.
			String [] dbResArr = dbUtil.getGlobalIdAndStartTime(commId);
			LOG.log(Level.INFO,"For Communication : "+commId+" Global id is "+dbResArr[0] +" and Start Time is "+dbResArr[1]+" ms");
			if(dbResArr[0]!=null && dbResArr[1]!=null && dbResArr[2]!=null) {
				//Get mode
				String mode = SIJNDIManager.getValue("MODE");

				HttpResponse httpResponse = null;

				// Any MODE value other than DEMO, including an unset one, takes the archive REST
				// path.
				if("DEMO".equalsIgnoreCase(mode)){
					//For demo purpose query solr to get email body/snapshot
					JSONObject obj = invokeDemoService(commId);
					if(obj!=null) {
						textResponse = obj.toString();
					}
					if(textResponse!=null && textResponse.length()!=0) {
						//For email invoke disclaimer service
						if("E-MAIL".equalsIgnoreCase(dbResArr[2])) {
							JSONObject textObject = JSONObject.parse(textResponse);
							String emailText = (String)textObject.get("body");

							JSONObject responseObject = invokeDisclaimerService(token, emailText);
							// The disclaimer helper falls back to the original body and an empty
							// disclaimer when the service gives nothing usable, so the body is
							// overwritten even in that case.
							if(responseObject!=null) {
								textObject.put("body",responseObject.get("body"));
								textObject.put("disclaimer", responseObject.get("disclaimer"));
								textResponse = textObject.toString();
							}							
						}
						LOG.log(Level.INFO,"Successfully processed request for commId "+commId);
						return Response.ok(textResponse).build();
					}else {
						LOG.log(Level.SEVERE,"No response received from Solr service for commId "+commId);
						return Response.status(Response.Status.NOT_FOUND).build();
					}
				}else {
					//Get Rest Url
					String url = SIJNDIManager.getValue("ACTIANCE_REST_URL");

					//Get username
					String user = SIJNDIManager.getValue("ACTIANCE_REST_USER");

					//Get password
					String encodedPassword = SIJNDIManager.getValue("ACTIANCE_REST_PASSWORD");
					// The stored password is Base64-encoded; decoding uses the platform default
					// charset, and an unset value leaves password null.
					String password = encodedPassword!=null ? new String(Base64.getDecoder().decode(encodedPassword)) : null;

					// Missing credentials are a configuration error, rethrown as SIException
					// instead of being mapped to 404.
					if(user!=null && password!=null) {
						//Invoke the archive REST service to get the communication text
						httpResponse = invokeService(url, user, password, dbResArr[0], dbResArr[1]);
						if(httpResponse!=null) {
							int responseCode = httpResponse.getStatusLine().getStatusCode();
							// Any archive status other than 200 is reported to the caller as 404,
							// not passed through.
							if(responseCode==Response.Status.OK.getStatusCode()) {
								in = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), StandardCharsets.UTF_8));
								StringBuffer response = new StringBuffer();
								int readCh;
								// Reads one char at a time; invokeService buffered the entity
								// before closing its client, so the stream can still be read here.
								while ((readCh = in.read())!=-1) {
									response.append((char)readCh);
								}
								if(response!=null && response.length()!=0) {
									// The reply text is shaped by type: E-MAIL goes through
									// extractEmailBody and then the disclaimer split, and CHAT
									// goes through extractChat.
									if("E-MAIL".equalsIgnoreCase(dbResArr[2])) {
										textResponse = extractEmailBody(response.toString());

										JSONObject textObject = JSONObject.parse(textResponse);
										String emailText = (String)textObject.get("body");

										JSONObject responseObject = invokeDisclaimerService(token,emailText);
										if(responseObject!=null) {
											textObject.put("body",responseObject.get("body"));
											textObject.put("disclaimer", responseObject.get("disclaimer"));
											textResponse = textObject.toString();
										}
									}else if("CHAT".equalsIgnoreCase(dbResArr[2])) {
										textResponse = extractChat(response.toString());
									}
									// A type other than E-MAIL or CHAT leaves textResponse null,
									// and this check then returns 404.
									if(textResponse==null || textResponse.length()==0) {
										LOG.log(Level.SEVERE,"Body missing in REST response");
										return Response.status(Response.Status.NOT_FOUND).build();
									}
								}else {
									LOG.log(Level.SEVERE,"No response received from REST service for "+dbResArr[0]+" and "+dbResArr[1]);
									return Response.status(Response.Status.NOT_FOUND).build();
								}
							}else {
								LOG.log(Level.SEVERE,"Response code received from REST service is "+responseCode);
								return Response.status(Response.Status.NOT_FOUND).build();
							}
						}else {
							LOG.log(Level.SEVERE,"No response received from REST service for "+dbResArr[0]+" and "+dbResArr[1]);
							return Response.status(Response.Status.NOT_FOUND).build();
						}
					}else {
						LOG.log(Level.SEVERE,"Username or password not configured for REST service");
						throw new SIException("Credentials are not provided for REST service call");
					}
				}
			}else {			
				LOG.log(Level.WARNING,"Global Id or Start Time not found for commId "+commId);
				return Response.status(Response.Status.NOT_FOUND).build();
			}
		}catch(SIException e) {
			// SIException passes through unchanged so configuration errors reach the caller rather
			// than becoming the generic 500 below.
			throw e;
		}catch(Exception e) {
			LOG.log(Level.SEVERE,"Exception while processing the request", e);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
		}finally {
			// in is set only on the archive path with a 200 reply; a failure to close it is logged
			// and does not change the response already chosen.
			if(in!=null) {
				try{
					in.close();
				}catch(IOException ie) {
					LOG.log(Level.SEVERE,"Exception while closing the input buffer", ie);
				}
			}
		}
		// Reached only from the archive path, after a non-empty text has been built.
		LOG.log(Level.INFO,"Successfully processed request for UUID "+commId);
		return Response.ok(textResponse).build();
	}

	/**
	 * Joins, in array order, every event whose textEventData has type Message and content type
	 * text/plain, writing each as displayName:content with no separator between messages. For
	 * example, A saying hi followed by B saying yo gives A:hiB:yo. creatorParticipant is read for
	 * every event, not only matching ones, so a missing one throws; that and any other missing
	 * object become a 500 in retrieve. The subject is always empty.
	 */
	private String extractChat(String serviceResponse) throws Exception{
		StringBuffer textResponse = new StringBuffer();
		JSONObject parsedJSON = JSONObject.parse(serviceResponse);
		JSONObject responseObject = (JSONObject)parsedJSON.get("response");
		JSONObject snapshotObject = (JSONObject)responseObject.get("results");
		JSONArray eventArray = (JSONArray)snapshotObject.get("events");
		for(int i=0;i<eventArray.size();i++) {
			JSONObject textJsonObject = (JSONObject) ((JSONObject)eventArray.get(i)).get("textEventData");
			String type = (String)textJsonObject.get("type");
			String contentType = (String)textJsonObject.get("contentType");
			JSONObject creatorObj = (JSONObject) textJsonObject.get("creatorParticipant");
			String name = (String)creatorObj.get("networkDisplayName");
			if(type!=null && contentType!=null) {
				if("Message".equals(type) && "text/plain".equals(contentType)) {
					textResponse.append(name);
					textResponse.append(":");
					textResponse.append(textJsonObject.get("content"));
				}				
			}else {
				LOG.log(Level.SEVERE,"Text Plain Message missing in REST response");
			}
		}

		//Prepare final response
		JSONObject responseObj = new JSONObject();
		responseObj.put("subject","");
		responseObj.put("body",textResponse.toString());

		return responseObj.toString();
	}

	/**
	 * Takes the subject from the first metadata attribute whose name is subject, ignoring case,
	 * and uses an empty string when there is none. The body is the content of the last event with
	 * style body and content type text/plain, because later matches overwrite earlier ones. With
	 * no match the body stays an empty string.
	 */
	private String extractEmailBody(String serviceResponse) throws Exception{
		String textResponse = "";
		JSONObject parsedJSON = JSONObject.parse(serviceResponse);
		JSONObject responseObject = (JSONObject)parsedJSON.get("response");
		JSONObject snapshotObject = (JSONObject)responseObject.get("results");
		JSONObject metadataObject = (JSONObject)snapshotObject.get("metadata");
		JSONArray attributeArray = (JSONArray) metadataObject.get("attributes");
		JSONArray eventArray = (JSONArray)snapshotObject.get("events");
		String subject = "";
		for(int i=0;i<attributeArray.size();i++) {
			JSONObject attrJsonObject = (JSONObject) attributeArray.get(i);
			String name = (String)attrJsonObject.get("name");
			if("subject".equalsIgnoreCase(name)) {
				subject = (String)attrJsonObject.get("value");
				break;
			}			
		}

		for(int i=0;i<eventArray.size();i++) {
			JSONObject textJsonObject = (JSONObject) ((JSONObject)eventArray.get(i)).get("textEventData");
			String style = (String)textJsonObject.get("style");
			String contentType = (String)textJsonObject.get("contentType");
			if(style!=null && contentType!=null) {
				if("body".equals(style) && "text/plain".equals(contentType)) {
					textResponse = (String) textJsonObject.get("content");
				}				
			}else {
				LOG.log(Level.SEVERE,"Text Plain body missing in REST response");
			}
		}

		//Prepare final response
		JSONObject responseObj = new JSONObject();
		responseObj.put("subject",subject);
		responseObj.put("body",textResponse);

		return responseObj.toString();
	}

	/**
	 * Builds a one-off HTTP client that trusts the certificates in the configured trust store file
	 * and checks host names. It sends a GET with gcid and startTime query parameters and basic
	 * credentials valid for any host. If the trust store path or password is unset, it throws
	 * SIException before any request is made.
	 */
	private HttpResponse invokeService(String url, String user, String password, String gcid, String startTime) throws Exception{
		String serverTrustStore = SIJNDIManager.getValue("SERVER_TRUSTSTORE");
		String serverTrustStoreType = SIJNDIManager.getValue("SERVER_TRUSTSTORE_TYPE");
		String encodedTrustStorePwd = SIJNDIManager.getValue("SERVER_TRUSTSTORE_PWD");
		// The trust store password is stored Base64-encoded, the same as the archive password.
		String serverTrustStorePwd = encodedTrustStorePwd!=null ? new String(Base64.getDecoder().decode(encodedTrustStorePwd)) : null;
		if(serverTrustStore!=null && serverTrustStorePwd!=null) {
			URIBuilder uriBuilder = new URIBuilder(url);
			uriBuilder.addParameter("gcid", gcid);
			uriBuilder.addParameter("startTime", startTime);

			HttpClientBuilder clientBuilder = HttpClientBuilder.create();    		
			char[] passphrase = serverTrustStorePwd.toCharArray();
			KeyStore keystore = KeyStore.getInstance(serverTrustStoreType);
			try (FileInputStream trustStoreStream = new FileInputStream(serverTrustStore)) {
				keystore.load(trustStoreStream,passphrase);
			}
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(keystore);

			SSLContext sslContext = SSLContexts.createDefault();
			TrustManager[] trustManagers = tmf.getTrustManagers();
			// Trust comes from the loaded store; with null key managers and a null random source,
			// SSLContext.init uses the providers' defaults for those.
			sslContext.init(null, trustManagers, null);

			clientBuilder.setSSLContext(sslContext);

			// Adds the default host-name verifier, so a certificate must both chain to the trust
			// store and match the host.
			SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(sslContext, SSLConnectionSocketFactory.getDefaultHostnameVerifier());

			clientBuilder.setSSLSocketFactory(sslSocketFactory);        

			CloseableHttpClient httpClient = clientBuilder.build();

			HttpClientContext context = HttpClientContext.create();

			CredentialsProvider credsProvider = new BasicCredentialsProvider();
			credsProvider.setCredentials(
					AuthScope.ANY, 
					new UsernamePasswordCredentials(user,password));

			// An empty auth cache together with the credentials provider lets the client answer
			// the server's authentication challenge with the basic credentials.
			AuthCache authCache = new BasicAuthCache();

			context.setCredentialsProvider(credsProvider);
			context.setAuthCache(authCache);

			try {
				HttpGet httpget = new HttpGet(uriBuilder.build());
				httpget.addHeader("Accept", "application/json");

				HttpResponse response = httpClient.execute(httpget, context);		
				if(response.getEntity()!=null) {
					// The entity is copied into memory because the client is closed in finally
					// before the caller reads the body.
					response.setEntity(new BufferedHttpEntity(response.getEntity()));
				}

				return response;
			}finally {
				httpClient.close();
			}
		}else {
			throw new SIException("Server Trust Store not configured!!");
		}
	}

	/**
	 * Queries the Solr server for commid equal to the given id, asking only for commtext and
	 * commsubject, and maps the first document to subject and body. It returns null when Solr
	 * gives no result, no documents, or a first document with neither field. A document with only
	 * one of the two fields gets null for the other.
	 */
	private static JSONObject invokeDemoService(String commId) throws Exception {
		String solrSearchString = "fl=commtext,commsubject&indent=on&q=commid:"+commId+"&wt=json";
		Object responseObj = SIFSSolrUtil.searchInSolr(SIJNDIManager.getValue("SOLR_SERVER_URL"), solrSearchString);
		if(responseObj!=null) {
			JSONObject jsonObject = JSONObject.parse(responseObj.toString());

			JSONObject responseJsonObject = (JSONObject)jsonObject.get("response");
			JSONArray docsArray = (JSONArray)responseJsonObject.get("docs");
			if(!docsArray.isEmpty()) {            	            	
				JSONObject docsJsonObject = (JSONObject)docsArray.get(0);
				if(docsJsonObject.containsKey("commsubject") || docsJsonObject.containsKey("commtext")) {
					JSONObject commDetails = new JSONObject();
					String commsub = (String) docsJsonObject.get("commsubject");
					String commtext = (String) docsJsonObject.get("commtext");

					commDetails.put("subject", commsub);
					commDetails.put("body", commtext);
					return commDetails;
				}				
			}
		}		
		return null;
	}

	/**
	 * This method invokes disclaimerService REST api and gets response.
	 */
	private JSONObject invokeDisclaimerService(String token, String emailText){
		// Always returns an object with body and disclaimer. These are taken from the service's
		// response object only when status.code is 200; otherwise the body falls back to emailText
		// and the disclaimer to an empty string. For example, a reply with status code 500 gives
		// the original text and an empty disclaimer. An IOException gives the same fallback, and
		// other runtime exceptions propagate to retrieve.
		JSONObject commObject = new JSONObject();
		try {
			//Get URL
			String disclaimerUrl = SIJNDIManager.getValue("DISCLAIMER_URL");				

			JSONObject inputObject = new JSONObject();
			//Create input Object to be passed to service
			inputObject.put("emailtext", emailText);
			//Invoke Rest service
			String response = SIFSRestClient.invokePOST(token, disclaimerUrl, inputObject.toString());

			if(response!=null) {
				String body = null;
				String disclaimer = null;
				//Parse response and get body and disclaimer
				JSONObject jsonObject = JSONObject.parse(response);
				if(jsonObject!=null){
					JSONObject statusObject = (JSONObject)jsonObject.get("status");
					if(statusObject!=null) {
						// The cast expects the parser to return the integer code as a Long;
						// code==200 then compares the unboxed value.
						Long code = (Long)statusObject.get("code");
						if(code!=null && code==200) {
							JSONObject responseObject = (JSONObject)jsonObject.get("response");
							if(responseObject!=null) {
								body = (String)responseObject.get("body");
								disclaimer = (String)responseObject.get("disclaimer");
							}
						}
					}
				}
				// The two fallbacks are independent: a reply with a body but no disclaimer keeps
				// that body and gets an empty disclaimer.
				if(body==null) {
					commObject.put("body", emailText);
				}else {
					commObject.put("body", body);
				}
				if(disclaimer==null) {
					commObject.put("disclaimer", "");
				}else {
					commObject.put("disclaimer", disclaimer);
				}
			}else {
				commObject.put("body", emailText);
				commObject.put("disclaimer", "");
			}			
		}catch(IOException e) {
			LOG.log(Level.SEVERE,"Exception while invoking disclaimer service", e);
			commObject.put("body", emailText);
			commObject.put("disclaimer", "");
		}
		return commObject;
	}
}
