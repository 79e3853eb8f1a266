// Stand-in server for the REST services outside this tree (risk-model service, and the other
// outside services as their handlers are added): one JDK HttpServer, one handler per service.
package surveillance.stubs.server;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Starts the stand-in server: plain HTTP on 127.0.0.1:9090 and, when a key store is given,
 * HTTPS on 127.0.0.1:9443 with the very same handler instances (so both see the same data).
 *
 * <p>To add an outside service: write one class implementing {@link HttpHandler} in this package
 * (start the file with a comment saying what it stands in for; use {@link Exchanges} for bodies,
 * queries and JSON replies; keep the data it is given), then add one line to {@link #services()}
 * with the context path its callers use.
 *
 * <p>System properties: {@code stubs.host} (127.0.0.1), {@code stubs.http.port} (9090),
 * {@code stubs.https.port} (9443), {@code stubs.keystore} (a PKCS12/JKS file; no HTTPS without
 * it), {@code stubs.keystore.password}.
 *
 * <p>{@code GET /stubs/status} answers {@code {"status":"up","services":[...],"https":bool}}.
 */
public final class StandInServer {

    private StandInServer() {
    }

    /** Context path → handler, one line per outside service. */
    static Map<String, HttpHandler> services() {
        Map<String, HttpHandler> services = new LinkedHashMap<>();
        services.put("/RMSModelServices", new RiskModelService());
        services.put("/SIFSModelServices", new InferenceService());
        services.put("/archive", new ArchiveService());
        services.put("/disclaimer", new DisclaimerService());
        services.put("/disclaimer/zones", new EmailZonesService());
        services.put("/preprocessing", new PreprocessingService());
        services.put("/entity", new EntityService());
        services.put("/language", new LanguageService());
        services.put("/classifier", new ClassifierService());
        services.put("/discovery", new DiscoveryService());
        services.put("/cases", new CaseService());
        services.put("/casemanagement", new CaseManagementService());
        services.put("/audit", new AuditService());
        return services;
    }

    public static void main(String[] args) throws Exception {
        String host = System.getProperty("stubs.host", "127.0.0.1");
        int httpPort = Integer.getInteger("stubs.http.port", 9090);
        int httpsPort = Integer.getInteger("stubs.https.port", 9443);
        String keystore = System.getProperty("stubs.keystore", "");
        String keystorePassword = System.getProperty("stubs.keystore.password", "");

        Map<String, HttpHandler> services = services();
        boolean https = !keystore.isEmpty();

        HttpServer http = HttpServer.create(new InetSocketAddress(host, httpPort), 0);
        register(http, services, https);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        System.out.println("Stand-in server: http://" + host + ":" + httpPort + " " + services.keySet());

        if (https) {
            HttpsServer secure = HttpsServer.create(new InetSocketAddress(host, httpsPort), 0);
            secure.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystore, keystorePassword)));
            register(secure, services, true);
            secure.setExecutor(Executors.newCachedThreadPool());
            secure.start();
            System.out.println("Stand-in server: https://" + host + ":" + httpsPort + " (key store " + keystore + ")");
        } else {
            System.out.println("Stand-in server: no key store given (-Dstubs.keystore), HTTPS not started");
        }
    }

    private static void register(HttpServer server, Map<String, HttpHandler> services, boolean https) {
        for (Map.Entry<String, HttpHandler> service : services.entrySet()) {
            server.createContext(service.getKey(), Exchanges.guarded(service.getKey(), service.getValue()));
        }
        server.createContext("/stubs/status", Exchanges.guarded("status", exchange -> {
            JSONObject reply = new JSONObject();
            reply.put("status", "up");
            reply.put("services", new JSONArray(services.keySet()));
            reply.put("https", https);
            Exchanges.json(exchange, 200, reply);
        }));
        server.createContext("/", Exchanges.guarded("unknown", exchange -> {
            throw Exchanges.notFound("no stand-in service at " + exchange.getRequestURI().getPath()
                    + "; services: " + services.keySet());
        }));
    }

    private static SSLContext sslContext(String keystore, String password) throws Exception {
        char[] pw = password.toCharArray();
        KeyStore keys = KeyStore.getInstance(new File(keystore), pw);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pw);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }
}
