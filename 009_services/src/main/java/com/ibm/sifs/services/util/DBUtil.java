package com.ibm.sifs.services.util;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;

/**
 * JDBC helpers used to seed the case manager database after registration. None of them commits
 * or closes the connection passed in.
 */
public class DBUtil {

	private DBUtil() {
	}

	/**
	 * Opens a connection with the user and password, and hands the trust store location and
	 * password to the driver as the connection properties "trustStore" and "trustStorePassword".
	 * A null value leaves its property out.
	 */
	public static Connection getConnection(String url, String user, String password,
			String trustStoreLocation, String trustStorePassword) throws SQLException {
		Properties properties = new Properties();
		if (user != null) {
			properties.setProperty("user", user);
		}
		if (password != null) {
			properties.setProperty("password", password);
		}
		if (trustStoreLocation != null) {
			properties.setProperty("trustStore", trustStoreLocation);
		}
		if (trustStorePassword != null) {
			properties.setProperty("trustStorePassword", trustStorePassword);
		}
		return DriverManager.getConnection(url, properties);
	}

	/**
	 * Calls the named stored procedure with no arguments.
	 */
	public static void invokeStoredProcedure(Connection connection, String spName) throws SQLException {
		try (CallableStatement cs = connection.prepareCall("{call " + spName + "()}")) {
			cs.execute();
		}
	}

	/**
	 * Runs the statement with the context id bound as its first parameter and returns the number
	 * of rows it changed.
	 */
	public static int invokeMergeSQL(Connection connection, String sql, long contextId) throws SQLException {
		try (PreparedStatement ps = connection.prepareStatement(sql)) {
			ps.setLong(1, contextId);
			return ps.executeUpdate();
		}
	}
}
