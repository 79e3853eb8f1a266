/*
 * Static helpers that convert between JDBC date and time types, epoch milliseconds and fixed text
 * patterns. They also turn CLOB and BLOB columns into strings, JSON or bytes, build quoted SQL IN
 * lists and Base64-encode bytes. Each formatting or parsing method builds its own SimpleDateFormat
 * inside a new ThreadLocal on every call, so no formatter is shared between calls. Null input
 * yields null, while text a parser cannot read throws ParseException. Some methods pin UTC or a
 * caller-given zone; the others use the JVM default zone, so read each method before swapping one
 * for another.
 */
package com.ibm.sifs.services.common.util;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import javax.xml.bind.DatatypeConverter;

import org.json.JSONObject;

public class SIDBUtil {
	private SIDBUtil() {
		// Make it utility class by having private constructor
	}
	
	/**
	 * Days are subtracted through Calendar, which rolls over month and year boundaries. With
	 * days=7 the result is one week earlier, and a negative count moves the date forward.
	 */
	public static Date getSQLFromDate(Date sqlToDate, int days) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(sqlToDate);
		cal.add(Calendar.DATE, -days);
		return new Date(cal.getTimeInMillis());
	}

	/**
	 * Calendar moves the time back by the given seconds, so seconds=90 turns 10:00:00 into
	 * 09:58:30. Only milliseconds pass through Calendar, so the input's nanoseconds below one
	 * millisecond are not carried into the new Timestamp.
	 */
	public static Timestamp getSQLFromTimestampMinusSeconds(Timestamp dateTime, int seconds) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(dateTime);
		cal.add(Calendar.SECOND, -seconds);

		return new Timestamp(cal.getTime().getTime());
	}

	public static Timestamp getSQLFromTimestampPlusSeconds(Timestamp dateTime, int seconds) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(dateTime);
		cal.add(Calendar.SECOND, seconds);

		return new Timestamp(cal.getTime().getTime());
	}
	
	/**
	 * Formats in the JVM default time zone, so the same instant can print as different days on
	 * servers set to different zones.
	 */
	public static String formatToDate(Date date) {
		ThreadLocal<DateFormat> df = new ThreadLocal<DateFormat>() {
			@Override
			protected DateFormat initialValue() {
				return new SimpleDateFormat("MM/dd/yyyy");
			}
		};
		if (date != null) {
			return df.get().format(date);
		}
		return null;
	}
	
	public static String formatToDate(Timestamp timestamp) {
		ThreadLocal<DateFormat> df = new ThreadLocal<DateFormat>() {
			@Override
			protected DateFormat initialValue() {
				return new SimpleDateFormat("MM/dd/yyyy");
			}
		};
		if (timestamp != null) {
			return df.get().format(timestamp);
		}
		return null;
	}
	
	public static String formatToDateUsingSolrFormat(Date date) {
		ThreadLocal<DateFormat> df = new ThreadLocal<DateFormat>() {
			@Override
			protected DateFormat initialValue() {
				return new SimpleDateFormat("yyyy-MM-dd");
			}
		};
		if (date != null) {
			return df.get().format(date);
		}
		return null;
	}

	public static String formatToDateUsingSolrFormat(Timestamp timestamp) {
		ThreadLocal<DateFormat> df = new ThreadLocal<DateFormat>() {
			@Override
			protected DateFormat initialValue() {
				return new SimpleDateFormat("yyyy-MM-dd");
			}
		};
		if (timestamp != null) {
			return df.get().format(timestamp);
		}
		return null;
	}
	
	/**
	 * The zone id goes to TimeZone.getTimeZone, which returns GMT for an id it does not know
	 * instead of failing.
	 */
	public static String formatToDateWithTimeZone(Date date, final String timezone) {
		ThreadLocal<DateFormat> df = new ThreadLocal<DateFormat>() {
			@Override
			protected DateFormat initialValue() {
				SimpleDateFormat sdf=new SimpleDateFormat("MM/dd/yyyy");
				TimeZone utc =  TimeZone.getTimeZone(timezone);
				sdf.setTimeZone(utc);    
				return sdf;
			}
		};
		if (date != null) {
			return df.get().format(date);
		}
		return null;
	}
	
	public static String formatToDateWithTimeZone(Timestamp timestamp, final String timezone) {
		ThreadLocal<DateFormat> df = new ThreadLocal<DateFormat>() {
			@Override
			protected DateFormat initialValue() {
				SimpleDateFormat sdf=new SimpleDateFormat("MM/dd/yyyy");
				TimeZone utc=TimeZone.getTimeZone(timezone);
				sdf.setTimeZone(utc);    
				return sdf;
			}
		};
		if (timestamp != null) {
			return df.get().format(timestamp);
		}
		return null;
	}
	
	/**
	 * HH is the 24-hour field, so a time of 13:05:00 prints as 13:05:00, not 01:05:00.
	 */
	public static String formatToTime(Time time) {
		ThreadLocal<DateFormat> df = new ThreadLocal<DateFormat>() {
			@Override
			protected DateFormat initialValue() {
				return new SimpleDateFormat("HH:mm:ss");
			}
		};
		if (time != null) {
			return df.get().format(time);
		}
		return null;
	}
	
	public static String formatToTime(Timestamp timestamp) {
		ThreadLocal<DateFormat> df = new ThreadLocal<DateFormat>() {
			@Override
			protected DateFormat initialValue() {
				return new SimpleDateFormat("HH:mm:ss");
			}
		};
		if (timestamp != null) {
			return df.get().format(timestamp);
		}
		return null;
	}
	
	public static String formatToTimestamp(Timestamp timestamp) {
		ThreadLocal<DateFormat> df = new ThreadLocal<DateFormat>() {
			@Override
			protected DateFormat initialValue() {
				return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
			}
		};
		if (timestamp != null) {
			return df.get().format(timestamp);
		}
		return null;
	}
	
	/**
	 * Reads the text as midnight UTC, unlike parseToTimestamp(String), which uses the default
	 * zone. SimpleDateFormat.parse throws ParseException if the text does not start with a
	 * readable date, and it ignores trailing text after a valid prefix.
	 */
	public static Date parseToDate(String dateString) throws ParseException {
		ThreadLocal<DateFormat> df = new ThreadLocal<DateFormat>() {
			@Override
			protected DateFormat initialValue() {
				SimpleDateFormat sdf= new SimpleDateFormat("MM/dd/yyyy");
				sdf.setTimeZone(SICommonConstants.UTC_TIMEZONE);
				return sdf;
			}
		};
		if (dateString != null) {
			java.util.Date utilDate = df.get().parse(dateString);
			if (utilDate != null) {
				return new Date(utilDate.getTime());
			}
		}
		return null;
	}
	
	public static Timestamp parseToTimestamp(String dateString) throws ParseException {
		ThreadLocal<DateFormat> df = new ThreadLocal<DateFormat>() {
			@Override
			protected DateFormat initialValue() {
				return new SimpleDateFormat("MM/dd/yyyy");
			}
		};
		if (dateString != null) {
			java.util.Date utilDate = df.get().parse(dateString);
			if (utilDate != null) {
				return new Timestamp(utilDate.getTime());
			}
		}
		return null;
	}
	
	/**
	 * The caller's pattern is read in UTC. An invalid pattern makes SimpleDateFormat throw
	 * IllegalArgumentException when df.get() first builds the formatter.
	 */
	public static Timestamp parseToTimestamp(String timestampString, final String timestampFormat) throws ParseException {
		ThreadLocal<DateFormat> df = new ThreadLocal<DateFormat>() {
			@Override
			protected DateFormat initialValue() {
				SimpleDateFormat sdf= new SimpleDateFormat(timestampFormat);
				sdf.setTimeZone(SICommonConstants.UTC_TIMEZONE);
				return sdf;
			}
		};
		if (timestampString != null) {
			java.util.Date utilDate = df.get().parse(timestampString);
			if (utilDate != null) {
				return new Timestamp(utilDate.getTime());
			}
		}
		return null;
	}
	
	public static Date parseToDashDate(String dateString) throws ParseException {
		ThreadLocal<DateFormat> df = new ThreadLocal<DateFormat>() {
			@Override
			protected DateFormat initialValue() {
				return new SimpleDateFormat("yyyy-MM-dd");
			}
		};
		if (dateString != null) {
			java.util.Date utilDate = df.get().parse(dateString);
			if (utilDate != null) {
				return new Date(utilDate.getTime());
			}
		}
		return null;
	}
	
	
	/**
	 * The quoted 'Z' is matched as a literal letter, not as a zone, so the text is read in the JVM
	 * default zone.
	 */
	public static Timestamp parseToSolrTimestamp(String timestampString) throws ParseException {
		ThreadLocal<DateFormat> df = new ThreadLocal<DateFormat>() {
			@Override
			protected DateFormat initialValue() {
				return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			}
		};
		if (timestampString != null) {
			java.util.Date utilDate = df.get().parse(timestampString);
			if (utilDate != null) {
				return new Timestamp(utilDate.getTime());
			}
		}
		return null;
	}
	

	public static Date parseToSolrdate(String timestampString) throws ParseException {
		ThreadLocal<DateFormat> df = new ThreadLocal<DateFormat>() {
			@Override
			protected DateFormat initialValue() {
				return new SimpleDateFormat("yyyy-MM-dd");
			}
		};
		if (timestampString != null) {
			java.util.Date utilDate = df.get().parse(timestampString);
			if (utilDate != null) {
				return new Date(utilDate.getTime());
			}
		}
		return null;
	}
	
	/**
	 * Writes a literal Z after a default-zone time, the same layout that parseToSolrTimestamp
	 * reads back.
	 */
	public static String formatToSolrTimestamp(Date date) {
		ThreadLocal<DateFormat> df = new ThreadLocal<DateFormat>() {
			@Override
			protected DateFormat initialValue() {
				return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			}
		};
		if (date != null) {
			return df.get().format(date);
		}
		return null;
	}

	/**
	 * Returns epoch milliseconds, and the boxed Long lets a null input pass through as null.
	 */
	public static Long getEpochTime(Timestamp timestamp) {
		if (timestamp != null) {
			return timestamp.getTime() ;	
		}
		return null;
	}

	public static Long getEpochTime(Date date) {
		if (date != null) {
			return date.getTime() ;	
		}
		return null;
	}

	public static Long getEpochTime(String timestampString) throws ParseException {
		ThreadLocal<DateFormat> df = new ThreadLocal<DateFormat>() {
			@Override
			protected DateFormat initialValue() {
				// YYYY-MM-dd HH:mm:ss.XXX
				SimpleDateFormat sdf = null;
				// The pattern depends on the input: text containing a dot is read with
				// milliseconds, otherwise to whole seconds, both in UTC. With SSS, a fraction
				// written as .5 counts as 5 ms, not 500.
				if (timestampString != null && timestampString.contains(".")) {
					sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
				} else {
					sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				}
				sdf.setTimeZone(SICommonConstants.UTC_TIMEZONE);
				return sdf;
			}
		};
		if (timestampString != null) {
			java.util.Date utilDate = df.get().parse(timestampString);
			if (utilDate != null) {
				return utilDate.getTime();
			}
		}
		return null;
	}

	
	/**
	 * Converts the clob data to String
	 * @param clob
	 * @return
	 * @throws SQLException
	 */
	public static String clobToString(Clob clob) throws SQLException {
        String clobAsString = null;
        if (clob != null) {
        	// Clob positions start at 1, and the length is cast to int, so only up to
        	// Integer.MAX_VALUE characters can be requested.
        	clobAsString = clob.getSubString(1, (int) clob.length());
        	// The Clob is released here, so the caller must not read from it after this method
        	// returns.
        	clob.free();
        }
        return clobAsString;
    }
	
	/**
	 * Converts the clob data to JSON Object.
	 * @param clob
	 * @return
	 * @throws SQLException
	 */
	public static JSONObject clobToJSON(Clob clob) throws SQLException {
		String clobAsString = clobToString(clob);
		if (clobAsString != null) {
			// org.json throws its unchecked JSONException when the text is not a JSON object.
			return new JSONObject(clobAsString);
		}
		return null;
	}
	
	/**
	 * Converts the String to JSON Object.
	 * @param string
	 * @return
	 */
	public static JSONObject stringToJSON(String string) {
		if (string != null) {
			return new JSONObject(string);
		}
		return null;
	}
    
	/**
	 * Converts the Blob data to Bytes 
	 * @param blob
	 * @return
	 * @throws SQLException
	 */
    public static byte[] blobToByteArray(Blob blob) throws SQLException {
        byte[] blobAsBytes = null;
        if (blob != null) {
        	// Same 1-based, int-limited read as clobToString; the Blob is freed afterwards and
        	// must not be reused.
        	blobAsBytes = blob.getBytes(1, (int) blob.length());
        	blob.free();
        }
        return blobAsBytes;
    }
	
    /**
     * Builds the body of an SQL IN clause: the list [a, b] becomes 'a','b', and the value it's
     * becomes 'it''s'. A null or empty list still yields '', one empty literal. A null element is
     * written by StringBuilder as the text null.
     */
    public static String getINString(List<String> values) {
    	String delimeter = "";
    	StringBuilder stringBuilder = new StringBuilder();
    	stringBuilder.append("'");
    	if (values != null) {
    		for (String value : values) {
    			stringBuilder.append(delimeter);
    			// Double embedded quotes so a value cannot break out of the SQL literal
    			stringBuilder.append(value != null ? value.replace("'", "''") : value);
    			// The delimiter is empty for the first value and switches afterwards, so
    			// separators go only between items.
    			delimeter = "','";
    		}
    	}
    	stringBuilder.append("'");
    	return stringBuilder.toString();
    }
   
    public static String base64Encode(byte[] value) {
        return DatatypeConverter.printBase64Binary(value);
    }
   
    public static byte[] base64Decode(String value) {
        return DatatypeConverter.parseBase64Binary(value);
    }
    
}
