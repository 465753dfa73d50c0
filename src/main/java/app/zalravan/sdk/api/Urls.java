/*
 * Resolves a base address for a named service and environment, and holds fixed relative endpoint
 * paths as string constants. Environment variables are checked first: a per-service variable wins
 * over two shared ones. A built-in table is used only when none of them is set. That table is an
 * immutable map built once at class initialization, with seven services, each having one
 * PRODUCTION and one SELF entry. The class never joins a base address to a path constant; that is
 * left to whatever uses them.
 */
package app.zalravan.sdk.api;

import app.zalravan.sdk.core.EnvType;

import java.util.Map;

/**
 * Final, with a private constructor and only static members, so it serves purely as a holder of
 * constants and one lookup method.
 */
public final class Urls {

    /**
     * Private, so the class cannot be instantiated from outside; nothing in this class calls it.
     */
    private Urls() {}

    /**
     * Outer keys must match the serviceName passed to getUrlForEnvironment exactly and
     * case-sensitively, unlike the uppercased variable names built from it. In this table every
     * service has the same address for a given environment. Map.of rejects duplicate keys and null
     * keys or values, so a repeated service name here would fail class initialization instead of
     * silently overriding an entry.
     */
    private static final Map<String, Map<EnvType, String>> URLS = Map.of(
            "users", Map.of(
                    EnvType.PRODUCTION, "https://api.platform.example",
                    EnvType.SELF, "http://localhost:4311"
            ),
            "workspaces", Map.of(
                    EnvType.PRODUCTION, "https://api.platform.example",
                    EnvType.SELF, "http://localhost:4311"
            ),
            "apps", Map.of(
                    EnvType.PRODUCTION, "https://api.platform.example",
                    EnvType.SELF, "http://localhost:4311"
            ),
            "integrations", Map.of(
                    EnvType.PRODUCTION, "https://api.platform.example",
                    EnvType.SELF, "http://localhost:4311"
            ),
            "logs", Map.of(
                    EnvType.PRODUCTION, "https://api.platform.example",
                    EnvType.SELF, "http://localhost:4311"
            ),
            "webhooks", Map.of(
                    EnvType.PRODUCTION, "https://api.platform.example",
                    EnvType.SELF, "http://localhost:4311"
            ),
            "pricing", Map.of(
                    EnvType.PRODUCTION, "https://api.platform.example",
                    EnvType.SELF, "http://localhost:4311"
            )
    );

    /**
     * Paths carry no host. Segments starting with a colon, such as :workspace_id, are named
     * placeholders in route-pattern style; this class never substitutes them, so they stay as
     * literal text in these strings.
     */
    public static final String INTEGRATIONS_CREATE_URL       = "/integrations/v1/create";
    /**
     * Two placeholders in order, the workspace segment and then the status segment, so the status
     * is the last path segment.
     */
    public static final String INTEGRATIONS_FETCH_URL        = "/integrations/v1/workspace/:workspace_id/:status";
    public static final String INTEGRATIONS_INIT_URL         = "/integrations/v1/init/:id";

