/*
 * Creates, updates, fetches, lists and deletes model components of a product, each identified by a
 * trimmed tag and carrying a per-environment envs list. Each CRUD method resolves the product by
 * tag. Create, update and delete then check whether the model exists and send one updateProduct
 * body marked with component "model" and an action; create and update re-read the row afterwards.
 * Env rows are checked against the product's env components, and a plain apiKey is encrypted with
 * the product's private key, while secret references and rows lacking a key are stored as given.
 * updateConfig replaces the env and request context and pushes the new context into the shared
 * ProductsService.
 */
package app.zalravan.sdk.models;

import app.zalravan.sdk.core.EnvType;
import app.zalravan.sdk.core.RequestContext;
import app.zalravan.sdk.core.observability.SdkTelemetry;
import app.zalravan.sdk.products.services.ProductFieldCrypto;
import app.zalravan.sdk.products.services.ProductsService;
import app.zalravan.sdk.secrets.SecretsResolver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;


/**
 * Generic <strong>model</strong> component CRUD over the product API.
 *
 * <p>Each logical model is one component row; per-env settings live in its {@code envs} list.
 *
 * <p><b>Input conventions:</b>
 * <ul>
 *   <li>{@code product} — product <strong>tag</strong>.</li>
 *   <li>{@code tag} — model tag (create/update/fetch/delete).</li>
 *   <li>Create/update — {@code envs} is a <strong>list</strong>; each row includes {@code slug} and
 *       optional fields (for example {@code apiKey}, {@code baseUrl}).</li>
 * </ul>
 *
 * <p>All public CRUD methods are wrapped with {@link SdkTelemetry#trace} for SDK spans.
 */
public class ModelService {

    /**
     * Values sent in the component and action fields of request bodies, and used as the component
     * kind when reading rows back.
     */
    private static final String COMPONENT_MODEL = "model";
    private static final String COMPONENT_ENV = "env";
    private static final String ACTION_CREATE = "create";
    private static final String ACTION_UPDATE = "update";
    private static final String ACTION_DELETE = "delete";

    private EnvType env;
    private RequestContext auth;
    private final ProductsService products;

    public ModelService(EnvType env, RequestContext auth, ProductsService productsService) {
        this.env = Objects.requireNonNull(env);
        this.auth = Objects.requireNonNull(auth);
        this.products = Objects.requireNonNull(productsService);
    }

    public void updateConfig(EnvType env, RequestContext nextAuth) {
        SdkTelemetry.trace("ModelService.updateConfig", () -> updateConfigInternal(env, nextAuth));
    }

    private void updateConfigInternal(EnvType env, RequestContext nextAuth) {
        // A null env keeps the current one, so a caller can replace only the request context.
        if (env != null) {
            this.env = env;
        }
        // A null context throws here, after a non-null env has already been stored but before
        // ProductsService is updated.
        this.auth = Objects.requireNonNull(nextAuth);
        products.updateAuth(nextAuth);
    }

    public EnvType env() {
        return env;
    }

    public RequestContext auth() {
        return auth;
    }

    public ProductsService products() {
        return products;
    }

    // ─── CRUD ───

    /**
     * Create a model component under a product.
     *
     * <p><b>Input:</b> {@code product} (tag), {@code tag}, {@code envs} (list of {@code slug} + fields),
     * plus other model fields at top level copied into the component.
     *
     * @return created model row, or {@code Map.of()} if not found after create
     */
    public Map<String, Object> create(Map<String, Object> input) {
        return SdkTelemetry.trace("ModelService.create", () -> createInternal(input));
    }

