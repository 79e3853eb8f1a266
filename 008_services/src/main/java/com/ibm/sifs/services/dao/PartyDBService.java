/*
 * Reads party data for a dashboard through SQL text that DashboardQueryManager looks up by key,
 * and maps result rows onto Party, Alert, Evidence, BehaviorProfile and AnomalyProfile objects.
 * Every method is static and takes a caller-owned Connection that it never closes; it closes only
 * its own statements and result sets. Some methods add data from other sources: behavior profiles
 * get per-day communication counts from SIFSSolrUtil, and anomaly profiles get risk indicator
 * names from RMSService. getAllPartyProfiles and getPartyProfile each run several queries in a
 * row, filling one shared set of Party objects step by step.
 */
package com.ibm.sifs.services.dao;

import com.ibm.sifs.services.pojo.Alert;
import com.ibm.sifs.services.pojo.AnomalyProfile;
import com.ibm.sifs.services.pojo.BehaviorProfile;
import com.ibm.sifs.services.pojo.Evidence;
import com.ibm.sifs.services.pojo.Location;
import com.ibm.sifs.services.pojo.Party;
import com.ibm.sifs.services.util.DashboardQueryManager;
import com.ibm.sifs.services.util.SIFSSolrUtil;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Provides party related services from the Db.
 *
 **/
public class PartyDBService {
	private static final String CLASS_NAME = PartyDBService.class.getName();
	private static final Logger LOG = Logger.getLogger(CLASS_NAME);
	/**
	 * Each constant is a key, equal to its own name, passed to DashboardQueryManager.getQuery to
	 * get the SQL text; the SQL itself is not held in this class.
	 */
	private static final String Q_GET_PARTY_PROFILE = "Q_GET_PARTY_PROFILE";
	private static final String Q_GET_PARTY_CONTACTS = "Q_GET_PARTY_CONTACTS";
	private static final String Q_GET_PARTY_ALERT_COUNT = "Q_GET_PARTY_ALERT_COUNT";
	private static final String Q_GET_PARTY_ALERT_SUMMARY = "Q_GET_PARTY_ALERT_SUMMARY";
	private static final String Q_GET_ALL_PARTY_ALERTS = "Q_GET_ALL_PARTY_ALERTS";
	private static final String Q_GET_BEHAVIOR_PROFILE = "Q_GET_BEHAVIOR_PROFILE";
	private static final String Q_GET_BEHAVIOR_PROFILE_BY_DATE = "Q_GET_BEHAVIOR_PROFILE_BY_DATE";
	private static final String Q_GET_ALL_PARTIES="Q_GET_ALL_PARTIES";
	private static final String Q_GET_ALL_PARTY_CONTACTS="Q_GET_ALL_PARTY_CONTACTS";
	private static final String Q_GET_ALL_PARTY_ALERT_COUNTS="Q_GET_ALL_PARTY_ALERT_COUNTS";
	private final static String Q_GET_ANOMALY_PROFILE_BY_DATE ="Q_GET_ANOMALY_PROFILE_BY_DATE";
	private final static String Q_GET_ANOMALY_PROFILE ="Q_GET_ANOMALY_PROFILE";
	private static final String Q_GET_EMOTION_EVIDENCES ="Q_GET_EMOTION_EVIDENCES";
	private static final String Q_GET_PARTY_NAMES ="Q_GET_PARTY_NAMES";
	private static final String Q_GET_PARTY_ID_FOR_EMPLOYEE_ID ="Q_GET_PARTY_ID_FOR_EMPLOYEE_ID";
	private static final String Q_GET_PARTY_EMAIL_CONTACT = "Q_GET_PARTY_EMAIL_CONTACT";
	private static final String Q_GET_PARTY_PHONE_CONTACT = "Q_GET_PARTY_PHONE_CONTACT";
	private static final String Q_GET_PARTY_BY_CONTACT_POINT = "Q_GET_PARTY_BY_CONTACT_POINT";

