/*
 * Holds package-private constants for the trade inference code. They cover paired warning and
 * error codes with their messages, rule operator names, date patterns, database connection values,
 * key names read from the risk model configuration, and risk indicator category values.
 */
package com.ibm.sifs.trade.inference;

public class AppConstants {
	
	//Error Codes related to Application Warning
	static final String ERROR_CODE_APP001 = "SIINF0001W";
	static final String ERROR_CODE_APP001_INVALID_RULE = "Invalid rule in the configuration";

	//Error Codes related to Application Errors
	static final String ERROR_CODE_APP002 = "SIINF0002E";
	static final String ERROR_CODE_APP002_FAILED_TO_RETRIEVE_RISK_MODELS = "Failed to retrive risk models from RMS";

	static final String ERROR_CODE_APP003 = "SIINF0003E";
	static final String ERROR_CODE_APP003_NO_RISK_MODELS_AVAILABLE = "No risk models available";

	static final String ERROR_CODE_APP004 = "SIINF0004W";
	/**
	 * This has the same message text as APP001, so the two are told apart only by their codes.
	 */
	static final String ERROR_CODE_APP004_INVALID_RULE= "Invalid rule in the configuration";

	static final String ERROR_CODE_APP005 = "SIINF0005W";
	static final String ERROR_CODE_APP005_MISSING_RULES= "Missing rule in the configuration";

	static final String ERROR_CODE_APP006 = "SIINF0006E";
	static final String ERROR_CODE_APP006_TRADING_DATE_MISSING= "Trading date missing in the input";

	static final String ERROR_CODE_APP007 = "SIINF0007E";
	static final String ERROR_CODE_APP0087_INVALID_RULE_OPERATOR= "Invalid rule operator";
	
	static final String ERROR_CODE_APP101 = "SIINF0101W";
	static final String ERROR_CODE_APP101_INVALID_CATEGORY= "Invalid category tag";
	
	static final String ERROR_CODE_APP102 = "SIINF0102W";
	static final String ERROR_CODE_APP102_MISSING_RISKINDICATORS_IN_RULE= "Missing risk indicators in rule";
	
	//Sliding window size
	static final String SLIDING_WINDOW_SIZE="4 minutes";

	//Operators
	static final String EQUAL_TO="EQUAL_TO";
	static final String NOT_EQUAL_TO="NOT_EQUAL_TO";
	static final String GREATER_THAN="GREATER_THAN";
	static final String LESS_THAN="LESS_THAN";

	/**
	 * This is not final, so the path can be reassigned at runtime.
	 */
	static String PROPERTIES_FILE="/opt/ibm/si/lib/sifs.spark.properties";

	/**
	 * In these patterns MM is the month, mm the minutes and HH a 24-hour clock.
	 */
	static final String DATE_FORMAT="yyyy-MM-dd";
	static final String DATETIME_FORMAT="yyyy-MM-dd HH:mm:ss";

	static final String PARTY_RISK_EVIDENCE_LOOKUP_CODE = "RD105";

	/**
	 * These connection values are held as constants here, while the DBFuntions queries read theirs
	 * from the Spark session configuration.
	 */
	static final String DB2USER="db2inst1";
	static final String DB2PWD="<DB2_PASSWORD>";
	static final String DB2HOST="203.0.113.10";
	static final String DB2INSTANCE="";
	
	/**
	 * These are key names for the risk model configuration, and their casing differs from key to
	 * key, as in DetectionWindow and applyDecay.
	 */
	static final String RMS_ATTRIBUTE_NODES="nodes";
	static final String RMS_ATTRIBUTE_METADATA="metadata";
	static final String RMS_ATTRIBUTE_CATEGORY="category";
	static final String RMS_ATTRIBUTE_LOOKUPCODE="lookupcode";
	static final String RMS_ATTRIBUTE_MODEL_NAME="model_name";
	static final String RMS_ATTRIBUTE_APPLYDECAY="applyDecay";
	static final String RMS_ATTRIBUTE_DETECTIONWINDOW="DetectionWindow";
	static final String RMS_ATTRIBUTE_COMMHISTORYWINDOW="commHistoryWindow";
	
	
	static final String RMS_ATTRIBUTE_INDICATORS="Indicators";
	static final String RMS_ATTRIBUTE_RULES="Rules";
	/**
	 * RMS_ATTRIBUTE_RULE differs from RMS_ATTRIBUTE_RULES only by the final s.
	 */
	static final String RMS_ATTRIBUTE_RULE="Rule";
	static final String RMS_ATTRIBUTE_RISK_MODELS="risk_models";
	static final String RMS_ATTRIBUTE_LHS="LHS";
	static final String RMS_ATTRIBUTE_RHS="RHS";
	static final String RMS_ATTRIBUTE_OPERATOR="Operator";
	
	static final String RMS_ATTRIBUTE_ECOMM_EVIDENCE_REQUIRED="eCommEvidenceRequired";
	
    //Risk Indicators
	static final String RMS_ATTRIBUTE_ISMANDATORY="mandatory";
	
	//Risk Indicator Category
	static final String CATEGORY_TRADE = "trade";
	static final String CATEGORY_COMM = "comm";
	static final String CATEGORY_INVOLVED_PARTY = "involved party risk";


}
