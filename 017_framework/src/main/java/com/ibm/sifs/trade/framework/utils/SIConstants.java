/*
 * Gathers the string keys, labels and formats that the framework shares: JSON field names for
 * alert, party, evidence, communication and trade payloads, names of configuration settings, HTTP
 * header names, date and time patterns, fixed empty JSON bodies and one compiled pattern for
 * allowed text. Every field is public static final. Each String is a compile-time constant that
 * javac copies into the classes that use it, so a changed value takes effect in those classes only
 * once they are recompiled. Several fields carry the same text under different names, so wherever
 * that text is compared or used as a key, the names are interchangeable.
 */
package com.ibm.sifs.trade.framework.utils;

import java.util.regex.Pattern;

public class SIConstants {

	/* Web Request Properties */
	public static final String HTTPS_PROTOCOL = "https://";
	/**
	 * The constant names APPPLICATION_JSON and APPPLICATION_XML must be written as spelled here;
	 * their values are the standard JSON and XML media types for the Content-Type header.
	 */
	public static final String HEADER_CONTENT_TYPE = "Content-Type";
	public static final String APPPLICATION_JSON = "application/json";
	public static final String APPPLICATION_XML = "application/xml";
	/**
	 * Separators are Strings rather than chars, so they join with + as text; neither colon nor
	 * semicolon is special in a regex, so both can be passed to String.split unescaped.
	 */
	public static final String COLON = ":";
	public static final String SEMI_COLON = ";";

	/* Pump and Dump Hive Context Properties */
	public static final String CONTEXT = "context";
	public static final String VALUE = "value";
	public static final String NAME = "name";
	/**
	 * Keys in these groups are plain case-sensitive text, so elementSystemStereotype and
	 * elementsystemstereotype would be different keys in a map or JSON object.
	 */
	public static final String ELEMENT_STEREOTYPE = "elementSystemStereotype";
	public static final String DEPLOYMENT_METADATA = "deployment_metadata";
	public static final String VERSION = "version";
	public static final String REFREENCE = "reference";
	public static final String DATA_HANDLER = "dataHandler";
	public static final String END_POINT = "endpoint";
	public static final String VERSION_ID = "version_id";
	public static final String ELEMENT_ID = "element_id";
	public static final String STATE = "state";
	public static final String CREATE_NAME_TYPE = "createName";
	public static final String CREATE_DESCRIPTION_TYPE = "createDescription";
	public static final String FOLIO_TYPE = "folio";
	public static final String EXTERNAL = "external";
	/**
	 * VERSION_VALUE and APPROVED_STATE sit beside the VERSION and STATE keys only by name; nothing
	 * in this class ties a key to its value.
	 */
	public static final String VERSION_VALUE = "1.0.0";
	public static final String APPROVED_STATE = "approved";
	
	/**
	 * There are four display labels, one per level, and four lower-case codes below. They are
	 * matched only through the level in their names, so adding a level means adding a field to
	 * each group.
	 */
	public static final String VERY_HIGH_ALERT = "Very High Alert";
	public static final String HIGH_ALERT = "High Alert";
	public static final String MEDIUM_ALERT = "Medium Alert";
	public static final String LOW_ALERT = "Low Alert";
	
	/**
	 * HIGH_VALUE and LOW_VALUE hold the same text as HIGH and LOW in the trade sample group, so
	 * the text alone cannot tell an alert level from a price field.
	 */
	public static final String VERY_HIGH_VALUE = "very_high";
	public static final String HIGH_VALUE = "high";
	public static final String MEDIUM_VALUE = "medium";
	public static final String LOW_VALUE = "low";

