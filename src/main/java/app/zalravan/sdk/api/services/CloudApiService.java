/*
 * Wraps the integrations service's cloud connection endpoints over one ZalravanHttpClient. Every
 * public call except http() runs inside call or callVoid, which rethrow an ApiException as
 * whatever IntegrationApiErrors.toIntegrationApiError returns and let other exceptions through.
 * Most per-connection methods first turn the cloud tag into a connection id with
 * CloudApiUtil.resolveCloudConnectionId, passing this service, and only then build their path.
 * cloudQuery appends workspace_id, public_key and user_id to every URL, any extra parameters are
 * appended after it with '&', and responses are unwrapped from "data".
 */
package app.zalravan.sdk.api.services;

import app.zalravan.sdk.api.Urls;
import app.zalravan.sdk.api.util.IntegrationApiErrors;
import app.zalravan.sdk.api.util.StringUtils;
import app.zalravan.sdk.cloud.CloudApiUtil;
import app.zalravan.sdk.core.ApiException;
import app.zalravan.sdk.core.EnvType;
import app.zalravan.sdk.core.RequestContext;
import app.zalravan.sdk.http.ZalravanHttpClient;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * JSON {@code /integrations/v1/cloud} client.
 */
public class CloudApiService {
    /**
     * Bound to the "integrations" base URL of the chosen environment; the same instance is handed
     * to the id resolver through this.
     */
    private final ZalravanHttpClient http;

    public CloudApiService(EnvType environment) {
        this.http = new ZalravanHttpClient(Urls.getUrlForEnvironment(environment, "integrations"));
    }

    public ZalravanHttpClient http() {
        return http;
    }

    /**
     * Always opens the query with '?', so a path must not already carry a query and extras must
     * start with '&'; e.g. "/x" with w1, k1, u1 gives
     * "/x?workspace_id=w1&public_key=k1&user_id=u1", with the values left unencoded.
     */
    private static String cloudQuery(String path, RequestContext auth) {
        return path + String.format("?workspace_id=%s&public_key=%s&user_id=%s",
                auth.workspaceId(), auth.publicKey(), auth.userId());
    }

    /**
     * An ApiException is replaced by the converted error, which is thrown instead; any other
     * runtime exception escapes unchanged.
     */
    private <T> T call(Supplier<T> action) {
        try {
            return action.get();
        } catch (ApiException e) {
            throw IntegrationApiErrors.toIntegrationApiError(e);
        }
    }

    /**
     * Runnable form of call for endpoints with no result, using the same ApiException conversion.
     */
    private void callVoid(Runnable action) {
        try {
            action.run();
        } catch (ApiException e) {
            throw IntegrationApiErrors.toIntegrationApiError(e);
        }
    }

    public Map<String, Object> createConnection(RequestContext auth, Map<String, Object> input) {
        return call(() -> {
            String url = cloudQuery("/integrations/v1/cloud/connections", auth);
            // LinkedHashMap keeps the input's key order, and workspace_id is then set in the body
            // as well as in the query, replacing any value from input.
            Map<String, Object> body = new LinkedHashMap<>(input);
            body.put("workspace_id", auth.workspaceId());
            JsonNode data = http.post(url, body, auth).get("data");
            return http.convertToMap(data);
        });
    }

    public List<Map<String, Object>> listConnections(RequestContext auth) {
        return call(() -> {
            String url = cloudQuery("/integrations/v1/cloud/connections", auth);
            JsonNode data = http.get(url, auth).get("data");
            // The list elements are whatever the conversion produced for a plain List.
            return http.convert(data, List.class);
        });
    }

    public Map<String, Object> fetchConnection(RequestContext auth, String cloud) {
        return call(() -> {
            // Encoding the tag keeps characters such as spaces or '/' from breaking the path
            // segment, e.g. "my cloud" becomes "my+cloud"; this lookup goes by tag and needs no id
            // resolution.
            String encoded = URLEncoder.encode(cloud, StandardCharsets.UTF_8);
            String path = StringUtils.parameterize("/integrations/v1/cloud/connections/tag/:cloud_tag", ":cloud_tag", encoded);
            JsonNode data = http.get(cloudQuery(path, auth), auth).get("data");
            return http.convertToMap(data);
        });
    }

    public void deleteConnection(RequestContext auth, String cloud) {
        callVoid(() -> {
            // The id is resolved inside callVoid, so any ApiException from that lookup is
            // converted in the same way as one from the delete.
            String connectionId = CloudApiUtil.resolveCloudConnectionId(this, cloud, auth);
            String path = StringUtils.parameterize(
                    "/integrations/v1/cloud/connections/:connection_id", ":connection_id", connectionId);
            http.delete(cloudQuery(path, auth), auth);
        });
    }

