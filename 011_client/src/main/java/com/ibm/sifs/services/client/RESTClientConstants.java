/*
 * Shared constants for the REST client: URL scheme, header names and media types, the TLS protocol
 * name, JSON field and property keys, and the settings for a system JWT.
 */
package com.ibm.sifs.services.client;

import java.util.concurrent.TimeUnit;

public class RESTClientConstants {
  public static final String HTTPS_PROTOCOL = "https://";
  public static final String HEADER_CONTENT_TYPE = "Content-Type";
  public static final String SI_SSL_PROTOCOL = "TLSv1.2";
  public static final String COLON = ":";
  public static final String USERNAME = "username";
  public static final String PASSWORD = "password";
  public static final String TOKEN = "token";
  public static final String PROP_SECURITY_AUTH_URL = "fci_security_auth_url";
  public static final String HEADER_XACCESS_TOKEN = "x-access-token";
  public static final String APPLICATION_JSON = "application/json";
  public static final String APPLICATION_XML = "application/xml";
  /**
   * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
   */
  public static final long JWT_TOKEN_EXPIRATION_TIME = TimeUnit.DAYS.toMillis(1);
  public static final String JWT_SYSTEM_USER = "sifssystem";
  public static final String JWT_SYSTEM_USER_ROLE = "admin";

  /**
   * Private, so the class is never instantiated.
   */
  private RESTClientConstants() {}
  
}
