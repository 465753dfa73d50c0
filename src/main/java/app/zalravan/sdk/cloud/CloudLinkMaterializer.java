/*
 * Turns a component environment linked to a cloud connection into a concrete environment entry, by
 * resolving a named cloud resource or provisioning a default one. Each public method returns the
 * env unchanged when no cloud tag is present. Otherwise it fetches the connection to learn the
 * provider, maps the provider to a service, and builds a shared input of service, type, product,
 * component, env slug and cloud. The API result's component draft is then reduced by a matching
 * draftTo method. That method picks the draft env by slug, stamps the cloud tag and authMode
 * "cloud_connection", and carries over provisioning status. Storage and broker read their settings
 * from env "config"; database, graph and vector read them from the env's top level.
 */
package app.zalravan.sdk.cloud;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Provisions or resolves cloud resources for cloud-linked component environments.
 */
public final class CloudLinkMaterializer {
    private CloudLinkMaterializer() {}

    /**
     * Looks up the bucket by bucketName, then containerName. With a name, it resolves or
     * provisions that resource; without one, it provisions from the default template without
     * waiting for readiness. The env type falls back to the type derived from the provider.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> materializeStorageEnv(CloudMaterializeUtil.Context ctx, String productTag, String storageTag, Map<String, Object> env) {
        // Works on a copy of config, so the caller's map is untouched. A missing or non-map config
        // gives null and the env is returned as is.
        Map<String, Object> cfg = env.get("config") instanceof Map<?, ?> m ? new LinkedHashMap<>((Map<String, Object>) m) : null;
        if (cfg == null) return env;
        String cloudTag = str(cfg.get("cloud"));
        if (cloudTag.isEmpty()) return env;

        Map<String, Object> connection = ctx.cloudApi.fetchConnection(ctx.auth, cloudTag);
        String provider = str(connection.get("provider"));
        String envType = str(env.get("type"));
        // providerToStorageType returns its input for every provider, so a blank type becomes the
        // provider name, e.g. "gcp".
        if (envType.isEmpty()) envType = providerToStorageType(provider);
        // Providers other than aws, gcp and azure give an empty service string, which is still
        // sent.
        String service = providerToStorageService(provider);

        // bucketName wins when both are set; with only containerName "logs" the name is "logs".
        String bucketName = bucketNameFromConfig(cfg);
        String region = str(cfg.get("region"));
        String location = str(cfg.get("location"));

        Map<String, Object> baseInput = new LinkedHashMap<>();
        baseInput.put("service", service);
        baseInput.put("type", "storage");
        baseInput.put("product", productTag);
        baseInput.put("component", storageTag);
        baseInput.put("env", env.get("slug"));
        baseInput.put("cloud", cloudTag);

        Map<String, Object> result;
        // The one name is sent as bucketName, containerName and name, alongside region and
        // location, whether or not they are blank.
        if (!bucketName.isEmpty()) {
            Map<String, Object> provisionFields = new LinkedHashMap<>();
            provisionFields.put("bucketName", bucketName);
            provisionFields.put("containerName", bucketName);
            provisionFields.put("name", bucketName);
            provisionFields.put("region", region);
            provisionFields.put("location", location);
            result = CloudMaterializeUtil.resolveCloudResource(ctx, cloudTag, service, bucketName, baseInput, provisionFields, null, region);
        } else {
            Map<String, Object> in = new LinkedHashMap<>(baseInput);
            in.put("template", "default");
            in.put("region", region);
            in.put("location", location);
            // withAsyncProvision adds waitForReady=false to this map in place before it is sent.
            result = ctx.cloudApi.provisionResource(ctx.auth, cloudTag, withAsyncProvision(in));
        }
        // A missing slug becomes "", which then matches only a draft env whose slug is also blank
        // or missing.
        return draftToStorageEnv(result, cloudTag, str(env.get("slug")), envType);
    }

    /**
     * The queue name falls back from queueName to topicName to queueUrl. A config holding only
     * queueUrl therefore uses the whole URL as the name passed to resolveCloudResource.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> materializeBrokerEnv(CloudMaterializeUtil.Context ctx, String productTag, String brokerTag, Map<String, Object> env) {
        Map<String, Object> cfg = env.get("config") instanceof Map<?, ?> m ? new LinkedHashMap<>((Map<String, Object>) m) : null;
        if (cfg == null) return env;
        String cloudTag = str(cfg.get("cloud"));
        if (cloudTag.isEmpty()) return env;

        Map<String, Object> connection = ctx.cloudApi.fetchConnection(ctx.auth, cloudTag);
        String provider = str(connection.get("provider"));
        String service = CloudServiceMap.brokerService(provider);
        String queueName = str(cfg.get("queueName"));
        if (queueName.isEmpty()) queueName = str(cfg.get("topicName"));
        if (queueName.isEmpty()) queueName = str(cfg.get("queueUrl"));
        String region = str(cfg.get("region"));

        Map<String, Object> baseInput = new LinkedHashMap<>();
        baseInput.put("service", service);
        baseInput.put("type", "messageBrokers");
        baseInput.put("product", productTag);
        baseInput.put("component", brokerTag);
        baseInput.put("env", env.get("slug"));
        baseInput.put("cloud", cloudTag);

        Map<String, Object> result;
        if (!queueName.isEmpty()) {
            Map<String, Object> provisionFields = new LinkedHashMap<>();
            provisionFields.put("queueName", queueName);
            provisionFields.put("topicName", queueName);
            provisionFields.put("region", region);
            // Brokers have no separate location setting, so location repeats region.
            provisionFields.put("location", region);
            // The emptiness test uses the trimmed text, but the original untrimmed value is what
            // gets sent.
            if (!str(cfg.get("namespaceName")).isEmpty()) provisionFields.put("namespaceName", cfg.get("namespaceName"));
            result = CloudMaterializeUtil.resolveCloudResource(ctx, cloudTag, service, queueName, baseInput, provisionFields, null, region);
        } else {
            Map<String, Object> in = new LinkedHashMap<>(baseInput);
            in.put("template", "default");
            in.put("region", region);
            in.put("location", region);
            result = ctx.cloudApi.provisionResource(ctx.auth, cloudTag, withAsyncProvision(in));
        }
        return draftToBrokerEnv(result, cloudTag, str(env.get("slug")));
    }

    /**
     * Passes a null engine, which selects "postgres" below and passes null to
     * CloudServiceMap.databaseService.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> materializeDatabaseEnv(
            CloudMaterializeUtil.Context ctx, String productTag, String databaseTag, Map<String, Object> env) {
        return materializeDatabaseEnv(ctx, productTag, databaseTag, env, null);
    }

    /**
     * Materialize a cloud-linked database env. The engine is mysql for mysql/mariadb and postgres otherwise;
     * for AWS RDS/Neptune the env's security groups are added to the provision fields.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> materializeDatabaseEnv(
            CloudMaterializeUtil.Context ctx, String productTag, String databaseTag, Map<String, Object> env,
            String databaseEngine) {
        // Unlike storage and broker, the cloud tag is read from the env itself, not from env
        // "config".
        String cloudTag = str(env.get("cloud"));
        if (cloudTag.isEmpty()) return env;

        Map<String, Object> connection = ctx.cloudApi.fetchConnection(ctx.auth, cloudTag);
        String provider = str(connection.get("provider"));
        String service = CloudServiceMap.databaseService(provider, databaseEngine);
        String instance = str(env.get("instance"));
        // When no instance is given, one is derived from the tag, so the database path always
        // reaches resolveCloudResource and never uses the default-template branch.
        if (instance.isEmpty()) instance = defaultDatabaseInstanceId(databaseTag);
        String region = str(env.get("region"));
        // The match is exact and case-sensitive: "MySQL", null or "oracle" all yield "postgres".
        String engine = "mysql".equals(databaseEngine) || "mariadb".equals(databaseEngine) ? "mysql" : "postgres";

        Map<String, Object> baseInput = new LinkedHashMap<>();
        baseInput.put("service", service);
        baseInput.put("type", "databases");
        baseInput.put("product", productTag);
        baseInput.put("component", databaseTag);
        baseInput.put("env", env.get("slug"));
        baseInput.put("cloud", cloudTag);

        // Map.of rejects null values; every value here is non-null because str never returns null.
        // publiclyAccessible is already true, so the AWS helper's default changes nothing here.
        // For aws with an rds or neptune service it adds the env's deduplicated, lowercased
        // securityGroups list when that list is non-empty.
        Map<String, Object> provisionFields = AwsVpcProvision.withAwsVpcProvisionFields(provider, service, env,
                new LinkedHashMap<>(Map.of(
                        "instance", instance,
                        "serverName", instance,
                        "region", region,
                        "location", region,
                        "engine", engine,
                        "dbName", "zalravan",
                        "databaseName", "zalravan",
                        "publiclyAccessible", true)));

        // masterPassword goes only to the import extras, and only when it is not blank.
        Map<String, Object> importExtras = new LinkedHashMap<>();
        if (!str(env.get("masterPassword")).isEmpty()) importExtras.put("masterPassword", env.get("masterPassword"));

        Map<String, Object> result = CloudMaterializeUtil.resolveCloudResource(
                ctx, cloudTag, service, instance, baseInput, provisionFields, importExtras, region);
        return draftToDatabaseEnv(result, cloudTag, str(env.get("slug")));
    }

    /**
     * The graph has no default instance name. A blank instance sends the request down the
     * default-template provisioning path instead of resolveCloudResource.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> materializeGraphEnv(
            CloudMaterializeUtil.Context ctx, String productTag, String graphTag, Map<String, Object> env) {
        String cloudTag = str(env.get("cloud"));
        if (cloudTag.isEmpty()) return env;

        Map<String, Object> connection = ctx.cloudApi.fetchConnection(ctx.auth, cloudTag);
        String provider = str(connection.get("provider"));
        String service = CloudServiceMap.graphService(provider);
        String instance = str(env.get("instance"));
        String region = str(env.get("region"));

        Map<String, Object> baseInput = new LinkedHashMap<>();
        baseInput.put("service", service);
        baseInput.put("type", "graphs");
        baseInput.put("product", productTag);
        baseInput.put("component", graphTag);
        baseInput.put("env", env.get("slug"));
        baseInput.put("cloud", cloudTag);

        Map<String, Object> result;
        if (!instance.isEmpty()) {
            // The identifier is sent under three keys: instance, accountName and
            // clusterIdentifier.
            Map<String, Object> provisionFields = AwsVpcProvision.withAwsVpcProvisionFields(provider, service, env,
                    new LinkedHashMap<>(Map.of(
                            "instance", instance,
                            "accountName", instance,
                            "clusterIdentifier", instance,
                            "region", region,
                            "location", region)));
            result = CloudMaterializeUtil.resolveCloudResource(
                    ctx, cloudTag, service, instance, baseInput, provisionFields, null, region);
        } else {
            Map<String, Object> in = new LinkedHashMap<>(baseInput);
            in.put("template", "default");
            // For aws rds or neptune, the helper's returned copy adds securityGroups and
            // publiclyAccessible=true to the request. For other providers or services it returns
            // just region and location, and those are merged in.
            in.putAll(AwsVpcProvision.withAwsVpcProvisionFields(provider, service, env,
                    new LinkedHashMap<>(Map.of(
                            "region", region,
                            "location", region))));
            result = ctx.cloudApi.provisionResource(ctx.auth, cloudTag, withAsyncProvision(in));
        }
        return draftToGraphEnv(result, cloudTag, str(env.get("slug")));
    }

    /**
     * Follows the graph flow without any VPC fields. A named instance is also sent as serviceName.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> materializeVectorEnv(
            CloudMaterializeUtil.Context ctx, String productTag, String vectorTag, Map<String, Object> env) {
        String cloudTag = str(env.get("cloud"));
        if (cloudTag.isEmpty()) return env;

        Map<String, Object> connection = ctx.cloudApi.fetchConnection(ctx.auth, cloudTag);
        String provider = str(connection.get("provider"));
        String service = CloudServiceMap.vectorService(provider);
        String instance = str(env.get("instance"));
        String region = str(env.get("region"));

        Map<String, Object> baseInput = new LinkedHashMap<>();
        baseInput.put("service", service);
        baseInput.put("type", "vectors");
        baseInput.put("product", productTag);
        baseInput.put("component", vectorTag);
        baseInput.put("env", env.get("slug"));
        baseInput.put("cloud", cloudTag);

        Map<String, Object> result;
        if (!instance.isEmpty()) {
            Map<String, Object> provisionFields = new LinkedHashMap<>();
            provisionFields.put("instance", instance);
            provisionFields.put("serviceName", instance);
            provisionFields.put("region", region);
            provisionFields.put("location", region);
            result = CloudMaterializeUtil.resolveCloudResource(
                    ctx, cloudTag, service, instance, baseInput, provisionFields, null, region);
        } else {
            Map<String, Object> in = new LinkedHashMap<>(baseInput);
            in.put("template", "default");
            in.put("region", region);
            in.put("location", region);
            result = ctx.cloudApi.provisionResource(ctx.auth, cloudTag, withAsyncProvision(in));
        }
        return draftToVectorEnv(result, cloudTag, str(env.get("slug")));
    }

    /**
     * Throws when the result has no componentDraft.draft map or the draft lists no envs. The env
     * whose trimmed slug matches is chosen, else the first. For example, with draft slugs
     * ["dev","prod"], slug "prod" picks the second and "qa" falls back to "dev". Its config is
     * copied, cloudConnectionId is dropped, and cloud and authMode are set in its place.
     */
    private static Map<String, Object> draftToStorageEnv(Map<String, Object> result, String cloudTag, String slug, String fallbackType) {
        Map<String, Object> draft = componentDraft(result);
        List<Map<String, Object>> envs = envList(draft);
        if (envs.isEmpty()) throw new IllegalStateException("Cloud storage link did not return an environment draft");
        Map<String, Object> draftEnv = envs.stream().filter(e -> slug.equals(str(e.get("slug")))).findFirst().orElse(envs.get(0));
        Map<String, Object> config = draftEnv.get("config") instanceof Map<?, ?> m ? new LinkedHashMap<>((Map<String, Object>) m) : new LinkedHashMap<>();
        config.remove("cloudConnectionId");
        config.put("cloud", cloudTag);
        config.put("authMode", "cloud_connection");
        String type = str(draftEnv.get("type"));
        // An empty draft type falls back to the env's own or provider-derived type.
        if (type.isEmpty()) type = fallbackType;
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("slug", slug);
        out.put("type", type);
        out.put("config", config);
        copyProvisionStatus(out, draft, draftEnv);
        return out;
    }

