// Stand-in for the app server's JWT API: checked exception JwtException, unrelated to the other JWT
// exceptions so callers can catch them together.
package com.ibm.websphere.security.jwt;

public class JwtException extends Exception {

    private static final long serialVersionUID = 1L;

    public JwtException(String message) {
        super(message);
    }

    public JwtException(String message, Throwable cause) {
        super(message, cause);
    }
}
