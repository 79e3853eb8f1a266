package com.ibm.sifs.cm.fci.util;

import java.util.Base64;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Implementation to call FCI rest services.
 */
public class RestClientUtil {

	/**
	 * Logger name is the fully qualified class name, so logging configuration can target this
	 * class alone.
	 */
	private static final String CLASS_NAME = RestClientUtil.class.getName();
	private static final Logger LOG = Logger.getLogger(CLASS_NAME);

	private RestClientUtil() {
	}

	/**
	 * Post an assessment message by using FCI rest API.
	 * 
	 * @param postJSONMessage
	 * @param siProperties
	 * @param authToken
	 * @return boolean - returns true if success.
	 */
	public static boolean postAssesmentMessage(String postJSONMessage, Properties siProperties, String authToken) {

		LOG.entering(CLASS_NAME, "postAssesmentMessage");
		// Build the REST URL for the assessment message.
		String url = buildUrl(siProperties.getProperty(SIConstants.PROP_FCI_HOST),
				siProperties.getProperty(SIConstants.PROP_FCI_PORT), siProperties.getProperty(SIConstants.PROP_FCI_ASSESSMENT_MESSAGE_URI));
		LOG.log(Level.FINE, "postAssesmentMessage URL: " + url);
		// createHttpClient returns null on failure; try-with-resources skips close for a null
		// resource, so the null check below is reached.
		try (CloseableHttpClient httpclient = createHttpClient()) {
			// Set the URL

			URIBuilder builder = new URIBuilder(url);
			// Create the execution context
			HttpClientContext context = HttpClientContext.create();
			// Target host comes from the parsed URL and serves as both execution target and auth
			// cache key, so the two must match for preemptive credentials to apply.
			HttpHost targetHost = new HttpHost(builder.getHost(), builder.getPort(), builder.getScheme());
			String encodedUserPassword = siProperties.getProperty(SIConstants.PROP_FCI_PASSWORD);
			// The property holds the password in Base64; a missing value or invalid Base64 throws,
			// is caught below, and the method returns false.
			String password = new String(Base64.getDecoder().decode(encodedUserPassword));
			setBasicAuthentication(targetHost, siProperties.getProperty(SIConstants.PROP_FCI_USER), password, context);
			HttpPost httpPost = new HttpPost(builder.build());
			httpPost.addHeader(SIConstants.HEADER_XACCESS_TOKEN, authToken);
			// Set the entity using the message content as input
			StringEntity body = new StringEntity(postJSONMessage, "UTF-8");
			// Set the type to indicate this is XML content
			body.setContentType(SIConstants.APPPLICATION_XML);
			httpPost.setEntity(body);

			// Trigger the REST call

			if (httpclient != null) {
				HttpResponse httpresponse = httpclient.execute(targetHost, httpPost, context);
				// Only status 200 counts as success; any other code, including other 2xx, returns
				// false.
				if (httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String respMessage = EntityUtils.toString(httpresponse.getEntity());
					LOG.log(Level.FINE, "postAssesmentMessage response: " + respMessage);
					return true;
				} else {
					// Body is read on failure too, so the server's error text can be logged
					// alongside the status line.
					String respMessage = EntityUtils.toString(httpresponse.getEntity());
					LOG.log(Level.SEVERE, "Error occured while postAssesmentMessage response: " + httpresponse.getStatusLine());
					LOG.log(Level.SEVERE, "Error occured while postAssesmentMessage response: " + respMessage);
				}
			} else {
				// Log in error
				LOG.log(Level.SEVERE, "Error in postAssesmentMessage. Not able to create HTTP client.");

			}

		} catch (Exception e) {

			LOG.log(Level.SEVERE,"Error occured in postAssesmentMessage: " + e.getMessage(), e);
		}
		// Reached on a non-200 status, when no client could be created, or on any exception.
		return false;
	}