    public Map<String, Object> updateConnection(RequestContext auth, String cloud, Map<String, Object> input) {
        return call(() -> {
            String connectionId = CloudApiUtil.resolveCloudConnectionId(this, cloud, auth);
            String path = StringUtils.parameterize(
                    "/integrations/v1/cloud/connections/:connection_id", ":connection_id", connectionId);
            // PATCH sends input as given, and unlike createConnection no workspace_id is added to
            // the body.
            JsonNode data = http.patch(cloudQuery(path, auth), input, auth).get("data");
            return http.convertToMap(data);
        });
    }

    public Map<String, Object> updateSecurityGroups(RequestContext auth, String cloud, Map<String, Object> input) {
        return call(() -> {
            String connectionId = CloudApiUtil.resolveCloudConnectionId(this, cloud, auth);
            String path = StringUtils.parameterize(
                    "/integrations/v1/cloud/connections/:connection_id/security-groups",
                    ":connection_id", connectionId);
            // PUT to the security-groups subresource of the resolved connection, with input as the
            // body.
            JsonNode data = http.put(cloudQuery(path, auth), input, auth).get("data");
            return http.convertToMap(data);
        });
    }

    public Map<String, Object> updateManagedNetworking(RequestContext auth, String cloud, Map<String, Object> input) {
        return call(() -> {
            String connectionId = CloudApiUtil.resolveCloudConnectionId(this, cloud, auth);
            String path = StringUtils.parameterize(
                    "/integrations/v1/cloud/connections/:connection_id/managed-networking",
                    ":connection_id", connectionId);
            // PUT to the managed-networking subresource of the resolved connection, with input as
            // the body.
            JsonNode data = http.put(cloudQuery(path, auth), input, auth).get("data");
            return http.convertToMap(data);
        });
    }

    public Map<String, Object> resolveNetworkingHost(RequestContext auth, String host) {
        return call(() -> {
            // No connection is involved, and the host is encoded and appended after the identity
            // parameters; URLEncoder rejects a null host with NullPointerException.
            String encoded = URLEncoder.encode(host, StandardCharsets.UTF_8);
            String url = cloudQuery("/integrations/v1/cloud/networking/resolve-host", auth) + "&host=" + encoded;
            JsonNode data = http.get(url, auth).get("data");
            return http.convertToMap(data);
        });
    }

    public Map<String, Object> updateVpcConnector(RequestContext auth, String cloud, Map<String, Object> input) {
        return call(() -> {
            String connectionId = CloudApiUtil.resolveCloudConnectionId(this, cloud, auth);
            String path = StringUtils.parameterize(
                    "/integrations/v1/cloud/connections/:connection_id/vpc-connector",
                    ":connection_id", connectionId);
            // PUT to the vpc-connector subresource of the resolved connection, with input as the
            // body.
            JsonNode data = http.put(cloudQuery(path, auth), input, auth).get("data");
            return http.convertToMap(data);
        });
    }

    public Map<String, Object> getVpcConnectorStatus(RequestContext auth, String cloud) {
        return call(() -> {
            String connectionId = CloudApiUtil.resolveCloudConnectionId(this, cloud, auth);
            String path = StringUtils.parameterize(
                    "/integrations/v1/cloud/connections/:connection_id/vpc-connector/status",
                    ":connection_id", connectionId);
            // A GET with no extra parameters reads the connector status for the resolved
            // connection.
            JsonNode data = http.get(cloudQuery(path, auth), auth).get("data");
            return http.convertToMap(data);
        });
    }

    public Map<String, Object> listVpcConnectorVpcs(
            RequestContext auth, String cloud, String region) {
        return call(() -> {
            String connectionId = CloudApiUtil.resolveCloudConnectionId(this, cloud, auth);
            String path = StringUtils.parameterize(
                    "/integrations/v1/cloud/connections/:connection_id/vpc-connector/vpcs",
                    ":connection_id", connectionId);
            // The region must be non-null, since URLEncoder.encode throws on null; it is appended
            // after the identity parameters.
            String encoded = URLEncoder.encode(region, StandardCharsets.UTF_8);
            JsonNode data = http.get(cloudQuery(path, auth) + "&region=" + encoded, auth).get("data");
            return http.convertToMap(data);
        });
    }

    public Map<String, Object> listVpcConnectorSubnets(
            RequestContext auth, String cloud, String region, String vpcId) {
        return call(() -> {
            String connectionId = CloudApiUtil.resolveCloudConnectionId(this, cloud, auth);
            String path = StringUtils.parameterize(
                    "/integrations/v1/cloud/connections/:connection_id/vpc-connector/subnets",
                    ":connection_id", connectionId);
            // Both region and vpc_id are encoded and must be non-null, e.g. region "us east" is
            // sent as "us+east".
            String url = cloudQuery(path, auth)
                    + "&region=" + URLEncoder.encode(region, StandardCharsets.UTF_8)
                    + "&vpc_id=" + URLEncoder.encode(vpcId, StandardCharsets.UTF_8);
            JsonNode data = http.get(url, auth).get("data");
            return http.convertToMap(data);
        });
    }

