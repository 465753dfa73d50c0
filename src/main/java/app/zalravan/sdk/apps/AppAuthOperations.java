/*
 * Wraps the auth component of an app on AppApiService, passing the one RequestContext given at
 * construction to every call. Each public method first turns an app tag into an app id by fetching
 * the app record. It then either reads the auth entries for the app's latest-flagged version or
 * sends an update body marked with component "auth" and an action. fetch filters list() in memory
 * by tag, and update reads the current entry through fetch before laying caller data over it.
 */
package app.zalravan.sdk.apps;

import app.zalravan.sdk.api.services.AppApiService;
import app.zalravan.sdk.core.RequestContext;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** App-scoped auth API. */
public final class AppAuthOperations {
    private final AppApiService apps;
    private final RequestContext auth;

    public AppAuthOperations(AppApiService apps, RequestContext auth) {
        this.apps = Objects.requireNonNull(apps);
        this.auth = auth;
    }

    public void create(String appTag, Map<String, Object> data) {
        String appId = resolveAppId(appTag);
        // The caller's map is copied, so it is never changed, and null data yields a body with
        // only the two keys below; those are put after the copy, so same-named keys in data are
        // overwritten.
        Map<String, Object> body = new LinkedHashMap<>(data != null ? data : Map.of());
        body.put("component", "auth");
        body.put("action", "create");
        apps.updateApp(appId, body, auth);
    }

    public List<Map<String, Object>> list(String appTag) {
        String appId = resolveAppId(appTag);
        // resolveAppId and resolveVersionTag each call fetchAppByTag, so one list() costs two app
        // fetches before the component call.
        String version = resolveVersionTag(appTag);
        return apps.fetchAppComponents(appId, "auth", auth, version);
    }

    public Map<String, Object> fetch(String appTag, String tag) {
        for (Map<String, Object> row : list(appTag)) {
            Object rowTag = row.get("tag");
            // The entry's tag is compared by its string form, so a null tag argument never matches
            // and the method throws.
            if (rowTag != null && rowTag.toString().equals(tag)) {
                return row;
            }
        }
        throw new IllegalStateException("Auth " + tag + " not found");
    }

    public void update(String appTag, String tag, Map<String, Object> data) {
        String appId = resolveAppId(appTag);
        // The existing entry is read again via fetch, which makes two more fetchAppByTag calls
        // through list().
        Map<String, Object> existing = fetch(appTag, tag);
        Map<String, Object> merged = new LinkedHashMap<>();
        // Only these seven keys are carried over from the existing entry, and any other field it
        // holds is left out of the update body.
        for (String key : new String[] {"name", "setup_type", "expiry", "period", "description", "tokens", "action_tag"}) {
            if (existing.containsKey(key)) {
                merged.put(key, existing.get(key));
            }
        }
        if (data != null) {
            // Caller data overrides carried fields, and tag, component and action are written
            // afterwards, so data cannot change them.
            merged.putAll(data);
        }
        merged.put("tag", tag);
        merged.put("component", "auth");
        merged.put("action", "update");
        apps.updateApp(appId, merged, auth);
    }

    private String resolveAppId(String appTag) {
        Map<String, Object> app = apps.fetchAppByTag(appTag, auth);
        String appId = appIdFromRow(app);
        if (appId.isBlank()) {
            throw new IllegalStateException("app id missing for " + appTag);
        }
        return appId;
    }

    private String resolveVersionTag(String appTag) {
        Map<String, Object> app = apps.fetchAppByTag(appTag, auth);
        Object versions = app == null ? null : app.get("versions");
        // The first entry whose latest is exactly Boolean.TRUE and whose tag is non-null wins; a
        // string "true" does not count.
        if (versions instanceof List<?> list) {
            for (Object v : list) {
                if (v instanceof Map<?, ?> versionMap) {
                    Object latest = versionMap.get("latest");
                    if (Boolean.TRUE.equals(latest)) {
                        Object tag = versionMap.get("tag");
                        if (tag != null) {
                            return String.valueOf(tag);
                        }
                    }
                }
            }
        }
        return "1.0.0";
    }

    private static String appIdFromRow(Map<String, Object> row) {
        if (row == null) {
            return "";
        }
        // _id is preferred over id; a missing or blank value yields "", which makes resolveAppId
        // throw.
        Object id = row.get("_id");
        if (id == null) {
            id = row.get("id");
        }
        return id == null ? "" : String.valueOf(id).trim();
    }
}
