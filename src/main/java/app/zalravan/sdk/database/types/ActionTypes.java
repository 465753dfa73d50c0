/*
 * Immutable records describe a saved database action: its stored definition, the options for
 * creating, updating and executing it, and the template with its placeholders. Compact
 * constructors reject null for required components by throwing a NullPointerException named after
 * the component. A record that exists therefore always carries those values, while the other
 * components may be null. ParsedTemplate pairs a template with the placeholders found in it and
 * yields a resolved ActionTemplate from a map of values.
 */
package app.zalravan.sdk.database.types;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Saved-action types. */
public final class ActionTypes {

  private ActionTypes() {}

  /** A saved database action. */
  public record ActionDefinition(
      String name,
      String tag,
      String tableName,
      String operation,
      String description,
      ActionTemplate template,
      Map<String, Object> filterTemplate,
      Date createdAt,
      Date updatedAt) {
    /**
     * Only name, tag, tableName, operation and template are checked; description, filterTemplate,
     * createdAt and updatedAt may all be null.
     */
    public ActionDefinition {
      Objects.requireNonNull(name, "name");
      Objects.requireNonNull(tag, "tag");
      Objects.requireNonNull(tableName, "tableName");
      Objects.requireNonNull(operation, "operation");
      Objects.requireNonNull(template, "template");
    }
  }

  /** Template of an action, which may contain placeholders. */
  public record ActionTemplate(
      List<String> select,
      Object where,
      List<ActionOrderBy> orderBy,
      Object limit,
      Object offset,
      Object records,
      List<String> conflictColumns,
      Object operations,
      String query,
      List<Object> params) {}

  public record ActionOrderBy(String column, String order) {}

  /** Options for creating an action. */
  public record ActionCreateOptions(
      String name,
      String tag,
      String tableName,
      String operation,
      String description,
      ActionTemplate template,
      Map<String, Object> filterTemplate) {
    /**
     * These are the same five required components as ActionDefinition, without the two timestamps.
     */
    public ActionCreateOptions {
      Objects.requireNonNull(name, "name");
      Objects.requireNonNull(tag, "tag");
      Objects.requireNonNull(tableName, "tableName");
      Objects.requireNonNull(operation, "operation");
      Objects.requireNonNull(template, "template");
    }
  }

  /** Options for updating an action. */
  public record ActionUpdateOptions(
      String tag,
      String name,
      String description,
      ActionTemplate template,
      Map<String, Object> filterTemplate) {
    /**
     * The tag is the only required component; name, description, template and filterTemplate may
     * each be null.
     */
    public ActionUpdateOptions {
      Objects.requireNonNull(tag, "tag");
    }
  }

  /** Options for executing an action. */
  public record ActionExecuteOptions(
      String product, String env, String database, String action,
      Map<String, Object> input, String session, String cache) {
    /**
     * The session and cache components are unchecked and may be null; input must be a map, though
     * an empty one passes.
     */
    public ActionExecuteOptions {
      Objects.requireNonNull(product, "product");
      Objects.requireNonNull(env, "env");
      Objects.requireNonNull(database, "database");
      Objects.requireNonNull(action, "action");
      Objects.requireNonNull(input, "input");
    }
  }

  /** Placeholder descriptor detected in a template. */
  public record Placeholder(
      String name, String type, boolean required, Object defaultValue, String validation) {
    /**
     * Only name is checked; required is a primitive boolean, so it always holds true or false.
     */
    public Placeholder {
      Objects.requireNonNull(name, "name");
    }
  }

  /** ParsedTemplate — template + helpers to discover / resolve placeholders. */
  public interface ParsedTemplate {
    ActionTemplate original();

    List<Placeholder> placeholders();

    ActionTemplate resolve(Map<String, Object> values);
  }
}