    public static final String INTEGRATION_FETCH_BY_TAG      = "/integrations/v1/fetch/tag";
    public static final String INTEGRATION_FETCH_FILES       = "/integrations/v1/files";
    public static final String INTEGRATION_FETCH_USERS       = "/integrations/v1/users";
    /**
     * Same prefix and depth as INTEGRATIONS_CREATE_URL; the two differ only in whether the final
     * segment is literal or the :product_id placeholder.
     */
    public static final String INTEGRATION_CRUD_URL          = "/integrations/v1/:product_id";
    public static final String CHECK_INTEGRATION_EXISTS      = "/integrations/v1/check-product-exists";
    public static final String INTEGRATION_REMOTE_CACHE      = "/integrations/v1/remote-cache";
    /** List cache values. */
    public static final String CACHE_VALUES = "/integrations/v1/cache/values";
    /** Dashboard cache values list. */
    public static final String CACHE_VALUES_DASHBOARD = "/integrations/v1/cache/values/dashboard";
    /** Delete a cache value by key. */
    public static final String CACHE_VALUE_DELETE = "/integrations/v1/cache/values/:key";
    /**
     * The eleven bootstrap paths share one prefix and differ only in the final literal segment,
     * from action to feature.
     */
    public static final String INTEGRATION_BOOTSTRAP_ACTION  = "/integrations/v1/bootstrap/action";
    public static final String INTEGRATION_BOOTSTRAP_NOTIFICATION = "/integrations/v1/bootstrap/notification";
    public static final String INTEGRATION_BOOTSTRAP_STORAGE      = "/integrations/v1/bootstrap/storage";
    public static final String INTEGRATION_BOOTSTRAP_SESSION      = "/integrations/v1/bootstrap/session";
    public static final String INTEGRATION_BOOTSTRAP_DATABASE     = "/integrations/v1/bootstrap/database";
    public static final String INTEGRATION_BOOTSTRAP_BROKER       = "/integrations/v1/bootstrap/broker";
    public static final String INTEGRATION_BOOTSTRAP_GRAPH        = "/integrations/v1/bootstrap/graph";
    public static final String INTEGRATION_BOOTSTRAP_VECTOR       = "/integrations/v1/bootstrap/vector";
    public static final String INTEGRATION_BOOTSTRAP_RESILIENCE   = "/integrations/v1/bootstrap/resilience";
    public static final String INTEGRATION_BOOTSTRAP_INTELLIGENCE = "/integrations/v1/bootstrap/intelligence";
    public static final String INTEGRATION_BOOTSTRAP_FEATURE      = "/integrations/v1/bootstrap/feature";
    public static final String INTEGRATION_GENERATE_PAYLOAD  = "/integrations/v1/payloads/generate";
    /**
     * The fetch form adds a single :id segment after /processor, the same position the batch paths
     * fill with literal text. So an id of "batch-write" produces exactly the PROCESSOR_BATCH_WRITE
     * string.
     */
    public static final String PROCESSOR_SAVE_RESULT         = "/integrations/v1/processor";
    public static final String PROCESSOR_BATCH_WRITE         = "/integrations/v1/processor/batch-write";
    public static final String PROCESSOR_BATCH_FETCH         = "/integrations/v1/processor/batch-fetch";
    /**
     * Identical string to INTEGRATION_FETCH_FILES, so the path alone cannot tell saving a file
     * from fetching files.
     */
    public static final String PROCESSOR_SAVE_FILE           = "/integrations/v1/files";
    public static final String PROCESSOR_FETCH_RESULT        = "/integrations/v1/processor/:id";
    /**
     * Unlike INTEGRATION_CRUD_URL, this adds a literal /process segment after :product_id.
     */
    public static final String PROCESS_INTEGRATION_URL       = "/integrations/v1/:product_id/process";

    /**
     * The session paths have no placeholders, so no session or token identifier appears in any of
     * these strings.
     */
    public static final String SESSION_SAVE                  = "/integrations/v1/session/save";
    public static final String SESSION_REVOKE                = "/integrations/v1/session/revoke";
    public static final String SESSION_CHECK_REVOKED         = "/integrations/v1/session/check-revoked";
    public static final String SESSION_LIST                  = "/integrations/v1/session/list";
    public static final String VALIDATE_REFRESH_TOKEN        = "/integrations/v1/session/refresh-token";

    /**
     * The placeholder :event_id sits where BROKER_EVENTS_STATS has the literal "stats", so an
     * event id of "stats" yields the same text as the stats path.
     */
    public static final String BROKER_EVENTS_LIST              = "/integrations/v1/broker/events";
    public static final String BROKER_EVENT_GET                = "/integrations/v1/broker/events/:event_id";
    public static final String BROKER_EVENT_REPLAY             = "/integrations/v1/broker/events/:event_id/replay";
    public static final String BROKER_EVENTS_STATS             = "/integrations/v1/broker/events/stats";
    public static final String BROKER_DLQ_REPROCESS            = "/integrations/v1/broker/dlq/reprocess";
    public static final String BROKER_IDEMPOTENCY_CHECK        = "/integrations/v1/broker/idempotency/check";

