package com.ibm.sifs.services.common.util;

import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Every validator lets null through and requires the whole string to match, so an empty string
 * always fails the one-or-more patterns.
 */
public class UserDataSanitizer {
	private static final String CLASS_NAME = UserDataSanitizer.class.getName();
	private static final Logger LOG = Logger.getLogger(CLASS_NAME);

	/**
	 * Without UNICODE_CHARACTER_CLASS, \d matches only ASCII 0-9 and \w only ASCII letters, digits
	 * and underscore.
	 */
	private static final Pattern partyIdRegex 	= Pattern.compile("[\\d]+");
	/**
	 * Checks shape only: years 1000 to 2999, and impossible days like 2021-02-31 still pass.
	 */
	private static final Pattern	sqlDateRegex	= Pattern.compile("[12]\\d{3}-(0[1-9]|1[0-2])-(0[1-9]|[12]\\d|3[01])"); //yyyy-MM-dd
	private static final Pattern alphaNumericRegex 	= Pattern.compile("[A-Za-z0-9]+");
	private static final Pattern alphaNumericUnderScoreRegex 	= Pattern.compile("[\\w]+");
	/**
	 * \s admits newlines and tabs as well as spaces.
	 */
	private static final Pattern allowSpecialCharsRegex 	= Pattern.compile("[\\w\\d\\s\\-|#&@.,:*!$=]+");
	
	/**
	 * Equals signs are allowed only as a trailing run after the other characters.
	 */
	private static final Pattern jwtTokenRegex 	= Pattern.compile("[\\w\\d\\s\\-.~+/]+=*");
	/**
	 * Admits the JSON punctuation of quotes, braces, brackets, colons and backslashes; characters
	 * such as ; ( ) $ fail.
	 */
	private static final Pattern allowedLivyRegex 	= Pattern.compile("[\\w\\d\\s\\-\\t\\r\\n\":'*@.,{}\\[\\]\\\\/]+");

	//Search sanitiza check for the characters present in the attribute values. 
	//Regex breakup: (A-Za-z0-9) => for alphabets and digits, (-+) => for hyphen and plus, () => for parentheses;
    private static final Pattern searchAttributeValuesRegex = Pattern.compile("[A-Za-z0-9-+()]+");

	
	public static void validateToContainOnlyDigits(String inputId) throws SIException {
		if (inputId != null && ! partyIdRegex.matcher(inputId).matches()) {
			// The message echoes the rejected value, unlike the pattern-based validators.
			throw new SIException("Validation error. PartyId can only have digits - value - " + inputId);
		}
	}
	
	/**
	 * Validate inputId and only allows AlphaNumeric values.
	 * If value is NOT matching, thorws SIException.
	 * @param stringId
	 * @throws SIException
	 */
	public static void validateToContainOnlyAlphaNumeric(String stringId) throws SIException {
		if (stringId != null && ! alphaNumericRegex.matcher(stringId).matches()) {
			throw new SIException("Validation error. Allowed value pattern is" + alphaNumericRegex.pattern().toString());
		}
	}
	
	/**
	 * Validate inputId and only allows AlphaNumericUnderScore values.
	 * If value is NOT matching, thorws SIException.
	 * @param stringId
	 * @throws SIException
	 */
	public static void validateToContainOnlyAlphaNumericUnderScore(String stringId) throws SIException {
		if (stringId != null && ! alphaNumericUnderScoreRegex.matcher(stringId).matches()) {
			throw new SIException("Validation error. Allowed value pattern is" + alphaNumericUnderScoreRegex.pattern().toString());
		}
	}
	
	/**
	 * Validate Livy Json content and doesnt allows special chars which can be used to execute other services.
	 * If value is NOT matching, thorws SIException.
	 * @param jsonContent
	 * @throws SIException
	 */
	public static void validateLivyJsonRegex(String jsonContent) throws SIException {
		if (jsonContent != null && ! allowedLivyRegex.matcher(jsonContent).matches()) {
			throw new SIException("Validation error. Allowed value pattern is" + allowedLivyRegex.pattern().toString());
		}
	}
	
	/**
	 * Validate inputText and should not have special chars.
	 * If has then thorws SIException.
	 * @param inputText
	 * @throws SIException
	 */
	public static void validateNotToHaveSpecialCharacters(String inputText) throws SIException {
		if (inputText != null && ! allowSpecialCharsRegex.matcher(inputText).matches()) {
			throw new SIException("Validation error. Allowed value pattern is" + allowSpecialCharsRegex.pattern().toString());
		}
	}
	
	
	public static void validateSqlDate(String sqlDate) throws SIException {
		if (sqlDate != null && ! sqlDateRegex.matcher(sqlDate).matches()) {
			throw new SIException("Validation error. Date is not in yyyy-MM-dd format - value - " + sqlDate);
		}
	}	
	
	/**
	 * Validate inputToken JWT token.
	 * @param inputToken
	 * @throws SIException
	 */
	public static void validateJWTToken(String inputToken) throws SIException {
		if (inputToken != null && ! jwtTokenRegex.matcher(inputToken).matches()) {
			throw new SIException("Validation error. Allowed value pattern is" + jwtTokenRegex.pattern().toString());
		}
	}
	
	/**
	 * Validate sanitizing the  attribute values.
	 * @param inputToken
	 * @throws SIException
	 */
	public static void validateSearchAttributeValues(String inputToken) throws SIException {
		if (inputToken != null && ! searchAttributeValuesRegex.matcher(inputToken).matches()) {
			throw new SIException("Validation error. Allowed value pattern is" + searchAttributeValuesRegex.pattern().toString());
		}
	}
	
	
}