    public Map<String, Object> completeConnection(RequestContext auth, String cloud, Map<String, Object> input) {
        return call(() -> {
            String connectionId = CloudApiUtil.resolveCloudConnectionId(this, cloud, auth);
            String path = StringUtils.parameterize(
                    "/integrations/v1/cloud/connections/:connection_id/complete", ":connection_id", connectionId);
            // POST to the complete subresource with input as the body.
            JsonNode data = http.post(cloudQuery(path, auth), input, auth).get("data");
            return http.convertToMap(data);
        });
    }

    public Map<String, Object> validateConnection(RequestContext auth, String cloud) {
        return call(() -> {
            String connectionId = CloudApiUtil.resolveCloudConnectionId(this, cloud, auth);
            String path = StringUtils.parameterize(
                    "/integrations/v1/cloud/connections/:connection_id/validate", ":connection_id", connectionId);
            // An empty Map.of() is posted so that a JSON body is still sent, even though
            // validation takes no input.
            JsonNode data = http.post(cloudQuery(path, auth), Map.of(), auth).get("data");
            return http.convertToMap(data);
        });
    }

    public Map<String, Object> listResources(RequestContext auth, String cloud, Map<String, Object> query) {
        return call(() -> {
            String connectionId = CloudApiUtil.resolveCloudConnectionId(this, cloud, auth);
            String path = StringUtils.parameterize(
                    "/integrations/v1/cloud/connections/:connection_id/resources", ":connection_id", connectionId);
            String url = cloudQuery(path, auth);
            // Entries with a null or blank string form are dropped, keys are sent unencoded and
            // values are encoded in the map's iteration order, so {"type":"bucket","page":2,"q":"
            // "} yields "type=bucket&page=2".
            if (query != null && !query.isEmpty()) {
                String extra = query.entrySet().stream()
                        .filter(e -> e.getValue() != null && !String.valueOf(e.getValue()).isBlank())
                        .map(e -> e.getKey() + "=" + URLEncoder.encode(
                                String.valueOf(e.getValue()), StandardCharsets.UTF_8))
                        .collect(Collectors.joining("&"));
                // When every entry is filtered out, the joined string is empty and nothing is
                // appended, which avoids a trailing '&'.
                if (!extra.isEmpty()) {
                    url += "&" + extra;
                }
            }
            JsonNode data = http.get(url, auth).get("data");
            return http.convertToMap(data);
        });
    }

    public Map<String, Object> importResource(RequestContext auth, String cloud, Map<String, Object> input) {
        return call(() -> {
            String connectionId = CloudApiUtil.resolveCloudConnectionId(this, cloud, auth);
            String path = StringUtils.parameterize(
                    "/integrations/v1/cloud/connections/:connection_id/import", ":connection_id", connectionId);
            // POST to the import subresource of the resolved connection, forwarding input.
            JsonNode data = http.post(cloudQuery(path, auth), input, auth).get("data");
            return http.convertToMap(data);
        });
    }

    public Map<String, Object> provisionResource(RequestContext auth, String cloud, Map<String, Object> input) {
        return call(() -> {
            String connectionId = CloudApiUtil.resolveCloudConnectionId(this, cloud, auth);
            String path = StringUtils.parameterize(
                    "/integrations/v1/cloud/connections/:connection_id/provision", ":connection_id", connectionId);
            // POST to the provision subresource of the resolved connection, forwarding input.
            JsonNode data = http.post(cloudQuery(path, auth), input, auth).get("data");
            return http.convertToMap(data);
        });
    }

    public Map<String, Object> issueRuntimeCredentials(RequestContext auth, String cloud, Map<String, Object> input) {
        return call(() -> {
            // A non-blank tag selects the tag-based credentials path directly, with no id
            // resolution, and the tag is encoded as in fetchConnection.
            if (cloud != null && !cloud.isBlank()) {
                String encoded = URLEncoder.encode(cloud, StandardCharsets.UTF_8);
                String path = StringUtils.parameterize(
                        "/integrations/v1/cloud/connections/tag/:cloud_tag/credentials", ":cloud_tag", encoded);
                JsonNode data = http.post(cloudQuery(path, auth), input, auth).get("data");
                return http.convertToMap(data);
            }
            // Without a tag, the input map must carry a non-blank connectionId; otherwise an
            // IllegalArgumentException is thrown, and call does not convert it because it only
            // catches ApiException.
            Object connectionId = input != null ? input.get("connectionId") : null;
            if (connectionId == null || String.valueOf(connectionId).isBlank()) {
                throw new IllegalArgumentException("cloud connection tag is required for runtime credentials");
            }
            String path = StringUtils.parameterize(
                    "/integrations/v1/cloud/connections/:connection_id/credentials",
                    ":connection_id", String.valueOf(connectionId));
            // The whole input, connectionId included, is posted as the body.
            JsonNode data = http.post(cloudQuery(path, auth), input, auth).get("data");
            return http.convertToMap(data);
        });
    }
}
