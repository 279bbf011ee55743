/*
 * Runs a GPS run stopwatch over the single active workout kept in Storage, while
 * WorkoutTrackingService feeds it location fixes from the foreground. The whole screen is rebuilt
 * from Storage after every button action and on each resume. While the activity is resumed, a
 * main-thread Handler redraws only the stats box once a second. Starting a run needs fine location
 * permission; if it is missing, a granted permission result calls startRun again. A finished run
 * is kept in savedRun and shown as a summary panel while no other workout is active.
 */
package xyz.dorvotec.weightnsee;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONObject;

public class RunStopwatchActivity extends Activity {
    private static final int REQUEST_LOCATION = 41;
    /**
     * A Runnable that reschedules itself every second. onResume queues it and onPause removes it,
     * so it runs only while the activity is resumed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            refreshStats();
            handler.postDelayed(this, 1000L);
        }
    };
    /**
     * Replaced on each buildUi. refreshStats always draws into the current instance.
     */
    private LinearLayout statsBox;
    /**
     * Result of the last finish, kept only in memory and cleared by start and discard.
     */
    private JSONObject savedRun;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeManager.apply(this);
        super.onCreate(savedInstanceState);
        Design.applyWindow(this);
        buildUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds on every resume so the buttons and stats match Storage. Removing the callback
        // first keeps only one tick queued.
        buildUi();
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, 1000L);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(tick);
        super.onPause();
    }

    private void buildUi() {
        LinearLayout content = Design.fixedContent(this);
        content.addView(Design.pageTitle(this, "Run", "GPS stopwatch for outdoor runs."));
        // The summary shows only while no workout is active, so starting a new run hides it.
        if (savedRun != null && !Storage.hasActiveWorkout(this)) addSavedRun(content);
        LinearLayout panel = Design.panel(this);
        panel.addView(Design.label(this, "Run stopwatch"));
        statsBox = new LinearLayout(this);
        statsBox.setOrientation(LinearLayout.VERTICAL);
        panel.addView(statsBox);
        // With no workout, state reads as an empty string, which falls through to Start Run.
        String state = Storage.activeWorkout(this).optString("state", "");
        // The main button follows the workout state: recording gives Pause, paused gives Resume,
        // and any other state gives Start Run.
        if ("recording".equals(state)) addButton(panel, true, "Pause", () -> Storage.pauseWorkout(this));
        else if ("paused".equals(state)) addButton(panel, true, "Resume", () -> Storage.resumeWorkout(this));
        else addButton(panel, true, "Start Run", this::startRun);
        // Finish and Discard appear only while a workout exists, whether it is recording or
        // paused.
        if (Storage.hasActiveWorkout(this)) {
            addButton(panel, false, "Finish", this::finishRun);
            addButton(panel, false, "Discard", this::discardRun);
        }
        content.addView(panel);
        Design.setScrollableScreen(this, content, "add");
        refreshStats();
    }

    private void addButton(LinearLayout panel, boolean primary, String label, Runnable action) {
        Button button = primary ? Design.primaryButton(this, label) : Design.secondaryButton(this, label);
        // Every action is followed by a full rebuild so that the buttons match the new state.
        button.setOnClickListener(v -> {
            action.run();
            buildUi();
        });
        panel.addView(button);
    }

    private void refreshStats() {
        // Does nothing until buildUi has created the stats box.
        if (statsBox == null) return;
        Design.Palette p = Design.palette(this);
        // Stats are read from Storage on every call; nothing is cached in this activity.
        JSONObject stats = Storage.workoutStatsNow(this, Storage.activeWorkout(this));
        statsBox.removeAllViews();
        TextView clock = Design.text(this, FitnessMath.durationClock(stats.optLong("elapsedSeconds", 0L)), 48, p.text, Typeface.BOLD);
        clock.setGravity(Gravity.CENTER);
        statsBox.addView(clock);
        LinearLayout row = Design.row(this);
        row.addView(Design.statColumn(this, "Distance", miles(stats), ""), new LinearLayout.LayoutParams(0, Design.WRAP, 1f));
        row.addView(Design.statColumn(this, "Avg pace", FitnessMath.paceLabel(stats.optDouble("avgPaceSecPerMile", 0.0)), ""), new LinearLayout.LayoutParams(0, Design.WRAP, 1f));
        row.addView(Design.statColumn(this, "Speed", FitnessMath.workoutSpeedLabel(stats.optDouble("currentSpeedMph", 0.0)), ""), new LinearLayout.LayoutParams(0, Design.WRAP, 1f));
        statsBox.addView(row);
        TextView gps = Design.text(this, gpsLabel(stats), 13, p.muted, Typeface.BOLD);
        gps.setGravity(Gravity.CENTER);
        statsBox.addView(gps);
    }

    private static String gpsLabel(JSONObject stats) {
        // An empty stats object is read as no workout started.
        if (stats.length() == 0) return "GPS starts with the run";
        if ("paused".equals(stats.optString("state"))) return "Paused";
        // A missing or unknown status reads as still finding a signal.
        switch (stats.optString("gpsStatus", "finding")) {
            case "ready": return "GPS: good signal";
            case "weak": return "GPS: weak signal";
            case "drift": return "GPS: standing still";
            default: return "GPS: finding signal…";
        }
    }

    private static String miles(JSONObject stats) {
        // Two decimals in US format, e.g. 3.1 becomes "3.10 mi"; a missing distance prints 0.00.
        return String.format(Locale.US, "%.2f mi", stats.optDouble("distanceMiles", 0.0));
    }

    private void startRun() {
        // Only fine location is checked, but both fine and coarse location are requested.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
            return;
        }
        savedRun = null;
        Storage.startWorkout(this);
        // Storage records the workout before the service starts, because the service stops itself
        // when it finds no active workout.
        startForegroundService(new Intent(this, WorkoutTrackingService.class));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_LOCATION) return;
        // Only the first result, fine location, is checked. The explicit rebuild is needed because
        // this path is not a button action.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startRun();
            buildUi();
        } else {
            Toast.makeText(this, "Location permission is needed to track a run.", Toast.LENGTH_SHORT).show();
        }
    }

    private void finishRun() {
        // Storage returns an empty object when nothing was saved; then savedRun stays null and no
        // summary is shown.
        JSONObject saved = Storage.finishActiveWorkout(this);
        stopService(new Intent(this, WorkoutTrackingService.class));
        savedRun = saved.length() > 0 ? saved : null;
        Toast.makeText(this, "Run saved", Toast.LENGTH_SHORT).show();
    }

    private void discardRun() {
        Storage.discardActiveWorkout(this);
        // The service is stopped after Storage drops the workout, the same order that finishRun
        // uses.
        stopService(new Intent(this, WorkoutTrackingService.class));
        savedRun = null;
        Toast.makeText(this, "Run discarded", Toast.LENGTH_SHORT).show();
    }

    private void addSavedRun(LinearLayout root) {
        Design.Palette p = Design.palette(this);
        LinearLayout panel = Design.panel(this);
        panel.addView(Design.label(this, "Saved run"));
        // Shows the run's stored name, or "Run" when it has none.
        panel.addView(Design.text(this, savedRun.optString("name", "Run"), 20, p.text, Typeface.BOLD));
        LinearLayout row = Design.row(this);
        row.addView(Design.statColumn(this, "Distance", miles(savedRun), ""), new LinearLayout.LayoutParams(0, Design.WRAP, 1f));
        row.addView(Design.statColumn(this, "Time", FitnessMath.durationClock(savedRun.optLong("elapsedSeconds", 0L)), ""), new LinearLayout.LayoutParams(0, Design.WRAP, 1f));
        row.addView(Design.statColumn(this, "Avg pace", FitnessMath.paceLabel(savedRun.optDouble("avgPaceSecPerMile", 0.0)), ""), new LinearLayout.LayoutParams(0, Design.WRAP, 1f));
        panel.addView(row);
        root.addView(panel);
    }
}
