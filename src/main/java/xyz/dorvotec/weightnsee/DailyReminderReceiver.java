/*
 * Shows the stored reminder named by the intent's reminder_id, then arms tomorrow's one-shot
 * alarm; a deleted or disabled reminder ends the daily chain here.
 */
package xyz.dorvotec.weightnsee;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public class DailyReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String id = intent == null ? "" : intent.getStringExtra("reminder_id");
        JSONObject reminder = id == null ? null : Storage.reminderById(context, id);
        if (reminder == null || !reminder.optBoolean("enabled", true)) return;
        NotificationHelper.showReminder(context, reminder);
        AppScheduler.scheduleReminder(context, reminder);
    }
}