	/* Framework Properties */
	public static final String JWT_USER = "jwtUser";
	public static final String JWT_ROLE = "jwtRole";
	public static final String JWT_TOKEN = "jwtToken";
	public static final String JWT_TOKEN_AUTH = "jwtTokenAuth";
	public static final String RMS_HOST_URL = "rmsHostUrl";
	public static final String TRADE_BIGDATA_TYPE = "tradeBigDataType";
	public static final String DB2_JDBC_URL = "db2jdbcurl";
	public static final String DB2_USER = "db2user";
	/**
	 * Like the other setting names nearby, these hold only the name of an entry, for example
	 * db2password, not a user, password or truststore itself.
	 */
	public static final String DB2_PASSWORD = "db2password";
	public static final String DB2_TRUSTSTORE = "db2TrustStore";
	public static final String DB2_TRUSTSTORE_PASSWORD = "db2TrustStorePassword";
	public static final String SOLR_URL = "solrUrl";
	/**
	 * These setting names are mixed case, unlike those above, and must be written with the same
	 * case wherever the name is matched.
	 */
	public static final String CREATE_EVIDENCE_REST = "CreateEvidenceREST";
	public static final String UPDATE_ALERT_REST = "UpdateAlertREST";
	public static final String CREATE_ALERT_REST = "CreateAlertREST";
	public static final String HDFS_FILE_PATH = "HDFSFilePath";
	public static final String INFERENCE_REST = "InferenceREST";	
	public static final String FTR_HIVE_METASTORE_DIR = "FTRHiveMetastoreDir";
	public static final String PND_DATES_SOURCE_FOLDER = "PnDDatesSourceFolder";
	
	/*Properties for Normalize Alerts*/
	
	public static final String FCI_SECURITY_AUTH_URL = "fci_security_auth_url";
	public static final String PROP_FCI_HOST = "fci_host";
	public static final String PROP_FCI_PORT = "fci_port";
	public static final String PROP_FCI_USER = "fci_user";
	public static final String PROP_FCI_ROLE = "fci_role";
	public static final String PROP_FCI_PASSWORD = "fci_passsword";
	public static final String PROP_FCI_SYSTEM_REF  = "fci_system_reference";
	public static final String PROP_FCI_CONTEXT = "fci_context";
	public static final String PROP_FCI_SIFS_FLOW = "fci_sifs_flow";
	public static final String PROP_FCI_URL_LABEL = "fci_url_label";   
	public static final String PROP_FCI_TOEKN_URI = "fci_token_uri";
	public static final String PROP_FCI_ASSESSMENT_MESSAGE_URI = "fci_assessment_message_uri";
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	public static final String TOKEN = "token";
	/**
	 * Same text as FCI_SECURITY_AUTH_URL, so the two names reach one setting.
	 */
	public static final String PROP_SECURITY_AUTH_URL = "fci_security_auth_url";
	
	/**
	 * HTTP header names are case-insensitive, so a server treats this and X-Access-Token as the
	 * same header.
	 */
	public static final String HEADER_XACCESS_TOKEN = "x-access-token";
	
	/**
	 * A standard protocol name accepted by javax.net.ssl.SSLContext.getInstance, which throws
	 * NoSuchAlgorithmException when the running JVM offers no such protocol.
	 */
	public static final String SI_SSL_PROTOCOL = "TLSv1.2";
	public static final String SI_SYSTEM = "-SI";
	
	/*RMS Properties*/
	public static final String PROP_RMS_REST_PORT = "prop_rms_rest_port";
	public static final String PROP_RMS_URI = "prop_rms_uri";
	
	
	/* Common Properties */
	public static final String DATE_FORMAT = "MM/dd/yyyy";
	/**
	 * These and DATE_FORMAT above use SimpleDateFormat and DateTimeFormatter letters: MM is month,
	 * mm is minute and HH is the hour from 0 to 23. TIMESTAMP_FORMAT is the date pattern, one
	 * space and the time pattern, so a time such as 14:05:09 follows the date.
	 */
	public static final String TIME_FORMAT = "HH:mm:ss";
	public static final String TIMESTAMP_FORMAT = "MM/dd/yyyy HH:mm:ss";
	/**
	 * Allows letters, digits, space and the marks - _ | # & @ . , : * ! $ =, with the leading
	 * hyphen taken literally; + asks for at least one. With matcher(s).matches(), AB-12 x@y
	 * passes, while the empty string or text holding / or ; fails. A Pattern is immutable, so this
	 * one instance can be shared across threads.
	 */
	public static final Pattern REGEX_PATTERN = Pattern.compile("[-a-zA-Z0-9_|#&@.,:*!$= ]+");
	public static final String EMPTY_STRING = "";
	public static final String FORWARD_SLASH = "/";
	public static final String DATE = "date";
	public static final String TIME = "time";
	public static final String TIMESTAMP = "timestamp";
	public static final String TICKER = "ticker";
	public static final String RESPONSE_STATUS = "status";
	public static final String RESPONSE_MESSAGE = "message";
	public static final String SUCCESS_MESSAGE = "Success";
	
	/* Alert Info related Properties */

