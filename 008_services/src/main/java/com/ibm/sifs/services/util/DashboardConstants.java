/*
 * Collects the JSON key names and fixed text values that the services layer uses to read and build
 * payloads for alerts, parties, communications, evidence, trades, notes and case-manager review.
 * The class holds no state or logic, only public static final values, and the private constructor
 * stops it from being instantiated. Several names share one value: ALERT_START_DATE and START_DATE
 * are both "startdate", so either name reads or writes the same field. JSON keys are
 * case-sensitive, and these mix lower-case, camelCase, underscores and hyphens, so each value must
 * match the payload exactly. SIFSCaseManagerUtil reads alert, alertid, source, involvedparties,
 * partyid, evidences and commid through these names, and writes sourcedescription, email and phone
 * through them.
 */
package com.ibm.sifs.services.util;

public class DashboardConstants {
	
	private DashboardConstants(){
	}
	
    /**
     * Alert keys. The epoch-time forms (startdateepochtime, enddateepochtime) and the date forms
     * (startdate, enddate) are separate keys.
     */
    public static final String RISK_INDICATOR_ID = "riskindicatorid";
    public static final String ENTITY_REFERENCE_ID= "entityreferenceid";
    public static final String ALERT_START_EPOCH_TIME = "startdateepochtime";
    public static final String ALERT_END_EPOCH_TIME = "enddateepochtime";
    /**
     * These carry the same strings as START_DATE and END_DATE below, so both pairs address the
     * same fields.
     */
    public static final String ALERT_START_DATE = "startdate";
    public static final String ALERT_END_DATE = "enddate";
    public static final String ALERT_SCORE = "alertscore";
    /**
     * SIFSCaseManagerUtil requires this lower-case alertid to convert to a long. ALERTID further
     * down is the camelCase alertId, which is a different key.
     */
    public static final String ALERT_ID = "alertid";
    public static final String ALERT_URL = "alerturl";
    /**
     * ALERT_TYPE, EVIDENCE_TYPE, TRADE_EVIDENCE_TYPE and the generic TYPE all resolve to the
     * single key type.
     */
    public static final String ALERT_TYPE = "type";
    public static final String ALERT_STATUS = "status";
    public static final String ASSET_CLASS = "assetclass";
    /**
     * The key is just assigned. ASSIGNED_TO_PARTY_ID (assignedtoid) and ASSIGNED_TO_EMPLOYEE_ID
     * (assignedtoemployeeid) are separate keys.
     */
    public static final String ASSIGNED_TO_PARTY = "assigned";
    public static final String ALL_ALERTS = "alerts";
    /**
     * SIFSCaseManagerUtil finds the incoming alert object under this key, and also wraps the
     * enriched alert it returns under it.
     */
    public static final String ALERT = "alert";
    public static final String SYMBOL_DETAILS = "symboldetails";
    public static final String NODE_ID = "nodeid";
    public static final String VALUES = "values";
    public static final String ALERT_ACTION_STATUS = "alertactionstatus";
    public static final String ALERT_ACTION_COMMENTS = "alertactioncomments";
    public static final String ALERT_ACTION_TIMESTAMP = "alertactiontimestamp";

