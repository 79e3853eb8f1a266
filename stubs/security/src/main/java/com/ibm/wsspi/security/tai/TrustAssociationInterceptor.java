// Stand-in for the app server's trust association interceptor contract: a plug-in that decides
// whether it handles a request and, if so, vouches for the caller's identity.
package com.ibm.wsspi.security.tai;

import com.ibm.websphere.security.WebTrustAssociationException;
import com.ibm.websphere.security.WebTrustAssociationFailedException;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface TrustAssociationInterceptor {

    /** Returns 0 on success. */
    int initialize(Properties properties) throws WebTrustAssociationFailedException;

    boolean isTargetInterceptor(HttpServletRequest request) throws WebTrustAssociationException;

    TAIResult negotiateValidateandEstablishTrust(HttpServletRequest request, HttpServletResponse response)
            throws WebTrustAssociationFailedException;

    void cleanup();

    String getType();

    String getVersion();
}