	public static final String ALERT_START_DATE = "startdate";
	public static final String ALERT_END_DATE = "enddate";
	public static final String ALERT_SCORE = "alertscore";
	public static final String ALERT_ID = "alertid";
	public static final String ALERT_TYPE = "type";
	/**
	 * ALERT_TYPE, EVIDENCE_TYPE and TYPE all hold type, and ALERT_STATUS holds the same text as
	 * RESPONSE_STATUS, so each can stand in for the others as text.
	 */
	public static final String ALERT_STATUS = "status";
	public static final String ASSET_CLASS = "assetclass";
	public static final String ASSIGNED_TO_PARTY = "assigned";
	
	/* Alerts Info Related Properties */
	public static final String ALL_ALERTS = "alerts";
	public static final String ALERT = "alert";
	public static final String SYMBOL_DETAILS = "symboldetails";
	public static final String NODE_ID = "nodeid";
	public static final String VALUES = "values";
	public static final String RISK_MODEL_ID = "modelid";
	/**
	 * Same texts as ALERT_START_DATE and ALERT_END_DATE above.
	 */
	public static final String START_DATE = "startdate";
	public static final String END_DATE = "enddate";
	
	/* Alert Evidence details Related Properties */
	public static final String NETWORK = "network";
	public static final String EVIDENCE = "evidence";
	public static final String REASONING = "reasoning";
	public static final String PARTY = "party";
	public static final String PARTY_ID = "partyid";
	public static final String FIRST_NAME = "firstname";
	public static final String LAST_NAME = "lastname";
	public static final String PARTY_NAME = "partyname";
	public static final String PARTY_IMAGE = "partyimage";
	public static final String PARTY_RISK_RATING = "riskrating";
	public static final String PARTY_ACTIVE_ALERTS = "activealerts";
	public static final String PARTY_PAST_VIOLATIONS = "pastviolations";
	public static final String PARTY_PERSONAL_INFO = "personalinfo";
	public static final String PARTY_ROLE = "role";
	public static final String EMPLOYEE_ID = "employeeid";
	public static final String DESK_NUM = "deskno";
	public static final String STREET = "street";
	public static final String STATE_CODE = "statecode";
	public static final String CITY = "city";
	public static final String POSTAL_CODE = "postalcode";
	public static final String LOCATION = "location";
	public static final String PARTY_PHONE = "phone";
	public static final String PARTY_EMAIL = "email";
	public static final String SUPERVISOR = "supervisor";
	/**
	 * Same texts as PARTY_PHONE and PARTY_EMAIL; a Map or JSON object keeps one entry per key, so
	 * party and supervisor details under these names can coexist only in separate objects.
	 */
	public static final String SUPERVISOR_PHONE = "phone";
	public static final String SUPERVISOR_EMAIL = "email";
	public static final String PARTY_ALERT_SUMMARY = "alertsummary";
	public static final String PARTY_ALERT_HISTORY = "alerthistory";
	public static final String PARTY_ALERT_COUNT = "count";
	public static final String PARTY_BEHAVIOR_PROFILE = "behaviorprofile";
	public static final String PARTIES = "parties";
	public static final String INVOLVED_PARTIES = "involvedparties";
	public static final String INVOLVED_PARTY = "involvedparty";
	public static final String EVIDENCE_ID = "evidenceid";
	public static final String EVIDENCE_TYPE = "type";
	public static final String DESCRIPTION = "description";
	public static final String RISK_SCORE = "riskscore";
	public static final String WEIGHTAGE = "weightage";
	public static final String ALERT_EVIDENCES = "evidences";
	/**
	 * These keys are camelCase, unlike the lower-case party keys, and JSON keys compare
	 * case-sensitively, so communicationid would not match COMMUNICATION_ID.
	 */
	public static final String COMMUNICATION_DETAILS = "communicationDetails";
	public static final String COMMUNICATION_ID = "communicationId";
	public static final String COMMUNICATION_TYPE = "communicationType";
	public static final String COMMUNICATION_SUBJECT = "subject";
	public static final String COMMUNICATION_TAGS = "tage";

	/*
	 * Properties related to Network Evidence
	 */
	public static final String INITIATOR = "initiator";
	public static final String PARTICIPANTS = "participants";

