// Stand-in server for the REST services outside this tree: HTTP Digest authentication (RFC 7616,
// MD5, qop "auth") for the stand-ins whose real service asks for it (archive, case server).
package surveillance.stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** One realm with one user: checks a request's Digest credentials, or answers 401 with a challenge. */
final class DigestAuth {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final String realm;
    private final String user;
    private final String password;
    /** Nonces handed out in challenges; a reply must use one of them. */
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();

    DigestAuth(String realm, String user, String password) {
        this.realm = realm;
        this.user = user;
        this.password = password;
    }

    /** 401 with a fresh challenge. */
    void challenge(HttpExchange exchange) throws IOException {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        String nonce = HexFormat.of().formatHex(bytes);
        nonces.add(nonce);
        exchange.getResponseHeaders().set("WWW-Authenticate",
                "Digest realm=\"" + realm + "\", qop=\"auth\", algorithm=MD5, nonce=\"" + nonce + "\", opaque=\"" + md5(realm) + "\"");
        Exchanges.error(exchange, 401, "Digest authentication required");
    }

    /** Whether the request carries valid Digest credentials of this realm's user. */
    boolean authorized(HttpExchange exchange) {
        String method = exchange.getRequestMethod().toUpperCase();
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Digest ", 0, 7)) {
            return false;
        }
        Map<String, String> p = digestParams(header.substring(7));
        String nonce = p.get("nonce");
        String uri = p.get("uri");
        String response = p.get("response");
        // Nonces stay in the set for as long as this object lives and nc is never compared with an
        // earlier one, so one nonce serves any number of requests; the opaque value sent in the
        // challenge is not checked either.
        if (!user.equals(p.get("username")) || !realm.equals(p.get("realm")) || nonce == null || !nonces.contains(nonce)
                || uri == null || response == null || !uri.equals(exchange.getRequestURI().toString())) {
            return false;
        }
        // Only MD5 passes here, and MD5-sess is refused, while RFC 7616 also defines SHA-256 and
        // SHA-512-256 and their -sess forms.
        String algorithm = p.getOrDefault("algorithm", "MD5");
        if (!algorithm.equalsIgnoreCase("MD5")) {
            return false;
        }
        String ha1 = md5(user + ":" + realm + ":" + password);
        String ha2 = md5(method + ":" + uri);
        String qop = p.get("qop");
        String expected;
        // A reply without qop is accepted in the older RFC 2069 form, though RFC 7616 clients send
        // qop.
        if (qop == null) {
            expected = md5(ha1 + ":" + nonce + ":" + ha2);
        } else if (qop.equals("auth") && p.get("nc") != null && p.get("cnonce") != null) {
            expected = md5(ha1 + ":" + nonce + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + qop + ":" + ha2);
        } else {
            return false;
        }
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII),
                response.toLowerCase().getBytes(StandardCharsets.US_ASCII));
    }

    /** name=value and name="quoted, value" pairs, separated by commas. */
    static Map<String, String> digestParams(String text) {
        Map<String, String> params = new HashMap<>();
        int i = 0;
        int n = text.length();
        while (i < n) {
            while (i < n && (text.charAt(i) == ',' || Character.isWhitespace(text.charAt(i)))) {
                i++;
            }
            int eq = text.indexOf('=', i);
            if (eq < 0) {
                break;
            }
            String name = text.substring(i, eq).trim().toLowerCase();
            i = eq + 1;
            StringBuilder value = new StringBuilder();
            if (i < n && text.charAt(i) == '"') {
                i++;
                while (i < n && text.charAt(i) != '"') {
                    if (text.charAt(i) == '\\' && i + 1 < n) {
                        i++;
                    }
                    value.append(text.charAt(i++));
                }
                i++;
            } else {
                while (i < n && text.charAt(i) != ',') {
                    value.append(text.charAt(i++));
                }
            }
            params.put(name, value.toString().trim());
        }
        return params;
    }

    private static String md5(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