    /**
     * modelid differs from RISK_MODEL_LOOKUP_CODE at the end of the class, whose value is the
     * camelCase riskModelLookupCode.
     */
    public static final String RISK_MODEL_ID = "modelid";
    public static final String START_DATE = "startdate";
    public static final String END_DATE = "enddate";
    public static final String NETWORK = "network";
    public static final String EVIDENCE = "evidence";
    public static final String REASONING = "reasoning";
    public static final String PARTY = "party";
    /**
     * In each involved-party object this key must hold a value convertible to long.
     * PARTY_PROFILE_URL and TRADE_URL_QUERY_STRING use the same name partyid as a query parameter.
     */
    public static final String PARTY_ID = "partyid";
    public static final String FIRST_NAME= "firstname";
    public static final String LAST_NAME= "lastname";
    public static final String PARTY_NAME = "partyname";
    public static final String PARTY_DIVISION = "partydivision";
    public static final String PARTY_CONTACT_POINT = "partycontactpoint";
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
    /**
     * PARTY_PHONE and SUPERVISOR_PHONE are both phone, and PARTY_EMAIL and SUPERVISOR_EMAIL are
     * both email. Only the enclosing object tells them apart. SIFSCaseManagerUtil writes party
     * contact details under the party versions.
     */
    public static final String PARTY_PHONE = "phone";
    public static final String PARTY_EMAIL = "email";
    public static final String PARTY_TIME_IN_ROLE = "timeinrole";
    public static final String SUPERVISOR = "supervisor";
    public static final String NAME = "name";
    public static final String SUPERVISOR_PHONE = "phone";
    public static final String SUPERVISOR_EMAIL = "email";
    /**
     * count is a generic key name, although the constant is named for the alert summary.
     */
    public static final String PARTY_ALERT_SUMMARY = "alertsummary";
    public static final String PARTY_ALERT_HISTORY = "alerthistory";
    public static final String PARTY_ALERT_COUNT = "count";
    /**
     * Same value as BEHAVIOR_PROFILE below. It is also the top-level key inside
     * EMPTY_BEHAVIOR_JSON.
     */
    public static final String PARTY_BEHAVIOR_PROFILE = "behaviorprofile";
    public static final String PARTIES = "parties";
    /**
     * SIFSCaseManagerUtil walks the involvedparties array to add each party's email and phone.
     * INVOLVED_PARTY is the singular key.
     */
    public static final String INVOLVED_PARTIES = "involvedparties";
    public static final String INVOLVED_PARTY = "involvedparty";
    public static final String EVIDENCE_ID = "evidenceid";
    public static final String EVIDENCE_TYPE = "type";
    public static final String DESCRIPTION = "description";
    public static final String RISK_SCORE = "riskscore";
    public static final String WEIGHTAGE = "weightage";
    
    /**
     * ALERT_EVIDENCES and EVIDENCES are both evidences. That array's entries may carry commid for
     * communication lookups.
     */
    public static final String ALERT_EVIDENCES = "evidences";
    /**
     * These communication keys are camelCase except subject, tags, languages and languagesegments.
     * COMMUNICATION_SUBJECT and COMMUNICATION_TAGS equal SUBJECT and TAGS.
     */
    public static final String COMMUNICATION_DETAILS = "communicationDetails";
    public static final String COMMUNICATION_ID  = "communicationId";
    public static final String COMMUNICATION_TYPE  = "communicationType";
    public static final String COMMUNICATION_SUBJECT = "subject";
    public static final String COMMUNICATION_TAGS = "tags";
    public static final String COMMUNICATION_LANGUAGES  = "languages";
    public static final String COMMUNICATION_LANGUAGE_SEGMENTS  = "languagesegments";
    public static final String INITIATOR  = "initiator";
    public static final String PARTICIPANTS  = "participants";
    
    public static final String ENTITY_ID = "entityid";
    public static final String ENTITY_NAME = "entityname";
    public static final String ENTITY_TYPE = "entitytype";
    
    /**
     * The relation endpoints here are sourceid and targetid. SOURCE_ENTITY_ID and TARGET_ENTITY_ID
     * below are source and target, and source is also ALERT_SOURCE's value.
     */
    public static final String ENTITY_RELATION_ID = "relationid";
    public static final String SOURCE_ID = "sourceid";
    public static final String TARGET_ID = "targetid";
    public static final String ENTITY_RELATION_TYPE = "relationtype";
    
    public static final String MENTIONED = "mentioned";
    
