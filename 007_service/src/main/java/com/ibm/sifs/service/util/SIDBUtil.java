/*
 * Runs the getGlobalId query for a communication id and returns its global id, a stored time
 * converted to epoch milliseconds, and a third column.
 */
package com.ibm.sifs.service.util;

import com.ibm.sifs.services.common.util.SIDB2Connection;
import com.ibm.sifs.services.common.util.SIException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.logging.Logger;

public class SIDBUtil {

	private static Logger LOG = Logger.getLogger(SIDBUtil.class.getName());
	
	/**
	 * Returns three slots: [0] column 1, [1] column 2 parsed as UTC and turned into epoch
	 * milliseconds as text, [2] column 3. With no rows all slots stay null; with several rows the
	 * last row wins. Slot 1 stays null when column 2 is null or empty.
	 */
	public String[] getGlobalIdAndStartTime(String commId) throws SQLException, ParseException, SIException {		
		String [] retArr = new String[3];
		String stringTime;
		Long epochTime;
		
		String sql = EcommDIQueryManager.getInstance().getQuery("getGlobalId");
		try (Connection connection = SIDB2Connection.getConnection(); PreparedStatement ps = connection.prepareStatement(sql);) {
			ps.setString(1, commId);
			try (ResultSet rs = ps.executeQuery();) {
				while (rs.next()) {
					retArr[0] = rs.getString(1);
					stringTime = rs.getString(2);
					String datePattern = null;
					if(stringTime!=null && stringTime.length()>0) {
						// A dot means fractional seconds, so the millisecond pattern is chosen;
						// text matching neither pattern throws ParseException.
						if(stringTime.contains(".")) {
							datePattern = "yyyy-MM-dd HH:mm:ss.SSS";
						} else {
							datePattern = "yyyy-MM-dd HH:mm:ss";
						}
						SimpleDateFormat sdf = new java.text.SimpleDateFormat(datePattern);
						sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
						Date parsedDate = sdf.parse(stringTime);
						epochTime = parsedDate.getTime();
						retArr[1] = epochTime.toString();
					}
					retArr[2] = rs.getString(3);
				}
			}
		}
		return retArr;
	}
}
