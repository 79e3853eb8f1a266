package com.ibm.sifs.voice.services.dao;

import com.ibm.sifs.services.common.util.SIDBUtil;
import com.ibm.sifs.voice.services.pojo.CallMetaData;
import com.ibm.sifs.voice.services.pojo.Evidence;
import com.ibm.sifs.voice.services.pojo.Lexicon;
import com.ibm.sifs.voice.services.pojo.Note;
import com.ibm.sifs.voice.services.util.RMSService;
import com.ibm.sifs.voice.services.util.SIFSExportImportQueryManager;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only data access helpers. Each query's text is looked up by key from
 * SIFSExportImportQueryManager. Each method closes the Connection it is given.
 */
public class VoiceDBService {

	private static final String CLASS_NAME = VoiceDBService.class.getName();
	private static final Logger LOG = Logger.getLogger(CLASS_NAME);
	private static final String Q_GET_COMM_MAPPING = "Q_GET_COMM_MAPPING";
	private static final String Q_GET_EXISTING_ANNOTATIONS = "Q_GET_EXISTING_ANNOTATIONS";
	private static final String Q_GET_ALL_NOTES = "Q_GET_ALL_NOTES";
	private static final String Q_GET_COMM_RISK_EVIDENCES = "Q_GET_COMM_RISK_EVIDENCES";
	private static final String Q_GET_ENTITY_NAME = "Q_GET_ENTITY_NAME";

	private VoiceDBService() {
		//Prevent object creation
	}

	/**
	 * This method returns the call metadata (GCID and call start date) for the
	 * given communication ID
	 * @param connection
	 * @param communicationId
	 * @return
	 * @throws SQLException
	 * @throws ParseException
	 */
    public static CallMetaData getCommMappingDetails(Connection connection, String communicationId)
            throws SQLException,
            ParseException {
        LOG.entering(CLASS_NAME, "getCommMappingDetails");
        String sql = SIFSExportImportQueryManager.getInstance().getQuery(Q_GET_COMM_MAPPING);

        CallMetaData callMetaDataObj = null;

        try (connection; PreparedStatement ps = connection.prepareStatement(sql);) {
            ps.setString(1, communicationId);

            try (ResultSet rs = ps.executeQuery();) {
                // An empty CallMetaData is returned even when no row matches, so callers get a
                // non-null object with unset fields. If several rows match, the last one wins.
                callMetaDataObj = new CallMetaData();
                while (rs.next()) {
                    callMetaDataObj.setGcid(rs.getString(1));
                    callMetaDataObj.setCallStartDate(SIDBUtil.formatToDateUsingSolrFormat(rs
                            .getTimestamp(2)));
                }
            }
        }
        return callMetaDataObj;
    }

    public static List<CallMetaData> getMultipleCommMappingDetails(Connection connection,
            String communicationIdList) throws SQLException, ParseException {
        LOG.entering(CLASS_NAME, "getMultipleCommMappingDetails");
        String sql = SIFSExportImportQueryManager.getInstance().getQuery(
                "Q_GET_COMM_MAPPING_MULTIPLE");
        // The comma-separated list becomes one bind placeholder per entry, substituted for
        // commIdList. For example, "'a', 'b'" gives "?,?" and then binds a and b. An empty input
        // still yields one placeholder, bound to an empty string.
        String[] communicationIds = communicationIdList.split(",");
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < communicationIds.length; i++) {
            if (i > 0) {
                placeholders.append(",");
            }
            placeholders.append("?");
        }
        sql = sql.replace("commIdList", placeholders.toString());
        LOG.log(Level.FINE, "get multiple communication mapping sql " + sql);
        List<CallMetaData> callMetaDataObjectlist = new ArrayList<>();

        try (connection; PreparedStatement ps = connection.prepareStatement(sql);) {

            for (int i = 0; i < communicationIds.length; i++) {
                // Bind positions are 1-based, so entry i goes to position i + 1.
                ps.setString(i + 1, unquoteId(communicationIds[i]));
            }

            try (ResultSet rs = ps.executeQuery();) {

                while (rs.next()) {
                    CallMetaData callMetaDataObj = new CallMetaData();
                    callMetaDataObj.setGcid(rs.getString(1));
                    callMetaDataObj.setCallStartDate(SIDBUtil.formatToDateUsingSolrFormat(rs
                            .getTimestamp(2)));
                    callMetaDataObj.setCommunicationid(rs.getString(3));
                    callMetaDataObjectlist.add(callMetaDataObj);
                }
            }
        }

