package com.ibm.sifs.services.dao;

import com.ibm.sifs.services.common.util.SIDBUtil;
import com.ibm.sifs.services.pojo.CommunicationEdit;
import com.ibm.sifs.services.pojo.Lexicon;
import com.ibm.sifs.services.util.DashboardQueryManager;

import java.io.IOException;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only data access for review status, edit features and annotations of a communication. SQL
 * text is looked up by key from DashboardQueryManager, so each method binds its parameters in the
 * order its named query expects. The caller owns the connection and its transaction; nothing here
 * commits or closes it.
 */
public class CommunicationEditDBService {

	// logger
	private static final String CLASS_NAME = CommunicationEditDBService.class.getName();
	private static final Logger LOG = Logger.getLogger(CLASS_NAME);

	// prepared statement
	private static final String Q_GET_REVIEW_STATUS = "Q_GET_REVIEW_STATUS";
	private static final String Q_UPDATE_REVIEW_STATUS = "Q_UPDATE_REVIEW_STATUS";
	private static final String Q_UPDATE_REVIEW_STATUS_REVIEWER_ID = "Q_UPDATE_REVIEW_STATUS_REVIEWER_ID";
	private static final String Q_INSERT_COMM_EDIT_FEATURES = "Q_INSERT_COMM_EDIT_FEATURES";
	private static final String Q_UPDATE_COMM_EDIT_FEATURES = "Q_UPDATE_COMM_EDIT_FEATURES";
	private static final String Q_GET_COMM_EDIT_FEATURES = "Q_GET_COMM_EDIT_FEATURES";
	private static final String Q_GET_EXISTING_ANNOTATIONS = "Q_GET_EXISTING_ANNOTATIONS";
	private static final String Q_GET_ENTITY_TYPE = "Q_GET_ENTITY_TYPE";
	private static final String Q_INSERT_COMM_ANNOTATIONS = "Q_INSERT_COMM_ANNOTATIONS";
	private static final String Q_UPDATE_COMM_ANNOTATIONS = "Q_UPDATE_COMM_ANNOTATIONS";

	/**
	 * private constructor prevents instantiating
	 */
	private CommunicationEditDBService() {
	}

	/**
	 * Gets current review status of the communication and ReviewerId if present.
	 * 
	 * @param conn            SQL Connection
	 * @param communicationId Source Specific ID
	 * @return JSONObject having reviewStatus and reviewerId
	 * @throws SQLException
	 */
	public static JSONObject getReviewDetailsForACommunication(Connection conn, String communicationId)
			throws SQLException {
		LOG.entering(CLASS_NAME, "getReviewDetailsForACommunication");

		// prepared statement
		final String sql = DashboardQueryManager.getInstance().getQuery(Q_GET_REVIEW_STATUS);

		// Stays null when the query returns no rows, so callers must treat null as "no review
		// record".
		JSONObject reviewStatusObj = null;

		// try with resource closes sql and the resultset
		try (PreparedStatement ps = conn.prepareStatement(sql);) {
			ps.setString(1, communicationId);
			try (ResultSet rs = ps.executeQuery();) {

				while (rs.next()) {
					// Only the first row is kept; any further rows are read and ignored.
					if (reviewStatusObj == null) {
						reviewStatusObj = new JSONObject();
						// A SQL NULL status reads as 0 through getLong. A null reviewer passed to
						// JSONObject.put removes the key, so "reviewerid" is then absent rather
						// than null.
						reviewStatusObj.put("reviewstatus", rs.getLong(1));
						reviewStatusObj.put("reviewerid", rs.getString(2));
					}
				}
			}
		}
		return reviewStatusObj;
	}

