/*
 * Builds and posts the app's notifications on five channels. Reminders, update notices and goal
 * alerts go through post(), which posts each one under its own id. stepNotification and
 * workoutNotification instead return ongoing notifications for the caller to show; StepService
 * hands the step notification to startForeground. ensureChannels runs before each build, and
 * NotificationManager leaves an existing channel's importance unchanged when it is created again.
 * Every tap action is wrapped by pending() with the notification id as its request code.
 */
package xyz.dorvotec.weightnsee;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

import java.text.DecimalFormat;

public final class NotificationHelper {
    /**
     * These ids identify the channels to the system. The names passed in ensureChannels are only
     * the labels users see in settings.
     */
    public static final String CHANNEL_REMINDERS = "reminders";
    public static final String CHANNEL_UPDATES = "updates";
    public static final String CHANNEL_GOALS = "step_goals";
    public static final String CHANNEL_STEPS = "step_counter";
    public static final String CHANNEL_WORKOUT = "workout_tracking";

    /**
     * Fixed ids mean that posting again replaces the notification already shown. So there is at
     * most one step, workout, update and update-post notification at a time.
     */
    public static final int ID_STEPS = 1001;
    public static final int ID_WORKOUT = 1002;
    private static final int ID_UPDATE = 1003;
    private static final int ID_UPDATE_POST = 1004;

    private static final DecimalFormat WHOLE = new DecimalFormat("#,##0");

    private NotificationHelper() {}

    public static void ensureChannels(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_REMINDERS, "Reminders", NotificationManager.IMPORTANCE_DEFAULT));
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_UPDATES, "App updates", NotificationManager.IMPORTANCE_DEFAULT));
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_GOALS, "Step goals", NotificationManager.IMPORTANCE_DEFAULT));
        // Low importance makes the ongoing step and run notifications silent.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_STEPS, "Step counter", NotificationManager.IMPORTANCE_LOW));
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_WORKOUT, "Run tracking", NotificationManager.IMPORTANCE_LOW));
    }

    public static void showReminder(Context context, JSONObject reminder) {
        String title = reminder.optString("title", "Weight & See");
        String message = reminder.optString("message", "");
        // The reminder's id, or its title when there is no id, is hashed into the notification id.
        // Posting the same reminder again therefore replaces the earlier one instead of adding
        // another.
        post(context, CHANNEL_REMINDERS, reminder.optString("id", title).hashCode(), title, message, openApp(context, MainActivity.class));
    }

    public static void showUpdateAvailable(Context context, String versionName, String pageUrl) {
        // The tap opens pageUrl in whatever app handles ACTION_VIEW for that URI.
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(pageUrl));
        post(context, CHANNEL_UPDATES, ID_UPDATE, "Update available", "Weight & See " + versionName + " is ready to download.", open);
    }

    public static void showUpdatePost(Context context, String title, String message) {
        post(context, CHANNEL_UPDATES, ID_UPDATE_POST, title, message, openApp(context, SettingsActivity.class));
    }

    public static void showGoalReached(Context context, JSONObject goal) {
        // Example: label "Daily walk" and steps 8000 give the title "Daily walk reached" and the
        // text "8,000 steps today. Nice work!".
        String title = goal.optString("label", "Step goal") + " reached";
        String message = WHOLE.format(goal.optInt("steps", 0)) + " steps today. Nice work!";
        post(context, CHANNEL_GOALS, goal.optString("id", title).hashCode(), title, message, openApp(context, MainActivity.class));
    }

    public static Notification stepNotification(Context context) {
        // StepService builds this first thing in onCreate, so the channel is made here before the
        // notification is shown.
        ensureChannels(context);
        int steps = Storage.currentSteps(context);
        // Example: 1234 steps gives "1,234 steps • " followed by Storage's distance text for that
        // count.
        String text = WHOLE.format(steps) + " steps • " + Storage.distanceLabel(context, steps);
        Notification.Builder builder = new Notification.Builder(context, CHANNEL_STEPS)
                .setSmallIcon(R.drawable.weight_and_see_logo)
                .setContentTitle("Steps today")
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(pending(context, ID_STEPS, openApp(context, MainActivity.class)));
        // With lock-screen details off, the notification is private and the lock screen shows the
        // generic public version instead, which hides the count.
        if (Storage.showLockScreenStepDetails(context)) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        } else {
            builder.setVisibility(Notification.VISIBILITY_PRIVATE);
            builder.setPublicVersion(new Notification.Builder(context, CHANNEL_STEPS)
                    .setSmallIcon(R.drawable.weight_and_see_logo)
                    .setContentTitle("Weight & See")
                    .setContentText("Counting steps")
                    .build());
        }
        return builder.build();
    }

    public static void updateStepNotification(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Posting under ID_STEPS replaces the foreground notification in place; this is how the
        // shown count stays current.
        if (manager != null) manager.notify(ID_STEPS, stepNotification(context));
    }

    public static Notification workoutNotification(Context context, String text) {
        ensureChannels(context);
        return new Notification.Builder(context, CHANNEL_WORKOUT)
                .setSmallIcon(R.drawable.weight_and_see_logo)
                .setContentTitle("Run in progress")
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(pending(context, ID_WORKOUT, openApp(context, RunStopwatchActivity.class)))
                .build();
    }

    /**
     * BigTextStyle lets long messages expand beyond one line, and auto-cancel removes the
     * notification when it is tapped. The same id serves as both the notification id and the
     * PendingIntent request code.
     */
    private static void post(Context context, String channel, int id, String title, String message, Intent open) {
        ensureChannels(context);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        Notification notification = new Notification.Builder(context, channel)
                .setSmallIcon(R.drawable.weight_and_see_logo)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setContentIntent(pending(context, id, open))
                .build();
        manager.notify(id, notification);
    }

    private static Intent openApp(Context context, Class<?> screen) {
        Intent intent = new Intent(context, screen);
        // NEW_TASK allows the start from a context that is not an activity. CLEAR_TOP brings an
        // existing instance of the screen forward by closing the activities above it, instead of
        // stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    private static PendingIntent pending(Context context, int requestCode, Intent intent) {
        // UPDATE_CURRENT refreshes an existing PendingIntent with the same request code to this
        // intent. IMMUTABLE stops the intent from being filled in when it is sent.
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