        return callMetaDataObjectlist;
    }

    /**
     * Trims the value and strips one pair of surrounding single quotes, turning doubled quotes
     * back into one. For example, "'it''s'" becomes "it's". Unquoted values are only trimmed, and
     * a lone "'" is kept as is.
     */
    private static String unquoteId(String id) {
        String value = id.trim();
        if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
            value = value.substring(1, value.length() - 1).replace("''", "'");
        }
        return value;
    }

	/**
	 * This method returns the existing annotations of the given communication 
	 * ID
	 * @param connection
	 * @param communicationId
	 * @return
	 * @throws SQLException
	 * @throws IOException
	 */
	public static JSONObject getExistingAnnotationsOfACommunication(
			Connection connection, String communicationId) throws SQLException,
			IOException {
		LOG.entering(CLASS_NAME, "getExistingAnnotationsOfACommunication");
		String sql = SIFSExportImportQueryManager.getInstance().getQuery(
				Q_GET_EXISTING_ANNOTATIONS);
		try (connection; PreparedStatement ps = connection.prepareStatement(sql);) {
			ps.setString(1, communicationId);

			try (ResultSet rs = ps.executeQuery();) {
				// Only the first matching row is read; null is returned when there is none.
				while (rs.next()) {
					return SIDBUtil.clobToJSON(rs.getClob(1));
				}
			}

		}

		return null;
	}

	/**
	 * This method returns all the notes for the given communication ID 
	 * @param connection
	 * @param communicationId
	 * @return
	 * @throws SQLException
	 */
	public static List<Note> getAllNotes(Connection connection,
			String communicationId) throws SQLException {
		LOG.entering(CLASS_NAME, "getAllNotes");
		List<Note> noteList = new ArrayList<>();
		String sql = SIFSExportImportQueryManager.getInstance().getQuery(
				Q_GET_ALL_NOTES);

		try (connection; PreparedStatement ps = connection.prepareStatement(sql);) {

			// The fixed "0" fills the first placeholder of the notes query and the communication
			// ID fills the second; this order must match the query text.
			ps.setString(1, "0");
			ps.setString(2, communicationId);

			try (ResultSet rs = ps.executeQuery();) {

				while (rs.next()) {
					Note note = new Note();
					note.setObjectId(rs.getString(1));
					note.setObjectTypeId(rs.getLong(2));
					note.setNoteId(rs.getLong(3));
					note.setNoteTitle(rs.getString(4));
					note.setNoteContent(rs.getString(5));
					note.setHasAttachment(rs.getBoolean(6));
					note.setAttachment(SIDBUtil.blobToByteArray(rs.getBlob(7)));
					note.setCreatedTimestamp(rs.getTimestamp(8));
					note.setReference(rs.getString(9));
					note.setAuthorId(rs.getString(10));
					note.setAuthor(rs.getString(11));
					noteList.add(note);
				}
			}

		}

		return noteList;
	}

	/**
	 * This method returns all the evidences for the given communication ID 
	 * @param connection
	 * @param communicationId
	 * @return
	 * @throws SQLException
	 */
	public static List<Evidence> getCommunicationEvidences(
			Connection connection, String communicationId) throws SQLException {
		LOG.entering(CLASS_NAME, "getCommunicationEvidences");
		List<Evidence> evidenceList = new ArrayList<>();
		String sql = SIFSExportImportQueryManager.getInstance().getQuery(
				Q_GET_COMM_RISK_EVIDENCES);

		try (connection; PreparedStatement ps = connection.prepareStatement(sql);) {

			ps.setString(1, communicationId);

			try (ResultSet rs = ps.executeQuery();) {

				while (rs.next()) {
					Evidence evidence = new Evidence();
					evidence.setEvidenceId(rs.getLong(1));
					evidence.setRiskIndicatorId(rs.getLong(2));
					evidence.setRiskScore(rs.getDouble(3));
					evidence.setTimestamp(rs.getTimestamp(4));
					evidence.setEvidenceType(rs.getString(5));
					evidence.setPartyId(rs.getLong(6));
					evidence.setDescription(rs.getString(7));
					evidence.setCommunicationId(rs.getString(8));
					evidenceList.add(evidence);
				}
			}
		}

		return evidenceList;

	}

	/**
	 * Returns the entity name for the given entity type ID, looked up in the
	 * lexicons, or null if it is not found
	 * @param entityTypeId
	 * @param request
	 * @return
	 * @throws SQLException
	 */
	public static String getEntityName(long entityTypeId,
			HttpServletRequest request) throws SQLException {
		LOG.entering(CLASS_NAME, "getEntityName");
		String entityName = null;
		// The map is rebuilt from RMSService on every call, so each lookup fetches all lexicons.
		// Returns null when the ID is absent or is mapped to a null name.
		Map<Long, String> lexiconHashMap = new HashMap<Long, String>();

		// Check whether entity is available in map or not
		createEntityMap(lexiconHashMap, request);
		if (lexiconHashMap.containsKey(entityTypeId)) {
			entityName = lexiconHashMap.get(entityTypeId);
		}

		return entityName;

	}

	/**
	 * This method creates entity map with entity type id and name
	 * @param lexiconHashMap
	 * @param request
	 */
	@SuppressWarnings("unused")
	public static void createEntityMap(Map<Long, String> lexiconHashMap,
			HttpServletRequest request) {

		// Hashmap with entity Category name as key and Entities as value
		Map<String, List<Lexicon>> lexiconMap = RMSService
				.getAllLexicons(request);

		// A null or empty lexicon map leaves lexiconHashMap unchanged.
		if (lexiconMap != null && !lexiconMap.isEmpty()) {

			for (Map.Entry<String, List<Lexicon>> pair : lexiconMap.entrySet()) {
				String category = pair.getKey();
				List<Lexicon> lexiconList = pair.getValue();
				JSONArray lexiconJSONArray = new JSONArray();
				for (Lexicon lexicon : lexiconList) {
					lexiconJSONArray.put(lexicon.getJSON());

					/* Code for adding entityType and its id into hashmap */
					Long entityTypeId = lexicon.getId();
					String entityTypeName = lexicon.getName();
					LOG.log(Level.INFO, "entityTypeId: " + entityTypeId
							+ "  entityTypeName: " + entityTypeName);
					// IDs are unique keys here. If the same ID appears in more than one category,
					// the entry visited last overwrites the earlier name, and visiting order
					// follows lexiconMap's iteration order.
					lexiconHashMap.put(entityTypeId, entityTypeName);
					/* Code ends for adding entityType and its id into hashmap */

				}

			}
		} else {
			LOG.log(Level.FINE,
					"Couldn't find entity details for given input");
		}

	}

}
