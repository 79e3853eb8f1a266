package com.ibm.sifs.ui.util;

import java.util.List;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoginUtil {
    private static final String CLASS_NAME = LoginUtil.class.getName();
    private static final Logger LOG = Logger
            .getLogger(CLASS_NAME);

    /**
     * Add cookie
     * Sets cookie path, max age and Secure flag
     * @param req
     * @param resp
     * @param name
     * @param value
     * @param maxAge
     */
    public static void addCookie(HttpServletRequest req, HttpServletResponse resp, 
            String name, String value, int maxAge) {
        LOG.entering(CLASS_NAME,"addCookie");
        Cookie cookie = new Cookie(name, value);
        cookie.setPath("/");        // This cookie is valid for all paths
        // A negative maxAge gives a session cookie that is dropped when the browser closes.
        cookie.setMaxAge(maxAge);   // Time in seconds. 0 expires the cookie
        cookie.setSecure(true);     // Flag for Secure cookie
        resp.addCookie(cookie);
    }

    /**
     * Add HttpOnly cookie
     * Sets cookie path, max age, Secure flag and HttpOnly flag
     * @param req
     * @param resp
     * @param name
     * @param value
     * @param maxAge
     */
    public static void addHttpOnlyCookie(HttpServletRequest req, HttpServletResponse resp, 
            String name, String value, int maxAge) {
        LOG.entering(CLASS_NAME,"addHttpOnlyCookie");
        Cookie cookie = new Cookie(name, value);
        cookie.setPath("/");        // This cookie is valid for all paths
        cookie.setMaxAge(maxAge);   // Time in seconds. 0 expires the cookie.
        cookie.setSecure(true);     // Flag for Secure cookie
        // Keeps the cookie out of reach of page scripts.
        cookie.setHttpOnly(true);   // Flag for HttpOnly cookie
        resp.addCookie(cookie);
    }

    /**
     * Remove cookie
     * Sets cookie max age to 0 to expire the cookie
     * @param req
     * @param resp
     * @param name
     */
    public static void removeCookie(HttpServletRequest req, HttpServletResponse resp,
            String name) {
        LOG.entering(CLASS_NAME,"removeCookie");
        // Clears the cookie only if the name and path "/" match how it was set; this also covers
        // cookies from addHttpOnlyCookie.
        addCookie(req, resp, name, null, 0);
    }

    // Checks whether the request URI matches any of the given regular expressions
    public static boolean isRequestInExludeList(HttpServletRequest httpRequest,
            List<String> excludeURIList) {

        String requestURI = httpRequest.getRequestURI();
        for(String uri: excludeURIList) {
            // String.matches must match the entire URI. The pattern "/api/.*" matches "/api/x" but
            // not "/api". An empty list returns false.
            if(requestURI.matches(uri))
                return true;
        }
        return false;
    }
}
