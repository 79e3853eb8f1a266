// Stand-in for the app server's JWT API: checked exception InvalidClaimException, unrelated to the other JWT
// exceptions so callers can catch them together.
package com.ibm.websphere.security.jwt;

public class InvalidClaimException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidClaimException(String message) {
        super(message);
    }

    public InvalidClaimException(String message, Throwable cause) {
        super(message, cause);
    }
}
