/*
 * Maps a provider name to the service identifier for each cloud-linked feature: message brokers,
 * databases, graphs and vectors. Every method throws IllegalStateException for an unrecognized
 * provider, and a null provider reaching a switch throws NullPointerException.
 */
package app.zalravan.sdk.cloud;

public final class CloudServiceMap {

    private CloudServiceMap() {}

    public static String brokerService(String provider) {
        return switch (provider) {
            case "aws" -> "sqs";
            case "gcp" -> "pubsub";
            case "azure" -> "servicebus";
            default -> throw new IllegalStateException(
                "Cloud-linked messageBrokers does not support provider " + provider);
        };
    }

    /**
     * Passes a null engine, so only the provider default is returned, for example rds for aws.
     */
    public static String databaseService(String provider) {
        return databaseService(provider, null);
    }

    public static String databaseService(String provider, String databaseEngine) {
        // Engine overrides are checked before the provider switch and only for these pairs, so aws
        // with cassandra yields keyspaces while gcp with mysql still yields cloudsql.
        if ("azure".equals(provider) && "mysql".equals(databaseEngine)) {
            return "mysql";
        }
        if ("aws".equals(provider) && "dynamodb".equals(databaseEngine)) {
            return "dynamodb";
        }
        if ("aws".equals(provider) && "cassandra".equals(databaseEngine)) {
            return "keyspaces";
        }
        return switch (provider) {
            case "aws" -> "rds";
            case "gcp" -> "cloudsql";
            case "azure" -> "postgresql";
            // mongodb_atlas has a default but no engine override, so any engine gives
            // atlas-cluster.
            case "mongodb_atlas" -> "atlas-cluster";
            default -> throw new IllegalStateException(
                "Cloud-linked databases does not support provider " + provider);
        };
    }

    public static String graphService(String provider) {
        return switch (provider) {
            case "aws" -> "neptune";
            case "gcp" -> "spanner-graph";
            case "azure" -> "cosmos-gremlin";
            case "neo4j_aura" -> "aura-instance";
            default -> throw new IllegalStateException(
                "Cloud-linked graphs does not support provider " + provider);
        };
    }

    public static String vectorService(String provider) {
        return switch (provider) {
            case "aws" -> "opensearch";
            case "gcp" -> "vertex-vector-search";
            case "azure" -> "azure-search";
            default -> throw new IllegalStateException(
                "Cloud-linked vectors does not support provider " + provider);
        };
    }
}