	/**
	 * Private constructor, so the class is only used through its static methods.
	 */
	private PartyDBService() {
	}

	/**
	 * Returns evidences for a party's particular risk indicator
	 * */
	public static ArrayList<Evidence> getEmotionEvidence(Connection connection, int partyId, int riskIndicatorId, Date date) throws Exception {
		LOG.entering(CLASS_NAME, "getEmotionEvidence");
		// Placeholders are bound out of source order but by index: 1 is the party, 2 the risk
		// indicator, 3 the date.
		PreparedStatement ps = connection.prepareStatement(DashboardQueryManager.getInstance().getQuery(Q_GET_EMOTION_EVIDENCES));
		ps.setInt(1, partyId);
		ps.setDate(3, date);
		ps.setInt(2, riskIndicatorId);
		ResultSet rs = ps.executeQuery();
		ArrayList<Evidence> partyEvidences = new ArrayList<Evidence>();
		while (rs.next()) {
			Evidence evidence = new Evidence();
			evidence.setCommunicationId(rs.getString(1));
			evidence.setTimestamp(rs.getTimestamp(2));
			// Column 4 holds the evidence type and column 3 the description, so the setters do not
			// follow column order.
			evidence.setEvidenceType(rs.getString(4));
			evidence.setDescription(rs.getString(3));
			partyEvidences.add(evidence);
		}
		rs.close();
		ps.close();
		return partyEvidences;
	}

	public static Party getAlertSummary(Connection connection, int partyId) throws SQLException {
		LOG.entering(CLASS_NAME, "getAlertSummary");
		Party party = new Party();
		PreparedStatement ps = connection.prepareStatement(DashboardQueryManager.getInstance().getQuery(Q_GET_PARTY_ALERT_SUMMARY));
		ps.setInt(1, partyId);
		ResultSet rs = ps.executeQuery();
		// Maps the string in column 1 to the count in column 2; if a key repeats, the later row
		// replaces the earlier count.
		HashMap<String, Integer> alertSummary = new HashMap<String, Integer>();
		while (rs.next()) {
			alertSummary.put(rs.getString(1), new Integer(rs.getInt(2)));
		}
		rs.close();
		ps.close();
		party.setAlertSummary(alertSummary);
		party.setPartyId(partyId);
		return party;
	}

	public static List<Alert> getAllAlertsOnParty(Connection connection, int partyId) throws SQLException {
		LOG.entering(CLASS_NAME, "getAllAlertsOnParty");
		List<Alert> alertList = new ArrayList<Alert>();
		String sql= DashboardQueryManager.getInstance().getQuery(Q_GET_ALL_PARTY_ALERTS);
		 // Try-with-resources closes the statement and result set even when a read fails, unlike
		 // the manual close calls in several other methods here.
		 try ( PreparedStatement ps = connection.prepareStatement(sql)) {
			ps.setInt(1, partyId);
			try(ResultSet rs = ps.executeQuery()){
				
				
				while (rs.next()) {
					Alert alert = new Alert();
					alert.setAlertId(rs.getLong(1));
					alert.setAlertType(rs.getString(2));
					alert.setAlertStatus(rs.getString(3));
					alert.setAlertScore(rs.getDouble(4));
					alert.setAlertCreationTimestamp(rs.getTimestamp(5));
					alertList.add(alert);
				}
			}
			
		
		 }
		return alertList;
	}

