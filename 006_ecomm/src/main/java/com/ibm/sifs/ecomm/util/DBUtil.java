/*
 * Records daily communication counts in a relational database through one JDBC connection kept in
 * a static field and shared by all instances. initialize must run before any insert: it loads the
 * driver class, opens the connection from the jdbcClass, url, userName and password entries, and
 * returns at once on later calls. persistProfileInDB picks the enterprise or party insert by
 * profile name, then binds today's date and the count.
 */
package com.ibm.sifs.ecomm.util;

import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Calendar;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class DBUtil {
	private transient Logger sifsLogger = LogManager.getLogger(DBUtil.class);
	private static Connection connection;

	public synchronized void initialize(Map<String,String> config) throws Exception {
		// The class lock guards the static connection across instances; the method's own
		// synchronized covers only one instance.
		synchronized(DBUtil.class){
		try{
			if(connection !=null){
				return;
			}
			Class.forName(config.get("jdbcClass"));
			String url  		= config.get("url");
			String user         = config.get("userName");
			String password     = config.get("password");
			connection =  DriverManager.getConnection(url,user,password);
		}catch(Exception ex){
			sifsLogger.info("Exception create jdbc connection",ex);
		}
		}
	}
	
	public void persistProfileInDB(String profileName,int commCount)throws Exception{
		sifsLogger.info("Persisting "+profileName+" of "+commCount+ " communications");
		Date profileDate = getProfileDate();
		// Profile names are compared case-insensitively; any other name persists nothing.
		if(SIFSConstants.ENTERPRISE.equalsIgnoreCase(profileName)){
			persistEnterpriseProfile(profileDate, commCount);
		}else if(SIFSConstants.PROFILE_PARTY.equalsIgnoreCase(profileName)){
			persistPartyProfile(profileDate, commCount);
		}
	}
	
	private Date getProfileDate() throws Exception{
		// get the current date
		Calendar currentDate = Calendar.getInstance();
		// create another calendar
		Calendar nextDate = Calendar.getInstance();
		// clear() resets the time fields, so a call at 15:42 yields today at 00:00 local time.
		nextDate.clear();
		nextDate.set(Calendar.YEAR, currentDate.get(Calendar.YEAR));
		nextDate.set(Calendar.MONTH, currentDate.get(Calendar.MONTH));
		nextDate.set(Calendar.DAY_OF_MONTH, currentDate.get(Calendar.DAY_OF_MONTH));
		Date profileStartDate = new java.sql.Date(nextDate.getTime().getTime());
		return profileStartDate;
	}
	
	private void persistEnterpriseProfile(Date profileStartDate,int commCount)throws Exception{
		String query = SIFSConstants.INSERT_QUERY;
		PreparedStatement pStmt = null;
		try{
			// The query constant must take a date and then a count as its two parameters. Failures
			// are logged, not rethrown, and the statement is closed while the shared connection
			// stays open.
			pStmt = connection.prepareStatement(query);
			pStmt.setDate(1,profileStartDate);
			pStmt.setInt(2, commCount);
			pStmt.executeUpdate();
			sifsLogger.info("Successuflly persisted enterprise profile details");
		}catch(Exception ex){
			sifsLogger.error("Exception while persisting enterprise profile",ex);
		}finally{
			if(pStmt != null){
				try{ pStmt.close(); }catch(Exception e){ sifsLogger.error("Exception closing statement",e); }
			}
		}
	}
	
	private void persistPartyProfile(Date profileStartDate,int commCount)throws Exception{
		String query = SIFSConstants.INSERT_PROF_PARTY_QUERY;
		PreparedStatement pStmt = null;
		try{
			pStmt = connection.prepareStatement(query);
			pStmt.setDate(1,profileStartDate);
			pStmt.setInt(2, commCount);
			pStmt.executeUpdate();
			sifsLogger.info("Successuflly persisted party profile details");
		}catch(Exception ex){
			sifsLogger.error("Exception while persisting party profile",ex);
		}finally{
			if(pStmt != null){
				try{ pStmt.close(); }catch(Exception e){ sifsLogger.error("Exception closing statement",e); }
			}
		}
	}
}