    /**
     * Note keys. author, authorid (NOTE_CREATED_BY_ID) and authorname (NOTE_AUTHOR_NAME) are three
     * distinct keys. ATTACHMENT and NOTE_ATTACHMENT share attachment.
     */
    public static final String ALL_NOTES = "notes";
    public static final String NOTE_ID = "noteid";
    public static final String NOTE_CREATED_BY = "author";
    public static final String NOTE_CONTENT = "content";
    public static final String ATTACHMENT = "attachment";
    public static final String NOTE_REFERENCE = "reference";
    
    public static final String POSITION = "position";
    public static final String BUSINESS_UNIT = "businessunit";
    
    public static final String EVENTS = "events";
    public static final String EVENT_ID = "eventid";
    public static final String EVENT_NAME = "eventname";
    public static final String EVENT_DESCRIPTION = "eventdescription";
    public static final String EVENT_DATE = "eventdate";
    public static final String CONNECTED_PARTIES = "connectedparties";
    
    public static final String TRADER_URL = "traderurl";
    
    /**
     * The value is the plural commanomalies, and EMPTY_ANOMALY_JSON uses it as its top-level key.
     */
    public static final String COMMANOMALY = "commanomalies";
    public static final String ANOMALIES = "anomalies";
    public static final String SCORE = "score";
    /**
     * Upper-case KPI and mixed-case KPIName, unlike most of the lower-case keys here.
     */
    public static final String KPI = "KPI";
    public static final String KPI_NAME = "KPIName";
    
    public static final String BEHAVIOR_PROFILE = "behaviorprofile";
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
    /**
     * Text values, not key names.
     */
    public static final String NEGATIVE_SENTIMENT_TYPE= "negative";
    public static final String POSITIVE_SENTIMENT_TYPE= "positive";
    
    public static final String EVIDENCES = "evidences";
    /**
     * An evidence entry without commid is left unenriched by SIFSCaseManagerUtil. With commid, it
     * is matched to a communication mapping.
     */
    public static final String CHANNELID = "channelid";
    public static final String COMMID = "commid";
    public static final String SUBJECT = "subject";
    public static final String COMMURL = "commurl";
    public static final String KEYWORDS = "keywords";
    
    /**
     * camelCase keys, whereas the quote-sample keys further down use the qs prefix in lower case.
     */
    public static final String BID_PRICE = "bidPrice";
    public static final String OFFER_PRICE = "offerPrice";
    /**
     * Same string as TRADE_EVIDENCE_ID.
     */
    public static final String ID = "id";
    
    /**
     * The word true as a string, not a Boolean. It is a different convention from BOOLEAN_YES.
     */
    public static final String TRUE = "true";
    
    public static final String PRICE = "price";
    public static final String ORDER_QUANTITY = "orderQuantity";
    public static final String SIDE = "side";
    public static final String TRADER_ID = "traderid";
    public static final String ORDER_TYPE = "orderType";
    /**
     * quote_sample, trade_sample, trade_summary, pump_dump_stages and top_traders use underscores,
     * so they must be written with them.
     */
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
    
    public static final String HEALTH_CHECK_SERVER_URI = "healthcheckserveruri";
    /**
     * A String.format pattern that takes an integer type, a string and an integer type, in that
     * order. For example, formatting 7, "d" and 3 gives ?partyid=7&date=d&numDays=3. A non-integer
     * value for either %d throws IllegalFormatConversionException.
     */
    public static final String TRADE_URL_QUERY_STRING = "?partyid=%d&date=%s&numDays=%d";
    
    /**
     * Flags stored as the strings 1 and 0, not as booleans.
     */
    public static final String BOOLEAN_YES = "1";
    public static final String BOOLEAN_NO = "0";
    
