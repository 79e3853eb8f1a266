/*
 * Turns a JWT on HTTPS requests to the SIFS web applications into a WebSphere container login,
 * acting as a trust association interceptor. initialize loads a comma-separated exclusion list and
 * sets a flag. isTargetInterceptor checks that flag, the request scheme and the URI to decide
 * whether negotiateValidateandEstablishTrust runs at all. That method validates the token through
 * the "sifsConsumer" JWT consumer, picks one role for a "roles" cookie and copies identity claims
 * into cookies. It then returns a Subject whose hashtable credentials name the user and groups; a
 * missing or rejected token ends in a redirect to the login URL and a 401 result.
 */
package com.ibm.sifs.ui;

import com.ibm.sifs.services.common.util.SIJNDIManager;
import com.ibm.sifs.services.common.util.SIUtil;
import com.ibm.sifs.ui.util.LoginUtil;
import com.ibm.websphere.security.WebTrustAssociationException;
import com.ibm.websphere.security.WebTrustAssociationFailedException;
import com.ibm.websphere.security.jwt.Claims;
import com.ibm.websphere.security.jwt.InvalidConsumerException;
import com.ibm.websphere.security.jwt.InvalidTokenException;
import com.ibm.websphere.security.jwt.JwtConsumer;
import com.ibm.websphere.security.jwt.JwtToken;
import com.ibm.wsspi.security.tai.TAIResult;
import com.ibm.wsspi.security.tai.TrustAssociationInterceptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JWTBasicAuthBlockerTAI implements TrustAssociationInterceptor {

	private static final String CLASS_NAME = JWTBasicAuthBlockerTAI.class.getName();
	private static final Logger LOG = Logger.getLogger(CLASS_NAME);
	/**
	 * Set only by a successful initialize; while false, isTargetInterceptor declines every request
	 * before the exclusion list is used.
	 */
	private boolean isInitialized = false;
	private List<String> excludeURIList;
	private static ResourceBundle excludeURIPropertiesFile = ResourceBundle.getBundle("com.ibm.sifs.ui.util.excludeURIConfiguration");


	@Override
	public int initialize(Properties properties) throws WebTrustAssociationFailedException {
		try {
			// getString throws when the key is absent, and the catch below then leaves the
			// interceptor uninitialized; JWTWebAuthFilter reads this same key, so both use one
			// exclusion list.
			String excludeURLs =  excludeURIPropertiesFile.getString("WEB_AUTH_EXCLUDE_URL_LIST");
			if (excludeURLs != null) {
				// Entries are split on commas without trimming, so "a, b" yields "a" and " b".
				excludeURIList = new ArrayList<String>(Arrays.asList(excludeURLs.split(",")));
			} else {
				excludeURIList = new ArrayList<>();
			}
			isInitialized = true;
		} catch (Exception e) {
			LOG.log(Level.SEVERE, "Error in JWTBasicAuthBlockerTAI: Initalization failed", e);
			isInitialized = false;
		}
		
		// Returns 0 on both paths, so failure shows only through isInitialized.
		return 0;
	}

	@Override
	public boolean isTargetInterceptor(HttpServletRequest httpRequest) throws WebTrustAssociationException {

		LOG.entering(CLASS_NAME,"isTargetInterceptor");

		if(!isInitialized) {
			LOG.log(Level.SEVERE,"JWTBasicAuthBlockerTAI interceptor not correctly initialized");
			return false;
		}

		String requestURI = httpRequest.getRequestURI();
		LOG.log(Level.FINE,"JWTBasicAuthBlockerTAI: Incoming URI: "+requestURI);
		// Returning false leaves the request to the container's normal authentication, so only
		// HTTPS requests get JWT handling.
		if (!httpRequest.isSecure()) {
			LOG.log(Level.FINE,"Incoming request is not secure. Bypassing the JWTBasicAuthBlockerTAI.");
			return false;
		}
		
		// Matches by substring anywhere in the URI, so "/x/surveillance/y" qualifies; a URI
		// containing none of the three paths is not handled.
		if (requestURI.indexOf("/surveillance") <= -1 && requestURI.indexOf("/surveillancetool") <= -1 && requestURI.indexOf("/ui.complaintsdashboard") <= -1) {
			LOG.log(Level.FINE,"Request didn't came from SIFS Web applications. Bypassing the JWTBasicAuthBlockerTAI.");
			return false;
		}
		
		if (LoginUtil.isRequestInExludeList(httpRequest,excludeURIList)) {
			LOG.log(Level.FINE, "Request from SIFS solution logout or error page. Bypassing the JWTBasicAuthBlockerTAI.");
			return false;
		}

		LOG.log(Level.FINE, "JWTBasicAuthBlockerTAI will handle request.");
		return true;
	}

	@Override
	public TAIResult negotiateValidateandEstablishTrust(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws WebTrustAssociationFailedException {
	
		String encodedJWTToken = SIUtil.getJWTToken(httpRequest);
 
        if (encodedJWTToken == null || encodedJWTToken.isEmpty()) {
        	LOG.log(Level.SEVERE, "Error in JWTBasicAuthBlockerTAI: JWT Token missing in cookie");
        	// The redirect is written to the response before the 401 result is returned, so the
        	// browser goes to the login page.
        	redirectToLoginPage(httpRequest, httpResponse);
            return TAIResult.create(HttpServletResponse.SC_UNAUTHORIZED);
        }

        try {
            // Read before parsing; if this lookup throws, the general catch returns 401 without a
            // redirect.
            int cookieAge = SIJNDIManager.getIntValue("COOKIE_MAX_AGE");
            JwtConsumer jwtConsumer = JwtConsumer.create("sifsConsumer");
            // createJwt validates the token against the consumer configuration and throws
            // InvalidTokenException on failure, which reaches the redirecting catch.
            JwtToken jwtToken = jwtConsumer.createJwt(encodedJWTToken);
            Claims claims = jwtToken.getClaims();
            Map<String,Object> claimMap = claims.getAllClaims();
            String userId = (String)claimMap.get("id");
            String userEmail = (String)claimMap.get("email");
            String userDisplayName = (String)claimMap.get("displayName");
            // A roles claim that is not a list fails this cast and falls to the general catch; an
            // absent claim becomes an empty list and then fails the role check.
            List<String> userRoles = (List<String>)claimMap.get("roles");
            if (userRoles == null) {
                userRoles = new ArrayList<String>();
            }
            
            LOG.log(Level.FINE,"In JWTBasicAuthBlockerTAI userId:"+userId);
            LOG.log(Level.FINE,"In JWTBasicAuthBlockerTAI userEmail:"+userEmail);
            LOG.log(Level.FINE,"In JWTBasicAuthBlockerTAI userDisplayName:"+userDisplayName);
            LOG.log(Level.FINE,"In JWTBasicAuthBlockerTAI userRoles:"+userRoles);

            String partyRole = null;
            // First match wins, so roles ["admin","analyst"] give "analyst"; the full list still
            // becomes the groups credential.
            if (userRoles.contains("supervisor")) {
				partyRole = "supervisor";
			} else if (userRoles.contains("investigator")) {
				partyRole = "investigator";
			} else if (userRoles.contains("analyst")) {
				partyRole = "analyst";
			} else if (userRoles.contains("admin")) {
				partyRole = "admin";
			} else {
				LOG.log(Level.SEVERE, "Error in JWTWebAuthFilter Filter: Authorization failed");
				redirectToLoginPage(httpRequest, httpResponse);
				return TAIResult.create(HttpServletResponse.SC_UNAUTHORIZED);
			}

            LoginUtil.addCookie(httpRequest, httpResponse, "id", userId, cookieAge);
			LoginUtil.addCookie(httpRequest, httpResponse, "email", userEmail, cookieAge);
			LoginUtil.addCookie(httpRequest, httpResponse, "displayName", userDisplayName, cookieAge);
			LoginUtil.addCookie(httpRequest, httpResponse, "roles", partyRole, cookieAge);
            httpResponse.setHeader("x-access-token", encodedJWTToken);

            Subject subject = new Subject();
            Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
            // uniqueId, securityName and cacheKey all derive from the id claim; with id "u1" the
            // cache key is "u1sifsUniqueKey".
            hashtable.put("com.ibm.wsspi.security.cred.uniqueId", userId);
            hashtable.put("com.ibm.wsspi.security.cred.securityName", userId);
            hashtable.put("com.ibm.wsspi.security.cred.groups", userRoles);
            hashtable.put("com.ibm.wsspi.security.cred.cacheKey",userId+"sifsUniqueKey");
            subject.getPublicCredentials().add(hashtable);
            
            // SC_OK together with the subject tells the runtime to log the user in with the
            // hashtable credentials added above.
            return TAIResult.create(HttpServletResponse.SC_OK, "ignored", subject);

        } catch (InvalidConsumerException | InvalidTokenException e) {
            LOG.log(Level.SEVERE, "Exception in JWTBasicAuthBlockerTAI. Token invalid.", e);
            redirectToLoginPage(httpRequest, httpResponse);
            return TAIResult.create(HttpServletResponse.SC_UNAUTHORIZED);
        } catch (Exception e) {
        	LOG.log(Level.SEVERE, "Exception in JWTBasicAuthBlockerTAI.", e);
        	return TAIResult.create(HttpServletResponse.SC_UNAUTHORIZED);
        }
	}

	@Override
	public void cleanup() {

	}

	@Override
	public String getType() {
		return this.getClass().getName();
	}

	@Override
	public String getVersion() {
		return "1.0";
	}

	/**
	 * Used by the rejection paths of negotiateValidateandEstablishTrust; if the redirect fails
	 * with an I/O error, it throws a trust association failure instead of returning.
	 */
	private void redirectToLoginPage(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws WebTrustAssociationFailedException {
		try {
			String loginAppURL = SIJNDIManager.getValue("LOGIN_APP_URL");
			httpResponse.sendRedirect(loginAppURL);
		} catch (IOException e) {
			LOG.log(Level.SEVERE, "Error in JWTBasicAuthBlockerTAI: Failed to redirect to login page.", e);
			throw new WebTrustAssociationFailedException(e.getMessage());
		}
	}
}
