/*
 * Forwards every CRUD, aggregation, schema and transaction call to the shared service, first
 * copying the caller's options and stamping in this connection's database and env. Schema and
 * Triggers are inner classes, and a fresh instance comes back from each schema() or triggers()
 * call; all of them read the outer connection's fields, and the Triggers instances share the
 * connection's single TriggerProcessor. Backend trigger calls need a non-empty product and prefix
 * bare tags with the database name. Local calls work on the processor alone. load() connects the
 * two sides by fetching backend triggers, converting each one to a definition and registering it
 * per table.
 */
package app.zalravan.sdk.database;

import app.zalravan.sdk.database.adapters.BaseAdapter;
import app.zalravan.sdk.database.triggers.TriggerBuilders;
import app.zalravan.sdk.database.triggers.TriggerProcessor;
import app.zalravan.sdk.database.types.TransactionTypes;
import app.zalravan.sdk.database.types.TriggerTypes;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Installation-scoped database surface bound to a database, env and product. Every
 * operation is forwarded to the {@link DatabaseService} with the database and env
 * injected into its options.
 */
public final class DatabaseConnection {

    private final DatabaseService service;
    private final String database;
    private final String env;
    private final String product;
    /**
     * Computed once from the normalized product; product "shop", database "main" and env "prod"
     * give "shop:main:prod", while a null product gives ":main:prod".
     */
    private final String contextKey;
    /**
     * One processor per connection, shared by every Triggers instance that triggers() returns, so
     * local registrations outlive any single helper object.
     */
    private final TriggerProcessor triggerProcessor = new TriggerProcessor();

    public DatabaseConnection(DatabaseService service, String database, String env, String product) {
        this.service = Objects.requireNonNull(service, "service");
        this.database = Objects.requireNonNull(database, "database");
        this.env = Objects.requireNonNull(env, "env");
        // A null product becomes "" so that contextKey never holds "null" and ensureProduct can
        // reject the connection for backend trigger calls.
        this.product = product != null ? product : "";
        this.contextKey = this.product + ":" + database + ":" + env;
        // Hands the processor this connection's product and database as its default context.
        this.triggerProcessor.setDefaultContext(this.product, this.database);
    }

    public String database() { return database; }
    public String env() { return env; }
    public String product() { return product; }

    /** Adapter-family access. */
    public BaseAdapter getAdapter() {
        // The adapter is looked up by "product:database:env", the service's key, built in the constructor.
        return service.getAdapterByContextKey(contextKey);
    }

    // ── Base CRUD ──
    public Map<String, Object> query(Map<String, Object> options) { return service.query(withScope(options)); }
    /**
     * Each forwarder passes a new map from withScope, so the caller's map is never mutated and any
     * database or env key the caller supplied is replaced.
     */
    public Map<String, Object> insert(Map<String, Object> options) { return service.insert(withScope(options)); }
    public Map<String, Object> update(Map<String, Object> options) { return service.update(withScope(options)); }
    public Map<String, Object> delete(Map<String, Object> options) { return service.delete(withScope(options)); }
    public Map<String, Object> upsert(Map<String, Object> options) { return service.upsert(withScope(options)); }
    public Map<String, Object> raw(Map<String, Object> options) { return service.raw(withScope(options)); }

    // ── Aggregation ──
    public Number count(Map<String, Object> options) { return service.count(withScope(options)); }
    /**
     * Aggregations are scoped the same way; the Number or Object result comes back from the
     * service unchanged.
     */
    public Number sum(Map<String, Object> options) { return service.sum(withScope(options)); }
    public Number avg(Map<String, Object> options) { return service.avg(withScope(options)); }
    public Object min(Map<String, Object> options) { return service.min(withScope(options)); }
    public Object max(Map<String, Object> options) { return service.max(withScope(options)); }
    public Map<String, Object> aggregate(Map<String, Object> options) { return service.aggregate(withScope(options)); }
    public List<Map<String, Object>> groupBy(Map<String, Object> options) { return service.groupBy(withScope(options)); }