    public static final String NOTIFICATION_MESSAGE_LOG        = "/integrations/v1/notification-messages";
    public static final String JOB_EXECUTION_CREATE            = "/integrations/v1/job-executions";
    public static final String JOB_EXECUTION_PHASE             = "/integrations/v1/job-executions/phase";

    /**
     * BROKER_MESSAGE_TRACK and BROKER_MESSAGE_QUERY are the same string, as are the
     * register-consumer and update-consumer paths. Anything that tells these pairs apart is not
     * the path.
     */
    public static final String BROKER_MESSAGE_TRACK               = "/integrations/v1/broker-messages";
    public static final String BROKER_MESSAGE_TRACK_IDEMPOTENT     = "/integrations/v1/broker-messages/idempotent";
    public static final String BROKER_MESSAGE_REGISTER_CONSUMER    = "/integrations/v1/broker-messages/consumer";
    public static final String BROKER_MESSAGE_UPDATE_CONSUMER      = "/integrations/v1/broker-messages/consumer";
    /**
     * The stats, producers, consumers, dead-letters, comprehensive-stats and dashboard paths all
     * take three placeholders in the same order: product tag, env, then broker tag.
     */
    public static final String BROKER_MESSAGE_STATS               = "/integrations/v1/broker-messages/stats/:product_tag/:env/:broker_tag";
    /**
     * Retry and fail put :message_id before the action word, whereas the three-placeholder paths
     * put the action word first.
     */
    public static final String BROKER_MESSAGE_RETRY               = "/integrations/v1/broker-messages/:message_id/retry";
    public static final String BROKER_MESSAGE_FAIL                = "/integrations/v1/broker-messages/:message_id/fail";
    public static final String BROKER_MESSAGE_QUERY               = "/integrations/v1/broker-messages";
    public static final String BROKER_MESSAGE_PRODUCERS           = "/integrations/v1/broker-messages/producers/:product_tag/:env/:broker_tag";
    public static final String BROKER_MESSAGE_CONSUMERS           = "/integrations/v1/broker-messages/consumers/:product_tag/:env/:broker_tag";
    public static final String BROKER_MESSAGE_DEAD_LETTERS        = "/integrations/v1/broker-messages/dead-letters/:product_tag/:env/:broker_tag";
    public static final String BROKER_MESSAGE_COMPREHENSIVE_STATS = "/integrations/v1/broker-messages/comprehensive-stats/:product_tag/:env/:broker_tag";
    public static final String BROKER_MESSAGE_DASHBOARD           = "/integrations/v1/broker-messages/dashboard/:product_tag/:env/:broker_tag";

    /**
     * The only path under the users prefix.
     */
    public static final String USER_PRIVATE_KEY_LOGIN_URL        = "/users/v1/login/authKey";

    /**
     * Both workspace paths carry :workspace_id; the secret paths further down also sit under the
     * /workspaces/v1/:workspace_id prefix.
     */
    public static final String WORKSPACE_GET_URL                  = "/workspaces/v1/get/:workspace_id";
    public static final String WORKSPACE_PRIVATE_KEY_URL         = "/workspaces/v1/:workspace_id/private-key";

    /**
     * APPS_CREATE_URL, APPS_FETCH_URL and APPS_INIT_URL have the same shape as the matching
     * INTEGRATIONS_ paths, with /apps in place of /integrations.
     */
    public static final String APPS_CREATE_URL                   = "/apps/v1/create";
    public static final String APPS_FETCH_URL                    = "/apps/v1/workspace/:workspace_id/:status";
    public static final String APP_FETCH_BY_TAG                  = "/apps/v1/fetch/tag";
    public static final String APPS_FETCH_ACCESS_BY_TAG          = "/apps/v1/access/:workspace_id/:access_tag";
    public static final String APP_CREATE_ACCESS_TAG             = "/apps/v1/access";
    /**
     * The :app_id placeholder sits directly under /apps/v1, the position that literal segments
     * such as create, import and access take in the other app paths.
     */
    public static final String APP_CRUD_URL                      = "/apps/v1/:app_id";
    public static final String VALIDATE_APP_BUILDER_SESSION      = "/apps/v1/builder/validate";
    public static final String CREATE_APP_BUILDER_SESSION        = "/apps/v1/builder";
    public static final String CHECK_APP_EXISTS                  = "/apps/v1/check-app-exists";
    public static final String APPS_INIT_URL                     = "/apps/v1/init/:id";
    /**
     * IMPORT_APP_ADMIN is IMPORT_APP plus one literal segment.
     */
    public static final String IMPORT_APP                        = "/apps/v1/import";
    public static final String IMPORT_APP_ADMIN                  = "/apps/v1/import/admin";

