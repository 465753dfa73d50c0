package app.zalravan.sdk.cloud;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Adds security group tags from the environment to AWS RDS/Neptune provision fields.
 */
public final class AwsVpcProvision {
    /**
     * Only these service names get the VPC fields, and only when the provider is "aws".
     */
    private static final Set<String> VPC_SERVICES = Set.of("rds", "neptune");

    private AwsVpcProvision() {}

    /**
     * List items are trimmed, lowercased and de-duplicated, keeping their first-seen order. A
     * non-blank string becomes a single tag. Any other value, including null, gives an empty list.
     */
    public static List<String> parseSecurityGroupTags(Object raw) {
        List<String> tags = new ArrayList<>();
        if (raw instanceof List<?> list) {
            for (Object item : list) {
                String tag = String.valueOf(item).trim().toLowerCase();
                if (!tag.isEmpty() && !tags.contains(tag)) tags.add(tag);
            }
        } else if (raw instanceof String s && !s.trim().isEmpty()) {
            tags.add(s.trim().toLowerCase());
        }
        return tags;
    }

    public static List<String> securityGroupsFromEnv(Map<String, Object> env) {
        return parseSecurityGroupTags(env.get("securityGroups"));
    }

    /**
     * Add {@code securityGroups} to AWS RDS/Neptune provision fields when set on the environment,
     * and default {@code publiclyAccessible} to true when not given.
     */
    public static Map<String, Object> withAwsVpcProvisionFields(String provider, String service, Map<String, Object> env, Map<String, Object> fields) {
        // Other providers or services get the caller's map back unchanged. Otherwise a copy is
        // returned, so the input map is never modified.
        if (!"aws".equals(provider) || !VPC_SERVICES.contains(service)) return fields;
        List<String> tags = securityGroupsFromEnv(env);
        Map<String, Object> next = new LinkedHashMap<>(fields);
        if (!tags.isEmpty()) next.put("securityGroups", tags);
        // An explicit value, including false, is kept.
        if (!next.containsKey("publiclyAccessible")) next.put("publiclyAccessible", true);
        return next;
    }

    /** Same as {@link #withAwsVpcProvisionFields}. */
    public static Map<String, Object> withAwsVpcProvisionParams(String provider, String service, Map<String, Object> env, Map<String, Object> params) {
        return withAwsVpcProvisionFields(provider, service, env, params);
    }
}
