/*
 * Reads communication records over a Phoenix connection, with SQL looked up by key from
 * CommonPhoenixQueryManager. The single-id lookups bind the id as the only parameter and map
 * result rows into a pojo. The list lookup instead expands the query's placeholder into one marker
 * per id. Every method opens its own connection and closes it, together with the statement and
 * result set, before returning, and SQLException propagates to the caller.
 */
package com.ibm.sifs.services.common.dao;

import com.ibm.sifs.services.common.pojo.CommAnnotations;
import com.ibm.sifs.services.common.pojo.CommGlobalDetails;
import com.ibm.sifs.services.common.util.CommonPhoenixQueryManager;
import com.ibm.sifs.services.common.util.SIDBUtil;
import com.ibm.sifs.services.common.util.SIPheonixConnection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

public class CommonPhoenixService {

	private CommonPhoenixService() {
	}

	private static final String CLASS_NAME = CommonPhoenixService.class.getName();
	private static final Logger LOG = Logger.getLogger(CLASS_NAME);

	private static final String Q_GET_COMM_GLOBAL_DETAILS = "Q_GET_COMM_GLOBAL_DETAILS";
	private static final String Q_GET_COMM_ANNOTATIONS = "Q_GET_COMM_ANNOTATIONS";
	private static final String Q_GET_MULTIPLE_COMM_ANNOTATIONS = "Q_GET_MULTIPLE_COMM_ANNOTATIONS";

	/**
	 * Columns 1 to 4 map to comm id, global comm id, type and start time. Each row overwrites the
	 * previous object, so with several rows the last one wins, and with no rows the method returns
	 * null.
	 */
	public static CommGlobalDetails getCommGlobalDetails(String communicationId) throws SQLException {
		LOG.entering(CLASS_NAME, "getCommGlobalDetails");

		String sql = CommonPhoenixQueryManager.getInstance().getQuery(Q_GET_COMM_GLOBAL_DETAILS);
		CommGlobalDetails commGlobalDetails = null;
		try (Connection connection = SIPheonixConnection.getPheonixConnection();
				PreparedStatement ps = connection.prepareStatement(sql);) {

			ps.setString(1, communicationId);

			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					commGlobalDetails = new CommGlobalDetails();

					commGlobalDetails.setCommId(rs.getString(1));
					commGlobalDetails.setGlobalCommId(rs.getString(2));
					commGlobalDetails.setCommType(rs.getString(3));
					commGlobalDetails.setCommStartTime(rs.getString(4));
				}
			}
		}
		return commGlobalDetails;
	}

	/**
	 * Only columns 1, 4 and 5 are read, and columns 4 and 5 are converted from strings to JSON by
	 * SIDBUtil.stringToJSON. As in getCommGlobalDetails, the last row wins and no row gives null.
	 */
	public static CommAnnotations getCommAnnotations(String communicationId) throws SQLException {
		LOG.entering(CLASS_NAME, "getCommAnnotations");

		String sql = CommonPhoenixQueryManager.getInstance().getQuery(Q_GET_COMM_ANNOTATIONS);
		CommAnnotations commAnnotation = null;
		try (Connection connection = SIPheonixConnection.getPheonixConnection();
				PreparedStatement ps = connection.prepareStatement(sql);) {

			ps.setString(1, communicationId);

			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					commAnnotation = new CommAnnotations();

					commAnnotation.setCommunicationId(rs.getString(1));
					commAnnotation.setSystemAnnotatedJSON(SIDBUtil.stringToJSON(rs.getString(4)));
					commAnnotation.setUserAnnotatedJSON(SIDBUtil.stringToJSON(rs.getString(5)));
				}
			}
		}
		return commAnnotation;
	}

	public static List<CommGlobalDetails> getMultipleCommGlobalDetails(List<String> commIdList) throws SQLException {
		LOG.entering(CLASS_NAME, "getMultipleCommGlobalDetails");

		List<CommGlobalDetails> commGlobalDetailsList = new ArrayList<>();
		try (Connection connection = SIPheonixConnection.getPheonixConnection();) {
			// Builds one marker per id; for example, three ids give "?,?,?".
			String commIdINString = String.join(",", Collections.nCopies(commIdList.size(), "?"));

			String sqlQuery = CommonPhoenixQueryManager.getInstance().getQuery(Q_GET_MULTIPLE_COMM_ANNOTATIONS);
			// Every "?" in the query text is replaced, so a single placeholder such as "IN (?)"
			// becomes "IN (?,?,?)" for three ids. The loop below then binds the ids in list order
			// to parameters 1 to n.
			sqlQuery = sqlQuery.replace("?", commIdINString);
			try (PreparedStatement ps = connection.prepareStatement(sqlQuery);) {
				for (int i = 0; i < commIdList.size(); i++) {
					ps.setString(i + 1, commIdList.get(i));
				}
				try (ResultSet rs = ps.executeQuery()) {
					// Rows use the same column layout as getCommGlobalDetails and are added in
					// result-set order, one object per row. No rows give an empty list rather than
					// null.
					while (rs.next()) {
						CommGlobalDetails commGlobalDetails = new CommGlobalDetails();

						commGlobalDetails.setCommId(rs.getString(1));
						commGlobalDetails.setGlobalCommId(rs.getString(2));
						commGlobalDetails.setCommType(rs.getString(3));
						commGlobalDetails.setCommStartTime(rs.getString(4));
						commGlobalDetailsList.add(commGlobalDetails);
					}
				}
			}
		}
		return commGlobalDetailsList;
	}
}
