package com.ibm.sifs.services.common.util;

import com.ibm.websphere.security.jwt.InvalidBuilderException;
import com.ibm.websphere.security.jwt.InvalidClaimException;
import com.ibm.websphere.security.jwt.JwtBuilder;
import com.ibm.websphere.security.jwt.JwtException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class SIUtil {
    private static final String CLASS_NAME = SIUtil.class.getName();
    private static final Logger LOG = Logger.getLogger(CLASS_NAME);

    private SIUtil() {

    }

    /**
     * Result is in milliseconds with the fraction kept, e.g. start 0 and end 3500000 give 3.5; it
     * is negative when endtime precedes starttime.
     */
    public static double convertNanoToMillSecs(long starttime, long endtime) {
        double convertNanoToMilli  = 1000000.0;
        return (endtime - starttime) / convertNanoToMilli;

    }
    
    public static String getUniqueHash (String content) throws Exception{
    	MessageDigest objSHA = MessageDigest.getInstance("SHA-1");
    	// Bytes come from the platform default charset, so the same text can hash differently
    	// under another default.
    	byte[] bytSHA = objSHA.digest(content.getBytes());
    	BigInteger intNumber = new BigInteger(1,bytSHA);
    	// Leading zero hex digits are dropped, so the result can be shorter than 40 characters.
    	String strHashCode = intNumber.toString(16);
    	return strHashCode;
    }
    /**
     * Parses the text as UTC and returns whole seconds since the epoch, e.g. "1970-01-02 00:00:00"
     * gives 86400.
     */
    public static long getUnixTime(String date) throws Exception
    {
    	long time = 0L;
    	SimpleDateFormat sdf = new  SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    	Date parsedDate = sdf.parse(date);
    	// Integer division drops the milliseconds rather than rounding.
    	time = parsedDate.getTime()/1000;    
    	return time;
    }
    
    /**
     * Converts date(including dashes) string to required dateString 
     * eg:convert2020-02-04 to 20200204 or 02:02:2011 to 20110202 etc. 
     * @param originalFormat
     * @param requiredFormat
     * @param originalFormatDate
     * @return
     * @throws ParseException
     */
    public static String dashDateToDateconvert(
    		final String originalFormat, 
    		final String requiredFormat, 
    		final String originalFormatDate) throws ParseException {
    	  	  	
    	// Both formats are built fresh on every call, so no DateFormat instance is shared between
    	// threads.
    	final ThreadLocal<DateFormat> originalFormatDF = new ThreadLocal<DateFormat>() {
    		protected DateFormat initialValue() {
    			return new SimpleDateFormat(originalFormat);
    		    }
    		};
    	final ThreadLocal<DateFormat> targetFormatDF = new ThreadLocal<DateFormat>() {
    		protected DateFormat initialValue() {
    			return new SimpleDateFormat(requiredFormat);
    		}
    		};  
    	
    	// A null date yields null; an unparseable one throws ParseException.
    	if(originalFormatDate != null) {
    		Date date = originalFormatDF.get().parse(originalFormatDate);
    		return targetFormatDF.get().format(date);
    	}
    	return null;
    }
    
    /**
     * Reads a String from the input stream and returns it as a String
     * @param is
     * @return
     * @throws IOException
     */
    public static String getStringFromInputStream(InputStream is) throws IOException {
    	final int MAX_SIZE = 2048;
    	final char[] buffer = new char[MAX_SIZE];
    	final StringBuilder out = new StringBuilder();
    	// Closing the reader also closes the caller's stream; bytes are decoded as UTF-8.
    	try (BufferedReader reader = new BufferedReader(
    	new InputStreamReader(is, StandardCharsets.UTF_8))) {   		
    		int length;
    		while ((length = reader.read(buffer, 0, buffer.length)) > -1) {
    			out.append(buffer, 0, length);
    		}
    	}
    	return out.toString();
    }
    
    /**
     * Validate inputText and should not have special chars.
     * If has then thorws SIException.
     * @param inputText
     * @throws SIException
     */
    public static void validateNotToHaveSpecialCharacters(String inputText) throws SIException {
        UserDataSanitizer.validateNotToHaveSpecialCharacters(inputText);
    }
    
    /**
     * Validate inputText and only allows AlphaNumeric values.
     * If value is NOT matching, thorws SIException.
     * @param inputText
     * @throws SIException
     */
    public static void validateToContainOnlyAlphaNumeric(String inputText) throws SIException {
        UserDataSanitizer.validateToContainOnlyAlphaNumeric(inputText);
    }
    
    //Gets the JWT token from the x-access-token header, or else from the token cookie.
    public static String getJWTToken(HttpServletRequest httpRequest) {
        String encodedJWTToken = httpRequest.getHeader("x-access-token");
        // An empty header counts as absent, but if no token cookie exists the empty string is
        // returned rather than null.
        if (encodedJWTToken == null || encodedJWTToken.isEmpty()) {
            Cookie[] cookies = httpRequest.getCookies();
            if (cookies != null) {
                for (Cookie cookie : cookies) {
                  // Only the first cookie named token is used.
                  if (cookie.getName().equals("token")) {
                    encodedJWTToken = cookie.getValue();
                    break;
                  }
            } 
            }           
        }
        return encodedJWTToken;
    }
    
    
    /**
     * Only Integer, Long and Double are converted; null or any other type, such as Float or
     * String, gives 0.
     */
    public static double getScoreInDouble(Object scoreObj){
        double score = 0;
        if (scoreObj != null) {
            if (scoreObj instanceof Integer) {
                score = ((Integer) scoreObj).doubleValue();
            }else if (scoreObj instanceof Long) {
                score = ((Long) scoreObj).doubleValue();
            }else if (scoreObj instanceof Double) {
                score = (Double) scoreObj;
            }
        }
        return score;
    }
    
    /**
     * Converts java Timestamp to '2021-05-22T09:08:52Z' format to use in SOLR query
     * @param timestamp
     * @return
     * @throws ParseException
     */
    public static String formatTimestampToSolrTimestamp(final Timestamp timestamp) throws ParseException {
        final ThreadLocal<DateFormat> df = new ThreadLocal<DateFormat>() {
            protected DateFormat initialValue() {
                DateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                return utcFormat;
                }
            }; 
        
        if(timestamp != null) {
           // Formatted in UTC, matching the literal Z suffix.
           return df.get().format(new Date(timestamp.getTime()));             
        }
        return null;
    }
    
    /**
     * Validate inputText JWT token.
     * @param inputToken
     * @throws SIException
     */
    public static void validateJWTToken(String inputToken) throws SIException {
        UserDataSanitizer.validateJWTToken(inputToken);
    }
    
    /**
     * Generate the JWT Token for the SIFS Internal communications.
     * @throws SIException
     */
    public static String createToken() throws SIException {
        String token = null;
        try {
            String rolesList = SIJNDIManager.getValue("FCI_USER_ROLES");
            // Without the JNDI value the token carries the single role admin.
            if (rolesList == null)
                rolesList = "admin";
            
            LOG.info("rolesList " + rolesList);
            // Whitespace around commas is trimmed, so "admin , analyst" gives [admin, analyst].
            List<String> roles = Arrays.asList(rolesList.split("\\s*,\\s*"));
            // Signing and claim settings come from the server's builder configuration named
            // sifsBuilder.
            JwtBuilder jwtBuilder = JwtBuilder.create("sifsBuilder");
            jwtBuilder.claim("id", "fci_sifs");
            jwtBuilder.claim("displayName", "SIFS Admin Service");
            jwtBuilder.claim("roles", roles);
            token =  jwtBuilder.buildJwt().compact();
        } catch (InvalidBuilderException | InvalidClaimException | JwtException e) {
            LOG.severe("Error while creating JWT Token" + e.getMessage());
            // Builder and claim failures reach callers only as SIException.
            throw new SIException(e);
        }
        return token;
    }
}
