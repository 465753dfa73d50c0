/*
 * Checks the rules that cloud-linked components follow, each on a connection with its own random
 * tag. A database config can name its connection by cloudConnectionId alone. Two databases that
 * name the same instance share one RDS resource. A connection without credentials makes connect
 * fail with a 400 from the platform. A provider with no support makes createDatabase throw before
 * any component is stored.
 */
package app.zalravan.sdk.cloud;

import app.zalravan.sdk.TestPlatform;
import app.zalravan.sdk.Zalravan;
import app.zalravan.sdk.api.util.IntegrationApiError;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/** The rules cloud-linked components rest on: how a link names its connection, resource reuse, errors. */
class CloudRulesTest {

    private static final String ENV = "dev";

    private static String uniq(String prefix) {
        return prefix + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * JUnit builds a new instance for each test method by default, so every test gets its own
     * product and a client scoped to it.
     */
    private final String product = TestPlatform.newProduct(TestPlatform.client(null, null), ENV);
    private final Zalravan z = TestPlatform.client(product, ENV);

    @Test
    void connectFindsTheConnectionByIdWhenTheConfigCarriesOnlyCloudConnectionId() {
        String tag = uniq("aws");
        String id = String.valueOf(z.cloudService().createConnection(Map.of("tag", tag, "provider", "aws",
                "credentials", Map.of("accessKeyId", "AKID"))).get("id"));

        z.databases().connect(Map.of("database", "ledger", "type", "postgresql", "authMode", "cloud_connection", "cloudConnectionId", id));
        // The config carried only the id, so one issued credential here shows that connect found
        // the connection by id.
        assertEquals(1, z.cloudService().fetchConnection(tag).get("credentials_issued"));
        z.cloudService().deleteConnection(tag);
    }

    @Test
    void aNamedResourceThatAlreadyExistsIsImportedNotProvisionedAgain() {
        String tag = uniq("aws");
        z.cloudService().createConnection(Map.of("tag", tag, "provider", "aws", "credentials", Map.of("accessKeyId", "AKID")));
        // Both databases name the same instance, shared-pg, on the same connection.
        for (String db : List.of("a", "b")) {
            z.productsService().createDatabase(product, Map.of("tag", db, "name", db, "type", "postgresql",
                    "envs", List.of(Map.of("slug", ENV, "cloud", tag, "instance", "shared-pg", "region", "us-east-1"))));
        }
        Map<String, Object> listed = z.cloudService().listResources(tag, Map.of("service", "rds"));
        // Only one RDS resource is listed, so the second database reused the existing instance
        // instead of provisioning another.
        assertEquals(1, listed.get("total"));
        z.cloudService().deleteConnection(tag);
    }

    @Test
    void platformRefusalsAndUnsupportedProvidersReachTheCaller() {
        String bare = uniq("bare");
        // This connection is created without any credentials, so connecting through it must be
        // refused.
        z.cloudService().createConnection(Map.of("tag", bare, "provider", "aws"));
        IntegrationApiError refused = assertThrows(IntegrationApiError.class, () -> z.databases().connect(
                Map.of("database", "ledger", "type", "postgresql", "authMode", "cloud_connection", "cloud", bare)));
        assertEquals(400, refused.getStatus());
        // The platform's message is passed on in the exception, and it is shown as the failure
        // text if the check fails.
        assertTrue(refused.getMessage().contains("has no credentials"), refused.getMessage());

        String odd = uniq("odd");
        z.cloudService().createConnection(Map.of("tag", odd, "provider", "oracle"));
        // The oracle provider makes createDatabase throw IllegalStateException in the SDK itself
        // rather than an API error.
        IllegalStateException unsupported = assertThrows(IllegalStateException.class, () -> z.productsService().createDatabase(
                product, Map.of("tag", "x", "name", "x", "type", "postgresql", "envs", List.of(Map.of("slug", ENV, "cloud", odd)))));
        assertTrue(unsupported.getMessage().contains("does not support provider oracle"));
        // The failed create leaves no database component named x on the product.
        assertNull(z.productsService().fetchProductComponentByTag(product, "database", "x"));
        z.cloudService().deleteConnection(bare);
        z.cloudService().deleteConnection(odd);
    }
}
