/*
 * Runs the cloud connection service end to end through a test client. The first test creates an
 * AWS connection through awsConnection and then takes it through description, security-group,
 * networking and VPC-connector updates, resource provisioning and import, host resolution,
 * validation, completion, credential issuance and deletion. The second test links a database and a
 * vector component to a connection and checks that the stored env records the link, that an RDS
 * resource is listed, and that connecting issues credentials. issued reads a counter that counts
 * up with each issuance, so its expected value depends on how many issuing calls ran earlier in
 * the same test.
 */
package app.zalravan.sdk.cloud;

import app.zalravan.sdk.TestPlatform;
import app.zalravan.sdk.Zalravan;
import app.zalravan.sdk.api.util.IntegrationApiError;

import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class CloudJobTest {

    private static final String ENV = "dev";

    /**
     * Adds the first eight characters of a random UUID to the prefix, so each test gets its own
     * connection tag and never meets connections left by earlier runs.
     */
    private static String uniq(String prefix) {
        return prefix + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    private static Map<String, Object> awsConnection(Zalravan z, String tag, boolean withCredentials) {
        // Copied into a HashMap because Map.of is immutable and the credentials entry may still be
        // put in.
        Map<String, Object> in = new HashMap<>(Map.of("tag", tag, "name", tag, "provider", "aws", "region", "us-east-1"));
        if (withCredentials) in.put("credentials", Map.of("accessKeyId", "AKID", "secretAccessKey", "SECRET"));
        return z.cloudService().createConnection(in);
    }

    private static int issued(Zalravan z, String tag) {
        // A connection that has never issued credentials reads as 0 through getOrDefault, and the
        // stored value goes through Number because its exact numeric type is not fixed.
        return ((Number) z.cloudService().fetchConnection(tag).getOrDefault("credentials_issued", 0)).intValue();
    }

    @Test
    void connectionLifecycleNetworkingResourcesAndCredentials() {
        Zalravan z = TestPlatform.client(null, null);
        CloudService cloud = z.cloudService();
        String tag = uniq("aws");
        // The id comes back as Object, so it is turned into a string here to be compared with
        // later fetches and passed to the id-keyed calls below.
        String id = String.valueOf(awsConnection(z, tag, true).get("id"));

        assertEquals(id, cloud.fetchConnection(tag).get("id"));
        assertEquals("eu", cloud.updateConnection(tag, Map.of("description", "eu")).get("description"));
        assertEquals(Map.of("groups", List.of("sg-1")), cloud.updateSecurityGroups(tag, Map.of("groups", List.of("sg-1"))).get("security_groups"));
        assertNotNull(cloud.updateManagedNetworking(tag, Map.of("cidr", "10.0.0.0/16")).get("managed_networking"));
        cloud.updateVpcConnector(id, Map.of("enabled", true));
        // The connector is switched on through the connection id but its status is read by tag, so
        // both ways of naming the connection must reach the same record.
        assertEquals("vpc_connector", cloud.getVpcConnectorStatus(tag).get("mode"));

        // The host of the provisioned VPC is kept so that it can later be resolved back to this
        // connection.
        Object vpcHost = ((Map<?, ?>) cloud.provisionResource(tag, Map.of("service", "vpc", "name", "vpc-a", "region", "us-east-1"))
                .get("resource")).get("host");
        cloud.provisionResource(tag, Map.of("service", "subnet", "name", "sub-a", "region", "us-east-1", "vpc_id", "vpc-a"));
        assertEquals(1, ((List<?>) cloud.listVpcConnectorVpcs(tag, "us-east-1").get("vpcs")).size());
        assertEquals(1, ((List<?>) cloud.listVpcConnectorSubnets(tag, "us-east-1", "vpc-a").get("subnets")).size());
        assertEquals(1, cloud.listResources(tag, Map.of("service", "vpc")).get("total"));
        Map<String, Object> imported = cloud.importResource(tag, Map.of("resource", "bucket-x", "service", "s3", "type", "storage", "env", ENV));
        assertNotNull(imported.get("componentDraft"));
        // Three resources in total: the VPC, the subnet and the imported bucket, since the filter
        // is null this time.
        assertEquals(3, cloud.listResources(tag, null).get("total"));
        // Resolving the VPC's host must give this connection's tag under "cloud".
        assertEquals(tag, cloud.resolveNetworkingHost(String.valueOf(vpcHost)).get("cloud"));
        assertEquals(true, cloud.validateConnection(tag).get("valid"));
        assertNotNull(cloud.completeConnection(tag, Map.of("account_id", "123")).get("completed_at"));
        assertTrue(cloud.listConnections().stream().anyMatch(c -> tag.equals(c.get("tag"))));

        assertEquals(Map.of("accessKeyId", "AKID", "secretAccessKey", "SECRET"),
                cloud.issueRuntimeCredentials(tag, Map.of("purpose", "runtime")).get("credentials"));
        // A second issuance goes through the API service and names the connection by id rather
        // than by tag.
        assertEquals("aws", z.cloudApiService().issueRuntimeCredentials(z.auth(), null, Map.of("connectionId", id)).get("provider"));
        // Two issuances so far: the one through the cloud service and the one through the API
        // service just above.
        assertEquals(2, issued(z, tag));

        cloud.deleteConnection(tag);
        // Once the connection is deleted, fetching it by tag must fail with a 404 from the
        // platform.
        IntegrationApiError gone = assertThrows(IntegrationApiError.class, () -> cloud.fetchConnection(tag));
        assertEquals(404, gone.getStatus());
    }

    @Test
    void cloudLinkedComponentsAreMaterialisedAndTheDatabaseResolvedAtConnect() {
        // The product is created with an unscoped client, and z is then scoped to that product and
        // env, so component calls land on it.
        String product = TestPlatform.newProduct(TestPlatform.client(null, null), ENV);
        Zalravan z = TestPlatform.client(product, ENV);
        String tag = uniq("aws");
        awsConnection(z, tag, true);

        z.productsService().createDatabase(product, Map.of("tag", "orders", "name", "orders", "type", "postgresql",
                "envs", List.of(Map.of("slug", ENV, "cloud", tag, "region", "us-east-1"))));
        Map<String, Object> stored = z.productsService().fetchProductComponentByTag(product, "database", "orders");
        Map<?, ?> env = (Map<?, ?>) ((List<?>) stored.get("envs")).get(0);
        // A database env that names a cloud connection is stored with authMode cloud_connection
        // and keeps the connection tag.
        assertEquals("cloud_connection", env.get("authMode"));
        assertEquals(tag, env.get("cloud"));
        // Creating the database must have produced exactly one RDS resource on the connection.
        assertEquals(1, z.cloudService().listResources(tag, Map.of("service", "rds")).get("total"));

        Map<String, Object> ctx = z.databases().connect(Map.of("database", "orders", "authMode", "cloud_connection", "cloud", tag));
        assertEquals(true, ctx.get("connected"));
        // The connection is new in this test, so the single connect is the only issuance and the
        // counter reads 1.
        assertEquals(1, issued(z, tag));

        z.productsService().createVector(product, Map.of("tag", "docs", "name", "docs",
                "envs", List.of(Map.of("slug", ENV, "cloud", tag, "region", "us-east-1"))));
        Map<?, ?> vectorEnv = (Map<?, ?>) ((List<?>) z.productsService().fetchProductComponentByTag(product, "vector", "docs").get("envs")).get(0);
        assertEquals(tag, vectorEnv.get("cloud"));
        z.cloudService().deleteConnection(tag);
    }
}
