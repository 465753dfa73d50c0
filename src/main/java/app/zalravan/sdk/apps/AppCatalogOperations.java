/*
 * Handles app lifecycle on AppApiService: creating with default tag, version, logo and envs,
 * looking up, updating, deleting and checking names, plus a nested environment helper reached
 * through environments(). Calls that act on one app fetch its record by tag and pull an id out of
 * one of several keys before calling the service with that id. resolveTagByAppId and deleteByName
 * poll the workspace app list ("all") with fixed sleeps between attempts. Every call uses the
 * RequestContext given at construction, and the nested helper is built once from the same service
 * and context.
 */
package app.zalravan.sdk.apps;

import app.zalravan.sdk.api.services.AppApiService;
import app.zalravan.sdk.api.services.WorkspaceApiService;
import app.zalravan.sdk.core.RequestContext;
import app.zalravan.sdk.core.Tagify;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** App catalog operations. */
public final class AppCatalogOperations {
    private final AppApiService apps;
    private final WorkspaceApiService workspaces;
    private final RequestContext auth;
    private final AppEnvironmentOperations environments;

    public AppCatalogOperations(AppApiService apps, WorkspaceApiService workspaces, RequestContext auth) {
        this.apps = Objects.requireNonNull(apps);
        this.workspaces = Objects.requireNonNull(workspaces);
        this.auth = auth;
        // Built once here and handed out by environments(), so every caller shares one instance
        // bound to this service and context.
        this.environments = new AppEnvironmentOperations(apps, auth);
    }

    public Map<String, Object> create(Map<String, Object> data) {
        Map<String, Object> body = new LinkedHashMap<>(data != null ? data : Map.of());
        // A missing or blank tag is derived as the Tagify form of the workspace name, a colon,
        // then the Tagify form of app_name; a missing app_name is passed to Tagify as "".
        if (stringField(body, "tag").isBlank()) {
            Map<String, Object> ws = workspaces.fetchWorkspaceById(auth, false);
            String appName = stringField(body, "app_name");
            body.put("tag", Tagify.apply(stringField(ws, "name")) + ":" + Tagify.apply(appName));
        }
        // These defaults use containsKey, so a key the caller set explicitly to null stays null
        // and is not replaced.
        if (!body.containsKey("version")) {
            body.put("version", "1.0.0");
        }
        if (!body.containsKey("logo")) {
            body.put("logo", "");
        }
        if (!body.containsKey("envs")) {
            body.put("envs", List.of());
        }
        return apps.createApp(body, auth);
    }

    public String resolveTagByAppId(String appId) throws InterruptedException {
        if (appId == null || appId.isBlank()) {
            throw new IllegalArgumentException("app id is required");
        }
        // Up to five scans with a 500 ms sleep between them (four sleeps, none after the last), so
        // about 2 s of waiting before the exception; a row whose id matches but whose tag is blank
        // is skipped.
        for (int attempt = 0; attempt < 5; attempt++) {
            for (Map<String, Object> row : apps.fetchWorkspaceApps("all", auth)) {
                if (appId.equals(appIdFromRow(row))) {
                    String tag = stringField(row, "tag");
                    if (!tag.isBlank()) {
                        return tag;
                    }
                }
            }
            if (attempt < 4) {
                Thread.sleep(500);
            }
        }
        throw new IllegalStateException("app tag not found for id " + appId);
    }

    public void delete(String tag) {
        Map<String, Object> app = apps.fetchAppByTag(tag, auth);
        String appId = appIdFromRow(app);
        if (appId.isBlank()) {
            throw new IllegalStateException("app id missing for tag " + tag);
        }
        apps.deleteApp(appId, auth);
    }

    public void deleteByName(String appName) throws InterruptedException {
        // Runs attempts 0 to 5: attempts 0 to 4 delete the first app whose app_name (or name, when
        // app_name is blank) equals appName, wait 750 ms and scan again. The method returns once
        // no row matches or the match has a blank tag. If a match still exists on attempt 5, the
        // loop breaks and throws, so at most five deletes are sent.
        for (int attempt = 0; attempt <= 5; attempt++) {
            Map<String, Object> match = null;
            for (Map<String, Object> row : apps.fetchWorkspaceApps("all", auth)) {
                String name = stringField(row, "app_name");
                if (name.isBlank()) {
                    name = stringField(row, "name");
                }
                if (appName.equals(name)) {
                    match = row;
                    break;
                }
            }
            if (match == null) {
                return;
            }
            String tag = stringField(match, "tag");
            if (tag.isBlank()) {
                return;
            }
            if (attempt == 5) {
                break;
            }
            // delete fetches the app by tag again and throws IllegalStateException when no id is
            // found, which ends the loop at once.
            delete(tag);
            Thread.sleep(750);
        }
        throw new IllegalStateException("stale app " + appName + " could not be deleted");
    }

    public List<Map<String, Object>> listWorkspaceApps() {
        return apps.fetchWorkspaceApps("all", auth);
    }