    private Map<String, Object> createInternal(Map<String, Object> input) {
        Objects.requireNonNull(input, "input");
        String productTag = str(input.get("product"));
        if (productTag.isEmpty()) {
            throw new IllegalArgumentException("product is required");
        }
        Map<String, Object> product = products.fetchProductByTag(productTag);
        if (product == null || product.isEmpty()) {
            throw new IllegalStateException("Product not found for tag: " + productTag);
        }
        // An empty document id is treated as a broken product record rather than a missing
        // product.
        String productId = ProductsService.productDocumentId(product);
        if (productId.isEmpty()) {
            throw new IllegalStateException("Product id missing for tag: " + productTag);
        }

        Object tagObj = input.get("tag");
        // The tag is trimmed, so " gpt " and "gpt" name the same model in the duplicate check
        // below.
        String modelTag = str(tagObj);
        if (modelTag.isEmpty()) {
            throw new IllegalArgumentException("tag is required");
        }

        Map<String, Object> existing = products.fetchProductComponentByTag(productId, COMPONENT_MODEL, modelTag);
        if (existing != null && !existing.isEmpty()) {
            throw new IllegalStateException("Model with tag '" + modelTag + "' already exists");
        }

        // An empty key turns off apiKey encryption for every env row rather than failing the
        // create.
        String privateKey = productPrivateKey(product);
        // envs must be a List of maps; any other type fails with ClassCastException here.
        List<Map<String, Object>> envsIn = (List<Map<String, Object>>) input.get("envs");
        if (envsIn == null || envsIn.isEmpty()) {
            throw new IllegalArgumentException("envs is required");
        }

        // Every supplied row must name an existing env component, and the loop below requires
        // every product env with a non-blank slug to appear among the rows; with product envs dev
        // and prod, envs [dev] fails on prod.
        List<Map<String, Object>> processed = processEnvsForWrite(envsIn, productId, privateKey);
        List<Map<String, Object>> productEnvs = products.fetchProductComponents(productId, COMPONENT_ENV);
        for (Map<String, Object> pe : productEnvs) {
            String slug = str(pe.get("slug"));
            if (slug.isEmpty()) {
                continue;
            }
            boolean found = false;
            for (Map<String, Object> e : processed) {
                // Both sides are trimmed before comparing, so surrounding spaces in a supplied
                // slug do not fail coverage.
                if (slug.equals(str(e.get("slug")))) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                throw new IllegalStateException("Product env '" + slug
                        + "' is not defined. Please provide API key configuration for all environments.");
            }
        }

        Map<String, Object> body = new LinkedHashMap<>();
        // Every input field except product is copied. tag is then set to the trimmed value, envs is
        // replaced by the processed copy, and component and action are set last so input cannot
        // override them.
        for (Map.Entry<String, Object> e : input.entrySet()) {
            if ("product".equals(e.getKey())) {
                continue;
            }
            body.put(e.getKey(), e.getValue());
        }
        // Overwrites the raw input tag copied in the loop above with its trimmed form.
        body.put("tag", modelTag);
        body.put("envs", processed);
        body.put("component", COMPONENT_MODEL);
        body.put("action", ACTION_CREATE);
        products.updateProduct(productId, body);

        // The row is read back rather than built locally, so the result shows what the server
        // stored; if it is not found, the result is an empty map.
        Map<String, Object> created = products.fetchProductComponentByTag(productId, COMPONENT_MODEL, modelTag);
        return created != null ? created : Map.of();
    }

    /**
     * Update an existing model on a product.
     *
     * <p><b>Input:</b> {@code product} (tag), {@code tag}, plus fields to patch (including optional
     * {@code envs} list merged by {@code slug}).
     *
     * @return updated model row, or {@code Map.of()} if not found after update
     */
    public Map<String, Object> update(Map<String, Object> input) {
        return SdkTelemetry.trace("ModelService.update", () -> updateInternal(input));
    }

    private Map<String, Object> updateInternal(Map<String, Object> input) {
        Objects.requireNonNull(input, "input");
        String productTag = str(input.get("product"));
        String modelTag = str(input.get("tag"));
        // Unlike create, both tags are checked together before any lookup, so a missing product
        // reports the combined message.
        if (productTag.isEmpty() || modelTag.isEmpty()) {
            throw new IllegalArgumentException("product and tag are required");
        }

        Map<String, Object> product = products.fetchProductByTag(productTag);
        if (product == null || product.isEmpty()) {
            throw new IllegalStateException("Product not found for tag: " + productTag);
        }
        String productId = ProductsService.productDocumentId(product);
        if (productId.isEmpty()) {
            throw new IllegalStateException("Product id missing for tag: " + productTag);
        }

        Map<String, Object> existing = products.fetchProductComponentByTag(productId, COMPONENT_MODEL, modelTag);
        if (existing == null || existing.isEmpty()) {
            throw new IllegalStateException("Model with tag '" + modelTag + "' not found");
        }

        String privateKey = productPrivateKey(product);
        // Every input key except product is a patch field, including tag itself.
        Map<String, Object> patch = new LinkedHashMap<>(input);
        patch.remove("product");
        // Only a present envs key triggers merging; an explicit null merges an empty patch list,
        // which keeps the existing envs rather than clearing them.
        if (patch.containsKey("envs")) {
            List<Map<String, Object>> patchEnvs = (List<Map<String, Object>>) patch.get("envs");
            List<Map<String, Object>> prevEnvs = (List<Map<String, Object>>) existing.get("envs");
            // Copied so that merging never mutates the maps held in the fetched existing row.
            List<Map<String, Object>> previous = prevEnvs != null ? copyEnvList(prevEnvs) : new ArrayList<>();
            List<Map<String, Object>> merged = mergeEnvUpdates(previous, patchEnvs != null ? patchEnvs : List.of(),
                    productId, privateKey);
            patch.put("envs", merged);
        }

        // Starting from the full existing row resends untouched fields unchanged, while each
        // top-level patch field replaces the whole old value; envs is the only field merged per
        // entry.
        Map<String, Object> body = new LinkedHashMap<>(existing);
        for (Map.Entry<String, Object> e : patch.entrySet()) {
            body.put(e.getKey(), e.getValue());
        }
        // Set after the patch so input cannot change the component kind or action.
        body.put("component", COMPONENT_MODEL);
        body.put("action", ACTION_UPDATE);
        products.updateProduct(productId, body);

        Map<String, Object> updated = products.fetchProductComponentByTag(productId, COMPONENT_MODEL, modelTag);
        return updated != null ? updated : Map.of();
    }

