/*
 * Holds the fixed values SLMTagUtil uses to build each tag: one shared instance path and, for each
 * of four products, a display name, a persistent ID and a metric sub type. Ecomm and trade share
 * the NO_OF_PARTY sub type, so only their names and IDs set their tags apart.
 */
package com.ibm.sifs.services.slmtags.util;

public class SLMTagConstants {

	private SLMTagConstants() {
	}

	public static final String INSTANCE_PATH = "/home/sifsuser";

	public static final String COMPLAINTS_APP_NAME = "IBM Complaints Surveillance Analytics";
	public static final String COMPLAINTS_APP_PERSISTENT_ID = "0b27eb2a4fdc429b89c36a8ae8d263ac";
	public static final String COMPLAINTS_METRIC_SUB_TYPE = "NO_OF_COMPLAINT_PARTY";

	public static final String ECOMM_APP_NAME = "IBM Electronic Communication Surveillance Analytics";
	public static final String ECOMM_APP_PERSISTENT_ID = "fe953daa1dbc4446905c4b3dd21e8f81";
	public static final String ECOMM_METRIC_SUB_TYPE = "NO_OF_PARTY";

	public static final String TRADE_APP_NAME = "IBM Trade Surveillance Analytics";
	public static final String TRADE_APP_PERSISTENT_ID = "c6ede63c6002493f82281c89982fcc32";
	public static final String TRADE_METRIC_SUB_TYPE = "NO_OF_PARTY";

	public static final String VOICE_APP_NAME = "IBM Voice Surveillance Analytics";
	public static final String VOICE_APP_PERSISTENT_ID = "a490d40f839049ea881d9aedf8b3d60f";
	public static final String VOICE_METRIC_SUB_TYPE = "TOTAL_VOICE_SECONDS";
}
