/*
 * Runs database triggers. It keeps per-table trigger definitions registered for the session, picks
 * and orders the ones that match an event, and runs each trigger's actions under conditions,
 * timeouts, retries and optional before, after and error hooks. Each action is interpolated from
 * the trigger context and then handed to a pluggable runner if one is set. Otherwise it runs as a
 * built-in HTTP or function call, or as a reflective call on a service looked up on a held
 * instance. A separate in-memory list of map rows holds persisted triggers, and create, list,
 * fetch, update and delete convert those rows to and from typed records. Hooks, the runner and the
 * instance are volatile and copied into locals before use, so setters may run while triggers
 * execute.
 */
package app.zalravan.sdk.database.triggers;

import app.zalravan.sdk.core.concurrency.ZalravanThreadFactory;
import app.zalravan.sdk.database.types.TriggerTypes;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * Database trigger execution engine.
 *
 * <p>Holds session-scoped trigger registrations and an in-memory store of persisted triggers, and
 * executes triggers with retries, hooks, conditions and template interpolation.</p>
 */
public class TriggerProcessor implements TriggerTypes.TriggerManager {

	/**
	 * Shared Jackson mapper, used only to parse successful HTTP response bodies into generic maps,
	 * lists or scalars.
	 */
	private static final ObjectMapper JSON = new ObjectMapper();

	/**
	 * Session registrations keyed by table name, where the key "*" holds triggers for every table;
	 * unregister drops a key once its list becomes empty.
	 */
	private final Map<String, List<TriggerTypes.TriggerDefinition>> sessionTriggers = new ConcurrentHashMap<>();
	/**
	 * Persisted trigger rows as maps with keys such as tag, name, events, tables, actions,
	 * enabled, priority, database and product; copy-on-write, so readers stream a snapshot while
	 * update replaces rows by index.
	 */
	private final List<Map<String, Object>> persistedTriggers = new CopyOnWriteArrayList<>();

	/**
	 * Empty string rather than null, so string comparisons in the list filters match rows whose
	 * database key is absent, since those read as "" through getOrDefault.
	 */
	private volatile String defaultProduct = "";
	private volatile String defaultDatabase = "";
	/**
	 * The same default that setTriggerConfig restores when it is given null.
	 */
	private volatile TriggerTypes.TriggerConfig triggerConfig = new TriggerTypes.TriggerConfig(30_000L, null, false, 5);
	/**
	 * Either a Map keyed by service name or an object exposing services through fields or getters,
	 * as read by resolveService.
	 */
	private volatile Object zalravanInstance;
	/**
	 * When set, every action goes to this runner after interpolation, bypassing all built-in
	 * dispatch, including the HTTP and function types.
	 */
	private volatile TriggerActionRunner actionRunner;
	private volatile BeforeTriggerHook beforeTriggerHook;
	private volatile AfterTriggerHook afterTriggerHook;
	private volatile OnErrorHook onErrorHook;

	public void setTriggerConfig(TriggerTypes.TriggerConfig config) {
		// Null resets to the default instead of storing null, although the readers below still
		// guard against a null config.
		this.triggerConfig = config != null ? config : new TriggerTypes.TriggerConfig(30_000L, null, false, 5);
	}

	public TriggerTypes.TriggerConfig getTriggerConfig() {
		return triggerConfig;
	}

	public void setActionRunner(TriggerActionRunner runner) {
		this.actionRunner = runner;
	}

	public void setBeforeTriggerHook(BeforeTriggerHook hook) {
		this.beforeTriggerHook = hook;
	}

	public void setAfterTriggerHook(AfterTriggerHook hook) {
		this.afterTriggerHook = hook;
	}

	public void setOnErrorHook(OnErrorHook hook) {
		this.onErrorHook = hook;
	}

	public void setZalravanInstance(Object instance) {
		this.zalravanInstance = instance;
	}

	public Object getZalravanInstance() {
		return zalravanInstance;
	}

	public void setDefaultContext(String product, String database) {
		// Nulls become empty strings so that stamped rows and the list filters compare plain
		// strings.
		this.defaultProduct = product != null ? product : "";
		this.defaultDatabase = database != null ? database : "";
	}

	public void register(String table, TriggerTypes.TriggerDefinition trigger) {
		// Appends without checking names, so two triggers with the same name both run; register
		// under "*" to match every table.
		Objects.requireNonNull(table, "table");
		Objects.requireNonNull(trigger, "trigger");
		sessionTriggers.computeIfAbsent(table, k -> new ArrayList<>()).add(trigger);
	}

	public void registerAll(List<TableTrigger> rows) {
		// Delegates row by row, so a null table or definition throws partway and leaves the
		// earlier rows registered.
		for (TableTrigger row : rows) {
			register(row.table(), row.definition());
		}
	}

	public boolean unregister(String table, String triggerName) {
		// Removes every trigger with that name on the table, matched with Objects.equals so a null
		// name matches null names; returns false when the table is unknown or nothing matched.
		List<TriggerTypes.TriggerDefinition> list = sessionTriggers.get(table);
		if (list == null) {
			return false;
		}
		boolean removed = list.removeIf(t -> Objects.equals(t.name(), triggerName));
		// Dropping the empty list keeps the map free of keys that hold no triggers.
		if (list.isEmpty()) {
			sessionTriggers.remove(table);
		}
		return removed;
	}

	public List<TriggerTypes.TriggerDefinition> getTriggersForEvent(
			String table, TriggerTypes.TriggerEvent event) {
		// Merges table triggers first and wildcard triggers second, keeps those whose enabled is
		// not explicitly FALSE (null counts as enabled) and whose events include the event, then
		// sorts ascending by priority with null read as 100. The stable sort keeps merge order on
		// ties: A on orders at 50, B on * with null, C on orders at 100 gives A, C, B.
		List<TriggerTypes.TriggerDefinition> merged = new ArrayList<>();
		merged.addAll(sessionTriggers.getOrDefault(table, List.of()));
		merged.addAll(sessionTriggers.getOrDefault("*", List.of()));
		final int defaultPri = 100;
		return merged.stream()
				.filter(t -> !Boolean.FALSE.equals(t.enabled()))
				.filter(t -> t.events().contains(event))
				.sorted(Comparator.comparingInt(t ->
						Optional.ofNullable(t.priority()).orElse(defaultPri)))
				.toList();
	}