    public static final String NOTE = "note";
    public static final String NOTE_CREATED_BY_ID = "authorid";
    public static final String ASSIGNED_TO_PARTY_ID = "assignedtoid";
    public static final String ALERT_SOURCE_ID = "alertsourceid";
    public static final String NOTE_ATTACHMENT = "attachment";
    public static final String NOTE_TITLE = "notetitle";
    public static final String SOURCE_ENTITY_ID = "source";
    public static final String TARGET_ENTITY_ID = "target";
    /**
     * Empty response bodies whose top-level keys match PARTY_PROFILE, PARTIES, BEHAVIOR_PROFILE,
     * COMMANOMALY and PARTY. Only the first holds an empty object; the other four hold empty
     * arrays.
     */
    public static final String EMPTY_PARTY_JSON="{\"partyprofile\":{}}";
    public static final String EMPTY_PARTIES_JSON="{\"parties\":[]}";
    public static final String EMPTY_BEHAVIOR_JSON="{\"behaviorprofile\": []}";
    public static final String EMPTY_ANOMALY_JSON="{\"commanomalies\": []}";
    public static final String EMPTY_SUMMARY_JSON="{\"party\": []}";
    
    /**
     * A capitalized status value, so comparisons with lower-case text will not match.
     */
    public static final String ALERT_NEW= "New";
    /**
     * SIFSCaseManagerUtil reads this with getString, so an alert without source fails there with
     * JSONException.
     */
    public static final String ALERT_SOURCE = "source";
    
    /**
     * Type values contain spaces and are lower-case. Matching must use the exact text.
     */
    public static final String DB_PND_TYPE="pump and dump";
    public static final String DB_SPOOFING_TYPE="spoofing";
    public static final String ALERT_ERROR_MESSAGE="Error Creating Alert";
    
    public static final String PROFIT = "profit";
    public static final String RISK_INDICATORS = "riskindicators";
    public static final String TICKERS = "tickers";
    /**
     * These are upper-case strings. PARTICIPANT here differs from the lower-case participant kept
     * privately in SIFSCaseManagerUtil.
     */
    public static final String PARTICIPANT = "PARTICIPANT";
    public static final String UPDATE_FLAG = "UPDATE_RI_SCORES";
    public static final String RISK_INDICATOR_CODE = "RISK_INDICATOR_CODE";
    public static final String ALL_ALERT_TYPES = "alerttypes";
    
    /**
     * Trade evidence keys. TRADER_EVIDENCE_DATETIME, SAMPLE_TRADE_DATE_TIME and DATE_TIME all
     * share datetime.
     */
    public static final String TRADE_EVIDENCE_ID = "id";
    public static final String TRADE_EVIDENCE_TYPE = "type";
    public static final String TRADE_EVIDENCE_TICKER = "ticker";
    public static final String TRADER_EVIDENCE_DATETIME = "datetime";
    public static final String TRADE_EVIDENCE_TRADER_ID = "traderid";
    public static final String TRADE_VOLUME = "tradevolume";
    public static final String TRADE_PRICE = "tradeprice";
    /**
     * cpname differs from COUNTERPARTY_NAME, whose value is counterPartyName, despite the similar
     * constant names.
     */
    public static final String COUNTER_PARTY_NAME = "cpname";
    
    /**
     * buyccy and sellccy here are lower-case. BUY_CCY and SELL_CCY below are buyCCY and sellCCY,
     * which are different keys.
     */
    public static final String BUY_VOLUME = "buyvolume";
    public static final String BUY_PRICE = "buyprice";
    public static final String BUYCCY = "buyccy";
    public static final String SELL_VOLUME = "sellvolume";
    public static final String SELL_PRICE = "sellprice";
    public static final String SELLCCY = "sellccy";
    
    /**
     * Keys with the ts and qs prefixes keep those prefixes in their lower-case values.
     */
    public static final String TS_DATE = "tsdate";
    public static final String TS_TIME = "tstime";
    public static final String TS_QUANTITY = "tsquantity";
    public static final String TS_PRICE = "tsprice";
    public static final String TS_TRADER_ID = "tstraderid";
    public static final String TS_TICKER = "tsticker";
    
