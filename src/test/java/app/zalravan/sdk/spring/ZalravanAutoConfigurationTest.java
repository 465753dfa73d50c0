/*
 * Starts a non-web Spring Boot application from only the SDK's auto-configuration classes and
 * checks the client bean it builds. The working case passes every zalravan.* property as a
 * command-line argument. It compares the bean's environment and auth fields with those arguments,
 * then uses the bean to create and fetch a product. The failing case checks that a missing or
 * unknown environment stops creation of the zalravanClient bean.
 */
package app.zalravan.sdk.spring;

import app.zalravan.sdk.TestPlatform;
import app.zalravan.sdk.Zalravan;
import app.zalravan.sdk.core.EnvType;
import app.zalravan.stubs.PlatformStandIn;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.context.annotation.ImportCandidates;
import org.springframework.context.ConfigurableApplicationContext;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A Spring Boot application with the SDK on its classpath. The SDK's auto-configurations are found the
 * way Boot finds them (META-INF/spring/...AutoConfiguration.imports); the other auto-configurations on
 * this classpath (Neo4j, Mongo, Cassandra...) are left out because they would connect to servers.
 */
class ZalravanAutoConfigurationTest {

    private static ConfigurableApplicationContext start(String... args) {
        // ImportCandidates reads the auto-configuration class names listed for AutoConfiguration
        // on the classpath. Only names under app.zalravan. are kept and loaded, and a listed class
        // that cannot be loaded fails the start with IllegalStateException.
        List<Class<?>> sdk = ImportCandidates.load(AutoConfiguration.class, ZalravanAutoConfigurationTest.class.getClassLoader())
                .getCandidates().stream().filter(c -> c.startsWith("app.zalravan.")).<Class<?>>map(c -> {
                    try {
                        return Class.forName(c);
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                }).toList();
        // An empty list would start an application with no SDK beans, so the test fails here with
        // a clear message.
        assertFalse(sdk.isEmpty(), "no auto-configuration registered");
        SpringApplication app = new SpringApplication(sdk.toArray(Class<?>[]::new));
        // NONE keeps Boot from starting a web server.
        app.setWebApplicationType(WebApplicationType.NONE);
        return app.run(args);
    }

    @Test
    void zalravanPropertiesGiveAWorkingClientBean() {
        PlatformStandIn.ensureStarted();
        var a = TestPlatform.AUTH;
        try (ConfigurableApplicationContext ctx = start("--zalravan.workspace-id=" + a.workspaceId(), "--zalravan.user-id=" + a.userId(),
                "--zalravan.public-key=" + a.publicKey(), "--zalravan.token=" + a.token(), "--zalravan.access-key=" + a.accessKey(),
                "--zalravan.environment=self")) {
            Zalravan z = ctx.getBean(Zalravan.class);
            // The environment value "self" maps to EnvType.SELF.
            assertEquals(EnvType.SELF, z.env());
            var b = z.auth();
            assertEquals(List.of(a.workspaceId(), a.userId(), a.publicKey(), a.token(), a.accessKey()),
                    List.of(b.workspaceId(), b.userId(), b.publicKey(), b.token(), b.accessKey()));
            String tag = TestPlatform.newProduct(z, "dev");
            Map<String, Object> fetched = z.products().fetchProductByTag(tag, z.auth());
            assertEquals(tag, fetched.get("tag"));
        }
    }

    @Test
    void missingOrUnknownEnvironmentFailsBeanCreation() {
        for (String env : new String[] {null, "staging"}) {
            // The null case passes a workspace id but no environment. The other case passes only
            // an unknown environment name.
            String[] args = env == null ? new String[] {"--zalravan.workspace-id=w"} : new String[] {"--zalravan.environment=" + env};
            // close() is reached only if the context starts, so a context that starts against
            // expectation is still shut down before the assertion fails.
            BeanCreationException e = assertThrows(BeanCreationException.class, () -> start(args).close());
            assertEquals("zalravanClient", e.getBeanName());
        }
    }
}
