/*
 * Arms and cancels the app's alarms through AlarmManager: a daily reset at the next Eastern-zone
 * midnight, one alarm per stored reminder at its hour and minute, and a repeating background
 * update check. Reset and reminder alarms are one-shot exact alarms, so their receivers call back
 * into scheduleDailyReset and scheduleReminder to arm the following day. Each alarm kind uses a
 * fixed or id-derived request code, so re-arming replaces the matching PendingIntent instead of
 * adding a second alarm.
 */
package xyz.dorvotec.weightnsee;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.time.LocalTime;
import java.time.ZonedDateTime;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppScheduler {
    private static final int REQUEST_RESET = 1200;
    /**
     * Reminder request codes are this base plus a value from 0 to 99999, so they span 5000 to
     * 104999 and never meet the reset or update-check codes.
     */
    private static final int REQUEST_REMINDER_BASE = 5000;
    private static final int REQUEST_UPDATE_CHECK = 1300;
    /**
     * One hour: 60 × 60 × 1000 = 3,600,000 ms.
     */
    private static final long UPDATE_CHECK_INTERVAL_MS = 60L * 60L * 1000L;

    private AppScheduler() {
    }

    public static void scheduleAll(Context context) {
        scheduleDailyReset(context);
        scheduleReminders(context);
        scheduleUpdateChecks(context);
    }

    public static void scheduleUpdateChecks(Context context) {
        Intent base = new Intent(context, UpdateCheckReceiver.class);
        // Cancels before the setting check, so turning background checks off removes an existing
        // repeating alarm even though nothing new is set.
        cancel(context, base, REQUEST_UPDATE_CHECK);
        if (!Storage.updateBackgroundCheckEnabled(context)) return;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;
        PendingIntent pending = PendingIntent.getBroadcast(context, REQUEST_UPDATE_CHECK, base, flags());
        // First run 15 minutes from now, then about hourly; inexact repeating lets the system
        // batch these wake-ups with others.
        long firstRun = System.currentTimeMillis() + (15L * 60L * 1000L);
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, firstRun, UPDATE_CHECK_INTERVAL_MS, pending);
    }

    /**
     * Entries that aren't objects or have no id are skipped, and a missing enabled flag counts as
     * enabled, so a disabled reminder is cancelled and left unarmed.
     */
    public static void scheduleReminders(Context context) {
        JSONArray reminders = Storage.allReminders(context);
        for (int i = 0; i < reminders.length(); i++) {
            JSONObject reminder = reminders.optJSONObject(i);
            if (reminder == null) continue;
            String id = reminder.optString("id", "");
            if (id.isEmpty()) continue;
            cancelReminder(context, id);
            if (reminder.optBoolean("enabled", true)) {
                scheduleReminder(context, reminder);
            }
        }
    }

    public static void scheduleReminder(Context context, JSONObject reminder) {
        String id = reminder.optString("id", "");
        if (id.isEmpty()) return;
        Intent base = new Intent(context, DailyReminderReceiver.class);
        base.putExtra("reminder_id", id);
        // Hour and minute default to 8:00 when absent; nextEasternTime passes them to
        // LocalTime.of, which throws DateTimeException outside 0–23 and 0–59.
        int hour = reminder.optInt("hour", 8);
        int minute = reminder.optInt("minute", 0);
        scheduleExact(context, base, requestCodeForReminder(id), nextEasternTime(hour, minute));
    }

    public static void cancelReminder(Context context, String id) {
        if (id == null || id.isEmpty()) return;
        Intent base = new Intent(context, DailyReminderReceiver.class);
        // PendingIntent matching ignores extras, so the per-id request code, not this extra, is
        // what selects this reminder's alarm.
        base.putExtra("reminder_id", id);
        cancel(context, base, requestCodeForReminder(id));
    }

    public static void scheduleDailyReset(Context context) {
        Intent base = new Intent(context, DailyResetReceiver.class);
        cancel(context, base, REQUEST_RESET);
        // Reset alarms are one-shot, so DailyResetReceiver calls back here each midnight to arm
        // the next one.
        scheduleExact(context, new Intent(context, DailyResetReceiver.class), REQUEST_RESET, nextEasternMidnight());
    }

    private static void cancel(Context context, Intent intent, int requestCode) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;
        // FLAG_NO_CREATE only looks up an existing PendingIntent; null means nothing is registered
        // under this request code and intent, so there is nothing to cancel.
        PendingIntent pending = PendingIntent.getBroadcast(context, requestCode, intent, noCreateFlags());
        if (pending != null) {
            alarmManager.cancel(pending);
            // Cancelling the PendingIntent itself too makes later FLAG_NO_CREATE lookups return
            // null for it.
            pending.cancel();
        }
    }

    private static void scheduleExact(Context context, Intent intent, int requestCode, long triggerAt) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;
        PendingIntent pending = PendingIntent.getBroadcast(context, requestCode, intent, flags());
        try {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending);
        } catch (SecurityException ignored) {
            // setExactAndAllowWhileIdle throws SecurityException when the app may not set exact
            // alarms; this fallback still fires during idle, but the system may deliver it late.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending);
        }
    }

    private static int requestCodeForReminder(String id) {
        // Example: a hashCode of -123456789 gives -123456789 % 100000 = -56789, abs 56789, code
        // 61789.
        return REQUEST_REMINDER_BASE + Math.abs(id.hashCode() % 100000);
    }

    private static int flags() {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching PendingIntent; FLAG_IMMUTABLE
        // stops the receiver of the intent from altering it.
        flags |= PendingIntent.FLAG_IMMUTABLE;
        return flags;
    }

    private static int noCreateFlags() {
        int flags = PendingIntent.FLAG_NO_CREATE;
        flags |= PendingIntent.FLAG_IMMUTABLE;
        return flags;
    }

    private static long nextEasternTime(int hour, int minute) {
        ZonedDateTime now = ZonedDateTime.now(Storage.EASTERN_ZONE);
        ZonedDateTime target = now.with(LocalTime.of(hour, minute, 0, 0));
        // Pushes to tomorrow when the time has passed or is exactly now: at 08:00:00.5 a reminder
        // for 8:00 lands on the next day's 08:00.
        if (!target.isAfter(now)) {
            target = target.plusDays(1);
        }
        return target.toInstant().toEpochMilli();
    }

    private static long nextEasternMidnight() {
        ZonedDateTime now = ZonedDateTime.now(Storage.EASTERN_ZONE);
        // atStartOfDay uses the zone's first valid instant of the next local date, so at 00:00:01
        // Eastern the result is the following midnight, almost 24 hours away.
        ZonedDateTime tomorrowStart = now.toLocalDate().plusDays(1).atStartOfDay(Storage.EASTERN_ZONE);
        return tomorrowStart.toInstant().toEpochMilli();
    }
}