    // ── Schema helper ──
    public final class Schema {
        /**
         * Payloads built with Map.of reject null keys and values with a NullPointerException, so a
         * null name fails here before any service call.
         */
        public void create(String name, List<Map<String, Object>> columns) {
            service.createTable(withScope(Map.of("table", name, "columns", columns)));
        }
        public void drop(String name) {
            service.dropTable(withScope(Map.of("table", name)));
        }
        public boolean exists(String name) {
            return service.tableExists(withScope(Map.of("table", name)));
        }
        public List<String> list() {
            return service.listTables(withScope(Map.of()));
        }
        public Map<String, Object> describe(String name) {
            return service.getTableSchema(withScope(Map.of("table", name)));
        }
        public Map<String, Object> info(String name) {
            return service.getCollectionInfo(withScope(Map.of("name", name)));
        }
        public List<Map<String, Object>> listWithInfo() {
            return service.listTablesWithInfo(withScope(Map.of()));
        }
        public void createIndex(String table, Map<String, Object> index) {
            // A LinkedHashMap accepts a null index map, which Map.of in the sibling methods would
            // reject.
            Map<String, Object> op = new LinkedHashMap<>();
            op.put("table", table);
            op.put("index", index);
            service.createIndex(withScope(op));
        }
        public void dropIndex(String table, String indexName) {
            service.dropIndex(withScope(Map.of("table", table, "index", indexName)));
        }
        public List<Map<String, Object>> indexes(String table) {
            return service.listIndexes(withScope(Map.of("table", table)));
        }
        public Map<String, Object> createCollection(String name, List<Map<String, Object>> fields) {
            return service.createCollection(withScope(Map.of("name", name, "fields", fields)));
        }
        public Map<String, Object> dropCollection(String name) {
            return service.dropCollection(withScope(Map.of("name", name)));
        }
        public Map<String, Object> renameCollection(String oldName, String newName) {
            return service.renameCollection(withScope(Map.of("oldName", oldName, "newName", newName)));
        }
        public Map<String, Object> addField(String collection, Map<String, Object> field) {
            return service.addField(withScope(Map.of("collection", collection, "field", field)));
        }
        public Map<String, Object> dropField(String collection, String fieldName) {
            return service.dropField(withScope(Map.of("collection", collection, "fieldName", fieldName)));
        }
        public Map<String, Object> renameField(String collection, String oldName, String newName) {
            return service.renameField(withScope(Map.of("collection", collection, "oldName", oldName, "newName", newName)));
        }
        public Map<String, Object> modifyField(String collection, String fieldName, Map<String, Object> changes) {
            return service.modifyField(withScope(Map.of("collection", collection, "fieldName", fieldName, "changes", changes)));
        }
        public Map<String, Object> addConstraint(String collection, Map<String, Object> constraint) {
            return service.addConstraint(withScope(Map.of("collection", collection, "constraint", constraint)));
        }
        public Map<String, Object> dropConstraint(String collection, String constraintName, boolean cascade) {
            // The cascade flag is nested under "options" rather than placed at the top level of
            // the payload.
            return service.dropConstraint(withScope(Map.of("collection", collection,
                    "constraintName", constraintName,
                    "options", Map.of("cascade", cascade))));
        }
    }

    /**
     * Schema holds no state of its own, so a new instance per call is cheap and still bound to
     * this connection.
     */
    public Schema schema() { return new Schema(); }

    // ── Transactions ──
    public TransactionTypes.Transaction beginTransaction(Map<String, Object> options) {
        return service.beginTransaction(withScope(options));
    }
    public <T> T transaction(Map<String, Object> options, TransactionTypes.TransactionCallback<T> callback) throws Exception {
        // The callback is passed straight through, and any exception it or the service throws
        // reaches the caller.
        return service.transaction(withScope(options), callback);
    }

    // ── Trigger helper ──
    public final class Triggers {

