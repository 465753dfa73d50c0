/*
 * Maps the generic adapter calls onto DynamoDB through one AWS SDK client that connect builds and
 * stores, so every method that sends a request, except testConnection, needs a prior successful
 * connect and otherwise fails with a configuration error. Tables hold items keyed by a string
 * partition attribute id, and each table name passes through an optional prefix taken from the
 * connect options. Rows arrive as maps of plain Java values, become attribute values through
 * toItem and toAttr, and come back through fromItem as strings, number text and booleans. SDK
 * failures surface as DatabaseError, a connection error from connect and a query error elsewhere,
 * while testConnection reports them in its result map.
 */
package app.zalravan.sdk.database.adapters;

import app.zalravan.sdk.database.types.DatabaseType;
import app.zalravan.sdk.database.types.DatabaseTypes;
import app.zalravan.sdk.database.utils.DatabaseError;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Live DynamoDB adapter using the AWS SDK v2.
 *
 * <p>DynamoDB is key-value/document oriented. The adapter exposes it through the
 * generic {@code query/insert/update/delete} surface using a fixed partition key {@code id}.</p>
 */
public class DynamoDbDriverLiveAdapter extends BaseAdapter {
    /**
     * Set by connect and replaced on each reconnect; closeQuietly closes it and sets it to null,
     * which makes ensureConnected fail until connect succeeds again.
     */
    private software.amazon.awssdk.services.dynamodb.DynamoDbClient client;
    /**
     * Prepended to every table name by tableName and stripped again by listTables; connect resets
     * it to the tablePrefix option, or to empty when that option is missing or not a String.
     */
    private String tablePrefix = "";

    @Override
    protected DatabaseType databaseType() {
        return DatabaseType.DYNAMODB;
    }

    /**
     * Whether the live driver adapter should be used.
     */
    public static boolean shouldUse(Map<String, Object> options) {
        // An explicit "live" option (Boolean true or the string "true") takes precedence over the
        // ZALRAVAN_LIVE environment flag, but credentials are still required.
        if (options != null && isTruthy(options.get("live"))) {
            return hasCredentials(options);
        }
        if (!"true".equalsIgnoreCase(System.getenv("ZALRAVAN_LIVE"))) {
            return false;
        }
        return hasCredentials(options);
    }

    @Override
    public Map<String, Object> connect(Map<String, Object> options) {
        // Options are stored before the client is built, so they stay recorded even when connect
        // then fails.
        connectionOptions = options;
        try {
            // Any earlier client is closed first so a reconnect does not leave it open; connected
            // becomes true only after the new client exists.
            closeQuietly();
            client = createClient(options);
            tablePrefix = strOf(options, "tablePrefix");
            connected = true;
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("connected", true);
            result.put("driver", "dynamodb");
            result.put("live", true);
            result.put("databaseType", databaseType().name());
            return result;
        } catch (software.amazon.awssdk.core.exception.SdkException e) {
            // Leaves client null, so later calls fail in ensureConnected even if connected is
            // still true from an earlier connect.
            closeQuietly();
            throw new DatabaseError("Failed to connect to DynamoDB: " + e.getMessage(),
                    DatabaseTypes.DatabaseErrorType.CONNECTION_ERROR, e);
        }
    }

    @Override
    public Map<String, Object> testConnection(Map<String, Object> options) {
        // Uses a separate client closed by try-with-resources, so client and connected are never
        // touched; a listing limited to one name is a small request that still needs a reachable
        // endpoint and accepted credentials.
        try (software.amazon.awssdk.services.dynamodb.DynamoDbClient testClient = createClient(options)) {
            testClient.listTables(software.amazon.awssdk.services.dynamodb.model.ListTablesRequest.builder().limit(1).build());
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("success", true);
            result.put("connected", true);
            result.put("databaseType", databaseType().name());
            return result;
        } catch (software.amazon.awssdk.core.exception.SdkException e) {
            // Failures are returned in the map instead of thrown, unlike connect.
            return Map.of("success", false, "error", e.getMessage());
        }
    }

    @Override
    public void disconnect() {
        // Sends nothing when no client exists; connected is cleared either way.
        closeQuietly();
        connected = false;
    }