    /**
     * No webhook path takes a placeholder.
     */
    public static final String WEBHOOK_REGISTER_URL   = "/webhooks/v1/register";
    public static final String FETCH_WEBHOOKS_URL     = "/webhooks/v1/webhooks";
    public static final String GENERATE_WEBHOOK_LINK_URL = "/webhooks/v1/generate-link";

    /**
     * These begin with /log, while the base-address table uses the key "logs". That key only
     * selects a host in getUrlForEnvironment; these paths are taken as written.
     */
    public static final String LOGS_CREATE_URL              = "/log/v1/create";
    public static final String LOGS_FETCH_URL               = "/log/v1/analytics/:workspace_id";
    public static final String LOGS_DATABASE_DASHBOARD_URL  = "/log/v1/database/dashboard/:workspace_id";

    /**
     * Two placeholders: the app id, then the pricing tag.
     */
    public static final String PRICING_FETCH_BY_TAG = "/pricing/v1/tag/:app_id/:pricing_tag";

    /**
     * Create and list share one string, and get, update and delete share another. Only the
     * encrypted and revoke forms add a trailing literal segment after :key.
     */
    public static final String SECRETS_CREATE_URL = "/workspaces/v1/:workspace_id/secrets";
    public static final String SECRETS_LIST_URL = "/workspaces/v1/:workspace_id/secrets";
    public static final String SECRETS_GET_URL = "/workspaces/v1/:workspace_id/secrets/:key";
    public static final String SECRETS_GET_ENCRYPTED_URL = "/workspaces/v1/:workspace_id/secrets/:key/encrypted";
    public static final String SECRETS_UPDATE_URL = "/workspaces/v1/:workspace_id/secrets/:key";
    public static final String SECRETS_DELETE_URL = "/workspaces/v1/:workspace_id/secrets/:key";
    public static final String SECRETS_REVOKE_URL = "/workspaces/v1/:workspace_id/secrets/:key/revoke";

    /**
     * Most cloud paths hang off /cloud/connections/:connection_id with one or two trailing literal
     * segments. The by-tag forms instead put a literal "tag" segment before :cloud_tag, and the
     * networking and vpc-connector socket paths take no placeholder.
     */
    public static final String CLOUD_CONNECTIONS_URL = "/integrations/v1/cloud/connections";
    public static final String CLOUD_CONNECTION_BY_ID_URL = "/integrations/v1/cloud/connections/:connection_id";
    public static final String CLOUD_CONNECTION_BY_TAG_URL = "/integrations/v1/cloud/connections/tag/:cloud_tag";
    public static final String CLOUD_CONNECTION_VALIDATE_URL = "/integrations/v1/cloud/connections/:connection_id/validate";
    public static final String CLOUD_CONNECTION_COMPLETE_URL = "/integrations/v1/cloud/connections/:connection_id/complete";
    public static final String CLOUD_CONNECTION_SECURITY_GROUPS_URL = "/integrations/v1/cloud/connections/:connection_id/security-groups";
    public static final String CLOUD_CONNECTION_MANAGED_NETWORKING_URL = "/integrations/v1/cloud/connections/:connection_id/managed-networking";
    public static final String CLOUD_NETWORKING_RESOLVE_HOST_URL = "/integrations/v1/cloud/networking/resolve-host";
    public static final String CLOUD_CONNECTION_VPC_CONNECTOR_URL = "/integrations/v1/cloud/connections/:connection_id/vpc-connector";
    public static final String CLOUD_CONNECTION_VPC_CONNECTOR_STATUS_URL = "/integrations/v1/cloud/connections/:connection_id/vpc-connector/status";
    public static final String CLOUD_CONNECTION_VPC_CONNECTOR_VPCS_URL = "/integrations/v1/cloud/connections/:connection_id/vpc-connector/vpcs";
    public static final String CLOUD_CONNECTION_VPC_CONNECTOR_SUBNETS_URL = "/integrations/v1/cloud/connections/:connection_id/vpc-connector/subnets";
    /**
     * Both *_WS_PATH constants sit outside the per-connection prefix, so they carry no connection
     * id.
     */
    public static final String CLOUD_VPC_CONNECTOR_RELAY_WS_PATH = "/integrations/v1/cloud/vpc-connector/relay/ws";
    public static final String CLOUD_VPC_CONNECTOR_AGENT_WS_PATH = "/integrations/v1/cloud/vpc-connector/ws";
    public static final String CLOUD_CONNECTION_RESOURCES_URL = "/integrations/v1/cloud/connections/:connection_id/resources";
    public static final String CLOUD_CONNECTION_IMPORT_URL = "/integrations/v1/cloud/connections/:connection_id/import";
    public static final String CLOUD_CONNECTION_PROVISION_URL = "/integrations/v1/cloud/connections/:connection_id/provision";
    public static final String CLOUD_CONNECTION_CREDENTIALS_URL = "/integrations/v1/cloud/connections/:connection_id/credentials";
    public static final String CLOUD_CONNECTION_CREDENTIALS_BY_TAG_URL = "/integrations/v1/cloud/connections/tag/:cloud_tag/credentials";

