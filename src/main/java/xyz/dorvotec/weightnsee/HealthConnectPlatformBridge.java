/*
 * Reads today's step total from the platform Health Connect service with one aggregate request and
 * stores it. The window runs from midnight in Storage.EASTERN_ZONE until now. The result is
 * delivered on the main thread, where it is saved, widgets are refreshed and the callback is
 * notified. HealthConnectHelper.syncTodaySteps checks availability and permission before calling
 * it.
 */
package xyz.dorvotec.weightnsee;

import android.content.Context;
import android.health.connect.AggregateRecordsRequest;
import android.health.connect.AggregateRecordsResponse;
import android.health.connect.HealthConnectException;
import android.health.connect.HealthConnectManager;
import android.health.connect.TimeInstantRangeFilter;
import android.health.connect.datatypes.StepsRecord;
import android.os.OutcomeReceiver;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.concurrent.Executor;

/**
 * The new-API lint warning is suppressed for the whole class, and HealthConnectHelper.isAvailable
 * checks the API level.
 */
@android.annotation.SuppressLint("NewApi")
final class HealthConnectPlatformBridge {
  private HealthConnectPlatformBridge() {}

  static void readTodaySteps(final Context context, final HealthConnectHelper.SyncCallback callback) {
    HealthConnectManager manager = context.getSystemService(HealthConnectManager.class);
    if (manager == null) {
      String msg = "Health Connect unavailable";
      Storage.setHealthConnectStatus(context, msg);
      if (callback != null) callback.onDone(false, Storage.phoneSensorSteps(context), msg);
      return;
    }
    // The day is computed in this fixed zone rather than the device zone, so the midnight boundary
    // follows that zone wherever the device is.
    LocalDate today = LocalDate.now(Storage.EASTERN_ZONE);
    ZonedDateTime dayStart = today.atStartOfDay(Storage.EASTERN_ZONE);
    Instant start = dayStart.toInstant();
    Instant end = Instant.now();
    TimeInstantRangeFilter range = new TimeInstantRangeFilter.Builder()
        .setStartTime(start)
        .setEndTime(end)
        .build();
    AggregateRecordsRequest<Long> request = new AggregateRecordsRequest.Builder<Long>(range)
        .addAggregationType(StepsRecord.STEPS_COUNT_TOTAL)
        .build();
    // The main executor lets the callback touch views and rebuild the screen directly.
    Executor executor = context.getMainExecutor();
    manager.aggregate(request, executor, new OutcomeReceiver<AggregateRecordsResponse<Long>, HealthConnectException>() {
      @Override public void onResult(AggregateRecordsResponse<Long> result) {
        // A null aggregate counts as 0 steps. With the clamp below, a total of 3,000,000,000 would
        // be stored as 2,147,483,647.
        Long value = result.get(StepsRecord.STEPS_COUNT_TOTAL);
        // Clamp the aggregated total into the non-negative int range.
        int steps = value == null ? 0 : (int) Math.min(Integer.MAX_VALUE, Math.max(0L, value));
        Storage.saveHealthConnectStepsToday(context, steps, "Health Connect synced");
        StepWidgetProvider.updateAll(context);
        if (callback != null) callback.onDone(true, steps, "Health Connect synced");
      }

      @Override public void onError(HealthConnectException exception) {
        String msg = "Health Connect sync failed";
        // On error the stored Health Connect count is left as it was, and only the status text
        // changes.
        Storage.setHealthConnectStatus(context, msg);
        if (callback != null) callback.onDone(false, Storage.phoneSensorSteps(context), msg);
      }
    });
  }
}
