/*
 * Registers an analysis flow with a remote REST service, then seeds a database with values tied to
 * the context id that the service returns. main loads a property file into static fields, then
 * createSIFSAnalysisFlow runs a fixed chain of HTTP calls: token, context, context assessment,
 * assessment action, flow registration, flow approval and business object update. The chain stops
 * with -1 at the first failure. Every helper reads host, port, user, password and fciContext from
 * the static fields, so main must set them before any call. Only a positive context id lets main
 * open the database, run each stored procedure named by a property whose key starts with
 * fci_db_sp, and then run the two merge statements.
 */
package com.ibm.sifs.services;

import com.ibm.sifs.services.util.DBUtil;
import com.ibm.sifs.cm.fci.util.RestClientUtil;
import com.ibm.sifs.services.util.SIFSUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class RegisterSIFS {
	/**
	 * These static settings are filled by main from the property file, and each REST helper reads
	 * them. A helper called before main has loaded them sees null values.
	 */
	private static String host;
	private static String port;
	private static String user;
	private static String password;
	private static String systemReference;
	/**
	 * fciContext goes into the context, assessment and flow JSON bodies. It is also appended raw
	 * to the assessment action URI and to the business object query string.
	 */
	private static String fciContext;
	private static String flowName;
	
	/*
	 * args[0] - location of property file. 
	 */
	public static void main(String[] args){
		try {
			// A missing argument throws here too and, like a failed check, is printed and ends
			// main before any file is opened.
			SIFSUtil.validateNotToHaveSpecialCharacters(args[0]);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		File file = new File(args[0]);
		
		// The stream is closed when the block ends. Every exception thrown inside, including a
		// missing file, is printed by the outer catch, and nothing is registered.
		try (InputStream in = new FileInputStream(file)) {
			Properties prop = new Properties();
			prop.load(in);
			host  = prop.getProperty("fci_host");
			port = prop.getProperty("fci_port");
			user = prop.getProperty("fci_user");
			// The password is stored Base64-encoded under the key fci_passsword, spelled as it
			// stands. A missing key makes decode throw, which the outer catch prints; the decoded
			// bytes are turned into text with the platform default charset.
			String pwd = prop.getProperty("fci_passsword");
			password = new String(Base64.getDecoder().decode(pwd));
			systemReference = prop.getProperty("fci_system_reference");
			fciContext = prop.getProperty("fci_context");
			flowName = prop.getProperty("fci_sifs_flow");
			
			// The database password is decoded before the REST chain runs, so a missing or
			// malformed value stops main before anything is registered.
			String dbPWD = prop.getProperty("fci_db_password");
			String dbpassword = new String(Base64.getDecoder().decode(dbPWD));
			long contextID = createSIFSAnalysisFlow(prop);
			// Zero or below means a step failed or no token came back, so the database is left
			// untouched.
			if(contextID > 0) {
				String tsLoc = prop.getProperty("fci_db_trustore_location");
				String tsPWD = prop.getProperty("fci_db_trustore_password");
				String tsPassword = new String(Base64.getDecoder().decode(tsPWD));
				
				// The connection is closed after the merges. An SQLException is printed here, and
				// main then ends normally.
				try (Connection connection = DBUtil.getConnection(prop.getProperty("fci_db_url"),prop.getProperty("fci_db_user"),dbpassword,tsLoc,tsPassword)) {
					Set<Object> propkeys = prop.keySet();
					for(Object obj : propkeys) {
						String key = (String)obj;
						// Every property whose key begins with fci_db_sp names one stored
						// procedure. The value, not the key, is passed to DBUtil.
						if(key.startsWith("fci_db_sp")) {
							String spname = prop.getProperty(key);
							DBUtil.invokeStoredProcedure(connection, spname);
						}
					}
					// The merges run after all stored procedures, and both receive the context id
					// the service returned, which ties the seeded rows to that context.
					DBUtil.invokeMergeSQL(connection, prop.getProperty("fci_db_sql_cap"),contextID);
					DBUtil.invokeMergeSQL(connection,prop.getProperty("fci_db_sql_fat"),contextID);
					System.out.println("Initialized FCI database with Surveillance values!!!!");
				}catch(SQLException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs the registration chain in a fixed order. Every step uses the token from the first call,
	 * and approval depends on the element id from registration. It returns the new context id, or
	 * -1 when the token is missing or any step fails; steps already done are not undone.
	 */
	public static long createSIFSAnalysisFlow(Properties prop) {
		System.out.println("Registering Analysis Flow.....................");
		long contextID = -1;
		// user and password are the static fields, so main must have loaded them first.
		String token = getJWTToken(user, password, prop.getProperty("fci_security_auth_url"));
		if(token != null) {
			contextID = createContext(prop.getProperty("fci_create_context_uri"), token);
			// createContext returns 0 on failure, and this test catches that as well as negatives.
			if(contextID < 1) {
				System.err.println("Failed while creating context.");
				return -1;
			}
			boolean isContextAssessment = createContextAssessment(prop.getProperty("fci_context_assessment_value_uri"),token);
			if(!isContextAssessment) {
				System.err.println("Failed while creating context assessment.");
				return -1;
			}
			// The context name is appended directly, so a property value of a/b/ with context ctx
			// gives a/b/ctx.
			boolean isAssessmentAction = createAssessmentAction(prop.getProperty("fci_assessment_action_uri")+fciContext,token);
			if(!isAssessmentAction) {
				System.err.println("Failed while creating assessment action.");
				return -1;
			}
			Map<String,String> flowMap = regsiterAnalysisFlow(prop.getProperty("fci_analysis_flow_uri"),token);
			if(flowMap == null) {
				System.err.println("Failed while regsiter analysis flow.");
				return -1;
			}
			String elementId = flowMap.get("element_id");
			// For example, a flow URI of /flows and an element id of e1 give /flows/e1/state.
			String uri = prop.getProperty("fci_analysis_flow_uri")+"/"+elementId+"/"+"state";
			boolean isApproved = approveAnalysisFlow(uri, flowMap,token);
			if(!isApproved) {
				System.err.println("Failed while approve analysis flow.");
				return -1;
			}
			// fciContext goes into the query string without URL encoding.
			String businessObjUri = prop.getProperty("fci_business_object_uri")+"?"+"context_csv_list="+fciContext;
			boolean isBusinessUpdated = updateBusinessObject(businessObjUri,prop.getProperty("fci_bo_individual"),token);
			if(!isBusinessUpdated) {
				System.err.println("Failed while update business object.");
				return -1;
			}
		}else {
			System.err.println("Error while retrieving JWT token");
		}
		return contextID;
	}
	
	/**
	 * Success here is only status 204. Any other status, including 200, returns false.
	 */
	private static boolean createAssessmentAction(String uri, String token) {
		System.out.println("Create Assessment Action.....................");
		String url = RestClientUtil.buildUrl(host, port, uri);
		// Each helper builds a new client per call, which try-with-resources closes. The target
		// host taken from the URL is used both for basic authentication and for execute, and the
		// token travels in the x-access-token header alongside the basic credentials.
		try (CloseableHttpClient httpClient = RestClientUtil.createHttpClient();) {
			HttpClientContext context = HttpClientContext.create();
			URIBuilder builder = new URIBuilder(url);
			HttpHost targetHost = new HttpHost(builder.getHost(), builder.getPort(), builder.getScheme());
			RestClientUtil.setBasicAuthentication(targetHost, user, password, context);			
			HttpPut httpPut = new HttpPut(builder.build());
			httpPut.addHeader("x-access-token", token);
			
			String jsonMessage = SIFSUtil.createAssessmentJSON(fciContext);
			System.out.println("==========createAssessmentAction input======"+jsonMessage);
			
			StringEntity body = new StringEntity(jsonMessage);
			body.setContentType("application/json");
			httpPut.setEntity(body);
			HttpResponse httpresponse = httpClient.execute(targetHost, httpPut, context);
			if(httpresponse.getStatusLine().getStatusCode() == 204) {
				return true;
			}else {
				System.err.println("==========createAssessmentAction status======"+httpresponse.getStatusLine());
			}
		} catch (URISyntaxException | IOException  e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns a map holding version_id and element_id from the first deployment_metadata entry, or
	 * null on a non-200 status or an I/O error.
	 */
	private static Map<String,String> regsiterAnalysisFlow(String uri,String token) {
		Map<String,String> flowMap = null;
		System.out.println("Register Analysis Flow.....................");
		String url = RestClientUtil.buildUrl(host, port, uri);
		try (CloseableHttpClient httpClient = RestClientUtil.createHttpClient();) {
			HttpClientContext context = HttpClientContext.create();
			URIBuilder builder = new URIBuilder(url);
			HttpHost targetHost = new HttpHost(builder.getHost(), builder.getPort(), builder.getScheme());
			RestClientUtil.setBasicAuthentication(targetHost, user, password, context);
			HttpPost httpPost = new HttpPost(builder.build());
			httpPost.addHeader("x-access-token", token);
			String jsonMessage = SIFSUtil.createAnalysisFlowJSON(flowName, fciContext, systemReference);
			System.out.println("==========regsiterAnalysisFlow input======"+jsonMessage);
			StringEntity body = new StringEntity(jsonMessage);
			body.setContentType("application/json");
			httpPost.setEntity(body);
			HttpResponse httpresponse = httpClient.execute(targetHost, httpPost, context);
			if(httpresponse.getStatusLine().getStatusCode() == 200) {
				String respMessage = EntityUtils.toString(httpresponse.getEntity());
				System.out.println("==========regsiterAnalysisFlow response======"+respMessage);
				if(respMessage != null) {
					flowMap = new HashMap<String,String>();
					JSONObject responseObj = new JSONObject(respMessage);
					// getJSONArray, getJSONObject(0) and getString throw JSONException on a
					// missing key or an empty array. That exception is not caught here and reaches
					// the outer catch in main.
					JSONArray deployArray = responseObj.getJSONArray("deployment_metadata");
					JSONObject deployObj = deployArray.getJSONObject(0);
					flowMap.put("version_id", deployObj.getString("version_id"));
					flowMap.put("element_id", deployObj.getString("element_id"));
				}
			}else {
				System.err.println("==========regsiterAnalysisFlow status======"+httpresponse.getStatusLine());
			}
		} catch (URISyntaxException | IOException  e) {
			e.printStackTrace();
		}
		return flowMap;
	}
	
	/**
	 * Sends the version and element ids from regsiterAnalysisFlow as the approval body. The
	 * response body is logged but not checked; only status 200 counts.
	 */
	private static boolean approveAnalysisFlow(String uri,Map<String,String> flowMap,String token) {
		System.out.println("Approve Analysis Flow.....................");
		String url = RestClientUtil.buildUrl(host, port, uri);
		try (CloseableHttpClient httpClient = RestClientUtil.createHttpClient();) {
			HttpClientContext context = HttpClientContext.create();
			URIBuilder builder = new URIBuilder(url);
			HttpHost targetHost = new HttpHost(builder.getHost(), builder.getPort(), builder.getScheme());
			RestClientUtil.setBasicAuthentication(targetHost, user, password, context);
			HttpPut httpPut = new HttpPut(builder.build());
			httpPut.addHeader("x-access-token", token);
			String jsonMessage = SIFSUtil.createApproveAnalysisFlowJSON(flowMap);
			System.out.println("==========approveAnalysisFlow input======"+jsonMessage);
			StringEntity body = new StringEntity(jsonMessage);
			body.setContentType("application/json");
			httpPut.setEntity(body);
			HttpResponse httpresponse = httpClient.execute(targetHost, httpPut, context);
			if(httpresponse.getStatusLine().getStatusCode() == 200) {
				String respMessage = EntityUtils.toString(httpresponse.getEntity());
				System.out.println("==========approveAnalysisFlow response======"+respMessage);
				return true;
			}else {
				System.err.println("==========approveAnalysisFlow status======"+httpresponse.getStatusLine());
			}
		} catch (URISyntaxException | IOException  e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * PUTs a body built from the context id and reports true only on status 200.
	 */
	private static boolean updateContextProperty(String uri, long contextId,String token) {
		System.out.println("Update Context Property.....................");
		String url = RestClientUtil.buildUrl(host, port, uri);
		try (CloseableHttpClient httpClient = RestClientUtil.createHttpClient();) {
			HttpClientContext context = HttpClientContext.create();
			URIBuilder builder = new URIBuilder(url);
			HttpHost targetHost = new HttpHost(builder.getHost(), builder.getPort(), builder.getScheme());
			RestClientUtil.setBasicAuthentication(targetHost, user, password, context);
			HttpPut httpPut = new HttpPut(builder.build());
			httpPut.addHeader("x-access-token", token);
			String jsonMessage = SIFSUtil.createContextPropertyJSON(contextId);
			System.out.println("==========updateContextProperty input======"+jsonMessage);
			StringEntity body = new StringEntity(jsonMessage);
			body.setContentType("application/json");
			httpPut.setEntity(body);
			HttpResponse httpresponse = httpClient.execute(targetHost, httpPut, context);
			if(httpresponse.getStatusLine().getStatusCode() == 200) {
				return true;
			}else {
				System.err.println("==========updateContextProperty status======"+httpresponse.getStatusLine());
			}
		} catch (URISyntaxException | IOException  e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Reads the JSON body from the local file at businessObjectPath. A missing file throws
	 * IOException, which is printed and gives false.
	 */
	private static boolean updateBusinessObject(String uri, String businessObjectPath,String token) {
		System.out.println("Update Business Object Definition.....................");
		String url = RestClientUtil.buildUrl(host, port, uri);
		try (CloseableHttpClient httpClient = RestClientUtil.createHttpClient();) {
			HttpClientContext context = HttpClientContext.create();
			URIBuilder builder = new URIBuilder(url);
			HttpHost targetHost = new HttpHost(builder.getHost(), builder.getPort(), builder.getScheme());
			RestClientUtil.setBasicAuthentication(targetHost, user, password, context);
			HttpPut httpPut = new HttpPut(builder.build());
			httpPut.addHeader("x-access-token", token);
			File file = new File(businessObjectPath);
			List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
			StringBuffer stringBuffer = new StringBuffer();
			// Lines are joined without separators. JSON still parses, since line breaks outside
			// strings are only whitespace.
			for (String line : lines) {
				stringBuffer.append(line);
			}
			// setContentType changes only the header. The text is encoded as UTF-8, the charset the
			// file is read with.
			StringEntity body = new StringEntity(stringBuffer.toString(), StandardCharsets.UTF_8);
			body.setContentType("application/json");
			httpPut.setEntity(body);
			HttpResponse httpresponse = httpClient.execute(targetHost, httpPut, context);
			if(httpresponse.getStatusLine().getStatusCode() == 200) {
				return true;
			}else {
				System.err.println("==========updateBusinessObject status======"+httpresponse.getStatusLine());
			}
		} catch (URISyntaxException | IOException  e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Returns the id of the first object in the JSON array the service replies with, or 0 on a
	 * non-200 status or an I/O error.
	 */
	private static long createContext(String uri,String token) {
		System.out.println("Creating Context .....................");
		long contextId = 0;
		String url = RestClientUtil.buildUrl(host, port, uri);
		try (CloseableHttpClient httpClient = RestClientUtil.createHttpClient();) {
			HttpClientContext context = HttpClientContext.create();
			URIBuilder builder = new URIBuilder(url);
			HttpHost targetHost = new HttpHost(builder.getHost(), builder.getPort(), builder.getScheme());
			RestClientUtil.setBasicAuthentication(targetHost, user, password, context);			
			HttpPut httpPut = new HttpPut(builder.build());
			httpPut.addHeader("x-access-token", token);
			String jsonMessage = SIFSUtil.createContextJSON(fciContext);
			System.out.println("==========Creating Context input======"+jsonMessage);
			StringEntity body = new StringEntity(jsonMessage);
			body.setContentType("application/json");
			httpPut.setEntity(body);
			HttpResponse httpresponse = httpClient.execute(targetHost, httpPut, context);
			if(httpresponse.getStatusLine().getStatusCode() == 200) {
				String respMessage = EntityUtils.toString(httpresponse.getEntity());
				System.out.println("==========Creating Context response======"+respMessage);
				if(respMessage != null) {
				    // An empty array or a missing id throws JSONException, which is not caught
				    // here.
				    JSONArray responseArray = new JSONArray(respMessage);
			        JSONObject contextObj = responseArray.getJSONObject(0);
			        contextId = contextObj.getLong("id");
				}
			}else {
				System.err.println("==========Creating Context status======"+httpresponse.getStatusLine());
			}
		} catch (URISyntaxException | IOException  e) {
			e.printStackTrace();
		}
		return contextId;
	}
	
	/**
	 * Only status 200 counts as success.
	 */
	private static boolean createContextAssessment(String uri,String token) {
		System.out.println("Create Context Assessment Value .....................");
		String url = RestClientUtil.buildUrl(host, port, uri);
		try (CloseableHttpClient httpClient = RestClientUtil.createHttpClient();) {
			HttpClientContext context = HttpClientContext.create();
			URIBuilder builder = new URIBuilder(url);
			HttpHost targetHost = new HttpHost(builder.getHost(), builder.getPort(), builder.getScheme());
			RestClientUtil.setBasicAuthentication(targetHost, user, password, context);			
			HttpPut httpPut = new HttpPut(builder.build());
			httpPut.addHeader("x-access-token", token);
			String jsonMessage = SIFSUtil.createContextAssessmentJSON(fciContext);
			System.out.println("==========Creating Context Assessment Value input======"+jsonMessage);
			StringEntity body = new StringEntity(jsonMessage);
			body.setContentType("application/json");
			httpPut.setEntity(body);
			HttpResponse httpresponse = httpClient.execute(targetHost, httpPut, context);
			if(httpresponse.getStatusLine().getStatusCode() == 200) {
				return true;
			}else {
				System.err.println("==========Create Context Assessment Value status======"+httpresponse.getStatusLine());
			}
		} catch (URISyntaxException | IOException  e) {
			e.printStackTrace();
		}
		return false;
	}

	
	/**
	 * Posts the credentials as a JSON body without basic authentication and reads the token field
	 * from the reply. Every failure, including JSON errors, is caught and yields null.
	 */
	private static String getJWTToken(String user, String password, String url) {
		String token = null;
		try (CloseableHttpClient httpClient = RestClientUtil.createHttpClient();) {
			HttpClientContext context = HttpClientContext.create();
			URIBuilder builder = new URIBuilder(url);
			HttpHost targetHost = new HttpHost(builder.getHost(), builder.getPort(), builder.getScheme());
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("username", user);
			jsonObject.put("password", password);
			HttpPost httpPost = new HttpPost(builder.build());
			StringEntity body = new StringEntity(jsonObject.toString());
			body.setContentType("application/json");
			httpPost.setEntity(body);
			HttpResponse httpresponse = httpClient.execute(targetHost, httpPost, context);
			if (httpresponse.getStatusLine().getStatusCode() == 200) {
				String respMessage = EntityUtils.toString(httpresponse.getEntity());
				// the response carries the token, so only its arrival is logged
				System.out.println("==========getJWTToken response received======");
				if (respMessage != null) {
					JSONObject responseObj = new JSONObject(respMessage);
					token = responseObj.getString("token");
				}
			}else {
				System.err.println("==========getJWTToken status======"+httpresponse.getStatusLine());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return token;
	}
	
}
