// Stand-in for the platform's service-token minter: signs a token for a job user and role(s) with
// the same HS256 key that JwtBuilder and JwtConsumer use, so the web services accept it.
package com.ibm.fci.jwt;

import com.ibm.websphere.security.jwt.JwtBuilder;

import java.util.ArrayList;
import java.util.List;

public class FciJwt {

    private final String token;

    /**
     * @param user  becomes the "id" and "displayName" claims
     * @param role  one role or a comma-separated list; becomes the "roles" claim
     */
    public FciJwt(String user, String role) {
        if (user == null || user.trim().isEmpty()) {
            throw new IllegalArgumentException("A user is required to mint a token");
        }
        List<String> roles = new ArrayList<>();
        if (role != null) {
            for (String r : role.split(",")) {
                if (!r.trim().isEmpty()) {
                    roles.add(r.trim());
                }
            }
        }
        try {
            this.token = JwtBuilder.create("serviceToken")
                    .claim("id", user)
                    .claim("displayName", user)
                    .claim("roles", roles)
                    .buildJwt()
                    .compact();
        } catch (Exception e) {
            throw new IllegalStateException("Could not mint a token for " + user + ": " + e.getMessage(), e);
        }
    }

    public String getToken() {
        return token;
    }
}
