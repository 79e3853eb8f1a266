/*
 * Holds the case service URL, user name, password and a host as process-wide static fields that
 * default to empty strings. The setters overwrite the values for every caller, so the last write
 * wins when callers supply different settings.
 */
package com.ibm.sifs.actiance.service;

public class AlertServiceConfig {

	private static String SERVICE_URL = "";
	private static String SERVICE_AUTH_USER_NAME = "";
	private static String SERVICE_AUTH_PASSWORD = "";
	private static String SERVICE_SIFS_HOST = "";

	public static String getSERVICE_SIFS_HOST() {
		return SERVICE_SIFS_HOST;
	}

	public static void setSERVICE_SIFS_HOST(String sERVICE_SIFS_HOST) {
		SERVICE_SIFS_HOST = sERVICE_SIFS_HOST;
	}

	public static String getSERVICE_URL() {
		return SERVICE_URL;
	}

	public static void setSERVICE_URL(String sERVICE_URL) {
		SERVICE_URL = sERVICE_URL;
	}

	public static String getSERVICE_AUTH_USER_NAME() {
		return SERVICE_AUTH_USER_NAME;
	}

	public static void setSERVICE_AUTH_USER_NAME(String sERVICE_AUTH_USER_NAME) {
		SERVICE_AUTH_USER_NAME = sERVICE_AUTH_USER_NAME;
	}

	public static String getSERVICE_AUTH_PASSWORD() {
		return SERVICE_AUTH_PASSWORD;
	}

	public static void setSERVICE_AUTH_PASSWORD(String sERVICE_AUTH_PASSWORD) {
		SERVICE_AUTH_PASSWORD = sERVICE_AUTH_PASSWORD;
	}

}
