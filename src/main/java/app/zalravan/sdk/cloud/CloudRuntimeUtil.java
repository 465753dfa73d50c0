/*
 * Turns cloud-linked environment configuration into runtime settings. resolveCloudLinkedEnvConfig
 * resolves secrets and, when authMode is cloud_connection, asks the cloud API for runtime
 * credentials. It passes the reply to mergeRuntimeCredentials, which copies provider-specific
 * credential fields into a fresh map. Through withVpcConnectorTunnelHint, that method also marks
 * VPC-connector setups with useVpcConnectorTunnel and cloud. buildVpcConnectorTunnelOptions later
 * reads those two keys and parses the connection URL into a host and port.
 */
package app.zalravan.sdk.cloud;

import app.zalravan.sdk.api.Urls;
import app.zalravan.sdk.api.services.CloudApiService;
import app.zalravan.sdk.core.EnvType;
import app.zalravan.sdk.core.RequestContext;
import app.zalravan.sdk.secrets.SecretsResolver;
import app.zalravan.sdk.secrets.SecretsService;
import app.zalravan.sdk.secrets.SecretsTypes;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class CloudRuntimeUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private CloudRuntimeUtil() {}

    /**
     * Names the product, component and environment slug for which runtime credentials are issued;
     * envSlug also scopes secret resolution.
     */
    public record CloudRuntimeContext(
        RequestContext auth,
        String productTag,
        String componentTag,
        String envSlug
    ) {}

    public record TcpEndpoint(String host, int port) {}

    public static TcpEndpoint parseTcpEndpointFromUrl(String connectionUrl) {
        if (connectionUrl == null || connectionUrl.isBlank()) {
            return null;
        }
        String normalized = connectionUrl.contains("://")
            ? connectionUrl
            : "postgresql://" + connectionUrl;
        try {
            URI uri = URI.create(normalized);
            String host = uri.getHost();
            if (host == null || host.isBlank()) {
                return null;
            }
            if (uri.getPort() > 0) {
                return new TcpEndpoint(host, uri.getPort());
            }
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
            int port = "https".equals(scheme) || "wss".equals(scheme) ? 8182 : 5432;
            return new TcpEndpoint(host, port);
        } catch (Exception e) {
            return null;
        }
    }

    public static String buildVpcConnectorRelayWebSocketUrl(EnvType env, RequestContext auth) {
        String base = Urls.getUrlForEnvironment(env, "integrations");
        // The pattern is anchored at the start, so https becomes wss and http becomes ws; query
        // values are URL-encoded, with null sent as an empty string.
        String wsBase = base.replaceFirst("^http", "ws");
        return wsBase
            + "/integrations/v1/cloud/vpc-connector/relay/ws"
            + "?workspace_id=" + enc(auth.workspaceId())
            + "&public_key=" + enc(auth.publicKey())
            + "&user_id=" + enc(auth.userId());
    }

    public static Map<String, Object> withVpcConnectorTunnelHint(
        Map<String, Object> env,
        Map<String, Object> issued,
        String cloudTag
    ) {
        // Returns the same env instance, not a copy, whenever no hint applies: blank cloud tag, no
        // networking map, or a mode other than vpc_connector.
        if (cloudTag == null || cloudTag.isBlank()) {
            return env;
        }
        Object networkingObj = issued.get("networking");
        if (!(networkingObj instanceof Map<?, ?> networking)) {
            return env;
        }
        if (!CloudNetworkingMode.VPC_CONNECTOR.equals(String.valueOf(networking.get("mode")))) {
            return env;
        }
        Map<String, Object> next = new LinkedHashMap<>(env);
        next.put("useVpcConnectorTunnel", true);
        next.put("cloud", cloudTag);
        return next;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> mergeRuntimeCredentials(
        Map<String, Object> env,
        Map<String, Object> issued,
        String cloudTag
    ) {
        // Works on a copy, so the caller's env is not modified; putIfPresent copies a key even
        // when its value is null, overwriting any env entry of that name.
        Map<String, Object> next = new LinkedHashMap<>(env);
        Object credsObj = issued.get("credentials");
        if (!(credsObj instanceof Map<?, ?> creds)) {
            // Without a credentials map nothing is merged, but the tunnel hint is still applied.
            return withVpcConnectorTunnelHint(next, issued, cloudTag);
        }
        String provider = str(issued.get("provider"));
        if ("aws".equals(provider)) {
            putIfPresent(next, creds, "accessKeyId");
            putIfPresent(next, creds, "secretAccessKey");
            putIfPresent(next, creds, "sessionToken");
            putIfPresent(next, creds, "region");
        } else if ("gcp".equals(provider)) {
            next = mergeGcpServiceAccount(next, creds);
        } else if ("azure".equals(provider)) {
            for (String key : new String[]{
                "connectionString",
                "tenantId",
                "subscriptionId",
                "clientId",
                "clientSecret",
                "defaultLocation"
            }) {
                putIfPresent(next, creds, key);
            }
        }
        // Providers other than aws, gcp and azure fall through with no credentials merged.
        return withVpcConnectorTunnelHint(next, issued, cloudTag);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> mergeGcpServiceAccount(
        Map<String, Object> env,
        Map<?, ?> creds
    ) {
        // The service account may arrive as a JSON string or an already-parsed map; a blank
        // string, another type or unparseable JSON leaves env unchanged without error.
        Object saRaw = creds.get("service_account_json");
        if (saRaw == null) {
            return env;
        }
        Map<String, Object> sa;
        try {
            if (saRaw instanceof String s && !s.isBlank()) {
                sa = MAPPER.readValue(s, new TypeReference<Map<String, Object>>() {});
            } else if (saRaw instanceof Map<?, ?> m) {
                sa = new LinkedHashMap<>();
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    sa.put(String.valueOf(e.getKey()), e.getValue());
                }
            } else {
                return env;
            }
        } catch (Exception e) {
            return env;
        }
        // Existing config entries are kept and service-account fields override them by key, so a
        // config holding project_id keeps it unless the account JSON also has one.
        Map<String, Object> next = new LinkedHashMap<>(env);
        Map<String, Object> merged = new LinkedHashMap<>();
        Object cfgObj = next.get("config");
        if (cfgObj instanceof Map<?, ?> cfg) {
            for (Map.Entry<?, ?> e : cfg.entrySet()) {
                merged.put(String.valueOf(e.getKey()), e.getValue());
            }
        }
        merged.putAll(sa);
        if (sa.get("private_key") != null) {
            merged.put("private_key", sa.get("private_key"));
        }
        if (sa.get("client_email") != null) {
            merged.put("client_email", sa.get("client_email"));
        }
        next.put("config", merged);
        return next;
    }

    public static Map<String, Object> resolveCloudLinkedEnvConfig(
        CloudApiService cloudApi,
        Map<String, Object> env,
        CloudRuntimeContext ctx
    ) {
        Map<String, Object> resolved = new LinkedHashMap<>(env);
        // Secrets are resolved before authMode and cloud are read, so those fields may themselves
        // be secret references; a missing secrets service is an error only when the config looks
        // like it holds secrets.
        if (SecretsResolver.mightContainSecrets(resolved)) {
            SecretsService secretsService = SecretsService.getSecretsService();
            if (secretsService == null) {
                throw new IllegalStateException(
                    "Secrets service is not initialized for cloud-linked configuration"
                );
            }
            SecretsTypes.SecretResolutionResult<Map<String, Object>> result = secretsService.resolve(
                resolved,
                new SecretsTypes.ResolveSecretsOptions(null, ctx.envSlug())
            );
            resolved = new LinkedHashMap<>(result.value());
        }

        if (!"cloud_connection".equals(str(resolved.get("authMode")))) {
            return resolved;
        }
        // The cloud tag takes precedence and cloudConnectionId is the fallback; if both are empty,
        // the config is returned without issuing credentials.
        String cloudTag = str(resolved.get("cloud"));
        if (cloudTag.isEmpty()) {
            cloudTag = str(resolved.get("cloudConnectionId"));
        }
        if (cloudTag.isEmpty()) {
            return resolved;
        }

        Map<String, Object> input = new LinkedHashMap<>();
        if (!str(resolved.get("cloud")).isEmpty()) {
            input.put("cloud", resolved.get("cloud"));
        } else {
            input.put("connectionId", resolved.get("cloudConnectionId"));
        }
        input.put("product", ctx.productTag());
        input.put("component", ctx.componentTag());
        input.put("env", ctx.envSlug());
        input.put("purpose", "runtime");

        // The path argument is the cloud value, which is empty when only cloudConnectionId is set;
        // in that case the ID reaches the API through connectionId in the body.
        Map<String, Object> issued = cloudApi.issueRuntimeCredentials(ctx.auth(), str(resolved.get("cloud")), input);
        return mergeRuntimeCredentials(
            resolved,
            issued,
            str(resolved.get("cloud")).isEmpty() ? cloudTag : str(resolved.get("cloud"))
        );
    }

    public static Map<String, Object> buildVpcConnectorTunnelOptions(
        Map<String, Object> env,
        String connectionUrl
    ) {
        // Only a Boolean true counts, so a string "true" from config does not enable the tunnel;
        // any missing piece returns null rather than partial options.
        if (!Boolean.TRUE.equals(env.get("useVpcConnectorTunnel"))) {
            return null;
        }
        String cloudTag = str(env.get("cloud"));
        if (cloudTag.isEmpty()) {
            return null;
        }
        TcpEndpoint endpoint = parseTcpEndpointFromUrl(connectionUrl);
        if (endpoint == null) {
            return null;
        }
        Map<String, Object> opts = new LinkedHashMap<>();
        opts.put("cloudTag", cloudTag);
        opts.put("host", endpoint.host());
        opts.put("port", endpoint.port());
        return opts;
    }

    private static void putIfPresent(Map<String, Object> target, Map<?, ?> source, String key) {
        if (source.containsKey(key)) {
            target.put(key, source.get(key));
        }
    }

    private static String str(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * URLEncoder uses form encoding, so spaces become + rather than %20.
     */
    private static String enc(String value) {
        return URLEncoder.encode(Objects.toString(value, ""), StandardCharsets.UTF_8);
    }
}
