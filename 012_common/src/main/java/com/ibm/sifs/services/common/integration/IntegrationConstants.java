package com.ibm.sifs.services.common.integration;

/**
 * Each key's value is the same as its own name, so the constant can be passed straight on as a
 * lookup key.
 */
public class IntegrationConstants {

	/*
	 * A private Constructor prevents any other class from instantiating.
	 */
	private IntegrationConstants() {
	}

	
	/*
	 * Rule Service
	 */

	public static final String GET_RI_ALL_NON_DERIVED = "GET_RI_ALL_NON_DERIVED";
	public static final String GET_RI_MULTIPLE = "GET_RI_MULTIPLE";
	public static final String GET_RM_BY_ID = "GET_RM_BY_ID";
	
	/*
	 * Lexicon Service
	 */
	public static final String GET_LEXICON_ALL = "GET_LEXICON_ALL";

}
