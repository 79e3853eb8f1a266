// Stand-in for the app server's JWT API: checked exception InvalidConsumerException, unrelated to the other JWT
// exceptions so callers can catch them together.
package com.ibm.websphere.security.jwt;

public class InvalidConsumerException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidConsumerException(String message) {
        super(message);
    }

    public InvalidConsumerException(String message, Throwable cause) {
        super(message, cause);
    }
}
