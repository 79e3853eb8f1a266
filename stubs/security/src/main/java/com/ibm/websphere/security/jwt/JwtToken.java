// Stand-in for the app server's JWT API: a signed token and its claims.
package com.ibm.websphere.security.jwt;

public class JwtToken {

    private final String compact;
    private final Claims claims;

    JwtToken(String compact, Claims claims) {
        this.compact = compact;
        this.claims = claims;
    }

    public Claims getClaims() {
        return claims;
    }

    /** The encoded token (header.payload.signature). */
    public String compact() {
        return compact;
    }
}
