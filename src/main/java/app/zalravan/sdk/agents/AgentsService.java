/*
 * Keeps in-memory agent definitions and per-agent tool registries, runs agents in-process through
 * a replaceable AgentLocalExecutor, and enqueues agents as processor jobs through JobsService.
 * define stores an agent and tries to register it with its product, but a failed remote call does
 * not stop the local define. run needs that stored definition. When the built-in executor is
 * active, run builds an LLM provider from the remote model row, then tracks the execution in
 * activeExecutions only while the executor is running. status and list read that tracking map, so
 * they only see runs still in progress. dispatch never reads the local registry.
 */
package app.zalravan.sdk.agents;

import app.zalravan.sdk.agents.executor.AnthropicLlmProvider;
import app.zalravan.sdk.agents.executor.DefaultAgentExecutor;
import app.zalravan.sdk.agents.executor.LlmProvider;
import app.zalravan.sdk.agents.executor.OpenAiLlmProvider;
import app.zalravan.sdk.agents.tools.ToolRegistry;
import app.zalravan.sdk.api.services.model.BootstrapModels;
import app.zalravan.sdk.core.EnvType;
import app.zalravan.sdk.core.RequestContext;
import app.zalravan.sdk.jobs.JobsService;
import app.zalravan.sdk.models.ModelService;
import app.zalravan.sdk.products.services.ProductsService;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Agent registry, local runner and dispatcher.
 *
 * <p>Agents are kept in a local registry ({@link #define}, {@link #getAgent},
 * {@link #listAgents}, {@link #deleteAgentLocal}, {@link #clearAll}),
 * run in-process through an {@link AgentLocalExecutor} ({@link #run(Map)},
 * {@link #status(Map)}, {@link #list(Map)}) or enqueued for processor
 * execution ({@link #dispatch(Map)}).</p>
 */
public class AgentsService {

    private final RequestContext auth;
    private final ProductsService productsService;
    private final JobsService jobsService;
    private final ModelService modelService;

    /**
     * Agent definitions keyed by tag; define and register overwrite any existing entry with the
     * same tag.
     */
    private final Map<String, Map<String, Object>> localAgents = new ConcurrentHashMap<>();
    /**
     * Runs in progress keyed by execution id; run adds an entry just before calling the executor
     * and removes it in a finally block.
     */
    private final Map<String, Map<String, Object>> activeExecutions = new ConcurrentHashMap<>();
    /**
     * Per-tag tool registries handed to executors through AgentExecutionContext; define replaces
     * the entry for its tag.
     */
    private final Map<String, ToolRegistry> toolRegistries = new ConcurrentHashMap<>();

    /**
     * volatile so that an executor swapped in by setLocalExecutor is seen by threads already
     * calling run.
     */
    private volatile AgentLocalExecutor localExecutor;
    /**
     * True until setLocalExecutor is called; while true, run tries to build a per-call provider
     * from remote model data.
     */
    private volatile boolean usingDefaultExecutor;

    public AgentsService(EnvType env, RequestContext auth) {
        this(env, auth, null);
    }

    public AgentsService(EnvType env, RequestContext auth, JobsService jobsService) {
        this(auth, new ProductsService(env, auth), jobsService);
    }

    public AgentsService(RequestContext auth, ProductsService productsService, JobsService jobsService) {
        this.auth = auth;
        this.productsService = productsService;
        this.jobsService = jobsService;
        // The model lookup always uses the production environment, even when the other
        // constructors were given a different env.
        this.modelService = new ModelService(EnvType.PRODUCTION, auth, productsService);
        this.localExecutor = new DefaultAgentExecutor();
        this.usingDefaultExecutor = true;
    }

    public RequestContext auth() {
        return auth;
    }

    /**
     * Define an agent in the local registry. When a product is given, the
     * agent is also registered with that product.
     */
    public Map<String, Object> define(Map<String, Object> options) {
        Objects.requireNonNull(options, "options");
        // str turns a null tag into an empty string, so a missing tag fails the blank check below.
        String tag = str(options.get("tag"));
        if (tag.isBlank()) {
            throw AgentError.validationError("Agent tag is required");
        }
        if (str(options.get("name")).isBlank()) {
            throw AgentError.validationError("Agent name is required");
        }
        // The model value is only null-checked and may be of any type, while name and system
        // prompt must be non-blank text.
        if (options.get("model") == null) {
            throw AgentError.validationError("Agent model configuration is required");
        }
        if (str(options.get("systemPrompt")).isBlank()) {
            throw AgentError.validationError("Agent system prompt is required");
        }

        // A fresh registry replaces any earlier one for this tag, so tools added earlier through
        // tools(tag) are lost on redefinition.
        ToolRegistry registry = new ToolRegistry();
        Object toolsObj = options.get("tools");
        // A tools value that is not a List is ignored, and non-Map entries are skipped; each map
        // is copied before registerMany.
        if (toolsObj instanceof List<?> tl) {
            List<Map<String, Object>> toolMaps = new ArrayList<>();
            for (Object o : tl) {
                if (o instanceof Map<?, ?> m) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> tm = new LinkedHashMap<>((Map<String, Object>) m);
                    toolMaps.add(tm);
                }
            }
            registry.registerMany(toolMaps);
        }
        toolRegistries.put(tag, registry);

        // The stored copy keeps the caller's original tools entry and adds toolSchemas only when
        // at least one tool was registered.
        Map<String, Object> stored = new LinkedHashMap<>(options);
        stored.put("tag", tag);
        if (registry.size() > 0) {
            stored.put("toolSchemas", registry.getSchemas());
        }
        localAgents.put(tag, stored);

        Object product = options.get("product");
        // Remote registration needs a non-blank product whose tag resolves to a non-blank id.
        // Failures of createAgent are swallowed, but an exception from resolveProductIdByTag still
        // propagates out of define.
        if (product != null && !str(product).isBlank()) {
            String pid = productsService.resolveProductIdByTag(str(product));
            if (!pid.isBlank()) {
                try {
                    productsService.createAgent(pid, buildProductAgentPayload(stored));
                } catch (RuntimeException ignored) {
                    // Best-effort remote registration.
                }
            }
        }
        // The returned map is the same instance held in localAgents, so changes to it affect later
        // runs of this agent.
        return stored;
    }

    /** Register an agent for a product and keep it in the local registry. */
    public void register(String productTag, Map<String, Object> agent) {
        Objects.requireNonNull(agent, "agent");
        // An unresolved product raises an execution error carrying the tag before anything is
        // stored locally.
        String pid = productsService.resolveProductIdByTag(productTag);
        if (pid.isBlank()) {
            throw AgentError.executionError("Product not found: " + productTag, Map.of("product", productTag));
        }
        // The remote create runs first, so if it throws, the local registry stays unchanged.
        productsService.createAgent(pid, buildProductAgentPayload(agent));
        String tag = str(agent.get("tag"));
        // Unlike define, no fields are validated here, and a missing tag is stored under the
        // empty-string key.
        localAgents.put(tag, new LinkedHashMap<>(agent));
        // putIfAbsent keeps an existing registry, and the tools list in the agent map is not
        // turned into registered tools.
        toolRegistries.putIfAbsent(tag, new ToolRegistry());
    }

    /** Define an agent under the given tag unless the registration already carries one. */
    public void registerLocal(String tag, Map<String, Object> registration) {
        // A tag already present in the registration wins over the argument; for example,
        // registerLocal("a", {tag: "b", ...}) defines agent "b".
        define(registration.containsKey("tag") ? registration : mergeTag(tag, registration));
    }

    private static Map<String, Object> mergeTag(String tag, Map<String, Object> registration) {
        Map<String, Object> m = new LinkedHashMap<>(registration);
        m.put("tag", tag);
        return m;
    }

    public Map<String, Object> getAgent(String tag) {
        // Returns null for an unknown tag, and otherwise the live stored map.
        return localAgents.get(tag);
    }

    public List<Map<String, Object>> listAgents() {
        // The list is a new snapshot, but its elements are the live stored maps.
        return new ArrayList<>(localAgents.values());
    }

    public void deleteAgentLocal(String tag) {
        localAgents.remove(tag);
        toolRegistries.remove(tag);
    }

    public void clearAll() {
        localAgents.clear();
        toolRegistries.clear();
    }

    /** Tool registry used when executing {@link #run(Map)}. */
    public ToolRegistry tools(String agentTag) {
        // Unknown tags get an empty registry that is kept. A later define for the same tag
        // replaces it, so tools should be added after define.
        return toolRegistries.computeIfAbsent(agentTag, t -> new ToolRegistry());
    }

    /**
     * Install a local execution backend. Replaces the default
     * {@link DefaultAgentExecutor} with a caller-supplied executor.
     */
    public void setLocalExecutor(AgentLocalExecutor executor) {
        // Passing null also clears the default flag, after which hasLocalExecutor returns false
        // and run throws a configuration error.
        this.localExecutor = executor;
        this.usingDefaultExecutor = false;
    }

    /** Whether an executor is currently installed. Always true by default. */
    public boolean hasLocalExecutor() {
        return this.localExecutor != null;
    }

    /**
     * Run an agent via the locally-installed
     * {@link AgentLocalExecutor}. When using the built-in
     * {@link DefaultAgentExecutor}, resolves model credentials (API key,
     * baseUrl, provider) from Zalravan (via {@link ModelService}) using
     * product + env + agent {@code model} tag, and builds a
     * per-request LLM provider.
     */
    public Map<String, Object> run(Map<String, Object> options) {
        // The volatile field is read once, so one call uses a single executor even if another
        // thread swaps it midway.
        AgentLocalExecutor exec = this.localExecutor;
        if (exec == null) {
            throw AgentError.configurationError(
                    "AgentsService.run() requires the AgentExecutor + LLM provider stack (see TS agents.service). "
                            + "Call AgentsService.setLocalExecutor(...) with an AgentLocalExecutor implementation, "
                            + "or use dispatch(...) to enqueue processor execution."
            );
        }
        Objects.requireNonNull(options, "options");
        // The agent key takes precedence; tag is consulted only when agent is missing or blank.
        String agentTag = str(options.get("agent"));
        if (agentTag.isBlank()) {
            agentTag = str(options.get("tag"));
        }
        if (agentTag.isBlank()) {
            throw AgentError.validationError("agent (or tag) is required for run");
        }
        String product = str(options.get("product"));
        String env = str(options.get("env"));
        // Bootstrap the product's intelligence data before looking up the
        // agent definition and resolving LLM credentials.
        if (productsService != null && !product.isBlank() && !env.isBlank()) {
            // This runs before the definition check, so it also happens for an agent that turns
            // out to be undefined.
            productsService.bootstrapIntelligence(new BootstrapModels.BootstrapIntelligenceParams(product, env, agentTag));
        }
        Map<String, Object> definition = localAgents.get(agentTag);
        if (definition == null) {
            throw AgentError.executionError(
                    "Agent '" + agentTag + "' is not defined. Call define(...) or register(...) first.",
                    Map.of("agent", agentTag)
            );
        }
        ToolRegistry registry = toolRegistries.computeIfAbsent(agentTag, t -> new ToolRegistry());
        // An input or session value that is not a Map becomes an empty immutable map.
        Map<String, Object> input = options.get("input") instanceof Map<?, ?> im ? (Map<String, Object>) im : Map.of();
        Map<String, Object> session = options.get("session") instanceof Map<?, ?> sm ? (Map<String, Object>) sm : Map.of();
        // extras must stay mutable because resolveLlmProvider may add a model entry to it.
        Map<String, Object> extras = new LinkedHashMap<>();
        // Only these five option keys reach the executor as extras; any other keys in options are
        // dropped.
        for (String k : List.of("model", "modelOverride", "stream", "memory", "metadata")) {
            if (options.containsKey(k)) {
                extras.put(k, options.get(k));
            }
        }

        // If the caller used the built-in default executor, try to resolve
        // provider+apiKey from Zalravan so run(...) works without manual wiring.
        AgentLocalExecutor execForCall = exec;
        // When resolution returns null, the call keeps the installed default executor, which has
        // no resolved provider.
        if (usingDefaultExecutor) {
            LlmProvider resolved = resolveLlmProvider(product, env, definition, extras);
            if (resolved != null) {
                // A new executor is built for each call, so a resolved key is never kept between
                // runs.
                execForCall = new DefaultAgentExecutor(resolved, null, null);
            }
        }

        AgentExecutionContext ctx = new AgentExecutionContext(
                str(options.get("product")),
                str(options.get("env")),
                agentTag,
                definition,
                input,
                session,
                registry,
                extras
        );
        if (!execForCall.supports(ctx)) {
            throw AgentError.configurationError(
                    "Registered AgentLocalExecutor does not support agent '" + agentTag + "'"
            );
        }
        // startedAt and updatedAt start equal, and nothing in this method changes updatedAt later.
        String executionId = UUID.randomUUID().toString();
        long startedAt = System.currentTimeMillis();
        Map<String, Object> runningState = new LinkedHashMap<>();
        runningState.put("execution_id", executionId);
        runningState.put("agent_tag", agentTag);
        runningState.put("status", "running");
        runningState.put("startedAt", startedAt);
        runningState.put("updatedAt", startedAt);
        activeExecutions.put(executionId, runningState);
        Map<String, Object> result;
        // The finally block removes tracking even when the executor throws; the exception still
        // reaches the caller.
        try {
            result = execForCall.run(ctx);
        } finally {
            activeExecutions.remove(executionId);
        }
        if (result == null) {
            // A null result becomes an immutable failure map that still reports the execution id.
            return Map.of(
                    "success", false,
                    "error", "Agent run returned no result",
                    "execution_id", executionId
            );
        }
        // putIfAbsent keeps an id the executor set itself, and the executor must return a mutable
        // map for this to work.
        result.putIfAbsent("execution_id", executionId);
        return result;
    }

    /**
     * Lookup a running execution by ID.
     */
    public Map<String, Object> status(Map<String, Object> options) {
        Objects.requireNonNull(options, "options");
        // execution_id is checked before executionId. The result is null for unknown ids and for
        // runs that have already finished.
        String executionId = str(options.get("execution_id"));
        if (executionId.isBlank()) {
            executionId = str(options.get("executionId"));
        }
        return activeExecutions.get(executionId);
    }

    /**
     * List currently tracked running executions. This implementation tracks
     * in-memory executions started via {@link #run(Map)}.
     */
    public Map<String, Object> list(Map<String, Object> options) {
        Map<String, Object> opts = options == null ? Map.of() : options;
        String agentFilter = str(opts.get("agent"));
        Object statusFilterObj = opts.get("status");
        // A list of statuses is matched as strings, a single value becomes a one-element list, and
        // a missing value means no status filter.
        List<String> statusFilter = statusFilterObj instanceof List<?> sl
                ? sl.stream().map(String::valueOf).toList()
                : statusFilterObj == null
                ? List.of()
                : List.of(String.valueOf(statusFilterObj));

        List<Map<String, Object>> executions = new ArrayList<>();
        for (Map<String, Object> state : activeExecutions.values()) {
            // An agent filter must equal agent_tag exactly.
            if (!agentFilter.isBlank() && !agentFilter.equals(state.get("agent_tag"))) {
                continue;
            }
            if (!statusFilter.isEmpty() && !statusFilter.contains(String.valueOf(state.get("status")))) {
                continue;
            }
            executions.add(state);
        }
        // page and limit default to 1 and 10 and are raised to at least 1. For example, with 23
        // matches, page 3 and limit 10 give start 20 and end 23, so 3 items; page 5 clamps start
        // to 23 and returns an empty page.
        int page = opts.get("page") instanceof Number n ? Math.max(1, n.intValue()) : 1;
        int limit = opts.get("limit") instanceof Number n ? Math.max(1, n.intValue()) : 10;
        // Items follow ConcurrentHashMap iteration order, not start order, so pages may change
        // between calls.
        int start = Math.min((page - 1) * limit, executions.size());
        int end = Math.min(start + limit, executions.size());

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("executions", executions.subList(start, end));
        // total counts all filtered executions, not just the ones on this page.
        out.put("total", executions.size());
        out.put("page", page);
        out.put("limit", limit);
        return out;
    }

    /**
     * Resolve a concrete {@link LlmProvider} for {@code run(...)} by looking
     * up the agent's {@code model} tag in Zalravan and decrypting the
     * per-env API key using the product's {@code private_key}.
     *
     * <p>Returns null when any required lookup fails; the caller then
     * keeps the default executor.
     */
    private LlmProvider resolveLlmProvider(
            String product,
            String env,
            Map<String, Object> definition,
            Map<String, Object> extras
    ) {
        try {
            // The definition's model value is read as a tag, and the method gives up early without
            // product and env.
            String modelTag = str(definition.get("model"));
            if (modelTag.isBlank() || product.isBlank() || env.isBlank()) {
                return null;
            }
            Map<String, Object> modelRow = modelService.fetch(Map.of("product", product, "tag", modelTag));
            if (modelRow == null || modelRow.isEmpty()) {
                return null;
            }
            String provider = str(modelRow.get("provider"));
            String modelName = str(modelRow.get("model"));
            if (!modelName.isBlank()) {
                // A model name from the row is added only when the caller supplied no model;
                // extras is the same map placed in the context, so the executor sees it.
                extras.putIfAbsent("model", modelName);
            }
            Object envsObj = modelRow.get("envs");
            String apiKey = null;
            String baseUrl = null;
            // The first env entry whose slug equals env supplies the apiKey and baseUrl. Without a
            // match, apiKey stays null and the method returns null.
            if (envsObj instanceof List<?> envsList) {
                for (Object envObj : envsList) {
                    if (!(envObj instanceof Map<?, ?> envMap)) continue;
                    Object slug = envMap.get("slug");
                    if (slug != null && env.equals(String.valueOf(slug))) {
                        Object key = envMap.get("apiKey");
                        apiKey = key == null ? null : String.valueOf(key);
                        Object url = envMap.get("baseUrl");
                        baseUrl = url == null ? null : String.valueOf(url);
                        break;
                    }
                }
            }
            if (apiKey == null || apiKey.isBlank()) {
                return null;
            }

            // Decrypt stored model envs API key using product private_key.
            str(productsService.fetchProductByTag(product));
            // The private key is read from snake_case private_key first, then camelCase
            // privateKey; strOrNull treats blank values as missing.
            Map<String, Object> productRow = productsService.fetchProductByTag(product);
            String privateKey = productRow == null ? null : strOrNull(productRow.get("private_key"));
            if (privateKey == null) {
                privateKey = productRow == null ? null : strOrNull(productRow.get("privateKey"));
            }
            String decryptedKey = apiKey;
            // With no private key the stored value is used as is, and a failed decrypt also falls
            // back to that raw value.
            if (privateKey != null && !privateKey.isBlank()) {
                try {
                    decryptedKey = decrypt(apiKey, privateKey);
                } catch (RuntimeException ignored) {
                    decryptedKey = apiKey; // fall back to raw value
                }
            }

            // Provider names are matched case-insensitively, so "OpenAI" selects
            // OpenAiLlmProvider; any other provider returns null.
            switch (provider.toLowerCase()) {
                case "openai" -> {
                    return baseUrl != null && !baseUrl.isBlank()
                            ? new OpenAiLlmProvider(decryptedKey, baseUrl)
                            : new OpenAiLlmProvider(decryptedKey);
                }
                case "anthropic" -> {
                    return baseUrl != null && !baseUrl.isBlank()
                            ? new AnthropicLlmProvider(decryptedKey, baseUrl)
                            : new AnthropicLlmProvider(decryptedKey);
                }
                default -> { return null; }
            }
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Maps null and blank text to null so that both count as a missing key.
     */
    private static String strOrNull(Object o) {
        if (o == null) return null;
        String s = String.valueOf(o);
        return s.isBlank() ? null : s;
    }

    /**
     * AES-CBC decrypt of {@code iv_hex:base64_ciphertext}, key = SHA-256(privateKey).
     */
    private static String decrypt(String text, String key) {
        // The text is a hex IV, then a colon, then Base64 ciphertext. SHA-256 of the UTF-8 private
        // key gives the 32-byte AES key. Checked failures, including an IV that is not 16 bytes,
        // are wrapped in a RuntimeException so the caller's catch handles them.
        try {
            int idx = text.indexOf(':');
            if (idx < 0) {
                throw new IllegalArgumentException("Invalid encrypted format");
            }
            byte[] iv = fromHex(text.substring(0, idx));
            byte[] enc = Base64.getDecoder().decode(text.substring(idx + 1));
            byte[] keyHash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            SecretKeySpec secretKey = new SecretKeySpec(keyHash, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
            return new String(cipher.doFinal(enc), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            throw new RuntimeException("Decryption failed", ex);
        }
    }

    /**
     * Reads two hex characters per byte; for example, "0aff" becomes {0x0a, (byte) 0xff}. An odd
     * length makes the last charAt throw, which decrypt wraps.
     */
    private static byte[] fromHex(String hex) {
        int len = hex.length();
        byte[] out = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            out[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i + 1), 16));
        }
        return out;
    }

    /**
     * Enqueue an agent for async processor execution. Requires {@link JobsService}.
     */
    public Map<String, Object> dispatch(Map<String, Object> options) {
        // wallStart feeds processing_ms, which covers the remote ensure call and the enqueue.
        long wallStart = System.currentTimeMillis();
        // The options are copied first, so a null argument fails with a NullPointerException
        // before any validation.
        Map<String, Object> original = new LinkedHashMap<>(options);
        String agent = str(original.get("agent"));
        if (agent.isBlank()) {
            throw new IllegalArgumentException("agent is required for dispatch");
        }
        String product = str(original.get("product"));
        String env = str(original.get("env"));
        // The jobs check comes after agent validation, so a blank agent is reported first.
        if (jobsService == null) {
            throw new IllegalStateException(
                    "Agent dispatch requires JobsService (e.g. Zalravan with Redis).");
        }
        // A schedule that is not a Map is treated as empty, which yields an immediate,
        // non-recurring job.
        Map<String, Object> schedule = original.get("schedule") instanceof Map<?, ?> sm
                ? (Map<String, Object>) sm
                : Map.of();

        long startAt = parseStartAt(schedule);
        // For example, agent "summarizer" gives the job tag "agent:summarizer".
        String jobTag = "agent:" + agent;

        // The product-side job record is ensured before enqueueing; if this call throws, nothing
        // is queued.
        productsService.ensureAgentJobForDispatch(product, agent, jobTag, schedule, startAt);

        Map<String, Object> repeatOpts = buildRepeatOptions(schedule);
        String jobId = UUID.randomUUID().toString();
        Map<String, Object> queueOpts = new LinkedHashMap<>();
        queueOpts.put("jobId", jobId);
        long now = System.currentTimeMillis();
        // A delay is set only for a future start; start_at equal to now plus 60000 gives a delay
        // slightly under 60000 ms, because now is taken after the ensure call.
        if (startAt > now) {
            queueOpts.put("delay", startAt - now);
        }
        if (!repeatOpts.isEmpty()) {
            queueOpts.put("repeat", repeatOpts);
        }

        Map<String, Object> jobData = new LinkedHashMap<>();
        jobData.put("product", product);
        jobData.put("env", env);
        jobData.put("event", jobTag);
        jobData.put("app", agent);
        jobData.put("input", original.getOrDefault("input", Map.of()));
        // retries accepts any Number and otherwise defaults to 0.
        jobData.put("retries", original.get("retries") instanceof Number n ? n.longValue() : 0L);
        jobData.put("start_at", startAt);
        // session and cache are forwarded only when their keys are present, even if their values
        // are null.
        if (original.containsKey("session")) {
            jobData.put("session", original.get("session"));
        }
        if (original.containsKey("cache")) {
            jobData.put("cache", original.get("cache"));
        }

        jobsService.enqueueForProcessor(jobId, "action", jobData, queueOpts);

        boolean recurring = !repeatOpts.isEmpty();
        Long nextRunAt = null;
        if (recurring && schedule.get("every") instanceof Number every) {
            // For example, startAt 1000000 with every 60000 gives 1060000, while every 200 gives
            // 1001000 because of the 1000 ms floor. Cron schedules get no next_run_at.
            nextRunAt = startAt + Math.max(1000L, every.longValue());
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("job_id", jobId);
        // The same now decides between scheduled and queued, so it matches whether a delay was
        // set.
        out.put("status", startAt > now ? "scheduled" : "queued");
        out.put("scheduled_at", startAt);
        out.put("recurring", recurring);
        if (nextRunAt != null) {
            out.put("next_run_at", nextRunAt);
        }
        out.put("processing_ms", System.currentTimeMillis() - wallStart);
        return out;
    }

    /**
     * Copies only the listed keys. Non-empty toolSchemas are preferred; otherwise each tool map is
     * sent with its handler entry removed and its keys turned into strings. When neither is
     * present, no tools key is sent.
     */
    private Map<String, Object> buildProductAgentPayload(Map<String, Object> def) {
        Map<String, Object> p = new LinkedHashMap<>();
        for (String k : List.of(
                "tag", "name", "description", "model", "modelConfig", "systemPrompt", "termination", "memory",
                "humanInLoop", "streaming", "inputSchema", "envs", "resilience"
        )) {
            if (def.containsKey(k)) {
                p.put(k, def.get(k));
            }
        }
        Object ts = def.get("toolSchemas");
        if (ts instanceof List<?> list && !list.isEmpty()) {
            p.put("tools", ts);
        } else if (def.get("tools") instanceof List<?> tools) {
            List<Map<String, Object>> schemas = new ArrayList<>();
            for (Object o : tools) {
                if (o instanceof Map<?, ?> m) {
                    Map<String, Object> sm = new LinkedHashMap<>();
                    for (Map.Entry<?, ?> e : m.entrySet()) {
                        if (!"handler".equals(String.valueOf(e.getKey()))) {
                            sm.put(String.valueOf(e.getKey()), e.getValue());
                        }
                    }
                    schemas.add(sm);
                }
            }
            p.put("tools", schemas);
        }
        return p;
    }

    /**
     * This method and the four below it call ProductsService directly by product id and leave the
     * local registry untouched.
     */
    public void createAgent(String productId, Map<String, Object> agentPayload) {
        productsService.createAgent(productId, agentPayload);
    }

    public void updateAgent(String productId, Map<String, Object> agentPayload) {
        productsService.updateAgent(productId, agentPayload);
    }

    public Map<String, Object> fetchAgent(String productId, String tag) {
        return productsService.fetchAgent(productId, tag);
    }

    public List<Map<String, Object>> fetchAgents(String productId) {
        return productsService.fetchAgents(productId);
    }

    public void deleteAgent(String productId, String tag) {
        productsService.deleteAgent(productId, tag);
    }

    private static long parseStartAt(Map<String, Object> schedule) {
        // start_at may be epoch milliseconds or an ISO-8601 instant string with a zone; an
        // unparsable string falls back to the current time, the same as a missing value.
        Object sa = schedule.get("start_at");
        if (sa instanceof Number n) {
            return n.longValue();
        }
        if (sa instanceof String s && !s.isBlank()) {
            try {
                return Instant.parse(s).toEpochMilli();
            } catch (Exception ignored) {
                // fallthrough
            }
        }
        return System.currentTimeMillis();
    }

    private static Map<String, Object> buildRepeatOptions(Map<String, Object> schedule) {
        if (schedule == null || schedule.isEmpty()) {
            return Map.of();
        }
        // limit, endDate and tz are copied only alongside cron or every; for example, {limit: 5}
        // alone yields no repeat options, so the job is not recurring.
        boolean has = schedule.get("cron") != null || schedule.get("every") != null;
        if (!has) {
            return Map.of();
        }
        Map<String, Object> repeat = new LinkedHashMap<>();
        if (schedule.get("cron") != null) {
            repeat.put("cron", schedule.get("cron"));
        }
        if (schedule.get("every") != null) {
            repeat.put("every", schedule.get("every"));
        }
        if (schedule.get("limit") != null) {
            repeat.put("limit", schedule.get("limit"));
        }
        if (schedule.get("endDate") != null) {
            repeat.put("endDate", schedule.get("endDate"));
        }
        if (schedule.get("tz") != null) {
            repeat.put("tz", schedule.get("tz"));
        }
        return repeat;
    }

    private static String str(Object o) {
        // Numbers and other objects become their String.valueOf text, and null becomes an empty
        // string.
        return o == null ? "" : String.valueOf(o);
    }
}
