/*
 * Wraps one HTTP client bound to an integrations base URL and offers methods for the processor
 * routes: file and result saves, batch reads and writes, remote cache, cache values, sessions,
 * broker events and messages, product processing and job tracking. Each method builds a request
 * body or query from the caller's payload plus the identity fields of the RequestContext, sends it
 * through the shared client, and unwraps the response's data node into a Map or List. Several
 * query methods, such as fetchCacheValues and getBrokerEvents, catch exceptions and return
 * fixed-shape empty results instead. The save, session and message-tracking calls let failures
 * reach the caller. The client is the only state and is set once at construction.
 */
package app.zalravan.sdk.api.services;

import app.zalravan.sdk.api.Urls;
import app.zalravan.sdk.api.util.StringUtils;
import app.zalravan.sdk.core.EnvType;
import app.zalravan.sdk.core.RequestContext;
import app.zalravan.sdk.http.ZalravanHttpClient;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All {@code /integrations/v1/...} processor-oriented routes: file URL save, results,
 * batch read/write, remote cache, sessions, cache values, broker events and messages, job tracking.
 */
public class ProcessorApiService {

	/**
	 * Used only by the two job-tracking methods, to record the failures they swallow at debug
	 * level.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(ProcessorApiService.class);

	/**
	 * One client shared by every method; it is final and set by a constructor, so the base URL
	 * cannot change afterwards.
	 */
	private final ZalravanHttpClient http;

	/**
	 * Looks up the base URL for the given environment under the "integrations" service name; every
	 * route below passes a path starting with /integrations/v1 to this client.
	 */
	public ProcessorApiService(EnvType environment) {
		this.http = new ZalravanHttpClient(Urls.getUrlForEnvironment(environment, "integrations"));
	}

	/**
	 * Skips the environment lookup and hands the given URL to the client unchanged.
	 */
	public ProcessorApiService(String baseUrl) {
		this.http = new ZalravanHttpClient(baseUrl);
	}

	public ZalravanHttpClient http() {
		// Returns the same shared instance, so requests made through it use the same base URL as
		// this service.
		return http;
	}

	public void saveFileURL(Map<String, Object> payload, RequestContext auth) {
		// Copying keeps the caller's map unchanged; the identity fields are put afterwards, so
		// they override same-named payload keys, e.g. a payload workspace_id of "w2" is replaced
		// by the context's value.
		Map<String, Object> body = new HashMap<>(payload);
		body.put("workspace_id", auth.workspaceId());
		body.put("user_id", auth.userId());
		body.put("public_key", auth.publicKey());
		// The response is discarded, so nothing about the saved file comes back to the caller.
		http.post("/integrations/v1/files", body, auth);
	}

	public void saveResult(Map<String, Object> payload, RequestContext auth) {
		Map<String, Object> body = new HashMap<>(payload);
		body.put("workspace_id", auth.workspaceId());
		body.put("user_id", auth.userId());
		body.put("public_key", auth.publicKey());
		// Same copy-then-override order as saveFileURL; the response is discarded here too.
		http.post("/integrations/v1/processor", body, auth);
	}

	public List<Map<String, Object>> batchWrite(List<Map<String, Object>> items, RequestContext auth) {
		Map<String, Object> body = new HashMap<>();
		// The items are nested under "items" instead of merged, so the identity fields sit beside
		// the list, not inside each item.
		body.put("items", items);
		body.put("workspace_id", auth.workspaceId());
		body.put("user_id", auth.userId());
		body.put("public_key", auth.publicKey());
		// Only the data node is converted; the conversion targets a raw List, so the element type
		// is whatever the client produces and the return is unchecked.
		JsonNode data = http.post("/integrations/v1/processor/batch-write", body, auth).get("data");
		return http.convert(data, List.class);
	}

	public List<Map<String, Object>> batchFetch(List<String> ids, RequestContext auth) {
		Map<String, Object> body = new HashMap<>();
		// The ids go in a POST body under "ids" rather than in a query string.
		body.put("ids", ids);
		body.put("workspace_id", auth.workspaceId());
		body.put("user_id", auth.userId());
		body.put("public_key", auth.publicKey());
		JsonNode data = http.post("/integrations/v1/processor/batch-fetch", body, auth).get("data");
		return http.convert(data, List.class);
	}

