/*
 * Resolves a named cloud resource into either an import or a provision call against the cloud API.
 * It caches names it has handled in a per-Context map, so later calls with the same cloud, service
 * and name import directly. resolveCloudResource tries three things in order: the cached ID, a
 * list lookup matched by resourceNameInList, and then provisioning. If provisioning fails with an
 * error whose message reads as already-exists, it imports instead. The cache lives in the Context
 * instance, so callers must reuse one Context to benefit from it.
 */
package app.zalravan.sdk.cloud;

import app.zalravan.sdk.api.services.CloudApiService;
import app.zalravan.sdk.core.RequestContext;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CloudMaterializeUtil {

    private CloudMaterializeUtil() {}

    /**
     * Holds the API client and request context together with the name cache, which is private and
     * read or written only by resolveCloudResource, in insertion order.
     */
    public static final class Context {
        public final CloudApiService cloudApi;
        public final RequestContext auth;
        private final Map<String, String> provisionedResources = new LinkedHashMap<>();

        public Context(CloudApiService cloudApi, RequestContext auth) {
            this.cloudApi = cloudApi;
            this.auth = auth;
        }
    }

    /**
     * Joins the three parts with colons, so cloudResourceKey("prod", "sqs", "orders") yields
     * "prod:sqs:orders".
     */
    public static String cloudResourceKey(String cloudTag, String service, String resourceName) {
        return cloudTag + ":" + service + ":" + resourceName;
    }

    public static Map<String, Object> resolveCloudResource(
        Context ctx,
        String cloudTag,
        String service,
        String resourceName,
        Map<String, Object> baseInput,
        Map<String, Object> provisionFields,
        Map<String, Object> importExtras,
        String listRegion
    ) {
        // A null or whitespace-only name skips both lookups and goes straight to provisioning,
        // with nothing cached.
        String trimmed = resourceName == null ? "" : resourceName.trim();
        Map<String, String> cache = ctx.provisionedResources;

        if (!trimmed.isEmpty()) {
            String key = cloudResourceKey(cloudTag, service, trimmed);
            String cachedId = cache.get(key);
            // A cache hit imports without a list call; importExtras are put last, so they can
            // override baseInput entries, including resource.
            if (cachedId != null) {
                Map<String, Object> in = new LinkedHashMap<>(baseInput);
                in.put("resource", cachedId);
                if (importExtras != null) {
                    in.putAll(importExtras);
                }
                return ctx.cloudApi.importResource(ctx.auth, cloudTag, in);
            }

            Map<String, Object> listInput = new LinkedHashMap<>();
            listInput.put("service", service);
            if (listRegion != null && !listRegion.isEmpty()) {
                listInput.put("region", listRegion);
            }
            Map<String, Object> listed = ctx.cloudApi.listResources(ctx.auth, cloudTag, listInput);
            if (resourceNameInList(listed, trimmed)) {
                Map<String, Object> in = new LinkedHashMap<>(baseInput);
                in.put("resource", trimmed);
                if (importExtras != null) {
                    in.putAll(importExtras);
                }
                Map<String, Object> result = ctx.cloudApi.importResource(ctx.auth, cloudTag, in);
                // The cache entry is written only after the import returns, so a failed import
                // leaves nothing cached.
                cache.put(key, trimmed);
                return result;
            }
        }

        String key = trimmed.isEmpty() ? "" : cloudResourceKey(cloudTag, service, trimmed);
        // The name is recorded before provisioning and removed again at the end of the catch block
        // when provisioning fails with an error that is not already-exists, so such a failed
        // attempt leaves no entry.
        if (!trimmed.isEmpty() && !cache.containsKey(key)) {
            cache.put(key, trimmed);
        }
        try {
            Map<String, Object> in = new LinkedHashMap<>(baseInput);
            // Defaults come first, so provisionFields may override template and waitForReady as
            // well as baseInput keys.
            in.put("template", "default");
            in.put("waitForReady", false);
            if (provisionFields != null) {
                in.putAll(provisionFields);
            }
            Map<String, Object> result = ctx.cloudApi.provisionResource(ctx.auth, cloudTag, in);
            if (!trimmed.isEmpty()) {
                cache.put(cloudResourceKey(cloudTag, service, trimmed), trimmed);
            }
            return result;
        } catch (RuntimeException err) {
            // An already-exists failure means the name is taken, so the resource is imported by
            // name instead and the provisioning error is swallowed; if that import throws, its
            // exception propagates.
            if (!trimmed.isEmpty() && isAlreadyExistsError(err)) {
                Map<String, Object> in = new LinkedHashMap<>(baseInput);
                in.put("resource", trimmed);
                if (importExtras != null) {
                    in.putAll(importExtras);
                }
                Map<String, Object> result = ctx.cloudApi.importResource(ctx.auth, cloudTag, in);
                cache.put(cloudResourceKey(cloudTag, service, trimmed), trimmed);
                return result;
            }
            if (!trimmed.isEmpty() && trimmed.equals(cache.get(key))) {
                cache.remove(key);
            }
            throw err;
        }
    }

    @SuppressWarnings("unchecked")
    private static boolean resourceNameInList(Map<String, Object> listed, String resourceName) {
        // Expects the list response to hold a resources list, and anything else counts as no
        // match; entries that are not maps are skipped.
        if (!(listed.get("resources") instanceof List<?> resources)) {
            return false;
        }
        for (Object r : resources) {
            if (!(r instanceof Map<?, ?> m)) {
                continue;
            }
            Map<String, Object> res = (Map<String, Object>) m;
            if (resourceName.equals(str(res.get("id"))) || resourceName.equals(str(res.get("name")))) {
                return true;
            }
            // Catches path-style IDs, so the name orders matches an id of
            // projects/p/topics/orders.
            if (str(res.get("id")).endsWith("/" + resourceName)) {
                return true;
            }
            if (res.get("metadata") instanceof Map<?, ?> meta) {
                Map<String, Object> mm = (Map<String, Object>) meta;
                if (resourceName.equals(str(mm.get("queueName")))) {
                    return true;
                }
                if (resourceName.equals(str(mm.get("topicName")))) {
                    return true;
                }
                // Matches the URL itself, or URLs that end in the name as a path segment.
                String queueUrl = str(mm.get("queueUrl"));
                if (queueUrl.equals(resourceName) || queueUrl.endsWith("/" + resourceName)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isAlreadyExistsError(Throwable err) {
        // Matching is on the lowercased message, so BucketAlreadyExists and bucket already exists
        // both qualify; a null message never matches.
        String msg = err.getMessage() == null ? "" : err.getMessage().toLowerCase();
        return msg.contains("already exists")
            || msg.contains("alreadyowned")
            || msg.contains("bucketalreadyexists")
            || msg.contains("dbinstancealreadyexists");
    }

    private static String str(Object v) {
        return v == null ? "" : String.valueOf(v).trim();
    }
}
