// Stands in for the search host (Solr) the code expects: starts real Solr 8.11.4 (JettySolrRunner)
// on 127.0.0.1:8983 under the context /solr with the given Solr home, and stays up until the
// process is stopped (stubs/solr/stop.sh). Started by stubs/solr/start.sh.
package surveillance.stubs.solr;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.client.solrj.embedded.JettySolrRunner;

public final class SolrRunner {

    private SolrRunner() {
    }

    /**
     * Arguments: the Solr home (a folder holding solr.xml and one folder per core). Optional
     * system properties: {@code solr.host} (127.0.0.1), {@code solr.port} (8983),
     * {@code solr.context} (/solr).
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: SolrRunner <solr home>");
            System.exit(2);
        }
        Path solrHome = Paths.get(args[0]).toAbsolutePath().normalize();
        if (!Files.isRegularFile(solrHome.resolve("solr.xml"))) {
            System.err.println("no solr.xml in " + solrHome);
            System.exit(2);
        }
        String host = System.getProperty("solr.host", "127.0.0.1");
        int port = Integer.getInteger("solr.port", 8983);
        String context = System.getProperty("solr.context", "/solr");

        JettyConfig config = JettyConfig.builder()
                .setHost(host)
                .setPort(port)
                .setContext(context)
                .stopAtShutdown(true)
                .build();
        JettySolrRunner runner = new JettySolrRunner(solrHome.toString(), config);
        runner.start();
        System.out.println("Solr up at http://" + host + ":" + runner.getLocalPort() + context
                + "/ with home " + solrHome + ", cores "
                + runner.getCoreContainer().getAllCoreNames());

        // Jetty's threads keep the JVM alive; block here until the process is told to stop, when
        // stopAtShutdown's hook closes Jetty and the cores.
        Thread.currentThread().join();
    }
}
