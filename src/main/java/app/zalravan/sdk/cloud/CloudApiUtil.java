/*
 * Resolves a user-supplied cloud connection reference, either an id or a tag, to a connection id
 * through the cloud API. A 24-digit hex string is returned as is. Anything else is fetched by tag.
 * If that fetch fails, the listed connections are searched before the original error is rethrown.
 */
package app.zalravan.sdk.cloud;

import app.zalravan.sdk.api.services.CloudApiService;
import app.zalravan.sdk.core.RequestContext;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Shared cloud API helpers.
 */
public final class CloudApiUtil {
    /**
     * Exactly 24 hex digits in either case, so "0123456789ABCDEF01234567" counts as an id and
     * triggers no API call.
     */
    private static final Pattern OBJECT_ID = Pattern.compile("^[a-f0-9]{24}$", Pattern.CASE_INSENSITIVE);

    private CloudApiUtil() {}

    /**
     * Accepts a connection id or tag; when fetching by tag fails, searches the listed connections.
     */
    public static String resolveCloudConnectionId(CloudApiService cloudApi, String cloud, RequestContext auth) {
        // Null and whitespace-only input both end up empty and are rejected.
        String ref = cloud == null ? "" : cloud.trim();
        if (ref.isEmpty()) {
            throw new IllegalArgumentException("cloud connection tag is required");
        }
        if (OBJECT_ID.matcher(ref).matches()) {
            return ref;
        }
        try {
            Map<String, Object> connection = cloudApi.fetchConnection(auth, ref);
            Object id = connection.get("id");
            // A successful fetch whose id is null or blank skips the list search and ends in the
            // "not found" exception below.
            if (id != null && !String.valueOf(id).isBlank()) {
                return String.valueOf(id);
            }
        } catch (RuntimeException fetchError) {
            // Only a thrown RuntimeException reaches this fallback. The trimmed ref must equal a
            // listed tag or id exactly, case included. An exception from listConnections
            // propagates in place of the original one.
            List<Map<String, Object>> list = cloudApi.listConnections(auth);
            for (Map<String, Object> c : list) {
                String tag = String.valueOf(c.getOrDefault("tag", ""));
                String id = String.valueOf(c.getOrDefault("id", ""));
                if (ref.equals(tag) || ref.equals(id)) {
                    if (!id.isBlank()) {
                        return id;
                    }
                }
            }
            // No listed connection matched, so the caller sees the original fetch error rather
            // than a generic one.
            throw fetchError;
        }
        throw new IllegalStateException("cloud connection not found");
    }
}