	public List<TriggerTypes.TriggerResult> executeTriggers(
			TriggerTypes.TriggerEvent event, TriggerTypes.TriggerContext context) {
		// Triggers run one at a time in priority order, and the returned list has one entry per
		// matching trigger, including skipped ones.
		List<TriggerTypes.TriggerDefinition> triggers = getTriggersForEvent(context.table(), event);
		List<TriggerTypes.TriggerResult> results = new ArrayList<>();

		for (TriggerTypes.TriggerDefinition trigger : triggers) {
			// Copying the hook into a local keeps a concurrent setter from swapping it between the
			// null check and the call.
			BeforeTriggerHook before = beforeTriggerHook;
			if (before != null) {
				boolean shouldExecute;
				// Any exception from the hook aborts the whole run: runtime exceptions are
				// rethrown and checked ones wrapped, so results gathered for earlier triggers are
				// not returned.
				try {
					shouldExecute = before.run(context, trigger);
				} catch (RuntimeException re) {
					throw re;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				if (!shouldExecute) {
					// A vetoed trigger is reported as successful and skipped, with no actions and
					// zero duration, and the after hook is not called for it.
					results.add(new TriggerTypes.TriggerResult(
							trigger.name(),
							event,
							true,
							List.of(),
							0L,
							true,
							"Skipped by beforeTrigger hook"));
					continue;
				}
			}
			// The result records context.event() rather than the event argument, so the two should
			// agree.
			TriggerTypes.TriggerResult result = executeTrigger(trigger, context);
			results.add(result);
			AfterTriggerHook after = afterTriggerHook;
			if (after != null) {
				// Exceptions from the after hook propagate and stop the remaining triggers.
				after.run(result, context);
			}
		}
		return results;
	}

	public TriggerTypes.TriggerResult executeTrigger(
			TriggerTypes.TriggerDefinition trigger, TriggerTypes.TriggerContext context) {
		long start = System.currentTimeMillis();
		// A trigger-level condition that fails yields a successful, skipped result before any
		// action runs; a null condition always proceeds.
		if (trigger.condition() != null && !evaluateCondition(trigger.condition(), context)) {
			return new TriggerTypes.TriggerResult(
					trigger.name(),
					context.event(),
					true,
					List.of(),
					System.currentTimeMillis() - start,
					true,
					"Condition not met");
		}

		List<TriggerTypes.TriggerActionResult> actionResults = new ArrayList<>();
		// Parallel mode is on only when a config exists and its parallelExecution is explicitly
		// true.
		boolean parallel = Boolean.TRUE.equals(
				triggerConfig != null && triggerConfig.parallelExecution() != null
						&& triggerConfig.parallelExecution());

		if (parallel) {
			// Each raw action is submitted to the common fork-join pool through supplyAsync. In
			// this branch per-action conditions and continueOnError are not consulted, so every
			// action runs.
			List<CompletableFuture<TriggerTypes.TriggerActionResult>> futures = new ArrayList<>();
			for (Map<String, Object> action : trigger.actions()) {
				futures.add(CompletableFuture.supplyAsync(() -> runActionWithRetries(action, context, trigger)));
			}
			boolean overall = true;
			// Joining in submission order keeps result index i aligned with trigger.actions()
			// index i; any failed action makes the overall result false.
			for (int i = 0; i < futures.size(); i++) {
				CompletableFuture<TriggerTypes.TriggerActionResult> f = futures.get(i);
				try {
					TriggerTypes.TriggerActionResult ar = f.join();
					actionResults.add(ar);
					if (!ar.success()) {
						overall = false;
					}
				} catch (RuntimeException e) {
					// join wraps failures in a CompletionException, so the cause's message is
					// reported; the name comes from the action at the same index.
					String actionName = actionName(normalizeActionMap(trigger.actions().get(i)));
					String msg = e.getCause() != null && e.getCause().getMessage() != null
							? e.getCause().getMessage()
							: "Unknown error";
					actionResults.add(new TriggerTypes.TriggerActionResult(
							actionName,
							false,
							null,
							msg,
							0L,
							0));
					overall = false;
				}
			}
			return new TriggerTypes.TriggerResult(
					trigger.name(),
					context.event(),
					overall,
					actionResults,
					System.currentTimeMillis() - start,
					false,
					null);
		}

		// Sequential mode: actions run in list order and stop at the first failure unless that
		// action opts to continue.
		boolean overallSuccess = true;
		for (Map<String, Object> raw : trigger.actions()) {
			// The normalized copy is used for the condition and the name, while the raw map goes
			// to runActionWithRetries, which normalizes it again.
			Map<String, Object> action = normalizeActionMap(raw);
			// A map-valued action condition gates the action; when it fails, the action is
			// recorded as a skipped success that does not change the overall result.
			if (action.get("condition") instanceof Map<?, ?> cm
					&& !evaluateCondition(cast(cm), context)) {
				actionResults.add(skippedActionResult(action));
				continue;
			}
			TriggerTypes.TriggerActionResult ar = runActionWithRetries(raw, context, trigger);
			actionResults.add(ar);
			if (ar.success()) {
				continue;
			}
			overallSuccess = false;
			// Only a Boolean true continues. Example: a succeeds, b fails with continueOnError
			// true, c fails without it; the results are a, b, c, overall false, and d never runs.
			if (!Boolean.TRUE.equals(actionContinueOnError(action))) {
				break;
			}
		}

		return new TriggerTypes.TriggerResult(
				trigger.name(),
				context.event(),
				overallSuccess,
				actionResults,
				System.currentTimeMillis() - start,
				false,
				null);
	}

	public boolean evaluateCondition(Map<String, Object> condition, TriggerTypes.TriggerContext context) {
		// A null or empty condition passes. Otherwise the keys are tested in a fixed order
		// (custom, $and, $or, $not, then a field-and-operator clause); the first one present
		// decides and any other keys are ignored. An unrecognized shape passes.
		if (condition == null || condition.isEmpty()) {
			return true;
		}
		// A non-null custom condition passes outright, since nothing in this class evaluates it.
		if (condition.containsKey("custom") && condition.get("custom") != null) {
			return true;
		}
		if (condition.containsKey("$and")) {
			// An unchecked cast, so a non-list $and value throws ClassCastException; a null value
			// passes.
			List<Object> and = (List<Object>) condition.get("$and");
			if (and == null) {
				return true;
			}
			// Every map element must pass: clauses go to evaluateClause and nested trees recurse.
			// Non-map elements are skipped, so an empty list passes.
			for (Object c : and) {
				if (c instanceof Map<?, ?> m) {
					Map<String, Object> cm = cast(m);
					if (isConditionClause(cm)) {
						if (!evaluateClause(cm, context)) {
							return false;
						}
						continue;
					}
					if (!evaluateCondition(cm, context)) {
						return false;
					}
				}
			}
			return true;
		}
		if (condition.containsKey("$or")) {
			List<Object> or = (List<Object>) condition.get("$or");
			if (or == null) {
				return true;
			}
			// The first passing map element returns true; an empty list, or one with no map
			// elements, fails, while a null $or passes.
			for (Object c : or) {
				if (c instanceof Map<?, ?> m) {
					Map<String, Object> cm = cast(m);
					boolean ok = isConditionClause(cm)
							? evaluateClause(cm, context)
							: evaluateCondition(cm, context);
					if (ok) {
						return true;
					}
				}
			}
			return false;
		}
		if (condition.containsKey("$not")) {
			Object n = condition.get("$not");
			// Negates a single map; a $not holding anything else, including null, passes.
			if (n instanceof Map<?, ?> m) {
				Map<String, Object> nm = cast(m);
				return isConditionClause(nm) ? !evaluateClause(nm, context) : !evaluateCondition(nm, context);
			}
			return true;
		}
		// A bare clause at the top level of the tree.
		if (condition.containsKey("field") && condition.containsKey("operator")) {
			return evaluateClause(condition, context);
		}
		return true;
	}

	public Object executeActionByType(String actionTypeWire, Map<String, Object> action, TriggerTypes.TriggerContext context)
			throws Exception {
		TriggerActionRunner runner = actionRunner;
		// Interpolation runs before the runner check, so custom runners also receive resolved
		// templates.
		Map<String, Object> resolved = applyTemplateInterpolation(action, context);
		if (runner != null) {
			return runner.run(actionTypeWire, resolved, context);
		}

		// A null type becomes "" so that the blank check rejects it with IllegalArgumentException.
		String type = actionTypeWire != null ? actionTypeWire : "";
		if (type.isBlank()) {
			throw new IllegalArgumentException("Unknown action type: " + type);
		}

		// These two types need no Zalravan instance.
		if ("custom.http".equals(type)) {
			return executeCustomHttp(resolved);
		}
		if ("custom.function".equals(type)) {
			return executeCustomFunction(resolved, context);
		}

		// Without an instance, known type families raise IllegalStateException naming the missing
		// service, and anything else raises IllegalArgumentException. The prefix checks are
		// broader than the switch below: "database.foo" reports the missing service here, but
		// reports an unknown type once an instance is set.
		Object instance = zalravanInstance;
		if (instance == null) {
			if (type.startsWith("database.")) {
				throw new IllegalStateException("Zalravan instance with databases not available");
			}
			if (type.startsWith("storage.")) {
				throw new IllegalStateException("Zalravan instance with storage not available");
			}
			if (type.startsWith("notification.")) {
				throw new IllegalStateException("Zalravan instance with notifications not available");
			}
			if (type.startsWith("broker.")) {
				throw new IllegalStateException("Zalravan instance with brokers not available");
			}
			if (type.startsWith("cache.")) {
				throw new IllegalStateException("Zalravan instance with cache not available");
			}
			if (type.startsWith("feature.")) {
				throw new IllegalStateException("Zalravan instance with features not available");
			}
			if (type.startsWith("action.")) {
				throw new IllegalStateException("Zalravan instance with apps not available");
			}
			if (type.startsWith("agent.")) {
				throw new IllegalStateException("Zalravan instance with agents not available");
			}
			if (type.equals("quota.run")) {
				throw new IllegalStateException("Zalravan instance with quotas not available");
			}
			if (type.equals("fallback.run")) {
				throw new IllegalStateException("Zalravan instance with fallbacks not available");
			}
			if (type.equals("healthcheck.run")) {
				throw new IllegalStateException("Zalravan instance with healthchecks not available");
			}
			if (type.equals("log.create")) {
				throw new IllegalStateException("Zalravan instance with logs not available");
			}
			if (type.equals("session.revoke")) {
				throw new IllegalStateException("Zalravan instance with sessions not available");
			}
			if (type.startsWith("vector.")) {
				throw new IllegalStateException("Zalravan instance with vectors not available");
			}
			throw new IllegalArgumentException("Unknown action type: " + type);
		}

		return executeWithZalravanInstance(type, resolved, context);
	}

	@SuppressWarnings("unchecked")
	private Object executeWithZalravanInstance(
			String type, Map<String, Object> action, TriggerTypes.TriggerContext context) throws Exception {
		switch (type) {
			case "database.insert" -> {
				// Map.of throws NullPointerException on a null value, so every value read with get
				// in the cases that use Map.of must be present in the action. getOrDefault plus String.valueOf
				// keeps the name keys non-null. scoped adds the trigger's product, database and env.
				return invokeServiceMethod("databases", "insert",
						scoped(context, Map.of(
								"table", String.valueOf(action.getOrDefault("table", "")),
								"data", action.get("data"))),
						"Zalravan instance with databases not available");
			}
			case "database.update" -> {
				return invokeServiceMethod("databases", "update",
						scoped(context, Map.of(
								"table", String.valueOf(action.getOrDefault("table", "")),
								"data", action.get("data"),
								"where", action.get("where"))),
						"Zalravan instance with databases not available");
			}
			case "database.delete" -> {
				return invokeServiceMethod("databases", "delete",
						scoped(context, Map.of(
								"table", String.valueOf(action.getOrDefault("table", "")),
								"where", action.get("where"))),
						"Zalravan instance with databases not available");
			}
			case "database.query" -> {
				// where may be absent, for a query over the whole table.
				Map<String, Object> queryOptions = new LinkedHashMap<>();
				queryOptions.put("table", String.valueOf(action.getOrDefault("table", "")));
				queryOptions.put("where", action.get("where"));
				// The service may expose either query or find.
				return invokeServiceMethod("databases", List.of("query", "find"),
						scoped(context, queryOptions),
						"Zalravan instance with databases not available");
			}
			case "storage.upload" -> {
				// Storage, cache, feature and other payloads outside the database cases are not
				// passed through scoped, so they carry no product, database or env.
				return invokeServiceMethod("storage", "upload",
						Map.of(
								"storage", String.valueOf(action.getOrDefault("storage", "")),
								"path", action.get("path"),
								"data", action.get("data"),
								"mimeType", action.get("mimeType")),
						"Zalravan instance with storage not available");
			}
			case "storage.delete" -> {
				return invokeServiceMethod("storage", "delete",
						Map.of(
								"storage", String.valueOf(action.getOrDefault("storage", "")),
								"path", action.get("path")),
						"Zalravan instance with storage not available");
			}
			case "storage.copy" -> {
				// The destination path is read from the action's path key.
				return invokeServiceMethod("storage", "copy",
						Map.of(
								"storage", String.valueOf(action.getOrDefault("storage", "")),
								"sourcePath", action.get("sourcePath"),
								"destinationPath", action.get("path")),
						"Zalravan instance with storage not available");
			}
			case "notification.email", "notification.sms", "notification.push", "notification.callback" -> {
				// The four notification types share one send call, and the type itself is not in
				// the payload; a non-list recipients value is wrapped as a one-element list.
				Object rec = action.get("recipients");
				List<?> recipients = rec instanceof List<?> l ? l : List.of(rec);
				Map<String, Object> notificationInput = new LinkedHashMap<>();
				notificationInput.put("notification", String.valueOf(action.getOrDefault("notification", "")));
				notificationInput.put("recipients", recipients);
				notificationInput.put("template", action.get("template"));
				notificationInput.put("body", action.get("body"));
				notificationInput.put("subject", action.get("subject"));
				notificationInput.put("data", action.get("data"));
				return invokeServiceMethod("notifications", "send", notificationInput,
						"Zalravan instance with notifications not available");
			}
			case "broker.publish" -> {
				// headers and idempotencyKey are optional and may be passed as null.
				Map<String, Object> publishInput = new LinkedHashMap<>();
				publishInput.put("event", String.valueOf(action.getOrDefault("event", "")));
				publishInput.put("message", action.get("message"));
				publishInput.put("headers", action.get("headers"));
				publishInput.put("idempotencyKey", action.get("idempotencyKey"));
				return invokeServiceMethod("brokers", "publish", publishInput,
						"Zalravan instance with brokers not available");
			}
			case "cache.set" -> {
				// ttl is optional and may be passed as null.
				Map<String, Object> cacheInput = new LinkedHashMap<>();
				cacheInput.put("cache", String.valueOf(action.getOrDefault("cache", "")));
				cacheInput.put("key", String.valueOf(action.getOrDefault("key", "")));
				cacheInput.put("value", action.get("value"));
				cacheInput.put("ttl", action.get("ttl"));
				return invokeServiceMethod("cache", "set", cacheInput,
						"Zalravan instance with cache not available");
			}
			case "cache.invalidate" -> {
				// pattern is preferred, and key is used when pattern is null.
				return invokeServiceMethod("cache", "invalidate",
						Map.of(
								"cache", String.valueOf(action.getOrDefault("cache", "")),
								"pattern", action.get("pattern") != null ? action.get("pattern") : action.get("key")),
						"Zalravan instance with cache not available");
			}
			case "cache.delete" -> {
				return invokeServiceMethod("cache", "delete",
						Map.of(
								"cache", String.valueOf(action.getOrDefault("cache", "")),
								"key", String.valueOf(action.getOrDefault("key", ""))),
						"Zalravan instance with cache not available");
			}
			case "feature.execute" -> {
				return invokeServiceMethod("features", "execute",
						Map.of(
								"feature", String.valueOf(action.getOrDefault("feature", "")),
								"input", action.get("input")),
						"Zalravan instance with features not available");
			}
			case "feature.dispatch" -> {
				return invokeServiceMethod("features", "dispatch",
						Map.of(
								"feature", String.valueOf(action.getOrDefault("feature", "")),
								"input", action.get("input")),
						"Zalravan instance with features not available");
			}
			case "action.execute" -> {
				return invokeServiceMethod("apps", List.of("run", "execute"),
						Map.of(
								"app", String.valueOf(action.getOrDefault("app", "")),
								"action", String.valueOf(action.getOrDefault("action", "")),
								"input", action.get("input")),
						"Zalravan instance with apps not available");
			}
			case "agent.run" -> {
				return invokeServiceMethod("agents", List.of("run", "execute"),
						Map.of(
								"agent", String.valueOf(action.getOrDefault("agent", "")),
								"prompt", action.get("prompt"),
								"input", action.get("input")),
						"Zalravan instance with agents not available");
			}
			case "quota.run" -> {
				return invokeServiceMethod("quotas", "run",
						Map.of(
								"tag", String.valueOf(action.getOrDefault("tag", "")),
								"input", action.get("input")),
						"Zalravan instance with quotas not available");
			}
			case "fallback.run" -> {
				return invokeServiceMethod("fallbacks", "run",
						Map.of(
								"tag", String.valueOf(action.getOrDefault("tag", "")),
								"input", action.get("input")),
						"Zalravan instance with fallbacks not available");
			}
			case "healthcheck.run" -> {
				return invokeServiceMethod("healthchecks", "run",
						Map.of(
								"tag", String.valueOf(action.getOrDefault("tag", "")),
								"input", action.get("input")),
						"Zalravan instance with healthchecks not available");
			}
			case "log.create" -> {
				// level defaults to "info", and metadata tags the entry with a trigger marker, the
				// table, the event's wire name and the operation, all of which Map.of needs to be
				// non-null.
				return invokeServiceMethod("logs", "create",
						Map.of(
								"level", String.valueOf(action.getOrDefault("level", "info")),
								"message", action.get("message"),
								"data", action.get("data"),
								"metadata", Map.of(
										"trigger", true,
										"table", context.table(),
										"event", context.event().wire(),
										"operation", context.operation())),
						"Zalravan instance with logs not available");
			}
			case "session.revoke" -> {
				// User and session ids are read from the context record by configurable field
				// names; userIdField "ownerId" reads record.ownerId, and the defaults read
				// record.userId and record.sessionId.
				String userIdField = String.valueOf(action.getOrDefault("userIdField", "userId"));
				String sessionIdField = String.valueOf(action.getOrDefault("sessionIdField", "sessionId"));
				Map<String, Object> root = TriggerInterpolation.pathRoot(context);
				return invokeServiceMethod("sessions", "revoke",
						Map.of(
								"session", String.valueOf(action.getOrDefault("session", "")),
								"userId", TriggerInterpolation.getNestedFromMap(root, "record." + userIdField),
								"sessionId", TriggerInterpolation.getNestedFromMap(root, "record." + sessionIdField)),
						"Zalravan instance with sessions not available");
			}
			case "vector.upsert" -> {
				return invokeServiceMethod("vectors", List.of("upsert", "insert"),
						Map.of(
								"vector", String.valueOf(action.getOrDefault("vector", "")),
								"namespace", action.get("namespace"),
								"id", action.get("id"),
								"values", action.get("values"),
								"metadata", action.get("metadata")),
						"Zalravan instance with vectors not available");
			}
			case "vector.delete" -> {
				return invokeServiceMethod("vectors", List.of("delete", "remove"),
						Map.of(
								"vector", String.valueOf(action.getOrDefault("vector", "")),
								"namespace", action.get("namespace"),
								"id", action.get("id")),
						"Zalravan instance with vectors not available");
			}
			case "custom.http" -> {
				// Reached only with an instance set, and behaves the same as the direct dispatch
				// above.
				return executeCustomHttp(action);
			}
			case "custom.function" -> {
				return executeCustomFunction(action, context);
			}
			default -> throw new IllegalArgumentException("Unknown action type: " + type);
		}
	}

	@SuppressWarnings("unchecked")
	private static Object executeCustomFunction(Map<String, Object> action, TriggerTypes.TriggerContext context) {
		// The handler must be a java.util.function.Function applied to the context. The cast is
		// unchecked, so a function expecting another input type fails inside apply; any other
		// handler value raises IllegalStateException.
		Object handler = action.get("handler");
		if (handler instanceof Function<?, ?> fn) {
			Function<TriggerTypes.TriggerContext, Object> typed = (Function<TriggerTypes.TriggerContext, Object>) fn;
			return typed.apply(context);
		}
		throw new IllegalStateException("Custom function action requires custom action runner");
	}

	private static Object executeCustomHttp(Map<String, Object> action) throws Exception {
		// Sends one synchronous request with a client built per call, so the only time limit is
		// the Future wait in runActionWithRetries.
		String rawUrl = String.valueOf(action.getOrDefault("url", ""));
		if (rawUrl.isBlank()) {
			throw new IllegalArgumentException("HTTP action requires url");
		}
		// The method defaults to GET and is upper-cased, so "post" becomes POST.
		String method = String.valueOf(action.getOrDefault("method", "GET")).toUpperCase(Locale.ROOT);
		URI uri = appendQueryParams(rawUrl, action.get("query"));
		HttpRequest.Builder builder = HttpRequest.newBuilder(uri);
		Map<String, Object> headers = action.get("headers") instanceof Map<?, ?> hm ? cast(hm) : Map.of();
		// Content-Type is set before the custom headers; builder.header adds values rather than
		// replacing, so a custom Content-Type is sent as an extra value.
		builder.header("Content-Type", "application/json");
		for (Map.Entry<String, Object> e : headers.entrySet()) {
			builder.header(e.getKey(), String.valueOf(e.getValue()));
		}
		if (!"GET".equals(method)) {
			// Non-GET requests send the body's String.valueOf text, or "{}" when the body is
			// absent.
			String body = action.get("body") != null ? String.valueOf(action.get("body")) : "{}";
			builder.method(method, HttpRequest.BodyPublishers.ofString(body));
		} else {
			builder.GET();
		}
		HttpResponse<String> response = HttpClient.newHttpClient()
				.send(builder.build(), HttpResponse.BodyHandlers.ofString());
		// A 2xx response returns the parsed JSON, or null for a blank body; any other status
		// raises IllegalStateException with the status code in the message, which retryOn
		// fragments can match.
		if (response.statusCode() >= 200 && response.statusCode() < 300) {
			String responseBody = response.body();
			return responseBody == null || responseBody.isBlank() ? null : JSON.readValue(responseBody, Object.class);
		}
		throw new IllegalStateException("HTTP " + response.statusCode() + ": request failed");
	}

	private static URI appendQueryParams(String rawUrl, Object queryRaw) {
		// A non-empty query map is URL-encoded pair by pair (spaces become +, null values become
		// "null") and appended after ? or, if the URL already has one, after &. Example: a URL
		// ending "?a=1" with {b: "c d"} ends "?a=1&b=c+d". An empty or non-map query leaves the
		// URL unchanged.
		if (queryRaw instanceof Map<?, ?> qm && !qm.isEmpty()) {
			StringBuilder query = new StringBuilder();
			for (Map.Entry<?, ?> e : qm.entrySet()) {
				if (query.length() > 0) {
					query.append("&");
				}
				query.append(URLEncoder.encode(String.valueOf(e.getKey()), StandardCharsets.UTF_8));
				query.append("=");
				query.append(URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8));
			}
			String sep = rawUrl.contains("?") ? "&" : "?";
			return URI.create(rawUrl + sep + query);
		}
		return URI.create(rawUrl);
	}

