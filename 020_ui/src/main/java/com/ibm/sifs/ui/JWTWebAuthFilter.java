/*
 * Protects browser pages with a servlet filter that validates the JWT, stores the user's identity
 * in cookies and sends unauthenticated users to the login application. init reads the login URL,
 * cookie lifetime and exclusion list once and creates the "sifsConsumer" consumer. doFilter skips
 * non-HTTP and excluded requests, and redirects to login when the token is missing or has no
 * recognised role. Invalid tokens log the caller out and go to the application's error page.
 */
package com.ibm.sifs.ui;

import com.ibm.sifs.services.common.util.SIJNDIManager;
import com.ibm.sifs.services.common.util.SIUtil;
import com.ibm.sifs.ui.util.LoginUtil;
import com.ibm.websphere.security.jwt.Claims;
import com.ibm.websphere.security.jwt.InvalidConsumerException;
import com.ibm.websphere.security.jwt.InvalidTokenException;
import com.ibm.websphere.security.jwt.JwtConsumer;
import com.ibm.websphere.security.jwt.JwtToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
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

public class JWTWebAuthFilter implements Filter {

	private static final String CLASS_NAME = JWTWebAuthFilter.class.getName();
	private static final Logger LOG = Logger.getLogger(CLASS_NAME);
	private String loginAppURL;
	private JwtConsumer jwtConsumer;
	/**
	 * Lifetime applied to all four identity cookies; fixed when init runs.
	 */
	private int cookieAge;
	private List<String> excludeURIList;
	private static ResourceBundle excludeURIPropertiesFile = ResourceBundle.getBundle("com.ibm.sifs.ui.util.excludeURIConfiguration");

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		try {
			// Read only in init, so changes to LOGIN_APP_URL or COOKIE_MAX_AGE take effect only
			// when the filter is initialized again.
			loginAppURL = SIJNDIManager.getValue("LOGIN_APP_URL");
			cookieAge = SIJNDIManager.getIntValue("COOKIE_MAX_AGE");
			jwtConsumer = JwtConsumer.create("sifsConsumer");
		} catch (InvalidConsumerException e) {
			LOG.log(Level.SEVERE, "Error in JWTWebAuthFilter Filter: Initalization failed", e);
			throw new ServletException(e);
		}
		
		// Same bundle key as JWTBasicAuthBlockerTAI, so both share the web exclusion list.
		String excludeURLs =  excludeURIPropertiesFile.getString("WEB_AUTH_EXCLUDE_URL_LIST");
		if (excludeURLs != null) {
			excludeURIList = new ArrayList<String>(Arrays.asList(excludeURLs.split(",")));
		} else {
			excludeURIList = new ArrayList<>();
		}

	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

		LOG.entering(CLASS_NAME,"JWTWebAuthFilter doFilter");
		
		if (!(request instanceof HttpServletRequest) || !(response instanceof HttpServletResponse)) {
			chain.doFilter(request, response);
			return;
		}

		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;

		if (LoginUtil.isRequestInExludeList(httpRequest,excludeURIList)) {
			chain.doFilter(request, response);
			return;
		}

		String encodedJWTToken = SIUtil.getJWTToken(httpRequest);

		if (encodedJWTToken == null || encodedJWTToken.isEmpty()) {
			LOG.log(Level.SEVERE, "Error in JWTWebAuthFilter Filter: JWT Token missing");
			httpResponse.sendRedirect(loginAppURL);
			return;
		}

		try {
			JwtToken jwtToken = jwtConsumer.createJwt(encodedJWTToken);
			Claims claims = jwtToken.getClaims();
			Map<String, Object> claimMap = claims.getAllClaims();
			List<String> roles = (List<String>)claimMap.get("roles");
			if (roles == null) {
				roles = new ArrayList<String>();
			}
			String partyRole = null;
			// First match wins in this order, so roles ["admin","investigator"] set the cookie to
			// "investigator"; a missing roles claim becomes an empty list and ends in a redirect.
			if (roles.contains("supervisor")) {
				partyRole = "supervisor";
			} else if (roles.contains("investigator")) {
				partyRole = "investigator";
			} else if (roles.contains("analyst")) {
				partyRole = "analyst";
			} else if (roles.contains("admin")) {
				partyRole = "admin";
			} else {
				LOG.log(Level.SEVERE, "Error in JWTWebAuthFilter Filter: Authorization failed");
				httpResponse.sendRedirect(loginAppURL);
				// Returns without continuing the chain, since the redirect already answers the
				// request.
				return;
			}

			LoginUtil.addCookie(httpRequest, httpResponse, "id", (String)claimMap.get("id"), cookieAge);
			LoginUtil.addCookie(httpRequest, httpResponse, "email", (String)claimMap.get("email"), cookieAge);
			LoginUtil.addCookie(httpRequest, httpResponse, "displayName", (String)claimMap.get("displayName"), cookieAge);
			LoginUtil.addCookie(httpRequest, httpResponse, "roles", partyRole, cookieAge);
			httpResponse.setHeader("x-access-token", encodedJWTToken);

		} catch (InvalidConsumerException | InvalidTokenException e) {
			LOG.log(Level.SEVERE, "Error in JWTWebAuthFilter Filter", e);
			// Clears the caller identity before redirecting to errorCommon.html under this context
			// path, for example "/app/errorCommon.html" for context "/app".
			httpRequest.logout();
			httpResponse.sendRedirect(httpRequest.getContextPath() + "/errorCommon.html");
			return;
		}

		// Continues only for tokens that passed validation and role selection, with the cookies
		// and header already set.
		chain.doFilter(request, response);
	}

	@Override
	public void destroy() {

	}

}
