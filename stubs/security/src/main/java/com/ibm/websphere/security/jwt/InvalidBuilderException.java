// Stand-in for the app server's JWT API: checked exception InvalidBuilderException, unrelated to the other JWT
// exceptions so callers can catch them together.
package com.ibm.websphere.security.jwt;

public class InvalidBuilderException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidBuilderException(String message) {
        super(message);
    }

    public InvalidBuilderException(String message, Throwable cause) {
        super(message, cause);
    }
}