	/**
	 * This method is used to create HTTPS client.
	 * 
	 * @return the HTTPS client, or null if it could not be created
	 */
	public static CloseableHttpClient createHttpClient() {
		try {

			HttpClientBuilder b = HttpClientBuilder.create();

			// SSL context with the given protocol and the default trust material.
			SSLContext sslContext = new SSLContextBuilder().useProtocol(SIConstants.SI_SSL_PROTOCOL).build();

			b.setSSLContext(sslContext);

			// Verify host names with the default verifier.
			HostnameVerifier hostnameVerifier = SSLConnectionSocketFactory.getDefaultHostnameVerifier();

			SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(sslContext, hostnameVerifier);

			b.setSSLSocketFactory(sslSocketFactory);

			return b.build();
		} catch (Exception e) {
			// The cause is logged here; callers see only null and must check for it.
			LOG.log(Level.SEVERE, "Error occured in createHttpClient: " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * This is a method to create a url.
	 * 
	 * @param host
	 * @param port
	 * @param uri
	 * @return
	 */
	public static String buildUrl(String host, String port, String uri) {
		// A typical rest URL looks like:
		// https://host:port/uri

		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(SIConstants.HTTPS_PROTOCOL);
		stringBuilder.append(host);
		stringBuilder.append(SIConstants.COLON);
		stringBuilder.append(port);
		stringBuilder.append(uri);
		return stringBuilder.toString();
	}

	/**
	 * Method to set basic authentication.
	 * 
	 * @param targetHost
	 * @param user
	 * @param password
	 * @param context
	 */
	public static void setBasicAuthentication(HttpHost targetHost, String user, String password, HttpClientContext context) {
		// Create CredentialsProvider instance
		CredentialsProvider credsProvider = new BasicCredentialsProvider();
		// AuthScope.ANY offers these credentials to any host or realm that challenges.
		credsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(user, password));

		// Create AuthCache instance
		AuthCache authCache = new BasicAuthCache();
		// Generate BASIC scheme object and add it to the local auth cache
		BasicScheme basicAuth = new BasicScheme();
		// Caching a BASIC scheme for the host sends credentials on the first request instead of
		// waiting for a 401 challenge.
		authCache.put(targetHost, basicAuth);

		// Add AuthCache to the execution context
		context.setCredentialsProvider(credsProvider);
		context.setAuthCache(authCache);

	}

	/**
	 * Below method makes a rest client call to the security auth url to fetch the jwt token.
	 * 
	 * @param siProperties
	 * @return
	 */
	public static String getJWTToken(Properties siProperties) {

		// Stays null on any non-200 status or failure, so callers must treat null as no token.
		String token = null;
		// If no client is created, execute below throws a NullPointerException; it is caught and
		// null is returned.
		try (CloseableHttpClient httpclient = createHttpClient()) {
			HttpClientContext context = HttpClientContext.create();

			// Unlike postAssesmentMessage, this URL is read whole from one property rather than
			// built from host, port and URI.
			URIBuilder builder = new URIBuilder(siProperties.getProperty(SIConstants.PROP_SECURITY_AUTH_URL));

			HttpHost targetHost = new HttpHost(builder.getHost(), builder.getPort(), builder.getScheme());
			String encodedUserPassword = siProperties.getProperty(SIConstants.PROP_FCI_PASSWORD);
			String password = new String(Base64.getDecoder().decode(encodedUserPassword));
			JSONObject jsonObject = new JSONObject();
			jsonObject.put(SIConstants.USERNAME, siProperties.getProperty(SIConstants.PROP_FCI_USER));
			jsonObject.put(SIConstants.PASSWORD, password);
			HttpPost httpPost = new HttpPost(builder.build());
			StringEntity body = new StringEntity(jsonObject.toString());
			body.setContentType(SIConstants.APPPLICATION_JSON);
			httpPost.setEntity(body);

			// Trigger the REST call

			HttpResponse httpresponse = httpclient.execute(targetHost, httpPost, context);
			if (httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String respMessage = EntityUtils.toString(httpresponse.getEntity());
				LOG.log(Level.FINE, "getJWTToken response message received");
				if (respMessage != null) {
					JSONObject responseObj = new JSONObject(respMessage);
					// getString throws if the field is missing or not a string; that is caught
					// below and null is returned.
					token = responseObj.getString(SIConstants.TOKEN);
				}
			} else {
				LOG.log(Level.SEVERE, "getJWTToken response " + httpresponse.getStatusLine());
			}

		} catch (Exception e) {
			LOG.log(Level.SEVERE,"Error occured in getJWTToken: " + e.getMessage(), e);
		}
		return token;
	}
}