	public Map<String, Object> fetchResult(String processId, RequestContext auth) {
		String url = StringUtils.parameterize("/integrations/v1/processor/:id", ":id", processId);
		// Identity fields are formatted straight into the query, e.g. workspace w1, user u1 and
		// key pk give "?workspace_id=w1&user_id=u1&public_key=pk" after the substituted path.
		url += String.format("?workspace_id=%s&user_id=%s&public_key=%s", auth.workspaceId(), auth.userId(),
				auth.publicKey());
		JsonNode data = http.get(url, auth).get("data");
		return http.convertToMap(data);
	}

	public Object fetchRemoteCacheByKey(String key, RequestContext auth) {
		// UTF-8 URL encoding escapes reserved characters, e.g. "a b/c" becomes "a+b%2Fc", so the
		// key cannot break into extra query parameters.
		String encodedKey = URLEncoder.encode(key, StandardCharsets.UTF_8);
		String url = "/integrations/v1/remote-cache" + String.format(
				"?key=%s&workspace_id=%s&user_id=%s&public_key=%s",
				encodedKey, auth.workspaceId(), auth.userId(), auth.publicKey());
		JsonNode data = http.get(url, auth).get("data");
		// Declared as Object, but the value returned is the Map produced by convertToMap.
		return http.convertToMap(data);
	}

	public List<Map<String, Object>> fetchRemoteCaches(Map<String, Object> payload, RequestContext auth) {
		// Unlike the single-key lookup, every payload entry becomes a query parameter, with the
		// identity fields overriding payload keys of the same name.
		Map<String, Object> query = new HashMap<>(payload);
		query.put("workspace_id", auth.workspaceId());
		query.put("user_id", auth.userId());
		query.put("public_key", auth.publicKey());
		JsonNode data = http.get("/integrations/v1/remote-cache" + StringUtils.buildQueryString(query), auth)
				.get("data");
		return http.convert(data, List.class);
	}

	public void addToRemoteCache(Map<String, Object> payload, RequestContext auth) {
		Map<String, Object> body = new HashMap<>(payload);
		body.put("workspace_id", auth.workspaceId());
		body.put("user_id", auth.userId());
		body.put("public_key", auth.publicKey());
		// A POST on the same remote-cache path that the two lookups read with GET.
		http.post("/integrations/v1/remote-cache", body, auth);
	}

	public Map<String, Object> fetchCacheValues(Map<String, Object> payload, RequestContext auth) {
		// Fallbacks are computed before the try so the error path can still echo them; a Number is
		// truncated (2.9 gives 2) and anything else, such as the string "3", gives the defaults 1
		// and 20.
		int fallbackPage = intFromPayload(payload.get("page"), 1);
		int fallbackLimit = intFromPayload(payload.get("limit"), 20);
		try {
			Map<String, Object> query = cacheValuesBaseQuery(payload, auth);
			JsonNode root = http.get("/integrations/v1/cache/values" + StringUtils.buildQueryString(query), auth);
			JsonNode data = root.get("data");
			// Missing or JSON-null data yields an empty page rather than being handed to
			// convertToMap.
			if (data == null || data.isNull()) {
				return emptyFetchValuesPage(fallbackPage, fallbackLimit);
			}
			return http.convertToMap(data);
		} catch (RuntimeException e) {
			// Any runtime failure returns the same empty page shape, so callers cannot tell an
			// error from an empty result.
			return emptyFetchValuesPage(fallbackPage, fallbackLimit);
		}
	}

	public Map<String, Object> fetchCacheValuesDashboard(Map<String, Object> payload, RequestContext auth) {
		try {
			// A LinkedHashMap keeps insertion order for iteration; product_tag and cache_tag are
			// put even when null, while env is added only when present and is stringified.
			Map<String, Object> query = new LinkedHashMap<>();
			query.put("user_id", auth.userId());
			query.put("public_key", auth.publicKey());
			query.put("workspace_id", auth.workspaceId());
			query.put("product_tag", payload.get("product_tag"));
			query.put("cache_tag", payload.get("cache_tag"));
			if (payload.get("env") != null) {
				query.put("env", String.valueOf(payload.get("env")));
			}
			JsonNode root = http.get("/integrations/v1/cache/values/dashboard" + StringUtils.buildQueryString(query),
					auth);
			JsonNode data = root.get("data");
			if (data == null || data.isNull()) {
				// Missing or JSON-null data gives all-zero dashboard counters.
				return emptyDashboard();
			}
			return http.convertToMap(data);
		} catch (RuntimeException e) {
			return emptyDashboard();
		}
	}

