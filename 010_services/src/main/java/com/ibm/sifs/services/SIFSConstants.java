/*
 * Shared constants for the services: date and time patterns, a pattern of permitted characters,
 * JSON key names, fixed status and type values, configuration setting names, a query-string
 * template and canned empty JSON bodies. Everything is a public static final member of a class
 * that cannot be created, so callers refer to it as SIFSConstants.NAME. Several constants hold the
 * same string, so they are interchangeable wherever they end up as keys on one JSON object.
 */
package com.ibm.sifs.services;

import java.util.regex.Pattern;

/**
 * A class that only holds values; the private constructor at its end stops anyone from creating an
 * instance.
 */
public class SIFSConstants {

    /**
     * Patterns in the letter syntax used by SimpleDateFormat and DateTimeFormatter: MM is the
     * two-digit month, dd the day, yyyy a four-digit year, and HH is the hour on a 24-hour clock.
     */
    public static final String DATE_FORMAT = "MM/dd/yyyy";
    public static final String TIME_FORMAT = "HH:mm:ss";
    /**
     * Concatenation gives "MM/dd/yyyy HH:mm:ss", so parsing with this pattern needs a single space
     * between the date and the time.
     */
    public static final String TIMESTAMP_FORMAT = DATE_FORMAT + " " + TIME_FORMAT;
/**
 * This regular expression does not include the double-quote character.
 */
    public static final Pattern REGEX_PATTERN = Pattern.compile("[-a-zA-Z0-9_|#&@.,:*!$= ]+");

/**
 * Commonly used String constants
 */
    public static final String EMPTY_STRING = "";
    /**
     * Generic key names that appear in many JSON bodies; the values are lower case, and JSON key
     * lookup is case-sensitive.
     */
    public static final String FORWARD_SLASH = "/";
    public static final String DATE = "date";
    public static final String TIME = "time";
    public static final String TIMESTAMP = "timestamp";
    public static final String TICKER = "ticker";

    /**
     * Keys for the status and message fields of a response; SUCCESS_MESSAGE is the text for the
     * success case.
     */
    public static final String RESPONSE_STATUS = "status";
    public static final String RESPONSE_MESSAGE = "message";
    public static final String SUCCESS_MESSAGE = "Success";

/**
 * Alert related constants
 */
    public static final String ALERT_START_DATE = "startdate";
    /**
     * ALERT_START_DATE and ALERT_END_DATE hold the same strings as START_DATE and END_DATE further
     * down, so either pair reads and writes the same field.
     */
    public static final String ALERT_END_DATE = "enddate";
    public static final String ALERT_SCORE = "alertscore";
    public static final String ALERT_ID = "alertid";
    public static final String ALERT_TYPE = "type";
    /**
     * ALERT_STATUS shares "status" with RESPONSE_STATUS, and ALERT_TYPE shares "type" with
     * EVIDENCE_TYPE and TYPE, so using both members of a pair on one JSONObject means the second
     * put replaces the first.
     */
    public static final String ALERT_STATUS = "status";
    public static final String ASSET_CLASS = "assetclass";
    public static final String ASSIGNED_TO_PARTY = "assigned";
    public static final String ALL_ALERTS = "alerts";
    public static final String ALERT = "alert";
    public static final String SYMBOL_DETAILS = "symboldetails";

    public static final String NODE_ID = "nodeid";
    public static final String VALUES = "values";

    public static final String RISK_MODEL_ID = "modelid";
    public static final String START_DATE = "startdate";
    public static final String END_DATE = "enddate";

    public static final String NETWORK = "network";


    public static final String EVIDENCE = "evidence";
    public static final String REASONING = "reasoning";
    /** PARTY related constants */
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
    public static final String STATE = "state";
    public static final String STATE_CODE = "statecode";
    public static final String CITY = "city";
    public static final String POSTAL_CODE = "postalcode";
    public static final String LOCATION = "location";
    public static final String PARTY_PHONE = "phone";
    public static final String PARTY_EMAIL = "email";

    public static final String SUPERVISOR = "supervisor";
    public static final String NAME = "name";
    /**
     * The supervisor phone and email keys equal PARTY_PHONE and PARTY_EMAIL; the two sets are told
     * apart only by sitting under different parent objects, such as the one keyed by SUPERVISOR.
     */
    public static final String SUPERVISOR_PHONE = "phone";
    public static final String SUPERVISOR_EMAIL = "email";
    public static final String PARTY_ALERT_SUMMARY = "alertsummary";
    public static final String PARTY_ALERT_HISTORY = "alerthistory";
    public static final String PARTY_ALERT_COUNT = "count";
    /**
     * The same string as BEHAVIOR_PROFILE, which EMPTY_BEHAVIOR_JSON also uses as its top-level
     * key.
     */
    public static final String PARTY_BEHAVIOR_PROFILE = "behaviorprofile";
    public static final String PARTIES = "parties";
    public static final String INVOLVED_PARTIES = "involvedparties";
    public static final String INVOLVED_PARTY = "involvedparty";

