/*
 * Holds package-private string constants used across this package: diagnostic codes with their
 * messages, rule operator values, date patterns, database connection settings, JSON key names read
 * from risk model documents, and category tags. Nothing is computed; every value is fixed at
 * compile time.
 */
package com.ibm.sifs.trade.framework.utils;

/**
 * Only static final fields with default access, so only classes in this same package can read
 * them.
 */
public class AppConstants {

    /**
     * Exception codes for diagnostics.
     */
    
    static final String ERROR_CODE_APP001 = "SIINF0001W";
    /**
     * Each code constant is followed by its message constant; APP001 and APP004 carry identical
     * message text, so only the code tells them apart.
     */
    static final String ERROR_CODE_APP001_INVALID_RULE = "Invalid rule in the configuration";  
    
    static final String ERROR_CODE_APP002 = "SIINF0002E";
    static final String ERROR_CODE_APP002_FAILED_TO_RETRIEVE_RISK_MODELS = "Failed to retrive risk models from RMS";   
    
    static final String ERROR_CODE_APP003 = "SIINF0003E";
    static final String ERROR_CODE_APP003_NO_RISK_MODELS_AVAILABLE = "No risk models available";      
    

    static final String ERROR_CODE_APP004 = "SIINF0004W";
    static final String ERROR_CODE_APP004_INVALID_RULE = "Invalid rule in the configuration";    
    
    static final String ERROR_CODE_APP005 = "SIINF0005W";
    static final String ERROR_CODE_APP005_MISSING_RULES = "Missing rule in the configuration";     
     
    
    static final String ERROR_CODE_APP006 = "SIINF0006E";
    static final String ERROR_CODE_APP006_TRADING_DATE_MISSING = "Trading date missing in the input";   
    
    static final String ERROR_CODE_APP007 = "SIINF0007E";
    /**
     * Message paired with ERROR_CODE_APP007 just above, despite the different digits in its name.
     */
    static final String ERROR_CODE_APP0087_INVALID_RULE_OPERATOR= "Invalid rule operator";     
    
    static final String ERROR_CODE_APP101 = "SIINF0101W";
    static final String ERROR_CODE_APP101_INVALID_CATEGORY = "Invalid category tag";
    
    static final String ERROR_CODE_APP102 = "SIINF0102W";
    static final String ERROR_CODE_APP102_MISSING_RISKINDICATORS_IN_RULE = "Missing risk indicators in rule";
    
    /**
     * Kept as text with its unit rather than as a number, so whatever reads it gets a duration
     * phrase, not a count.
     */
    static final String SLIDING_WINDOW_SIZE = "4 minutes";
    
    //Values for the rule operator
    static final String EQUAL_TO = "EQUAL_TO";
    /**
     * Each operator value is the same text as its constant name.
     */
    static final String  NOT_EQUAL_TO = "NOT_EQUAL_TO";
    static final String GREATER_THAN = "GREATER_THAN";
    static final String LESS_THAN = "LESS_THAN";
    
    /**
     * An absolute path, so it only resolves on a host with this exact directory layout.
     */
    static final String PROPERTIES_FILE = "/home/sifsuser/lib/sifs.spark.properties";
    
    /**
     * In these patterns MM is month and mm would be minutes; HH is the 0 to 23 hour.
     */
    static final String DATE_FORMAT = "yyyy-MM-dd";			//This is the format used for all date fields
	static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";	//This is the standard format for datetime 
	
    //risk evidence lookup code
    static final String PARTY_RISK_EVIDENCE_LOOKUP_CODE = "RD105";
    
    static final String DB2USER 	= "db2inst1";
    static final String DB2PWD         = "<DB2_PASSWORD>";
    static final String DB2HOST         = "203.0.113.10";
    static final String DB2INSTANCE	= "";

    //JSON attributes
    static final String RMS_ATTRIBUTE_NODES = "nodes";

    /**
     * JSON key lookups are case-sensitive, so the mixed casing here, such as DetectionWindow
     * beside commHistoryWindow, must match the documents exactly.
     */
    static final String RMS_ATTRIBUTE_METADATA = "metadata";
    static final String RMS_ATTRIBUTE_CATEGORY = "category";
    static final String RMS_ATTRIBUTE_LOOKUPCODE = "lookupcode";
    static final String RMS_ATTRIBUTE_MODEL_NAME= "model_name";
    
    static final String RMS_ATTRIBUTE_APPLYDECAY = "applyDecay";
    static final String RMS_ATTRIBUTE_DETECTIONWINDOW = "DetectionWindow";
    static final String RMS_ATTRIBUTE_COMMHISTORYWINDOW = "commHistoryWindow";
    static final String RMS_ATTRIBUTE_INDICATORS = "Indicators";
    static final String RMS_ATTRIBUTE_RULES = "Rules";
    
    static final String RMS_ATTRIBUTE_RULE = "Rule";
    static final String RMS_ATTRIBUTE_RISK_MODELS = "risk_models";
    
    
    
    static final String RMS_ATTRIBUTE_LHS = "LHS";
    static final String RMS_ATTRIBUTE_RHS = "RHS";
    static final String RMS_ATTRIBUTE_OPERATOR = "Operator";
    
    static final String RMS_ATTRIBUTE_ECOMM_EVIDENCE_REQUIRED = "eCommEvidenceRequired";
    static final String RMS_ATTRIBUTE_ISMANDATORY = "mandatory";
    static final String  RMS_ATTRIBUTE_ALERTPEREVIDENCE = "GenerateAlertForEachEvidence";
         
		
    //category
    static final String CATEGORY_TRADE = "trade";
    static final String CATEGORY_COMM = "comm";
    static final String CATEGORY_INVOLVED_PARTY = "involved party risk";

    
    
}
