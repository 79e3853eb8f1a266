package com.ibm.sifs.services.client;

import org.apache.http.impl.client.CloseableHttpClient;

import com.ibm.sifs.services.common.util.SIException;
import com.ibm.sifs.services.common.util.UserDataSanitizer;

/**
 * The token check and HTTP client that SIFSRestClient uses, handed on to the shared validator
 * and the case manager's client factory.
 */
public class RestClientUtil {

	private RestClientUtil() {
	}

	public static void validateJWTToken(String token) throws SIException {
		UserDataSanitizer.validateJWTToken(token);
	}

	public static CloseableHttpClient createHttpClient() {
		return com.ibm.sifs.cm.fci.util.RestClientUtil.createHttpClient();
	}
}