    /** EVIDENCE related constants */
    public static final String EVIDENCE_ID = "evidenceid";
    public static final String EVIDENCE_TYPE = "type";
    public static final String DESCRIPTION = "description";
    public static final String RISK_SCORE = "riskscore";
    public static final String WEIGHTAGE = "weightage";
    /**
     * The same string as EVIDENCES, so alert and behavior-profile bodies use one key for their
     * evidence lists.
     */
    public static final String ALERT_EVIDENCES = "evidences";

    /** COMMUNICATION related constants */
    public static final String COMMUNICATION_DETAILS = "communicationDetails";
    /**
     * The communication keys use camelCase, unlike most of the keys here, so they must be matched
     * exactly as written.
     */
    public static final String COMMUNICATION_ID = "communicationId";
    public static final String COMMUNICATION_TYPE = "communicationType";
    public static final String COMMUNICATION_SUBJECT = "subject";
    public static final String COMMUNICATION_TAGS = "tage";
    public static final String INITIATOR = "initiator";
    public static final String PARTICIPANTS = "participants";

/** ENTITY related constants */
    public static final String ENTITY_ID = "entityid";
    public static final String ENTITY_NAME = "entityname";

/** ENTITY related constants */


    public static final String ENTITY_TYPE = "entitytype";

/** ENTITY RELATION related constants */
    public static final String ENTITY_RELATION_ID = "relationid";
    public static final String SOURCE_ID = "sourceid";
    public static final String TARGET_ID = "targetid";
    public static final String ENTITY_RELATION_TYPE = "relationtype";

    /**
     *  ALERT NOTE
     */

    public static final String ALL_NOTES = "notes";
    public static final String NOTE_ID = "noteid";
    /**
     * Notes store their creator under "author" and the creator's id under NOTE_CREATED_BY_ID,
     * which is "authorid".
     */
    public static final String NOTE_CREATED_BY = "author";
    public static final String NOTE_CONTENT = "content";
    public static final String ATTACHMENT = "attachment";
    public static final String POSITION = "position";
    public static final String BUSINESS_UNIT = "businessunit";
    public static final String EVENTS = "events";
    public static final String EVENT_ID = "eventid";
    public static final String EVENT_NAME = "eventname";
    public static final String EVENT_DESCRIPTION = "eventdescription";
    public static final String EVENT_DATE = "eventdate";

    public static final String CONNECTED_PARTIES = "connectedparties";

    public static final String TRADER_URL = "traderurl";

    public static final String COMMANOMALY = "commanomalies";
    public static final String ANOMALIES = "anomalies";
    public static final String SCORE = "score";

    /**
     * Upper-case key names; they do not match a lower-case "kpi".
     */
    public static final String KPI = "KPI";
    public static final String KPI_NAME = "KPIName";

    public static final String BEHAVIOR_PROFILE= "behaviorprofile";
    public static final String TOTAL_COMMUNICATIONS = "totalcommunications";
    public static final String EMOTIONS = "emotions";
    public static final String ANGER = "anger";
    public static final String DISGUST = "disgust";
    public static final String FEAR = "fear";
    public static final String JOY = "joy";
    public static final String SADNESS = "sadness";
    public static final String SENTIMENT = "sentiment";
    public static final String CONCEPTS = "concepts";
    public static final String TYPE = "type";
    public static final String NEGATIVE_SENTIMENT_TYPE = "negative";
    public static final String POSITIVE_SENTIMENT_TYPE = "positive";
    public static final String EVIDENCES = "evidences";
    public static final String CHANNELID = "channelid";
    public static final String COMMID = "commid";
    public static final String SUBJECT = "subject";
    public static final String COMMURL = "commurl";

    /**
     * Emotion codes are held as strings, so they are compared with equals against string values
     * rather than as numbers.
     */
    public static final String DB_ANGER_CODE = "1";
    public static final String DB_SADNESS_CODE = "2";

