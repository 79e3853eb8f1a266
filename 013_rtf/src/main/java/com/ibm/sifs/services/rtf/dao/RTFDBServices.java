/*
 * Provides static JDBC operations on party data: resolving a party id from an employee id, reading
 * a party's names and contact points into a Party, and removing an employee's party records. Each
 * public method fetches its SQL text by key from RTFQueryManager and opens its own connection from
 * SIDB2Connection. The removal path shares one connection, with autocommit off, across private
 * delete and update helpers so that all steps commit or roll back together. Bind parameters are
 * positional, so each helper's setter order must match the query text stored under its key.
 */
package com.ibm.sifs.services.rtf.dao;

import com.ibm.sifs.services.common.util.SIDB2Connection;
import com.ibm.sifs.services.common.util.SIDBUtil;
import com.ibm.sifs.services.common.util.SIException;
import com.ibm.sifs.services.rtf.pojo.Party;
import com.ibm.sifs.services.rtf.util.RTFQueryManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RTFDBServices {

  private static final String CLASS_NAME = RTFDBServices.class.getName();
  private static final Logger LOG =
      Logger.getLogger(RTFDBServices.CLASS_NAME);
  /**
   * These constants are lookup keys into RTFQueryManager, not SQL. Changing a value needs a
   * matching query entry there.
   */
  private static final String Q_GET_PARTY_ID_FOR_EMPLOYEE_ID =
      "Q_GET_PARTY_ID_FOR_EMPLOYEE_ID";
  private static final String Q_DELETE_PARTY_EXT_ATTR =
      "Q_DELETE_PARTY_EXT_ATTR";
  private static final String Q_DELETE_PARTY_CONTACT_POINT =
      "Q_DELETE_PARTY_CONTACT_POINT";
  private static final String Q_DELETE_PARTY_BEHAVIOR_PROFILE =
      "Q_DELETE_PARTY_BEHAVIOR_PROFILE";
  private static final String Q_DELETE_PARTY_RISK_SCORE =
      "Q_DELETE_PARTY_RISK_SCORE";
  private static final String Q_DELETE_PARTY_PROFILE =
      "Q_DELETE_PARTY_PROFILE";
  private static final String Q_UPDATE_COMM_ENTITIES =
      "Q_UPDATE_COMM_ENTITIES";
  private static final String Q_UPDATE_PARTY_MASTER =
      "Q_UPDATE_PARTY_MASTER";
  private static final String Q_GET_PARTY_DEATILS =
      "Q_GET_PARTY_DEATILS";

  /*
  *Privatizing constructor to prevent instantiation of this class
  */
  private RTFDBServices() {
  }

  /* getPartyIdForEmployeeId
  Description : This method will take employee id as parameter and returns long
value which is representing party id for the same employee id*/
  public static long getPartyIdForEmployeeId(String employeeId)
      throws SQLException, SIException {

    LOG.entering(CLASS_NAME, "getPartIdForEmployeeId");
    String sql =
        RTFQueryManager.getInstance()
            .getQuery(RTFDBServices.Q_GET_PARTY_ID_FOR_EMPLOYEE_ID);
    // Returns 0 when no row matches. If several rows match, the loop keeps the last row's value:
    // rows giving 11 then 42 yield 42.
    long partyId = 0;

    // Try-with-resources closes the result set, statement and connection in reverse order,
    // including when an exception is thrown.
    try (Connection connection = SIDB2Connection.getConnection()) {
      try (PreparedStatement ps = connection.prepareStatement(sql)) {
        ps.setString(1, employeeId);
        try (ResultSet rs = ps.executeQuery()) {
          while (rs.next()) {
            partyId = rs.getLong(1);
          }
        }
      }
    }

    return partyId;
  }

  /**
   * Each delete helper uses the caller's connection and neither commits nor closes it. It returns
   * the affected row count, which removeEmployeeDetails does not use.
   */
  private static int deletePartyExtAttribute(Connection connection,
      long partyId) throws SQLException {
    LOG.entering(CLASS_NAME, "deletePartyExtAttribute");
    String sql =
        RTFQueryManager.getInstance()
            .getQuery(RTFDBServices.Q_DELETE_PARTY_EXT_ATTR);
    int deletePartyRecord = 0;
    try (PreparedStatement ps = connection.prepareStatement(sql)) {
      ps.setLong(1, partyId);
      deletePartyRecord = ps.executeUpdate();
    }
    return deletePartyRecord;
  }

  private static int deletePartyContactPoint(Connection connection,
      long partyId) throws SQLException {
    LOG.entering(CLASS_NAME, "deletePartyContactPoint");
    String sql =
        RTFQueryManager.getInstance()
            .getQuery(RTFDBServices.Q_DELETE_PARTY_CONTACT_POINT);
    int deletePartyRecord = 0;
    try (PreparedStatement ps = connection.prepareStatement(sql)) {
      ps.setLong(1, partyId);
      deletePartyRecord = ps.executeUpdate();
    }
    return deletePartyRecord;
  }

  private static int deletePartyBehaviorProfile(Connection connection,
      long partyId) throws SQLException {
    LOG.entering(CLASS_NAME, "deletePartyBehaviorProfile");
    String sql =
        RTFQueryManager.getInstance()
            .getQuery(RTFDBServices.Q_DELETE_PARTY_BEHAVIOR_PROFILE);
    int deletePartyRecord = 0;
    try (PreparedStatement ps = connection.prepareStatement(sql)) {
      ps.setLong(1, partyId);
      deletePartyRecord = ps.executeUpdate();
    }
    return deletePartyRecord;
  }

  private static int deletePartyRiskScore(Connection connection, long partyId)
      throws SQLException {
    LOG.entering(CLASS_NAME, "deletePartyRiskScore");
    String sql =
        RTFQueryManager.getInstance()
            .getQuery(RTFDBServices.Q_DELETE_PARTY_RISK_SCORE);
    int deletePartyRecord = 0;
    try (PreparedStatement ps = connection.prepareStatement(sql)) {
      ps.setLong(1, partyId);
      deletePartyRecord = ps.executeUpdate();
    }
    return deletePartyRecord;
  }

  private static int deletePartyProfile(Connection connection, long partyId)
      throws SQLException {
    LOG.entering(CLASS_NAME, "deletePartyProfile");
    String sql =
        RTFQueryManager.getInstance()
            .getQuery(RTFDBServices.Q_DELETE_PARTY_PROFILE);
    int deletePartyRecord = 0;
    try (PreparedStatement ps = connection.prepareStatement(sql)) {
      ps.setLong(1, partyId);
      deletePartyRecord = ps.executeUpdate();
    }
    return deletePartyRecord;
  }

  private static int updateCommEntities(Connection connection, long partyId)
      throws SQLException {
    LOG.entering(CLASS_NAME, "updateCommEntities");
    String sql =
        RTFQueryManager.getInstance()
            .getQuery(RTFDBServices.Q_UPDATE_COMM_ENTITIES);
    int updateCommEntitiesResult = 0;
    try (PreparedStatement ps = connection.prepareStatement(sql)) {
      // Parameter 1 is bound to a BIGINT SQL NULL and parameter 2 to the party id; this order must
      // match the query's placeholders.
      ps.setNull(1, Types.BIGINT);
      ps.setLong(2, partyId);
      updateCommEntitiesResult = ps.executeUpdate();
    }
    return updateCommEntitiesResult;
  }

  private static int updatePartyMaster(Connection connection, long partyId)
      throws SQLException, ParseException {
    LOG.entering(CLASS_NAME, "updatePartyMaster");
    String sql =
        RTFQueryManager.getInstance()
            .getQuery(RTFDBServices.Q_UPDATE_PARTY_MASTER);
    int updatePartyMasterResult = 0;
    try (PreparedStatement ps = connection.prepareStatement(sql)) {
      // The same empty string fills each text parameter being blanked. Parameters 1 to 11 carry
      // new values and parameter 12 selects the row by party id.
      String str = "";
      ps.setString(1, "Removed");
      ps.setString(2, str);
      ps.setString(3, str);
      ps.setString(4, str);
      ps.setNull(5, Types.BIGINT);
      ps.setString(6, "N");
      ps.setString(7, "deactivated");
      ps.setString(8, str);
      ps.setString(9, str);
      // The party id is also written as text here, in addition to its use as the key in parameter
      // 12.
      ps.setString(10, Long.toString(partyId));
      // A fixed date is parsed by SIDBUtil.parseToDate. A ParseException from it aborts the whole
      // removal and triggers the rollback in removeEmployeeDetails.
      ps.setDate(11, SIDBUtil.parseToDate("01/01/1970"));
      ps.setLong(12, partyId);
      updatePartyMasterResult = ps.executeUpdate();
    }
    return updatePartyMasterResult;
  }

  /* removeEmployeeDetails
  Description : it will delete all employee details associated with this party id and returns the number of party master rows updated*/
  public static int removeEmployeeDetails(long partyId) throws SQLException,
      SIException, ParseException {

    LOG.entering(CLASS_NAME, "removeEmployeeDetails");
    int rowChanged = 0;
    Connection connection = null;
    try {
      connection = SIDB2Connection.getConnection();
      // With autocommit off, the seven statements form one transaction. Otherwise each delete
      // would commit on its own, and a later failure would leave an employee partly removed.
      connection.setAutoCommit(false);
      // Dependent records are cleared first and the party master is updated last. Only that last
      // step's row count is returned.
      deletePartyExtAttribute(connection, partyId);
      deletePartyContactPoint(connection, partyId);
      deletePartyBehaviorProfile(connection, partyId);
      deletePartyRiskScore(connection, partyId);
      deletePartyProfile(connection, partyId);
      updateCommEntities(connection, partyId);
      rowChanged = updatePartyMaster(connection, partyId);
      // Nothing from the steps above is persisted until this commit succeeds.
      connection.commit();
    } catch (SQLException | SIException | ParseException ex) {
      LOG.log(Level.SEVERE, "Error removing employee " + ex.getMessage(), ex);
      // Rollback runs only if a connection was obtained; if getConnection itself failed there is
      // nothing to undo. The caught exception is then rethrown. A failure inside this block is
      // logged and thrown as a SQLException.
      try {
        if (connection != null) {
          connection.rollback();
        }
        throw ex;
      } catch (SQLException sqlEx) {
        LOG.log(Level.SEVERE, "Error rollbacking connection "
            + sqlEx.getMessage(), sqlEx);
        throw sqlEx;
      }
    } finally {
      // This close runs on both success and failure. A close error is only logged, so it does not
      // replace the method's result or the exception already in flight.
      try {
        if (connection != null && !connection.isClosed()) {
          connection.close();
        }
      } catch (SQLException ex) {
        LOG.log(Level.SEVERE, "Error closing connection " + ex.getMessage(),
            ex);
      }
    }

    return rowChanged;
  }

  /* getPartyDetails
  Description : it will take party id of an employee as parameter and returns names and contact points of that employee*/
  public static Party getPartyDetails(long partyId) throws SQLException,
      SIException {

    LOG.entering(CLASS_NAME, "getPartyDetails");
    // Sets merge repeated values across result rows. For example, two rows with the same first and
    // last name add a single name.
    HashSet<String> partyNameSet = new HashSet<>();
    HashSet<String> contactPointSet = new HashSet<>();
    Party partyObject = new Party();
    String sql =
        RTFQueryManager.getInstance().getQuery(
            RTFDBServices.Q_GET_PARTY_DEATILS);

    try (Connection connection = SIDB2Connection.getConnection()) {
      try (PreparedStatement ps = connection.prepareStatement(sql)) {
        ps.setLong(1, partyId);
        try (ResultSet rs = ps.executeQuery()) {
          while (rs.next()) {
            String partyFirstName = rs.getString(1);
            String partyLastName = rs.getString(2);
            partyNameSet.add(getPartyName(partyFirstName, partyLastName));
            String partyPrimaryContactPoint = rs.getString(3);
            // Contact points are trimmed before insertion, so values differing only by surrounding
            // spaces count as one entry.
            contactPointSet.add(partyPrimaryContactPoint.trim());
            String partyAlternatContactPoint = rs.getString(4);
            contactPointSet.add(partyAlternatContactPoint.trim());
          }
        }
      }
    }

    // With no matching rows, the returned Party still carries the id, along with two empty sets.
    partyObject.setPartyId(partyId);
    partyObject.setPartyName(partyNameSet);
    partyObject.setContactPoint(contactPointSet);
    return partyObject;
  }

  /**
   * Joins the two parts with a space and trims the result, so an empty part leaves no stray space:
   * "Ann" and "" give "Ann". A null part is appended by StringBuffer as the text "null".
   */
  private static String getPartyName(String partyFirstName, String partyLastName) {
    StringBuffer stringBuffer = new StringBuffer();
    stringBuffer.append(partyFirstName);
    stringBuffer.append(" ");
    stringBuffer.append(partyLastName);
    return stringBuffer.toString().trim();
  }
}
