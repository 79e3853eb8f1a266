// Stand-in for the app server's trust association exception: a trust association step failed.
package com.ibm.websphere.security;

public class WebTrustAssociationException extends Exception {

    private static final long serialVersionUID = 1L;

    public WebTrustAssociationException() {
        super();
    }

    public WebTrustAssociationException(String message) {
        super(message);
    }
}
