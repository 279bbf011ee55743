/*
 * Each sensor event is turned into a step delta by Storage, which then handles walking time, goal
 * alerts, the ongoing notification and the widgets. The service is never bound; it only runs while
 * started.
 */
package xyz.dorvotec.weightnsee;

import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;

import org.json.JSONArray;

// Counts phone steps in the foreground: the step counter sensor, or the step detector where there is none.
public class StepService extends Service implements SensorEventListener {
    private SensorManager sensorManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // This comes first, ahead of any early return, so the service is in the foreground even
        // when there is no sensor manager.
        startForeground(NotificationHelper.ID_STEPS, NotificationHelper.stepNotification(this));
        sensorManager = getSystemService(SensorManager.class);
        if (sensorManager == null) return;
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        // With neither sensor present, the service keeps running and showing its notification but
        // receives no events.
        if (sensor == null) sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
        if (sensor != null) sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Settings changes (lock screen, step distance) restart the service to refresh its notification.
        NotificationHelper.updateStepNotification(this);
        // START_STICKY asks the system to recreate the service after it has been killed.
        return START_STICKY;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        int delta;
        if (event.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
            // The counter reports a running total, and Storage turns it into the steps taken since
            // its last stored reading. The detector fires once per step, so it adds 1.
            delta = Storage.updateStepsFromSensor(this, (int) event.values[0]);
        } else {
            delta = Storage.addDetectedSteps(this, 1);
        }
        Storage.processWalkingDelta(this, delta, System.currentTimeMillis());
        // Only goals that Storage reports as newly reached at the current count get a
        // notification.
        JSONArray reached = Storage.newlyReachedGoals(this, Storage.currentSteps(this));
        for (int i = 0; i < reached.length(); i++) NotificationHelper.showGoalReached(this, reached.optJSONObject(i));
        NotificationHelper.updateStepNotification(this);
        StepWidgetProvider.updateAll(this);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onDestroy() {
        if (sensorManager != null) sensorManager.unregisterListener(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