	/*
	 * Properties related to Party
	 */
	public static final String ENTITY_ID = "entityid";
	public static final String ENTITY_NAME = "entityname";
	public static final String ENTITY_TYPE = "entitytype";
	public static final String ENTITY_RELATION_ID = "relationid";
	public static final String SOURCE_ID = "sourceid";
	public static final String TARGET_ID = "targetid";
	public static final String ENTITY_RELATION_TYPE = "relationtype";

	// Party Notes
	public static final String ALL_NOTES = "notes";
	public static final String NOTE_ID = "noteid";
	public static final String NOTE_CREATED_BY = "author";
	public static final String NOTE_CONTENT = "content";
	public static final String ATTACHMENT = "attachment";

	// Party Events
	public static final String POSITION = "position";
	public static final String BUSINESS_UNIT = "businessunit";
	public static final String EVENTS = "events";
	public static final String EVENT_ID = "eventid";
	public static final String EVENT_NAME = "eventname";
	public static final String EVENT_DESCRIPTION = "eventdescription";
	public static final String EVENT_DATE = "eventdate";

	public static final String CONNECTED_PARTIES = "connectedparties";
	public static final String TRADER_URL ="traderurl";

	// Key for the overall anomalies of a party per date
	public static final String COMMANOMALY = "commanomalies";
	// Key for the scored anomaly entries per date
	public static final String ANOMALIES = "anomalies";
	public static final String SCORE = "score";
	public static final String KPI = "KPI";
	public static final String KPI_NAME = "KPIName";
	/**
	 * Same text as PARTY_BEHAVIOR_PROFILE, and repeated as literal text in EMPTY_BEHAVIOR_JSON.
	 */
	public static final String BEHAVIOR_PROFILE = "behaviorprofile";
	public static final String TOTAL_COMMUNICATIONS = "totalcommunications";

	// Emotions
	public static final String EMOTIONS = "emotions";
	public static final String ANGER = "anger";
	public static final String DISGUST = "disgust";
	public static final String FEAR = "fear";
	public static final String JOY = "joy";
	public static final String SADNESS = "sadness";
	public static final String SENTIMENT = "sentiment";

	// Concepts
	public static final String CONCEPTS = "concepts";
	public static final String TYPE = "type";
	public static final String NEGATIVE_SENTIMENT_TYPE = "negative";
	public static final String POSITIVE_SENTIMENT_TYPE = "positive";
	/**
	 * Same text as ALERT_EVIDENCES.
	 */
	public static final String EVIDENCES = "evidences";

	// Summary
	public static final String CHANNELID = "channelid";
	public static final String COMMID = "commid";
	/**
	 * Same text as COMMUNICATION_SUBJECT.
	 */
	public static final String SUBJECT = "subject";
	public static final String COMMURL = "commurl";

	/**
	 * Codes are kept as text, so they compare with String.equals rather than as numbers.
	 * DB_ANGER_CODE holds the same 1 as BOOLEAN_YES, so the value alone does not show which
	 * meaning applies.
	 */
	public static final String DB_ANGER_CODE = "1";
	public static final String DB_SADNESS_CODE = "2";

	public static final String ANGER_EVIDENCE = "angerevidence";
	public static final String SADNESS_EVIDENCE = "sadnessevidence";

	public static final String KEYWORDS = "keywords";
	
	//Quotes Sample
	public static final String BID_PRICE = "bidPrice";
	public static final String OFFER_PRICE = "offerPrice";
	public static final String ID = "id";
	/**
	 * Lower-case text, as Boolean.toString(true) returns; String.equals against it fails for TRUE
	 * or True, while Boolean.parseBoolean accepts any case.
	 */
	public static final String TRUE = "true";
	
	//Order Sample
	public static final String PRICE = "price";
	public static final String ORDER_QUANTITY = "orderQuantity";
	public static final String SIDE = "side";
	public static final String TRADER_ID = "traderid";
	public static final String ORDER_TYPE = "orderType";
	public static final String QUOTE_SAMPLE = "quote_sample";
	public static final String ORDERS = "orders";
	
	// Summary Data
	public static final String VOLUME = "volume";
	
	//Trade Sample
	public static final String TRADE_SAMPLE = "trade_sample";
	public static final String EXECUTIONS = "executions";
	public static final String OPEN = "open";
	public static final String CLOSE = "close";
	public static final String HIGH = "high";
	public static final String LOW = "low";
	

	// Trade Summary
	public static final String TRADE_SUMMARY = "trade_summary";
	public static final String STAGE ="stage";
	public static final String PROPENSITY ="propensity";
	
