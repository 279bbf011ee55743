/*
 * Handles the scheduled update-check broadcast: once the profile is complete it keeps the
 * broadcast alive with goAsync, runs the background check, then reschedules the next check and
 * finishes whatever the outcome.
 */
package xyz.dorvotec.weightnsee;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UpdateCheckReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null) return;
        if (!Storage.isProfileComplete(context)) return;

        final PendingResult result = goAsync();
        UpdateManager.checkInBackground(context.getApplicationContext(), (ok, info, message) -> {
            AppScheduler.scheduleUpdateChecks(context.getApplicationContext());
            result.finish();
        });
    }
}
