package com.ibm.sifs.ecomm.util;

/**
 * Profile names and insert statements of DBUtil. Each statement takes the profile date (1) and the
 * number of communications profiled that day (2), written to the COMMUNICATION_COUNT column of the
 * enterprise or the party profile table.
 */
public class SIFSConstants {

	public static final String ENTERPRISE = "ENTERPRISE";
	public static final String PROFILE_PARTY = "PARTY";

	public static final String INSERT_QUERY =
			"INSERT INTO SIFS.ENTERPRISE_PROFILE (DATE, COMMUNICATION_COUNT) VALUES (?, ?)";
	public static final String INSERT_PROF_PARTY_QUERY =
			"INSERT INTO SIFS.PARTY_PROFILE (DATE, COMMUNICATION_COUNT) VALUES (?, ?)";
}