	public boolean deleteCacheValue(String key, RequestContext auth) {
		try {
			// Encoding before substitution keeps a "/" in the key from adding a path segment, e.g.
			// "a/b" becomes "a%2Fb".
			String encoded = URLEncoder.encode(key, StandardCharsets.UTF_8);
			String path = StringUtils.parameterize("/integrations/v1/cache/values/:key", ":key", encoded);
			// Map.of rejects null values, so a null identity field throws NullPointerException
			// here, which the catch below turns into false.
			Map<String, Object> query = Map.of(
					"user_id", auth.userId(),
					"public_key", auth.publicKey(),
					"workspace_id", auth.workspaceId());
			JsonNode root = http.delete(path + StringUtils.buildQueryString(query), auth);
			JsonNode data = root.get("data");
			// Only an explicit boolean in data is honored; missing or non-boolean data counts as
			// success, so false comes back only from a boolean false or an exception.
			if (data == null || !data.isBoolean()) {
				return true;
			}
			return data.asBoolean();
		} catch (RuntimeException e) {
			// Any runtime failure, including one raised while building the request, reports false.
			return false;
		}
	}

	public Map<String, Object> deleteCacheValues(Map<String, Object> payload, RequestContext auth) {
		try {
			// Filters on the same tag and env fields as the dashboard query but sends no page,
			// limit or expiryFilter.
			Map<String, Object> query = new LinkedHashMap<>();
			query.put("user_id", auth.userId());
			query.put("public_key", auth.publicKey());
			query.put("workspace_id", auth.workspaceId());
			query.put("product_tag", payload.get("product_tag"));
			query.put("cache_tag", payload.get("cache_tag"));
			if (payload.get("env") != null) {
				query.put("env", String.valueOf(payload.get("env")));
			}
			JsonNode root = http.delete("/integrations/v1/cache/values" + StringUtils.buildQueryString(query), auth);
			JsonNode data = root.get("data");
			if (data == null || data.isNull()) {
				// Missing data and the error path below both report zero deletions in an immutable
				// map.
				return Map.of("deleted", 0);
			}
			return http.convertToMap(data);
		} catch (RuntimeException e) {
			return Map.of("deleted", 0);
		}
	}

	private static Map<String, Object> cacheValuesBaseQuery(Map<String, Object> payload, RequestContext auth) {
		// Builds the fetchCacheValues query; page and limit are sent only when they are positive
		// Numbers, as strings, e.g. 3.7 gives "3" while 0 or the string "2" is left out.
		Map<String, Object> query = new LinkedHashMap<>();
		query.put("user_id", auth.userId());
		query.put("public_key", auth.publicKey());
		query.put("workspace_id", auth.workspaceId());
		query.put("product_tag", payload.get("product_tag"));
		query.put("cache_tag", payload.get("cache_tag"));
		if (payload.get("env") != null) {
			query.put("env", String.valueOf(payload.get("env")));
		}
		Object page = payload.get("page");
		if (page instanceof Number n && n.intValue() > 0) {
			query.put("page", String.valueOf(n.intValue()));
		}
		Object limit = payload.get("limit");
		if (limit instanceof Number n && n.intValue() > 0) {
			query.put("limit", String.valueOf(n.intValue()));
		}
		// expiryFilter of any type is passed through String.valueOf.
		if (payload.get("expiryFilter") != null) {
			query.put("expiryFilter", String.valueOf(payload.get("expiryFilter")));
		}
		return query;
	}

	private static Map<String, Object> emptyFetchValuesPage(int page, int limit) {
		// Map.of returns an immutable map, so callers that modify it get
		// UnsupportedOperationException; page and limit echo the caller's values, which can be 0
		// or negative because only intFromPayload was applied.
		return Map.of(
				"values", List.of(),
				"total", 0,
				"page", page,
				"limit", limit,
				"totalPages", 0);
	}

	private static Map<String, Object> emptyDashboard() {
		// Zeroed counters used by fetchCacheValuesDashboard when no data arrives or the call
		// fails.
		return Map.of(
				"totalValues", 0,
				"activeValues", 0,
				"expiredValues", 0,
				"totalSize", 0);
	}

	private static int intFromPayload(Object o, int defaultVal) {
		// intValue truncates toward zero and wraps large longs, e.g. 3000000000L becomes
		// -1294967296; null and non-Number values return the default.
		if (o instanceof Number n) {
			return n.intValue();
		}
		return defaultVal;
	}

	public void createSessionInfo(Map<String, Object> payload, RequestContext auth) {
		Map<String, Object> body = new HashMap<>();
		// Unlike the other session calls, the payload is nested under "payload" instead of merged
		// into the top level.
		body.put("payload", payload);
		body.put("workspace_id", auth.workspaceId());
		body.put("user_id", auth.userId());
		body.put("public_key", auth.publicKey());
		http.post("/integrations/v1/session/save", body, auth);
	}

