/*
 * Reads and writes communication records over JDBC: communication mappings, entities, entity
 * relationships, risk evidence, feature JSON and tags. Each method gets its SQL text from
 * DashboardQueryManager by a key constant, binds parameters by position and runs one statement.
 * Every method except getAllTags works on a connection the caller supplies and neither closes nor
 * commits it, so the caller owns the transaction. getAllTags instead opens and closes its own
 * connection from SIDB2Connection. Failed lookups return -1 for type and relation-type ids and
 * null for entity ids matched by name, and insertCommEntities writes the generated key back into
 * the object it was given.
 */
package com.ibm.sifs.services.dao;

import com.ibm.sifs.services.common.util.SIDB2Connection;
import com.ibm.sifs.services.common.util.SIDBUtil;
import com.ibm.sifs.services.common.util.SIException;
import com.ibm.sifs.services.pojo.CommEntities;
import com.ibm.sifs.services.pojo.CommEntityRel;
import com.ibm.sifs.services.pojo.CommFeatures;
import com.ibm.sifs.services.pojo.CommMapping;
import com.ibm.sifs.services.pojo.Evidence;
import com.ibm.sifs.services.util.DashboardQueryManager;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Holds only static methods; the private constructor keeps it from being instantiated.
 */
public class CommDBService {

	private static final String CLASS_NAME = CommDBService.class.getName();

	private static final Logger LOG = Logger.getLogger(CLASS_NAME);
	
	/**
	 * Each constant is a lookup key passed to DashboardQueryManager.getQuery, not SQL text itself.
	 */
	private static final String Q_CREATE_COMM_MAPPING = "Q_CREATE_COMM_MAPPING";
	private static final String Q_GET_COMM_TYPE_ID = "Q_GET_COMM_TYPE_ID";
	private static final String Q_GET_ENTITY_ID = "Q_GET_ENTITY_ID";
	private static final String Q_CREATE_COMM_ENTITIES = "Q_CREATE_COMM_ENTITIES";
	private static final String Q_GET_ENTITY_REL_TYPE_ID_MASTER = "Q_GET_ENTITY_REL_TYPE_ID_MASTER";
	private static final String Q_CREATE_COMM_ENTITY_REL = "Q_CREATE_COMM_ENTITY_REL";
	private static final String Q_GET_ENTITY_TYPE_ID = "Q_GET_ENTITY_TYPE_ID";
	private static final String Q_GET_ENTITY_ID_BY_ENTITIES_EQUAL = "Q_GET_ENTITY_ID_BY_ENTITIES_EQUAL";
	private static final String Q_GET_ENTITY_ID_BY_ENTITIES_CONTAINS = "Q_GET_ENTITY_ID_BY_ENTITIES_CONTAINS";
	private static final String Q_GET_COMM_RISK_EVIDENCES = "Q_GET_COMM_RISK_EVIDENCES";
	private static final String Q_GET_EXISTING_COMMUNICATION = "Q_GET_EXISTING_COMMUNICATION";
	private static final String Q_CREATE_COMM_FEATURES = "Q_CREATE_COMM_FEATURES";
	private static final String Q_GET_COMM_FEATURES = "Q_GET_COMM_FEATURES";
	private static final String Q_UPDATE_COMM_FEATURES = "Q_UPDATE_COMM_FEATURES";
	private static final String Q_GET_FEATURE = "Q_GET_FEATURE";	
	private static final String Q_GET_ALL_TAGS = "Q_GET_ALL_TAGS";

	private CommDBService() {
	}

	/**
	 * Binds four placeholders in this order: timestamp, type id, reference id, communication id.
	 * The query text held under Q_CREATE_COMM_MAPPING has to use the same order.
	 */
	public static void insertCommMapping(Connection conn, CommMapping commmapping) throws SQLException {
		final String METHOD_NAME = "insertCommMapping";
		LOG.entering(CLASS_NAME, METHOD_NAME);
		String query = DashboardQueryManager.getInstance().getQuery(Q_CREATE_COMM_MAPPING);
		
		try (PreparedStatement ps = conn.prepareStatement(query)) {
			ps.setTimestamp(1, commmapping.getCommDateTime());
			ps.setLong(2, commmapping.getCommTypeId());
			ps.setString(3, commmapping.getReferenceId());
			ps.setString(4,commmapping.getCommunicationId());
			ps.execute();
		}	
	}