	/**
	 * The options with the trigger's product, database and env, as
	 * DatabaseService.installDatabaseTriggerActionRunner gives them.
	 */
	private static Map<String, Object> scoped(TriggerTypes.TriggerContext context, Map<String, Object> options) {
		// The copy leaves the caller's map untouched and allows the null values that follow; the
		// context's values overwrite any same-named keys in options.
		Map<String, Object> out = new LinkedHashMap<>(options);
		out.put("product", context.product());
		out.put("database", context.database());
		out.put("env", context.env());
		return out;
	}

	private Object invokeServiceMethod(
			String serviceName,
			String methodName,
			Map<String, Object> payload,
			String missingError) throws Exception {
		// Single-name form of the lookup below.
		return invokeServiceMethod(serviceName, List.of(methodName), payload, missingError);
	}

	private Object invokeServiceMethod(
			String serviceName,
			List<String> methodNames,
			Map<String, Object> payload,
			String missingError) throws Exception {
		// A missing service and a missing method both raise IllegalStateException with the same
		// caller-supplied message.
		Object service = resolveService(serviceName);
		if (service == null) {
			throw new IllegalStateException(missingError);
		}
		Method target = null;
		// Scans public methods, inherited ones included. The first match taking one Map or one
		// Object parameter ends the search, while a zero-argument match is only kept as a fallback
		// and can be replaced by a later one. getMethods has no fixed order, so among several
		// one-argument matches the winner is not fixed.
		for (Method m : service.getClass().getMethods()) {
			if (methodNames.contains(m.getName())) {
				if (m.getParameterCount() == 1 && Map.class.isAssignableFrom(m.getParameterTypes()[0])) {
					target = m;
					break;
				}
				if (m.getParameterCount() == 1 && Object.class.equals(m.getParameterTypes()[0])) {
					target = m;
					break;
				}
				if (m.getParameterCount() == 0) {
					target = m;
				}
			}
		}
		if (target == null) {
			throw new IllegalStateException(missingError);
		}
		try {
			// A zero-argument target is invoked without the payload.
			return target.getParameterCount() == 0 ? target.invoke(service) : target.invoke(service, payload);
		} catch (InvocationTargetException ite) {
			// Unwrapping lets callers, including retryOn message matching, see the service's own
			// exception and message rather than the reflection wrapper.
			if (ite.getCause() instanceof Exception cause) {
				throw cause;
			}
			if (ite.getCause() instanceof Error err) {
				throw err;
			}
			throw ite;
		}
	}

