// Stand-in for the app server's JWT API: the one HMAC-SHA256 key shared by JwtBuilder, JwtConsumer
// and the job token minter. The secret comes from system property jwt.secret, else environment
// variable JWT_SECRET, else the development default below.
package com.ibm.websphere.security.jwt;

import com.auth0.jwt.algorithms.Algorithm;

final class JwtKeys {

    static final String SECRET_PROPERTY = "jwt.secret";
    static final String SECRET_ENV = "JWT_SECRET";
    static final String DEVELOPMENT_SECRET = "dev-only-jwt-secret-change-me-0123456789";
    static final String ISSUER = "sifs";
    /** Lifetime of a built token. */
    static final long LIFETIME_SECONDS = 2 * 60 * 60;

    private JwtKeys() {
    }

    static Algorithm algorithm() {
        String secret = System.getProperty(SECRET_PROPERTY);
        if (secret == null || secret.isEmpty()) {
            secret = System.getenv(SECRET_ENV);
        }
        if (secret == null || secret.isEmpty()) {
            secret = DEVELOPMENT_SECRET;
        }
        return Algorithm.HMAC256(secret);
    }
}
