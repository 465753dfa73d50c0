/*
 * Prefixes a token with "Bearer " to form an Authorization header value.
 */
package app.zalravan.sdk.api.util;

public final class AuthUtils {
    private AuthUtils() {
    }

    public static String bearerAuth(String token) {
        return "Bearer " + token;
    }
}