    /**
     * Every feature path takes :feature_id except FEATURE_COMPARE_URL, whose literal "compare"
     * sits in that same position.
     */
    public static final String FEATURE_STATUS_URL          = "/integrations/v1/feature/:feature_id/status";
    public static final String FEATURE_CANCEL_URL          = "/integrations/v1/feature/:feature_id/cancel";
    public static final String FEATURE_SIGNAL_URL          = "/integrations/v1/feature/:feature_id/signal";
    public static final String FEATURE_HISTORY_URL         = "/integrations/v1/feature/:feature_id/history";
    /**
     * The only feature path with two placeholders: the feature id, then the step tag.
     */
    public static final String FEATURE_STEP_DETAIL_URL     = "/integrations/v1/feature/:feature_id/step/:step_tag";
    public static final String FEATURE_REPLAY_URL          = "/integrations/v1/feature/:feature_id/replay";
    public static final String FEATURE_RESTART_URL         = "/integrations/v1/feature/:feature_id/restart";
    public static final String FEATURE_RESUME_URL          = "/integrations/v1/feature/:feature_id/resume";
    public static final String FEATURE_RELATED_URL         = "/integrations/v1/feature/:feature_id/related";
    public static final String FEATURE_COMPARE_URL         = "/integrations/v1/feature/compare";

    /**
     * Get and list go through an extra /components segment, while create, update, delete, status
     * and run do not. Update and delete share one string.
     */
    public static final String HEALTHCHECK_CREATE_URL  = "/integrations/v1/:product_id/healthcheck";
    public static final String HEALTHCHECK_GET_URL     = "/integrations/v1/components/:product_id/healthcheck/:tag";
    public static final String HEALTHCHECK_UPDATE_URL  = "/integrations/v1/:product_id/healthcheck/:tag";
    public static final String HEALTHCHECK_DELETE_URL  = "/integrations/v1/:product_id/healthcheck/:tag";
    public static final String HEALTHCHECK_LIST_URL    = "/integrations/v1/components/:product_id/healthcheck";
    public static final String HEALTHCHECK_STATUS_URL  = "/integrations/v1/:product_id/healthcheck/:tag/status";
    public static final String HEALTHCHECK_RUN_URL     = "/integrations/v1/:product_id/healthcheck/:tag/run";

