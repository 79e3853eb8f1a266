package com.ibm.sifs.trade.framework.utils;

import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This  class is meant for base64 encoder & decoder which come handy 
 * to encode user password and later decode as per need . This is not an 
 * advanced encryption standard and should be treated as base 
 * 
 */
public class PasswordEncoding {
	private static final String CLASS_NAME = PasswordEncoding.class.getName();
	private static final Logger LOG = Logger.getLogger(CLASS_NAME);
	private static String base64EncodedString = null ;
	private static String base64DecodedString = null ;
	 /**
     * Base64 EncodedString Coder from simple string.
     * @param inputString
     * @return Base64 EncodedString
     */
	public static String base64Encoder(String inputString) {

		// Every Java platform must support UTF-8, so this catch is not expected to run. A null
		// inputString throws a NullPointerException that this catch does not handle.
		try {
			//getting bytes in UTF-8 and then base64 encoding
			base64EncodedString = Base64.getEncoder().encodeToString(inputString.getBytes("utf-8")); 
		} catch (UnsupportedEncodingException e) {
			 e.printStackTrace();
			 LOG.log(Level.SEVERE, "Error SecurePassword encode : " + e.getMessage(), e);
		}
		
		// Output is 4 characters for every 3 input bytes, padded with '='. For example, "password"
		// is 8 bytes and encodes to 12 characters.
		return base64EncodedString;

	}
	
	/**
     * Base64 coder for decoding and bytes to Unicode string
     * @param encodedString
     * @return decoded string
     */
	public static String base64Decoder(String encodedString){
		// Input that is not valid base64 throws an IllegalArgumentException, and null throws a
		// NullPointerException. Neither is caught here.
		try {
			//base64 decoding 
			byte[] base64DecodedBytes = Base64.getDecoder().decode(encodedString);  
			// Byte sequences that are not valid UTF-8 are replaced with the replacement character
			// instead of failing.
			base64DecodedString = new String(base64DecodedBytes, "utf-8" );
			
		} catch (UnsupportedEncodingException e) {
			 e.printStackTrace();
			 LOG.log(Level.SEVERE, "Error SecurePassword encode : " + e.getMessage(), e);
		}
		return base64DecodedString;
	}
	
	/**
     * Prints the Base64 encoding of the password given as the first argument, the form the
     * properties file takes; without an argument it runs its own test strings.
     * @param args
     */

	public static void main(String[] args) {
		 if (args.length > 0) { System.out.println(base64Encoder(args[0])); return; }
		 //test passwords
		 String base64encodedString = base64Encoder("<DB2_PASSWORD><DB2_PASSWORD>");
         base64Decoder(base64encodedString); 	
	     base64encodedString = base64Encoder("<DB2_PASSWORD>");
	     base64Decoder(base64encodedString); 
	     base64encodedString = base64Encoder("password");
	     base64Decoder(base64encodedString); 	
	     base64Decoder("UGx0QWRtaW4xCg==");
	     base64Decoder("UGx0QWRtaW4xUGx0QWRtaW4xCg==");
		 
	}

}
