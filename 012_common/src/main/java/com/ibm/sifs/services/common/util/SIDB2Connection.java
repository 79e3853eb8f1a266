/*
 * Looks up a JDBC DataSource once, at class load, through JNDI, using the name SIJNDIManager
 * returns for SI_DB_JNDI_NAME. It then hands out connections from it.
 */
package com.ibm.sifs.services.common.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * The Class SIDB2Connection.
 *
 */
public class SIDB2Connection {
  private static Logger LOG = Logger.getLogger(SIDB2Connection.class.getName());
  private static DataSource dataSource = null;

  static {
    try {
      Context initContext = new InitialContext();
      dataSource = (DataSource) initContext.lookup(SIJNDIManager.getValue("SI_DB_JNDI_NAME"));
      initContext.close();
    } catch (NamingException e) {
      // The lookup failure is only logged, so dataSource stays null and every later getConnection
      // call throws SIException.
      LOG.log(Level.SEVERE, e.getMessage(), e);
    }
  }
	/**
	 * Default constructor.
	 */
	private SIDB2Connection() {
	}
	
	
	 public static DataSource getDataSource() {
		    return dataSource;
		  }

	/**
	 * Each call asks the DataSource for a connection, which the caller then owns and must close.
	 */
	public static Connection getConnection() throws SQLException, SIException  {
		if (dataSource != null) {
		  return dataSource.getConnection();
		}
		throw new SIException("Datasource is null");
	
	}
	

}
