/*
 * Static helpers that send GET, PUT, and JSON or XML POST requests with a token in the
 * x-access-token header, and return the response body as a string. Each method first checks the
 * token through RestClientUtil.validateJWTToken. It then opens a new client from
 * RestClientUtil.createHttpClient and a fresh HttpClientContext, so no connection or context state
 * is kept between calls. Each failure, whether a rejected token, a bad URL, an I/O error or an
 * unexpected status, is logged and turned into a null return rather than thrown, so callers must
 * check for null.
 */
package com.ibm.sifs.services.client;

import java.net.URI;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class SIFSRestClient {
  /**
   * Shared by all four methods; at debug level it records full response bodies along with the URL.
   */
  static transient Logger sifsLogger = LogManager.getLogger(SIFSRestClient.class);

  /**
   * Returns the body of a 200 response, or null for any other status or failure; queryParamMap may
   * be null, which adds no parameters.
   */
  public static String invokeGET(String token, String urlstr, Map<String, String> queryParamMap) {
    try {
      // Checked before any client is opened, so a rejected token never reaches the network.
      RestClientUtil.validateJWTToken(token);
    } catch (Exception ex) {
      sifsLogger.error("Exception while invoking GET call. Token invalid.", ex);
      return null;
    }
    // Try-with-resources closes the client when the block ends, including after the early returns
    // inside it.
    try (CloseableHttpClient hc = RestClientUtil.createHttpClient()){
      HttpClientContext context = HttpClientContext.create();
      URIBuilder uriBuilder = new URIBuilder(urlstr);
      // Host, port and scheme are taken from urlstr as given; with no explicit port URIBuilder
      // reports -1, which HttpHost treats as the scheme's default port.
      HttpHost hostHTTP = new HttpHost(uriBuilder.getHost(),uriBuilder.getPort(),uriBuilder.getScheme());
      if(queryParamMap != null)
      {
      	// Entries are appended after any query already present in urlstr and encoded when build()
      	// runs; their order follows the map's key iteration.
      	for(String key: queryParamMap.keySet())
      	{
      		uriBuilder.addParameter(key, queryParamMap.get(key));
      	}
      }
      URI updatedURI = uriBuilder.build();
      HttpGet httpGet = new HttpGet(updatedURI);
      httpGet.addHeader(RESTClientConstants.HEADER_XACCESS_TOKEN, token);
      HttpResponse httpresponse = hc.execute(hostHTTP, httpGet,context);
      // Only 200 counts as success; another 2xx status such as 201 falls through to the warning
      // and a null return.
      if (httpresponse.getStatusLine().getStatusCode() == 200) {
        // Reads the whole entity into memory as one string.
        String respMessage = EntityUtils.toString(httpresponse.getEntity());
        sifsLogger.debug("Response message for " + urlstr + " " + respMessage);
        return respMessage;
      } else {
        sifsLogger.warn("invokeGET status======" + httpresponse.getStatusLine());
      }
    } catch (Exception ex) {
      sifsLogger.error("Exception while invoking GET call ", ex);
    }
    return null;
  }

  /**
   * Sends requestParams as a JSON body and returns the body of a 200 response, or null otherwise.
   */
  public static String invokePOST(String token, String urlstr, String requestParams) {
    try {
      RestClientUtil.validateJWTToken(token);
    } catch (Exception ex) {
      sifsLogger.error("Exception while invoking POST call. Token invalid.", ex);
      return null;
    }
    try (CloseableHttpClient hc = RestClientUtil.createHttpClient()){
      HttpClientContext context = HttpClientContext.create();
      URIBuilder uriBuilder = new URIBuilder(urlstr);
      HttpHost hostHTTP = new HttpHost(uriBuilder.getHost(),uriBuilder.getPort(),uriBuilder.getScheme());
      // Unlike invokeGET, no query parameters are added, so the URL goes out unchanged.
      URI updatedURI = uriBuilder.build();
      HttpPost httpPost = new HttpPost(updatedURI);
      httpPost.addHeader(RESTClientConstants.HEADER_XACCESS_TOKEN, token);
      httpPost.addHeader(RESTClientConstants.HEADER_CONTENT_TYPE, RESTClientConstants.APPLICATION_JSON);
      // The body is encoded as UTF-8. A null body throws here, and the call
      // returns null.
      StringEntity input = new StringEntity(requestParams, "UTF-8");
      httpPost.setEntity(input);
      HttpResponse httpresponse = hc.execute(hostHTTP, httpPost,context);
      if (httpresponse.getStatusLine().getStatusCode() == 200) {
        String respMessage = EntityUtils.toString(httpresponse.getEntity());
        sifsLogger.debug("Response message for " + urlstr + " " + respMessage);
        return respMessage;
      } else {
        sifsLogger.warn("invokePOST status======" + httpresponse.getStatusLine());
      }
    } catch (Exception ex) {
      sifsLogger.error("Exception while invoking POST call ", ex);
    }
    return null;
  }    
  
  /**
   * Same flow as invokePOST but with PUT, and a 204 response also counts as success.
   */
  public static String invokePUT(String token, String urlstr, String requestParams) {
    try {
      RestClientUtil.validateJWTToken(token);
    } catch (Exception ex) {
      sifsLogger.error("Exception while invoking PUT call. Token invalid.", ex);
      return null;
    }
    try (CloseableHttpClient hc = RestClientUtil.createHttpClient()){
      HttpClientContext context = HttpClientContext.create();
      URIBuilder uriBuilder = new URIBuilder(urlstr);
      HttpHost hostHTTP = new HttpHost(uriBuilder.getHost(),uriBuilder.getPort(),uriBuilder.getScheme());
      URI updatedURI = uriBuilder.build();
      HttpPut httpPUT = new HttpPut(updatedURI);
      httpPUT.addHeader(RESTClientConstants.HEADER_XACCESS_TOKEN, token);
      httpPUT.addHeader(RESTClientConstants.HEADER_CONTENT_TYPE, RESTClientConstants.APPLICATION_JSON);
      // As in invokePOST, a null requestParams throws here and the call returns null.
      StringEntity input = new StringEntity(requestParams, "UTF-8");
      httpPUT.setEntity(input);
      HttpResponse httpresponse = hc.execute(hostHTTP, httpPUT,context);
      if (httpresponse.getStatusLine().getStatusCode() == 200) {
        String respMessage = EntityUtils.toString(httpresponse.getEntity());
        sifsLogger.debug("Response message for " + urlstr + " " + respMessage);
        return respMessage;
      }else if (httpresponse.getStatusLine().getStatusCode() == 204) {
        String respMessage = new String();
        sifsLogger.debug("Response message for " + urlstr + " is empty with status as 204");
        return respMessage;
      } 
      else {
        sifsLogger.warn("invokePUT status======" + httpresponse.getStatusLine());
      }
    } catch (Exception ex) {
      sifsLogger.error("Exception while invoking PUT call ", ex);
    }
    return null;
  }    
  
  /**
   * Same flow as invokePOST, but the body is labelled application/xml; the string is sent as
   * given, with no XML checking.
   */
  public static String invokeXMLPOST(String token, String urlstr, String requestParams) {
    try {
      RestClientUtil.validateJWTToken(token);
    } catch (Exception ex) {
      sifsLogger.error("Exception while invoking GET call. Token invalid.", ex);
      return null;
    }
    try (CloseableHttpClient hc = RestClientUtil.createHttpClient()){
      HttpClientContext context = HttpClientContext.create();
      URIBuilder uriBuilder = new URIBuilder(urlstr);
      HttpHost hostHTTP = new HttpHost(uriBuilder.getHost(),uriBuilder.getPort(),uriBuilder.getScheme());
      URI updatedURI = uriBuilder.build();
      HttpPost httpPost = new HttpPost(updatedURI);
      httpPost.addHeader(RESTClientConstants.HEADER_XACCESS_TOKEN, token);
      httpPost.addHeader(RESTClientConstants.HEADER_CONTENT_TYPE, RESTClientConstants.APPLICATION_XML);
      StringEntity input = new StringEntity(requestParams, "UTF-8");
      httpPost.setEntity(input);
      // Any status other than 200, including 204, is logged as a warning and gives null.
      HttpResponse httpresponse = hc.execute(hostHTTP, httpPost,context);
      if (httpresponse.getStatusLine().getStatusCode() == 200) {
        String respMessage = EntityUtils.toString(httpresponse.getEntity());
        sifsLogger.debug("Response message for " + urlstr + " " + respMessage);
        return respMessage;
      } else {
        sifsLogger.warn("invokePOST status======" + httpresponse.getStatusLine());
      }
    } catch (Exception ex) {
      sifsLogger.error("Exception while invoking POST call ", ex);
    }
    return null;
  }

}