	/**
	 * Anomaly rows are grouped by their date, then each profile is given a risk indicator name
	 * looked up through the request.
	 */
	public static Party getAnomalyProfile(Connection connection, HttpServletRequest request, int partyId, Date startDate, Date endDate) throws SQLException {
		Party party = new Party();
		Map<Date, List<AnomalyProfile>> anomalyProfileMap = new HashMap<Date, List<AnomalyProfile>>();
		List<AnomalyProfile> anomalyProfileList = null;
		Set<Long> riskIndicatorIdSet = new HashSet<Long>();
		String sql = null;
		// Both dates are needed to use the date-bounded query; if either is null, the unbounded
		// query runs and only the party id is bound.
		if (startDate != null && endDate != null) {
			sql = DashboardQueryManager.getInstance().getQuery(Q_GET_ANOMALY_PROFILE_BY_DATE);
		} else {
			sql = DashboardQueryManager.getInstance().getQuery(Q_GET_ANOMALY_PROFILE);
		}
		try ( PreparedStatement ps = connection.prepareStatement(sql)) {
			if (startDate != null && endDate != null) {
				ps.setInt(1, partyId);
				ps.setDate(2, startDate);
				ps.setDate(3, endDate);
			} else {
				ps.setInt(1, partyId);
			}
			try(ResultSet rs = ps.executeQuery()){
				while (rs.next()) {
					AnomalyProfile anomalyProfile = new AnomalyProfile();
					anomalyProfile.setAnomalyScore(rs.getFloat(1));
					anomalyProfile.setRiskIndicatorId(rs.getInt(2));
					anomalyProfile.setDate(rs.getDate(3));
					anomalyProfile.setVolume(rs.getLong(4));
					// Gets the list for this date or starts a new one; the put afterwards is
					// needed only for a new list, since an existing list is changed in place.
					if (anomalyProfileMap.containsKey(anomalyProfile.getDate())) {
						anomalyProfileList = anomalyProfileMap.get(anomalyProfile.getDate());
					} else {
						anomalyProfileList = new ArrayList<AnomalyProfile>();
					}
					anomalyProfileList.add(anomalyProfile);
					anomalyProfileMap.put(anomalyProfile.getDate(), anomalyProfileList);
					// Collects distinct risk indicator ids so the name lookup below runs once for
					// the whole result, not once per row.
					riskIndicatorIdSet.add(anomalyProfile.getRiskIndicatorId());
				}
			}
			 
		}
		// RI names
		Map<Long, String> riskIndicatorIdNameMap = RMSService.getRINames(request, riskIndicatorIdSet);
		// Names are set after the connection work is finished, on the same AnomalyProfile objects
		// already stored in the map.
		for (Map.Entry<Date, List<AnomalyProfile>> pair : anomalyProfileMap.entrySet()) {
			List<AnomalyProfile> apList = pair.getValue();
			for (AnomalyProfile anomalyProfile : apList) {
				anomalyProfile.setRiskIndicatorName(riskIndicatorIdNameMap.get(anomalyProfile.getRiskIndicatorId()));
			}
		}
		party.setAnomalyProfile(anomalyProfileMap);
		return party;
	}

