// Stand-in for the app server's trust association result: an HTTP status and, on success, the
// principal and the Subject carrying the caller's credentials.
package com.ibm.wsspi.security.tai;

import javax.security.auth.Subject;

public final class TAIResult {

    private final int status;
    private final String authenticatedPrincipal;
    private final Subject subject;

    private TAIResult(int status, String authenticatedPrincipal, Subject subject) {
        this.status = status;
        this.authenticatedPrincipal = authenticatedPrincipal;
        this.subject = subject;
    }

    public static TAIResult create(int status) {
        return new TAIResult(status, null, null);
    }

    public static TAIResult create(int status, String principal, Subject subject) {
        return new TAIResult(status, principal, subject);
    }

    public int getStatus() {
        return status;
    }

    public String getAuthenticatedPrincipal() {
        return authenticatedPrincipal;
    }

    public Subject getSubject() {
        return subject;
    }
}
