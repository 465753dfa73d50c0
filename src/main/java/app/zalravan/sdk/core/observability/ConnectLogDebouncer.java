package app.zalravan.sdk.core.observability;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

/**
 * In-memory client-side debouncer for connect log rows.
 *
 * <p>Any key emits at most one row per status bucket per {@link #windowMs}
 * milliseconds.
 *
 * <p>The clock defaults to {@link System#currentTimeMillis()} and can be replaced.
 */
public final class ConnectLogDebouncer {

  /** Default window: 15 seconds. */
  public static final long DEFAULT_WINDOW_MS = 15_000L;

  public enum Bucket { INITIATED, SUCCESS, FAILED }

  /**
   * Holds the last emit time per bucket; 0 means "never emitted". Fields are read and written only
   * while holding this object's monitor.
   */
  private static final class State {
    long initiated;
    long success;
    long failed;
  }

  private final long windowMs;
  private final Map<String, State> stamps = new ConcurrentHashMap<>();
  /**
   * Volatile so that a clock swapped by withClock is seen by other threads calling shouldEmit.
   */
  private volatile LongSupplier clock = System::currentTimeMillis;

  public ConnectLogDebouncer() {
    this(DEFAULT_WINDOW_MS);
  }

  public ConnectLogDebouncer(long windowMs) {
    if (windowMs < 0) throw new IllegalArgumentException("windowMs must be >= 0");
    this.windowMs = windowMs;
  }

  public long windowMs() {
    return windowMs;
  }

  /** Replaces the clock; null restores {@link System#currentTimeMillis()}. */
  public ConnectLogDebouncer withClock(LongSupplier clock) {
    this.clock = clock == null ? System::currentTimeMillis : clock;
    return this;
  }

  /**
   * Returns true if a row for this key + bucket should be transmitted; false to suppress.
   * Updates the per-key bucket timestamp when returning true so subsequent calls within
   * the window are suppressed.
   */
  public boolean shouldEmit(String key, Bucket bucket) {
    long now = clock.getAsLong();
    // Every caller for a key gets the same State. Locking on it makes the check and the stamp one
    // atomic step, so two concurrent callers cannot both emit.
    State state = stamps.computeIfAbsent(key, k -> new State());
    synchronized (state) {
      long last;
      switch (bucket) {
        case INITIATED -> last = state.initiated;
        case SUCCESS   -> last = state.success;
        case FAILED    -> last = state.failed;
        default        -> throw new IllegalStateException();
      }
      // A 0 stamp never suppresses. With a 15000 ms window and last = 1000, now = 15999 is
      // suppressed and now = 16000 emits. A window of 0 never suppresses.
      if (last != 0 && (now - last) < windowMs) {
        return false;
      }
      switch (bucket) {
        case INITIATED -> state.initiated = now;
        case SUCCESS   -> state.success = now;
        case FAILED    -> state.failed = now;
        default        -> { }
      }
      return true;
    }
  }

  public void reset(String key) {
    stamps.remove(key);
  }

  public void resetAll() {
    stamps.clear();
  }

  /** "{productTag}:{component}:{envSlug}" key shape. */
  public static String key(String productTag, String component, String envSlug) {
    // A null part appears as the text "null".
    return productTag + ":" + component + ":" + envSlug;
  }
}
