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
        String productId = String.valueOf(admin.product().fetch(product).get("_id"));
        admin.productsService().updateProduct(productId, Map.of("component", "session", "action", "create",
                "tag", "login", "name", "login", "selector", "$Session{email}", "expiry", 1, "period", "hours",
                "schema_data", Map.of("email", Map.of("type", "string", "required", true))));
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

        SessionsTypes.SessionResult r = sessions.refresh(
                new SessionsTypes.RefreshSessionOptions(null, null, "login", s.refreshToken(), null));
        assertEquals(s.sessionId(), r.sessionId());
        assertTrue(sessions.verify(new SessionsTypes.VerifySessionOptions(null, null, "login", r.token(), null)).valid());

        SessionsTypes.ListSessionsResult list = sessions.list(
                new SessionsTypes.ListSessionsOptions(null, null, "login", "ann@example.com", null, null, null));
        assertEquals(1, list.sessions().size());
        assertTrue(list.sessions().get(0).active());

        assertTrue(sessions.revoke(new SessionsTypes.RevokeSessionOptions(null, null, "login", s.sessionId(), null)));
        assertFalse(sessions.verify(new SessionsTypes.VerifySessionOptions(null, null, "login", r.token(), null)).valid());
        assertFalse(sessions.list(new SessionsTypes.ListSessionsOptions(null, null, "login", "ann@example.com", null, null, null))
                .sessions().get(0).active());
    }
}
