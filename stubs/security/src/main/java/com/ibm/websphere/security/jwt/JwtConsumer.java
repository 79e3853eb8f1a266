// Stand-in for the app server's JWT API: checks a token's HS256 signature (shared key in JwtKeys),
// issuer and expiry, and hands back its claims.
package com.ibm.websphere.security.jwt;

import com.auth0.jwt.JWT;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.util.LinkedHashMap;
import java.util.Map;

public class JwtConsumer {

    private JwtConsumer() {
    }

    public static JwtConsumer create(String consumerConfigId) throws InvalidConsumerException {
        if (consumerConfigId == null || consumerConfigId.trim().isEmpty()) {
            throw new InvalidConsumerException("A consumer id is required");
        }
        return new JwtConsumer();
    }

    /** Throws InvalidTokenException for a malformed, badly signed, foreign or expired token. */
    public JwtToken createJwt(String encodedToken) throws InvalidTokenException, InvalidConsumerException {
        if (encodedToken == null || encodedToken.isEmpty()) {
            throw new InvalidTokenException("No token given");
        }
        DecodedJWT jwt;
        try {
            jwt = JWT.require(JwtKeys.algorithm()).withIssuer(JwtKeys.ISSUER).build().verify(encodedToken);
        } catch (JWTVerificationException e) {
            throw new InvalidTokenException("Invalid token: " + e.getMessage(), e);
        }
        Map<String, Object> all = new LinkedHashMap<>();
        try {
            for (Map.Entry<String, Claim> entry : jwt.getClaims().entrySet()) {
                Claim claim = entry.getValue();
                all.put(entry.getKey(), claim.isNull() ? null : claim.as(Object.class));
            }
        } catch (RuntimeException e) {
            throw new InvalidTokenException("Unreadable claims: " + e.getMessage(), e);
        }
        return new JwtToken(encodedToken, new Claims(all));
    }
}
