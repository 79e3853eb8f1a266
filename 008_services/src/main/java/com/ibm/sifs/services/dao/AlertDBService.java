/*
 * Reads and writes surveillance alert data in a relational database through JDBC, and fetches
 * every SQL text by key from DashboardQueryManager. Most read methods open their own connection
 * from SIDB2Connection with try-with-resources. They map result columns by position into Alert,
 * Party, Evidence, Network and other value objects, folding repeated rows for one alert or one
 * entity pair into a single object. The write methods createAlert, createRiskEvidences and
 * updateAlertScore instead take the caller's Connection, turn off auto-commit, and run several
 * inserts and updates as one transaction that their catch blocks roll back. updateAlertScore calls
 * createRiskEvidences on the same connection, so new evidences commit or roll back together with
 * the alert update.
 */
package com.ibm.sifs.services.dao;

import com.ibm.sifs.services.common.util.SIDB2Connection;
import com.ibm.sifs.services.common.util.SIDBUtil;
import com.ibm.sifs.services.common.util.SIException;
import com.ibm.sifs.services.pojo.Alert;
import com.ibm.sifs.services.pojo.AlertRiskIndicator;
import com.ibm.sifs.services.pojo.Communication;
import com.ibm.sifs.services.pojo.CommunicationEntity;
import com.ibm.sifs.services.pojo.Evidence;
import com.ibm.sifs.services.pojo.Feature;
import com.ibm.sifs.services.pojo.Location;
import com.ibm.sifs.services.pojo.Network;
import com.ibm.sifs.services.pojo.Party;
import com.ibm.sifs.services.pojo.Ticker;
import com.ibm.sifs.services.util.DashboardQueryManager;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AlertDBService {

    /**
     * CLASS_NAME serves both as the logger name and as the source class passed to every
     * LOG.entering call, so entry traces appear under this same logger.
     */
    private static final String CLASS_NAME = AlertDBService.class.getName();
    private static final Logger LOG = Logger.getLogger(CLASS_NAME);

    /**
     * SQL Queries used in this class defined here
     */
    private static final String Q_GET_ALERT_TYPES = "Q_GET_ALERT_TYPES";
    /**
     * Each of these constants is only a lookup key for DashboardQueryManager.getQuery, which
     * returns the SQL text. The column indexes read and the parameter positions bound in each
     * method below must match that text exactly. updateAlertScore also replaces every occurrence
     * of the word evidenceIdList in the texts for the filtered evidence, alert evidence and alert
     * involved party keys with a comma-separated id list before preparing them.
     */
    private static final String Q_GET_ALL_ALERTS = "Q_GET_ALL_ALERTS";
    private static final String Q_GET_ALERT = "Q_GET_ALERT";
    private static final String Q_GET_INVOLVED_PARTIES = "Q_GET_INVOLVED_PARTIES";
    private static final String Q_GET_ALERT_RISK_EVIDENCES = "Q_GET_ALERT_RISK_EVIDENCES";
    private static final String Q_GET_ALERT_RISK_INDICATORS = "Q_GET_ALERT_RISK_INDICATORS";
    private static final String Q_GET_INVOLVED_EMPLOYEES_FOR_ALERT = "Q_GET_INVOLVED_EMPLOYEES_FOR_ALERT";
    private static final String Q_GET_EVIDENCE_DETAILS = "Q_GET_EVIDENCE_DETAILS";
    private static final String Q_GET_EVIDENCE_MENTIONED = "Q_GET_EVIDENCE_MENTIONED";
    private static final String Q_GET_NETWORK_DETAILS = "Q_GET_NETWORK_DETAILS";
    private static final String Q_GET_FEATURE_TAGS = "Q_GET_FEATURE_TAGS";
    private static final String Q_GET_IS_PARTY_ACTIVE = "Q_GET_IS_PARTY_ACTIVE";
    private static final String Q_CREATE_ALERT = "Q_CREATE_ALERT";
    private static final String Q_SET_ALERT_STATUS = "Q_SET_ALERT_STATUS";
    private static final String Q_SET_ALERT_ACTION_STATUS = "Q_SET_ALERT_ACTION_STATUS";
    private static final String Q_CREATE_ALERT_PARTIES = "Q_CREATE_ALERT_PARTIES";
    private static final String Q_CREATE_ALERT_TICKER_REL = "Q_CREATE_ALERT_TICKER_REL";
    private static final String Q_GET_PARTY_ID = "Q_GET_PARTY_ID";
    private static final String Q_CREATE_RISK_EVIDENCE = "Q_CREATE_RISK_EVIDENCE";
    private static final String Q_CREATE_EVIDENCE_TICKER_REL = "Q_CREATE_EVIDENCE_TICKER_REL";
    private static final String Q_CREATE_RISK_PARTIES = "Q_CREATE_RISK_PARTIES";
    private static final String Q_CREATE_EVIDENCE_ALERT_REL = "Q_CREATE_EVIDENCE_ALERT_REL";
    private static final String Q_GET_ALERT_SOURCE_ID = "Q_GET_ALERT_SOURCE_ID";
    private static final String Q_GET_EVIDENCE_TYPES = "Q_GET_EVIDENCE_TYPES";
    private static final String Q_UPDATE_ALERT_SCORE = "Q_UPDATE_ALERT_SCORE";
    private static final String Q_CREATE_ALERT_RI_SCORE = "Q_CREATE_ALERT_RI_SCORE";
    private static final String Q_CREATE_PARTY_PROFIT = "Q_CREATE_PARTY_PROFIT";
    private static final String Q_CREATE_ALERT_EVIDENCES = "Q_CREATE_ALERT_EVIDENCES";
    private static final String Q_CREATE_ALERT_INVOLVED_PARTIES = "Q_CREATE_ALERT_INVOLVED_PARTIES";
    private static final String Q_UPDATE_ALERT_DATE = "Q_UPDATE_ALERT_DATE";
    private static final String Q_GET_ASSET_CLASS = "Q_GET_ASSET_CLASS";
    private static final String Q_UPDATE_ALERT_RI_SCORE = "Q_UPDATE_ALERT_RI_SCORE";
    private static final String Q_GET_FILTERED_EVIDENCES = "Q_GET_FILTERED_EVIDENCES";
    private static final String Q_GET_COMM_MAPPING_DETAILS = "Q_GET_COMM_MAPPING_DETAILS";
    private static final String Q_GET_ALERT_SOURCE = "Q_GET_ALERT_SOURCE";

    /**
     * All members are static, so the private constructor keeps the class from being instantiated.
     */
    private AlertDBService() {
    }

    /**
     * This method will return all alert types from database
     *
     * @return :String List of alert types
     * @throws SQLException
     * @throws SIException
     */
    public static List<String> getAlertTypes() throws SQLException, SIException {
        LOG.entering(CLASS_NAME, "getAlertTypes");
        // Only the first column of each row is read. An empty result yields an empty list, never
        // null, and the list keeps the order the query returns.
        List<String> alertTypesList = new ArrayList<>();
        String sql = DashboardQueryManager.getInstance().getQuery(Q_GET_ALERT_TYPES);

        try (Connection connection = SIDB2Connection.getConnection();
                PreparedStatement ps = connection.prepareStatement(sql);
                ResultSet rs = ps.executeQuery();) {

            while (rs.next()) {
                alertTypesList.add(rs.getString(1));
            }
        }

        return alertTypesList;
    }

    /**
     *
     * This method will return all alerts to populate alerts dashboard. It results
     * multiple rows for same alert_id/multiple instruments(ticker & asset
     * class) associated with a single alert.
     * So this method put two rows into one Alert object(to prevent excessive redundant of data)
     *
     * @return :List of alert objects
     * @throws SQLException
     */
    public static List<Alert> getAllAlerts() throws SQLException, ParseException, SIException {
        LOG.entering(CLASS_NAME, "getAllAlerts");
        // A LinkedHashMap keyed by alert id keeps alerts in the order their first row appears,
        // while later rows for the same id find the existing object. For example, rows (7, X), (7,
        // Y), (9, Z) produce two alerts, and alert 7 holds tickers X and Y.
        Map<Long, Alert> alertMap = new LinkedHashMap<>();
        String sql = DashboardQueryManager.getInstance().getQuery(Q_GET_ALL_ALERTS);
        try (Connection connection = SIDB2Connection.getConnection();
                PreparedStatement ps = connection.prepareStatement(sql);
                ResultSet rs = ps.executeQuery();) {
            while (rs.next()) {
                long alertId = rs.getLong(1);
                Alert alert = alertMap.get(alertId);
                // Alert-level columns are read only from the first row seen for an id; later rows
                // for that id contribute just their ticker and asset class. Assigned party is
                // always blanked to an empty string in this listing, while getAlert reads it from
                // the database.
                if (alert == null) {
                    alert = new Alert();
                    alert.setAlertId(alertId);
                    alert.setAlertType(rs.getString(2));
                    alert.setAlertStatus(rs.getString(3));
                    alert.setAssignedToParty("");
                    alert.setAlertScore(rs.getDouble(4));
                    alert.setAlertCreationTimestamp(rs.getTimestamp(5));
                    alert.setRiskModelId(rs.getLong(6));
                }

                Ticker ticker = new Ticker();
                ticker.setTicker(rs.getString(7));
                ticker.setAssetClass(rs.getString(8));

                // Every row adds one Ticker, the first row included, so an alert with n instrument
                // rows ends with n tickers, repeats included if the query repeats a ticker.
                alert.getTickerList().add(ticker);
                alertMap.put(alertId, alert);
            }
        }

        // Copies the map values into a new list in first-seen order, so callers can modify the
        // result without affecting the map.
        return new ArrayList<>(alertMap.values());
    }

    /**
     * This method is to get alert details for an alert id
     *
     * @param alertId
     * @return Alert object
     * @throws SQLException
     */
    public static Alert getAlert(long alertId) throws SQLException, SIException {
        LOG.entering(CLASS_NAME, "getAlert");
        String sql = DashboardQueryManager.getInstance().getQuery(Q_GET_ALERT);
        // Stays null when no row matches the id, so callers must check for null. The query is
        // expected to return one row per ticker attached to the alert, all sharing the same alert
        // columns.
        Alert alert = null;
        try (Connection connection = SIDB2Connection.getConnection();
                PreparedStatement ps = connection.prepareStatement(sql);) {
            ps.setLong(1, alertId);
            try (ResultSet rs = ps.executeQuery();) {
                while (rs.next()) {
                    if (alert == null) {
                        alert = new Alert();
                        alert.setAlertId(rs.getLong(1));
                        alert.setAlertType(rs.getString(2));
                        alert.setAlertStatus(rs.getString(3));
                        alert.setAssignedToPartyId(rs.getLong(4));
                        alert.setAssignedToEmployeeId(rs.getString(5));
                        alert.setAssignedToParty(rs.getString(6));
                        alert.setAlertScore(rs.getDouble(7));
                        alert.setAlertCreationTimestamp(rs.getTimestamp(8));
                        alert.setAlertStartDate(rs.getDate(9));
                        alert.setAlertEndDate(rs.getDate(10));
                        alert.setAlertActionStatus(rs.getString(11));
                        alert.setAlertActionComments(rs.getString(12));
                        alert.setAlertActionTimestamp(rs.getTimestamp(13));
                        alert.setRiskModelId(rs.getLong(14));
                    }

                    // Each row, the first one included, adds one ticker. The alert-level fields
                    // above come only from the first row.
                    Ticker ticker = new Ticker();
                    ticker.setTicker(rs.getString(15));
                    ticker.setAssetClass(rs.getString(16));

                    alert.getTickerList().add(ticker);
                }
            }
        }
        return alert;
    }

    /**
     * This method is to get involved parties for an alert id
     *
     * @param alertId
     * @return Party List
     * @throws SQLException
     * @throws SIException
     */
    public static List<Party> getInvolvedParties(long alertId) throws SQLException, SIException {
        LOG.entering(CLASS_NAME, "getInvolvedParties");
        // Each row becomes one Party, with no de-duplication. An alert with no involved parties
        // gives an empty list.
        List<Party> partyList = new ArrayList<>();
        String sql = DashboardQueryManager.getInstance().getQuery(Q_GET_INVOLVED_PARTIES);
        try (Connection connection = SIDB2Connection.getConnection();
                PreparedStatement ps = connection.prepareStatement(sql);) {
            ps.setLong(1, alertId);
            try (ResultSet rs = ps.executeQuery();) {
                while (rs.next()) {
                    Party party = new Party();
                    party.setPartyId(rs.getLong(1));
                    party.setPartyFirstName(rs.getString(2));
                    party.setPartyLastName(rs.getString(3));
                    party.setPartyStatus(rs.getString(4));

                    partyList.add(party);
                }
            }
        }

        return partyList;
    }

    /**
     * This method will return the evidences for an alert
     *
     * @param alertId
     * @return Evidence list
     * @throws SQLException
     * @throws SIException
     */
    public static List<Evidence> getAlertEvidences(long alertId) throws SQLException, SIException {
        LOG.entering(CLASS_NAME, "getAlertEvidences");
        // Each row becomes one independent Evidence, with no grouping, so an evidence the query
        // returns twice appears twice in the list.
        List<Evidence> evidenceList = new ArrayList<>();
        String sql = DashboardQueryManager.getInstance().getQuery(Q_GET_ALERT_RISK_EVIDENCES);

        try (Connection connection = SIDB2Connection.getConnection();
                PreparedStatement ps = connection.prepareStatement(sql);) {
            ps.setLong(1, alertId);
            try (ResultSet rs = ps.executeQuery();) {
                while (rs.next()) {
                    Evidence evidence = new Evidence();
                    evidence.setEvidenceId(rs.getLong(1));
                    evidence.setRiskIndicatorId(rs.getLong(2));
                    evidence.setEvidenceType(rs.getString(3));
                    evidence.setDescription(rs.getString(4));
                    evidence.setRiskScore(rs.getDouble(5));
                    evidence.setTimestamp(rs.getTimestamp(6));
                    evidence.setPartyId(rs.getLong(7));
                    evidence.setWeightage(rs.getDouble(8));

                    evidenceList.add(evidence);
                }
            }
        }

        return evidenceList;
    }

    /**
     * This method will return risk indicators for an alert, grouped by timestamp
     *
     * @param alertId
     * @return Risk Indicator map
     * @throws SQLException
     * @throws SIException
     */
    public static Map<Timestamp, List<AlertRiskIndicator>> getAlertRiskIndicators(long alertId) throws SQLException, SIException {
        LOG.entering(CLASS_NAME, "getAlertRiskIndicators");
        // A HashMap groups indicators by their exact timestamp, and iteration order over the
        // timestamps is not defined. For example, rows (t1, indicator 3), (t1, indicator 4), (t2,
        // indicator 3) give t1 mapped to [3, 4] and t2 mapped to [3].
        Map<Timestamp, List<AlertRiskIndicator>> alertRiskIndicatorMap = new HashMap<>();
        List<AlertRiskIndicator> alertRiskIndicatorList = null;
        String sql = DashboardQueryManager.getInstance().getQuery(Q_GET_ALERT_RISK_INDICATORS);

        try (Connection connection = SIDB2Connection.getConnection();
                PreparedStatement ps = connection.prepareStatement(sql);) {
            ps.setLong(1, alertId);
            try (ResultSet rs = ps.executeQuery();) {
                while (rs.next()) {
                    AlertRiskIndicator alertRiskIndicator = new AlertRiskIndicator();
                    alertRiskIndicator.setTimestamp(rs.getTimestamp(1));
                    alertRiskIndicator.setRiskIndicatorId(rs.getLong(2));
                    alertRiskIndicator.setScore(rs.getDouble(3));

                    // Reuses the list already stored for this timestamp or starts a new one. The
                    // put below is what stores a new list; putting an existing list again changes
                    // nothing. Timestamp equality includes nanoseconds, so values that differ only
                    // in their fractional part form separate groups.
                    if (alertRiskIndicatorMap.containsKey(alertRiskIndicator.getTimestamp())) {
                        alertRiskIndicatorList = alertRiskIndicatorMap.get(alertRiskIndicator.getTimestamp());
                    } else {
                        alertRiskIndicatorList = new ArrayList<>();
                    }
                    alertRiskIndicatorList.add(alertRiskIndicator);

                    alertRiskIndicatorMap.put(alertRiskIndicator.getTimestamp(), alertRiskIndicatorList);
                }
            }
        }

        return alertRiskIndicatorMap;
    }

    /**
     * This method will return whole evidence details by id
     *
     * @param evidenceId
     * @return Evidence object
     * @throws SQLException
     * @throws IOException
     * @throws SIException
     */
    public static Evidence getEvidence(long evidenceId) throws SQLException, IOException, SIException {
        LOG.entering(CLASS_NAME, "getEvidence");
        String sql = DashboardQueryManager.getInstance().getQuery(Q_GET_EVIDENCE_DETAILS);
        // If several rows match, each one replaces the previous Evidence, so the last row wins. No
        // matching row leaves the result null.
        Evidence evidence = null;
        try (Connection connection = SIDB2Connection.getConnection();
                PreparedStatement ps = connection.prepareStatement(sql);) {
            ps.setLong(1, evidenceId);

            try (ResultSet rs = ps.executeQuery();) {
                while (rs.next()) {
                    evidence = new Evidence();
                    evidence.setEvidenceId(rs.getLong(1));
                    evidence.setRiskScore(rs.getDouble(2));
                    evidence.setTimestamp(rs.getTimestamp(3));
                    evidence.setDescription(rs.getString(4));
                    evidence.setPartyId(rs.getLong(5));
                    evidence.setEvidenceType(rs.getString(6));
                    evidence.setPartyName(rs.getString(7));
                    evidence.setPartyStatus(rs.getString(8));
                    evidence.setCommunicationId(rs.getString(9));
                }
            }
        }
        return evidence;
    }

    /**
     * Returns the first column of the last row matching the communication id, or null when no row
     * matches. A fresh connection is opened for each call.
     */
    public static String getEvidenceMentiond(String communicationId) throws SQLException, SIException {
        LOG.entering(CLASS_NAME, "getEvidenceMentiond");
        String sql = DashboardQueryManager.getInstance().getQuery(Q_GET_EVIDENCE_MENTIONED);
        String mentioned = null;
        try (Connection connection = SIDB2Connection.getConnection();
                PreparedStatement ps = connection.prepareStatement(sql);) {
            ps.setString(1, communicationId);

            try (ResultSet rs = ps.executeQuery();) {
                while (rs.next()) {
                    mentioned = rs.getString(1);
                }
            }
        }
        return mentioned;
    }

    /**
     * This method will return the communication network for an alert,
     * provided at least one involved party is active
     *
     * @param alertId
     * @return Network list
     * @throws SQLException
     * @throws SIException
     */
    public static List<Network> getNetworkDetails(long alertId) throws SQLException, SIException {

        LOG.entering(CLASS_NAME, "getNetworkDetails");
        Map<String, Network> networkMap = new HashMap<>();
        String sql = DashboardQueryManager.getInstance().getQuery(Q_GET_IS_PARTY_ACTIVE);
        // The first query yields an active-party count. If it returns several rows, the last row's
        // value is used. Zero rows or a count of 0 skips the network query entirely and returns an
        // empty list.
        int activePartyCount = 0;
        try (Connection connection = SIDB2Connection.getConnection();
                PreparedStatement ps = connection.prepareStatement(sql);) {
            ps.setLong(1, alertId);
            try (ResultSet rs = ps.executeQuery();) {
                while (rs.next()) {
                    activePartyCount = rs.getInt(1);
                }
            }
        }

        if (activePartyCount >= 1) {
            sql = DashboardQueryManager.getInstance().getQuery(Q_GET_NETWORK_DETAILS);
            Network network = null;
            // The network query runs on a second connection, separate from the one used for the
            // count, so the two reads are not in one transaction.
            try (Connection connection = SIDB2Connection.getConnection();
                    PreparedStatement ps = connection.prepareStatement(sql);) {
                ps.setLong(1, alertId);
                try (ResultSet rs = ps.executeQuery();) {
                    while (rs.next()) {

                        CommunicationEntity sourceEntity = new CommunicationEntity();
                        sourceEntity.setEntityId(rs.getLong(1));
                        sourceEntity.setEntityName(rs.getString(2));
                        sourceEntity.setEntityType(rs.getString(3));
                        sourceEntity.setEntityReferenceId(rs.getLong(4));

                        CommunicationEntity targetEntity = new CommunicationEntity();
                        targetEntity.setEntityId(rs.getLong(5));
                        targetEntity.setEntityName(rs.getString(6));
                        targetEntity.setEntityType(rs.getString(7));
                        targetEntity.setEntityReferenceId(rs.getLong(8));

                        String entityRelationType = rs.getString(9);

                        Evidence evidence = new Evidence();
                        evidence.setEvidenceId(rs.getLong(10));
                        evidence.setEvidenceType(rs.getString(11));
                        evidence.setDescription(rs.getString(12));
                        evidence.setRiskScore(rs.getDouble(13));
                        evidence.setTimestamp(rs.getTimestamp(14));
                        evidence.setPartyId(rs.getLong(15));

                        // The key is directional: source entity 5 and target entity 9 give "5-9",
                        // while 9 to 5 gives "9-5", a separate Network.
                        String key = sourceEntity.getEntityId() + "-" + targetEntity.getEntityId();

                        if (networkMap.containsKey(key)) {
                            network = networkMap.get(key);

                        } else {
                            network = new Network();

                        }

                        // For a pair seen before, the entities and relation type are overwritten
                        // by each later row, so the last row's values remain. Only the evidence
                        // list accumulates across rows.
                        network.setSourceEntity(sourceEntity);
                        network.setTargetEntity(targetEntity);
                        network.setEntityRelationType(entityRelationType);
                        network.getEvidenceList().add(evidence);

                        networkMap.put(key, network);
                    }
                }
            }
            // Values of a HashMap are returned, so the order of networks is unspecified.
            return new ArrayList<>(networkMap.values());
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * This method will return all feature tags from database
     *
     * @return :List of feature objects
     * @throws SQLException
     * @throws IOException
     */
    public static List<Feature> getAllFeatureTags() throws SQLException, IOException, SIException {
        LOG.entering(CLASS_NAME, "getAllFeatureTags");
        List<Feature> featureList = new ArrayList<>();
        String sql = DashboardQueryManager.getInstance().getQuery(Q_GET_FEATURE_TAGS);

        try (Connection connection = SIDB2Connection.getConnection();
                PreparedStatement ps = connection.prepareStatement(sql);
                ResultSet rs = ps.executeQuery();) {
            while (rs.next()) {
                Feature feature = new Feature();
                feature.setFeatureName(rs.getString(1));
                // The CLOB column is converted inside the loop, while the result set and its
                // connection are still open, so the Clob is read before try-with-resources closes
                // them.
                feature.setFeatureTagsJSON(SIDBUtil.clobToJSON(rs.getClob(2)));

                featureList.add(feature);
            }
        }

        return featureList;
    }

    /**
     * Sets a new status on one alert through its own connection. Returns the executeUpdate count,
     * which is 0 when no alert has the given id.
     */
    public static int updateAlertStatus(long alertId, String alertStatus) throws SQLException, SIException {
        LOG.entering(CLASS_NAME, "updateAlertStatus");
        String sql = DashboardQueryManager.getInstance().getQuery(Q_SET_ALERT_STATUS);
        int rowsUpdated = 0;
        try (Connection connection = SIDB2Connection.getConnection();
                PreparedStatement ps = connection.prepareStatement(sql);) {
            ps.setString(1, alertStatus);
            ps.setLong(2, alertId);

            rowsUpdated = ps.executeUpdate();
        }

        return rowsUpdated;
    }

    /**
     * Sets the action status and comments on one alert and stamps the action time. Returns the
     * number of rows updated, 0 for an unknown id.
     */
    public static int updateAlertActionStatus(long alertId, String alertActionStatus, String alertActionComments)
            throws SQLException, SIException {
        LOG.entering(CLASS_NAME, "updateAlertActionStatus");
        String sql = DashboardQueryManager.getInstance().getQuery(Q_SET_ALERT_ACTION_STATUS);
        int rowsUpdated = 0;
        try (Connection connection = SIDB2Connection.getConnection();
                PreparedStatement ps = connection.prepareStatement(sql);) {
            ps.setString(1, alertActionStatus);
            ps.setString(2, alertActionComments);
            // The action timestamp comes from the JVM clock at the moment of the call, not from
            // the database server.
            ps.setTimestamp(3, new Timestamp(Calendar.getInstance().getTimeInMillis()));
            ps.setLong(4, alertId);

            rowsUpdated = ps.executeUpdate();
        }

        return rowsUpdated;
    }

    /**
     * Inserts a new alert and all its relations on the caller's connection as one transaction:
     * source id lookup, alert row, involved parties, tickers, evidence links and risk indicator
     * scores, committed only after all succeed. It returns false instead of throwing on any
     * failure. involvedParties, evidences and alertRiskIndicators are dereferenced without checks,
     * so null for any of them fails into a catch and returns false.
     */
    public static boolean createAlert(Connection connection, Alert alert, ArrayList<Party> involvedParties, String tickerList,
            ArrayList<Evidence> evidences, HashMap<Long, Double> alertRiskIndicators) {

        LOG.entering(CLASS_NAME, "insertAlert");
        PreparedStatement ps = null;
        try {
            // With auto-commit off, every insert below stays pending until the single commit, so a
            // failure anywhere can roll back all of them. Auto-commit is not switched back on, so
            // the caller's connection stays in manual-commit mode afterwards.
            connection.setAutoCommit(false);
            String sql;

            sql = DashboardQueryManager.getInstance().getQuery(Q_GET_ALERT_SOURCE_ID);
            ps = connection.prepareStatement(sql);
            ps.setString(1, alert.getAlertSource());

            ResultSet rs = ps.executeQuery();

            // When the alert source matches no row in the lookup, source id 1 is stored for the
            // alert.
            long alertSourceId = 1; // default value

            if (rs.next()) {
                alertSourceId = rs.getLong(1);
            }

            // insert into alert table
            rs.close();
            // The result set is closed before its statement. Each step closes the previous
            // statement before reassigning the variable, so at most one statement is open at a
            // time and the finally block closes whichever is current.
            closeStatement(ps);
            sql = DashboardQueryManager.getInstance().getQuery(Q_CREATE_ALERT);
            ps = connection.prepareStatement(sql);
            // The alert id is supplied by the caller rather than generated here. The nine
            // parameters must follow the placeholder order of the alert insert SQL.
            ps.setLong(1, alert.getAlertId());
            ps.setString(2, alert.getAlertType());
            ps.setLong(3, alertSourceId);
            ps.setTimestamp(4, alert.getAlertCreationTimestamp());
            ps.setDate(5, alert.getAlertStartDate());
            ps.setDate(6, alert.getAlertEndDate());
            ps.setDouble(7, alert.getAlertScore());
            ps.setString(8, alert.getAlertStatus());
            ps.setLong(9, alert.getRiskModelId());
            ps.execute();

            LOG.log(Level.INFO, "(Step 1 of 5) Sucessfully inserted alert table entry for " + alert.getAlertId());

            // insert alert involved parties
            closeStatement(ps);
            sql = DashboardQueryManager.getInstance().getQuery(Q_CREATE_ALERT_PARTIES);
            ps = connection.prepareStatement(sql);
            // One insert runs per involved party, executed immediately rather than batched. An
            // empty party list inserts nothing and the method continues.
            for (int i = 0; i < involvedParties.size(); i++) {
                Party p = involvedParties.get(i);
                ps.setLong(1, alert.getAlertId());
                ps.setLong(2, p.getPartyId());
                ps.setString(3, p.getPartyJobRole());
                ps.execute();
                LOG.log(Level.INFO, "(Step 2 of 5) Sucessfully inserted a alert involved party table entry for " + alert.getAlertId());
            }

            // insert alert ticker relations
            if (tickerList != null) {
                closeStatement(ps);
                sql = DashboardQueryManager.getInstance().getQuery(Q_CREATE_ALERT_TICKER_REL);
                ps = connection.prepareStatement(sql);
                // StringTokenizer splits on commas, skips empty tokens and does not trim. "X,,Y"
                // inserts X and Y, while "X, Y" inserts "X" and " Y" with its leading space. An
                // empty string inserts nothing.
                StringTokenizer stk = new StringTokenizer(tickerList, ",");
                while (stk.hasMoreTokens()) {
                    String ticker = stk.nextToken();
                    // Parameter 2 is the alert id and parameter 1 the ticker, so the ticker
                    // relation SQL takes the ticker first.
                    ps.setLong(2, alert.getAlertId());
                    ps.setString(1, ticker);
                    ps.execute();
                    LOG.log(Level.INFO, "(Step 3 of 5) Successfully inserted a alert ticker table entry for " + alert.getAlertId());
                }
            } else {
                LOG.log(Level.INFO, "(Step 3 of 5) Skipping alert ticker table entry since no"
                        + " ticker has been data provided for " + alert.getAlertId());

            }

            // insert alert evidence relations
            closeStatement(ps);
            sql = DashboardQueryManager.getInstance().getQuery(Q_CREATE_EVIDENCE_ALERT_REL);
            ps = connection.prepareStatement(sql);

            // Only links are created here. The evidence ids must already exist, for example as
            // returned by createRiskEvidences.
            for (int j = 0; j < evidences.size(); j++) {
                Evidence e = evidences.get(j);
                ps.setLong(1, e.getEvidenceId());
                ps.setLong(2, alert.getAlertId());
                ps.execute();
            }

            LOG.log(Level.INFO, "(Step 4 of 5) Successfully inserted a alert evidence table entry for " + alert.getAlertId());

            closeStatement(ps);
            // insert alert risk indicator scores
            try {
                // The risk indicator step has its own catch, which rolls back and returns false
                // with a message naming that table. Failures in the earlier steps reach the outer
                // catch instead.
                sql = DashboardQueryManager.getInstance().getQuery(Q_CREATE_ALERT_RI_SCORE);
                ps = connection.prepareStatement(sql);

                Iterator it = alertRiskIndicators.entrySet().iterator();
                while (it.hasNext()) {
                    @SuppressWarnings("unchecked")
                    Map.Entry<Long, Double> pair = (Map.Entry<Long, Double>) it.next();

                    ps.setLong(1, alert.getAlertId());
                    // Formats the alert start date as year-month-day and appends " 00:00:00", the
                    // form Timestamp.valueOf parses, so every indicator row for this alert gets
                    // midnight of the start date. A null start date throws here, but only when the
                    // map has entries.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    String date = alert.getAlertStartDate().toString();
                    date = dateFormat.format(alert.getAlertStartDate());
                    date = date + " 00:00:00";
                    LOG.log(Level.FINE, date);
                    ps.setTimestamp(3, Timestamp.valueOf(date));
                    ps.setLong(2, pair.getKey());
                    ps.setDouble(4, pair.getValue());
                    // Rows are added to a batch and sent in one executeBatch call after the loop.
                    // Keys are risk indicator ids and values are their scores.
                    ps.addBatch();
                }
                ps.executeBatch();

                LOG.log(Level.INFO, "(Step 5 of 5) Successfully inserted a alert risk indicator table entry for " + alert.getAlertId());

            } catch (Exception e) {
                connection.rollback();
                LOG.log(Level.SEVERE, "Error creating alert risk indicator score table for alert " + alert.getAlertId() + " " + e.getMessage(), e);
                return false;
            }

            // This is the only commit, covering all five steps together.
            connection.commit();
        } catch (Exception e) {
            // Rolls back only while the connection is still open. A failing rollback is logged,
            // and false is still returned.
            try {
                if (!connection.isClosed()) {
                    connection.rollback();
                }
            } catch (SQLException e1) {
                LOG.log(Level.SEVERE, "Error closing connection " + e1.getMessage(), e1);
            }
            LOG.log(Level.SEVERE, "Error creating alert " + e.getMessage(), e);
            return false;
        } finally {
            // Runs on every exit, including the early return from the risk indicator catch, and
            // closes whichever statement is current.
            closeStatement(ps);
        }

        LOG.log(Level.INFO, "Alert creation completed sucessfully for " + alert.getAlertId());
        return true;
    }

    // create risk evidence
    public static ArrayList<Long> createRiskEvidences(Connection connection, ArrayList<Evidence> evidenceList)
            throws SQLException, SIException {
        // Inserts each evidence with its involved parties and tickers, and returns the evidence
        // ids in input order. Any exception rolls back and returns an empty list. An empty input
        // also returns an empty list, after committing nothing.
        LOG.entering(CLASS_NAME, "create risk evidence");
        ArrayList<Long> createdEvidenceList = new ArrayList<>();
        String sql = "";

        // A caller that has already turned auto-commit off (updateAlertScore) owns the transaction
        // and commits it; otherwise the evidences are committed here, all together.
        boolean ownTransaction = connection.getAutoCommit();
        try {
            connection.setAutoCommit(false);

            sql = DashboardQueryManager.getInstance().getQuery(Q_GET_EVIDENCE_TYPES);
            Map<String, Long> riskEvidenceTypeMap = new HashMap<>();

            // The mapping from evidence type name (column 1) to type id (column 2) is loaded once
            // per call, before the loop.
            try (PreparedStatement ps = connection.prepareStatement(sql); ResultSet rs = ps.executeQuery();) {
                while (rs.next()) {
                    riskEvidenceTypeMap.put(rs.getString(1), rs.getLong(2));
                }
            }

            long evidenceTypeId = 0;

            for (Evidence evidence : evidenceList) {

                // The involved party list must be non-null because its size is read. The first
                // party becomes the primary party; with no parties the id stays 0, which is
                // written as NULL below.
                List<Party> involvedParties = evidence.getInvolvedParties();
                long primaryPartyId = 0;
                if (involvedParties.size() > 0) {
                    primaryPartyId = involvedParties.get(0).getPartyId();
                }

                // The map lookup is unboxed into a long, so an evidence type with no entry throws
                // NullPointerException. That exception reaches the catch, which rolls back and
                // returns an empty list.
                evidenceTypeId = riskEvidenceTypeMap.get(evidence.getEvidenceType());

                sql = DashboardQueryManager.getInstance().getQuery(Q_CREATE_RISK_EVIDENCE);
                // RETURN_GENERATED_KEYS makes the insert report its new key. The loop keeps the
                // last key returned and overwrites the Evidence's id in place, so the caller's
                // objects carry the new ids afterwards.
                try (PreparedStatement ps1 = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {

                    ps1.setLong(1, evidence.getRiskIndicatorId());
                    ps1.setDouble(2, evidence.getRiskScore());
                    ps1.setTimestamp(3, evidence.getTimestamp());
                    ps1.setLong(4, evidenceTypeId);

                    // A primary party id of 0 means no involved party, and the column is set to
                    // SQL NULL as an INTEGER.
                    if (primaryPartyId != 0) {
                        ps1.setLong(5, primaryPartyId);
                    } else {
                        ps1.setNull(5, Types.INTEGER);
                    }

                    ps1.setString(6, evidence.getDescription());

                    if (evidence.getCommunicationId() != null) {
                        ps1.setString(7, evidence.getCommunicationId());
                    } else {
                        ps1.setNull(7, Types.VARCHAR);
                    }

                    if (evidence.getTradeSide() != null) {
                        ps1.setString(8, evidence.getTradeSide());
                    } else {
                        ps1.setNull(8, Types.VARCHAR);
                    }

                    // The model lookup code is bound directly, without the null checks applied to
                    // communication id and trade side.
                    ps1.setString(9, evidence.getModelLookupCode());
                    ps1.execute();

                    try (ResultSet rst = ps1.getGeneratedKeys()) {
                        while (rst.next()) {
                            evidence.setEvidenceId(rst.getLong(1));
                        }
                    }
                }

                // If the driver returns no generated key, the Evidence keeps the id it came in
                // with, for example the -1 marker used by updateAlertScore, and that value is
                // added unchanged.
                createdEvidenceList.add(evidence.getEvidenceId());

                // insert into evidence involved Parties table
                sql = DashboardQueryManager.getInstance().getQuery(Q_CREATE_RISK_PARTIES);

                // Involved party rows for this evidence are batched and sent together. An empty
                // party list adds nothing to the batch.
                try (PreparedStatement ps2 = connection.prepareStatement(sql)) {
                    for (int j = 0; j < involvedParties.size(); j++) {
                        Party p = involvedParties.get(j);
                        ps2.setLong(1, evidence.getEvidenceId());
                        ps2.setLong(2, p.getPartyId());
                        ps2.setString(3, p.getPartyJobRole());
                        ps2.addBatch();
                        LOG.log(Level.FINE, "Inserted evidence involved party entry");
                    }

                    ps2.executeBatch();
                }

                // insert into evidence ticker rel table
                if (evidence.getTickers() != null) {
                    // Ticker relations are written only when the evidence has a ticker list. A
                    // null list skips this step for that evidence.
                    sql = DashboardQueryManager.getInstance().getQuery(Q_CREATE_EVIDENCE_TICKER_REL);

                    try (PreparedStatement ps3 = connection.prepareStatement(sql)) {
                        ArrayList<String> tickers = evidence.getTickers();

                        for (int k = 0; k < tickers.size(); k++) {
                            ps3.setString(1, tickers.get(k));
                            ps3.setLong(2, evidence.getEvidenceId());
                            ps3.addBatch();
                            LOG.log(Level.INFO, "Inserted evidence ticker rel entry " + evidence.getEvidenceId());
                        }

                        ps3.executeBatch();
                    }
                }

            }
            // Commits only when auto-commit was on at entry. Otherwise the caller owns the
            // transaction and commits it.
            if (ownTransaction) {
                connection.commit();
            }
        } catch (Exception e) {
            // Rolls back even when the caller owns the transaction, discarding the caller's
            // uncommitted work on this connection as well. If the rollback itself fails, its
            // SQLException propagates instead of an empty list being returned.
            connection.rollback();
            LOG.log(Level.SEVERE, "Error creating risk evidence" + e.getMessage(), e);
            return new ArrayList<>();
        }

        return createdEvidenceList;
    }

    // update alert score and end date, risk indicator scores, evidences, tickers and party profit
    public static boolean updateAlertScore(Connection connection, long alertId, double alertScore, Timestamp dateTime, double profit,
            HashMap<Long, Double> riScores, long partyId, ArrayList<Evidence> evidences, String tickerList, boolean riScoreUpdateFlag) throws Exception {

        // Applies an alert update as one transaction on the caller's connection, in six steps:
        // score or end date, risk indicator scores, evidence links, involved parties, tickers, and
        // an optional profit record. A single commit at the end covers them all. Most steps catch
        // their own exceptions, roll back and return false. The ticker step has no catch, so its
        // exceptions leave through the declared throws Exception. evidences and riScores must be
        // non-null, and dateTime is needed for every path.
        LOG.entering(CLASS_NAME, "updateAlertScore");
        PreparedStatement ps = null;
        String sql = "";
        // Auto-commit is turned off before the try, so a failure here propagates before any
        // statement exists.
        connection.setAutoCommit(false);
        try {

        // update alert table
        try {

            // A score above zero updates both score and end date. A score of 0.0 or below runs the
            // date-only query and leaves the stored score unchanged.
            if (alertScore > 0) {
                LOG.log(Level.FINE, "Alert score > 0 " + alertScore);
                sql = DashboardQueryManager.getInstance().getQuery(Q_UPDATE_ALERT_SCORE);
                ps = connection.prepareStatement(sql);
                ps.setDouble(1, alertScore);
                // The end date comes from the milliseconds of dateTime, the same value used for
                // the risk indicator and profit rows below.
                ps.setDate(2, new Date(dateTime.getTime())); // end date
                ps.setLong(3, alertId);

            } else {
                LOG.log(Level.FINE, "Alert score = 0 " + alertScore);
                sql = DashboardQueryManager.getInstance().getQuery(Q_UPDATE_ALERT_DATE);
                ps = connection.prepareStatement(sql);
                ps.setDate(1, new Date(dateTime.getTime())); // end date
                ps.setLong(2, alertId);

            }

            ps.executeUpdate();

            LOG.log(Level.INFO, "Alert Update : Step 1 of 6 completed successfully - alert score and end date updated " + alertId);
        } catch (Exception e) {
            connection.rollback();
            LOG.log(Level.SEVERE, "Error updating Alert table for " + alertId + " " + e.getMessage(), e);
            return false;
        }

        closeStatement(ps);
        // insert new alert risk indicator scores
        if (!riScoreUpdateFlag) {
            try {
                sql = DashboardQueryManager.getInstance().getQuery(Q_CREATE_ALERT_RI_SCORE);
                ps = connection.prepareStatement(sql);

                Iterator it = riScores.entrySet().iterator();
                while (it.hasNext()) {
                    @SuppressWarnings("unchecked")
                    Map.Entry<Long, Double> pair = (Map.Entry<Long, Double>) it.next();

                    ps.setLong(1, alertId);

                    // Unlike createAlert, which uses midnight of the start date, the full dateTime
                    // is stored as the row timestamp here.
                    ps.setTimestamp(3, dateTime);

                    ps.setLong(2, pair.getKey());
                    ps.setDouble(4, pair.getValue());
                    ps.executeUpdate();
                }

                LOG.log(Level.INFO, "Alert Update : Step 2 of 6 completed successfully - alert risk indicator score records created " + alertId);
            } catch (Exception e) {
                connection.rollback();
                LOG.log(Level.SEVERE, "Error creating alert risk indicator score table for alert " + alertId + " " + e.getMessage(), e);
                return false;
            }
        } else {
            try {
                sql = DashboardQueryManager.getInstance().getQuery(Q_UPDATE_ALERT_RI_SCORE);
                ps = connection.prepareStatement(sql);

                Iterator it = riScores.entrySet().iterator();
                while (it.hasNext()) {
                    @SuppressWarnings("unchecked")
                    Map.Entry<Long, Double> pair = (Map.Entry<Long, Double>) it.next();

                    // update alert risk indicator scores

                    ps.setDouble(1, pair.getValue());
                    // The parameter order is score, alert id, indicator id, date: the new value
                    // comes first, followed by the three values that select the row.
                    ps.setLong(2, alertId);
                    ps.setLong(3, pair.getKey());
                    ps.setDate(4, new Date(dateTime.getTime()));
                    ps.executeUpdate();
                }

                LOG.log(Level.INFO, "Alert Update : Step 2 of 6 completed successfully - alert risk indicator score records UPDATED " + alertId);
            } catch (Exception e) {
                connection.rollback();
                LOG.log(Level.SEVERE, "Error UPDATING alert risk indicator score table for alert " + alertId + " " + e.getMessage(), e);
                return false;
            }
        }

        if (evidences.size() > 0) {
            ArrayList<Long> evidenceIds = new ArrayList<>();

            // Only the first evidence's id is checked. A -1 there makes the whole list count as
            // new and get inserted; otherwise every id is taken as already stored.
            if (evidences.get(0).getEvidenceId() == -1) {
                // createRiskEvidences writes on this same transaction; a failure there rolls back
                // the alert and risk indicator changes made above as well.
                evidenceIds = createRiskEvidences(connection, evidences);
                // The list is non-empty here, so an empty result can only mean createRiskEvidences
                // failed, and it has already rolled back.
                if (evidenceIds.isEmpty()) {
                    return false;
                }
            } else {
                for (int q = 0; q < evidences.size(); q++) {
                    evidenceIds.add(evidences.get(q).getEvidenceId());
                }
            }

            // prepare idList
            String idList = "";

            // Joins the ids with commas and adds the last id without a trailing comma. For
            // example, [11, 12, 13] gives "11,12,13" and [11] gives "11"; evidenceIds is never
            // empty at this point.
            for (int p = 0; p < (evidenceIds.size() - 1); p++) {
                idList = idList + evidenceIds.get(p).toString() + ",";
            }

            idList = idList + evidenceIds.get(evidenceIds.size() - 1).toString();

            // to exclude exisitng evidences
            sql = DashboardQueryManager.getInstance().getQuery(Q_GET_FILTERED_EVIDENCES);
            // The ids are substituted as literal text into the SQL rather than bound as
            // parameters, so the statement text differs per call.
            sql = sql.replace("evidenceIdList", idList);
            LOG.log(Level.FINE, "initial idList " + idList);

            closeStatement(ps);
            // get filtered evidences
            try {
                // The filtered query, bound to this alert, returns the subset of ids to link, and
                // the list is rebuilt from it. For example, rows 12 and 13 give "12,13,", which is
                // cut at the last comma to "12,13"; no rows leave "".
                ps = connection.prepareStatement(sql);
                ps.setLong(1, alertId);
                ResultSet rs = ps.executeQuery();

                idList = "";

                while (rs.next()) {
                    idList = idList + (new Long(rs.getLong(1))).toString() + ",";
                }
                rs.close();
                if (!idList.equals("")) {
                    idList = idList.substring(0, idList.lastIndexOf(','));
                }

                LOG.log(Level.FINE, "Filtered idList " + idList);
            } catch (Exception e) {
                connection.rollback();
                LOG.log(Level.SEVERE, "Error fetching filtered evidence list for  alert " + alertId + " " + e.getMessage(), e);
                return false;
            }

            // An empty filtered list skips linking evidences to the alert, but the later steps
            // still run.
            if (!idList.equals("")) {
                closeStatement(ps);
                // Link risk evidence with alert
                sql = DashboardQueryManager.getInstance().getQuery(Q_CREATE_ALERT_EVIDENCES);
                sql = sql.replace("evidenceIdList", idList);

                LOG.log(Level.FINE, "Alert Evidence sql " + sql);

                try {
                    ps = connection.prepareStatement(sql);
                    ps.setLong(1, alertId);
                    ps.execute();
                    LOG.log(Level.INFO, "Alert Update : Step 3 of 6 completed successfully - alert and evidences linked " + alertId);
                } catch (Exception e) {
                    connection.rollback();
                    LOG.log(Level.SEVERE, "Error creating evidence alert rel for  " + alertId + " " + e.getMessage(), e);
                    return false;
                }
            }

            closeStatement(ps);
            // Link involved parties (for new evidences) with alert
            sql = DashboardQueryManager.getInstance().getQuery(Q_CREATE_ALERT_INVOLVED_PARTIES);
            // The involved party SQL receives the filtered list and binds the alert id twice. It
            // is prepared even when the list is empty but executed only when it is not.
            sql = sql.replace("evidenceIdList", idList);

            LOG.log(Level.FINE, "Alert Involved Party sql " + sql);
            try {
                ps = connection.prepareStatement(sql);
                ps.setLong(1, alertId);
                ps.setLong(2, alertId);
                if (!idList.equals("")) {
                    ps.execute();
                }
                LOG.log(Level.INFO, "Alert Update : Step 4 of 6 completed successfully - alert involved parties created " + alertId);
            } catch (Exception e) {
                connection.rollback();
                LOG.log(Level.SEVERE, "Error creating alert involved party rel for  " + alertId + " " + e.getMessage(), e);
                return false;
            }
        }

        closeStatement(ps);
        // Link ticker rel with alert
        if (tickerList != null) {
            // Tickers are split the same way as in createAlert: commas as separators, empty tokens
            // skipped, no trimming. An exception here is not caught, so no rollback happens in
            // this method before it leaves.
            sql = DashboardQueryManager.getInstance().getQuery(Q_CREATE_ALERT_TICKER_REL);
            ps = connection.prepareStatement(sql);

            StringTokenizer stk = new StringTokenizer(tickerList, ",");
            while (stk.hasMoreTokens()) {
                String ticker = stk.nextToken();
                ps.setLong(2, alertId);
                ps.setString(1, ticker);
                ps.execute();
                LOG.log(Level.INFO, "Alert Update : (Step 5 of 6) Successfully inserted a alert ticker table entry for " + alertId);
            }
        } else {
            LOG.log(Level.INFO, "Alert Update: (Step 5 of 6) Skipping alert ticker table entry since no"
                    + " ticker has been data provided for " + alertId);

        }

        try {
            // Profit is recorded only when above zero, and partyId is used only in that case. The
            // parameters are bound as party id, profit, then dateTime.
            if (profit > 0) {
                closeStatement(ps);
                sql = DashboardQueryManager.getInstance().getQuery(Q_CREATE_PARTY_PROFIT);
                ps = connection.prepareStatement(sql);
                ps.setLong(1, partyId);

                ps.setTimestamp(3, dateTime);

                ps.setDouble(2, profit);
                ps.execute();

                LOG.log(Level.INFO, "Alert Update: (Step 6 of 6) Successfully inserted a profit value in party profit table  for " + alertId);
            } else {
                LOG.log(Level.INFO, "Alert Update :(Step 6 of 6) Profit value not provided in alert update " + alertId);
            }

            // The single commit for all six steps sits inside this try, so a failing commit also
            // triggers the rollback and returns false.
            connection.commit();

        } catch (Exception e) {
            connection.rollback();
            LOG.log(Level.SEVERE, "Error creating party profit record for alert " + alertId + " " + e.getMessage(), e);
            return false;
        }

        LOG.log(Level.INFO, "Alert Update Completed for " + alertId);
        return true;
        } finally {
            // Runs on every exit, early returns and thrown exceptions included, and closes the
            // current statement. Earlier statements were each closed before their variable was
            // reassigned.
            closeStatement(ps);
        }
    }

    /**
     * Looks up a party id on the caller's connection and returns the first column of the first
     * row, or -1 when no row matches. On failure it rolls back the caller's transaction and throws
     * SIException, with the original exception only logged.
     */
    public static long getPartyIdFor(Connection connection, String Id) throws Exception {
        PreparedStatement ps = null;
        // get party Id for the given Id, -1 if none found
        try {
            String sql = DashboardQueryManager.getInstance().getQuery(Q_GET_PARTY_ID);
            ps = connection.prepareStatement(sql);
            ps.setString(1, Id);
            // The result set is not closed on its own; closing the statement in the finally block
            // also closes it under JDBC rules.
            ResultSet rs = ps.executeQuery();

            if (rs.next()) {
                return rs.getLong(1);
            }
        } catch (Exception e) {
            connection.rollback();
            LOG.log(Level.SEVERE, "Error fetching party Id for  " + Id + " " + e.getMessage(), e);
            throw new SIException("Error fetching party Id for ");

        } finally {
            closeStatement(ps);
        }

        return -1;
    }

    /**
     * Tolerates null and swallows close errors with a warning, so cleanup in finally blocks never
     * replaces an exception or return value already in flight.
     */
    private static void closeStatement(Statement statement) {
        if (statement != null) {
            try {
                statement.close();
            } catch (SQLException e) {
                LOG.log(Level.WARNING, "Error closing statement " + e.getMessage(), e);
            }
        }
    }

    // get Asset Class for a given ticker
    public static String getAssetClass(Connection connection, String ticker) {
        // Never throws. Null is returned both when the ticker has no row and when the query fails,
        // and both cases are logged as SEVERE. It uses the caller's connection without committing
        // or rolling back.
        String assetClass = null;
        PreparedStatement ps = null;
        try {
            String sql = DashboardQueryManager.getInstance().getQuery(Q_GET_ASSET_CLASS);

            ps = connection.prepareStatement(sql);

            ps.setString(1, ticker);

            ResultSet rs = ps.executeQuery();

            if (rs.next()) {
                assetClass = rs.getString(1);
            } else {

                LOG.log(Level.SEVERE, "Asset class not found for ticker " + ticker);
            }

        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Asset class not found for ticker " + ticker + " " + e.getMessage(), e);

        } finally {
            closeStatement(ps);
        }
        return assetClass;
    }

    /**
     * This method will return communication mapping details for a communication id
     *
     * @param communicationId
     * @return Communication object
     * @throws SQLException
     * @throws SIException
     */
    public static Communication getCommMappingDetails(String communicationId) throws SQLException, SIException {
        LOG.entering(CLASS_NAME, "getCommMappingDetails");
        String sql = DashboardQueryManager.getInstance().getQuery(Q_GET_COMM_MAPPING_DETAILS);
        // Stays null when no row matches. If several rows match, the last one wins. The
        // communication id is copied from the argument, not read from a column.
        Communication communication = null;
        try (Connection connection = SIDB2Connection.getConnection();
                PreparedStatement ps = connection.prepareStatement(sql);) {
            ps.setString(1, communicationId);
            try (ResultSet rs = ps.executeQuery();) {
                while (rs.next()) {
                    communication = new Communication();
                    communication.setReferenceId(rs.getString(1));
                    communication.setCommunicationTimestamp(rs.getTimestamp(2));
                    communication.setCommunicationId(communicationId);
                }
            }
        }

        return communication;
    }

    /**
     * This method will return alert source description from database
     *
     * @param source
     * @return :String
     * @throws SQLException
     * @throws SIException
     */
    public static String getAlertSourceDescription(String source) throws SQLException, SIException {
        LOG.entering(CLASS_NAME, "getAlertSourceDescription");
        String sql = DashboardQueryManager.getInstance().getQuery(Q_GET_ALERT_SOURCE);
        // The empty-string default means an unknown source returns "" rather than null. If several
        // rows match, the last description wins.
        String alertSourceDescription = "";
        try (Connection connection = SIDB2Connection.getConnection();
                PreparedStatement ps = connection.prepareStatement(sql);) {
            ps.setString(1, source);
            try (ResultSet rs = ps.executeQuery();) {
                while (rs.next()) {
                    alertSourceDescription = rs.getString(1);
                }
            }
        }

        return alertSourceDescription;
    }

    // create an array list of involved employees with their role
    public static ArrayList<Party> getInvolvedEmployeesForAlert(long alertId) throws SQLException, IOException, SIException {
        // The list is created only after the query runs, so any failure before that propagates as
        // an exception and a normal return is never null. No matching rows give an empty list.
        ArrayList<Party> partyList = null;

        LOG.entering(CLASS_NAME, "getInvolvedEmployeesForAlert");
        String sql = DashboardQueryManager.getInstance().getQuery(Q_GET_INVOLVED_EMPLOYEES_FOR_ALERT);
        try (Connection connection = SIDB2Connection.getConnection();
                PreparedStatement ps = connection.prepareStatement(sql);) {
            ps.setLong(1, alertId);
            try (ResultSet rs = ps.executeQuery();) {
                partyList = new ArrayList<>();
                while (rs.next()) {
                    Party party = new Party();
                    party.setPartyId(rs.getLong(1));
                    party.setPartyFirstName(rs.getString(2));
                    party.setPartyLastName(rs.getString(3));
                    party.setPartyStatus(rs.getString(4));
                    party.setPartyJobRole(rs.getString(5));
                    // Each row gets its own Location. getLong, getDouble and getInt return 0 for
                    // SQL NULL, so a missing desk number, risk rating or alert count shows up as
                    // 0.
                    Location location = new Location();
                    location.setStreet(rs.getString(6));
                    location.setCity(rs.getString(7));
                    location.setState(rs.getString(8));
                    location.setCountry(rs.getString(9));
                    location.setZip(rs.getString(10));
                    party.setLocation(location);
                    party.setDeskNumber(rs.getLong(11));
                    party.setRiskRating(rs.getDouble(12));
                    party.setPastAlertsCount(rs.getInt(13));
                    party.setActiveAlertsCount(rs.getInt(14));
                    partyList.add(party);
                }
            }
        }

        return partyList;
    }
}
