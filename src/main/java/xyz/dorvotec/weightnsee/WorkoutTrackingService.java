/*
 * Foreground location service that feeds GPS fixes into the active workout in Storage and keeps a
 * notification showing distance and elapsed time. It stops itself whenever it finds no active
 * workout, both at start and on each fix, so the workout state in Storage decides how long it
 * lives. Location updates are registered once, guarded by the listening flag, and removed in
 * onDestroy.
 */
package xyz.dorvotec.weightnsee;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import java.util.Locale;

import org.json.JSONObject;

public class WorkoutTrackingService extends Service implements LocationListener {
    private LocationManager locationManager;
    /**
     * Set only after requestLocationUpdates succeeds. It prevents a second registration on
     * repeated starts and prevents removing updates that were never added.
     */
    private boolean listening;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!Storage.hasActiveWorkout(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        Notification notification = NotificationHelper.workoutNotification(this, statusText(Storage.workoutStatsNow(this, Storage.activeWorkout(this))));
        // From Android Q on, this passes the location foreground service type to startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(NotificationHelper.ID_WORKOUT, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        else startForeground(NotificationHelper.ID_WORKOUT, notification);
        if (!listening) {
            locationManager = getSystemService(LocationManager.class);
            try {
                // Storage drops segments under 4 m as GPS drift: fixes at least 5 m apart keep a steady run counted.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 5f, this, Looper.getMainLooper());
                listening = true;
            } catch (SecurityException | IllegalArgumentException e) {
                stopSelf();
            }
        }
        // START_STICKY lets the system restart the service after it is killed; a restart with no
        // active workout stops at once.
        return START_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (!Storage.hasActiveWorkout(this)) {
            stopSelf();
            return;
        }
        // Storage records the fix and returns updated stats, which become the notification text.
        JSONObject stats = Storage.addWorkoutLocation(this, location);
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) manager.notify(NotificationHelper.ID_WORKOUT, NotificationHelper.workoutNotification(this, statusText(stats)));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}

    @Override
    public void onDestroy() {
        if (listening) locationManager.removeUpdates(this);
        listening = false;
        // STOP_FOREGROUND_REMOVE also clears the workout notification.
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private static String statusText(JSONObject stats) {
        // Shows distance with two decimals, e.g. 2.5 miles gives "2.50 mi", then a bullet and the
        // durationClock text for the elapsed seconds.
        return String.format(Locale.US, "%.2f mi • %s", stats.optDouble("distanceMiles", 0.0), FitnessMath.durationClock(stats.optLong("elapsedSeconds", 0L)));
    }
}