	/** Looks up a service on the instance by map key, then declared field, then getter. */
	private Object resolveService(String serviceName) {
		// A Map instance is only looked up by key, with no field or getter fallback.
		Object instance = zalravanInstance;
		if (instance == null) {
			return null;
		}
		if (instance instanceof Map<?, ?> map) {
			return map.get(serviceName);
		}
		try {
			// getDeclaredField sees only the instance's own class, not its superclasses, and
			// setAccessible allows private fields.
			Field f = instance.getClass().getDeclaredField(serviceName);
			f.setAccessible(true);
			return f.get(instance);
		} catch (Exception e) {
			// If the field lookup fails, getters are tried: "databases" tries getDatabases() and
			// then databases(); if every step fails the result is null.
			String suffix = serviceName.substring(0, 1).toUpperCase(Locale.ROOT) + serviceName.substring(1);
			for (String getter : List.of("get" + suffix, serviceName)) {
				try {
					Method m = instance.getClass().getMethod(getter);
					return m.invoke(instance);
				} catch (Exception ignored) {
					/* continue */
				}
			}
		}
		return null;
	}

	private static Map<String, Object> applyTemplateInterpolation(
			Map<String, Object> action, TriggerTypes.TriggerContext context) {
		// Works on a copy, so the caller's action map is never changed; only the listed keys that
		// are present are replaced by their interpolated values, and absent keys stay absent.
		LinkedHashMap<String, Object> resolved = new LinkedHashMap<>(action);
		for (String key : List.of(
				"data",
				"where",
				"body",
				"path",
				"sourcePath",
				"payload",
				"headers",
				"params",
				"recipients",
				"template",
				"subject",
				"message",
				"idempotencyKey",
				"key",
				"value",
				"pattern",
				"input",
				"prompt",
				"id",
				"metadata",
				"url",
				"query")) {
			if (resolved.containsKey(key)) {
				resolved.put(key, TriggerInterpolation.interpolate(resolved.get(key), context));
			}
		}
		Object cfg = resolved.get("config");
		// A nested config map gets its own interpolated copy, covering a shorter list of keys.
		if (cfg instanceof Map<?, ?> cm) {
			LinkedHashMap<String, Object> nested = new LinkedHashMap<>(cast(cm));
			for (String key : List.of("data", "where", "body", "path", "payload")) {
				if (nested.containsKey(key)) {
					nested.put(key, TriggerInterpolation.interpolate(nested.get(key), context));
				}
			}
			resolved.put("config", nested);
		}
		return resolved;
	}

