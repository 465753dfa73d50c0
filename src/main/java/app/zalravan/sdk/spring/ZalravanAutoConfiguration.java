/*
 * Spring configuration that builds one Zalravan client bean from bound ZalravanProperties. The
 * five credential properties become a RequestContext, and the environment string selects an
 * EnvType.
 */
package app.zalravan.sdk.spring;

import app.zalravan.sdk.Zalravan;
import app.zalravan.sdk.core.EnvType;
import app.zalravan.sdk.core.RequestContext;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(ZalravanProperties.class)
public class ZalravanAutoConfiguration {

    @Bean
    public Zalravan zalravanClient(ZalravanProperties properties) {
        RequestContext context = new RequestContext(
                properties.getWorkspaceId(),
                properties.getUserId(),
                properties.getPublicKey(),
                properties.getToken(),
                properties.getAccessKey()
        );
        // Upper-casing accepts any casing, so production maps to PRODUCTION; an unknown name makes
        // valueOf throw, and a null environment throws NullPointerException, failing bean
        // creation.
        EnvType env = EnvType.valueOf(properties.getEnvironment().toUpperCase());
        return new Zalravan(env, context);
    }
}