    /**
     * Unlike storage, the draft env's type is copied as is, so it may be null when the draft has
     * none.
     */
    private static Map<String, Object> draftToBrokerEnv(Map<String, Object> result, String cloudTag, String slug) {
        Map<String, Object> draft = componentDraft(result);
        List<Map<String, Object>> envs = envList(draft);
        if (envs.isEmpty()) throw new IllegalStateException("Cloud broker link did not return an environment draft");
        Map<String, Object> draftEnv = envs.stream().filter(e -> slug.equals(str(e.get("slug")))).findFirst().orElse(envs.get(0));
        Map<String, Object> config = draftEnv.get("config") instanceof Map<?, ?> m ? new LinkedHashMap<>((Map<String, Object>) m) : new LinkedHashMap<>();
        config.remove("cloudConnectionId");
        config.put("cloud", cloudTag);
        config.put("authMode", "cloud_connection");
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("slug", slug);
        out.put("type", draftEnv.get("type"));
        out.put("config", config);
        copyProvisionStatus(out, draft, draftEnv);
        return out;
    }

    /**
     * The database entry is flat, with no nested config. connection_url is always present and is
     * "" when the draft env lacks it.
     */
    private static Map<String, Object> draftToDatabaseEnv(Map<String, Object> result, String cloudTag, String slug) {
        Map<String, Object> draft = componentDraft(result);
        List<Map<String, Object>> envs = envList(draft);
        if (envs.isEmpty()) throw new IllegalStateException("Cloud database link did not return an environment draft");
        Map<String, Object> draftEnv = envs.stream().filter(e -> slug.equals(str(e.get("slug")))).findFirst().orElse(envs.get(0));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("slug", slug);
        out.put("authMode", "cloud_connection");
        out.put("cloud", cloudTag);
        out.put("connection_url", str(draftEnv.get("connection_url")));
        if (!str(draftEnv.get("description")).isEmpty()) out.put("description", draftEnv.get("description"));
        // The region comes from the draft env, not from the input env; a blank draft region leaves
        // the key out.
        if (!str(draftEnv.get("region")).isEmpty()) out.put("region", draftEnv.get("region"));
        copyProvisionStatus(out, draft, draftEnv);
        return out;
    }