	public void revokeSession(Map<String, Object> payload, RequestContext auth) {
		// The payload is merged at the top level with the identity fields overriding, as in
		// saveFileURL.
		Map<String, Object> body = new HashMap<>(payload);
		body.put("workspace_id", auth.workspaceId());
		body.put("user_id", auth.userId());
		body.put("public_key", auth.publicKey());
		http.post("/integrations/v1/session/revoke", body, auth);
	}

	public List<Map<String, Object>> listSessions(Map<String, Object> payload, RequestContext auth) {
		Map<String, Object> body = new HashMap<>(payload);
		body.put("workspace_id", auth.workspaceId());
		body.put("user_id", auth.userId());
		body.put("public_key", auth.publicKey());
		JsonNode data = http.post("/integrations/v1/session/list", body, auth).get("data");
		// Raw List conversion of the data node, as in batchWrite.
		return http.convert(data, List.class);
	}

	public boolean validateRefreshToken(Map<String, Object> payload, RequestContext auth) {
		Map<String, Object> body = new HashMap<>(payload);
		body.put("workspace_id", auth.workspaceId());
		body.put("user_id", auth.userId());
		body.put("public_key", auth.publicKey());
		JsonNode data = http.post("/integrations/v1/session/refresh-token", body, auth).get("data");
		// Missing data or any non-boolean JSON value yields false.
		if (data != null && data.isBoolean()) {
			return data.asBoolean();
		}
		return false;
	}

	public boolean checkSessionRevoked(Map<String, Object> payload, RequestContext auth) {
		Map<String, Object> body = new HashMap<>(payload);
		body.put("workspace_id", auth.workspaceId());
		body.put("user_id", auth.userId());
		body.put("public_key", auth.publicKey());
		JsonNode data = http.post("/integrations/v1/session/check-revoked", body, auth).get("data");
		// Only a boolean data node is read; any other JSON type yields false.
		if (data.isBoolean()) {
			return data.asBoolean();
		}
		return false;
	}

	// ========== BROKER EVENT HISTORY ==========

	public Map<String, Object> getBrokerEvents(Map<String, Object> payload, RequestContext auth) {
		// Only the listed keys are forwarded, with camelCase payload names mapped to snake_case
		// query names: brokerTag to broker_tag, startDate to start_date, endDate to end_date.
		Map<String, Object> query = new HashMap<>();
		query.put("user_id", auth.userId());
		query.put("public_key", auth.publicKey());
		query.put("workspace_id", auth.workspaceId());
		query.put("product", payload.get("product"));
		query.put("env", payload.get("env"));
		query.put("broker_tag", payload.get("brokerTag"));
		query.put("topic", payload.get("topic"));
		query.put("category", payload.get("category"));
		query.put("status", payload.get("status"));
		// Added whenever the key is present, even with a null value, which String.valueOf turns
		// into the text "null".
		if (payload.containsKey("idempotent")) {
			query.put("idempotent", String.valueOf(payload.get("idempotent")));
		}
		query.put("start_date", payload.get("startDate"));
		query.put("end_date", payload.get("endDate"));
		query.put("page", payload.get("page"));
		query.put("limit", payload.get("limit"));

		try {
			// The try covers only the request and conversion; query building above is not guarded.
			JsonNode data = http.get("/integrations/v1/broker/events" + StringUtils.buildQueryString(query),
					auth).get("data");
			return http.convertToMap(data);
		} catch (Exception e) {
			// The fallback echoes page and limit from the payload, defaulting to 1 and 20 when
			// absent; values are not coerced, so a string page comes back as a string.
			return Map.of(
					"events", List.of(),
					"total", 0,
					"page", payload.getOrDefault("page", 1),
					"limit", payload.getOrDefault("limit", 20),
					"hasMore", false);
		}
	}

	public Map<String, Object> getBrokerEvent(Map<String, Object> payload, RequestContext auth) {
		// String.valueOf turns a missing eventId into a literal "null" path segment.
		String url = StringUtils.parameterize("/integrations/v1/broker/events/:event_id", ":event_id",
				String.valueOf(payload.get("eventId")));
		// Map.of rejects nulls, so a missing product or identity field throws before the try and
		// reaches the caller.
		Map<String, Object> query = Map.of(
				"user_id", auth.userId(),
				"public_key", auth.publicKey(),
				"workspace_id", auth.workspaceId(),
				"product", payload.get("product"));

		try {
			JsonNode data = http.get(url + StringUtils.buildQueryString(query), auth).get("data");
			return http.convertToMap(data);
		} catch (Exception e) {
			// Failure yields null rather than an empty map, so callers must check for null.
			return null;
		}
	}