	/** Stores a copy of a raw persisted trigger row. */
	@SuppressWarnings("unchecked")
	public void create(Map<String, Object> trigger) {
		// Stores a shallow copy with no check for duplicate tags, so get and fetch return the
		// first row with a given tag.
		persistedTriggers.add(new LinkedHashMap<>(trigger));
	}

	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> list(String databaseTag) {
		// Rows are compared by the string form of their database, so a row with no database key
		// matches "".
		return persistedTriggers.stream()
				.filter(t -> Objects.equals(databaseTag, String.valueOf(t.getOrDefault("database", ""))))
				.toList();
	}

	public Map<String, Object> get(String tag) {
		// Returns the stored map itself, so changes made through it affect the stored row.
		return persistedTriggers.stream()
				.filter(t -> Objects.equals(tag, String.valueOf(t.getOrDefault("tag", ""))))
				.findFirst()
				.orElse(null);
	}

	@Override
	@SuppressWarnings("unchecked")
	public TriggerTypes.PersistedTrigger create(TriggerTypes.CreateTriggerInput input) throws Exception {
		// Rejects a null input, stamps defaults and the current product and database, appends
		// without a duplicate-tag check, and returns the typed view of the stored row.
		Objects.requireNonNull(input, "input");
		Map<String, Object> m = createInputToMap(input);
		persistedTriggers.add(m);
		return mapToPersisted(m);
	}

	@Override
	public List<TriggerTypes.PersistedTrigger> list(TriggerTypes.ListTriggersOptions options) throws Exception {
		// Only rows from the current default database are considered, and a null options value
		// returns all of them.
		String db = defaultDatabase;
		List<Map<String, Object>> src = persistedTriggers.stream()
				.filter(t -> Objects.equals(db, String.valueOf(t.getOrDefault("database", ""))))
				.toList();
		List<TriggerTypes.PersistedTrigger> out = new ArrayList<>();
		for (Map<String, Object> m : src) {
			if (options == null) {
				out.add(mapToPersisted(m));
				continue;
			}
			// Each filter is applied only when set. Example: table "orders", event "INSERT",
			// enabled true keeps a row with tables ["orders"], events ["insert"] and enabled
			// "true", since events match ignoring case and enabled is coerced from its string
			// form.
			if (options.table() != null) {
				// An unchecked cast, so list elements are assumed to be strings.
				List<String> tables = (List<String>) m.get("tables");
				if (tables == null || !tables.contains(options.table())) {
					continue;
				}
			}
			if (options.event() != null) {
				List<String> events = (List<String>) m.get("events");
				if (events == null || events.stream().noneMatch(e -> e.equalsIgnoreCase(options.event()))) {
					continue;
				}
			}
			if (options.enabled() != null) {
				Object en = m.get("enabled");
				if (!Objects.equals(options.enabled(), en instanceof Boolean b ? b : Boolean.parseBoolean(String.valueOf(en)))) {
					continue;
				}
			}
			out.add(mapToPersisted(m));
		}
		return out;
	}