    private static Map<String, Object> draftToGraphEnv(Map<String, Object> result, String cloudTag, String slug) {
        Map<String, Object> draft = componentDraft(result);
        List<Map<String, Object>> envs = envList(draft);
        if (envs.isEmpty()) throw new IllegalStateException("Cloud graph link did not return an environment draft");
        Map<String, Object> draftEnv = envs.stream().filter(e -> slug.equals(str(e.get("slug")))).findFirst().orElse(envs.get(0));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("slug", slug);
        out.put("authMode", "cloud_connection");
        out.put("cloud", cloudTag);
        out.put("connection_url", str(draftEnv.get("connection_url")));
        if (!str(draftEnv.get("region")).isEmpty()) out.put("region", draftEnv.get("region"));
        copyProvisionStatus(out, draft, draftEnv);
        return out;
    }

    /**
     * endpoint, apiKey and region are copied only when non-blank, keeping their original untrimmed
     * values.
     */
    private static Map<String, Object> draftToVectorEnv(Map<String, Object> result, String cloudTag, String slug) {
        Map<String, Object> draft = componentDraft(result);
        List<Map<String, Object>> envs = envList(draft);
        if (envs.isEmpty()) throw new IllegalStateException("Cloud vector link did not return an environment draft");
        Map<String, Object> draftEnv = envs.stream().filter(e -> slug.equals(str(e.get("slug")))).findFirst().orElse(envs.get(0));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("slug", slug);
        out.put("authMode", "cloud_connection");
        out.put("cloud", cloudTag);
        if (!str(draftEnv.get("endpoint")).isEmpty()) out.put("endpoint", draftEnv.get("endpoint"));
        if (!str(draftEnv.get("apiKey")).isEmpty()) out.put("apiKey", draftEnv.get("apiKey"));
        if (!str(draftEnv.get("region")).isEmpty()) out.put("region", draftEnv.get("region"));
        copyProvisionStatus(out, draft, draftEnv);
        return out;
    }