    /**
     * No /components segment here. Get, update and delete share one string, and the list path uses
     * the plural "quotas".
     */
    public static final String QUOTA_CREATE_URL    = "/integrations/v1/:product_id/quota";
    public static final String QUOTA_GET_URL       = "/integrations/v1/:product_id/quota/:tag";
    public static final String QUOTA_UPDATE_URL    = "/integrations/v1/:product_id/quota/:tag";
    public static final String QUOTA_DELETE_URL    = "/integrations/v1/:product_id/quota/:tag";
    public static final String QUOTA_LIST_URL      = "/integrations/v1/:product_id/quotas";
    public static final String QUOTA_RUN_URL       = "/integrations/v1/:product_id/quota/:tag/run";
    public static final String QUOTA_DISPATCH_URL  = "/integrations/v1/:product_id/quota/:tag/dispatch";

    /**
     * Same layout as the quota paths with "fallback" in place of "quota", including the plural
     * list path and the shared get/update/delete string.
     */
    public static final String FALLBACK_CREATE_URL    = "/integrations/v1/:product_id/fallback";
    public static final String FALLBACK_GET_URL       = "/integrations/v1/:product_id/fallback/:tag";
    public static final String FALLBACK_UPDATE_URL    = "/integrations/v1/:product_id/fallback/:tag";
    public static final String FALLBACK_DELETE_URL    = "/integrations/v1/:product_id/fallback/:tag";
    public static final String FALLBACK_LIST_URL      = "/integrations/v1/:product_id/fallbacks";
    public static final String FALLBACK_RUN_URL       = "/integrations/v1/:product_id/fallback/:tag/run";
    public static final String FALLBACK_DISPATCH_URL  = "/integrations/v1/:product_id/fallback/:tag/dispatch";

    /**
     * Resolves the base URL for a service, with environment variables taking precedence over the
     * table. The lookup order is ZALRAVAN_<SERVICE>_BASE_URL, then ZALRAVAN_API_BASE_URL, then
     * ZALRAVAN_API_BASE, then the built-in entry for the given environment. A null serviceName
     * throws NullPointerException before any lookup.
     */
    public static String getUrlForEnvironment(EnvType environment, String serviceName) {
        // Every character outside A-Z, a-z and 0-9 becomes an underscore before uppercasing, so
        // "users" reads ZALRAVAN_USERS_BASE_URL and a name like "my-svc.v2" would read
        // ZALRAVAN_MY_SVC_V2_BASE_URL. Different names can map to the same variable, for example
        // "a-b" and "a.b" both give A_B.
        String serviceKey = serviceName.replaceAll("[^a-zA-Z0-9]", "_").toUpperCase();
        // Read first but only weighed against the shared variables in the combined choice below.
        String perService = System.getenv("ZALRAVAN_" + serviceKey + "_BASE_URL");
        // ZALRAVAN_API_BASE_URL overrides every service at once. ZALRAVAN_API_BASE is consulted only
        // when it is unset or blank.
        String apiBase = System.getenv("ZALRAVAN_API_BASE_URL");
        // A shared variable that is set but blank counts as absent, so the second shared name is
        // read in that case as well.
        if (apiBase == null || apiBase.isBlank()) {
            // May itself be null or blank; the check below filters that out, so a blank value here
            // does not stop the table lookup.
            apiBase = System.getenv("ZALRAVAN_API_BASE");
        }
        // A blank per-service value does not win. For example, with ZALRAVAN_USERS_BASE_URL set to
        // spaces and ZALRAVAN_API_BASE_URL set, serviceName "users" gets the shared value.
        String override = (perService != null && !perService.isBlank()) ? perService : apiBase;
        // Null or blank here only when all three variables are unset or blank. Any other value is
        // returned without checking that it is a well-formed address or that serviceName is in the
        // table.
        if (override != null && !override.isBlank()) {
            // Strips every trailing slash, so a value ending in "api///" ends in "api". Whitespace
            // is not trimmed, so a value ending in a slash and a space keeps its slash, because
            // the pattern only matches at the very end.
            return override.replaceAll("/+$", "");
        }
        // Only reached with no override. An unknown name, including a case variant such as
        // "Users", makes the outer lookup return null, so the chained get throws
        // NullPointerException. The stored value is returned without the trailing-slash step.
        return URLS.get(serviceName).get(environment);
    }
}