        public void create(Map<String, Object> trigger) {
            // The product check runs before the trigger map is read, so a connection without a
            // product fails even on valid input.
            ensureProduct("create triggers");
            String tag = String.valueOf(trigger.getOrDefault("tag", ""));
            // Bare tags are scoped to the database: "orders" becomes "main:orders", while any tag
            // already containing ':' is kept as it is, even one naming another database; a missing
            // tag becomes "main:".
            String scoped = tag.contains(":") ? tag : (database + ":" + tag);
            // The body is a copy, so rewriting the tag leaves the caller's map untouched.
            Map<String, Object> body = new LinkedHashMap<>(trigger);
            body.put("tag", scoped);
            service.createTrigger(product, body);
        }

        public void update(Map<String, Object> trigger) {
            ensureProduct("update triggers");
            String tag = String.valueOf(trigger.getOrDefault("tag", ""));
            // Uses the same scoping rule as create, so a bare tag updates the trigger that create
            // stored under its scoped name.
            String scoped = tag.contains(":") ? tag : (database + ":" + tag);
            Map<String, Object> body = new LinkedHashMap<>(trigger);
            body.put("tag", scoped);
            service.updateTrigger(product, body);
        }

        public Map<String, Object> fetch(String triggerTag) {
            ensureProduct("fetch triggers");
            // A null triggerTag throws a NullPointerException from contains before the service is
            // called.
            String resolved = triggerTag.contains(":") ? triggerTag : (database + ":" + triggerTag);
            return service.fetchTrigger(product, resolved);
        }

        public List<Map<String, Object>> fetchAll() {
            ensureProduct("fetch triggers");
            // Fetches every trigger for this product and database; list() and its filters build on
            // this result.
            return service.fetchTriggers(product, database);
        }

        /**
         * List installation triggers, optionally filtered client-side by table / event /
         * enabled flag.
         */
        public List<Map<String, Object>> list(Map<String, Object> filters) {
            List<Map<String, Object>> all = fetchAll();
            // Null or empty filters return the fetched list itself without filtering.
            if (filters == null || filters.isEmpty()) return all;
            return all.stream().filter(t -> {
                if (filters.get("table") != null) {
                    Object tables = t.get("tables");
                    // The filter value is compared by its string form, so a table filter of 7
                    // matches "7". A trigger whose "tables" is missing or not a List is dropped
                    // here, even though load() registers such a trigger under "*".
                    if (!(tables instanceof List<?> l) || !l.contains(String.valueOf(filters.get("table")))) return false;
                }
                if (filters.get("event") != null) {
                    Object events = t.get("events");
                    if (!(events instanceof List<?> l) || !l.contains(String.valueOf(filters.get("event")))) return false;
                }
                // containsKey is used, so an explicit null filter keeps only triggers whose
                // enabled is null or absent; Objects.equals is strict, so Boolean.TRUE does not
                // match the string "true".
                if (filters.containsKey("enabled")) {
                    Object en = t.get("enabled");
                    if (!Objects.equals(filters.get("enabled"), en)) return false;
                }
                return true;
            }).toList();
        }

        public List<Map<String, Object>> list() { return list(Map.of()); }

        public boolean delete(String triggerTag) {
            ensureProduct("delete triggers");
            String resolved = triggerTag.contains(":") ? triggerTag : (database + ":" + triggerTag);
            service.deleteTrigger(product, resolved);
            // Returns true whenever deleteTrigger returns without throwing; failures reach the
            // caller as exceptions instead of false.
            return true;
        }

        /** Local registration into the in-process processor. */
        public void register(String table, TriggerTypes.TriggerDefinition definition) {
            // Local registration needs no product and never contacts the backend.
            triggerProcessor.register(table, definition);
        }

        public void registerAll(List<TriggerProcessor.TableTrigger> triggers) {
            triggerProcessor.registerAll(triggers);
        }

        public boolean unregister(String table, String name) {
            return triggerProcessor.unregister(table, name);
        }

        public List<TriggerTypes.TriggerDefinition> getTriggersForEvent(String table, TriggerTypes.TriggerEvent event) {
            return triggerProcessor.getTriggersForEvent(table, event);
        }