    /**
     * Mutates and returns the same map, so callers must pass a map they own.
     */
    private static Map<String, Object> withAsyncProvision(Map<String, Object> input) {
        input.put("waitForReady", false);
        return input;
    }

    /**
     * The entry is marked "provisioning" if either the draft env or the whole draft says so. Any
     * other status value is not copied. provisionError is taken only from the draft env.
     */
    private static void copyProvisionStatus(Map<String, Object> out, Map<String, Object> draft, Map<String, Object> draftEnv) {
        if ("provisioning".equals(str(draftEnv.get("provisionStatus"))) || "provisioning".equals(str(draft.get("provisionStatus")))) {
            out.put("provisionStatus", "provisioning");
        }
        if (!str(draftEnv.get("provisionError")).isEmpty()) out.put("provisionError", draftEnv.get("provisionError"));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> componentDraft(Map<String, Object> result) {
        if (result.get("componentDraft") instanceof Map<?, ?> cd) {
            Object draft = cd.get("draft");
            if (draft instanceof Map<?, ?> d) return (Map<String, Object>) d;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> envList(Map<String, Object> draft) {
        if (draft != null && draft.get("envs") instanceof List<?> raw) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Object item : raw) {
                if (item instanceof Map<?, ?> m) out.add((Map<String, Object>) m);
            }
            return out;
        }
        return List.of();
    }

    @SuppressWarnings("unchecked")
    private static boolean resourceExists(Map<String, Object> listed, String name) {
        if (!(listed.get("resources") instanceof List<?> resources)) return false;
        for (Object r : resources) {
            if (!(r instanceof Map<?, ?> m)) continue;
            Map<String, Object> res = (Map<String, Object>) m;
            if (name.equals(str(res.get("id"))) || name.equals(str(res.get("name")))) return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static boolean brokerResourceExists(Map<String, Object> listed, String queueName) {
        if (!(listed.get("resources") instanceof List<?> resources)) return false;
        for (Object r : resources) {
            if (!(r instanceof Map<?, ?> m)) continue;
            Map<String, Object> res = (Map<String, Object>) m;
            if (queueName.equals(str(res.get("id"))) || queueName.equals(str(res.get("name")))) return true;
            if (str(res.get("id")).endsWith("/" + queueName)) return true;
            if (res.get("metadata") instanceof Map<?, ?> meta) {
                Map<String, Object> mm = (Map<String, Object>) meta;
                if (queueName.equals(str(mm.get("queueName")))) return true;
                if (queueName.equals(str(mm.get("topicName")))) return true;
                String url = str(mm.get("queueUrl"));
                if (url.contains(queueName)) return true;
            }
        }
        return false;
    }

    /**
     * Each known provider maps to itself, and the default returns the input, so the result always
     * equals the argument.
     */
    private static String providerToStorageType(String provider) {
        return switch (provider) {
            case "aws" -> "aws";
            case "gcp" -> "gcp";
            case "azure" -> "azure";
            default -> provider;
        };
    }

    /**
     * Maps aws to s3, gcp to gcs and azure to blob; any other provider, including "", gives "".
     */
    private static String providerToStorageService(String provider) {
        return switch (provider) {
            case "aws" -> "s3";
            case "gcp" -> "gcs";
            case "azure" -> "blob";
            default -> "";
        };
    }

    private static String bucketNameFromConfig(Map<String, Object> cfg) {
        String b = str(cfg.get("bucketName"));
        return b.isEmpty() ? str(cfg.get("containerName")) : b;
    }

    /**
     * Lowercases the tag, turns every character outside [a-z0-9-] into a hyphen, trims edge
     * hyphens, prefixes "zalravan-" and caps the result at 63 characters. For example, "My_DB"
     * becomes "zalravan-my-db", and "__" becomes "zalravan-db".
     */
    private static String defaultDatabaseInstanceId(String databaseTag) {
        String base = databaseTag.toLowerCase().replaceAll("[^a-z0-9-]", "-").replaceAll("^-+|-+$", "");
        if (base.isEmpty()) base = "db";
        String id = "zalravan-" + base;
        return id.length() > 63 ? id.substring(0, 63) : id;
    }

    /**
     * Converts with String.valueOf, so numbers and booleans compare by their trimmed text, e.g.
     * the number 5 becomes "5".
     */
    private static String str(Object v) {
        return v == null ? "" : String.valueOf(v).trim();
    }
}
