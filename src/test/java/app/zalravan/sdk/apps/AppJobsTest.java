package app.zalravan.sdk.apps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.zalravan.sdk.TestPlatform;
import app.zalravan.sdk.Zalravan;
import app.zalravan.sdk.core.ApiException;
import app.zalravan.sdk.imports.ImportService;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Through the facade on the platform stand-in: app catalog, app auths, imports. */
class AppJobsTest {

    private final Zalravan zalravan = TestPlatform.client("unused", "prod");

    private String newApp(String name) {
        return (String) zalravan.app().create(Map.of("app_name", name)).get("tag");
    }

    @Test
    void appCatalogCreateFetchUpdateEnvsAndDelete() {
        String name = "Mailer " + UUID.randomUUID();
        String tag = newApp(name);
        assertTrue(tag.endsWith(":" + name.toLowerCase().replace(' ', '-')), tag);

        Map<String, Object> app = zalravan.app().fetch(tag);
        assertEquals(name, app.get("app_name"));
        assertEquals("1.0.0", app.get("version"));
        assertTrue(zalravan.app().listWorkspaceApps().stream().anyMatch(a -> tag.equals(a.get("tag"))));
        assertEquals(true, zalravan.app().checkNameExists(name).get("exists"));

        zalravan.app().update(tag, Map.of("description", "sends mail"));
        assertEquals("sends mail", zalravan.app().fetch(tag).get("description"));

        zalravan.app().environments().create(tag, Map.of("slug", "prod", "base_url", "https://mail.example"));
        zalravan.app().environments().update(tag, "prod", Map.of("base_url", "https://mail2.example"));
        assertEquals("https://mail2.example", zalravan.app().environments().fetch(tag, "prod").get("base_url"));

        zalravan.app().delete(tag);
        ApiException gone = assertThrows(ApiException.class, () -> zalravan.app().fetch(tag));
        assertEquals(404, gone.getStatusCode());
        assertThrows(ApiException.class, () -> zalravan.app().initById((String) app.get("_id")));
    }

    @Test
    void appAuthConfigsCreateListFetchAndUpdate() {
        String tag = newApp("Crm " + UUID.randomUUID());
        zalravan.auths().create(tag, Map.of("tag", "oauth", "name", "OAuth", "setup_type", "oauth2", "expiry", 3600));
        zalravan.auths().create(tag, Map.of("tag", "key", "name", "API key", "setup_type", "token"));

        assertEquals(List.of("oauth", "key"), zalravan.auths().list(tag).stream().map(a -> a.get("tag")).toList());
        zalravan.auths().update(tag, "oauth", Map.of("expiry", 7200));
        Map<String, Object> oauth = zalravan.auths().fetch(tag, "oauth");
        assertEquals(7200, oauth.get("expiry"));
        assertEquals("oauth2", oauth.get("setup_type"));
        assertThrows(IllegalStateException.class, () -> zalravan.auths().fetch(tag, "missing"));
    }

    @Test
    void importsPostmanAndOpenApiDocumentsIntoApps() {
        String title = "Shop Api " + UUID.randomUUID();
        byte[] openapi = ("{\"openapi\":\"3.0.0\",\"info\":{\"title\":\"" + title + "\"},\"paths\":{"
                + "\"/orders\":{\"get\":{\"operationId\":\"listOrders\"},\"post\":{\"operationId\":\"createOrder\"}}}}")
                .getBytes(StandardCharsets.UTF_8);
        Map<String, Object> imported = zalravan.imports().importOpenAPIV3(openapi, "1.0.0", false, null, false);
        assertEquals(2, imported.get("imported"));
        String appId = (String) imported.get("app_id");

        byte[] postman = ("{\"info\":{\"name\":\"Shop\"},\"item\":[{\"name\":\"Get Order\",\"request\":{\"method\":\"GET\","
                + "\"url\":{\"path\":[\"orders\",\":id\"]}}}]}").getBytes(StandardCharsets.UTF_8);
        Map<String, Object> next = zalravan.imports().importApp(postman, ImportService.DocType.POSTMAN_V21, "1.1.0", true, appId);
        assertEquals(List.of("get-order"), next.get("actions"));
        assertEquals(1, zalravan.imports().importPostmanV21(postman, "1.1.0", true, appId, false).get("imported"));
        Map<String, Object> viaApi = zalravan.api().importApp(postman, ImportService.DocType.POSTMAN_V21, "1.1.0", appId, true, false);
        assertEquals(appId, viaApi.get("app_id"));

        Map<String, Object> app = zalravan.app().initById(appId);
        assertEquals("1.1.0", app.get("version"));
        assertFalse(((List<?>) app.get("versions")).isEmpty());
        assertThrows(IllegalArgumentException.class, () -> zalravan.imports().importApp(postman, null, "1.2.0", false, appId));
    }
}