	/**
	 * Returns null when the query gives no rows; otherwise a Party holding one BehaviorProfile per
	 * date, with communication counts where the search index has them.
	 */
	public static Party getBehaviorProfile(Connection connection, int partyId, Date startDate, Date endDate) throws Exception {
		Party party = null;
		PreparedStatement ps = null;
		// Records whether the caller gave a date range; if not, the range used for the
		// communication count is taken from the returned rows.
		boolean dateProvidedInURL = false;
		if (startDate != null && endDate != null) {
			dateProvidedInURL = true;
			ps = connection.prepareStatement(DashboardQueryManager.getInstance().getQuery(Q_GET_BEHAVIOR_PROFILE_BY_DATE));
			ps.setInt(1, partyId);
			ps.setDate(2, startDate);
			ps.setDate(3, endDate);
		} else {
			ps = connection.prepareStatement(DashboardQueryManager.getInstance().getQuery(Q_GET_BEHAVIOR_PROFILE));
			ps.setInt(1, partyId);
		}
		ResultSet rs = ps.executeQuery();
		Map<Date, BehaviorProfile> bpMap = null;
		while (rs.next()) {
			if (bpMap == null) {
				bpMap = new HashMap<Date, BehaviorProfile>();
				// With no range given, the first row's date becomes endDate and each later row
				// overwrites startDate, so the last row's date ends up as startDate. For example,
				// rows dated the 10th, 9th and 8th give endDate the 10th and startDate the 8th.
				if (!dateProvidedInURL) {
					endDate = rs.getDate(1);
				}
			}
			BehaviorProfile bp = new BehaviorProfile(partyId);
			bp.setDate(rs.getDate(1));
			if (!dateProvidedInURL) {
				startDate = rs.getDate(1);
			}
			HashMap<String, Double> emotions = new HashMap<String, Double>();
			emotions.put("anger", rs.getDouble(2));
			emotions.put("sadness", rs.getDouble(3));
			emotions.put("disgust", rs.getDouble(4));
			emotions.put("fear", rs.getDouble(5));
			emotions.put("joy", rs.getDouble(6));
			bp.setEmotions(emotions);
			bp.setNegativeSentiScore(rs.getDouble(7));
			// Keyed by date, so two rows with the same date leave only the later one.
			bpMap.put(bp.getDate(), bp);
		}
		if (bpMap != null) {
			LOG.log(Level.INFO, "got behavior scores for " + partyId);
			party = new Party();
			party.setBehaviorProfile(bpMap);
		}
		rs.close();
		ps.close();
		if (bpMap != null) {
			LOG.log(Level.FINE, "PARTY COUNT QUERY " + partyId + " " + startDate + " " + endDate);
			// The count lookup runs only when at least one profile row was found, using the party
			// id and the range worked out above.
			Map<Date, Integer> commCountMap = SIFSSolrUtil.getPartyCommunicationCount(partyId, startDate, endDate);
			if (commCountMap != null) {
				for (Map.Entry<Date, Integer> pair : commCountMap.entrySet()) {
					Date date = pair.getKey();
					Integer commCount = pair.getValue();
					// Counts for dates with no behavior row are dropped; only existing profiles
					// get setCommCount.
					BehaviorProfile b = bpMap.get(date);
					if (b != null) {
						b.setCommCount(commCount);
						bpMap.put(date, b);
					}
				}
			}
		}
		return party;
	}

