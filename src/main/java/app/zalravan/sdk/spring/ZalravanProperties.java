/*
 * Spring Boot binds each zalravan.* setting to the matching field through its setter. There are no
 * defaults or checks, so any key left unset stays null and is read back as null.
 */
package app.zalravan.sdk.spring;

import org.springframework.boot.context.properties.ConfigurationProperties;

/** The {@code zalravan.*} properties that {@link ZalravanAutoConfiguration} builds the client from. */
@ConfigurationProperties(prefix = "zalravan")
public class ZalravanProperties {

    /**
     * With relaxed binding, a key such as zalravan.workspace-id or zalravan.workspaceId fills this
     * field through setWorkspaceId.
     */
    private String workspaceId;
    private String userId;
    private String publicKey;
    private String token;
    private String accessKey;
    private String environment;

    /**
     * Getters return the bound value unchanged, blank strings included, since nothing here trims
     * or validates it.
     */
    public String getWorkspaceId() { return workspaceId; }
    public void setWorkspaceId(String workspaceId) { this.workspaceId = workspaceId; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getPublicKey() { return publicKey; }
    public void setPublicKey(String publicKey) { this.publicKey = publicKey; }
    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public String getAccessKey() { return accessKey; }
    public void setAccessKey(String accessKey) { this.accessKey = accessKey; }
    public String getEnvironment() { return environment; }
    public void setEnvironment(String environment) { this.environment = environment; }
}
