/*
 * Contract for errors that expose a code string and a details map, which is empty by default.
 */
package app.zalravan.sdk.core.errors;

import java.util.Map;

public interface ZalravanError {
  String code();

  default Map<String, Object> details() {
    return Map.of();
  }
}
