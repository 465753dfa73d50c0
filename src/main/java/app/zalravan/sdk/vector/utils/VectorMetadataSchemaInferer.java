/*
 * Infers a per-field schema from metadata samples. Each value is classified into a
 * VectorMetadataValueType and counted per field in a Bucket. The most frequent type becomes the
 * inferred type, its share of occurrences becomes the confidence, and matching filter operators
 * are attached. inferFromVectorRows first pulls map-valued "metadata" entries out of raw rows.
 * toWireMap turns the result into nested maps of wire strings.
 */
package app.zalravan.sdk.vector.utils;

import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Infers a metadata schema from sample vector metadata maps. */
public final class VectorMetadataSchemaInferer {
  private VectorMetadataSchemaInferer() {}

  public enum VectorMetadataValueType {
    STRING("string"),
    NUMBER("number"),
    BOOLEAN("boolean"),
    DATE("date"),
    ARRAY("array"),
    OBJECT("object"),
    NULL("null"),
    UNKNOWN("unknown");

    private final String wire;
    VectorMetadataValueType(String wire) { this.wire = wire; }
    public String wire() { return wire; }
  }

  public record VectorMetadataFieldSchema(
    String field,
    VectorMetadataValueType inferredType,
    List<VectorMetadataValueType> mixedTypes,
    int occurrence,
    double confidence,
    List<String> suggestedOperators) {}

  public record VectorMetadataSchema(List<VectorMetadataFieldSchema> fields, int sampleCount) {}

  public static VectorMetadataSchema inferVectorMetadataSchema(List<Map<String, Object>> samples) {
    // Null or empty input gives an empty schema with sampleCount 0.
    int sampleCount = samples == null ? 0 : samples.size();
    if (sampleCount == 0) return new VectorMetadataSchema(List.of(), 0);

    Map<String, Bucket> bucket = new LinkedHashMap<>();
    for (Map<String, Object> sample : samples) {
      // Null samples are skipped but still counted in sampleCount.
      if (sample == null) continue;
      for (Map.Entry<String, Object> e : sample.entrySet()) {
        String field = String.valueOf(e.getKey());
        // A key present with a null value counts as NULL and adds an occurrence; an absent key
        // adds nothing.
        VectorMetadataValueType type = detectValueType(e.getValue());
        bucket.computeIfAbsent(field, k -> new Bucket()).add(type);
      }
    }

    List<VectorMetadataFieldSchema> fields = new ArrayList<>();
    for (Map.Entry<String, Bucket> en : bucket.entrySet()) {
      String field = en.getKey();
      Bucket info = en.getValue();
      List<Map.Entry<VectorMetadataValueType, Integer>> sortedTypes = info.sortedTypeEntries();
      // When types tie on count, the sort keeps HashMap iteration order, so the winner of a tie is
      // not fixed by the code.
      VectorMetadataValueType inferredType = sortedTypes.isEmpty()
        ? VectorMetadataValueType.UNKNOWN : sortedTypes.get(0).getKey();
      int domCount = sortedTypes.isEmpty() ? 0 : sortedTypes.get(0).getValue();
      // Example: a field seen 4 times, 3 as NUMBER and 1 as STRING, gives inferredType NUMBER and
      // confidence 3/4 = 0.75.
      double confidence = info.occurrence() > 0 ? (double) domCount / info.occurrence() : 0;
      // mixedTypes lists every type seen, dominant one included, most frequent first, e.g.
      // [NUMBER, STRING].
      List<VectorMetadataValueType> mixedTypes = sortedTypes.stream()
        .map(Map.Entry::getKey).toList();
      fields.add(new VectorMetadataFieldSchema(
        field, inferredType, mixedTypes, info.occurrence(), confidence,
        operatorsForType(inferredType)));
    }

    // Orders by occurrence descending, then by field name: a(5), c(5), b(2) sort as a, c, b.
    fields.sort(Comparator.comparingInt(VectorMetadataFieldSchema::occurrence).reversed()
      .thenComparing(VectorMetadataFieldSchema::field));
    return new VectorMetadataSchema(List.copyOf(fields), sampleCount);
  }

  public static VectorMetadataSchema inferFromVectorRows(List<Map<String, Object>> vectorRows) {
    List<Map<String, Object>> samples = new ArrayList<>();
    if (vectorRows != null) {
      for (Map<String, Object> row : vectorRows) {
        if (row == null) continue;
        // Rows whose "metadata" is missing or not a Map are dropped, so sampleCount counts only
        // rows with map metadata.
        Object metaObj = row.get("metadata");
        if (metaObj instanceof Map<?, ?> meta) {
          Map<String, Object> copy = new HashMap<>();
          // Keys go through String.valueOf, so a null key becomes "null", and keys with the same
          // string form overwrite each other.
          for (Map.Entry<?, ?> e : meta.entrySet()) copy.put(String.valueOf(e.getKey()), e.getValue());
          samples.add(copy);
        }
      }
    }
    return inferVectorMetadataSchema(samples);
  }

