/*
 * Guards REST calls with a servlet filter that requires a valid JWT and answers failures with an
 * error status rather than a redirect. init builds the "sifsConsumer" JWT consumer once and loads
 * the REST exclusion list. doFilter then lets non-HTTP and excluded requests through and rejects a
 * missing token with 401. It validates any other token through the shared consumer before
 * continuing the chain.
 */
package com.ibm.sifs.ui;

import com.ibm.sifs.services.common.util.SIUtil;
import com.ibm.sifs.ui.util.LoginUtil;
import com.ibm.websphere.security.jwt.InvalidConsumerException;
import com.ibm.websphere.security.jwt.InvalidTokenException;
import com.ibm.websphere.security.jwt.JwtConsumer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

public class JWTJAXRSAuthFilter implements Filter {

	private static final String CLASS_NAME = JWTJAXRSAuthFilter.class.getName();
	private static final Logger LOG = Logger.getLogger(CLASS_NAME);
	private JwtConsumer jwtConsumer;
	private List<String> excludeURIList;
	private static ResourceBundle excludeURIPropertiesFile = ResourceBundle.getBundle("com.ibm.sifs.ui.util.excludeURIConfiguration");

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		try {
			// A failure here aborts filter startup through ServletException, so doFilter never
			// runs without a consumer.
			jwtConsumer = JwtConsumer.create("sifsConsumer");
		} catch (InvalidConsumerException e) {
			LOG.log(Level.SEVERE, "Error in JWTJAXRSAuthFilter Filter: Initalization failed", e);
			throw new ServletException(e);
		}
		
		// Uses the REST key, separate from the web list read by the other two classes; entries are
		// split on commas without trimming.
		String excludeURLs =  excludeURIPropertiesFile.getString("REST_AUTH_EXCLUDE_URL_LIST");
		if (excludeURLs != null) {
			excludeURIList = new ArrayList<String>(Arrays.asList(excludeURLs.split(",")));
		} else {
			excludeURIList = new ArrayList<>();
		}

	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

		LOG.entering(CLASS_NAME,"JWTJAXRSAuthFilter doFilter");

		if (!(request instanceof HttpServletRequest) || !(response instanceof HttpServletResponse)) {
			chain.doFilter(request, response);
			return;
		}

		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;

		if (LoginUtil.isRequestInExludeList(httpRequest,excludeURIList)) {
			chain.doFilter(httpRequest, httpResponse);
			return;
		}
		
		String encodedJWTToken = SIUtil.getJWTToken(httpRequest);

		if (encodedJWTToken == null || encodedJWTToken.isEmpty()) {
			LOG.log(Level.SEVERE, "Error in JWTJAXRSAuthFilter Filter: JWT Token missing");
			httpResponse.sendError(Response.Status.UNAUTHORIZED.getStatusCode());
			return;
		}

		try {
			// Only the exceptions matter here: the parsed token is discarded, and success just
			// lets the token be echoed in x-access-token.
			jwtConsumer.createJwt(encodedJWTToken);
			httpResponse.setHeader("x-access-token", encodedJWTToken);
		} catch (InvalidTokenException e) {
			LOG.log(Level.SEVERE, "Error in JWTJAXRSAuthFilter Filter", e);
			httpResponse.sendError(Response.Status.UNAUTHORIZED.getStatusCode());
			return;
		} catch (InvalidConsumerException e) {
			LOG.log(Level.SEVERE, "Error in JWTJAXRSAuthFilter Filter", e);
			httpResponse.sendError(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
			return;
		}

		// Reached only after validation succeeded; every rejection path returns without calling
		// the chain.
		chain.doFilter(httpRequest, httpResponse);
	}

	@Override
	public void destroy() {

	}

}
