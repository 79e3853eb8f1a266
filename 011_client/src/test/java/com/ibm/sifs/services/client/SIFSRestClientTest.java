/*
 * Checks SIFSRestClient against a local HTTP server on a free port. The server echoes the
 * x-access-token header and the query string as "token|query", answers 500 whenever the query
 * contains "fail", and counts every request. A GET is expected to return the body on 200 and null
 * on 500. A malformed token is expected to make POST return null with no request sent.
 */
package com.ibm.sifs.services.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class SIFSRestClientTest {
	private HttpServer server;
	private final AtomicInteger calls = new AtomicInteger();
	private String url;

	@BeforeEach
	void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/svc", ex -> {
			calls.incrementAndGet();
			String query = ex.getRequestURI().getQuery();
			byte[] body = (ex.getRequestHeaders().getFirst("x-access-token") + "|" + query).getBytes(StandardCharsets.UTF_8);
			// Echoing the query shows that the parameter map was sent as k=v.
			ex.sendResponseHeaders(query != null && query.contains("fail") ? 500 : 200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/svc";
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	@Test
	void getSendsTokenAndParametersAndReturnsBodyOn200() {
		assertEquals("abc.def|k=v", SIFSRestClient.invokeGET("abc.def", url, Collections.singletonMap("k", "v")));
		assertNull(SIFSRestClient.invokeGET("abc.def", url, Collections.singletonMap("k", "fail")));
	}

	@Test
	void invalidTokenNeverReachesTheNetwork() {
		assertNull(SIFSRestClient.invokePOST("bad token{}", url, "{}"));
		// A count of zero proves the token was refused before any connection was made.
		assertEquals(0, calls.get());
	}
}