  public static Map<String, Object> inferFromVectorRowsToMap(List<Map<String, Object>> vectorRows) {
    return toWireMap(inferFromVectorRows(vectorRows));
  }

  public static Map<String, Object> toWireMap(VectorMetadataSchema schema) {
    // A null schema maps to empty fields and a sampleCount of 0.
    if (schema == null) return Map.of("fields", List.of(), "sampleCount", 0);
    List<Map<String, Object>> fieldMaps = new ArrayList<>();
    for (VectorMetadataFieldSchema f : schema.fields()) {
      fieldMaps.add(fieldToWireMap(f));
    }
    return Map.of("fields", fieldMaps, "sampleCount", schema.sampleCount());
  }

  private static Map<String, Object> fieldToWireMap(VectorMetadataFieldSchema f) {
    List<String> mixed = f.mixedTypes().stream().map(VectorMetadataValueType::wire).toList();
    // Map.of rejects null values, which holds for schemas built here because field names come from
    // String.valueOf and types and operator lists are never null.
    return Map.of(
      "field", f.field(),
      "inferredType", f.inferredType().wire(),
      "mixedTypes", mixed,
      "occurrence", f.occurrence(),
      "confidence", f.confidence(),
      "suggestedOperators", f.suggestedOperators());
  }

  /**
   * Values that are none of these kinds, such as Java arrays or Sets, become UNKNOWN.
   */
  private static VectorMetadataValueType detectValueType(Object value) {
    if (value == null) return VectorMetadataValueType.NULL;
    if (value instanceof List) return VectorMetadataValueType.ARRAY;
    if (value instanceof Number) return VectorMetadataValueType.NUMBER;
    if (value instanceof Boolean) return VectorMetadataValueType.BOOLEAN;
    if (value instanceof Map) return VectorMetadataValueType.OBJECT;
    if (value instanceof String s) {
      if (isDateLikeString(s)) return VectorMetadataValueType.DATE;
      return VectorMetadataValueType.STRING;
    }
    return VectorMetadataValueType.UNKNOWN;
  }

  private static boolean isDateLikeString(String value) {
    // Strings shorter than a yyyy-MM-dd value are never dates, so parsing is skipped.
    if (value.length() < 10) return false;
    // Tries an instant with a zone marker, then a date-time with offset, then a plain date; a
    // local date-time without an offset fails all three and stays STRING.
    try { Instant.parse(value); return true; } catch (DateTimeParseException ignored) {}
    try { OffsetDateTime.parse(value); return true; } catch (DateTimeParseException ignored) {}
    try {
      LocalDate.parse(value, DateTimeFormatter.ISO_LOCAL_DATE);
      return true;
    } catch (DateTimeParseException ignored) {
      return false;
    }
  }

  /**
   * The strings match MetadataFilterOperator wires; DATE shares NUMBER's comparison operators.
   */
  private static List<String> operatorsForType(VectorMetadataValueType type) {
    return switch (type) {
      case STRING -> List.of("$eq", "$ne", "$contains", "$startsWith", "$endsWith", "$in", "$nin", "$exists");
      case NUMBER, DATE -> List.of("$eq", "$ne", "$gt", "$gte", "$lt", "$lte", "$in", "$nin", "$exists");
      case BOOLEAN -> List.of("$eq", "$ne", "$exists");
      case ARRAY -> List.of("$contains", "$in", "$nin", "$exists");
      case OBJECT -> List.of("$exists");
      case NULL, UNKNOWN -> List.of("$exists");
    };
  }

  /**
   * Per-field counter: occurrence always equals the sum of typeCounts values, since add updates
   * both.
   */
  private static final class Bucket {
    private final Map<VectorMetadataValueType, Integer> typeCounts = new HashMap<>();
    private int occurrence;

    void add(VectorMetadataValueType type) {
      occurrence++;
      typeCounts.merge(type, 1, Integer::sum);
    }

    int occurrence() { return occurrence; }

    List<Map.Entry<VectorMetadataValueType, Integer>> sortedTypeEntries() {
      List<Map.Entry<VectorMetadataValueType, Integer>> list = new ArrayList<>(typeCounts.entrySet());
      // Sorts by count, highest first.
      list.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
      return list;
    }
  }
}
