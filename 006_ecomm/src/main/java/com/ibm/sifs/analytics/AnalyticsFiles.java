package com.ibm.sifs.analytics;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

/**
 * Reads the dictionary and rule files of the analyzers: a file on disk at that path, else a
 * resource of that name on the classpath (the files shipped under analytics/).
 */
public final class AnalyticsFiles {

	private AnalyticsFiles() {
	}

	/** The file's lines, trimmed, without blank lines and "#" comments. */
	public static List<String> lines(String path) throws IOException {
		List<String> lines = new ArrayList<String>();
		try (Reader reader = open(path)) {
			for (String line : IOUtils.readLines(reader)) {
				line = line.trim();
				if (!line.isEmpty() && !line.startsWith("#")) {
					lines.add(line);
				}
			}
		}
		return lines;
	}

	public static Properties properties(String path) throws IOException {
		Properties properties = new Properties();
		try (Reader reader = open(path)) {
			properties.load(reader);
		}
		return properties;
	}

	private static Reader open(String path) throws IOException {
		if (path == null || path.isEmpty()) {
			throw new IOException("No file path given");
		}
		InputStream in;
		if (Files.isRegularFile(Paths.get(path))) {
			in = new FileInputStream(path);
		} else {
			in = AnalyticsFiles.class.getClassLoader().getResourceAsStream(path.startsWith("/") ? path.substring(1) : path);
			if (in == null) {
				throw new IOException("No file or resource " + path);
			}
		}
		return new InputStreamReader(in, StandardCharsets.UTF_8);
	}
}
