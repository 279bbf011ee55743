/*
 * Whenever it receives a broadcast and the profile is complete, re-arms every alarm through
 * AppScheduler, refreshes the step widgets and, when Health Connect steps are off and activity
 * recognition is granted, starts StepService in the foreground.
 */
package xyz.dorvotec.weightnsee;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Storage.isProfileComplete(context)) return;
        AppScheduler.scheduleAll(context);
        StepWidgetProvider.updateAll(context);
        if (!Storage.healthConnectStepsEnabled(context) && context.checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED) {
            Intent serviceIntent = new Intent(context, StepService.class);
            try {
                // Start failures are swallowed so the receiver itself never crashes.
                context.startForegroundService(serviceIntent);
            } catch (Exception ignored) {
            }
        }
    }
}