	@Override
	@SuppressWarnings("unchecked")
	public TriggerTypes.PersistedTrigger fetch(String tag) throws Exception {
		// Converts the first row with the tag, or returns null when none matches.
		return persistedTriggers.stream()
				.filter(t -> Objects.equals(tag, String.valueOf(t.getOrDefault("tag", ""))))
				.findFirst()
				.map(this::mapToPersisted)
				.orElse(null);
	}

	@Override
	@SuppressWarnings("unchecked")
	public TriggerTypes.PersistedTrigger update(String tag, TriggerTypes.UpdateTriggerInput input) throws Exception {
		// Replaces the first row with the tag by an updated copy in which only the non-null input
		// fields overwrite old values, so fields cannot be cleared to null. Returns null when no
		// tag matches; timestamps are left as they were.
		for (int i = 0; i < persistedTriggers.size(); i++) {
			Map<String, Object> m = persistedTriggers.get(i);
			if (!Objects.equals(tag, String.valueOf(m.getOrDefault("tag", "")))) {
				continue;
			}
			LinkedHashMap<String, Object> next = new LinkedHashMap<>(m);
			if (input.name() != null) {
				next.put("name", input.name());
			}
			if (input.description() != null) {
				next.put("description", input.description());
			}
			if (input.events() != null) {
				next.put("events", input.events());
			}
			if (input.tables() != null) {
				next.put("tables", input.tables());
			}
			if (input.condition() != null) {
				next.put("condition", input.condition());
			}
			if (input.actions() != null) {
				next.put("actions", serializeActions(input.actions()));
			}
			if (input.enabled() != null) {
				next.put("enabled", input.enabled());
			}
			if (input.priority() != null) {
				next.put("priority", input.priority());
			}
			persistedTriggers.set(i, next);
			return mapToPersisted(next);
		}
		return null;
	}

	@Override
	public boolean delete(String tag) throws Exception {
		// Removes every row with the tag and returns true if any was removed.
		return persistedTriggers.removeIf(t -> Objects.equals(tag, String.valueOf(t.getOrDefault("tag", ""))));
	}

	@FunctionalInterface
	public interface TriggerActionRunner {
		Object run(String actionType, Map<String, Object> action, TriggerTypes.TriggerContext context) throws Exception;
	}

	@FunctionalInterface
	public interface BeforeTriggerHook {
		boolean run(TriggerTypes.TriggerContext context, TriggerTypes.TriggerDefinition trigger) throws Exception;
	}

	@FunctionalInterface
	public interface AfterTriggerHook {
		void run(TriggerTypes.TriggerResult result, TriggerTypes.TriggerContext context);
	}

	@FunctionalInterface
	public interface OnErrorHook {
		void run(Exception error, TriggerTypes.TriggerContext context, TriggerTypes.TriggerDefinition trigger);
	}

	/**
	 * One registration row consumed by registerAll.
	 */
	public record TableTrigger(String table, TriggerTypes.TriggerDefinition definition) {
	}

	private TriggerTypes.TriggerActionResult skippedActionResult(Map<String, Object> action) {
		// A skipped action counts as a success with zero duration and zero retries, and its result
		// map carries the skip flag and reason.
		String name = actionName(action);
		Map<String, Object> res = new LinkedHashMap<>();
		res.put("skipped", true);
		res.put("reason", "Condition not met");
		return new TriggerTypes.TriggerActionResult(name, true, res, null, 0L, 0);
	}

	private TriggerTypes.TriggerActionResult runActionWithRetries(
			Map<String, Object> raw,
			TriggerTypes.TriggerContext context,
			TriggerTypes.TriggerDefinition trigger) {
		// Each attempt runs on a fresh single-thread daemon executor and is waited on for
		// timeoutMs; the executor is shut down in finally, which interrupts a task still running.
		// The duration spans every attempt and sleep, and the retry count is attempts minus one.
		Map<String, Object> action = normalizeActionMap(raw);
		String actionLabel = actionName(action);
		long start = System.currentTimeMillis();
		TriggerTypes.TriggerRetry retry = mergeRetry(action);
		long timeoutMs = mergeTimeoutMs(action);
		// With no retry settings, or maxAttempts zero or below, the action gets one attempt.
		int maxAttempts = retry != null && retry.maxAttempts() > 0 ? retry.maxAttempts() : 1;
		int attempts = 0;
		Exception lastError = null;
		while (attempts < maxAttempts) {
			attempts++;
			String typeWire = String.valueOf(action.getOrDefault("type", ""));
			ExecutorService es = Executors.newSingleThreadExecutor(ZalravanThreadFactory.daemon("zalravan-trigger-action"));
			try {
				Future<Object> fut = es.submit(() -> executeActionByType(typeWire, action, context));
				// Failures inside the action arrive wrapped in ExecutionException, whose message
				// is the cause's toString, with the class name before the text; a timeout raises a
				// TimeoutException with a null message.
				Object result = fut.get(timeoutMs, TimeUnit.MILLISECONDS);
				return new TriggerTypes.TriggerActionResult(
						actionLabel,
						true,
						result,
						null,
						System.currentTimeMillis() - start,
						attempts - 1);
			} catch (Exception e) {
				lastError = e;
				// Retries only while attempts remain and the error qualifies; on the last failure
				// the error hook runs once and the loop ends.
				boolean shouldRetry = attempts < maxAttempts && shouldRetryOn(retry, e);
				if (!shouldRetry) {
					OnErrorHook onError = onErrorHook;
					if (onError != null && lastError != null) {
						onError.run(lastError, context, trigger);
					}
					break;
				}
				try {
					// Sleeps the backoff delay; an interrupt restores the thread's flag and
					// returns a failure right away.
					Thread.sleep(calculateRetryDelay(attempts, retry));
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
					return new TriggerTypes.TriggerActionResult(
							actionLabel,
							false,
							null,
							ie.getMessage(),
							System.currentTimeMillis() - start,
							attempts - 1);
				}
			} finally {
				es.shutdownNow();
			}
		}
		// The reported error is the last exception's message, which can be null after a timeout.
		String err = lastError != null ? lastError.getMessage() : "Max retries exceeded";
		return new TriggerTypes.TriggerActionResult(
				actionLabel,
				false,
				null,
				err,
				System.currentTimeMillis() - start,
				attempts - 1);
	}

	private long mergeTimeoutMs(Map<String, Object> action) {
		// Precedence: a numeric timeout on the action, then the config default, then 30000 ms.
		Object t = action.get("timeout");
		if (t instanceof Number n) {
			return n.longValue();
		}
		if (triggerConfig != null && triggerConfig.defaultTimeout() != null) {
			return triggerConfig.defaultTimeout();
		}
		return 30_000L;
	}

	private TriggerTypes.TriggerRetry mergeRetry(Map<String, Object> action) {
		Object rr = action.get("retry");
		// An action's retry map replaces the config default as a whole, with no field-by-field
		// merge; maxAttempts defaults to 1 and must be a Number, otherwise the cast throws.
		if (rr instanceof Map<?, ?> rm) {
			Map<String, Object> rmap = cast(rm);
			return new TriggerTypes.TriggerRetry(
					((Number) rmap.getOrDefault("maxAttempts", 1)).intValue(),
					rmap.get("initialDelay") instanceof Number n ? n.longValue() : null,
					rmap.get("maxDelay") instanceof Number n ? n.longValue() : null,
					rmap.get("backoffMultiplier") instanceof Number n ? n.doubleValue() : null,
					rmap.get("retryOn") instanceof List<?> l ? l.stream().map(String::valueOf).toList() : null);
		}
		return triggerConfig != null ? triggerConfig.defaultRetry() : null;
	}

