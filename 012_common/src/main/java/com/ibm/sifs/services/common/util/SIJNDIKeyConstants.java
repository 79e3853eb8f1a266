/*
 * Names under which settings are read through SIJNDIManager.getValue. Each string is used twice:
 * as a key in the siJNDIConfiguration resource bundle and as the JNDI name that can override that
 * key. SIJNDIManager looks up in JNDI only the keys the bundle already defines. Code should use
 * the constant rather than the text, because several constant names differ from their stored key.
 */
package com.ibm.sifs.services.common.util;

public class SIJNDIKeyConstants {
	
	private SIJNDIKeyConstants() {
		//Make it Constant class by having private constructor. 
	}

    public static final String KEY_SI_DB_JNDI_NAME = "SI_DB_JNDI_NAME";
    public static final String KEY_FCI_CM_DB_JNDI_NAME = "FCI_CM_DB_JNDI_NAME";
    public static final String KEY_SI_CONFIG_LOC = "SI_CONFIG_LOC";
    public static final String KEY_EMAIL_DATA_PROP_LOC = "EMAIL_DATA_PROP_LOC";
    public static final String KEY_CHAT_DATA_PROP_LOC = "CHAT_DATA_PROP_LOC";
    /**
     * The stored key carries a _URL suffix that the constant name lacks, so configuration entries
     * must use SOLR_PROXY_URL.
     */
    public static final String KEY_SOLR_PROXY = "SOLR_PROXY_URL";
    public static final String KEY_SOLR_SERVER_URL = "SOLR_SERVER_URL";
    public static final String KEY_CASEMANAGER_FULL_CLASSNAME = "CASEMANAGER_FULL_CLASSNAME";
    public static final String KEY_CASEMANAGER_PROP_LOC = "CASEMANAGER_PROP_LOC";
    public static final String KEY_DISCLAIMER_URL = "DISCLAIMER_URL";
    public static final String KEY_KAFKA_PROP_LOC = "KAFKA_PROP_LOC";
    public static final String KEY_HDFS_USER = "HDFS_USER";
    public static final String KEY_HDFS_KEYTAB_FILE_LOCATION = "HDFS_KEYTAB_FILE_LOCATION";
    public static final String KEY_HADOOP_CONF_FOLDER_LOCATION="HADOOP_CONF_FOLDER_LOCATION";
    public static final String KEY_VOICE_BULK_EXPORT_ARCHIVE_FILE_DESTINATION = "VOICE_BULK_EXPORT_ARCHIVE_FILE_DESTINATION";
    public static final String KEY_VOICE_BULK_EXPORT_ARCHIVE_FILE_DESTINATION_EXTERNALIZED = "VOICE_BULK_EXPORT_ARCHIVE_FILE_DESTINATION_EXTERNALIZED";
    /**
     * The constant name and the key text are spelled differently; bundle and JNDI entries must use
     * the text on the right.
     */
    public static final String KEY_SOLR_SERVER_COMPLIANTS_URL = "SOLR_SERVER_COMPLAINTS_URL";
    public static final String KEY_TREND_UPDATE_THRESHOLD = "TREND_UPDATE_THRESHOLD";
    public static final String KEY_LOGIN_APP_URL = "LOGIN_APP_URL";
    public static final String KEY_AUDIT_REST_POST_URL = "AUDIT_REST_POST_URL";
    public static final String KEY_AUDIT_ACTIVE = "AUDIT_ACTIVE";
    public static final String KEY_RMS_SERVICES_HOST_PORT = "RMS_SERVICES_HOST_PORT";
    public static final String KEY_SLM_TAG_OUTPUT_DIR="SLM_TAG_OUTPUT_DIR";
    /**
     * These keys, PHOENIX_CONF_PROP_LOC and the keytab and HDFS user keys feed the Phoenix
     * connection setup in SIPheonixConnection.
     */
    public static final String HDP_ZOOKEEPER_URL ="HDP_ZOOKEEPER_URL";
    public static final String HDP_SECURITY_TYPE = "HDP_SECURITY_TYPE";
    public static final String PHOENIX_CONF_PROP_LOC="PHOENIX_CONF_PROP_LOC";
    /**
     * Unlike the other entries, this stored key keeps the KEY_ prefix.
     */
    public static final String KEY_LIVY_URL = "KEY_LIVY_URL";
    public static final String KEY_KUBE_MASTER_HOST_PORT = "KUBE_MASTER_HOST_PORT";
    public static final String HDFS_ATTACHMENT_FOLDER_LOCATION = "HDFS_ATTACHMENT_FOLDER_LOCATION";
    public static final String KEY_CONTENT_PARSER_FULL_CLASSNAME = "CONTENT_PARSER_FULL_CLASSNAME";
    public static final String KEY_ATTACHMENT_SERVICE_PROP_LOC = "ATTACHMENT_SERVICE_PROP_LOC";
    public static final String KEY_FCI_USER_ROLES = "FCI_USER_ROLES";
}
