/*
 * Holds lower-case field names for communication documents as string constants, with no methods or
 * state. Several equal keys in ECommConstants, for example COMM_ID and SERVICE_COMM_ID are both
 * "commid".
 */
package com.ibm.sifs.ecomm;

/**
 * This class is used for constants related to Solr across SIFS applciation.
 *
 */
public class SIFSSolrConstants {
	public static final String COMM_DETAILS = "communication";
	public static final String COMM_ID = "commid";
	public static final String COMM_START_TIME = "commstarttime";
	public static final String COMM_END_TIME = "commendtime";
	public static final String COMM_TYPE = "commtype";
	public static final String COMM_SUBJECT = "commsubject";
	public static final String COMM_CHANNEL = "commchannel";
	public static final String COMM_TEXT = "commtext";
	public static final String COMM_REF_ID = "sourcereferenceid";
	public static final String COMM_INITIATOR_ID = "comminitiatorid";
	public static final String COMM_INITIATOR_NAME = "comminitiatorname";
	public static final String COMM_INITIATOR_CONTACT = "comminitiatorcontact";
	public static final String COMM_PARTICIPANTS_ID = "commparticipantsid";
	public static final String COMM_PARTICIPANTS_NAME = "commparticipantsname";
	public static final String COMM_PARTICIPANTS_CONTACT = "commparticipantscontact";
	/**
	 * This is the only name here with a suffix, "_ws", and the suffix is part of the field name.
	 */
	public static final String ALTERNATE_UTTERANCE = "alternateutterance_ws";
}