	private static boolean shouldRetryOn(TriggerTypes.TriggerRetry retry, Exception e) {
		// No retry settings means no retry. With a non-empty retryOn list the message must contain
		// one fragment: "HTTP 5" retries a message holding "HTTP 503: request failed" but not
		// "HTTP 404". An empty or absent list retries any error.
		if (retry == null) {
			return false;
		}
		String msg = e.getMessage() != null ? e.getMessage() : "";
		List<String> on = retry.retryOn();
		if (on != null && !on.isEmpty()) {
			for (String fragment : on) {
				if (msg.contains(fragment)) {
					return true;
				}
			}
			return false;
		}
		return true;
	}

	private static long calculateRetryDelay(int attempt, TriggerTypes.TriggerRetry retry) {
		// Delay is initialDelay times the multiplier raised to attempts minus one, capped at
		// maxDelay, with defaults 1000, 30000 and 2.0. With the defaults the first three waits are
		// 1000, 2000 and 4000 ms; with initialDelay 10000 the third wait, 40000, is capped at
		// 30000.
		long initialDelay = retry != null && retry.initialDelay() != null ? retry.initialDelay() : 1000L;
		long maxDelay = retry != null && retry.maxDelay() != null ? retry.maxDelay() : 30_000L;
		double mult = retry != null && retry.backoffMultiplier() != null ? retry.backoffMultiplier() : 2.0;
		double delay = initialDelay * Math.pow(mult, attempt - 1);
		return Math.min((long) delay, maxDelay);
	}

	private static Map<String, Object> normalizeActionMap(Map<String, Object> raw) {
		// Null becomes an empty immutable map. A map-valued config is flattened: its keys become
		// top level, then type, name and the control keys from the outer map overwrite them.
		// Example: {type: cache.set, config: {cache: c, key: k}, timeout: 500} becomes {cache: c,
		// key: k, type: cache.set, timeout: 500}.
		if (raw == null) {
			return Map.of();
		}
		if (raw.containsKey("config") && raw.get("config") instanceof Map<?, ?> cfg) {
			LinkedHashMap<String, Object> m = new LinkedHashMap<>(cast(cfg));
			if (raw.containsKey("type")) {
				m.put("type", raw.get("type"));
			}
			if (raw.containsKey("name")) {
				m.put("name", raw.get("name"));
			}
			for (String k : List.of("condition", "timing", "retry", "timeout", "continueOnError")) {
				if (raw.containsKey(k)) {
					m.put(k, raw.get(k));
				}
			}
			return m;
		}
		// Without a config map, the action is returned as a shallow copy.
		return new LinkedHashMap<>(raw);
	}

	private static String actionName(Map<String, Object> action) {
		// The label is the name if present, else the type, else "".
		Object n = action.get("name");
		if (n != null) {
			return String.valueOf(n);
		}
		return String.valueOf(action.getOrDefault("type", ""));
	}

	private static Boolean actionContinueOnError(Map<String, Object> action) {
		// Null for both an absent and a non-Boolean value, which the sequential loop treats as
		// stop on error.
		Object v = action.get("continueOnError");
		return v instanceof Boolean b ? b : null;
	}

	@SuppressWarnings("unchecked")
	private boolean evaluateClause(Map<String, Object> clause, TriggerTypes.TriggerContext ctx) {
		// A non-string field, a missing operator or an unrecognized operator fails the clause.
		// Otherwise the field is read as a dotted path from the context root, so "record.status"
		// reads the record's status.
		Object fieldObj = clause.get("field");
		Object opObj = clause.get("operator");
		if (!(fieldObj instanceof String field) || opObj == null) {
			return false;
		}
		TriggerTypes.ConditionOperator op = parseOperator(opObj);
		if (op == null) {
			return false;
		}
		Map<String, Object> root = TriggerInterpolation.pathRoot(ctx);
		Object fieldValue = TriggerInterpolation.getNestedFromMap(root, field);
		Object value = clause.get("value");

		return switch (op) {
			case EQUALS -> Objects.equals(fieldValue, value);
			case NOT_EQUALS -> !Objects.equals(fieldValue, value);
			case GREATER_THAN -> compareValues(fieldValue, value) > 0;
			case GREATER_THAN_OR_EQUALS -> compareValues(fieldValue, value) >= 0;
			case LESS_THAN -> compareValues(fieldValue, value) < 0;
			case LESS_THAN_OR_EQUALS -> compareValues(fieldValue, value) <= 0;
			// Both IN and NOT_IN fail when the value is not a list.
			case IN -> value instanceof List<?> list && list.contains(fieldValue);
			case NOT_IN -> value instanceof List<?> list && !list.contains(fieldValue);
			// The string operators compare String.valueOf forms, so a null field reads as "null";
			// MATCHES uses find, so a partial match passes, and an invalid pattern fails.
			case CONTAINS -> String.valueOf(fieldValue).contains(String.valueOf(value));
			case STARTS_WITH -> String.valueOf(fieldValue).startsWith(String.valueOf(value));
			case ENDS_WITH -> String.valueOf(fieldValue).endsWith(String.valueOf(value));
			case MATCHES -> {
				try {
					Pattern p = Pattern.compile(String.valueOf(value));
					yield p.matcher(String.valueOf(fieldValue)).find();
				} catch (Exception e) {
					yield false;
				}
			}
			case IS_NULL -> fieldValue == null;
			case IS_NOT_NULL -> fieldValue != null;
			case IS_EMPTY -> isEmptyValue(fieldValue);
			case IS_NOT_EMPTY -> !isEmptyValue(fieldValue);
			case CHANGED -> {
				// The change operators strip a leading "record." to match changedFields entries,
				// so "record.status" checks "status"; a null changedFields counts as nothing
				// changed.
				String shortField = field.replaceFirst("^record\\.", "");
				yield ctx.changedFields() != null && ctx.changedFields().contains(shortField);
			}
			case NOT_CHANGED -> {
				String shortField = field.replaceFirst("^record\\.", "");
				yield ctx.changedFields() == null || !ctx.changedFields().contains(shortField);
			}
			// CHANGED_TO compares the current record value, and CHANGED_FROM compares the previous
			// record value; both also require the field to be listed as changed.
			case CHANGED_TO -> {
				String shortField = field.replaceFirst("^record\\.", "");
				Object currentVal = TriggerInterpolation.getNestedFromMap(
						TriggerInterpolation.pathRoot(ctx), "record." + shortField);
				boolean changed = ctx.changedFields() != null && ctx.changedFields().contains(shortField);
				yield changed && Objects.equals(currentVal, value);
			}
			case CHANGED_FROM -> {
				String shortField = field.replaceFirst("^record\\.", "");
				Object prevVal = TriggerInterpolation.getNestedFromMap(
						TriggerInterpolation.pathRoot(ctx), "previousRecord." + shortField);
				boolean wasChanged = ctx.changedFields() != null && ctx.changedFields().contains(shortField);
				yield wasChanged && Objects.equals(prevVal, value);
			}
		};
	}

