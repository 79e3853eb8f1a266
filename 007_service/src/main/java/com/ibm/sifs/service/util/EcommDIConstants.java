/*
 * Holds shared string constants for e-communication ingestion: the source tag and HTTP header
 * name, JSON field names, logger message texts, and one compiled pattern that policy validation
 * uses to restrict field values.
 */
package com.ibm.sifs.service.util;

import java.util.regex.Pattern;

public class EcommDIConstants {

	private EcommDIConstants() {}
	
	public  static final String ACTIANCE_SOURCE 				= "ACTIANCE";
	public static final String HTTP_HEADER_SOURCE 				= "source";
	public static final String BODY								= "body";
	/**
	 * Used with matches(), so the whole value must consist of letters, digits, space or any of - _
	 * , | # & $ =. The + makes an empty string fail.
	 */
	public static final Pattern REGEX_PATTERN 					= Pattern.compile("[-a-zA-Z0-9_,|#&$= ]+");
	public static final String MESSAGE 							= "Message";
	public static final String RESPONSE							= "response";
	public static final String DOCS								= "docs";
	public static final String COMMSUBJECT						= "commsubject";
	public static final String COMMTEXT							= "commtext";
	public static final String SUBJECT							= "subject";
	public static final String DISCLAIMER						= "disclaimer";
	public static final String EMAIL_TEXT						= "emailtext";
	public static final String EMPTY_STRING						= "";
	// Logger Messages
	public static final String INGESTIONMODULERUNNINGID 		= "CDIS0001I E-Communication Ingestion Module is running now";
	public static final String INGESTIONMODULESHUTDOWNID 		= "CDIS0002I E-Communication Ingestion Module is shutting down";
	public static final String INGESTEDRECORD		 			= "CDIS0003I E-Communication Record Ingested ";
	public static final String INGESTIONERROR 					= "CDIS0004E Data Ingestion Error";	
}
