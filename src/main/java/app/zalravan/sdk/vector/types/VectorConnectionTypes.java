/*
 * Immutable record types that describe vector database connections. They cover per-environment
 * settings nested in a vector definition, a request to connect, its options, the results and
 * context a connection produces, and credentials for the vector service. Each compact constructor
 * that checks anything rejects null for its required components with a NullPointerException naming
 * that component. Boxed components such as Boolean, Integer and Long stay optional and may be
 * null. The holder class only groups the records and cannot be instantiated.
 */
package app.zalravan.sdk.vector.types;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Types for vector connection management. */
public final class VectorConnectionTypes {

    private VectorConnectionTypes() {}

    /**
     * Settings for one environment of a vector definition; only slug is required, so endpoint,
     * credentials, index and active may all be null and callers must handle that.
     */
    public record VectorEnvConfig(
            String slug,
            String endpoint,
            String apiKey,
            String region,
            String index,
            String namespace,
            Boolean active
    ) {
        public VectorEnvConfig {
            Objects.requireNonNull(slug, "slug");
        }
    }

    /**
     * dimensions is a primitive int, so an unset value reads as 0 rather than null; envs is not
     * checked and may be null.
     */
    public record VectorConfig(
            String tag,
            String name,
            String description,
            VectorTypes.VectorDBType type,
            int dimensions,
            VectorTypes.DistanceMetric metric,
            VectorTypes.VectorIndexType indexType,
            List<VectorEnvConfig> envs
    ) {
        public VectorConfig {
            Objects.requireNonNull(tag, "tag");
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(type, "type");
        }
    }

    /**
     * Only env and vector are required; product, namespace and options may be null.
     */
    public record VectorConnectionConfig(
            String env,
            String product,
            String vector,
            String namespace,
            VectorConnectionOptions options
    ) {
        public VectorConnectionConfig {
            Objects.requireNonNull(env, "env");
            Objects.requireNonNull(vector, "vector");
        }
    }

    /**
     * No component is validated; every field is boxed or a map, so each may be null to mean unset.
     */
    public record VectorConnectionOptions(
            Integer timeout,
            Boolean ssl,
            Integer retries,
            Integer retryDelay,
            Map<String, String> headers
    ) {}

    /**
     * Apart from the connected flag, every component is boxed or a String, so a failed result may
     * carry only the flag and an error text.
     */
    public record VectorConnectionResult(
            boolean connected,
            String index,
            Integer dimensions,
            Long vectorCount,
            Long latency,
            String error
    ) {}

    /**
     * Six of the ten components are null-checked; product and namespace may be null, and
     * dimensions and connected are primitives with no null state.
     */
    public record VectorConnectionContext(
            String vector,
            String env,
            String product,
            VectorTypes.VectorDBType type,
            String endpoint,
            String index,
            String namespace,
            int dimensions,
            VectorTypes.DistanceMetric metric,
            boolean connected
    ) {
        public VectorConnectionContext {
            Objects.requireNonNull(vector, "vector");
            Objects.requireNonNull(env, "env");
            Objects.requireNonNull(type, "type");
            Objects.requireNonNull(endpoint, "endpoint");
            Objects.requireNonNull(index, "index");
            Objects.requireNonNull(metric, "metric");
        }
    }

    public record VectorServiceConfig(
            String workspaceId,
            String publicKey,
            String userId,
            String token,
            String envType
    ) {
        public VectorServiceConfig {
            // The messages use snake_case names, so a missing workspaceId is reported as
            // workspace_id.
            Objects.requireNonNull(workspaceId, "workspace_id");
            Objects.requireNonNull(publicKey, "public_key");
            Objects.requireNonNull(userId, "user_id");
            Objects.requireNonNull(token, "token");
            Objects.requireNonNull(envType, "env_type");
        }
    }

    public record TestConnectionIndexInfo(String name, int dimensions, String metric, long vectorCount) {}

    /**
     * latency is a primitive long and always present; index and error are unchecked and may be
     * null.
     */
    public record VectorTestConnectionResult(boolean success, long latency, TestConnectionIndexInfo index, String error) {}
}
