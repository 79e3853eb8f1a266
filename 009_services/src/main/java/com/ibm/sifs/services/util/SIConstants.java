/*
 * Holds the shared string constants and one precompiled regex for the SIFS service utilities. Most
 * of the lowercase strings are JSON key names or fixed field values that SIFSUtil writes into
 * request bodies, so changing a value changes the JSON those methods produce. The other groups
 * hold HTTP header names, a media type, separators, setting names, credential field names and a
 * TLS protocol name. Every member is public static final, so callers read them without creating an
 * instance.
 */
package com.ibm.sifs.services.util;

import java.util.regex.Pattern;

public class SIConstants {
	/**
	 * Scheme prefix that already includes the two slashes, so it can be joined directly in front
	 * of a host name.
	 */
	public static final String HTTPS_PROTOCOL = "https://";

	/**
	 * Header name and media type that go together to mark a body as JSON.
	 */
	public static final String HEADER_CONTENT_TYPE = "Content-Type";
	
	public static final String APPPLICATION_JSON = "application/json";
	
	/**
	 * Separators kept as one-character strings so they can be concatenated like any other string.
	 */
	public static final String COLON = ":";
	
	public static final String SEMI_COLON = ";";
	
	/**
	 * createAnalysisFlowJSON writes this for dataHandler and endpoint, so those keys appear with
	 * empty values; putting null instead would make org.json leave the keys out.
	 */
	public static final String EMPTY_STRING = "";
	
	/**
	 * JSON key names; SIFSUtil reuses the same key, such as VALUE or TYPE, at several nesting
	 * levels within one payload.
	 */
	public static final String CONTEXT = "context";
	
	public static final String VALUE = "value";
	
	public static final String TYPE = "type";
	
	public static final String VALUES = "values";
	
	public static final String NAME = "name";
	
	public static final String DESCRIPTION = "description";
	
	public static final String ELEMENT_STEREOTYPE= "elementSystemStereotype";
	
	public static final String DEPLOYMENT_METADATA= "deployment_metadata";
	
	public static final String VERSION = "version";
	
	public static final String REFREENCE = "reference";
	
	public static final String DATA_HANDLER = "dataHandler";
	
	public static final String END_POINT = "endpoint";
	
	/**
	 * Read as a key of the map given to createApproveAnalysisFlowJSON, whose value is then written
	 * under VERSION.
	 */
	public static final String VERSION_ID = "version_id";
	
	public static final String ELEMENT_ID = "element_id";
	
	public static final String STATE = "state";
	
	public static final String READ_ONLY = "readOnly";
	
	public static final String PROPERTY_TYPE = "propertyType";
	
	public static final String STEREOTYPE = "stereotype";
	
	public static final String PROMINENCE = "prominence";
	
	public static final String ID = "id";
	
	public static final String ADDITION_DATA = "additionalData";
	
	public static final String MIN_SCORE = "minScore";
	
	public static final String TYPE_TABLE = "typeTable";
	
	/**
	 * Type tags for the two entries nested under each severity object in the assessment JSON;
	 * FOLIO_TYPE tags the severity object itself.
	 */
	public static final String CREATE_NAME_TYPE = "createName";
			
	public static final String CREATE_DESCRIPTION_TYPE = "createDescription";
	
	public static final String FOLIO_TYPE = "folio";
	
	public static final String EXTERNAL = "external";
	
	public static final String VERSION_VALUE = "1.0.0";
	
	public static final String APPROVED_STATE = "approved";
	
	/**
	 * A string rather than a boolean, so readOnly serialises as "false" in quotes.
	 */
	public static final String FALSE = "false";
	
	public static final String PROPERTY_URL = "url";

	/**
	 * Display labels, each paired in createAssessmentJSON with the severity code of the same level
	 * below, such as VERY_HIGH_ALERT with VERY_HIGH_VALUE.
	 */
	public static final String VERY_HIGH_ALERT = "Very High Alert";
	
	public static final String HIGH_ALERT = "High Alert";
	
	public static final String MEDIUM_ALERT = "Medium Alert";
	
	public static final String LOW_ALERT = "Low Alert";
	
	/**
	 * Severity codes written both by createAssessmentJSON and by the score bands in
	 * createContextAssessmentJSON.
	 */
	public static final String VERY_HIGH_VALUE = "very_high";
	
	public static final String HIGH_VALUE = "high";
	
	public static final String MEDIUM_VALUE = "medium";
	
	public static final String LOW_VALUE = "low";
	
	/**
	 * Names of settings for host, port, credentials, service URIs and database access; each
	 * constant is the setting's name, not its value.
	 */
	public static final String PROP_FCI_HOST = "fci_host";
	
	public static final String PROP_FCI_PORT = "fci_port";
	
	public static final String PROP_FCI_USER = "fci_user";
	
	public static final String PROP_FCI_PASSWORD = "fci_passsword";
	
	public static final String PROP_FCI_SYSTEM_REF = "fci_system_reference";
	
	public static final String PROP_FCI_CONTEXT = "fci_context";
	
	public static final String PROP_FCI_SIFS_FLOW = "fci_sifs_flow";
	
	public static final String PROP_FCI_TOKEN_URI = "fci_token_uri";
	
	public static final String PROP_FCI_CREATE_CONTEXT = "fci_create_context_uri";
	
	public static final String PROP_FCI_CONTEXT_ASSESSMENT_VALUE_URI = "fci_context_assessment_value_uri";
	
	public static final String PROP_FCI_ASSESSMENT_ACTION_URI = "fci_assessment_action_uri";
	
	public static final String PROP_FCI_ANALYSIS_FLOW_URI = "fci_analysis_flow_uri";
	
	public static final String PROP_FCI_CONTEXT_PROPERTY_URI = "fci_context_property_uri";
	
	public static final String PROP_FCI_BUSINESS_OBJECT_URI = "fci_business_object_uri";
	
	public static final String PROP_FCI_BO_INDIVIDUAL = "fci_bo_individual";
	
	public static final String PROP_FCI_DB_URL = "fci_db_url";
	
	public static final String PROP_FCI_DB_USER = "fci_db_user";
	
	public static final String PROP_FCI_DB_PASSWORD = "fci_db_password";
	
	public static final String PROP_FCI_DB_TRUSTORE_LOCATION = "fci_db_trustore_location";
	
	public static final String PROP_FCI_DB_TRUSTORE_PASSWORD = "fci_db_trustore_password";
	
	public static final String PROP_FCI_DB_SP = "fci_db_sp";
	
	public static final String PROP_FCI_DB_CAP = "fci_db_sql_cap";
	
	public static final String PROP_FCI_DB_FAT = "fci_db_sql_fat";
	
	/**
	 * Used with matches(), so the whole input must fit: one or more word characters, '|', ':' or
	 * '/', followed by one or more letters, digits, '_', '-', whitespace or '.'.
	 */
	public static final Pattern REGEX_PATTERN = Pattern.compile("(?:[\\w|\\://]+)([A-Za-z_\\-\\s0-9\\.]+)");
	
	public static final String USERNAME = "username";
	
	public static final String PASSWORD = "password";
	
	public static final String TOKEN = "token";
	
	public static final String PROP_SECURITY_AUTH_URL = "fci_security_auth_url";
	
	/**
	 * Header name under which an access token is sent.
	 */
	public static final String HEADER_XACCESS_TOKEN = "x-access-token";
	
	/**
	 * Protocol name string for TLS version 1.2.
	 */
	public static final String SI_SSL_PROTOCOL = "TLSv1.2";
}