    /**
     * Fetch one model row.
     *
     * <p><b>Input:</b> {@code product} (tag), {@code tag}.
     *
     * @return model row, or {@code null} when the product cannot be resolved or the tag is empty
     */
    public Map<String, Object> fetch(Map<String, Object> input) {
        return SdkTelemetry.trace("ModelService.fetch", () -> fetchInternal(input));
    }

    private Map<String, Object> fetchInternal(Map<String, Object> input) {
        // Null input is tolerated here and yields null rather than an exception.
        String productTag = str(input != null ? input.get("product") : null);
        String modelTag = str(input != null ? input.get("tag") : null);
        String productId = products.resolveProductIdByTag(productTag);
        // An unresolved product or blank tag returns null, unlike create and update, which throw.
        if (productId.isEmpty() || modelTag.isEmpty()) {
            return null;
        }
        return products.fetchProductComponentByTag(productId, COMPONENT_MODEL, modelTag);
    }

    /**
     * List all models for a product.
     *
     * <p><b>Input:</b> {@code product} (tag).
     */
    public List<Map<String, Object>> fetchAll(Map<String, Object> input) {
        return SdkTelemetry.trace("ModelService.fetchAll", () -> fetchAllInternal(input));
    }

    private List<Map<String, Object>> fetchAllInternal(Map<String, Object> input) {
        String productTag = str(input != null ? input.get("product") : null);
        String productId = products.resolveProductIdByTag(productTag);
        // An unresolved product gives an empty list, as does a null component list from the API.
        if (productId.isEmpty()) {
            return List.of();
        }
        List<Map<String, Object>> raw = products.fetchProductComponents(productId, COMPONENT_MODEL);
        return raw != null ? raw : List.of();
    }

    /**
     * Delete a model component from a product.
     *
     * <p><b>Input:</b> {@code product} (tag), {@code tag}.
     */
    public void delete(Map<String, Object> input) {
        SdkTelemetry.trace("ModelService.delete", () -> deleteInternal(input));
    }

    private void deleteInternal(Map<String, Object> input) {
        String productTag = str(input != null ? input.get("product") : null);
        String modelTag = str(input != null ? input.get("tag") : null);
        if (productTag.isEmpty() || modelTag.isEmpty()) {
            throw new IllegalArgumentException("product and tag are required");
        }
        Map<String, Object> product = products.fetchProductByTag(productTag);
        if (product == null || product.isEmpty()) {
            throw new IllegalStateException("Product not found for tag: " + productTag);
        }
        String productId = ProductsService.productDocumentId(product);
        Map<String, Object> existing = products.fetchProductComponentByTag(productId, COMPONENT_MODEL, modelTag);
        if (existing == null || existing.isEmpty()) {
            throw new IllegalStateException("Model with tag '" + modelTag + "' not found");
        }
        // The delete body carries only the trimmed tag plus component and action; no other model
        // fields are sent.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("tag", modelTag);
        body.put("component", COMPONENT_MODEL);
        body.put("action", ACTION_DELETE);
        products.updateProduct(productId, body);
    }

    // ─── envs (create) ───