    public static final String QS_DATE = "qsdate";
    public static final String QS_TIME = "qstime";
    public static final String QS_BID_SIZE = "qsbidsize";
    public static final String QS_BID_PRICE = "qsbidprice";
    public static final String QS_TRADER_ID = "qstraderid";
    public static final String QS_OFFER_PRICE = "qsofferprice";
    public static final String QS_OFFER_SIZE = "qsoffersize";
    public static final String QS_TICKER = "qsticker";
    
    public static final String QUOTE_EVIDENCE = "quoteevidence";
    public static final String TRADE_SAMPLE_EVIDENCE = "tradesample";
    public static final String TRADE_EVIDENCE = "tradeevidence";
    
    public static final String TRADER_NAME = "traderName";
    public static final String CONTACT_NUMBER = "contactNumber";
    public static final String DESK = "desk";
    public static final String TRADER_DETAILS = "traderDetails";
    
    public static final String ALERT_TIME = "alertTime";
    public static final String ASSET_TICKER = "assetTicker";
    public static final String ALERT_DETAILS = "alertDetails";
    public static final String ALERT_DESCRIPTION = "alertDesc";
    public static final String ALERT_OUTCOME = "alertOutcome";
    public static final String TRADE_ALERT_TYPE = "alertType";
    
    public static final String TRADER_HISTORY = "traderHistory";
    public static final String TRADER_PARTY_PROFILE = "traderProfile";
    
    /**
     * The constant is named for an id, but its key is transactionNumber.
     */
    public static final String TRANSACTION_ID = "transactionNumber";
    public static final String LINKED_ORDER_NUMBER = "linkedOrderNumber";
    public static final String TRADE_DATE = "tradeDate";
    public static final String VALUE_DATE = "valueDate";
    public static final String PRODUCT_TYPE = "productType";
    public static final String DEALER_CODE = "dealerCode";
    /**
     * Note the capital F in portFolioCode.
     */
    public static final String PORTFOLIO_CODE = "portFolioCode";
    public static final String COUNTER_PARTY_CODE = "counterPartyCode";
    public static final String COUNTERPARTY_NAME = "counterPartyName";
    public static final String COUNTER_PARTY_LOCATION = "counterPartyLocation";
    public static final String CHANNEL_CODE = "channelCode";
    public static final String BROKER_CODE = "brokerCode";
    public static final String BUY_CCY = "buyCCY";
    public static final String SELL_CCY = "sellCCY";
    public static final String DEAL_RATE = "dealRate";
    public static final String BUY_CCY_AMOUNT = "buyCCYAmount";
    public static final String SELL_CCY_AMOUNT = "sellCCYAmount";
    public static final String TRANSACTION_STATUS = "transactionStatus";
    
    /**
     * The camelCase traderId differs from TRADER_ID's traderid.
     */
    public static final String TRADERID = "traderId";
    public static final String SYMBOL = "symbol";
    public static final String TRANSACTION_DETAIL = "transactionDetails";
    public static final String ALERTID = "alertId";
    

