/*
 * Runtime exception for vector-layer failures, carrying a VectorErrorType and an optional
 * VectorDBType. It exposes them through the ZalravanError code and a wire map. The shorter
 * constructors and the factories all delegate to the four-argument constructor, supplying
 * UNKNOWN_ERROR or a fixed type and null for the parts they omit.
 */
package app.zalravan.sdk.vector.utils;

import app.zalravan.sdk.core.errors.ZalravanError;
import app.zalravan.sdk.vector.types.VectorTypes;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * VectorError — runtime exception for the vector layer, serializable to a wire map.
 */
public class VectorError extends RuntimeException implements ZalravanError {

  private final VectorTypes.VectorErrorType type;
  private final VectorTypes.VectorDBType dbType;

  public VectorError(String message) {
    this(message, VectorTypes.VectorErrorType.UNKNOWN_ERROR, null, null);
  }

  public VectorError(String message, VectorTypes.VectorErrorType type) {
    this(message, type, null, null);
  }

  /**
   * type is not null-checked, but code() and toWireMap() dereference it, so it must be non-null
   * for them to work; dbType and cause may be null.
   */
  public VectorError(String message, VectorTypes.VectorErrorType type, VectorTypes.VectorDBType dbType, Throwable cause) {
    super(message, cause);
    this.type = type;
    this.dbType = dbType;
  }

  public VectorTypes.VectorErrorType errorType() { return type; }
  public VectorTypes.VectorDBType dbType() { return dbType; }

  /**
   * Builds the code from the constant name: RATE_LIMIT_ERROR gives "VECTOR_RATE_LIMIT_ERROR".
   */
  @Override
  public String code() { return "VECTOR_" + type.name(); }

  public static VectorError connectionError(String message, VectorTypes.VectorDBType dbType) {
    return new VectorError(message, VectorTypes.VectorErrorType.CONNECTION_ERROR, dbType, null);
  }

  public static VectorError configurationError(String message) {
    return new VectorError(message, VectorTypes.VectorErrorType.CONFIGURATION_ERROR, null, null);
  }

  public Map<String, Object> toWireMap() {
    // The LinkedHashMap keeps the keys in insertion order: name, message, type, then dbType.
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("name", "VectorError");
    m.put("message", getMessage());
    m.put("type", type.wire());
    // The dbType key is left out entirely when no database type was given.
    if (dbType != null) m.put("dbType", dbType.wire());
    return m;
  }
}