	public Map<String, Object> replayBrokerEvent(Map<String, Object> payload, RequestContext auth) {
		// The eventId ends up in both the path and, through the copied payload, the body.
		String url = StringUtils.parameterize("/integrations/v1/broker/events/:event_id/replay", ":event_id",
				String.valueOf(payload.get("eventId")));
		Map<String, Object> body = new HashMap<>(payload);
		body.put("workspace_id", auth.workspaceId());
		body.put("user_id", auth.userId());
		body.put("public_key", auth.publicKey());

		try {
			JsonNode data = http.post(url, body, auth).get("data");
			return http.convertToMap(data);
		} catch (Exception e) {
			// getMessage may be null; toString then supplies at least the exception class name.
			return Map.of("success", false, "error", e.getMessage() != null ? e.getMessage() : e.toString());
		}
	}

	public Map<String, Object> getBrokerEventStats(Map<String, Object> payload, RequestContext auth) {
		// Forwards only product, env and brokerTag, the last renamed to broker_tag.
		Map<String, Object> query = new HashMap<>();
		query.put("user_id", auth.userId());
		query.put("public_key", auth.publicKey());
		query.put("workspace_id", auth.workspaceId());
		query.put("product", payload.get("product"));
		query.put("env", payload.get("env"));
		query.put("broker_tag", payload.get("brokerTag"));

		try {
			JsonNode data = http.get("/integrations/v1/broker/events/stats" + StringUtils.buildQueryString(query),
					auth).get("data");
			return http.convertToMap(data);
		} catch (Exception e) {
			// Fallback counters use snake_case names, unlike the camelCase keys of the cache-value
			// fallbacks.
			return Map.of(
					"total_events", 0,
					"success_count", 0,
					"failed_count", 0,
					"pending_count", 0);
		}
	}

	// ========== DLQ REPROCESSING ==========

	public Map<String, Object> reprocessDLQ(Map<String, Object> payload, RequestContext auth) {
		// Payload merged at the top level with the identity fields overriding.
		Map<String, Object> body = new HashMap<>(payload);
		body.put("workspace_id", auth.workspaceId());
		body.put("user_id", auth.userId());
		body.put("public_key", auth.publicKey());

		try {
			JsonNode data = http.post("/integrations/v1/broker/dlq/reprocess", body, auth).get("data");
			return http.convertToMap(data);
		} catch (Exception e) {
			// The errors list holds exactly one entry, the exception message or its toString.
			return Map.of(
					"success", false,
					"reprocessed_count", 0,
					"failed_count", 0,
					"event_ids", List.of(),
					"errors", List.of(e.getMessage() != null ? e.getMessage() : e.toString()));
		}
	}

	// ========== IDEMPOTENCY CHECK ==========

	public Map<String, Object> checkIdempotency(Map<String, Object> payload, RequestContext auth) {
		Map<String, Object> query = new HashMap<>();
		// The payload's idempotencyKey is sent as idempotency_key.
		query.put("user_id", auth.userId());
		query.put("public_key", auth.publicKey());
		query.put("workspace_id", auth.workspaceId());
		query.put("product", payload.get("product"));
		query.put("env", payload.get("env"));
		query.put("idempotency_key", payload.get("idempotencyKey"));

		try {
			JsonNode data = http.get("/integrations/v1/broker/idempotency/check" + StringUtils.buildQueryString(query),
					auth).get("data");
			return http.convertToMap(data);
		} catch (Exception e) {
			// A failed check reports the key as absent, the same as a negative answer.
			return Map.of("exists", false);
		}
	}

	// ========== NOTIFICATION MESSAGE LOGS ==========

	public Map<String, Object> queryNotificationMessageLogs(Map<String, Object> payload, RequestContext auth) {
		// A payload workspace_id is kept whenever the key is present, even mapped to null, while
		// user_id and public_key are always overwritten; e.g. payload "w2" with context "w1" sends
		// w2.
		Map<String, Object> query = new HashMap<>(payload);
		query.put("user_id", auth.userId());
		query.put("public_key", auth.publicKey());
		if (!query.containsKey("workspace_id")) {
			query.put("workspace_id", auth.workspaceId());
		}

		try {
			JsonNode data = http.get("/integrations/v1/notification-messages" + StringUtils.buildQueryString(query),
					auth).get("data");
			return http.convertToMap(data);
		} catch (Exception e) {
			return Map.of(
					"items", List.of(),
					"total", 0,
					"page", payload.getOrDefault("page", 1),
					"limit", payload.getOrDefault("limit", 20),
					"hasMore", false);
		}
	}

