/*
 * Records carry a request for a database dashboard and the metrics it returns. These include
 * current-versus-previous windows with a change figure, an activity timeline, peak hours, and
 * breakdowns by environment and method. Only FetchDatabaseDashboardOptions validates its input,
 * and env may be null there.
 */
package app.zalravan.sdk.database.types;

import java.util.List;
import java.util.Objects;

public final class DashboardTypes {

  private DashboardTypes() {}

  public record FetchDatabaseDashboardOptions(String product, String database, String env) {
    public FetchDatabaseDashboardOptions {
      Objects.requireNonNull(product, "product");
      Objects.requireNonNull(database, "database");
    }
  }

  /**
   * Nothing here derives change from current and previous; the value is stored as given.
   */
  public record MetricWindow(int current, int previous, int change) {}

  /** Metric window whose current and previous values are strings. */
  public record MetricStringWindow(String current, String previous, int change) {}

  public record ActivityPoint(String date, int sessions) {}

  public record PeakHour(String hour, int count) {}

  public record EnvironmentBreakdown(String env, int count, double percentage) {}

  public record MethodBreakdown(String method, int count, double percentage) {}

  public record DatabaseDashboardMetrics(
      MetricWindow dau,
      MetricWindow wau,
      MetricWindow mau,
      int totalOperations,
      int successfulOperations,
      int failedOperations,
      int newOperationsThisWeek,
      MetricStringWindow avgExecutionTime,
      List<ActivityPoint> activityTimeline,
      List<PeakHour> peakHours,
      List<EnvironmentBreakdown> environmentBreakdown,
      List<MethodBreakdown> methodBreakdown) {}
}
