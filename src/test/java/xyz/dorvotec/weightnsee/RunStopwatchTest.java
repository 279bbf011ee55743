/*
 * Drives the run stopwatch screen and its tracking service with simulated GPS fixes on
 * Robolectric's paused clock. Each fix first advances the main looper clock, then sends a location
 * north of a fixed start point, then idles so the service and screen react. The first test runs
 * 300 one-second fixes at 6 mph and checks the saved distance, pace and summary text. The second
 * test checks which fixes add distance: weak fixes and a far jump do not, and fixes during a pause
 * add neither distance nor elapsed time. It ends by checking that discarding saves nothing and
 * that the service stops itself.
 */
package xyz.dorvotec.weightnsee;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "xyz.dorvotec.weightnsee")
public class RunStopwatchTest {
    /**
     * 6 mph is 6 × 1609.344 m per 3600 s, which gives 2.68224 m/s.
     */
    private static final double MPS_6MPH = 2.68224;
    /**
     * The distance covered in five seconds at 6 mph, about 13.41 m, to match fixes sent five
     * seconds apart.
     */
    private static final double STEP_M = 5 * MPS_6MPH;
    private final Application app = RuntimeEnvironment.getApplication();

    /** With the app package instrumented, its System.currentTimeMillis() reads Robolectric's paused clock: start that at the wall time. */
    @Before
    public void clockAtWallTime() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    @Test
    public void halfMileOverFiveMinutesIsSavedWithDistanceTimeAndPace() {
        RunStopwatchActivity screen = Ui.open(RunStopwatchActivity.class);
        Ui.tap(screen, "Start Run");
        // Tapping Start without location access only asks for permission; the check below confirms
        // that no workout is active until the answer arrives.
        ShadowActivity.PermissionsRequest ask = shadowOf(screen).getLastRequestedPermission();
        assertTrue(Arrays.asList(ask.requestedPermissions).contains(ACCESS_FINE_LOCATION));
        assertFalse(Storage.hasActiveWorkout(app));
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        // Both results are 0, which is PackageManager.PERMISSION_GRANTED, so the screen goes on to
        // start the tracking service.
        screen.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{0, 0});
        startService();

        // The 300 fixes cover 300 × 2.68224 = 804.67 m, which is 0.5 mi; at 300 s for half a mile
        // the pace is 600 s per mile, shown as 10:00 / mi.
        for (int second = 1; second <= 300; second++) fix(1, second * MPS_6MPH, 5f);
        Ui.idle();
        String live = Ui.shown(screen);
        assertTrue(live, live.contains("GPS: good signal") && live.contains("6.0 mph"));
        Ui.tap(screen, "Finish");

        JSONObject run = Storage.allWorkouts(app).optJSONObject(0);
        assertEquals(0.5, run.optDouble("distanceMiles"), 0.02);
        assertEquals(600, run.optDouble("avgPaceSecPerMile"), 10);
        String shown = Ui.shown(screen);
        assertTrue(shown, shown.contains("Saved run") && shown.contains(String.format("%.2f mi", run.optDouble("distanceMiles"))) && shown.contains("10:00 / mi")
                && shown.contains(FitnessMath.durationClock(run.optLong("elapsedSeconds"))));
        assertFalse(Storage.hasActiveWorkout(app));
        assertEquals(WorkoutTrackingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void jumpsWeakFixesAndPausedTimeAreLeftOut() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        RunStopwatchActivity screen = Ui.open(RunStopwatchActivity.class);
        Ui.tap(screen, "Start Run");
        ServiceController<WorkoutTrackingService> service = startService();
        // Five good fixes, 5 s apart, at 0 to 4 steps north; with the fixes that follow, the
        // assertion expects only 3 × STEP_M, about 40.2 m or 0.025 mi.
        for (int i = 0; i <= 4; i++) fix(5, i * STEP_M, 5f);
        // An accuracy of 60 m is shown as a weak signal, and this fix adds no distance.
        fix(5, 6 * STEP_M, 60f);
        Ui.idle();
        assertTrue(Ui.shown(screen).contains("GPS: weak signal"));
        // 3000 m in 3 s is far beyond running speed; together with the next fix, it leaves the
        // total at 3 × STEP_M.
        fix(3, 3000, 5f);
        fix(5, 6 * STEP_M, 5f);
        double meters = 3 * STEP_M;
        assertEquals(meters / 1609.344, stats().optDouble("distanceMiles"), 1e-6);
        // GPS lost for three minutes while the runner goes 600 m: counting picks up again from there.
        fix(180, 6 * STEP_M + 600, 5f);
        // Only this last 5-second step is added, not the 600 m covered during the gap, so the
        // total becomes 4 × STEP_M.
        fix(5, 7 * STEP_M + 600, 5f);
        meters += STEP_M;
        assertEquals(meters / 1609.344, stats().optDouble("distanceMiles"), 1e-6);

        Ui.tap(screen, "Pause");
        long elapsed = stats().optLong("elapsedSeconds");
        // Twelve fixes 5 s apart pass 60 s of clock time while paused, yet the checks below expect
        // the elapsed time to grow by exactly 2 s and the distance to stay the same.
        for (int i = 7; i <= 18; i++) fix(5, i * STEP_M, 5f);
        Ui.tap(screen, "Resume");
        assertEquals(elapsed + 2, stats().optLong("elapsedSeconds"));
        assertEquals(meters / 1609.344, stats().optDouble("distanceMiles"), 1e-6);

        Ui.tap(screen, "Discard");
        assertTrue(Storage.allWorkouts(app).length() == 0 && !Storage.hasActiveWorkout(app));
        // A fix after Discard lets the service see that no workout is active, and it then stops
        // itself.
        fix(5, 19 * STEP_M, 5f);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /**
     * Takes the start intent the screen queued, checks that it targets the tracking service, and
     * runs onCreate and then onStartCommand with that intent, flags 0 and start id 1.
     */
    private ServiceController<WorkoutTrackingService> startService() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(WorkoutTrackingService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(WorkoutTrackingService.class, started).create().startCommand(0, 1);
    }

    /** After this many seconds, the phone's GPS reads this many meters north of the start, running at 6 mph. */
    private void fix(int afterSeconds, double northMeters, float accuracy) {
        // Advancing the looper clock first gives each fix its time gap and runs any timers due in
        // between.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(afterSeconds));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // One degree of latitude is taken as 111,195 m, so meters north become a latitude offset
        // from 40° N while longitude stays fixed.
        location.setLatitude(40.0 + northMeters / 111_195.0);
        location.setLongitude(-75.0);
        location.setAccuracy(accuracy);
        location.setSpeed((float) MPS_6MPH);
        // Both timestamps come from Robolectric's clock, so they match the time gaps created by
        // idleFor above.
        location.setTime(SystemClock.uptimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        // Runs the location callbacks and any UI updates they post before the caller checks
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Live totals for the workout currently in progress, read from storage rather than from the
     * screen.
     */
    private JSONObject stats() {
        return Storage.workoutStatsNow(app, Storage.activeWorkout(app));
    }
}