	/**
	 * Returns the first column of the first matching row, or -1 when the name has no row. A -1 has
	 * to be handled before it is used as an id in a later insert.
	 */
	public static long getCommTypeIdFor(Connection conn, String commtypename) throws SQLException {

		String query = DashboardQueryManager.getInstance().getQuery(Q_GET_COMM_TYPE_ID);
		
		try (PreparedStatement ps = conn.prepareStatement(query)) {
			ps.setString(1, commtypename);
			// This result set is not in its own try block; closing the statement also closes it
			// under JDBC rules.
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				return rs.getLong(1);
			} else {
				return -1;
			}
		}
	}
	
	/**
	 * Needs both the entity name and the type id. It uses the same -1 "not found" convention as
	 * getCommTypeIdFor.
	 */
	public static long getEntityIdFor(Connection conn, String entityname, long entitytypeid) throws SQLException{
		
		String query = DashboardQueryManager.getInstance().getQuery(Q_GET_ENTITY_ID);
		
		try( PreparedStatement ps = conn.prepareStatement(query)){
			ps.setString(1, entityname);
			ps.setLong(2, entitytypeid);
			ResultSet rs = ps.executeQuery();
			if(rs.next()){
				return rs.getLong(1);
			} else {
				return -1;
			}
		}
	}
	
	public static long getEntityTypeIdFor(Connection conn, String entitytypename) throws SQLException{
		
		String query = DashboardQueryManager.getInstance().getQuery(Q_GET_ENTITY_TYPE_ID);
		
		try(PreparedStatement ps = conn.prepareStatement(query)){
			ps.setString(1, entitytypename);
			ResultSet rs = ps.executeQuery();
			if(rs.next()){
				return rs.getLong(1);
			} else {
				return -1;
			}		
		}
	}
	
	/**
	 * Lowercases the name before binding it. It returns a boxed Long so that no match gives null
	 * instead of -1. A null name throws NullPointerException before any query runs.
	 */
	public static Long getEntityIdForEntityEqual(Connection conn, String entityFullName) throws SQLException{
		String query = DashboardQueryManager.getInstance().getQuery(Q_GET_ENTITY_ID_BY_ENTITIES_EQUAL);
		try (PreparedStatement ps = conn.prepareStatement(query)) {
			ps.setString(1,entityFullName.toLowerCase());
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				return rs.getLong(1);
			} else {
				return null;
			}
		}
	}

	public static Long getEntityIdForEntityContains(Connection conn, String entityFullName) throws SQLException{
		String query = DashboardQueryManager.getInstance().getQuery(Q_GET_ENTITY_ID_BY_ENTITIES_CONTAINS);
		try (PreparedStatement ps = conn.prepareStatement(query)) {			
			// For "Acme Ltd" the three parameters become "%acme ltd%", "%acme ltd" and "acme
			// ltd%". These are SQL LIKE wildcard patterns for contains, ends-with and starts-with.
			ps.setString(1, "%" + entityFullName.toLowerCase() + "%");
			ps.setString(2, "%" + entityFullName.toLowerCase());
			ps.setString(3, entityFullName.toLowerCase() + "%");
			ResultSet rs = ps.executeQuery();
			// Only the first row is read, so when several entities match, the query's row order
			// decides which id comes back.
			if (rs.next()) {
				return rs.getLong(1);
			} else {
				return null;
			}
		}
	}
	
	public static void insertCommEntities(Connection conn, CommEntities commentity) throws SQLException {
		final String METHOD_NAME = "insertCommEntities";
		LOG.entering(CLASS_NAME, METHOD_NAME);
		String query = DashboardQueryManager.getInstance().getQuery(Q_CREATE_COMM_ENTITIES);
		// Stays null if the driver returns no generated key, and that null is then stored on the
		// entity.
		Long generatedId = null;
		try (PreparedStatement ps = conn.prepareStatement(query,Statement.RETURN_GENERATED_KEYS)) {
			// A null reference id is bound through setString(1, null) because calling setLong on a
			// null Long would throw NullPointerException when it unboxes.
			if(commentity.getEntityReferenceId() == null){
				ps.setString(1, null);
			}
			else{
				ps.setLong(1, commentity.getEntityReferenceId());
			}
			ps.setLong(2, commentity.getEntityTypeId());
			ps.setString(3, commentity.getEntityName());
			ps.execute();
			try(ResultSet rs = ps.getGeneratedKeys()){
				// If several keys come back, the last one wins.
				while(rs.next()){
					generatedId = rs.getLong(1);
				}
			}
			commentity.setEntityId(generatedId);
		}	
	}
	
	/**
	 * Looks up a relation type id by name and returns -1 when there is no match, like the other id
	 * lookups.
	 */
	public static long getEntityRelIdForEntityRelTypeName(Connection conn, String entityReltypeName) throws SQLException{
		
		String query = DashboardQueryManager.getInstance().getQuery(Q_GET_ENTITY_REL_TYPE_ID_MASTER);
		
		try( PreparedStatement ps = conn.prepareStatement(query)){
			ps.setString(1, entityReltypeName);
			ResultSet rs = ps.executeQuery();
			if(rs.next()){
				return rs.getLong(1);
			} else {
				return -1;
			}
		}
	}
	
	/**
	 * The binding order is relation type, target entity, communication id, then source entity. The
	 * source comes last, not second, so a reordered query must keep this order.
	 */
	public static void insertCommEntityRel(Connection conn, CommEntityRel commentityrel) throws SQLException {
		final String METHOD_NAME = "insertcommEntityRel";
		LOG.entering(CLASS_NAME, METHOD_NAME);
		String query = DashboardQueryManager.getInstance().getQuery(Q_CREATE_COMM_ENTITY_REL);
		
		try (PreparedStatement ps = conn.prepareStatement(query)) {
			ps.setLong(1, commentityrel.getEntityRelTypeId());
			ps.setLong(2, commentityrel.getTargetEntityId());
			ps.setString(3, commentityrel.getCommunicationId());
			ps.setLong(4, commentityrel.getSourceEntityId());
			ps.execute();
		}	
	}
	
	/**
	 * Maps eight columns by position into Evidence objects. With no rows it returns an empty list,
	 * never null.
	 */
	public static List<Evidence> getCommunicationEvidences(Connection conn, String communicationId) throws SQLException{
		
		final String METHOD_NAME = "getCommunicationEvidences";
		LOG.entering(CLASS_NAME, METHOD_NAME);
		
		List<Evidence> evidenceList = new ArrayList<Evidence>();
		String query = DashboardQueryManager.getInstance().getQuery(Q_GET_COMM_RISK_EVIDENCES);
		
		try(PreparedStatement ps = conn.prepareStatement(query)){
			ps.setString(1, communicationId);
			try(ResultSet rs = ps.executeQuery()){
				while(rs.next()){
					Evidence evidence = new Evidence();
					evidence.setEvidenceId(rs.getLong(1));
					evidence.setRiskIndicatorId(rs.getLong(2));
					evidence.setRiskScore(rs.getDouble(3));
					evidence.setTimestamp(rs.getTimestamp(4));
					evidence.setEvidenceType(rs.getString(5));
					// getLong returns 0 for a SQL NULL, so a missing party id shows up as 0 rather
					// than null.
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
	 * Returns true if any row's first column is above zero. No rows, or only zero counts, give
	 * false.
	 */
	public static boolean getExistingCommunication(Connection conn, String communicationId) throws SQLException{
		final String METHOD_NAME = "getExistingCommunication";
		LOG.entering(CLASS_NAME, METHOD_NAME);
		boolean commMappExists = false;
		
		int count = 0;
		String query = DashboardQueryManager.getInstance().getQuery(Q_GET_EXISTING_COMMUNICATION);
		try(PreparedStatement ps = conn.prepareStatement(query)){
			ps.setString(1, communicationId);
			try(ResultSet rs =ps.executeQuery()){
				while(rs.next()){
					count = rs.getInt(1);
					if(count > 0){
						commMappExists = true;
					}
					
				}
			}
		}
		return commMappExists;
		
	}
	
	/**
	 * Each row replaces the previous object, so only the last row is returned, and null comes back
	 * when there are no rows. SIDBUtil.clobToJSON may throw SIException, which is passed on to the
	 * caller.
	 */
	public static CommFeatures getAllCommFeatures(Connection conn,String communicationId) throws SQLException, SIException {
		
		final String METHOD_NAME = "getAllCommFeatures";
		LOG.entering(CLASS_NAME, METHOD_NAME);
		
		//Get All comm Features
		String query = DashboardQueryManager.getInstance().getQuery(Q_GET_COMM_FEATURES);
		CommFeatures commEditObj = null;
		try (PreparedStatement ps = conn.prepareStatement(query)) {
			ps.setString(1, communicationId);

			try (ResultSet rs = ps.executeQuery()) {

				while (rs.next()) {
					commEditObj = new CommFeatures();
				    commEditObj.setCommunicationId(rs.getString(1));
				    commEditObj.setFeatures(SIDBUtil.clobToJSON(rs.getClob(2)));
				}
			}
		}
		return commEditObj;
	}
	
	
	/**
	 * A null feature is stored as SQL NULL of CLOB type. Otherwise the text is copied into a Clob
	 * created on the same connection.
	 */
	public static void insertCommFeatures(Connection conn, String communicationId, String feature) throws SQLException, SIException {
		
		final String METHOD_NAME = "insertCommFeatures";
		LOG.entering(CLASS_NAME, METHOD_NAME);
		String query = DashboardQueryManager.getInstance().getQuery(Q_CREATE_COMM_FEATURES);
		
		Clob myClobObj = null;
		try (PreparedStatement ps = conn.prepareStatement(query)) {
			ps.setString(1, communicationId);
					
			if(feature!=null){
				myClobObj = conn.createClob();
				myClobObj.setString(1, feature);
				ps.setClob(2, myClobObj);
			}else{
				ps.setNull(2, Types.CLOB);
			}
			
			ps.execute();
		} finally {
			if (myClobObj != null) {
				myClobObj.free();
			}
		}
	}
	
	/**
	 * The parameter order is the reverse of insertCommFeatures: the feature CLOB is parameter 1
	 * and the communication id is parameter 2.
	 */
	public static void updateCommFeatures(Connection conn, String communicationId, String feature) throws SQLException, SIException {
		
		final String METHOD_NAME = "updateCommFeatures";
		LOG.entering(CLASS_NAME, METHOD_NAME);
		String query = DashboardQueryManager.getInstance().getQuery(Q_UPDATE_COMM_FEATURES);
		
		Clob myClobObj = null;
		try (PreparedStatement ps = conn.prepareStatement(query)) {
			
		if(feature!=null){
			myClobObj = conn.createClob();
			myClobObj.setString(1, feature);
			ps.setClob(1, myClobObj);
		}else{
			ps.setNull(1, Types.CLOB);
		}
		
		ps.setString(2, communicationId);
			
		// Uses executeUpdate but ignores the row count, so updating an id with no stored row
		// passes silently.
		ps.executeUpdate();
		} finally {
			if (myClobObj != null) {
				myClobObj.free();
			}
		}
	}
	
	/**
	 * Reads only the feature column, so the returned CommFeatures has no communication id set,
	 * unlike getAllCommFeatures. The last row wins, and null comes back when there are no rows.
	 */
	public static CommFeatures getCommFeatures(Connection conn,String communicationId) throws SQLException, SIException {
		
		final String METHOD_NAME = "CommMapping";
		LOG.entering(CLASS_NAME, METHOD_NAME);
		
		//Get comm features
		String query = DashboardQueryManager.getInstance().getQuery(Q_GET_FEATURE);
		CommFeatures commfeat = null;
		
		
		try (PreparedStatement ps = conn.prepareStatement(query)) {
			ps.setString(1, communicationId);

			try (ResultSet rs = ps.executeQuery()) {

				while (rs.next()) {
					commfeat = new CommFeatures();
					commfeat.setFeatures(SIDBUtil.clobToJSON(rs.getClob(1)));
				}
			}
		}
		return commfeat;
	}
	
	/**
	 * Takes its own connection instead of a caller's. The nested try-with-resources blocks close
	 * the result set, then the statement, then the connection, even when an exception is thrown.
	 */
	public static List<String> getAllTags() throws SQLException, SIException {

		final String METHOD_NAME = "getAllTags";
		LOG.entering(CLASS_NAME, METHOD_NAME);

		// Stays empty when the query returns no rows. Each tag is added in the order the rows
		// arrive, and SQL NULL values are kept as null entries.
		List<String> tagList = new ArrayList<String>();
		String query = DashboardQueryManager.getInstance().getQuery(Q_GET_ALL_TAGS);
		
		try (Connection conn = SIDB2Connection.getConnection()) {
			try (PreparedStatement ps = conn.prepareStatement(query)) {
				
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						String tagName = rs.getString(1);
						tagList.add(tagName);
					}
				}
			}
		}
		return tagList;
	}
}