	/**
	 * Fills first and last name on the given Party in place, using the same profile query as
	 * getPartyProfile; the party id must already be set, and the names stay as they were if no row
	 * matches.
	 */
	public static Party getPartyMaster(Connection connection, Party party) throws Exception {
		PreparedStatement ps = connection.prepareStatement(DashboardQueryManager.getInstance().getQuery(Q_GET_PARTY_PROFILE));
		ps.setLong(1, party.getPartyId());
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			LOG.log(Level.INFO, "got party names from db " + rs.getInt(1));
			party.setPartyFirstName(rs.getString(2));
			party.setPartyLastName(rs.getString(3));
		}
		rs.close();
		ps.close();
		return party;
	}
	
	/**
	 * Builds every qualifying party in three passes: base profile rows, then contact points, then
	 * alert counts, all on the same Party objects.
	 */
	public static Map<Long,Party> getAllPartyProfiles(Connection connection) throws SQLException {
		// A LinkedHashMap keeps parties in the order the profile query returns them, keyed by
		// party id.
		LinkedHashMap<Long,Party> partyMap = new LinkedHashMap<Long,Party>();
		PreparedStatement ps =connection.prepareStatement(DashboardQueryManager.getInstance().getQuery(Q_GET_ALL_PARTIES));
		ResultSet rs = ps.executeQuery();
		Party party;
		double riskRating = 0;
		while (rs.next()) {
			riskRating = rs.getDouble(17);
			// Only rows whose column 17 value is above zero become parties; the rest are skipped,
			// and their contacts and alert counts later find no match.
			if (riskRating > 0) {
				rs.getInt(1);
					party = new Party();
					party.setPartyId(rs.getInt(1));
					party.setPartyFirstName(rs.getString(2));
					party.setPartyLastName(rs.getString(3));
					party.setPartyPosition(rs.getString(4));
					party.setPartyDivision(rs.getString(5));
					// Supervisor name joins columns 6 and 7 with a space.
					party.setSupervisorName(rs.getString(6) + " " + rs.getString(7));
					party.setPartyStatus(rs.getString(8));
					party.setPartyJobRole(rs.getString(9));
					Location l = new Location();
					l.setStreet(rs.getString(10));
					l.setCity(rs.getString(11));
					l.setState(rs.getString(12));
					l.setCountry(rs.getString(13));
					l.setZip(rs.getString(14));
					party.setLocation(l);
					party.setDeskNumber(rs.getLong(15));
					party.setRiskRating(rs.getDouble(16));
					partyMap.put(party.getPartyId(), party);
			}
		}
		
		rs.close();
		ps.close();
		// Get the party contacts
		ps =connection.prepareStatement(DashboardQueryManager.getInstance().getQuery(Q_GET_ALL_PARTY_CONTACTS));
		// The list holds the same Party objects as the map, so setting email, phone or counts
		// through the list also updates the map's values.
		ArrayList<Party> partyList = new ArrayList<Party>(partyMap.values());
		int size = partyList.size();
		rs = ps.executeQuery();
		long pId ;
		int p= 0;
		Party temp;

		while (rs.next()) {
			pId = rs.getLong(1);

			// Each contact row is matched by a linear scan over all parties, so the cost grows
			// with contact rows times parties. Contact ids that match no kept party are ignored.
			for(p= 0; p < size; p++){
					temp = partyList.get(p);
					
					if(temp.getPartyId() == pId){
						// Column 3 is the channel: "e-mail" fills email, "voice" fills phone, and
						// any other value is ignored. A later row for the same channel overwrites
						// the earlier one.
						if (rs.getString(3).equals("e-mail")) {
							temp.setEmail(rs.getString(2));
						} else if (rs.getString(3).equals("voice")) {
							temp.setPhone(rs.getString(2));
						}
						partyList.set(p, temp);
					}
				}
			}
		rs.close();
		ps.close();
		
		ps =connection.prepareStatement(DashboardQueryManager.getInstance().getQuery(Q_GET_ALL_PARTY_ALERT_COUNTS));
		rs = ps.executeQuery();
		while (rs.next()) {
			pId = rs.getLong(1);
			for(p = 0; p < size; p++){
				temp = partyList.get(p);
				if(temp.getPartyId() == pId){
					// Column 3 is the active alert count and column 2 the past count, the opposite
					// of the positions used in getPartyProfile's count query.
					temp.setActiveAlertsCount(rs.getInt(3));
					temp.setPastAlertsCount(rs.getInt(2));
					partyList.set(p, temp);
				}
			}

		}
		rs.close();
		ps.close();
		
		
		return partyMap;
	}
	

	/**
	 * Returns null when no profile row exists; otherwise it also loads alert counts and contact
	 * points for the party and its supervisor.
	 */
	public static Party getPartyProfile(Connection connection, int partyId) throws SQLException {
		Party party = null;
		PreparedStatement ps = connection.prepareStatement(DashboardQueryManager.getInstance().getQuery(Q_GET_PARTY_PROFILE));
		ps.setInt(1, partyId);
		ResultSet rs = ps.executeQuery();

		// If several rows match, each replaces the last, so the final row's values are kept.
		while (rs.next()) {
			LOG.log(Level.INFO, "got party from db " + rs.getInt(1));
			party = new Party();
			party.setPartyId(rs.getInt(1));
			party.setPartyFirstName(rs.getString(2));
			party.setPartyLastName(rs.getString(3));
			party.setPartyPosition(rs.getString(4));
			party.setPartyDivision(rs.getString(5));
			party.setSupervisorName(rs.getString(6) + " " + rs.getString(7));
			party.setPartyStatus(rs.getString(8));
			party.setPartyJobRole(rs.getString(9));
			Location l = new Location();
			l.setCity(rs.getString(11));
			l.setStreet(rs.getString(10));
			l.setState(rs.getString(12));
			l.setCountry(rs.getString(13));
			l.setZip(rs.getString(14));
			party.setLocation(l);
			party.setDeskNumber(rs.getLong(15));
			party.setRiskRating(rs.getDouble(16));
			party.setTimeInRole(rs.getInt(17));
			// The employee id is set from the party id as text, not from a query column.
			party.setEmployeeId(Integer.toString(partyId));
		}
		rs.close();
		ps.close();
		// Stops here when no profile was found, so the count and contact queries only run for a
		// party that exists.
		if (party == null)
			return party;
		// Get the party alert count
		ps = connection.prepareStatement(DashboardQueryManager.getInstance().getQuery(Q_GET_PARTY_ALERT_COUNT));
		ps.setInt(1, partyId);
		rs = ps.executeQuery();

		while (rs.next()) {
			// In this query column 2 is the active count and column 1 the past count.
			party.setActiveAlertsCount(rs.getInt(2));
			party.setPastAlertsCount(rs.getInt(1));
		}
		rs.close();
		ps.close();

		// Get the party contacts
		ps = connection.prepareStatement(DashboardQueryManager.getInstance().getQuery(Q_GET_PARTY_CONTACTS));
		ps.setInt(1, partyId);
		rs = ps.executeQuery();

		while (rs.next()) {

			// Rows whose column 2 equals the party id are the party's own contacts; any other id
			// is treated as the supervisor's, so the query is expected to return only those two
			// owners.
			if (rs.getInt(2) == partyId) {
				LOG.log(Level.FINE, "inside loop got party contact from db " + rs.getInt(2) + " comm type " + rs.getString(3) + " comm  "
						+ rs.getString(1));
				if (rs.getString(3).equals("e-mail")) {
					party.setEmail(rs.getString(1));
				} else if (rs.getString(3).equals("voice")) {
					party.setPhone(rs.getString(1));
				}
			} else {
				if (rs.getString(3).equals("e-mail")) {
					party.setSupervisorEmail(rs.getString(1));
				} else if (rs.getString(3).equals("voice")) {
					party.setSupervisorPhone(rs.getString(1));
				}
			}
		}
		rs.close();
		ps.close();

		return party;
	}

	/**
	 * Runs the alert summary query but reads no rows and always returns null; getAlertSummary is
	 * the method that builds the summary map.
	 */
	public static Party getPartyAlertSummary(Connection connection, int partyId) throws SQLException {
		Party party = null;
		PreparedStatement ps = connection.prepareStatement(DashboardQueryManager.getInstance().getQuery(Q_GET_PARTY_ALERT_SUMMARY));
		ps.setInt(1, partyId);
		ps.executeQuery();
		return party;
	}

	/**
	 * Turns a comma-separated id string into bound placeholders. For "3, 7,12" the ids are [3, 7,
	 * 12] and the token idList in the SQL becomes "?,?,?".
	 */
	public static HashMap<Long, String> getPartyNames(Connection connection, String idList) {
		
		String sql = DashboardQueryManager.getInstance().getQuery(Q_GET_PARTY_NAMES);
		HashMap<Long, String> partyNames = new HashMap<Long, String>();
		try {
			List<Long> ids = new ArrayList<Long>();
			// Each piece is trimmed before parsing; an empty string or a non-numeric piece throws
			// NumberFormatException, which the catch below logs, returning an empty map.
			for (String id : idList.split(",")) {
				ids.add(Long.valueOf(id.trim()));
			}
			StringBuilder placeholders = new StringBuilder();
			for (int i = 0; i < ids.size(); i++) {
				if (i > 0) {
					placeholders.append(',');
				}
				placeholders.append('?');
			}
			// Only placeholders go into the SQL text; the id values are bound separately below,
			// one parameter per id in list order.
			sql = sql.replace("idList", placeholders.toString());
			LOG.log(Level.FINE, "party names sql "+sql);
			try (PreparedStatement ps = connection.prepareStatement(sql)) {
				for (int i = 0; i < ids.size(); i++) {
					ps.setLong(i + 1, ids.get(i));
				}
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						// The value is first name and last name joined with a space, keyed by the
						// id in column 1.
						partyNames.put(rs.getLong(1), rs.getString(2) + " " + rs.getString(3));
					}
				}
			}
			} catch (Exception e) {
				// Any failure, whether parsing or SQL, is logged and swallowed, so callers get
				// whatever names were added before the error, possibly none.
				LOG.log(Level.SEVERE, "Error fetching party names for solr update " + e.getMessage(), e);
			}
		return partyNames;
		
	}

	/**
	 * Returns 0 when no row matches; if several match, the last row's id wins.
	 */
	public static long getPartIdForEmployeeId(Connection connection, String employeeId) throws SQLException {
		LOG.entering(CLASS_NAME, "getPartIdForEmployeeId");
		String sql = DashboardQueryManager.getInstance().getQuery(Q_GET_PARTY_ID_FOR_EMPLOYEE_ID);
		long partyId=0;
		try ( PreparedStatement ps = connection.prepareStatement(sql)) {
				ps.setString(1, employeeId);
				try(ResultSet rs = ps.executeQuery()){

					while (rs.next()) {
						partyId=rs.getLong(1);
					}
				} 

		}
		return partyId;
	}


	/**
	 * Returns an empty string when the party has no matching row; with several rows the last one
	 * wins.
	 */
	public static String getPartyEmailContact(Connection connection, long partyId) throws SQLException{
		LOG.entering(CLASS_NAME, "getPartyEmailContact");
		String sql = DashboardQueryManager.getInstance().getQuery(Q_GET_PARTY_EMAIL_CONTACT);
		String contactPoint = "";
		
		try ( PreparedStatement ps = connection.prepareStatement(sql)) {
				ps.setLong(1, partyId);
				try(ResultSet rs = ps.executeQuery()){
					while (rs.next()) {
						contactPoint=rs.getString(1);
					}
				}

		}
		
		return contactPoint;
	}

	/**
	 * Same pattern as the email lookup: empty string if nothing is found, otherwise the last row's
	 * value.
	 */
	public static String getPartyPhoneContact(Connection connection, long partyId) throws SQLException {
		LOG.entering(CLASS_NAME, "getPartyPhoneContact");
		String sql = DashboardQueryManager.getInstance().getQuery(Q_GET_PARTY_PHONE_CONTACT);
		String contactPoint = "";
		try ( PreparedStatement ps = connection.prepareStatement(sql)) {
				ps.setLong(1, partyId);
				try(ResultSet rs = ps.executeQuery()){
					while (rs.next()) {
						contactPoint=rs.getString(1);
					}
				}

		}
		return contactPoint;
	}
	
	/**
	 * Only the first matching row is used; returns null when the contact value matches nothing.
	 * Only id, names, position and division are filled.
	 */
	public static Party getPartyByContactID(Connection connection,  String contactIDValue) throws SQLException {
		LOG.entering(CLASS_NAME, "getPartyIdBySearchParams");
		String sql = DashboardQueryManager.getInstance().getQuery(Q_GET_PARTY_BY_CONTACT_POINT);
		Party partyResult = null;
		

		try (PreparedStatement ps = connection.prepareStatement(sql)) {
			ps.setString(1, contactIDValue);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					partyResult = new Party();
					LOG.log(Level.FINE, "getPartyIdBySearchParams:" + rs.getInt(1));
					partyResult.setPartyId(rs.getInt(1));
					partyResult.setPartyFirstName(rs.getString(2));
					partyResult.setPartyLastName(rs.getString(3));
					partyResult.setPartyPosition(rs.getString(4));
					partyResult.setPartyDivision(rs.getString(5));
				}
			}

		}
		return partyResult;
	}

}
