/*
 * Gives the tests fixed addresses, one shared HTTP client and fresh JDBC connections; send is the
 * single path for every request.
 */
package com.ibm.sifs.service;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.time.Duration;

/**
 * What the tests share: HTTP calls to the war as Jetty runs it (127.0.0.1:9082, started by the
 * build before the tests), to the stand-in server (127.0.0.1:9090) and a JDBC connection to the
 * database the war uses.
 */
final class WarClient {

    static final String WAR = "http://127.0.0.1:9082";
    static final String STUBS = "http://127.0.0.1:9090";
    static final String JDBC_URL = "jdbc:mariadb://127.0.0.1:3306/sifs?user=root";

    /**
     * One client is shared by all tests. The 10-second timeout applies only to opening the
     * connection.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    private WarClient() {
    }

    static HttpResponse<String> send(String method, String url, String contentType, String body, String... headers)
            throws IOException, InterruptedException {
        // Each request may take up to 90 seconds in total before it fails.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(90));
        if (contentType != null) {
            request.header("Content-Type", contentType);
        }
        // The extra headers are read as name/value pairs. An odd trailing element is ignored:
        // ("A", "1", "B") sends only A: 1.
        for (int i = 0; i + 1 < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        // A null body is sent as an empty body. Any other body is encoded as UTF-8.
        request.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    static HttpResponse<String> get(String path) throws IOException, InterruptedException {
        return send("GET", WAR + path, null, null);
    }

    /**
     * Opens a new connection on every call, so callers must close it; the tests here use
     * try-with-resources.
     */
    static Connection db() throws SQLException {
        return DriverManager.getConnection(JDBC_URL);
    }
}
