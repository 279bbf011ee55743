/*
 * Puts all Health Connect use behind an availability check and the READ_STEPS permission, and
 * reports each sync outcome through one SyncCallback. Failure paths record a status text in
 * Storage and pass the phone sensor count to the callback, so callers still have a number to show.
 * The read itself is handed to HealthConnectPlatformBridge only after both checks pass.
 */
package xyz.dorvotec.weightnsee;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

public final class HealthConnectHelper {
  public static final String READ_STEPS = "android.permission.health.READ_STEPS";
  public static final int REQ_HEALTH_STEPS = 4201;
  private static final String ACTION_MANAGE_HEALTH_PERMISSIONS = "android.health.connect.action.MANAGE_HEALTH_PERMISSIONS";

  public interface SyncCallback {
    /**
     * When ok is false, steps holds the phone sensor count and message gives the reason. When ok
     * is true, steps is the Health Connect total.
     */
    void onDone(boolean ok, int steps, String message);
  }

  private HealthConnectHelper() {}

  public static boolean isAvailable(Context context) {
    // The Health Connect system service exists from API 34 on, so older releases report it as
    // unavailable.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return false;
    try {
      // The manager class is looked up by name, and any failure, including a missing class, counts
      // as unavailable.
      return context.getSystemService(Class.forName("android.health.connect.HealthConnectManager")) != null;
    } catch (Throwable ignored) {
      return false;
    }
  }

  public static boolean hasStepPermission(Context context) {
    return isAvailable(context) && context.checkSelfPermission(READ_STEPS) == PackageManager.PERMISSION_GRANTED;
  }

  public static String availabilityLabel(Context context) {
    if (!isAvailable(context)) return "Health Connect unavailable. Phone steps remain active.";
    if (!hasStepPermission(context)) return "Step permission needed.";
    return "Ready.";
  }

  public static void requestStepPermission(Activity activity) {
    if (!isAvailable(activity)) {
      // Here no prompt is shown, so onRequestPermissionsResult never runs. The flag is forced off
      // and a status is stored instead.
      Storage.setHealthConnectStepsEnabled(activity, false);
      Storage.setHealthConnectStatus(activity, "Health Connect unavailable");
      return;
    }
    activity.requestPermissions(new String[]{READ_STEPS}, REQ_HEALTH_STEPS);
  }

  public static void openHealthPermissions(Activity activity) {
    if (!isAvailable(activity)) {
      Storage.setHealthConnectStatus(activity, "Health Connect unavailable");
      return;
    }
    Intent intent = new Intent(ACTION_MANAGE_HEALTH_PERMISSIONS);
    // The package extra targets this app's permissions. If that screen can't be launched, general
    // system settings open instead, and a second failure is ignored.
    intent.putExtra(Intent.EXTRA_PACKAGE_NAME, activity.getPackageName());
    try {
      activity.startActivity(intent);
    } catch (Exception ignored) {
      try {
        activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
      } catch (Exception ignored2) {
      }
    }
  }

  public static void syncTodayStepsIfEnabled(Context context, SyncCallback callback) {
    if (!Storage.healthConnectStepsEnabled(context)) {
      // While the flag is off, nothing is read and the phone count is reported with ok false.
      if (callback != null) callback.onDone(false, Storage.phoneSensorSteps(context), "Phone steps");
      return;
    }
    syncTodaySteps(context, callback);
  }

  public static void syncTodaySteps(Context context, SyncCallback callback) {
    if (!isAvailable(context)) {
      String msg = "Health Connect unavailable";
      // Unavailability turns the flag off, while a missing permission below keeps the flag and
      // only records a status.
      Storage.setHealthConnectStepsEnabled(context, false);
      Storage.setHealthConnectStatus(context, msg);
      if (callback != null) callback.onDone(false, Storage.phoneSensorSteps(context), msg);
      return;
    }
    if (!hasStepPermission(context)) {
      String msg = "Health Connect step permission not granted";
      Storage.setHealthConnectStatus(context, msg);
      if (callback != null) callback.onDone(false, Storage.phoneSensorSteps(context), msg);
      return;
    }
    try {
      HealthConnectPlatformBridge.readTodaySteps(context, callback);
    } catch (Throwable t) {
      String msg = "Health Connect sync failed";
      Storage.setHealthConnectStatus(context, msg);
      if (callback != null) callback.onDone(false, Storage.phoneSensorSteps(context), msg);
    }
  }

}