    private List<Map<String, Object>> processEnvsForWrite(
            List<Map<String, Object>> envs, String productId, String privateKey) {
        // Row order is kept, and each row is copied so the caller's maps are never changed.
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> env : envs) {
            Map<String, Object> row = new LinkedHashMap<>(env);
            Object slugObj = row.get("slug");
            // The slug is not trimmed here, unlike the coverage check in create, so it is looked
            // up exactly as given.
            String slug = slugObj != null ? String.valueOf(slugObj) : "";
            if (slug.isEmpty()) {
                throw new IllegalArgumentException("Each env entry requires slug");
            }
            // One env lookup is made per row.
            Map<String, Object> envComponent = products.fetchProductComponentByTag(productId, COMPONENT_ENV, slug);
            if (envComponent == null || envComponent.isEmpty()) {
                throw new IllegalStateException("Env " + slug + " does not exist");
            }
            Object apiKey = row.get("apiKey");
            // Rows without an apiKey, with an empty one, or on a product without a private key are
            // stored as given.
            if (apiKey == null || String.valueOf(apiKey).isEmpty() || privateKey.isEmpty()) {
                out.add(row);
                continue;
            }
            String ak = String.valueOf(apiKey);
            // Secret references are stored verbatim instead of being encrypted.
            if (SecretsResolver.isSecretReference(ak).isSecret()) {
                out.add(row);
                continue;
            }
            row.put("apiKey", ProductFieldCrypto.encrypt(ak, privateKey));
            out.add(row);
        }
        return out;
    }

    // ─── envs (update merge) ───

    /**
     * Merge {@code patches} into {@code previous} by {@code slug}: patch fields override; previous
     * entries keep the keys the patch does not mention. A non-empty {@code apiKey} that is not a
     * secret reference is encrypted with the product's private key.
     */
    private List<Map<String, Object>> mergeEnvUpdates(
            List<Map<String, Object>> previous,
            List<Map<String, Object>> patches,
            String productId,
            String privateKey) {
        // Example: previous [{slug dev, apiKey K, baseUrl u}] patched with [{slug dev, baseUrl v}]
        // becomes [{slug dev, apiKey K, baseUrl v}], while a patch row with slug prod that is not
        // in previous is appended at the end.
        List<Map<String, Object>> result = copyEnvList(previous);
        for (Map<String, Object> patchEnv : patches) {
            String slug = str(patchEnv.get("slug"));
            if (slug.isEmpty()) {
                // Patch rows without a slug are skipped silently, whereas create rejects them.
                continue;
            }
            Map<String, Object> envDef = products.fetchProductComponentByTag(productId, COMPONENT_ENV, slug);
            if (envDef == null || envDef.isEmpty()) {
                throw new IllegalStateException("Env " + slug + " does not exist");
            }
            int idx = indexOfSlug(result, slug);
            Map<String, Object> merged = new LinkedHashMap<>();
            if (idx >= 0) {
                merged.putAll(result.get(idx));
            }
            for (Map.Entry<String, Object> e : patchEnv.entrySet()) {
                merged.put(e.getKey(), e.getValue());
            }
            // Only the patch's own apiKey is encrypted, so a key carried over from the previous
            // row keeps its stored value.
            Object apiKey = patchEnv.get("apiKey");
            if (apiKey != null && !String.valueOf(apiKey).isEmpty() && !privateKey.isEmpty()) {
                String ak = String.valueOf(apiKey);
                if (!SecretsResolver.isSecretReference(ak).isSecret()) {
                    merged.put("apiKey", ProductFieldCrypto.encrypt(ak, privateKey));
                }
            }
            if (idx >= 0) {
                result.set(idx, merged);
            } else {
                result.add(merged);
            }
        }
        return result;
    }

    /**
     * Returns the index of the first row whose trimmed slug matches, or -1 when none does.
     */
    private static int indexOfSlug(List<Map<String, Object>> envs, String slug) {
        for (int i = 0; i < envs.size(); i++) {
            if (slug.equals(str(envs.get(i).get("slug")))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Each row map is copied shallowly; nested values inside a row are still shared with the
     * input.
     */
    private static List<Map<String, Object>> copyEnvList(List<Map<String, Object>> in) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> m : in) {
            out.add(new LinkedHashMap<>(m));
        }
        return out;
    }

    /**
     * The snake_case key is checked first and the camelCase key only when it is absent; neither
     * gives an empty string.
     */
    private static String productPrivateKey(Map<String, Object> product) {
        Object k = product.get("private_key");
        if (k == null) {
            k = product.get("privateKey");
        }
        return k != null ? String.valueOf(k) : "";
    }

    /**
     * Null becomes an empty string, and any other value is rendered with String.valueOf and then
     * trimmed.
     */
    private static String str(Object o) {
        return o == null ? "" : String.valueOf(o).trim();
    }
}