	//Pump and Dump/Spoofing stages	
	public static final String PUMP_DUMP_STAGE = "pump_dump_stages";
	
	//Top Traders
	public static final String TOP_TRADERS = "top_traders";
	public static final String TRADERS = "traders";

	//Party Profile
	public static final String PARTY_PROFILE = "partyprofile";
	
	//Party Recruitments
	public static final String RECRUIT_VICTIMS = "recruitvictims";
	public static final String RECRUIT_CONSPIRATORS = "recruitconspirators";
	

	/** 
	 * APPLICATION.PROPERTIES Related Keys
	 */
	public static final String KEY_SERVER_TRUSTSTORE = "SERVER_TRUSTSTORE";
	public static final String KEY_SERVER_TRUSTSTORE_PWD = "SERVER_TRUSTSTORE_PWD";
	public static final String KEY_DB_JNDI_NAME = "DB_JNDI_NAME";
	public static final String KEY_TRADE_URL = "TRADE_URL";
	public static final String KEY_COMMUNICATION_URL = "COMMUNICATION_URL";
	/**
	 * Template for String.format taking, in order, an integer party id, a date string and an
	 * integer day count: 42, a date text d and 5 give ?partyid=42&date=d&numDays=5. A String or
	 * double passed to either %d throws IllegalFormatConversionException, and the date text goes
	 * in unencoded.
	 */
	public static final String TRADE_URL_QUERY_STRING = "?partyid=%d&date=%s&numDays=%d";
	public static final String KEY_PARTY_IMAGE_LOCATION = "PARTY_IMAGE_LOCATION";
	public static final String KEY_PARTY_IMAGE_EXTENSION = "PARTY_IMAGE_EXTENSION";
	
	
	/**
	 * Flags are held as the text 1 and 0, not as booleans or numbers, so they are compared with
	 * String.equals.
	 */
	public static final String BOOLEAN_YES="1";
	public static final String BOOLEAN_NO="0";
	
	
	//PostStreaming Alerts
	
	public static final String NOTE ="note";
	public static final String ALERT_TYPE_ID ="alerttypeid";
	public static final String NOTE_CREATED_BY_ID ="authorid";
	public static final String ASSIGNED_TO_PARTY_ID ="assignedtoid";
	public static final String ALERT_SOURCE_ID ="alertsourceid";
	/**
	 * Same text as ATTACHMENT; SOURCE_ENTITY_ID below shares source with ALERT_SOURCE.
	 */
	public static final String NOTE_ATTACHMENT ="attachment";
	public static final String SOURCE_ENTITY_ID ="source";
	public static final String TARGET_ENTITY_ID ="target";
	
	// General Constants
	public static final String EMPTY_PARTY_JSON = "{\"partyprofile\":{}}";
	/**
	 * Like EMPTY_PARTY_JSON above, each body has one top-level key written as literal text that
	 * repeats PARTIES, PARTY_PROFILE, BEHAVIOR_PROFILE, COMMANOMALY or PARTY; changing those
	 * fields leaves these strings as they are. Parsed, each yields an empty object or array, e.g.
	 * parties maps to [].
	 */
	public static final String EMPTY_PARTIES_JSON = "{\"parties\":[]}";
	public static final String EMPTY_BEHAVIOR_JSON = "{\"behaviorprofile\": []}";
	public static final String EMPTY_ANOMALY_JSON = "{\"commanomalies\": []}";
	public static final String EMPTY_SUMMARY_JSON = "{\"party\": []}";
	public static final String ALERT_NEW="NEW";
	public static final String ALERT_SOURCE="source";
	
	public static final String RISK_INDICATOR="riskindicator";
	
	
	/**
	 * Lower-case type names with a space; with String.equals, Pump and Dump or pump_dump would not
	 * match DB_PND_TYPE.
	 */
	public static final String DB_PND_TYPE ="pump and dump";
	public static final String DB_SPOOFING_TYPE ="spoofing";
	public static final String ALERT_ERROR_MESSAGE ="Error Creating Alert";
	
	// Account Constants
	public static final String PROFIT="profit";
	
	//Risk Indicators
	public static final String RISK_INDICATORS = "riskindicators";
	//Risk indicator tickers
	public static final String TICKERS = "tickers";
	
	public static final String UPDATE_FLAG = "UPDATE_RI_SCORES";
}