	// ========== BROKER MESSAGE TRACKING ==========

	public Map<String, Object> trackBrokerMessage(Map<String, Object> payload, RequestContext auth) {
		Map<String, Object> body = new HashMap<>(payload);
		// Adds only user_id, not workspace_id or public_key, and has no catch, so failures reach
		// the caller.
		body.put("user_id", auth.userId());
		JsonNode data = http.post("/integrations/v1/broker-messages", body, auth).get("data");
		return http.convertToMap(data);
	}

	public Map<String, Object> trackBrokerMessageIdempotent(Map<String, Object> payload, RequestContext auth) {
		Map<String, Object> body = new HashMap<>(payload);
		// Same body as trackBrokerMessage, posted to the idempotent route.
		body.put("user_id", auth.userId());
		JsonNode data = http.post("/integrations/v1/broker-messages/idempotent", body, auth).get("data");
		return http.convertToMap(data);
	}

	public Map<String, Object> registerBrokerConsumer(Map<String, Object> payload, RequestContext auth) {
		Map<String, Object> body = new HashMap<>(payload);
		// Adds user_id and workspace_id but not public_key.
		body.put("user_id", auth.userId());
		body.put("workspace_id", auth.workspaceId());
		JsonNode data = http.post("/integrations/v1/broker-messages/consumer", body, auth).get("data");
		return http.convertToMap(data);
	}

	public Map<String, Object> updateBrokerConsumerStatus(Map<String, Object> payload, RequestContext auth) {
		Map<String, Object> body = new HashMap<>(payload);
		body.put("user_id", auth.userId());
		body.put("workspace_id", auth.workspaceId());
		// A PUT on the same path that registerBrokerConsumer POSTs to.
		JsonNode data = http.put("/integrations/v1/broker-messages/consumer", body, auth).get("data");
		return http.convertToMap(data);
	}

	public Map<String, Object> getBrokerMessageStats(Map<String, Object> payload, RequestContext auth) {
		// Placeholders are substituted one call at a time, each on the previous result; these keys
		// are snake_case (product_tag, broker_tag), unlike brokerTag in getBrokerEvents, and an
		// absent one becomes "null", e.g. env missing gives ".../stats/p1/null/b1".
		String url = StringUtils.parameterize(
				"/integrations/v1/broker-messages/stats/:product_tag/:env/:broker_tag",
				":product_tag", String.valueOf(payload.get("product_tag")));
		url = StringUtils.parameterize(url, ":env", String.valueOf(payload.get("env")));
		url = StringUtils.parameterize(url, ":broker_tag", String.valueOf(payload.get("broker_tag")));

		// Map.of needs non-null identity values, and this method has no catch, so any failure
		// reaches the caller.
		Map<String, Object> query = Map.of(
				"user_id", auth.userId(),
				"public_key", auth.publicKey(),
				"workspace_id", auth.workspaceId());

		JsonNode data = http.get(url + StringUtils.buildQueryString(query), auth).get("data");
		return http.convertToMap(data);
	}

	public Map<String, Object> retryBrokerMessage(Map<String, Object> payload, RequestContext auth) {
		String url = StringUtils.parameterize("/integrations/v1/broker-messages/:message_id/retry", ":message_id",
				String.valueOf(payload.get("message_id")));
		// The body holds only consumer_tag, which Map.of requires to be non-null; no identity
		// fields are sent.
		JsonNode data = http.post(url, Map.of("consumer_tag", payload.get("consumer_tag")), auth).get("data");
		return http.convertToMap(data);
	}

	public Map<String, Object> failBrokerMessage(Map<String, Object> payload, RequestContext auth) {
		String url = StringUtils.parameterize("/integrations/v1/broker-messages/:message_id/fail", ":message_id",
				String.valueOf(payload.get("message_id")));
		// The body holds only the error value, which Map.of requires to be non-null.
		JsonNode data = http.post(url, Map.of("error", payload.get("error")), auth).get("data");
		return http.convertToMap(data);
	}

	public Map<String, Object> queryBrokerMessages(Map<String, Object> payload, RequestContext auth) {
		// Every payload key is forwarded as a query parameter, with the identity fields
		// overriding.
		Map<String, Object> query = new HashMap<>(payload);
		query.put("user_id", auth.userId());
		query.put("public_key", auth.publicKey());
		query.put("workspace_id", auth.workspaceId());

		try {
			JsonNode data = http.get("/integrations/v1/broker-messages" + StringUtils.buildQueryString(query),
					auth).get("data");
			return http.convertToMap(data);
		} catch (Exception e) {
			return Map.of(
					"messages", List.of(),
					"total", 0,
					"page", payload.getOrDefault("page", 1),
					"limit", payload.getOrDefault("limit", 20),
					"hasMore", false);
		}
	}

