package com.ibm.sifs.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.fci.jwt.FciJwt;
import com.ibm.sifs.services.common.util.SIJNDIManager;
import com.ibm.wsspi.security.tai.TAIResult;
import com.ibm.wsspi.security.tai.TrustAssociationInterceptor;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

/**
 * Example: the app server's part for JWTBasicAuthBlockerTAI, whose host can't run here. It loads
 * the interceptor, asks it whether it handles an HTTPS page request of the UI, lets it establish
 * trust for a good and a bad token, and unloads it.
 */
class JWTBasicAuthBlockerTAIExampleTest {

    @Test
    void theServersPart() throws Exception {
        TrustAssociationInterceptor tai = new JWTBasicAuthBlockerTAI();
        assertEquals(0, tai.initialize(new Properties()));
        String good = new FciJwt("alice", "supervisor").getToken();
        assertTrue(tai.isTargetInterceptor(request(good)));

        Map<String, Object> sent = new HashMap<>();
        TAIResult trusted = tai.negotiateValidateandEstablishTrust(request(good), response(sent));
        assertEquals(200, trusted.getStatus());
        Hashtable<?, ?> credentials = trusted.getSubject().getPublicCredentials(Hashtable.class).iterator().next();
        assertEquals("alice", credentials.get("com.ibm.wsspi.security.cred.uniqueId"));
        assertEquals("supervisor", sent.get("roles"));

        sent.clear();
        TAIResult refused = tai.negotiateValidateandEstablishTrust(request(good + "x"), response(sent));
        assertEquals(401, refused.getStatus());
        assertEquals(SIJNDIManager.getValue("LOGIN_APP_URL"), sent.get("redirect"));

        tai.cleanup();
    }

    /** An HTTPS request for a page of the UI that carries the token in its x-access-token header. */
    private static HttpServletRequest request(String token) {
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getRequestURI": return "/surveillance/home.html";
                        case "isSecure": return true;
                        case "getHeader": return "x-access-token".equals(args[0]) ? token : null;
                        default: return null;
                    }
                });
    }

    /** A response that notes the cookies, headers and redirect the interceptor sets. */
    private static HttpServletResponse response(Map<String, Object> sent) {
        return (HttpServletResponse) Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(),
                new Class<?>[] {HttpServletResponse.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "addCookie": sent.put(((Cookie) args[0]).getName(), ((Cookie) args[0]).getValue()); break;
                        case "setHeader": sent.put((String) args[0], args[1]); break;
                        case "sendRedirect": sent.put("redirect", args[0]); break;
                        default: break;
                    }
                    return null;
                });
    }
}