    public static final String COMMENT = "_comment";
    public static final String RISK_EVIDENCE_TYPE = "evidenceType";
    public static final String SAMPLE_TRADE_DATE_TIME = "datetime";
    public static final String BUY_VALUE = "buyvalue";
    public static final String SELL_VALUE = "sellvalue";
    public static final String TRADE = "trades";
    public static final String SAMPLES = "samples";
    /**
     * meta-data and marketdata-price contain hyphens.
     */
    public static final String META_DATA = "meta-data";
    public static final String DATE_TIME = "datetime";
    public static final String MID_POINT = "midpoint";
    public static final String MARKET_DATA = "marketdata";
    public static final String MARKET_DATA_PRICE = "marketdata-price";
    /**
     * A relative path ending in the partyid query key, so the id is appended directly. Appending
     * 42 ends it with ?partyid=42.
     */
    public static final String PARTY_PROFILE_URL = "/surveillance/involvedemployees/index.html?partyid=";
    public static final String COMMUNICATION = "communication";
    public static final String COMM_DATE_TIME = "commstarttime";
    public static final String COMM_TYPE = "commtype";
    /**
     * SIFSCaseManagerUtil writes a communication's reference id under the literal referenceid,
     * which is not this key.
     */
    public static final String REFERENCE_ID = "sourcereferenceid";
    public static final String ENTITIES = "entities";
    public static final String PEOPLE = "people";
    public static final String MENTIONS = "mentions";
    public static final String PARTICIPANT_NAMES = "commparticipantsname";
    public static final String PARTICIPANTS_ID = "commparticipantsid";
    public static final String COMMINITIATOR_NAME = "comminitiatorname";
    public static final String COMMINITIATOR_ID = "comminitiatorid";
    public static final String FEATURES = "features";
    public static final String ENTITY_FEATURE = "entityFeature";
    public static final String VALUE = "value";
    
    //Case Manager
    public static final String REVIEW_LOCK_CREATED = "review_lock_created";
    /**
     * Event names and review fields used in the case-manager section.
     */
    public static final String REVIEW_LOCK_UPDATED = "review_lock_updated";
    public static final String ANNOTATION_CREATED = "annotation_created";
    public static final String ANNOTATION_REMOVED = "annotation_removed";
    public static final String REVIEWER_ID= "reviewerid";
    public static final String REVIEW_STATUS= "reviewstatus";
    public static final String ENTITY_JSON="entityjson";
    public static final String ENTITY_ANNOTATIONS="annotations";
    public static final String LAST_UPDATED_TIMESTAMP="lastupdatedtimestamp";
    public static final String ENTITY_ANNOTATIONS_KEY_ENTITY_TYPE_ID="entitytypeid";
    public static final String ENTITY_ANNOTATIONS_KEY_ENTITY_TEXT="entitytext";
    public static final String ENTITY_ANNOTATIONS_KEY_ENTITY_COLOR_CODE="entitycolorcode";
    /**
     * These are boxed Long values. Compare them with equals or unbox them rather than relying on
     * reference equality.
     */
    public static final Long COMMUNICATION_REVIEW_STATUS_LOCKED = 0L;
    public static final Long COMMUNICATION_REVIEW_STATUS_UNLOCKED = 1L;
    public static final String RISK_INDICATOR_NAME= "risk_indicator_name";
    public static final String RISK_INDICATOR_LOOKUP_CODE= "risk_lookup_code";
    public static final String ALERT_SOURCE_DESCRIPTION = "sourcedescription";
    /**
     * Display-style values with capitals, spaces and a hyphen. They must be matched exactly.
     */
    public static final String OFFMARKET = "Off-Market";
    public static final String TRADE_TICKER = "ticker";
    public static final String TRANSACTION_TYPE = "transactiontype";
    public static final String DATE = "date";
    /**
     * lexicon_ss uses an underscore, unlike the neighbouring keys.
     */
    public static final String LEXICONS = "lexicon_ss";
    public static final String NOTE_AUTHOR_NAME = "authorname";
    public static final String FRONTORDER = "Front Order";
    public static final String BULKORDER = "Bulk Orders";
    /**
     * An int count of seconds. 120 seconds is two minutes, or 120000 milliseconds.
     */
    public static final int TradeChartBorderSeconds=120;
    public static final String TAGS = "tags";
    public static final String PARTY_STATUS = "partystatus";
    /**
     * The value expected under PARTY_STATUS for an active party.
     */
    public static final String PARTY_STATUS_ACTIVE = "active";
    public static final String ASSIGNED_TO_EMPLOYEE_ID = "assignedtoemployeeid";
    public static final String HAS_TRADE_EVIDENCES = "hastradeevidences";
    public static final String RISK_MODEL_LOOKUP_CODE="riskModelLookupCode";
}
