// Stand-in for the app server's JWT API: checked exception InvalidTokenException, unrelated to the other JWT
// exceptions so callers can catch them together.
package com.ibm.websphere.security.jwt;

public class InvalidTokenException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidTokenException(String message) {
        super(message);
    }

    public InvalidTokenException(String message, Throwable cause) {
        super(message, cause);
    }
}
