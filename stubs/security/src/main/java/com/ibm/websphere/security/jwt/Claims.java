// Stand-in for the app server's JWT API: the claims of a token. String claims are String, list
// claims are List, numeric dates are numbers.
package com.ibm.websphere.security.jwt;

import java.util.Collections;
import java.util.Map;

public class Claims {

    private final Map<String, Object> claims;

    Claims(Map<String, Object> claims) {
        this.claims = Collections.unmodifiableMap(claims);
    }

    public Map<String, Object> getAllClaims() {
        return claims;
    }
}
