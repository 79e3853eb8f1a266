package com.ibm.sifs.services.slmtags.dao;

import com.ibm.sifs.services.common.util.SIDB2Connection;
import com.ibm.sifs.services.common.util.SIDBUtil;
import com.ibm.sifs.services.common.util.SIException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

/**
 * Static-only access to the counts behind the license metric tags. Each call opens and closes its
 * own connection and statement.
 */
public class SLMTagDBServices {

	private static final String Q_GET_PARTY_COUNT = "SELECT COUNT(*) FROM party_master WHERE party_status = 'active'";

	private static final String Q_GET_COMPLAINT_PARTY_COUNT = "SELECT COUNT(distinct c.party_id) FROM complaint c, party_master p  "
			+ "WHERE c.party_id = p.party_id and p.party_status = 'active' and date_time between ? and ?";

	private SLMTagDBServices() {
	}

	/**
	 * This method returns No. of Party Count
	 *
	 * @return the number of active parties, or -1 if no row was returned
	 * @throws SQLException
	 * @throws SIException
	 */
	public static long getPartyCount() throws SQLException, SIException {
		long partycount = -1;
		try (Connection connection = SIDB2Connection.getConnection();
				PreparedStatement ps = connection.prepareStatement(Q_GET_PARTY_COUNT)) {
			try (ResultSet rs = ps.executeQuery()) {
				// COUNT(*) returns a single row, so the loop keeps that value. -1 is left only if
				// no row comes back.
				while (rs.next()) {
					partycount = rs.getLong(1);
				}
			}
		}
		return partycount;
	}

	/**
	 * This method returns No. of Complaint Party Count
	 *
	 * @return the number of distinct active parties with complaints in the period,
	 *         or -1 if no row was returned
	 * @throws SQLException
	 * @throws SIException
	 */
	public static long getComplaintPartyCount() throws SQLException, SIException {
		long partycount = -1;

		Calendar cal = Calendar.getInstance();
		Date utilDate = new Date();
		cal.setTime(utilDate);
		java.sql.Date updCurrDate = new java.sql.Date(cal.getTime().getTime());
		// The window ends at the current date. Its lower bound comes from SIDBUtil with 30 as the
		// argument.
		java.sql.Date thresholdDate = SIDBUtil.getSQLFromDate(updCurrDate, 30);

		try (Connection connection = SIDB2Connection.getConnection();
				PreparedStatement ps = connection
						.prepareStatement(Q_GET_COMPLAINT_PARTY_COUNT)) {
			// BETWEEN is inclusive and takes its lower bound first, so thresholdDate binds to the
			// first placeholder and today to the second.
			ps.setDate(1, thresholdDate);
			ps.setDate(2, updCurrDate);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					partycount = rs.getLong(1);
				}
			}
		}
		return partycount;
	}

}