    public Map<String, Object> initById(String appId) {
        return apps.initApp(appId, auth);
    }

    public Map<String, Object> fetch(String tag) {
        return apps.fetchAppByTag(tag, auth);
    }

    public void update(String tag, Map<String, Object> data) {
        Map<String, Object> app = apps.fetchAppByTag(tag, auth);
        String appId = appIdFromRow(app);
        if (appId.isBlank()) {
            throw new IllegalStateException("app id missing for " + tag);
        }
        Map<String, Object> body = new LinkedHashMap<>(data != null ? data : Map.of());
        // Put after the copy, so component and action in data are overwritten.
        body.put("component", "app");
        body.put("action", "update");
        apps.updateApp(appId, body, auth);
    }

    public Map<String, Object> checkNameExists(String appName) {
        Object row = apps.checkAppNameExists(appName, auth);
        // Any non-Map result, null included, yields an empty immutable map; the cast is unchecked,
        // so keys are taken to be strings.
        if (row instanceof Map<?, ?> map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> cast = (Map<String, Object>) map;
            return cast;
        }
        return Map.of();
    }

    public AppEnvironmentOperations environments() {
        return environments;
    }

    private static String stringField(Map<String, Object> row, String key) {
        if (row == null) {
            return "";
        }
        Object v = row.get(key);
        // Null row or value gives ""; otherwise the trimmed string form of the value.
        return v == null ? "" : String.valueOf(v).trim();
    }

    private static String appIdFromRow(Map<String, Object> row) {
        if (row == null) {
            return "";
        }
        // Keys are tried in order. A map value with $oid returns that, and any other non-null
        // value returns its trimmed string form unless blank, in which case the next key is tried.
        // Example: {"_id": " ", "id": 7} gives "7", and {"_id": {"$oid": "a1"}} gives "a1".
        for (String key : new String[] {"_id", "id", "app_id"}) {
            Object id = row.get(key);
            if (id != null) {
                if (id instanceof Map<?, ?> map) {
                    Object oid = map.get("$oid");
                    if (oid != null) {
                        return String.valueOf(oid).trim();
                    }
                }
                String text = String.valueOf(id).trim();
                if (!text.isBlank()) {
                    return text;
                }
            }
        }
        return "";
    }

    /**
     * Same shape as the auth helper, but for component "env", with entries keyed by slug rather
     * than tag.
     */
    public static final class AppEnvironmentOperations {
        private final AppApiService apps;
        private final RequestContext auth;

        AppEnvironmentOperations(AppApiService apps, RequestContext auth) {
            this.apps = apps;
            this.auth = auth;
        }

        public void create(String appTag, Map<String, Object> data) {
            String appId = resolveAppId(appTag);
            Map<String, Object> body = new LinkedHashMap<>(data != null ? data : Map.of());
            body.put("component", "env");
            body.put("action", "create");
            apps.updateApp(appId, body, auth);
        }

        public List<Map<String, Object>> list(String appTag) {
            String appId = resolveAppId(appTag);
            String version = resolveVersionTag(appTag);
            return apps.fetchAppComponents(appId, "env", auth, version);
        }

        public Map<String, Object> fetch(String appTag, String slug) {
            for (Map<String, Object> env : list(appTag)) {
                Object envSlug = env.get("slug");
                // The slug is compared by its string form; a null slug argument never matches, so
                // the method throws.
                if (envSlug != null && envSlug.toString().equals(slug)) {
                    return env;
                }
            }
            throw new IllegalStateException("Env " + slug + " not found");
        }

        public void update(String appTag, String slug, Map<String, Object> data) {
            String appId = resolveAppId(appTag);
            // No existing entry is read or merged here: the body is the caller's data plus slug,
            // component and action, written last so they override data.
            Map<String, Object> body = new LinkedHashMap<>(data != null ? data : Map.of());
            body.put("slug", slug);
            body.put("component", "env");
            body.put("action", "update");
            apps.updateApp(appId, body, auth);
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
            if (versions instanceof List<?> list) {
                for (Object v : list) {
                    if (v instanceof Map<?, ?> versionMap) {
                        Object latest = versionMap.get("latest");
                        // The latest flag must be exactly Boolean.TRUE; with no such entry,
                        // "1.0.0" is used.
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

        /**
         * Unlike the outer helper, this reads only _id, then id. It unwraps $oid but does not fall
         * back to app_id.
         */
        private static String appIdFromRow(Map<String, Object> row) {
            if (row == null) {
                return "";
            }
            Object id = row.get("_id");
            if (id == null) {
                id = row.get("id");
            }
            // A present but blank _id is not null, so id is never tried; the result is "" and
            // resolveAppId throws.
            if (id instanceof Map<?, ?> map && map.get("$oid") != null) {
                id = map.get("$oid");
            }
            return id == null ? "" : String.valueOf(id).trim();
        }
    }
}
