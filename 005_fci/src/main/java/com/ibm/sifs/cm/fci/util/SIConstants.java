/*
 * String constants for the FCI calls: URL pieces, header names, content types, JSON field names,
 * alert labels and property keys. RestClientUtil reads its settings from a Properties object under
 * the PROP_ keys, builds URLs from the protocol and COLON, and uses the field and header names for
 * the token request and the assessment post.
 */
package com.ibm.sifs.cm.fci.util;

/**
 * This class holds constants used for SI.
 */

public class SIConstants {

	//Protocol start
	public static final String HTTPS_PROTOCOL = "https://";
	
	//Header names
	public static final String HEADER_CONTENT_TYPE = "Content-Type";
	
	// Content types and various characters
	public static final String APPPLICATION_JSON = "application/json";
	public static final String APPPLICATION_XML = "application/xml";
	public static final String COLON = ":";
	public static final String SEMI_COLON = ";";
	public static final String EMPTY_STRING = "";
		
	// Various attribute fields names
		
	public static final String CONTEXT = "context";
	public static final String VALUE = "value";
	public static final String TYPE = "type";
	public static final String VALUES = "values";
	public static final String NAME = "name";
	public static final String DESCRIPTION = "description";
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
		
	
	// Values
	public static final String VERSION_VALUE = "1.0.0";
	public static final String APPROVED_STATE = "approved";		
	
	//Status values
	public static final String VERY_HIGH_ALERT = "Very High Alert";
	public static final String HIGH_ALERT = "High Alert";
	public static final String MEDIUM_ALERT = "Medium Alert";
	public static final String LOW_ALERT = "Low Alert";
	public static final String VERY_HIGH_VALUE = "very_high";
	public static final String HIGH_VALUE = "high";
	public static final String MEDIUM_VALUE = "medium";
	public static final String LOW_VALUE = "low";
	
	public static final String PROP_FCI_HOST ="fci_host";
	public static final String PROP_FCI_PORT ="fci_port";
	public static final String PROP_FCI_USER ="fci_user";
	/**
	 * The value under this key is Base64-decoded before use. A value that is not valid Base64
	 * throws, which makes the post return false and the token call return null.
	 */
	public static final String PROP_FCI_PASSWORD ="fci_passsword";
	public static final String PROP_FCI_SYSTEM_REF = "fci_system_reference";
	public static final String PROP_FCI_CONTEXT = "fci_context";
	public static final String PROP_FCI_SIFS_FLOW = "fci_sifs_flow";
	public static final String PROP_FCI_URL_LABEL = "fci_url_label";
	public static final String PROP_FCI_TOEKN_URI = "fci_token_uri";
	public static final String PROP_FCI_ASSESSMENT_MESSAGE_URI = "fci_assessment_message_uri";
	/**
	 * The token request sends user and password as a JSON body under these two names. The TOKEN
	 * name is read from the reply, and a reply without it yields null.
	 */
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	public static final String TOKEN = "token";
	/**
	 * Holds a full URL; host, port and scheme are parsed from it rather than built by buildUrl.
	 */
	public static final String PROP_SECURITY_AUTH_URL="fci_security_auth_url";
	public static final String HEADER_XACCESS_TOKEN = "x-access-token";
	
	
	/**
	 * If the platform rejects this protocol name, createHttpClient returns null.
	 */
	public static final String SI_SSL_PROTOCOL="TLSv1.2";
	
	public static final String SI_SYSTEM="-SI";
}