        public List<TriggerTypes.TriggerResult> execute(TriggerTypes.TriggerEvent event,
                                                        Map<String, Object> contextLike) {
            // Missing context entries are filled with defaults by toContext before the processor
            // runs.
            TriggerTypes.TriggerContext ctx = toContext(event, contextLike);
            return triggerProcessor.executeTriggers(event, ctx);
        }

        /**
         * Load installation-scoped triggers from the backend into the local processor:
         * for each fetched trigger, parse its definition and register it against its
         * declared tables (or "*" when none).
         */
        public void load() {
            ensureProduct("load triggers");
            // load() only calls register and never unregisters, so each call registers every
            // fetched definition again.
            List<Map<String, Object>> backendTriggers = service.fetchTriggers(product, database);
            for (Map<String, Object> trigger : backendTriggers) {
                TriggerTypes.TriggerDefinition definition = toDefinition(trigger);
                List<String> tables = trigger.get("tables") instanceof List<?> l
                        ? l.stream().map(String::valueOf).toList()
                        : List.<String>of();
                // A trigger listing ["orders","users"] is registered twice, once per table; a
                // trigger with no tables goes under "*".
                List<String> targetTables = (tables == null || tables.isEmpty())
                        ? List.of("*") : tables;
                for (String t : targetTables) {
                    triggerProcessor.register(t, definition);
                }
            }
        }

        public void setZalravanInstance(Object instance) {
            triggerProcessor.setZalravanInstance(instance);
            // Install the service's runner for trigger actions, and let this connection's
            // processor run its actions through it.
            service.installDatabaseTriggerActionRunner();
            // The method reference captures the processor object returned at this moment, so a
            // processor the service swaps in later would not be used.
            triggerProcessor.setActionRunner(service.getTriggerProcessor()::executeActionByType);
        }

        public TriggerProcessor getProcessor() { return triggerProcessor; }

        /**
         * These accessors expose the builder singleton and the enum constants; values() returns a
         * new array on each call.
         */
        public TriggerBuilders Trigger() { return TriggerBuilders.INSTANCE; }
        public TriggerTypes.TriggerEvent[] TriggerEvent() { return TriggerTypes.TriggerEvent.values(); }
        public TriggerTypes.TriggerTiming[] TriggerTiming() { return TriggerTypes.TriggerTiming.values(); }
        public TriggerTypes.TriggerActionType[] TriggerActionType() { return TriggerTypes.TriggerActionType.values(); }

        @SuppressWarnings("unchecked")
        private static TriggerTypes.TriggerDefinition toDefinition(Map<String, Object> m) {
            // The definition name is the stored tag, which is usually already scoped, for example
            // "main:orders"; a missing tag gives the string "null".
            String name = String.valueOf(m.get("tag"));
            String description = m.get("description") != null ? String.valueOf(m.get("description")) : null;
            List<TriggerTypes.TriggerEvent> events = m.get("events") instanceof List<?> l
                    ? l.stream().map(DatabaseConnection::parseEvent).toList() : List.<TriggerTypes.TriggerEvent>of();
            List<String> tables = m.get("tables") instanceof List<?> l
                    ? l.stream().map(String::valueOf).toList() : List.<String>of();
            Map<String, Object> condition = m.get("condition") instanceof Map<?, ?> cm ? (Map<String, Object>) cm : null;
            List<Map<String, Object>> actions = m.get("actions") instanceof List<?> l
                    ? l.stream()
                        .filter(Map.class::isInstance).map(Map.class::cast)
                        .map(a -> flattenAction((Map<?, ?>) a)).toList()
                    : List.<Map<String, Object>>of();
            // A value of the wrong type becomes null instead of failing. A priority of 2.9 becomes
            // 2 through intValue.
            Boolean enabled = m.get("enabled") instanceof Boolean b ? b : null;
            Integer priority = m.get("priority") instanceof Number n ? n.intValue() : null;
            // A missing tags entry becomes null, while missing events and tables become empty
            // lists.
            List<String> tags = m.get("tags") instanceof List<?> l
                    ? l.stream().map(String::valueOf).toList() : null;
            return new TriggerTypes.TriggerDefinition(name, description, events, tables,
                    condition, actions, enabled, priority, tags);
        }

