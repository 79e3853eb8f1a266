/*
 * Holds shared string constants for Solr search code: date and time format patterns, two
 * validation regexes, response keys, and the field names of indexed communication documents. These
 * include emotion scores and keywords, classification data and attachment attributes. All members
 * are static and final, and the private constructor stops instances from being created, so callers
 * read the values directly from the class.
 */
package com.ibm.sifs.solr.util;

import java.util.regex.Pattern;

/**
 * This class defines the constants used in various SIFS SOLR Search modules.
 */

public class SIFSSolrConstants{
	
	// Default Timezone
	public static final String DEFAULT_TIMEZONE = "UTC";
	
	// Date Formats
	public static final String MONTH_DATE_TIME_FORMAT = "MMM dd, yyyy 'at' hh:mm a z";
	/**
	 * Month is the abbreviated month name, so its text depends on the locale of the formatter that
	 * uses it.
	 */
	public static final String MONTH_DATE_FORMAT = "MMM dd, yyyy";
	public static final String DATE_FORMAT = "MM/dd/yyyy";
	/**
	 * HH is the 24-hour clock, unlike the 12-hour hh plus the a marker in MONTH_DATE_TIME_FORMAT.
	 */
	public static final String TIME_FORMAT = "HH:mm:ss";
	/**
	 * Concatenated at compile time to "MM/dd/yyyy HH:mm:ss", so editing DATE_FORMAT or TIME_FORMAT
	 * changes this too.
	 */
	public static final String TIMESTAMP_FORMAT = DATE_FORMAT + " " + TIME_FORMAT;
	
	/**
	 * The leading hyphen is literal. With matches(), the whole input must be letters, digits or
	 * hyphens, and the + rejects an empty string.
	 */
	public static final Pattern REGEX_PATTERN_ONLY_ALPHA_NUMERIC = Pattern.compile("[-a-zA-Z0-9]+");
	/**
	 * Adds underscore, space and the listed punctuation, which are all literal inside brackets.
	 * Input with quotes, parentheses or backslashes fails to match.
	 */
	public static final Pattern REGEX_PATTERN = Pattern.compile("[-a-zA-Z0-9_|#&@.,:*!$= ]+");
	
	//XML Date Format
	public static final String XML_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	
	//XML Date Format
	public static final String XML_FORMAT_SSS = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	
	//DB Date Format
	public static final String DB_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	//DB Date Format with milliseconds
	public static final String DB_FORMAT_SSS = "yyyy-MM-dd HH:mm:ss.SSS";
	
	public static final String EMPTY_STRING = "";
	public static final String FORWARD_SLASH = "/";
	public static final String COMMA = ",";
	
	public static final String EPOCH_TIME = "epochtime";
	public static final String DATE = "date";
	public static final String TIME = "time";
	public static final String TIMESTAMP = "timestamp";
	
	// Constants attached to a SearchResult object
	public static final String TICKER = "ticker";
	
	// Add to SearchObject
	public static final String RESPONSE_STATUS = "status";
	public static final String RESPONSE_MESSAGE = "message";
	public static final String SUCCESS_MESSAGE = "Success";
	
	// SOLR Constants
	public static final String SOLR_DOC = "doc";
	/**
	 * These match Solr's JSON update shape, where an "add" object wraps a "doc" object.
	 */
	public static final String SOLR_ACTION_ADD = "add";
	
	// SOLR Search params
	public static final String ID = "id";
	
	// Document data relevant for result view - retrievable and searchable
	public static final String COMM_DETAILS = "communication";
	public static final String COMM_ID = "commid";
	public static final String COMM_START_TIME = "commstarttime";
	public static final String COMM_END_TIME = "commendtime";
	public static final String COMM_TYPE = "commtype";
	public static final String COMM_SUBJECT = "commsubject";
	public static final String COMM_CHANNEL = "commchannel";
	public static final String COMM_TEXT = "commtext";
	/**
	 * The constant name differs from the stored field name "sourcereferenceid"; the value is what
	 * matters.
	 */
	public static final String COMM_REF_ID = "sourcereferenceid";
	/**
	 * Distinct from ATTACHMENTID below, whose value carries the "_attribute" suffix.
	 */
	public static final String ATTACHMENT_ID = "attachmentid";
	public static final String COMM_INITIATOR_ID = "comminitiatorid";
	public static final String COMM_INITIATOR_NAME = "comminitiatorname";
	public static final String COMM_INITIATOR_CONTACT = "comminitiatorcontact";
	public static final String COMM_PARTICIPANTS_ID = "commparticipantsid";
	public static final String COMM_PARTICIPANTS_NAME = "commparticipantsname";
	public static final String COMM_PARTICIPANTS_CONTACT = "commparticipantscontact";
	public static final String TAGS = "tags";
	public static final String COMM_TAGS = "commtags";
	public static final String DESCRIPTION = "description";
	
	public static final String ANGER = "anger";
	public static final String JOY = "joy";
	public static final String SAD = "sad";
	public static final String DISGUST = "disgust";
	public static final String FEAR = "fear";
	/**
	 * Score fields use "<emotion>_score". Negative sentiment has a score but no plain-name
	 * constant.
	 */
	public static final String SCORE_ANGER = "anger_score";
	public static final String SCORE_SAD = "sad_score";
	public static final String SCORE_JOY = "joy_score";
	public static final String SCORE_DISGUST = "disgust_score";
	public static final String SCORE_FEAR = "fear_score";
	public static final String SCORE_NEGATIVESENTIMENT = "negativesentiment_score";
	/**
	 * Keyword fields follow "<emotion>_keywords", and KEYWORDS_ALL covers the combined list.
	 */
	public static final String KEYWORDS_ANGER = "anger_keywords";
	public static final String KEYWORDS_JOY = "joy_keywords";
	public static final String KEYWORDS_SAD = "sad_keywords";
	public static final String KEYWORDS_DISGUST = "disgust_keywords";
	public static final String KEYWORDS_FEAR = "fear_keywords";
	public static final String KEYWORDS_ALL = "all_keywords";

	public static final String CLASSIFICATION = "classification";
	public static final String ENTITY = "entity";
	public static final String EVIDENCE_ID = "evidenceid";
	public static final String EVIDENCE_IDS = "evidenceids";
	public static final String DOCTYPE = "doctype";
	public static final String KEYWORDS = "keywords";
	/**
	 * The "_ss" suffix is part of the stored field name and must be kept.
	 */
	public static final String LEXICONS = "lexicon_ss";
	public static final String ENTITY_ANNOTATIONS = "annotations";
	public static final String LANGUAGES = "languages_ss";
	public static final String LANGUAGE_SEGMENTS = "language_segments_ss";
	
	// Attachment Fields
	public static final String ATTACHMENT = "attachment";
    /**
     * Every attachment field ends in "_attribute", and the type field drops the "attachment"
     * prefix.
     */
    public static final String ATTACHMENTTYPE = "type_attribute";
    public static final String ATTACHMENTID = "attachmentid_attribute";
    public static final String ATTACHMENTNAME = "attachmentname_attribute";
    public static final String ATTACHMENTTEXT = "attachmenttext_attribute";
	
	
	/**
	 * Private, so the class cannot be instantiated outside itself.
	 */
	private SIFSSolrConstants(){
	}

}
