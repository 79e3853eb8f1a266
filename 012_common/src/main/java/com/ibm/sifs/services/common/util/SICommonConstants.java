/*
 * Shared constants: date and time patterns, JSON keys and string literals, token header and cookie
 * names, the TLS protocol name, message topic names, and the keys used to read and write entity
 * annotations. The private constructor prevents instantiation.
 */
package com.ibm.sifs.services.common.util;

import java.util.TimeZone;

public class SICommonConstants {
	
	//Date Formats
	public static final TimeZone UTC_TIMEZONE = TimeZone.getTimeZone("UTC");
	public static final String DEFAULT_TIMEZONE = "UTC"; // default TIMEZONE
	/**
	 * Twelve-hour clock with an AM/PM marker and a zone name; "at" is quoted so it prints
	 * literally.
	 */
	public static final String MONTH_DATE_TIME_FORMAT="MMM dd, yyyy 'at' hh:mm a z";
	public static final String MONTH_DATE_FORMAT="MMM dd, yyyy";
	public static final String DATE_FORMAT="MM/dd/yyyy";
	public static final String DATE_FORMAT_DASH="yyyy-MM-dd";
	public static final String TIME_FORMAT="HH:mm:ss";
	/**
	 * Same fields as DB_TIMESTAMP_FORMAT but month-first with slashes; HH is the 24-hour clock in
	 * both.
	 */
	public static final String TIMESTAMP_FORMAT="MM/dd/yyyy HH:mm:ss";
	public static final String DB_TIMESTAMP_FORMAT="yyyy-MM-dd HH:mm:ss";
	public static final String DATETIME_FORMAT_SSS="yyyy-MM-dd HH:mm:ss.SSS";
	/**
	 * T and Z are quoted literals, so the formatter does no zone conversion; the text is correct
	 * UTC only if the formatter's time zone is set to UTC, for example with UTC_TIMEZONE.
	 */
	public static final String SOLR_TIMESTAMP_FORMAT="yyyy-MM-dd'T'HH:mm:ss'Z'";
	public static final String SOLR_DATE_FORMAT="yyyy-MM-dd";
	
	//Genric Constants
	public static final String EMPTY_STRING ="";
	public static final String FORWARD_SLASH ="/";
	public static final String COMMA =",";
	public static final String COMMA_SPACE =", ";
	public static final String COLON =":";
	public static final String EPOCH_TIME = "epochtime";
	public static final String DATE = "date";
	public static final String TIME = "time";
	public static final String TIMESTAMP = "timestamp";
	public static final String TICKER = "ticker";
	public static final String RESPONSE_STATUS = "status";
	public static final String RESPONSE_MESSAGE = "message";
	public static final String SUCCESS_MESSAGE="Success";
	/**
	 * Flags are the strings "1" and "0", not booleans.
	 */
	public static final String BOOLEAN_YES="1";
	public static final String BOOLEAN_NO="0";
	//Date format to be used at UI level
	public static final String NEW_TIMESTAMP_FORMAT="MMM dd, yyyy  HH:mm:ss";
	
	public static final String JWT_TOKEN_USER_ID = "id";
	public static final String JWT_TOKEN_HEADER = "x-access-token";
	public static final String JWT_TOKEN_COOKIE = "token";
	public static final String SI_SSL_PROTOCOL = "TLSv1.2";
	public static final String KAFKA_VOICE_TOPIC="sifs.voice.in";
	public static final String KAFKA_EMAIL_TOPIC="sifs.email.in";
	public static final String KAFKA_CHAT_TOPIC="sifs.chat.in";
	/**
	 * Annotation reads all five entry fields through these keys, but it writes entityname,
	 * entitycolorcode and entitytext as literals. Those three values must equal the literals for
	 * parse and serialize to round-trip.
	 */
	public static final String ENTITY_ANNOTATIONS = "annotations";
	public static final String ENTITY_ANNOTATIONS_TYPE_ID = "entitytypeid";
	public static final String ENTITY_ANNOTATIONS_TYPE_CATEGORY = "entitytypecategory";
	public static final String ENTITY_NAME = "entityname";
	public static final String ENTITY_ANNOTATIONS_TEXT = "entitytext";
	public static final String ENTITY_ANNOTATIONS_COLOR_CODE = "entitycolorcode";
	public static final String ENTITY_ANNOTATIONS_IS_SYSTEM_GENERATED = "issystemgenerated";
	public static final String COMMUNICATION_ID = "communicationId";
	public static final String REVIEWER_ID = "reviewerid";
	public static final String REVIEW_STATUS = "reviewstatus";
	public static final String ENTITY_JSON = "entityjson";


	private SICommonConstants(){
		//Restrict object creation.
	}
}
