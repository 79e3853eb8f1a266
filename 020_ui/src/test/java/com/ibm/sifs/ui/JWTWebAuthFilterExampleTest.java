/*
 * Starts an embedded Jetty server on a free port, with a servlet context at /surveillance holding
 * a plain home page servlet and JWTWebAuthFilter mapped over every path. It then sends four GET
 * requests with the JDK HTTP client. Only the token changes between them: a valid one in the
 * x-access-token header, none at all, a valid one with a character added and sent in a token
 * cookie, and one that carries an id claim but no roles. The server is stopped in a finally block,
 * so a failed assertion does not leave it running.
 */
package com.ibm.sifs.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.fci.jwt.FciJwt;
import com.ibm.sifs.services.common.util.SIJNDIManager;
import com.ibm.websphere.security.jwt.JwtBuilder;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.Test;

/**
 * Example: JWTWebAuthFilter guarding a page of a UI web app (/surveillance/home.html) in Jetty. A
 * valid token gets the page and the identity cookies, a missing one is sent to LOGIN_APP_URL, a bad
 * one to the app's error page.
 */
class JWTWebAuthFilterExampleTest {

    @Test
    void guardsAPage() throws Exception {
        ServletContextHandler app = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        app.setContextPath("/surveillance");
        app.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                resp.getWriter().print("home page");
            }
        }), "/home.html");
        // DispatcherType.REQUEST applies the filter to client requests only, not to forwards or
        // includes.
        app.addFilter(JWTWebAuthFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        // Port 0 makes Jetty bind a free port. The real port is read from the first connector
        // after start.
        Server server = new Server(0);
        server.setHandler(app);
        server.start();
        try {
            String page = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort()
                    + "/surveillance/home.html";
            // A token carrying the analyst role. The Set-Cookie check below looks for that role.
            String token = new FciJwt("alice", "analyst").getToken();

            HttpResponse<String> valid = get(page, "x-access-token", token);
            assertEquals(200, valid.statusCode());
            assertEquals("home page", valid.body());
            // The filter passed the request through to the servlet and also set a roles cookie
            // taken from the token.
            assertTrue(valid.headers().allValues("Set-Cookie").stream().anyMatch(c -> c.startsWith("roles=analyst")));

            HttpResponse<String> missing = get(page);
            // A new HttpClient does not follow redirects by default, so the 302 and its Location
            // header are seen directly.
            assertEquals(302, missing.statusCode());
            assertEquals(SIJNDIManager.getValue("LOGIN_APP_URL"), missing.headers().firstValue("Location").orElse(""));

            // Sends the token as a cookie named token, with one character appended so it no longer
            // matches the token that was issued.
            HttpResponse<String> bad = get(page, "Cookie", "token=" + token + "x");
            assertEquals(302, bad.statusCode());
            assertTrue(bad.headers().firstValue("Location").orElse("").endsWith("/surveillance/errorCommon.html"));

            // Built from the JwtBuilder configuration named serviceToken with only an id claim. It
            // is expected to redirect the same way as a missing token.
            String noRoles = JwtBuilder.create("serviceToken").claim("id", "bob").buildJwt().compact();
            HttpResponse<String> withoutRoles = get(page, "x-access-token", noRoles);
            assertEquals(302, withoutRoles.statusCode());
            assertEquals(SIJNDIManager.getValue("LOGIN_APP_URL"), withoutRoles.headers().firstValue("Location").orElse(""));
        } finally {
            server.stop();
        }
    }

    /**
     * Sets a header only when exactly a name and a value are given. With no extra arguments the
     * request carries no custom header.
     */
    private static HttpResponse<String> get(String url, String... header) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
        if (header.length == 2) {
            request.header(header[0], header[1]);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
