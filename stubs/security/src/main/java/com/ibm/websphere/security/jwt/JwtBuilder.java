// Stand-in for the app server's JWT API: collects claims and signs them (HS256, shared key in
// JwtKeys) into a token that expires after JwtKeys.LIFETIME_SECONDS.
package com.ibm.websphere.security.jwt;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Any non-blank builder id is accepted and becomes the token's audience, with one shared HS256
 * key, a fixed issuer and a fixed lifetime. The app server instead looks the id up as a configured
 * builder and takes its key, issuer, audience and expiry from that configuration.
 */
public class JwtBuilder {

    private final String builderId;
    private final Map<String, Object> claims = new LinkedHashMap<>();

    private JwtBuilder(String builderId) {
        this.builderId = builderId;
    }

    public static JwtBuilder create(String builderConfigId) throws InvalidBuilderException {
        if (builderConfigId == null || builderConfigId.trim().isEmpty()) {
            throw new InvalidBuilderException("A builder id is required");
        }
        return new JwtBuilder(builderConfigId);
    }

    public JwtBuilder claim(String name, String value) throws InvalidClaimException {
        checkName(name);
        claims.put(name, value);
        return this;
    }

    public JwtBuilder claim(String name, List<String> values) throws InvalidClaimException {
        checkName(name);
        claims.put(name, values == null ? null : new ArrayList<>(values));
        return this;
    }

    @SuppressWarnings("unchecked")
    public JwtToken buildJwt() throws JwtException {
        Instant now = Instant.now();
        JWTCreator.Builder builder = JWT.create()
                .withIssuer(JwtKeys.ISSUER)
                .withAudience(builderId)
                .withIssuedAt(now)
                .withExpiresAt(now.plusSeconds(JwtKeys.LIFETIME_SECONDS));
        try {
            for (Map.Entry<String, Object> entry : claims.entrySet()) {
                Object value = entry.getValue();
                if (value == null) {
                    builder.withNullClaim(entry.getKey());
                } else if (value instanceof List) {
                    builder.withClaim(entry.getKey(), (List<?>) value);
                } else {
                    builder.withClaim(entry.getKey(), (String) value);
                }
            }
            String compact = builder.sign(JwtKeys.algorithm());
            Map<String, Object> all = new LinkedHashMap<>(claims);
            all.put("iss", JwtKeys.ISSUER);
            all.put("aud", builderId);
            all.put("iat", now.getEpochSecond());
            all.put("exp", now.getEpochSecond() + JwtKeys.LIFETIME_SECONDS);
            return new JwtToken(compact, new Claims(all));
        } catch (RuntimeException e) {
            throw new JwtException("Could not build the token: " + e.getMessage(), e);
        }
    }

    private static void checkName(String name) throws InvalidClaimException {
        if (name == null || name.trim().isEmpty()) {
            throw new InvalidClaimException("A claim name is required");
        }
    }
}
