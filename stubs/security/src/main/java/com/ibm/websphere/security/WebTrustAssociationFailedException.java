// Stand-in for the app server's trust association exception: the interceptor could not establish trust.
package com.ibm.websphere.security;

public class WebTrustAssociationFailedException extends WebTrustAssociationException {

    private static final long serialVersionUID = 1L;

    public WebTrustAssociationFailedException(String message) {
        super(message);
    }
}