        private void ensureProduct(String op) {
            // The constructor never leaves product null, so in practice only the empty-string case
            // triggers this.
            if (product == null || product.isEmpty()) {
                throw new IllegalStateException(
                        "Product tag is required to " + op + ". Use connect() with product parameter.");
            }
        }
    }

    public Triggers triggers() { return new Triggers(); }

    // ── internals ──

    /** Build a {@link TriggerTypes.TriggerContext} from the minimal context-like map. */
    @SuppressWarnings("unchecked")
    private TriggerTypes.TriggerContext toContext(TriggerTypes.TriggerEvent event, Map<String, Object> ctx) {
        // A null context is treated as an empty map, so every field takes its default.
        Map<String, Object> c = ctx != null ? ctx : Map.of();
        // The defaults are table "", an empty record, operation "insert" and the current time; a
        // missing user, metadata, previous record or changedFields stays null.
        String table = String.valueOf(c.getOrDefault("table", ""));
        Map<String, Object> record = c.get("record") instanceof Map<?, ?> m
                ? (Map<String, Object>) m : Map.<String, Object>of();
        Map<String, Object> previousRecord = c.get("previousRecord") instanceof Map<?, ?> m
                ? (Map<String, Object>) m : null;
        List<String> changed = c.get("changedFields") instanceof List<?> l
                ? l.stream().map(String::valueOf).toList() : null;
        String operation = String.valueOf(c.getOrDefault("operation", "insert"));
        // Only an Instant is honored; a timestamp of any other type, such as epoch millis, is
        // replaced by Instant.now().
        Instant ts = c.get("timestamp") instanceof Instant i ? i : Instant.now();
        Map<String, Object> user = c.get("user") instanceof Map<?, ?> m
                ? (Map<String, Object>) m : null;
        // The transaction object is passed through untyped and unchecked.
        Object tx = c.get("transaction");
        Map<String, Object> metadata = c.get("metadata") instanceof Map<?, ?> m
                ? (Map<String, Object>) m : null;
        return new TriggerTypes.TriggerContext(event, table, database, env, product,
                record, previousRecord, changed, operation, ts, user, tx, metadata);
    }

    /** Clone options and inject installation scope (database + env). */
    private Map<String, Object> withScope(Map<String, Object> options) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        // Null options produce a map that holds only the two scope keys.
        if (options != null) out.putAll(options);
        // The scope keys are put after the copy so that they win over caller-supplied values.
        out.put("database", database);
        out.put("env", env);
        return out;
    }

    private static TriggerTypes.TriggerEvent parseEvent(Object raw) {
        String s = String.valueOf(raw);
        for (TriggerTypes.TriggerEvent ev : TriggerTypes.TriggerEvent.values()) {
            // Matches the event's wire form or its enum name, ignoring case; the first constant in
            // declaration order that matches is returned.
            if (ev.wire().equalsIgnoreCase(s) || ev.name().equalsIgnoreCase(s)) return ev;
        }
        throw new IllegalArgumentException("Unknown trigger event: " + s);
    }

    /**
     * Flatten an action into a single bag for the processor: merge {@code config}
     * first, then let the known top-level fields override.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> flattenAction(Map<?, ?> action) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        Object cfg = action.get("config");
        // A config that is not a map is ignored, and only the listed top-level keys are kept.
        if (cfg instanceof Map<?, ?> m) out.putAll((Map<String, Object>) m);
        // Top-level fields take precedence.
        for (String k : List.of("type", "name", "condition", "timing", "retry", "timeout", "continueOnError")) {
            // containsKey lets an explicit top-level null override config: with config {timeout:
            // 30} and a top-level timeout of 10 the result is 10, and a top-level null gives null.
            if (action.containsKey(k)) out.put(k, action.get(k));
        }
        return out;
    }
}
