package app.zalravan.sdk.core.observability;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.OpenTelemetry;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.propagation.TextMapGetter;
import io.opentelemetry.context.propagation.TextMapSetter;

import java.net.http.HttpRequest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Holds the OpenTelemetry instance the SDK traces with, so callers don't need to
 * thread a tracer through every call site. Defaults to
 * {@link GlobalOpenTelemetry#get()}; can be overridden via
 * {@link #setTelemetry(OpenTelemetry)}.
 */
public final class SdkTelemetry {

  public static final String INSTRUMENTATION_NAME = "app.zalravan.sdk";

  /**
   * Volatile so a replacement from setTelemetry is seen by every thread. The initial value is read
   * once, when the class loads.
   */
  private static volatile OpenTelemetry telemetry = GlobalOpenTelemetry.get();

  private SdkTelemetry() {}

  /** Replaces the SDK's OpenTelemetry instance. Pass null to fall back to global. */
  public static void setTelemetry(OpenTelemetry instance) {
    SdkTelemetry.telemetry = (instance != null) ? instance : GlobalOpenTelemetry.get();
  }

  public static OpenTelemetry telemetry() {
    return telemetry;
  }

  public static Tracer tracer() {
    // Looked up per call so that spans follow an instance replaced later.
    return telemetry.getTracer(INSTRUMENTATION_NAME);
  }

  /** Starts an internal span for `operation`, makes it current and returns its scope handle. */
  public static Scope startSpan(String operation) {
    return startSpan(operation, SpanKind.INTERNAL, Map.of());
  }

  /** Runs a supplier inside a fresh span, recording any runtime exception on it. */
  public static <T> T trace(String operation, Supplier<T> body) {
    // try-with-resources ends the span even when the body throws. The exception is recorded before
    // close, so it lands on the span before it ends. Errors pass through unrecorded, but the span
    // still ends.
    try (Scope scope = startSpan(operation)) {
      try {
        return body.get();
      } catch (RuntimeException e) {
        scope.recordException(e);
        throw e;
      }
    }
  }

  /** Void variant of {@link #trace(String, Supplier)}. */
  public static void trace(String operation, Runnable body) {
    trace(operation, () -> {
      body.run();
      // Returning null lets the Runnable form reuse the Supplier path.
      return null;
    });
  }

  /** Starts a span with kind + non-null attributes set. */
  public static Scope startSpan(String operation, SpanKind kind, Map<String, Object> attributes) {
    Span span = tracer()
        .spanBuilder(operation)
        .setSpanKind(kind)
        .startSpan();
    // Entries with a null key or value are skipped. Long and Integer become long attributes, other
    // numbers become doubles, and any other type becomes its String.valueOf text.
    for (Map.Entry<String, Object> e : attributes.entrySet()) {
      String k = e.getKey();
      Object v = e.getValue();
      if (k == null || v == null) continue;
      if (v instanceof CharSequence cs) span.setAttribute(k, cs.toString());
      else if (v instanceof Long l) span.setAttribute(k, l.longValue());
      else if (v instanceof Integer i) span.setAttribute(k, i.intValue());
      else if (v instanceof Number n) span.setAttribute(k, n.doubleValue());
      else if (v instanceof Boolean b) span.setAttribute(k, b.booleanValue());
      else span.setAttribute(k, String.valueOf(v));
    }
    // The span becomes current so that nested spans parent to it. The returned Scope must be
    // closed, or this context stays current on the thread.
    io.opentelemetry.context.Scope ctx = span.makeCurrent();
    return new Scope(span, ctx);
  }

  /**
   * Inject the current trace context into a request builder's headers. Returns the
   * headers map so callers can also forward them on non-`HttpRequest.Builder` paths.
   */
  public static Map<String, String> applyTraceContext(HttpRequest.Builder builder) {
    // Headers are collected into a map first, so the same values can be returned for callers not
    // using HttpRequest.Builder.
    Map<String, String> headers = new LinkedHashMap<>();
    telemetry
        .getPropagators()
        .getTextMapPropagator()
        .inject(Context.current(), headers, HEADER_SETTER);
    // builder.header adds values, so a header with the same name already on the builder is kept
    // alongside the new one.
    headers.forEach(builder::header);
    return headers;
  }

  /** Extract the active trace context from incoming headers. */
  public static Context extractTraceContext(Map<String, String> carrier) {
    return telemetry
        .getPropagators()
        .getTextMapPropagator()
        .extract(Context.current(), carrier, HEADER_GETTER);
  }

  /**
   * Auto-closable scope wrapper that finishes the span + scope on close.
   */
  public static final class Scope implements AutoCloseable {
    private final Span span;
    private final io.opentelemetry.context.Scope context;

    Scope(Span span, io.opentelemetry.context.Scope context) {
      this.span = span;
      this.context = context;
    }

    public Span span() {
      return span;
    }

    /**
     * A null value is dropped instead of being set.
     */
    public Scope setAttribute(String key, String value) {
      if (value != null) span.setAttribute(key, value);
      return this;
    }

    public Scope setAttribute(String key, long value) {
      span.setAttribute(key, value);
      return this;
    }

    public Scope recordException(Throwable error) {
      if (error != null) {
        span.recordException(error);
        // When the exception has no message, the status description falls back to the class's
        // simple name.
        span.setStatus(
            StatusCode.ERROR,
            error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName()
        );
      }
      return this;
    }

    @Override
    public void close() {
      // The context scope closes before the span ends. The finally ensures the span ends even if
      // closing the scope throws.
      try {
        context.close();
      } finally {
        span.end();
      }
    }
  }

  private static final TextMapSetter<Map<String, String>> HEADER_SETTER =
      (carrier, key, value) -> {
        // Null carriers, keys or values are ignored rather than stored.
        if (carrier != null && key != null && value != null) carrier.put(key, value);
      };

  private static final TextMapGetter<Map<String, String>> HEADER_GETTER =
      new TextMapGetter<>() {
        @Override
        public Iterable<String> keys(Map<String, String> carrier) {
          return carrier.keySet();
        }

        @Override
        public String get(Map<String, String> carrier, String key) {
          if (carrier == null) return null;
          String v = carrier.get(key);
          if (v != null) return v;
          // The lowercased key is retried because header names are case-insensitive, and a carrier
          // may store them lowercased.
          return carrier.get(key.toLowerCase());
        }
      };
}
