/*
 * Runs the policy SQL on a JDBC connection that the caller supplies, fetching each statement text
 * by key from EcommDIQueryManager. insertPolicy stores a policy row and then links it to job
 * roles. updatePolicy and the activate and deactivate pair change rows by policy code and return
 * the affected-row count, and the two readers return stored policy JSON. No method here opens,
 * commits or closes the connection; the caller owns it.
 */
package com.ibm.sifs.service.data.policy;

import com.ibm.json.java.JSONObject;
import com.ibm.sifs.service.pojo.Policy;
import com.ibm.sifs.service.util.EcommDIQueryManager;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.logging.Logger;

public class SIPolicyDB {
	private static final String CLASS_NAME = SIPolicyDB.class.getName();
	private static final Logger LOG = Logger.getLogger(CLASS_NAME);
	
	/**
	 * These are keys passed to EcommDIQueryManager, not SQL text; the parameter positions bound
	 * below must match the placeholders of the query each key names.
	 */
	private static final String Q_CREATE_POLICY = "Q_CREATE_POLICY";
	private static final String Q_UPDATE_POLICY = "Q_UPDATE_POLICY";	
	private static final String Q_DEACTIVATE_POLICY = "Q_DEACTIVATE_POLICY";	
	private static final String Q_ACTIVATE_POLICY = "Q_ACTIVATE_POLICY";	
	private static final String Q_GET_A_POLICY = "Q_GET_A_POLICY";
	private static final String Q_GET_ALL_POLICY = "Q_GET_ALL_POLICY";
	private static final String Q_CREATE_POLICY_ROLE_REL = "Q_CREATE_POLICY_ROLE_REL";
	private static final String Q_PARTY_JOB_ROLE = "Q_PARTY_JOB_ROLE";
	
	public static void insertPolicy(Connection con, Policy policy)
			throws SQLException {
		LOG.entering(CLASS_NAME, "Storing policy details in database.");
		String sql = EcommDIQueryManager.getInstance().getQuery(Q_CREATE_POLICY);
		long policyId = 0;
		// Generated keys are requested so that the new row's id can be read back and used for the
		// role links.
		try (PreparedStatement ps = con.prepareStatement(sql,
				Statement.RETURN_GENERATED_KEYS);) {
			ps.setString(1, policy.getPolicyCode());
			ps.setString(2, policy.getPolicyName());
			ps.setString(3, policy.getPolicyJSON());
			ps.setString(4, policy.getPolicyCategory());
			ps.setString(5, policy.getPolicySubCategory());
			ps.setString(6, policy.getPolicyDescription());
			ps.setInt(7, policy.getPolicyStatus());
			// The creation time comes from the server clock at insert, not from the policy.
			ps.setTimestamp(8, new Timestamp(Calendar.getInstance().getTimeInMillis()));
			ps.execute();
			try (ResultSet rs = ps.getGeneratedKeys();) {
				// If several keys come back, the last one wins; if none come back, policyId stays
				// 0 and any role links are written with 0.
				while(rs.next()) {
					policyId = rs.getLong(1);
				}
			}
		}
		
		/**
		 * link roles specified in policy JSON to the stored policy
		 */
		if(policy.getRoles() != null && policy.getRoles().size() > 0) {
			for(String role : policy.getRoles()) {
				// Each role name is resolved to an id with one query per role; the last row
				// returned wins, and 0 means no row matched.
				sql = EcommDIQueryManager.getInstance().getQuery(Q_PARTY_JOB_ROLE);
				long roleId = 0;
				try (PreparedStatement ps = con.prepareStatement(sql);) {
					ps.setString(1, role);
					try (ResultSet rs = ps.executeQuery();) {
						while(rs.next()) {
							roleId = rs.getLong(1);
						}
					}
				}
				
				if(roleId != 0) {
					sql = EcommDIQueryManager.getInstance().getQuery(Q_CREATE_POLICY_ROLE_REL);
					try (PreparedStatement ps = con.prepareStatement(sql);) {
						ps.setLong(1, policyId);
						ps.setLong(2, roleId);
						ps.execute();
					}
				} else {
					// The first unregistered role ends the loop with SQLException, so roles after
					// it are not linked, while the policy row and the earlier links have already
					// been executed on the connection.
					throw new SQLException("Job role "+role+" not registered!!");
				}
			}
		}
	
	}
	