    @Override
    public List<Map<String, Object>> query(String table, Map<String, Object> where, int limit, int offset) {
        ensureConnected();
        try {
            // Key lookup when filtering on the partition key alone.
            if (where != null && where.size() == 1 && where.containsKey("id")) {
                // This path ignores limit and offset and returns zero or one row; a where map
                // holding id plus other keys falls through to the filtered scan.
                software.amazon.awssdk.services.dynamodb.model.GetItemResponse out = client.getItem(
                        software.amazon.awssdk.services.dynamodb.model.GetItemRequest.builder()
                                .tableName(tableName(table))
                                .key(Map.of("id", toAttr(where.get("id"))))
                                .build());
                // A key with no stored item yields an empty or absent item map, reported as no
                // rows.
                if (out.item() == null || out.item().isEmpty()) {
                    return List.of();
                }
                return List.of(fromItem(out.item()));
            }
            software.amazon.awssdk.services.dynamodb.model.ScanRequest.Builder scanReq =
                    software.amazon.awssdk.services.dynamodb.model.ScanRequest.builder().tableName(tableName(table));
            // Where entries become an equality filter through #wN and :wN placeholders.
            boolean filtered = where != null && !where.isEmpty();
            if (filtered) {
                Map<String, String> names = new LinkedHashMap<>();
                Map<String, software.amazon.awssdk.services.dynamodb.model.AttributeValue> values = new LinkedHashMap<>();
                // For where {status: "open"} this builds the filter "#w0 = :w0" with #w0 mapped to
                // status and :w0 to the string attribute open; several entries are joined with
                // AND.
                List<String> conds = placeholderEqualities(where, "#w", ":w", names, values);
                scanReq.filterExpression(String.join(" AND ", conds))
                        .expressionAttributeNames(names)
                        .expressionAttributeValues(values);
            }
            // Without a filter, the scan reads limit + offset items so that limit items remain after
            // skipping. For example, limit 10 and offset 20 requests 30 items and drops the first 20.
            // Only the first scan page is read.
            if (limit > 0 && !filtered) {
                // With a filter no scan limit is set, because DynamoDB counts that limit against
                // items read before filtering, which could leave fewer matches than asked for;
                // limit and offset then apply only to what the returned page holds.
                scanReq.limit(limit + Math.max(offset, 0));
            }
            software.amazon.awssdk.services.dynamodb.model.ScanResponse out = client.scan(scanReq.build());
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, software.amazon.awssdk.services.dynamodb.model.AttributeValue> item : out.items()) {
                rows.add(fromItem(item));
            }
            // An offset past the end clamps to the list size and yields an empty list; subList
            // returns views of rows, not copies.
            if (offset > 0) {
                rows = rows.subList(Math.min(offset, rows.size()), rows.size());
            }
            // Trims the filtered case, or an unfiltered page larger than limit, down to limit; a
            // limit of zero or less returns everything read.
            if (limit > 0 && rows.size() > limit) {
                rows = rows.subList(0, limit);
            }
            return rows;
        } catch (software.amazon.awssdk.core.exception.SdkException e) {
            throw queryError(e);
        }
    }

    @Override
    public int insert(String table, List<Map<String, Object>> rows) {
        // Empty or null input returns 0 before the connection check, so it does not throw when
        // disconnected.
        if (rows == null || rows.isEmpty()) {
            return 0;
        }
        ensureConnected();
        try {
            for (Map<String, Object> row : rows) {
                // Copies each row so the id default is not written into the caller's map.
                Map<String, Object> item = new LinkedHashMap<>(row);
                // Rows without id get the current System.nanoTime value as decimal text; an
                // existing id, even a non-String one, is kept and converted by toAttr.
                item.putIfAbsent("id", String.valueOf(System.nanoTime()));
                // Items are written one PutItem at a time, and a put replaces any item with the
                // same id; if a later put fails, earlier ones stay written and the error is thrown
                // without a count.
                client.putItem(software.amazon.awssdk.services.dynamodb.model.PutItemRequest.builder()
                        .tableName(tableName(table)).item(toItem(item)).build());
            }
            return rows.size();
        } catch (software.amazon.awssdk.core.exception.SdkException e) {
            throw queryError(e);
        }
    }

    @Override
    public int update(String table, Map<String, Object> where, Map<String, Object> setValues) {
        ensureConnected();
        // Only the id entry of where is used, as the key; other where entries are ignored. A
        // missing id or nothing to set returns 0 without a request, after the connection check.
        if (where == null || !where.containsKey("id") || setValues == null || setValues.isEmpty()) {
            return 0;
        }
        try {
            Map<String, String> names = new LinkedHashMap<>();
            Map<String, software.amazon.awssdk.services.dynamodb.model.AttributeValue> values = new LinkedHashMap<>();
            // For setValues {name: "a", age: 3} the expression becomes "SET #k0 = :v0, #k1 = :v1".
            List<String> expr = placeholderEqualities(setValues, "#k", ":v", names, values);
            client.updateItem(software.amazon.awssdk.services.dynamodb.model.UpdateItemRequest.builder()
                    .tableName(tableName(table))
                    .key(Map.of("id", toAttr(where.get("id"))))
                    .updateExpression("SET " + String.join(", ", expr))
                    .expressionAttributeNames(names)
                    .expressionAttributeValues(values)
                    .build());
            // Returns 1 once the request succeeds; the count is not read from the response.
            return 1;
        } catch (software.amazon.awssdk.core.exception.SdkException e) {
            throw queryError(e);
        }
    }

    @Override
    public int delete(String table, Map<String, Object> where) {
        ensureConnected();
        // As in update, only the id entry selects the item; without it nothing is sent.
        if (where == null || !where.containsKey("id")) {
            return 0;
        }
        try {
            client.deleteItem(software.amazon.awssdk.services.dynamodb.model.DeleteItemRequest.builder()
                    .tableName(tableName(table)).key(Map.of("id", toAttr(where.get("id")))).build());
            // Counts 1 whenever the request succeeds, whether or not an item with that id existed.
            return 1;
        } catch (software.amazon.awssdk.core.exception.SdkException e) {
            throw queryError(e);
        }
    }

    @Override
    public boolean tableExists(String table) {
        ensureConnected();
        try {
            // Existence is tested with DescribeTable, mapping the not-found error to false while
            // other SDK errors still throw; the catch order matters because
            // ResourceNotFoundException is itself an SdkException.
            client.describeTable(software.amazon.awssdk.services.dynamodb.model.DescribeTableRequest.builder()
                    .tableName(tableName(table)).build());
            return true;
        } catch (software.amazon.awssdk.services.dynamodb.model.ResourceNotFoundException e) {
            return false;
        } catch (software.amazon.awssdk.core.exception.SdkException e) {
            throw queryError(e);
        }
    }

    @Override
    public List<String> listTables() {
        ensureConnected();
        try {
            List<String> names = client.listTables().tableNames();
            List<String> tables = new ArrayList<>();
            for (String name : names) {
                // With a prefix, other tables are skipped and the prefix is removed, so prefix
                // dev_ turns dev_users into users; with no prefix, substring(0) keeps each name
                // whole.
                if (!tablePrefix.isEmpty() && !name.startsWith(tablePrefix)) {
                    continue;
                }
                tables.add(name.substring(tablePrefix.length()));
            }
            return tables;
        } catch (software.amazon.awssdk.core.exception.SdkException e) {
            throw queryError(e);
        }
    }

    @Override
    public Map<String, Object> schema(String table) {
        // Reports a fixed layout without contacting DynamoDB or checking the connection: one id
        // column of string type S, matching the key createTable declares.
        Map<String, Object> col = new LinkedHashMap<>();
        col.put("name", "id");
        col.put("type", "S");
        return Map.of("table", table, "columns", List.of(col));
    }

    @Override
    public void createTable(String table, List<Map<String, Object>> columns) {
        ensureConnected();
        // Returns early when the table is present, so repeat calls do not fail; the columns
        // argument is not used, since only the id key is declared.
        if (tableExists(table)) {
            return;
        }
        try {
            // On-demand billing avoids setting throughput. DynamoDB reports the table as CREATING
            // at first, so this waits until it exists before returning.
            client.createTable(software.amazon.awssdk.services.dynamodb.model.CreateTableRequest.builder()
                    .tableName(tableName(table))
                    .attributeDefinitions(software.amazon.awssdk.services.dynamodb.model.AttributeDefinition.builder()
                            .attributeName("id")
                            .attributeType(software.amazon.awssdk.services.dynamodb.model.ScalarAttributeType.S)
                            .build())
                    .keySchema(software.amazon.awssdk.services.dynamodb.model.KeySchemaElement.builder()
                            .attributeName("id")
                            .keyType(software.amazon.awssdk.services.dynamodb.model.KeyType.HASH)
                            .build())
                    .billingMode(software.amazon.awssdk.services.dynamodb.model.BillingMode.PAY_PER_REQUEST)
                    .build());
            client.waiter().waitUntilTableExists(software.amazon.awssdk.services.dynamodb.model.DescribeTableRequest.builder()
                    .tableName(tableName(table)).build());
        } catch (software.amazon.awssdk.core.exception.SdkException e) {
            throw queryError(e);
        }
    }

    @Override
    public void dropTable(String table) {
        ensureConnected();
        try {
            // Returns once DynamoDB accepts the request, without waiting for the table to be gone.
            client.deleteTable(software.amazon.awssdk.services.dynamodb.model.DeleteTableRequest.builder()
                    .tableName(tableName(table)).build());
        } catch (software.amazon.awssdk.core.exception.SdkException e) {
            throw queryError(e);
        }
    }

    private String tableName(String table) {
        // For prefix dev_ and table users this gives dev_users.
        return tablePrefix.isEmpty() ? table : tablePrefix + table;
    }

    private void ensureConnected() {
        // Both are checked because a failed reconnect can leave connected true with client null.
        if (!connected || client == null) {
            throw DatabaseError.configurationError("DynamoDB driver adapter is not connected");
        }
    }

    private void closeQuietly() {
        if (client != null) {
            try {
                client.close();
            } catch (RuntimeException e) {
                // ignore close failures
            }
            // Cleared even when close threw, so a closed client is never reused.
            client = null;
        }
    }

    private static DatabaseError queryError(software.amazon.awssdk.core.exception.SdkException e) {
        return new DatabaseError("DynamoDB query failed: " + e.getMessage(),
                DatabaseTypes.DatabaseErrorType.QUERY_ERROR, e);
    }

    private static software.amazon.awssdk.services.dynamodb.DynamoDbClient createClient(Map<String, Object> options) {
        // Options that are missing or not Strings count as empty, letting environment values fill
        // in.
        String region = strOf(options, "region");
        // Region order: the option, then ZALRAVAN_DYNAMO_REGION, AWS_REGION, AWS_DEFAULT_REGION,
        // and finally us-east-1.
        if (region.isEmpty()) {
            region = firstEnv("ZALRAVAN_DYNAMO_REGION", "AWS_REGION", "AWS_DEFAULT_REGION");
        }
        if (region.isEmpty()) {
            region = "us-east-1";
        }
        software.amazon.awssdk.services.dynamodb.DynamoDbClientBuilder builder =
                software.amazon.awssdk.services.dynamodb.DynamoDbClient.builder()
                        .region(software.amazon.awssdk.regions.Region.of(region));
        String accessKey = strOf(options, "accessKeyId");
        if (accessKey.isEmpty()) {
            accessKey = System.getenv("AWS_ACCESS_KEY_ID");
        }
        String secretKey = strOf(options, "secretAccessKey");
        if (secretKey.isEmpty()) {
            secretKey = System.getenv("AWS_SECRET_ACCESS_KEY");
        }
        // Static keys are set only when both parts are non-blank, each taken from its option first
        // and its environment variable second; otherwise the SDK's default credential lookup
        // applies.
        if (accessKey != null && !accessKey.isBlank() && secretKey != null && !secretKey.isBlank()) {
            builder.credentialsProvider(software.amazon.awssdk.auth.credentials.StaticCredentialsProvider.create(
                    software.amazon.awssdk.auth.credentials.AwsBasicCredentials.create(accessKey, secretKey)));
        }
        String endpoint = strOf(options, "endpoint");
        if (endpoint.isEmpty()) {
            endpoint = System.getenv("ZALRAVAN_DYNAMO_ENDPOINT");
        }
        // A non-blank endpoint, from the option or ZALRAVAN_DYNAMO_ENDPOINT, replaces the region's
        // normal service endpoint.
        if (endpoint != null && !endpoint.isBlank()) {
            builder.endpointOverride(java.net.URI.create(endpoint));
        }
        return builder.build();
    }

    private static boolean hasCredentials(Map<String, Object> options) {
        // True when the options hold both keys or a region, or when AWS_ACCESS_KEY_ID, AWS_REGION
        // or ZALRAVAN_DYNAMO_REGION is non-blank; a region alone is enough.
        if (options != null) {
            String ak = strOf(options, "accessKeyId");
            String sk = strOf(options, "secretAccessKey");
            if (!ak.isEmpty() && !sk.isEmpty()) {
                return true;
            }
            if (!strOf(options, "region").isEmpty()) {
                return true;
            }
        }
        return notBlankEnv("AWS_ACCESS_KEY_ID")
                || notBlankEnv("AWS_REGION")
                || notBlankEnv("ZALRAVAN_DYNAMO_REGION");
    }

    private static boolean notBlankEnv(String name) {
        String v = System.getenv(name);
        return v != null && !v.isBlank();
    }

    /**
     * Returns the first non-blank variable in the given order, or an empty string so callers can
     * test with isEmpty.
     */
    private static String firstEnv(String... names) {
        for (String name : names) {
            String v = System.getenv(name);
            if (v != null && !v.isBlank()) {
                return v;
            }
        }
        return "";
    }

    /**
     * Null options, a missing key and non-String values all give an empty string, never null.
     */
    private static String strOf(Map<String, Object> options, String key) {
        if (options == null) {
            return "";
        }
        Object v = options.get(key);
        return v instanceof String s ? s : "";
    }

    /**
     * Accepts Boolean true or a string equal to true ignoring case; anything else, null included,
     * is false.
     */
    private static boolean isTruthy(Object value) {
        if (value instanceof Boolean b) {
            return b;
        }
        if (value instanceof String s) {
            return "true".equalsIgnoreCase(s);
        }
        return false;
    }

    /** "nameN = valueN" for each entry, in order, with the names and values put in the maps. */
    private static List<String> placeholderEqualities(Map<String, Object> entries, String namePrefix, String valuePrefix,
            Map<String, String> names, Map<String, software.amazon.awssdk.services.dynamodb.model.AttributeValue> values) {
        // Numbers each placeholder pair by the list size before adding, so the first entry gets
        // suffix 0 and the rest follow the map's iteration order; placeholders keep attribute
        // names that are DynamoDB reserved words from breaking the expression.
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, Object> e : entries.entrySet()) {
            String nk = namePrefix + out.size();
            String vk = valuePrefix + out.size();
            out.add(nk + " = " + vk);
            names.put(nk, e.getKey());
            values.put(vk, toAttr(e.getValue()));
        }
        return out;
    }

    private static software.amazon.awssdk.services.dynamodb.model.AttributeValue toAttr(Object value) {
        // String, Boolean and Number map to the S, BOOL and N types; a Number is sent as its
        // toString text, so Integer 42 becomes N "42".
        if (value instanceof String s) {
            return software.amazon.awssdk.services.dynamodb.model.AttributeValue.builder().s(s).build();
        }
        if (value instanceof Boolean b) {
            return software.amazon.awssdk.services.dynamodb.model.AttributeValue.builder().bool(b).build();
        }
        if (value instanceof Number n) {
            return software.amazon.awssdk.services.dynamodb.model.AttributeValue.builder().n(n.toString()).build();
        }
        // Any other value, null included, is stored as its String.valueOf text, so null becomes
        // the string null.
        return software.amazon.awssdk.services.dynamodb.model.AttributeValue.builder().s(String.valueOf(value)).build();
    }

    private static Map<String, Object> fromItem(Map<String, software.amazon.awssdk.services.dynamodb.model.AttributeValue> item) {
        Map<String, Object> row = new LinkedHashMap<>();
        if (item == null) {
            return row;
        }
        for (Map.Entry<String, software.amazon.awssdk.services.dynamodb.model.AttributeValue> e : item.entrySet()) {
            // Values go through attrValue, so a number written as Integer 3 reads back as the
            // string 3.
            row.put(e.getKey(), attrValue(e.getValue()));
        }
        return row;
    }

    /**
     * Extract the scalar value (string, number, boolean) held by an attribute.
     * Other attribute kinds fall back to the attribute's {@code toString()} form.
     */
    private static Object attrValue(software.amazon.awssdk.services.dynamodb.model.AttributeValue v) {
        if (v == null) {
            return null;
        }
        // Checks S, then N, then BOOL; the N branch returns the number's text, not a Number.
        if (v.s() != null) {
            return v.s();
        }
        if (v.n() != null) {
            return v.n();
        }
        if (v.bool() != null) {
            return v.bool();
        }
        return v.toString();
    }

    private static Map<String, software.amazon.awssdk.services.dynamodb.model.AttributeValue> toItem(Map<String, Object> row) {
        Map<String, software.amazon.awssdk.services.dynamodb.model.AttributeValue> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : row.entrySet()) {
            out.put(e.getKey(), toAttr(e.getValue()));
        }
        return out;
    }
}
