package xyz.dorvotec.weightnsee;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class WorkoutTrackingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