    public static final String ANGER_EVIDENCE = "angerevidence";
    public static final String SADNESS_EVIDENCE = "sadnessevidence";
    public static final String KEYWORDS = "keywords";
    /**
     * Order and quote keys use camelCase, while the sample and summary keys below use snake_case;
     * each has to be spelled exactly as it appears in the JSON.
     */
    public static final String BID_PRICE = "bidPrice";
    public static final String OFFER_PRICE = "offerPrice";
    public static final String ID = "id";
    public static final String TRUE = "true";
    public static final String PRICE = "price";
    public static final String ORDER_QUANTITY = "orderQuantity";
    public static final String SIDE = "side";
    public static final String TRADER_ID = "traderid";
    public static final String ORDER_TYPE = "orderType";
    public static final String QUOTE_SAMPLE = "quote_sample";
    public static final String ORDERS = "orders";
    public static final String VOLUME = "volume";
    public static final String TRADE_SAMPLE = "trade_sample";
    public static final String EXECUTIONS = "executions";
    public static final String OPEN = "open";
    public static final String CLOSE = "close";
    public static final String HIGH = "high";
    public static final String LOW = "low";
    public static final String TRADE_SUMMARY = "trade_summary";
    public static final String STAGE = "stage";
    public static final String PROPENSITY = "propensity";
    public static final String PUMP_DUMP_STAGE = "pump_dump_stages";
    public static final String TOP_TRADERS = "top_traders";
    public static final String TRADERS = "traders";
    public static final String PARTY_PROFILE = "partyprofile";
    public static final String RECRUIT_VICTIMS = "recruitvictims";
    public static final String RECRUIT_CONSPIRATORS = "recruitconspirators";

    /**
     * The KEY_ constants are upper-case setting names, distinct from the lower-case JSON keys;
     * they hold names, not the values of those settings.
     */
    public static final String KEY_SERVER_TRUSTSTORE = "SERVER_TRUSTSTORE";
    public static final String KEY_SERVER_TRUSTSTORE_PWD = "SERVER_TRUSTSTORE_PWD";
    public static final String KEY_DB_JNDI_NAME = "DB_JNDI_NAME";
    public static final String KEY_TRADE_URL = "TRADE_URL";
    public static final String KEY_COMMUNICATION_URL = "COMMUNICATION_URL";

    /**
     * A String.format template. For example, String.format(TRADE_URL_QUERY_STRING, 10002L, "d", 5)
     * yields "?partyid=10002&date=d&numDays=5"; an argument for %d that is not an integral type
     * throws IllegalFormatConversionException.
     */
    public static final String TRADE_URL_QUERY_STRING = "?partyid=%d&date=%s&numDays=%d";

    public static final String KEY_PARTY_IMAGE_LOCATION = "PARTY_IMAGE_LOCATION";
    public static final String KEY_PARTY_IMAGE_EXTENSION = "PARTY_IMAGE_EXTENSION";
    /**
     * Yes and no flags stored as the strings "1" and "0", not as booleans.
     */
    public static final String BOOLEAN_YES = "1";
    public static final String BOOLEAN_NO = "0";
    public static final String NOTE = "note";
    public static final String ALERT_TYPE_ID = "alerttypeid";
    public static final String NOTE_CREATED_BY_ID = "authorid";
    public static final String ASSIGNED_TO_PARTY_ID = "assignedtoid";
    public static final String ALERT_SOURCE_ID = "alertsourceid";
    public static final String NOTE_ATTACHMENT = "attachment";
    public static final String SOURCE_ENTITY_ID = "source";
    public static final String TARGET_ENTITY_ID = "target";

    /**
     * Canned bodies for empty results; each top-level key matches a constant (PARTY_PROFILE,
     * PARTIES, BEHAVIOR_PROFILE, COMMANOMALY, PARTY), so renaming one of those keys means editing
     * the matching literal here as well.
     */
    public static final String EMPTY_PARTY_JSON = "{\"partyprofile\":{}}";
    public static final String EMPTY_PARTIES_JSON = "{\"parties\":[]}";
    public static final String EMPTY_BEHAVIOR_JSON = "{\"behaviorprofile\": []}";
    public static final String EMPTY_ANOMALY_JSON = "{\"commanomalies\": []}";
    public static final String EMPTY_SUMMARY_JSON = "{\"party\": []}";
    /**
     * The initial alert status value; it is upper case, unlike the key names.
     */
    public static final String ALERT_NEW = "NEW";
    public static final String ALERT_SOURCE = "source";
    public static final String RISK_INDICATOR = "riskindicator";
    /**
     * Type names held exactly as these strings, including the embedded spaces, so an equals
     * comparison needs the same spelling and case.
     */
    public static final String DB_PND_TYPE="pump and dump";
    public static final String DB_SPOOFING_TYPE="spoofing";

    public static final String ALERT_ERROR_MESSAGE="Error Creating Alert";
    public static final String PROFIT="profit";
    public static final String RISK_INDICATORS="riskindicators";
    public static final String TICKERS="tickers";
    /**
     * An upper-case flag name in the same style as the KEY_ setting names.
     */
    public static final String UPDATE_FLAG="UPDATE_RI_SCORES";
    /**
     * Private, so the class can't be instantiated from outside.
     */
    private SIFSConstants() {
    }

}
