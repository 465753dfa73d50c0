/*
 * Tests session tokens on a product whose two session types are set up once for the class. "login"
 * is keyed by the email in its data, requires that field and lasts one hour; "brief" expires after
 * one second. The tests create, verify, refresh, list and revoke sessions, and check that forged,
 * foreign, expired and reused tokens and bad inputs are refused. The static client z is set in
 * setUp, which must run before the static helpers create and valid are used.
 */
package app.zalravan.sdk.sessions;

import static org.junit.jupiter.api.Assertions.*;

import app.zalravan.sdk.TestPlatform;
import app.zalravan.sdk.Zalravan;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SessionsJobTest {
    static Zalravan z;
    static String product;

    @BeforeAll
    static void setUp() {
        Zalravan admin = TestPlatform.client(null, null);
        product = TestPlatform.newProduct(admin, "dev");
        // updateProduct takes the product's _id from fetch rather than its tag.
        String productId = String.valueOf(admin.product().fetch(product).get("_id"));
        // The selector names the email field. Later list and revoke calls pass an email as the
        // value that picks one user's sessions.
        admin.productsService().updateProduct(productId, Map.of("component", "session", "action", "create",
                "tag", "login", "name", "login", "selector", "$Session{email}", "expiry", 1, "period", "hours",
                "schema_data", Map.of("email", Map.of("type", "string", "required", true))));
        admin.productsService().updateProduct(productId, Map.of("component", "session", "action", "create",
                "tag", "brief", "name", "brief", "expiry", 1, "period", "seconds"));
        z = TestPlatform.client(product, "dev");
    }

    @Test
    void createVerifyRefreshRevoke() {
        SessionsService sessions = z.sessions();
        SessionsTypes.SessionResult s = sessions.create(
                new SessionsTypes.CreateSessionOptions(null, null, "login", Map.of("email", "ann@example.com"), null));
        SessionsTypes.VerifyResult v = sessions.verify(new SessionsTypes.VerifySessionOptions(null, null, "login", s.token(), null));
        assertTrue(v.valid());
        assertEquals("ann@example.com", v.data().get("email"));
        assertEquals(s.sessionId(), v.sessionId());

        // A refresh keeps the session id and issues a new access token that verifies.
        SessionsTypes.SessionResult r = sessions.refresh(
                new SessionsTypes.RefreshSessionOptions(null, null, "login", s.refreshToken(), null));
        assertEquals(s.sessionId(), r.sessionId());
        assertTrue(valid("login", r.token()));

        SessionsTypes.ListSessionsResult list = sessions.list(
                new SessionsTypes.ListSessionsOptions(null, null, "login", "ann@example.com", null, null, null));
        assertEquals(1, list.sessions().size());
        assertTrue(list.sessions().get(0).active());

        // Revoking by session id returns true. Afterwards the refreshed token fails verification,
        // and the session is still listed but inactive.
        assertTrue(sessions.revoke(new SessionsTypes.RevokeSessionOptions(null, null, "login", s.sessionId(), null)));
        assertFalse(valid("login", r.token()), "a revoked session's token is refused");
        assertFalse(sessions.list(new SessionsTypes.ListSessionsOptions(null, null, "login", "ann@example.com", null, null, null))
                .sessions().get(0).active());
    }

    static SessionsTypes.SessionResult create(String tag, Map<String, Object> data) {
        return z.sessions().create(new SessionsTypes.CreateSessionOptions(null, null, tag, data, null));
    }

    static boolean valid(String tag, String token) {
        return z.sessions().verify(new SessionsTypes.VerifySessionOptions(null, null, tag, token, null)).valid();
    }

    @Test
    void forgedForeignAndExpiredTokensAreRefused() throws InterruptedException {
        SessionsTypes.SessionResult s = create("login", Map.of("email", "bo@example.com"));
        // The last two characters become "BB" when the token ends in "A" and "AA" otherwise, so
        // the forged token always differs from the real one in its last character.
        String forged = s.token().substring(0, s.token().length() - 2) + (s.token().endsWith("A") ? "BB" : "AA");
        assertFalse(valid("login", forged));
        // A login token does not verify as a brief session, and a refresh token does not verify as
        // an access token.
        assertFalse(valid("brief", s.token()), "a token of another session tag");
        assertFalse(valid("login", s.refreshToken()), "a refresh token is no access token");

        SessionsTypes.SessionResult brief = create("brief", Map.of("id", 7));
        assertTrue(valid("brief", brief.token()));
        // Polls every 100 ms for up to 3 seconds until the one-second brief session expires, so
        // the final assertion does not rest on a fixed sleep length.
        long until = System.currentTimeMillis() + 3000;
        while (valid("brief", brief.token()) && System.currentTimeMillis() < until) Thread.sleep(100);
        assertFalse(valid("brief", brief.token()));
    }

    @Test
    void aRefreshTokenIsSingleUseAndDiesWithItsSession() {
        SessionsTypes.SessionResult s = create("login", Map.of("email", "cy@example.com"));
        SessionsTypes.SessionResult r = z.sessions().refresh(
                new SessionsTypes.RefreshSessionOptions(null, null, "login", s.refreshToken(), null));
        // The first refresh consumed this refresh token, so using it again throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> z.sessions().refresh(
                new SessionsTypes.RefreshSessionOptions(null, null, "login", s.refreshToken(), null)));

        // Revoking with a null session id and the email as the last argument ends the user's
        // sessions. After that, the refresh token issued by the first refresh fails too.
        z.sessions().revoke(new SessionsTypes.RevokeSessionOptions(null, null, "login", null, "cy@example.com"));
        assertThrows(IllegalStateException.class, () -> z.sessions().refresh(
                new SessionsTypes.RefreshSessionOptions(null, null, "login", r.refreshToken(), null)));
    }

    @Test
    void requiredDataAndARevokeTargetAreEnforced() {
        // The login schema requires email, so data without it is refused. A revoke with neither a
        // session id nor an email is refused as well.
        assertThrows(IllegalArgumentException.class, () -> create("login", Map.of("name", "no email")));
        assertThrows(IllegalArgumentException.class, () -> z.sessions().revoke(
                new SessionsTypes.RevokeSessionOptions(null, null, "login", null, null)));
    }
}