	/**
	 * updates review status and reviewerId of the communication for given
	 * Communication ID
	 * 
	 * @param conn                  SQL Connection
	 * @param communicationId       Source Specific ID
	 * @param reviewerId            id of the reviewer
	 * @param updatedReviewStatus   new review status of the communication
	 *
	 * @return number of records updated
	 * @throws SQLException
	 */
	public static int updateReviewStatusReviewerId(Connection conn, String communicationId, String reviewerId,
			long updatedReviewStatus) throws SQLException {
		LOG.entering(CLASS_NAME, "updateReviewStatusReviewerId");

		// prepared statement
		final String sql = DashboardQueryManager.getInstance().getQuery(Q_UPDATE_REVIEW_STATUS_REVIEWER_ID);

		// try with resource closes sql
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			// Binding order is status, reviewer id, communication id. updateReviewStatus binds the
			// same values in a different order, so each must follow its own query.
			ps.setLong(1, updatedReviewStatus);
			ps.setString(2, reviewerId);
			ps.setString(3, communicationId);
			// Returns 0 when no row matches; no row is inserted in that case.
			return ps.executeUpdate();
		}
	}

	/**
	 * Gets the name of entity type for a given entity type id. It makes call to
	 * RiEngine to get all Lexicons
	 * 
	 * @param entityTypeId
	 * @param request
	 * @return name of the entity type
	 * @throws SQLException
	 */
	public static String getEntityTypeName(long entityTypeId, HttpServletRequest request) throws SQLException {
		LOG.entering(CLASS_NAME, "getEntityType");
		String entityTypeName = null;
		Map<Long, String> lexiconHashMap = new HashMap<>();

		// Make call to RIengine to get all lexicons and populate map
		createEntityMap(lexiconHashMap, request);

		// Returns null when the id is unknown or when the lexicon call yields nothing.
		if (lexiconHashMap.containsKey(entityTypeId)) {
			entityTypeName = lexiconHashMap.get(entityTypeId);
		}
		return entityTypeName;
	}

	/**
	 * Makes call to RiEngine to get all Lexicons and populates Map
	 * 
	 * @param lexiconHashMap
	 * @param request
	 */
	public static void createEntityMap(Map<Long, String> lexiconHashMap, HttpServletRequest request) {
		// The caller's map is filled in place and never cleared, so existing entries survive
		// unless the same id is read again.
		Map<String, List<Lexicon>> lexiconMap = RMSService.getAllLexicons(request);

		// An empty result leaves the target map unchanged; only a FINE message is logged.
		if (null != lexiconMap && !lexiconMap.isEmpty()) {
			for (Map.Entry<String, List<Lexicon>> pair : lexiconMap.entrySet()) {
                String category = pair.getKey();
                List<Lexicon> lexiconList = pair.getValue();
				JSONArray lexiconJSONArray = new JSONArray();
				for (Lexicon lexicon : lexiconList) {
					lexiconJSONArray.put(lexicon.getJSON());

					Long entityTypeId = lexicon.getId();
					String entityTypeName = lexicon.getName();
					LOG.log(Level.INFO,
							"entityTypeId: " + entityTypeId + "  " + "entityTypeName: " + entityTypeName);
					// If an id appears in more than one category, the entry read last wins, and
					// HashMap iteration order decides which one that is.
					lexiconHashMap.put(entityTypeId, entityTypeName);
				}
			}
		} else {
			LOG.log(Level.FINE, "Couldn't find entity details for given input");
		}
	}

	/**
	 * updates review status of the communication for given Communication ID
	 * 
	 * @param conn                  SQL Connection
	 * @param communicationId       Source Specific ID
	 * @param reviewerId            id of the reviewer
	 * @param updatedReviewStatus   new review status of the communication
	 *
	 * @return number of records updated
	 * @throws SQLException
	 */
	public static int updateReviewStatus(Connection conn, String communicationId, String reviewerId,
			long updatedReviewStatus) throws SQLException {
		LOG.entering(CLASS_NAME, "updateReviewStatus");

		// prepared statement
		final String sql = DashboardQueryManager.getInstance().getQuery(Q_UPDATE_REVIEW_STATUS);

		// try with resource closes sql
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			// Binds status, communication id, reviewer id, in that order; see
			// updateReviewStatusReviewerId for the other ordering.
			ps.setLong(1, updatedReviewStatus);
			ps.setString(2, communicationId);
			ps.setString(3, reviewerId);
			return ps.executeUpdate();
		}
	}

	/**
	 * Inserts new entry after edit for a communication and reviewStatus
	 * 
	 * @param conn                  SQL Connection
	 * @param communicationId       Source Specific ID
	 * @param reviewerId            id of the reviewer
	 * @param reviewStatus          updated review status of the communication
	 * @throws SQLException
	 */
	public static void insertCommEditFeatures(Connection conn, String communicationId, String reviewerId,
			long reviewStatus) throws SQLException {
		LOG.entering(CLASS_NAME, "insertCommEditFeatures");

		// prepared statement
		final String sql = DashboardQueryManager.getInstance().getQuery(Q_INSERT_COMM_EDIT_FEATURES);
		// try with resource closes sql
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			// Entity JSON is not bound here; updateCommEditFeatures is the method that sets it.
			ps.setString(1, communicationId);
			ps.setString(2, reviewerId);
			ps.setLong(3, reviewStatus);
			ps.execute();
		}
	}

	/**
	 * Updates entry after edit for a communication
	 * 
	 * @param conn                  SQL Connection
	 * @param communicationId       Source Specific ID
	 * @param reviewerId            id of the reviewer
	 * @param entityJson            updated entity features as JSON
	 * @return number of records updated
	 * @throws SQLException
	 */
	public static int updateCommEditFeatures(Connection conn, String communicationId, String reviewerId,
			String entityJson) throws SQLException {
		LOG.entering(CLASS_NAME, "updateCommEditFeatures");

		// prepared statement
		final String sql = DashboardQueryManager.getInstance().getQuery(Q_UPDATE_COMM_EDIT_FEATURES);

		Clob modelJSON = null;
		// try with resource closes sql
		try (PreparedStatement ps = conn.prepareStatement(sql);) {
			// A null entity JSON is stored as SQL NULL rather than an empty CLOB, so readers of
			// this column must handle null.
			if (entityJson != null) {
				// The CLOB is created from the same connection it is bound to. setString starts at
				// position 1 because CLOB positions are 1-based.
				modelJSON = conn.createClob();
				modelJSON.setString(1, entityJson);
				ps.setClob(1, modelJSON);
			} else {
				ps.setNull(1, Types.CLOB);
			}
			ps.setString(2, communicationId);
			ps.setString(3, reviewerId);
			// Returns 0 when no row matches the bound communication and reviewer ids; nothing is
			// inserted in that case.
			return ps.executeUpdate();
		} finally {
			if (modelJSON != null) {
				modelJSON.free();
			}
		}
	}

	/**
	 * @param conn            SQL Connection
	 * @param communicationId Source Specific ID
	 * @return entire row of CommunicationEdit table which is present in
	 *         CommunicationEdit pojo format
	 * @throws SQLException
	 * @throws IOException
	 */
	public static CommunicationEdit getAllEditsOfACommunication(Connection conn, String communicationId)
			throws SQLException, IOException {
		LOG.entering(CLASS_NAME, "getAllEditsOfACommunication");

		// prepared statement
		final String sql = DashboardQueryManager.getInstance().getQuery(Q_GET_COMM_EDIT_FEATURES);

		// Stays null when no edit row exists for the communication.
		CommunicationEdit commEditObj = null;
		// try with resource closes sql and the resultset
		try (PreparedStatement ps = conn.prepareStatement(sql);) {

			ps.setString(1, communicationId);
			try (ResultSet rs = ps.executeQuery();) {

				// Each row replaces the previous object, so with several rows only the last one is
				// returned.
				while (rs.next()) {

					commEditObj = new CommunicationEdit();
					commEditObj.setCommunicationId(rs.getString(1));
					commEditObj.setReviewerId(rs.getString(2));
					commEditObj.setReviewStatus(rs.getLong(3));

					// Column 4 holds the entity JSON as a CLOB; an IOException from the conversion
					// propagates to the caller.
					commEditObj.setEntityJSON(SIDBUtil.clobToJSON(rs.getClob(4)));

					commEditObj.setLastUpdatedTimestamp(rs.getTimestamp(5));
				}
			}
		}
		return commEditObj;
	}

	/**
	 * Gets existing annotations for a given communication id
	 * 
	 * @param conn            SQL Connection
	 * @param communicationId Source Specific ID
	 * @return JSONObject of the annotations, or null if none are found
	 * @throws SQLException
	 * @throws IOException
	 */
	public static JSONObject getExistingAnnotationsOfACommunication(Connection conn, String communicationId)
			throws SQLException, IOException {
		LOG.entering(CLASS_NAME, "getExistingAnnotationsOfACommunication");

		// prepared statement
		final String sql = DashboardQueryManager.getInstance().getQuery(Q_GET_EXISTING_ANNOTATIONS);

		// try with resource closes sql and the resultset
		try (PreparedStatement ps = conn.prepareStatement(sql);) {
			ps.setString(1, communicationId);
			try (ResultSet rs = ps.executeQuery();) {
				// Only the first row is read; null is returned when there is none.
				if (rs.next()) {
					return SIDBUtil.clobToJSON(rs.getClob(1));
				}
			}
		}

		return null;
	}

	/**
	 * Inserts new annotations entry after edit for a communication and reviewStatus
	 * 
	 * @param conn                  SQL Connection
	 * @param communicationId       Source Specific ID
	 * @param reviewerId            id of the reviewer
	 * @param reviewStatus          updated review status of the communication
	 * @param entityJson            updated entity features as JSON
	 * @throws SQLException
	 */
	public static void insertAnnotations(Connection conn, String communicationId, String reviewerId, long reviewStatus,
			String entityJson) throws SQLException {
		LOG.entering(CLASS_NAME, "insertAnnotations");

		// prepared statement
		final String sql = DashboardQueryManager.getInstance().getQuery(Q_INSERT_COMM_ANNOTATIONS);

		Clob modelJSON = null;
		// try with resource closes sql
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, communicationId);
			ps.setString(2, reviewerId);
			ps.setLong(3, reviewStatus);
			// Uses the same CLOB handling as updateCommEditFeatures; a null JSON becomes SQL NULL
			// in the fourth parameter.
			if (entityJson != null) {
				modelJSON = conn.createClob();
				modelJSON.setString(1, entityJson);
				ps.setClob(4, modelJSON);
			} else {
				ps.setNull(4, Types.CLOB);
			}
			ps.execute();
		} finally {
			if (modelJSON != null) {
				modelJSON.free();
			}
		}
	}

	/**
	 * Updates the existing annotations entry after edit for a communication
	 * 
	 * @param conn                  SQL Connection
	 * @param communicationId       Source Specific ID
	 * @param reviewerId            id of the reviewer
	 * @param reviewStatus          updated review status of the communication
	 * @param entityJson            updated entity features as JSON
	 * @return number of records updated
	 * @throws SQLException
	 */
	public static int updateAnnotations(Connection conn, String communicationId, String reviewerId, long reviewStatus,
			String entityJson) throws SQLException {
		LOG.entering(CLASS_NAME, "updateAnnotations");

		// prepared statement
		final String sql = DashboardQueryManager.getInstance().getQuery(Q_UPDATE_COMM_ANNOTATIONS);

		Clob modelJSON = null;
		// try with resource closes sql
		try (PreparedStatement ps = conn.prepareStatement(sql);) {
			// The JSON is parameter 1 here, ahead of status, reviewer id and communication id. In
			// insertAnnotations it comes last instead.
			if (entityJson != null) {
				modelJSON = conn.createClob();
				modelJSON.setString(1, entityJson);
				ps.setClob(1, modelJSON);
			} else {
				ps.setNull(1, Types.CLOB);
			}
			ps.setLong(2, reviewStatus);
			ps.setString(3, reviewerId);
			ps.setString(4, communicationId);
			return ps.executeUpdate();
		} finally {
			if (modelJSON != null) {
				modelJSON.free();
			}
		}
	}
}