	public Map<String, Object> getBrokerProducers(Map<String, Object> payload, RequestContext auth) {
		String url = StringUtils.parameterize(
				"/integrations/v1/broker-messages/producers/:product_tag/:env/:broker_tag",
				":product_tag", String.valueOf(payload.get("product_tag")));
		url = StringUtils.parameterize(url, ":env", String.valueOf(payload.get("env")));
		url = StringUtils.parameterize(url, ":broker_tag", String.valueOf(payload.get("broker_tag")));

		// A HashMap accepts null values, so an absent topic_tag, page or limit does not throw as
		// it would with Map.of.
		Map<String, Object> query = new HashMap<>();
		query.put("user_id", auth.userId());
		query.put("public_key", auth.publicKey());
		query.put("workspace_id", auth.workspaceId());
		query.put("topic_tag", payload.get("topic_tag"));
		query.put("page", payload.get("page"));
		query.put("limit", payload.get("limit"));

		try {
			JsonNode data = http.get(url + StringUtils.buildQueryString(query), auth).get("data");
			return http.convertToMap(data);
		} catch (Exception e) {
			return Map.of(
					"producers", List.of(),
					"total", 0,
					"page", payload.getOrDefault("page", 1),
					"limit", payload.getOrDefault("limit", 20),
					"hasMore", false);
		}
	}

	public Map<String, Object> getBrokerConsumers(Map<String, Object> payload, RequestContext auth) {
		String url = StringUtils.parameterize(
				"/integrations/v1/broker-messages/consumers/:product_tag/:env/:broker_tag",
				":product_tag", String.valueOf(payload.get("product_tag")));
		url = StringUtils.parameterize(url, ":env", String.valueOf(payload.get("env")));
		url = StringUtils.parameterize(url, ":broker_tag", String.valueOf(payload.get("broker_tag")));

		Map<String, Object> query = new HashMap<>();
		// Same query shape as getBrokerProducers; only the path segment and the fallback's list
		// key differ.
		query.put("user_id", auth.userId());
		query.put("public_key", auth.publicKey());
		query.put("workspace_id", auth.workspaceId());
		query.put("topic_tag", payload.get("topic_tag"));
		query.put("page", payload.get("page"));
		query.put("limit", payload.get("limit"));

		try {
			JsonNode data = http.get(url + StringUtils.buildQueryString(query), auth).get("data");
			return http.convertToMap(data);
		} catch (Exception e) {
			return Map.of(
					"consumers", List.of(),
					"total", 0,
					"page", payload.getOrDefault("page", 1),
					"limit", payload.getOrDefault("limit", 20),
					"hasMore", false);
		}
	}

	public Map<String, Object> getBrokerDeadLetters(Map<String, Object> payload, RequestContext auth) {
		String url = StringUtils.parameterize(
				"/integrations/v1/broker-messages/dead-letters/:product_tag/:env/:broker_tag",
				":product_tag", String.valueOf(payload.get("product_tag")));
		url = StringUtils.parameterize(url, ":env", String.valueOf(payload.get("env")));
		url = StringUtils.parameterize(url, ":broker_tag", String.valueOf(payload.get("broker_tag")));

		// Adds consumer_tag and a date range read from snake_case keys (start_date), unlike
		// startDate in getBrokerEvents.
		Map<String, Object> query = new HashMap<>();
		query.put("user_id", auth.userId());
		query.put("public_key", auth.publicKey());
		query.put("workspace_id", auth.workspaceId());
		query.put("topic_tag", payload.get("topic_tag"));
		query.put("consumer_tag", payload.get("consumer_tag"));
		query.put("start_date", payload.get("start_date"));
		query.put("end_date", payload.get("end_date"));
		query.put("page", payload.get("page"));
		query.put("limit", payload.get("limit"));

		try {
			JsonNode data = http.get(url + StringUtils.buildQueryString(query), auth).get("data");
			return http.convertToMap(data);
		} catch (Exception e) {
			return Map.of(
					"deadLetters", List.of(),
					"total", 0,
					"page", payload.getOrDefault("page", 1),
					"limit", payload.getOrDefault("limit", 20),
					"hasMore", false);
		}
	}

