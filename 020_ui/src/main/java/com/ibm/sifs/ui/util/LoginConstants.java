/*
 * Holds shared string constants for login handling: keys for token fields, the four role names,
 * and the names of two URL exclusion lists; the class only supplies static values.
 */
package com.ibm.sifs.ui.util;

public class LoginConstants {

    // Token keys
    public static final String KEY_TOKEN_ID = "id";
    public static final String KEY_TOKEN_EMAIL = "email";
    public static final String KEY_TOKEN_DISPLAY_NAME = "displayName";
    public static final String KEY_TOKEN_ROLES = "roles";
    public static final String KEY_ORIGINAL_JWT_TOKEN = "token";

    // Token roles
    public static final String ROLE_SUPERVISOR = "supervisor";
    public static final String ROLE_INVESTIGATOR = "investigator";
    public static final String ROLE_ANALYST = "analyst";
    public static final String ROLE_ADMIN = "admin";

    /**
     * Key names for the REST and web URL exclusion lists.
     */
    public static final String KEY_REST_AUTH_EXCLUDE_URL_LIST = "REST_AUTH_EXCLUDE_URL_LIST";
    public static final String KEY_WEB_AUTH_EXCLUDE_URL_LIST = "WEB_AUTH_EXCLUDE_URL_LIST";

    /**
     * Private constructor so the class cannot be instantiated.
     */
    private LoginConstants() {
        // Nothing to do
    }

}
