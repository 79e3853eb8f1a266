/*
 * Updates fields of a single alert row over a DB2 connection, using SQL text looked up by key from
 * CommonDB2QueryManager. Both methods follow the same order: fetch the query, open a connection,
 * bind the new value as parameter 1 and the alert id as parameter 2, run the update and return the
 * affected-row count.
 */
package com.ibm.sifs.services.common.dao;

import com.ibm.sifs.services.common.util.CommonDB2QueryManager;
import com.ibm.sifs.services.common.util.SIDB2Connection;
import com.ibm.sifs.services.common.util.SIException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.logging.Logger;

public class CommonDBService {

	private static final String CLASS_NAME = CommonDBService.class.getName();
	private static final Logger LOG = Logger.getLogger(CLASS_NAME);

	private static final String Q_SET_ALERT_STATUS = "Q_SET_ALERT_STATUS";
	private static final String Q_SET_ASSIGNED_TO_PARTY = "Q_SET_ASSIGNED_TO_PARTY";
	
	private CommonDBService() {
	}
	
	/**
	 * Returns the JDBC update count, so 0 means no row matched alertId. SQLException and
	 * SIException reach the caller after try-with-resources has closed the statement and
	 * connection.
	 */
	public static int updateAlertStatus(long alertId, String alertStatus) throws SQLException, SIException {
		LOG.entering(CLASS_NAME, "updateAlertStatus");

		String sql = CommonDB2QueryManager.getInstance().getQuery(Q_SET_ALERT_STATUS);

		int updateCount = 0;
		try (Connection connection = SIDB2Connection.getConnection();
				PreparedStatement ps = connection.prepareStatement(sql);) {
			ps.setString(1, alertStatus);
			ps.setLong(2, alertId);

			updateCount = ps.executeUpdate();
		} 

		return updateCount;
	}

	/**
	 * Uses the same binding order as updateAlertStatus: the display name fills the first
	 * placeholder of the looked-up query and the alert id fills the second.
	 */
	public static int updateAlertAssignedToParty(long alertId, String displayName) throws SQLException, SIException {
		LOG.entering(CLASS_NAME, "updateAlertAssignedToParty");

		String sql = CommonDB2QueryManager.getInstance().getQuery(Q_SET_ASSIGNED_TO_PARTY);

		int updateCount = 0;
		try (Connection connection = SIDB2Connection.getConnection();
				PreparedStatement ps = connection.prepareStatement(sql);) {
			ps.setString(1, displayName);
			ps.setLong(2, alertId);

			updateCount = ps.executeUpdate();
		} 

		return updateCount;
	}

}