	public Map<String, Object> getBrokerComprehensiveStats(Map<String, Object> payload, RequestContext auth) {
		String url = StringUtils.parameterize(
				"/integrations/v1/broker-messages/comprehensive-stats/:product_tag/:env/:broker_tag",
				":product_tag", String.valueOf(payload.get("product_tag")));
		url = StringUtils.parameterize(url, ":env", String.valueOf(payload.get("env")));
		url = StringUtils.parameterize(url, ":broker_tag", String.valueOf(payload.get("broker_tag")));

		Map<String, Object> query = Map.of(
				"user_id", auth.userId(),
				"public_key", auth.publicKey(),
				"workspace_id", auth.workspaceId());

		try {
			JsonNode data = http.get(url + StringUtils.buildQueryString(query), auth).get("data");
			return http.convertToMap(data);
		} catch (Exception e) {
			// Fallback counters are all zero.
			return Map.of(
					"total", 0,
					"pending", 0,
					"success", 0,
					"failed", 0);
		}
	}

	public Map<String, Object> getBrokerDashboard(Map<String, Object> payload, RequestContext auth) {
		String url = StringUtils.parameterize(
				"/integrations/v1/broker-messages/dashboard/:product_tag/:env/:broker_tag",
				":product_tag", String.valueOf(payload.get("product_tag")));
		url = StringUtils.parameterize(url, ":env", String.valueOf(payload.get("env")));
		url = StringUtils.parameterize(url, ":broker_tag", String.valueOf(payload.get("broker_tag")));

		Map<String, Object> query = Map.of(
				"user_id", auth.userId(),
				"public_key", auth.publicKey(),
				"workspace_id", auth.workspaceId());

		try {
			JsonNode data = http.get(url + StringUtils.buildQueryString(query), auth).get("data");
			return http.convertToMap(data);
		} catch (Exception e) {
			// The fallback nests a stats map holding only total beside three empty lists.
			return Map.of(
					"stats", Map.of("total", 0),
					"recent_messages", List.of(),
					"top_producers", List.of(),
					"top_consumers", List.of());
		}
	}

	// ========== PRODUCT PROCESSING ==========

	public <T> T processProduct(String productId, Map<String, Object> payload, RequestContext auth) {
		// The productId fills the first path segment after /integrations/v1.
		String url = StringUtils.parameterize("/integrations/v1/:product_id/process", ":product_id", productId);

		Map<String, Object> body = new HashMap<>(payload);
		// putIfAbsent lets caller-supplied identity values win, the reverse of the other methods,
		// but still fills a key mapped to null.
		body.putIfAbsent("user_id", auth.userId());
		body.putIfAbsent("workspace_id", auth.workspaceId());
		body.putIfAbsent("public_key", auth.publicKey());

		JsonNode root = http.post(url, body, auth);
		JsonNode data = root.get("data");
		// Missing or JSON-null data returns null.
		if (data == null || data.isNull()) {
			return null;
		}
		// The cast is unchecked because T is erased; the object is always a Map, so binding T to
		// another type fails with ClassCastException at the caller's assignment.
		@SuppressWarnings("unchecked")
		T typed = (T) http.convertToMap(data);
		return typed;
	}

	// ========== JOB TRACKING ==========

	/**
	 * Calls {@code POST /integrations/v1/job-executions}.
	 * Failures are swallowed (debug log only).
	 */
	public void createJobExecution(Map<String, Object> payload, RequestContext auth) {
		try {
			// Building the body inside the try means even a null payload, which the HashMap copy
			// constructor rejects, is swallowed; only user_id is added, and only if absent.
			Map<String, Object> body = new HashMap<>(payload);
			body.putIfAbsent("user_id", auth.userId());
			http.post("/integrations/v1/job-executions", body, auth);
		} catch (RuntimeException e) {
			// The exception passed after the placeholder argument makes SLF4J log its stack trace
			// as well as the message.
			LOG.debug("Job execution create tracker call failed: {}", e.toString(), e);
		}
	}

	/**
	 * Calls {@code PATCH /integrations/v1/job-executions/phase}.
	 * Failures are swallowed (debug log only).
	 */
	public void updateJobExecutionPhase(Map<String, Object> payload, RequestContext auth) {
		try {
			Map<String, Object> body = new HashMap<>(payload);
			body.putIfAbsent("user_id", auth.userId());
			// A PATCH with the same putIfAbsent body rule as createJobExecution.
			http.patch("/integrations/v1/job-executions/phase", body, auth);
		} catch (RuntimeException e) {
			LOG.debug("Job execution phase tracker patch failed: {}", e.toString(), e);
		}
	}
}
