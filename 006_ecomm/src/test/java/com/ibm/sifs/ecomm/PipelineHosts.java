package com.ibm.sifs.ecomm;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the pipeline's tests share: the settings the pipeline runs with (the shipped sample, or the
 * file named by system property ecomm.properties), HTTP calls to the hosts those settings name,
 * JDBC to MariaDB databases sifs and SIFS, and the shipped sample data (src/main/config/sample)
 * given to the hosts.
 */
public final class PipelineHosts {

	public static final String JDBC = "jdbc:mariadb://127.0.0.1:3306/%s?user=root";
	public static final String SOLR = "http://127.0.0.1:8983/solr/sifs/";

	/** The settings keys naming the risk indicators the daily run fills. */
	public static final String[] INDICATORS = {"sadRD", "angerRD", "negativeSentimentRD", "mailSizeRD", "noOfAttachmentsRD",
			"unusualTimingRD", "noOfRecipientsRD", "recruitVictimsRD", "recruitConspiratorsRD", "insiderInformationRD",
			"inboundAnomalyRD", "outboundAnomalyRD", "confidentialAnomalyRD", "recruitVictimsAnomalyRD",
			"recruitConspiratorsAnomalyRD"};

	private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

	private PipelineHosts() {
	}

	public static Properties settings() throws IOException {
		Properties props = new Properties();
		try (Reader reader = Files.newBufferedReader(Paths.get(System.getProperty("ecomm.properties", "src/main/config/ecomm.properties")))) {
			props.load(reader);
		}
		return props;
	}

	public static Path write(Properties props, String name) throws IOException {
		Path file = Paths.get("target", name);
		Files.createDirectories(file.getParent());
		try (Writer writer = Files.newBufferedWriter(file)) {
			props.store(writer, "settings of a test run");
		}
		return file;
	}

	/** "http://host:port" of a URL. */
	public static String origin(String url) {
		URI uri = URI.create(url);
		return uri.getScheme() + "://" + uri.getHost() + ":" + uri.getPort();
	}

	public static HttpResponse<String> send(String method, String url, String contentType, String body, String... headers)
			throws IOException, InterruptedException {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(90));
		if (contentType != null) {
			request.header("Content-Type", contentType);
		}
		for (int i = 0; i + 1 < headers.length; i += 2) {
			request.header(headers[i], headers[i + 1]);
		}
		request.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
				: HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
		return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
	}

	/** POSTs JSON and requires a 200. */
	public static JSONObject post(String url, Object json) throws IOException, InterruptedException {
		HttpResponse<String> response = send("POST", url, "application/json", json.toString());
		if (response.statusCode() != 200) {
			throw new IllegalStateException("POST " + url + " gave " + response.statusCode() + ": " + response.body());
		}
		return new JSONObject(response.body());
	}

	public static Connection db(String database) throws SQLException {
		return DriverManager.getConnection(String.format(JDBC, database));
	}

	public static int update(String database, String sql, Object... values) throws SQLException {
		try (Connection connection = db(database); PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				statement.setObject(i + 1, values[i]);
			}
			return statement.executeUpdate();
		}
	}

	/** Every row of the query, each as its column values. */
	public static List<List<Object>> rows(String database, String sql, Object... values) throws SQLException {
		try (Connection connection = db(database); PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				statement.setObject(i + 1, values[i]);
			}
			List<List<Object>> rows = new ArrayList<List<Object>>();
			try (ResultSet rs = statement.executeQuery()) {
				while (rs.next()) {
					List<Object> row = new ArrayList<Object>();
					for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
						row.add(rs.getObject(i));
					}
					rows.add(row);
				}
			}
			return rows;
		}
	}

	/** The id of the indicator a settings key names: its lookup code "RD&lt;id&gt;". */
	public static long indicatorId(Properties props, String key) {
		return Long.parseLong(props.getProperty(key).substring(2));
	}

	/** A file of the shipped sample data (src/main/config/sample). */
	public static String sample(String name) throws IOException {
		return Files.readString(Paths.get("src/main/config/sample", name));
	}

	/**
	 * Gives the risk-model service and the classification service the sample's indicators,
	 * lexicons and classifier model, as the README's steps do.
	 */
	public static void seedServices(Properties props) throws IOException, InterruptedException {
		String admin = props.getProperty("rmsHostUrl") + "/admin/";
		post(admin + "riskindicator", new JSONArray(sample("riskindicators.json")));
		post(admin + "lexicon", new JSONArray(sample("lexicons.json")));
		post(props.getProperty("classificationServiceHost").replaceFirst("/models/?$", "") + "/admin/model",
				new JSONObject(sample("classifier.json")));
	}

	/** Runs the statements of a sample SQL file (each ends with ";" at the end of a line). */
	public static void runSql(String name) throws IOException, SQLException {
		try (Connection connection = db("sifs"); Statement statement = connection.createStatement()) {
			for (String sql : sample(name).replaceAll("(?m)^--.*$", "").split(";\\s*\n")) {
				if (!sql.isBlank()) {
					statement.executeUpdate(sql);
				}
			}
		}
	}

	/** Waits until the check gives true, up to the given seconds. */
	public static void await(String what, int seconds, Callable<Boolean> check) throws Exception {
		long end = System.nanoTime() + seconds * 1_000_000_000L;
		Exception last = null;
		while (System.nanoTime() < end) {
			try {
				if (Boolean.TRUE.equals(check.call())) {
					return;
				}
			} catch (Exception e) {
				last = e;
			}
			Thread.sleep(1000);
		}
		throw new AssertionError("timed out waiting for " + what, last);
	}

	public static Set<String> set(JSONArray array) {
		Set<String> set = new HashSet<String>();
		for (int i = 0; i < array.length(); i++) {
			set.add(array.getString(i));
		}
		return set;
	}

	public static Set<String> set(String... values) {
		return new HashSet<String>(Arrays.asList(values));
	}
}