	private static boolean isEmptyValue(Object fieldValue) {
		// Null, the empty string and an empty list count as empty, while an empty map does not.
		return fieldValue == null
				|| "".equals(fieldValue)
				|| fieldValue instanceof List<?> list && list.isEmpty();
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	private static int compareValues(Object a, Object b) {
		// Nulls sort first. Numbers compare as doubles, so Integer 2 equals Double 2.0. Same-class
		// or subclass Comparables use compareTo, and everything else compares as text, so "10"
		// against 9 compares "10" with "9" and is less.
		if (a == null && b == null) {
			return 0;
		}
		if (a == null) {
			return -1;
		}
		if (b == null) {
			return 1;
		}
		if (a instanceof Number na && b instanceof Number nb) {
			return Double.compare(na.doubleValue(), nb.doubleValue());
		}
		if (a instanceof Comparable ca && a.getClass().isAssignableFrom(b.getClass())) {
			return ca.compareTo(b);
		}
		return String.valueOf(a).compareTo(String.valueOf(b));
	}

	private static TriggerTypes.ConditionOperator parseOperator(Object o) {
		// Accepts the enum itself, or its wire name or constant name in any case, so both
		// "GREATER_THAN" and "greater_than" resolve to the same constant.
		if (o instanceof TriggerTypes.ConditionOperator co) {
			return co;
		}
		String s = String.valueOf(o).toLowerCase(Locale.ROOT);
		for (TriggerTypes.ConditionOperator x : TriggerTypes.ConditionOperator.values()) {
			if (x.wire().equalsIgnoreCase(s) || x.name().equalsIgnoreCase(s)) {
				return x;
			}
		}
		return null;
	}

	private static boolean isConditionClause(Map<String, Object> m) {
		// A clause is any map with both field and operator keys, whatever other keys it holds.
		return m.containsKey("field") && m.containsKey("operator");
	}

	private Map<String, Object> createInputToMap(TriggerTypes.CreateTriggerInput input) {
		// Tag and name are stored even when null, while description and condition are added only
		// when set. enabled defaults to true and priority to 100, and database and product are
		// taken from the defaults at creation time.
		LinkedHashMap<String, Object> m = new LinkedHashMap<>();
		m.put("tag", input.tag());
		m.put("name", input.name());
		if (input.description() != null) {
			m.put("description", input.description());
		}
		m.put("events", input.events());
		m.put("tables", input.tables());
		if (input.condition() != null) {
			m.put("condition", input.condition());
		}
		m.put("actions", serializeActions(input.actions()));
		m.put("enabled", input.enabled() != null ? input.enabled() : true);
		m.put("priority", input.priority() != null ? input.priority() : 100);
		m.put("database", defaultDatabase);
		m.put("product", defaultProduct);
		return m;
	}

	private List<Map<String, Object>> serializeActions(List<TriggerTypes.PersistedTriggerAction> actions) {
		// Each action becomes a map with type, config and only its non-null options; timing is
		// stored as its wire string and retry as a map. A null list throws NullPointerException.
		List<Map<String, Object>> out = new ArrayList<>();
		for (TriggerTypes.PersistedTriggerAction a : actions) {
			LinkedHashMap<String, Object> am = new LinkedHashMap<>();
			am.put("type", a.type());
			if (a.name() != null) {
				am.put("name", a.name());
			}
			am.put("config", a.config());
			if (a.condition() != null) {
				am.put("condition", a.condition());
			}
			if (a.timing() != null) {
				am.put("timing", a.timing().wire());
			}
			if (a.retry() != null) {
				am.put("retry", retryToMap(a.retry()));
			}
			if (a.timeout() != null) {
				am.put("timeout", a.timeout());
			}
			if (a.continueOnError() != null) {
				am.put("continueOnError", a.continueOnError());
			}
			out.add(am);
		}
		return out;
	}

	private Map<String, Object> retryToMap(TriggerTypes.TriggerRetry r) {
		// maxAttempts is always written, and the optional fields only when non-null.
		LinkedHashMap<String, Object> m = new LinkedHashMap<>();
		m.put("maxAttempts", r.maxAttempts());
		if (r.initialDelay() != null) {
			m.put("initialDelay", r.initialDelay());
		}
		if (r.maxDelay() != null) {
			m.put("maxDelay", r.maxDelay());
		}
		if (r.backoffMultiplier() != null) {
			m.put("backoffMultiplier", r.backoffMultiplier());
		}
		if (r.retryOn() != null) {
			m.put("retryOn", r.retryOn());
		}
		return m;
	}

	@SuppressWarnings("unchecked")
	private TriggerTypes.PersistedTrigger mapToPersisted(Map<String, Object> m) {
		// Non-map action entries are dropped. Priority falls back to 100 when it is not a Number,
		// and enabled falls back to true unless it is a Boolean, so a string "false" reads as
		// enabled. A null tag or name becomes "null", and timestamps appear only when the row
		// carries them.
		List<TriggerTypes.PersistedTriggerAction> actions = new ArrayList<>();
		Object rawActions = m.get("actions");
		if (rawActions instanceof List<?> list) {
			for (Object o : list) {
				if (o instanceof Map<?, ?> am) {
					actions.add(deserializeAction(cast(am)));
				}
			}
		}
		int priority = 100;
		Object pr = m.get("priority");
		if (pr instanceof Number n) {
			priority = n.intValue();
		}
		boolean enabled = true;
		Object en = m.get("enabled");
		if (en instanceof Boolean b) {
			enabled = b;
		}
		return new TriggerTypes.PersistedTrigger(
				String.valueOf(m.get("tag")),
				String.valueOf(m.get("name")),
				m.get("description") != null ? String.valueOf(m.get("description")) : null,
				(List<String>) m.getOrDefault("events", List.of()),
				(List<String>) m.getOrDefault("tables", List.of()),
				(Map<String, Object>) m.get("condition"),
				actions,
				enabled,
				priority,
				String.valueOf(m.getOrDefault("database", "")),
				String.valueOf(m.getOrDefault("product", "")),
				m.get("created_at") != null ? String.valueOf(m.get("created_at")) : null,
				m.get("updated_at") != null ? String.valueOf(m.get("updated_at")) : null);
	}

	@SuppressWarnings("unchecked")
	private TriggerTypes.PersistedTriggerAction deserializeAction(Map<String, Object> am) {
		// Timing is matched against wire names after lower-casing, and an unknown value becomes
		// null; a missing maxAttempts reads as 0 here, and a non-map config becomes an empty map.
		TriggerTypes.TriggerTiming timing = null;
		Object t = am.get("timing");
		if (t != null) {
			String s = String.valueOf(t).toLowerCase(Locale.ROOT);
			for (TriggerTypes.TriggerTiming x : TriggerTypes.TriggerTiming.values()) {
				if (x.wire().equals(s)) {
					timing = x;
					break;
				}
			}
		}
		TriggerTypes.TriggerRetry retry = null;
		Object rr = am.get("retry");
		if (rr instanceof Map<?, ?> rm) {
			Map<String, Object> rmap = cast(rm);
			retry = new TriggerTypes.TriggerRetry(
					((Number) rmap.getOrDefault("maxAttempts", 0)).intValue(),
					rmap.get("initialDelay") instanceof Number n ? n.longValue() : null,
					rmap.get("maxDelay") instanceof Number n ? n.longValue() : null,
					rmap.get("backoffMultiplier") instanceof Number n ? n.doubleValue() : null,
					rmap.get("retryOn") instanceof List<?> l ? l.stream().map(String::valueOf).toList() : null);
		}
		Long timeout = am.get("timeout") instanceof Number n ? n.longValue() : null;
		Boolean coe = am.get("continueOnError") instanceof Boolean b ? b : null;
		Map<String, Object> cfg = am.get("config") instanceof Map<?, ?> c ? cast(c) : Map.of();
		return new TriggerTypes.PersistedTriggerAction(
				String.valueOf(am.get("type")),
				am.get("name") != null ? String.valueOf(am.get("name")) : null,
				cfg,
				am.get("condition") instanceof Map<?, ?> c2 ? cast(c2) : null,
				timing,
				retry,
				timeout,
				coe);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> cast(Map<?, ?> m) {
		return (Map<String, Object>) m;
	}
}
