/*
 * Binds one RequestContext to a CloudApiService, so callers can manage cloud connections,
 * networking, VPC connectors, resources and runtime credentials without passing auth on every
 * call. Each operation forwards its arguments unchanged with the stored context and returns the
 * API result as is.
 */
package app.zalravan.sdk.cloud;

import app.zalravan.sdk.api.services.CloudApiService;
import app.zalravan.sdk.core.EnvType;
import app.zalravan.sdk.core.RequestContext;

import java.util.List;
import java.util.Map;

public class CloudService {

    private final RequestContext auth;
    private final CloudApiService api;

    /**
     * Builds its own CloudApiService for the given environment; use the other constructor to share
     * or substitute a client.
     */
    public CloudService(EnvType env, RequestContext auth) {
        this(auth, new CloudApiService(env));
    }

    public CloudService(RequestContext auth, CloudApiService api) {
        this.auth = auth;
        this.api = api;
    }

    /**
     * Exposes the underlying client for code that takes the client and a RequestContext
     * separately, as the helpers in CloudMaterializeUtil and CloudRuntimeUtil do.
     */
    public CloudApiService api() {
        return api;
    }

    public Map<String, Object> createConnection(Map<String, Object> input) {
        return api.createConnection(auth, input);
    }

    public List<Map<String, Object>> listConnections() {
        return api.listConnections(auth);
    }

    public Map<String, Object> fetchConnection(String cloud) {
        return api.fetchConnection(auth, cloud);
    }

    public void deleteConnection(String cloud) {
        api.deleteConnection(auth, cloud);
    }

    public Map<String, Object> updateConnection(String cloud, Map<String, Object> input) {
        return api.updateConnection(auth, cloud, input);
    }

    public Map<String, Object> updateSecurityGroups(String cloud, Map<String, Object> input) {
        return api.updateSecurityGroups(auth, cloud, input);
    }

    public Map<String, Object> updateManagedNetworking(String cloud, Map<String, Object> input) {
        return api.updateManagedNetworking(auth, cloud, input);
    }

    public Map<String, Object> resolveNetworkingHost(String host) {
        return api.resolveNetworkingHost(auth, host);
    }

    public Map<String, Object> updateVpcConnector(String cloud, Map<String, Object> input) {
        return api.updateVpcConnector(auth, cloud, input);
    }

    public Map<String, Object> getVpcConnectorStatus(String cloud) {
        return api.getVpcConnectorStatus(auth, cloud);
    }

    public Map<String, Object> listVpcConnectorVpcs(String cloud, String region) {
        return api.listVpcConnectorVpcs(auth, cloud, region);
    }

    public Map<String, Object> listVpcConnectorSubnets(String cloud, String region, String vpcId) {
        return api.listVpcConnectorSubnets(auth, cloud, region, vpcId);
    }

    public Map<String, Object> completeConnection(String cloud, Map<String, Object> input) {
        return api.completeConnection(auth, cloud, input);
    }

    public Map<String, Object> validateConnection(String cloud) {
        return api.validateConnection(auth, cloud);
    }

    /**
     * The query map is passed as is; CloudMaterializeUtil builds the same kind of query with
     * service and an optional region, and expects a resources list in the reply.
     */
    public Map<String, Object> listResources(String cloud, Map<String, Object> query) {
        return api.listResources(auth, cloud, query);
    }

    public Map<String, Object> importResource(String cloud, Map<String, Object> input) {
        return api.importResource(auth, cloud, input);
    }

    public Map<String, Object> provisionResource(String cloud, Map<String, Object> input) {
        return api.provisionResource(auth, cloud, input);
    }

    /**
     * CloudRuntimeUtil reads provider, credentials and networking.mode from the map returned by
     * the equivalent API call.
     */
    public Map<String, Object> issueRuntimeCredentials(String cloud, Map<String, Object> input) {
        return api.issueRuntimeCredentials(auth, cloud, input);
    }
}
