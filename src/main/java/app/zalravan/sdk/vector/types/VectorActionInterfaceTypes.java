/*
 * Defines the records and the operation enum that describe a vector action: its stored definition,
 * its query or upsert template, its parameters, and the option records for the create, update,
 * execute, fetch and delete calls, plus the result of running one. Most records check their
 * required components for null in compact constructors, so a missing value fails with a
 * NullPointerException named after the component. VectorActionMaps converts the template and
 * parameter records to and from string-keyed maps.
 */
package app.zalravan.sdk.vector.types;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Vector action SDK types. */
public final class VectorActionInterfaceTypes {

  /**
   * Private so the class serves only as a holder for the nested types and is never instantiated.
   */
  private VectorActionInterfaceTypes() {}

  public enum VectorActionOperation {
    QUERY("query"),
    FIND_SIMILAR("find_similar"),
    UPSERT("upsert"),
    UPSERT_ONE("upsert_one"),
    FETCH("fetch"),
    FETCH_ONE("fetch_one"),
    LIST("list"),
    COUNT("count"),
    EXISTS("exists"),
    UPDATE("update"),
    DELETE_BY_IDS("delete_by_ids"),
    DELETE_BY_FILTER("delete_by_filter"),
    DELETE_ALL("delete_all"),
    LIST_NAMESPACES("list_namespaces"),
    GET_STATS("get_stats"),
    DESCRIBE_INDEX("describe_index");

    private final String wire;

    VectorActionOperation(String wire) {
      this.wire = wire;
    }

    public String wire() {
      return wire;
    }

    /**
     * Null or blank input yields QUERY, as does any name that matches nothing. Otherwise the text
     * is trimmed, lower-cased and has hyphens turned into underscores before it is compared with
     * each wire name, so " Find-Similar " becomes "find_similar" and returns FIND_SIMILAR.
     */
    public static VectorActionOperation fromWire(String raw) {
      if (raw == null || String.valueOf(raw).isBlank()) {
        return QUERY;
      }
      String n = String.valueOf(raw).trim().toLowerCase().replace('-', '_');
      for (VectorActionOperation op : values()) {
        if (op.wire.equals(n)) {
          return op;
        }
      }
      String enumish = n.toUpperCase();
      try {
        return VectorActionOperation.valueOf(enumish);
      } catch (IllegalArgumentException ignored) {
        return QUERY;
      }
    }

    /**
     * Returns the canonical wire form after fromWire's matching, so "DELETE-ALL" gives
     * "delete_all" and an unrecognised value gives "query".
     */
    public static String normalizeWire(String raw) {
      return fromWire(raw).wire();
    }
  }

  /**
   * The name, path and type components must be non-null. The primitive required flag is false
   * unless set, and defaultValue and description may be null.
   */
  public record VectorActionParam(
      String name,
      String path,
      String type,
      boolean required,
      Object defaultValue,
      String description) {
    public VectorActionParam {
      Objects.requireNonNull(name, "name");
      Objects.requireNonNull(path, "path");
      Objects.requireNonNull(type, "type");
    }
  }

  /** Query/upsert template variables. */
  public record VectorActionTemplate(
      String namespace,
      Object topK,
      Boolean includeMetadata,
      Boolean includeValues,
      Object ids,
      String id,
      String text,
      Object vector,
      Object filter,
      Object limit,
      Object vectors,
      Object metadata,
      Map<String, Object> extra) {}

  /**
   * Name, tag, operation and template are required, while parameters and both timestamps may be
   * null. The operation is kept as free text and is not checked against VectorActionOperation
   * here.
   */
  public record VectorActionDefinition(
      String name,
      String tag,
      String operation,
      String description,
      VectorActionTemplate template,
      List<VectorActionParam> parameters,
      Instant createdAt,
      Instant updatedAt) {
    public VectorActionDefinition {
      Objects.requireNonNull(name, "name");
      Objects.requireNonNull(tag, "tag");
      Objects.requireNonNull(operation, "operation");
      Objects.requireNonNull(template, "template");
    }
  }

  /**
   * Each identifying field, the operation and the template must be given. Only the description and
   * the parameters may be null.
   */
  public record VectorActionCreateOptions(
      String product,
      String vector,
      String name,
      String actionTag,
      String operation,
      String description,
      VectorActionTemplate template,
      List<VectorActionParam> parameters) {
    public VectorActionCreateOptions {
      Objects.requireNonNull(product, "product");
      Objects.requireNonNull(vector, "vector");
      Objects.requireNonNull(name, "name");
      Objects.requireNonNull(actionTag, "actionTag");
      Objects.requireNonNull(operation, "operation");
      Objects.requireNonNull(template, "template");
    }
  }

  /**
   * Only product, vector and actionTag are required. Name, description, template and parameters
   * may each be null.
   */
  public record VectorActionUpdateOptions(
      String product,
      String vector,
      String actionTag,
      String name,
      String description,
      VectorActionTemplate template,
      List<VectorActionParam> parameters) {
    public VectorActionUpdateOptions {
      Objects.requireNonNull(product, "product");
      Objects.requireNonNull(vector, "vector");
      Objects.requireNonNull(actionTag, "actionTag");
    }
  }

  /**
   * The input map is required and may be empty; session is the only component that may be null.
   */
  public record VectorActionExecuteOptions(
      String product,
      String env,
      String vector,
      String action,
      Map<String, Object> input,
      String session) {
    public VectorActionExecuteOptions {
      Objects.requireNonNull(product, "product");
      Objects.requireNonNull(env, "env");
      Objects.requireNonNull(vector, "vector");
      Objects.requireNonNull(action, "action");
      Objects.requireNonNull(input, "input");
    }
  }

  /**
   * actionTag is not checked, so it may be null.
   */
  public record VectorActionFetchOptions(String product, String vector, String actionTag) {
    public VectorActionFetchOptions {
      Objects.requireNonNull(product, "product");
      Objects.requireNonNull(vector, "vector");
    }
  }

  public record VectorActionDeleteOptions(String product, String vector, String actionTag) {
    public VectorActionDeleteOptions {
      Objects.requireNonNull(product, "product");
      Objects.requireNonNull(vector, "vector");
      Objects.requireNonNull(actionTag, "actionTag");
    }
  }

  /**
   * No component is checked. executionTime is a boxed Long and may be null.
   */
  public record VectorActionResult(
      boolean success,
      Object data,
      String error,
      Long executionTime,
      VectorActionTemplate resolvedTemplate) {}
}
