/*
 * Groups immutable records for bootstrap requests and replies. Most Params records name a product
 * by tag and an environment by slug, plus tags for one kind of resource. The matching Response
 * record gives back product and workspace ids and a private key, with the environment and the
 * resource as loosely typed maps. Component names are kept in snake_case.
 */
package app.zalravan.sdk.api.services.model;

import java.util.List;
import java.util.Map;

/**
 * Request/response records for bootstrap flows.
 */
public final class BootstrapModels {
    /**
     * The private constructor keeps outside code from creating instances; the class only holds the
     * nested records.
     */
    private BootstrapModels() {
    }

    /**
     * Identifies one action by product tag, environment slug, access tag and action tag.
     */
    public record BootstrapActionParams(
            String product_tag,
            String env_slug,
            String access_tag,
            String action_tag) {
    }

    /**
     * Besides ids and key, carries the action, app environment and product-env mapping as untyped
     * maps. retries and app_active are boxed types, so they can be null.
     */
    public record BootstrapActionResponse(
            String product_id,
            String workspace_id,
            String private_key,
            Map<String, Object> action,
            Map<String, Object> app_env,
            Map<String, Object> product_env_mapping,
            Integer retries,
            Boolean app_active,
            String recipient_workspace_id,
            String app_id) {
    }

    /**
     * A notification lookup takes both a notification tag and a message tag, and the response
     * returns each as its own map.
     */
    public record BootstrapNotificationParams(
            String product_tag,
            String env_slug,
            String notification_tag,
            String message_tag) {
    }

    public record BootstrapNotificationResponse(
            String product_id,
            String workspace_id,
            String private_key,
            Map<String, Object> env,
            Map<String, Object> notification,
            Map<String, Object> message) {
    }

    public record BootstrapStorageParams(
            String product_tag,
            String env_slug,
            String storage_tag) {
    }

    /**
     * The storage and storage_env maps are returned separately, alongside env.
     */
    public record BootstrapStorageResponse(
            String product_id,
            String workspace_id,
            String private_key,
            Map<String, Object> env,
            Map<String, Object> storage,
            Map<String, Object> storage_env) {
    }

    public record BootstrapSessionParams(
            String product_tag,
            String env_slug,
            String session_tag) {
    }

    /**
     * Unlike storage or database, the session response holds only env and session maps, with no
     * per-environment resource map.
     */
    public record BootstrapSessionResponse(
            String product_id,
            String workspace_id,
            String private_key,
            Map<String, Object> env,
            Map<String, Object> session) {
    }

    public record BootstrapDatabaseParams(
            String product_tag,
            String env_slug,
            String database_tag) {
    }

    public record BootstrapDatabaseResponse(
            String product_id,
            String workspace_id,
            String private_key,
            Map<String, Object> env,
            Map<String, Object> database,
            Map<String, Object> database_env) {
    }

    /**
     * Broker lookups also take a topic tag, and the response adds a topic map next to broker and
     * broker_env.
     */
    public record BootstrapBrokerParams(
            String product_tag,
            String env_slug,
            String broker_tag,
            String topic_tag) {
    }

    public record BootstrapBrokerResponse(
            String product_id,
            String workspace_id,
            String private_key,
            Map<String, Object> env,
            Map<String, Object> broker,
            Map<String, Object> broker_env,
            Map<String, Object> topic) {
    }

    public record BootstrapGraphParams(
            String product_tag,
            String env_slug,
            String graph_tag) {
    }

    public record BootstrapGraphResponse(
            String product_id,
            String workspace_id,
            String private_key,
            Map<String, Object> env,
            Map<String, Object> graph,
            Map<String, Object> graph_env) {
    }

    public record BootstrapVectorParams(
            String product_tag,
            String env_slug,
            String vector_tag) {
    }

    public record BootstrapVectorResponse(
            String product_id,
            String workspace_id,
            String private_key,
            Map<String, Object> env,
            Map<String, Object> vector,
            Map<String, Object> vector_env) {
    }

    /**
     * component_type and component_tag together identify the component, so the response uses
     * generic component and component_env maps.
     */
    public record BootstrapResilienceParams(
            String product_tag,
            String env_slug,
            String component_type,
            String component_tag) {
    }

    public record BootstrapResilienceResponse(
            String product_id,
            String workspace_id,
            String private_key,
            Map<String, Object> env,
            Map<String, Object> component,
            Map<String, Object> component_env) {
    }

    /**
     * Keyed by an agent tag; the response returns agent and agent_env maps.
     */
    public record BootstrapIntelligenceParams(
            String product_tag,
            String env_slug,
            String agent_tag) {
    }

    public record BootstrapIntelligenceResponse(
            String product_id,
            String workspace_id,
            String private_key,
            Map<String, Object> env,
            Map<String, Object> agent,
            Map<String, Object> agent_env) {
    }

    /**
     * Holds a type string plus fields for actions, notifications and storage in one record;
     * nothing here enforces which fields a given type must set.
     */
    public record BootstrapFeatureStep(
            String step_tag,
            String type,
            String access_tag,
            String action_tag,
            String notification_tag,
            String message_tag,
            String storage_tag) {
    }

    /**
     * Unlike the other params, this record includes an explicit workspace_id and an ordered list
     * of steps.
     */
    public record BootstrapFeatureParams(
            String product_tag,
            String env_slug,
            String workspace_id,
            List<BootstrapFeatureStep> steps) {
    }

    /**
     * targets maps names to string values and input_hint is free-form. The Boolean flags are
     * boxed, so null stays distinct from false.
     */
    public record GenerateExecutablePayloadParams(
            String product_tag,
            String env_slug,
            String operation_family,
            String method,
            Map<String, String> targets,
            Boolean include_session,
            Boolean include_cache,
            String schema_mode,
            Map<String, Object> input_hint) {
    }

    /**
     * The result is split into the payload itself and a separate meta map.
     */
    public record GenerateExecutablePayloadResponse(
            Map<String, Object> payload,
            Map<String, Object> meta) {
    }
}