	public static int updatePolicy(Connection con, Policy policy)
			throws SQLException {
		LOG.entering(CLASS_NAME, "Updating policy details in database.");
		String sql = EcommDIQueryManager.getInstance().getQuery(Q_UPDATE_POLICY);
		try (PreparedStatement ps = con.prepareStatement(sql);) {
			ps.setString(1, policy.getPolicyName());
			ps.setString(2, policy.getPolicyJSON());
			ps.setString(3, policy.getPolicyCategory());
			ps.setString(4, policy.getPolicySubCategory());
			ps.setString(5, policy.getPolicyDescription());
			// The code is bound last, at position 6, after the five changeable fields; status is
			// not among the bound values.
			ps.setString(6, policy.getPolicyCode());
			
			return ps.executeUpdate();
		}
	}
	
	public static int deactivatePolicy(Connection con, String policyCode)
			throws SQLException {
		LOG.entering(CLASS_NAME, "Deactivating policy in database.");
		String sql = EcommDIQueryManager.getInstance().getQuery(Q_DEACTIVATE_POLICY);
		try (PreparedStatement ps = con.prepareStatement(sql);) {
			ps.setString(1, policyCode);
			// executeUpdate gives the number of rows changed, so 0 means no row had this code.
			return ps.executeUpdate();
		}
	}
	
	public static int activatePolicy(Connection con, String policyCode)
			throws SQLException {
		LOG.entering(CLASS_NAME, "Activaating policy in database.");
		String sql = EcommDIQueryManager.getInstance().getQuery(Q_ACTIVATE_POLICY);
		try (PreparedStatement ps = con.prepareStatement(sql);) {
			ps.setString(1, policyCode);
			return ps.executeUpdate();
		}
	}
	
	public static String getPolicyJSON(Connection con, String policyCode)
			throws SQLException {
		LOG.entering(CLASS_NAME, "Get Policy details for given code:"+policyCode);
		String sql = EcommDIQueryManager.getInstance().getQuery(Q_GET_A_POLICY);
		try (PreparedStatement ps = con.prepareStatement(sql);) {
			ps.setString(1, policyCode);
			
			try (ResultSet rs = ps.executeQuery();) {
				// Only the first row is read; the method returns null when the query yields no
				// row.
				while(rs.next()) {
					return rs.getString(1);
				}
			}
		}
		
		return null;
	}
	
	public static String getAllPolicyJSON(Connection con)
			throws SQLException, IOException {
		LOG.entering(CLASS_NAME, "Get all Policy details from database.");
		String sql = EcommDIQueryManager.getInstance().getQuery(Q_GET_ALL_POLICY);
		try (PreparedStatement ps = con.prepareStatement(sql);) {
			try (ResultSet rs = ps.executeQuery();) {
				// The delimiter is empty for the first element and ", " after it, so commas fall
				// only between elements.
				String delimeter = "";
				StringBuilder sb = new StringBuilder();
				sb.append("{\"policy\": [");
				
				while(rs.next()) {
					String policyJSON = rs.getString(1);
					// A row that does not parse as JSON makes parse throw IOException, which ends
					// the whole listing.
					JSONObject policyObject = JSONObject.parse(policyJSON);
					// Only the policy member of each stored document is kept. Two rows holding
					// policy values A and B give {"policy": [A, B]}, and no rows give {"policy":
					// []}. A document without that member adds null.
					sb.append(delimeter).append(policyObject.get("policy"));
					delimeter = ", ";
				}
				
				sb.append("]}");
				
				return sb.toString();
			}
		}
	}
}
