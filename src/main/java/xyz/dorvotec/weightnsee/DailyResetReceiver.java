/*
 * At each reset alarm, rolls steps over if needed, refreshes widgets, then arms the next midnight
 * alarm.
 */
package xyz.dorvotec.weightnsee;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DailyResetReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Storage.rolloverStepsIfNeeded(context);
        StepWidgetProvider.updateAll(context);
        AppScheduler.scheduleDailyReset(context);
    }
}
