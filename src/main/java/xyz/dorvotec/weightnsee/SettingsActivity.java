/*
 * Builds and runs the settings screen, where every control writes straight to Storage and then
 * nudges the parts that depend on it: widgets, the step service, scheduled alarms and the
 * notification permission. buildUi rebuilds the whole screen from the section builders, and most
 * handlers call it again after a change, so each view shows the current stored state and is thrown
 * away on the next rebuild. A main-thread Handler re-runs buildUi once a second while a walking
 * calibration is active, so the live step count and clock advance; onResume starts that loop and
 * onPause stops it. Reminders are edited in a form sheet whose save path adds or updates the
 * stored reminder and then reschedules all alarms. Resetting app data cancels alarms and stops
 * services before clearing storage, then restarts the app at the splash screen in a fresh task.
 */
package xyz.dorvotec.weightnsee;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsActivity extends Activity {
    /**
     * Request code passed with the POST_NOTIFICATIONS permission request below.
     */
    private static final int REQ_NOTIFICATIONS = 301;

    /**
     * Formats whole counts with grouping, such as calibration steps; 1234 shows as 1,234 where the
     * locale groups with commas.
     */
    private final DecimalFormat whole = new DecimalFormat("#,##0");
    private final DecimalFormat one = new DecimalFormat("#,##0.#");

    /**
     * Key of the theme currently applied, compared against each chip's key to decide which chip is
     * highlighted and whether a tap changes anything.
     */
    private String selectedTheme;
    /**
     * The four theme chips are reassigned on every rebuild, so updateThemeChips always restyles
     * the chips that are on screen.
     */
    private TextView lightChip;
    private TextView darkChip;
    private TextView forestChip;
    private TextView oceanChip;
    /**
     * Set by accuracySection on each rebuild; updateStrideStatus skips its work while this is
     * still null.
     */
    private TextView strideStatusText;
    /**
     * Bound to the main looper so the posted refresh runs on the UI thread and may rebuild views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Rebuilds the screen every second while a walking calibration is running.
    private final Runnable refreshCalibration = new Runnable() {
        @Override public void run() {
            // Ends the loop once no calibration is active, for example after it is finished or
            // discarded, because the runnable is not posted again.
            if (!Storage.hasActiveWalkingCalibration(SettingsActivity.this)) return;
            buildUi();
            handler.postDelayed(this, 1000L);
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the stored theme is set before any view is created;
        // recreate after a theme change comes back through here.
        ThemeManager.apply(this);
        super.onCreate(savedInstanceState);
        Design.applyWindow(this);
        // Read before buildUi because themeChip and updateThemeChips compare against this value.
        selectedTheme = ThemeManager.selectedTheme(this);
        buildUi();
    }

    @Override protected void onResume() {
        super.onResume();
        // Rebuilds on return so changes made in other screens, such as Edit Information or Manage,
        // show up here.
        buildUi();
        if (Storage.hasActiveWalkingCalibration(this)) {
            // Removing first keeps a single refresh chain, even if one was already posted from a
            // calibrate tap.
            handler.removeCallbacks(refreshCalibration);
            handler.postDelayed(refreshCalibration, 1000L);
        }
    }

    @Override protected void onPause() {
        // Stops the once-a-second rebuild while the screen is not in front; onResume restarts it
        // if a calibration is still active.
        handler.removeCallbacks(refreshCalibration);
        super.onPause();
    }

    private void buildUi() {
        // A new content container is built each time, and every section below creates fresh views
        // from stored values.
        LinearLayout content = Design.fixedContent(this);
        content.addView(Design.pageTitle(this, "Settings", ""));
        content.addView(accountSection());
        content.addView(notificationsSection());
        content.addView(updatesSection());
        content.addView(accuracySection());
        content.addView(connectedHealthSection());
        content.addView(widgetSection());
        content.addView(themeSection());
        content.addView(dataSection());
        content.addView(aboutSection());
        Design.setScrollableScreen(this, content, "settings");
    }

    private LinearLayout accountSection() {
        Design.Palette p = Design.palette(this);
        LinearLayout section = Design.panel(this);
        section.addView(Design.label(this, "My info"));

        // Name and gender are trimmed so that blank or whitespace-only values fall back to the
        // placeholder texts.
        String name = Storage.profileName(this).trim();
        String gender = Storage.profileGender(this).trim();
        int height = Storage.profileHeightInches(this);
        int age = Storage.profileAgeYears(this);

        TextView summary = Design.text(this, name.isEmpty() ? "Personal details" : name, 20, p.text, Typeface.BOLD);
        summary.setPadding(0, Design.dp(8), 0, Design.dp(2));
        section.addView(summary);

        // Stored height is in whole inches and is split into feet and inches; for example 70 gives
        // 70 / 12 = 5 and 70 % 12 = 10, shown as 5'10".
        String heightText = height > 0 ? (height / 12 + "'" + (height % 12) + "\"") : "Height not set";
        // Upper-cases only the first letter of the stored gender, for example "female" becomes
        // "Female"; the empty check comes first so substring never runs on an empty string.
        String typeText = gender.isEmpty() ? "Profile type not set" : gender.substring(0, 1).toUpperCase(Locale.US) + gender.substring(1);
        // Zero or negative ages count as not set.
        String ageText = age > 0 ? age + " years" : "Age not set";
        TextView details = Design.text(this, typeText + " • " + heightText + " • " + ageText, 13, p.muted, Typeface.BOLD);
        details.setPadding(0, 0, 0, Design.dp(6));
        section.addView(details);

        Button edit = Design.secondaryButton(this, "Edit Information");
        edit.setOnClickListener(v -> startActivity(new Intent(this, EditInfoActivity.class)));
        section.addView(edit);
        return section;
    }


    private LinearLayout updatesSection() {
        Design.Palette p = Design.palette(this);
        LinearLayout section = Design.panel(this);
        section.addView(Design.label(this, "Updates"));

        TextView summary = Design.text(this, Storage.updateSummary(this), 15, p.text, Typeface.BOLD);
        summary.setPadding(0, Design.dp(8), 0, Design.dp(2));
        section.addView(summary);

        TextView status = Design.text(this, Storage.updateStatus(this), 12, p.muted, Typeface.BOLD);
        status.setPadding(0, 0, 0, Design.dp(6));
        section.addView(status);

        Switch autoCheck = new Switch(this);
        autoCheck.setText("Check on app open");
        autoCheck.setTextColor(p.text);
        autoCheck.setTextSize(14);
        autoCheck.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        autoCheck.setChecked(Storage.updateAutoCheckEnabled(this));
        // Each switch saves its new value and then rebuilds, so the summary and status lines above
        // pick up the change.
        autoCheck.setOnCheckedChangeListener((button, checked) -> {
            Storage.setUpdateAutoCheckEnabled(this, checked);
            buildUi();
        });
        section.addView(autoCheck);

        Switch background = new Switch(this);
        background.setText("Check in background");
        background.setTextColor(p.text);
        background.setTextSize(14);
        background.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        background.setChecked(Storage.updateBackgroundCheckEnabled(this));
        background.setOnCheckedChangeListener((button, checked) -> {
            Storage.setUpdateBackgroundCheckEnabled(this, checked);
            // The background setting changes what AppScheduler schedules, so the checks are
            // rescheduled right after saving.
            AppScheduler.scheduleUpdateChecks(this);
            buildUi();
        });
        section.addView(background);

        Switch notify = new Switch(this);
        notify.setText("Notify when APK/site updates are posted");
        notify.setTextColor(p.text);
        notify.setTextSize(14);
        notify.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        notify.setChecked(Storage.updateNotificationsEnabled(this));
        notify.setOnCheckedChangeListener((button, checked) -> {
            Storage.setUpdateNotificationsEnabled(this, checked);
            // Only turning notifications on needs the permission; turning them off asks for
            // nothing.
            if (checked) requestNotificationPermissionIfNeeded();
            buildUi();
        });
        section.addView(notify);

        Button check = Design.primaryButton(this, "Check for Updates");
        // The button is disabled and relabelled while the check runs; it is not re-enabled
        // directly, because every outcome rebuilds the screen, either here or from one of the
        // update dialog's buttons, and the rebuild creates a fresh enabled button.
        check.setOnClickListener(v -> {
            check.setEnabled(false);
            check.setText("Checking...");
            UpdateManager.checkNow(this, (success, info, message) -> {
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                // The dialog opens only for a successful check that found a version newer than the
                // installed one; failures and up-to-date results only show the toast and rebuild.
                if (success && info != null && info.isNewer(this)) {
                    showUpdateAvailableDialog(info);
                } else {
                    buildUi();
                }
            });
        });
        section.addView(check);

        TextView note = Design.text(this, "Weight & See checks your website for new APK/site pushes. Manual checks can also trigger a notification when a new post is detected. Android still asks before installing APKs.", 12, p.muted, Typeface.BOLD);
        note.setPadding(0, Design.dp(6), 0, 0);
        section.addView(note);
        return section;
    }

    private void showUpdateAvailableDialog(UpdateManager.UpdateInfo info) {
        StringBuilder message = new StringBuilder();
        // Uses the version name when it has visible text; otherwise the message falls back to a
        // generic line, and release notes are appended only when they are non-blank.
        message.append(info.versionName != null && !info.versionName.trim().isEmpty() ? info.versionName + " is available." : "A new version is available.");
        if (info.notes != null && !info.notes.trim().isEmpty()) message.append("\n\n").append(info.notes.trim());
        message.append("\n\nInstall over this app to keep your progress.");
        // All three ways of leaving the dialog (Later, back or outside tap, Download) rebuild the
        // screen, which restores the Check for Updates button.
        new AlertDialog.Builder(this)
                .setTitle("Update available")
                .setMessage(message.toString())
                .setNegativeButton("Later", (dialog, which) -> buildUi())
                .setOnCancelListener(dialog -> buildUi())
                .setPositiveButton("Download", (dialog, which) -> {
                    UpdateManager.openDownloadPage(this);
                    buildUi();
                })
                .show();
    }

    private LinearLayout accuracySection() {
        Design.Palette p = Design.palette(this);
        LinearLayout section = Design.panel(this);
        section.addView(Design.label(this, "Accuracy"));
        section.addView(Design.text(this, "Steps estimate daily walking. Runs use GPS only.", 13, p.muted, Typeface.BOLD));

        // The heading follows the calibration state, and the once-a-second rebuild keeps it
        // current.
        TextView heading = Design.text(this, Storage.hasActiveWalkingCalibration(this) ? "Calibration running" : "Step distance estimate", 15, p.text, Typeface.BOLD);
        heading.setPadding(0, Design.dp(10), 0, 0);
        section.addView(heading);

        strideStatusText = Design.text(this, "", 13, p.muted, Typeface.BOLD);
        strideStatusText.setPadding(0, Design.dp(6), 0, Design.dp(6));
        section.addView(strideStatusText);
        // Fills the status line right away, using the field assigned just above.
        updateStrideStatus();

        addCalibrationControls(section);

        Button reset = Design.secondaryButton(this, "Reset Step Distance");
        // Clearing the calibration puts step distance back on the height-based estimate, so the
        // widgets and the step service are refreshed and only the status text is rewritten, with
        // no full rebuild.
        reset.setOnClickListener(v -> {
            Storage.clearStrideCalibration(this);
            StepWidgetProvider.updateAll(this);
            refreshStepService();
            updateStrideStatus();
        });
        section.addView(reset);
        return section;
    }

    private LinearLayout notificationsSection() {
        Design.Palette p = Design.palette(this);
        LinearLayout section = Design.panel(this);
        section.addView(Design.label(this, "Notifications"));

        JSONArray reminders = Storage.allReminders(this);
        // An empty reminder list shows a placeholder line instead of rows; JSON entries that are
        // not objects are skipped.
        if (reminders.length() == 0) {
            TextView none = Design.text(this, "No reminders", 14, p.muted, Typeface.BOLD);
            none.setPadding(0, Design.dp(8), 0, Design.dp(4));
            section.addView(none);
        } else {
            for (int i = 0; i < reminders.length(); i++) {
                JSONObject reminder = reminders.optJSONObject(i);
                if (reminder != null) section.addView(reminderRow(reminder));
            }
        }

        Button add = Design.secondaryButton(this, "Add Reminder");
        // Passing null opens the sheet in add mode.
        add.setOnClickListener(v -> showReminderDialog(null));
        section.addView(add);


        Switch lockSteps = new Switch(this);
        lockSteps.setText("Show Steps on Lock Screen");
        lockSteps.setTextColor(p.text);
        lockSteps.setChecked(Storage.showLockScreenStepDetails(this));
        // The step service is refreshed first so the lock screen notification follows the new
        // setting, then the permission is requested if the setting was turned on.
        lockSteps.setOnCheckedChangeListener((button, checked) -> {
            Storage.setShowLockScreenStepDetails(this, checked);
            refreshStepService();
            if (checked) requestNotificationPermissionIfNeeded();
        });
        section.addView(lockSteps);
        return section;
    }

    private void addCalibrationControls(LinearLayout section) {
        Design.Palette p = Design.palette(this);
        // Storage returns a snapshot whose state field decides which controls appear; only the
        // value active shows the live count and the finish and discard actions.
        JSONObject active = Storage.walkingCalibrationNow(this);
        String state = active.optString("state");
        if ("active".equals(state)) {
            // Missing fields default to zero; elapsedSeconds is shown through
            // FitnessMath.durationClock.
            TextView live = Design.text(this, whole.format(active.optInt("steps", 0)) + " calibration steps • " + FitnessMath.durationClock(active.optLong("elapsedSeconds", 0L)), 18, p.text, Typeface.BOLD);
            live.setPadding(0, Design.dp(8), 0, Design.dp(6));
            section.addView(live);
            section.addView(Design.text(this, "Finish after a known-distance walk. This updates daily step distance estimates only.", 13, p.muted, Typeface.BOLD));
            Button finish = Design.primaryButton(this, "Finish Calibration");
            finish.setOnClickListener(v -> showFinishCalibrationDialog());
            section.addView(finish);
            TextView discard = Design.dangerLink(this, "Discard calibration");
            discard.setOnClickListener(v -> {
                // After discarding, the rebuild shows the Calibrate button again, and the pending
                // refresh stops itself on its next tick.
                Storage.discardWalkingCalibration(this);
                buildUi();
            });
            section.addView(discard);
            return;
        }
        Button calibrate = Design.secondaryButton(this, "Calibrate Step Distance");
        // Starts the calibration, restarts the refresh chain with a 500 ms first tick instead of
        // the usual 1000 ms, and rebuilds at once so the live controls appear without waiting.
        calibrate.setOnClickListener(v -> {
            Storage.startWalkingCalibration(this);
            handler.removeCallbacks(refreshCalibration);
            handler.postDelayed(refreshCalibration, 500L);
            buildUi();
        });
        section.addView(calibrate);
    }

    private void showFinishCalibrationDialog() {
        EditText input = Design.input(this, "Distance Walked in Miles", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Pre-filled with 0.50 miles as a starting value the user can overwrite.
        input.setText("0.50");
        new AlertDialog.Builder(this)
                .setTitle("Finish Calibration")
                .setMessage("Enter the known distance you walked at your normal walking pace.")
                .setView(input)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Save", (dialog, which) -> {
                    // Text that does not parse becomes 0 miles, and
                    // Storage.finishWalkingCalibration decides from its result whether the
                    // calibration was accepted.
                    double miles = parseMiles(input.getText().toString());
                    boolean ok = Storage.finishWalkingCalibration(this, miles);
                    // Widgets and the step service are refreshed whether or not the calibration
                    // was accepted; the toast reports which case applied.
                    StepWidgetProvider.updateAll(this);
                    refreshStepService();
                    Toast.makeText(this, ok ? "Step distance personalized" : "Calibration needs at least 100 steps and a valid distance", Toast.LENGTH_LONG).show();
                    buildUi();
                })
                .show();
    }

    private double parseMiles(String value) {
        // Any parse failure, including a null string, returns 0 rather than throwing.
        try { return Double.parseDouble(value.trim()); } catch (Exception ignored) { return 0; }
    }

    private LinearLayout themeSection() {
        Design.Palette p = Design.palette(this);
        LinearLayout section = Design.panel(this);
        section.addView(Design.label(this, "Appearance"));
        TextView hint = Design.text(this, "Choose a theme. Changes apply immediately.", 13, p.muted, Typeface.BOLD);
        hint.setPadding(0, Design.dp(8), 0, Design.dp(6));
        section.addView(hint);

        // Four theme chips sit two per row, and each one's selected style is set by
        // updateThemeChips after all four exist.
        LinearLayout row1 = Design.row(this);
        lightChip = themeChip("light");
        darkChip = themeChip("dark");
        row1.addView(lightChip, Design.chipLp());
        row1.addView(darkChip, Design.chipLp());
        section.addView(row1);

        LinearLayout row2 = Design.row(this);
        forestChip = themeChip("forest");
        oceanChip = themeChip("ocean");
        row2.addView(forestChip, Design.chipLp());
        row2.addView(oceanChip, Design.chipLp());
        section.addView(row2);
        updateThemeChips();
        return section;
    }

    private LinearLayout connectedHealthSection() {
        Design.Palette p = Design.palette(this);
        LinearLayout section = Design.panel(this);
        section.addView(Design.label(this, "Connected Health"));
        section.addView(Design.text(this, "Optional Health Connect step source. Phone steps stay available.", 13, p.muted, Typeface.BOLD));
        // Both status lines come from Storage; the Manage button opens HealthConnectActivity, and
        // its changes show here when onResume rebuilds.
        TextView status = Design.text(this, Storage.stepSourceLabel(this), 17, p.text, Typeface.BOLD);
        status.setPadding(0, Design.dp(8), 0, Design.dp(2));
        section.addView(status);
        section.addView(Design.text(this, Storage.healthConnectStatus(this), 12, p.muted, Typeface.BOLD));
        Button open = Design.secondaryButton(this, "Manage");
        open.setOnClickListener(v -> startActivity(new Intent(this, HealthConnectActivity.class)));
        section.addView(open);
        return section;
    }


    private LinearLayout widgetSection() {
        Design.Palette p = Design.palette(this);
        LinearLayout section = Design.panel(this);
        section.addView(Design.label(this, "Widget"));
        TextView summary = Design.text(this, Storage.widgetSummary(this), 15, p.text, Typeface.BOLD);
        summary.setPadding(0, Design.dp(8), 0, Design.dp(2));
        section.addView(summary);
        TextView hint = Design.text(this, "Pick a clean preset and tap action. Details show on larger widgets.", 12, p.muted, Typeface.BOLD);
        hint.setPadding(0, 0, 0, Design.dp(6));
        section.addView(hint);

        section.addView(Design.fieldLabel(this, "Style"));
        LinearLayout styleRow = Design.row(this);
        // Each chip passes its stored key and its on-screen label; the chip whose key matches the
        // stored style is drawn as selected.
        styleRow.addView(widgetStyleChip("compact", "Compact"), Design.chipLp());
        styleRow.addView(widgetStyleChip("balanced", "Balanced"), Design.chipLp());
        styleRow.addView(widgetStyleChip("progress", "Progress"), Design.chipLp());
        section.addView(styleRow);

        section.addView(Design.fieldLabel(this, "Tap action"));
        LinearLayout tapRow1 = Design.row(this);
        tapRow1.addView(widgetTapChip("today", "Today"), Design.chipLp());
        tapRow1.addView(widgetTapChip("weight", "Add Weight"), Design.chipLp());
        section.addView(tapRow1);
        LinearLayout tapRow2 = Design.row(this);
        tapRow2.addView(widgetTapChip("water", "Add Water"), Design.chipLp());
        tapRow2.addView(widgetTapChip("food", "Food Log"), Design.chipLp());
        section.addView(tapRow2);

        // Each switch gets a lambda that writes its own Storage setting, so widgetMetricSwitch can
        // stay the same for water, food and weight.
        section.addView(widgetMetricSwitch("Show water", Storage.widgetShowWater(this), value -> Storage.setWidgetShowWater(this, value)));
        section.addView(widgetMetricSwitch("Show food", Storage.widgetShowFood(this), value -> Storage.setWidgetShowFood(this, value)));
        section.addView(widgetMetricSwitch("Show weight", Storage.widgetShowWeight(this), value -> Storage.setWidgetShowWeight(this, value)));
        return section;
    }

    private TextView widgetStyleChip(String value, String label) {
        // Selection is worked out by comparing keys with the stored style; a tap stores the new
        // key, redraws every widget and rebuilds so the highlight moves.
        TextView chip = Design.chip(this, label, value.equals(Storage.widgetStyle(this)));
        chip.setOnClickListener(v -> {
            Storage.setWidgetStyle(this, value);
            StepWidgetProvider.updateAll(this);
            buildUi();
        });
        return chip;
    }

    private TextView widgetTapChip(String value, String label) {
        // Works like the style chips, but reads and writes the widget tap action.
        TextView chip = Design.chip(this, label, value.equals(Storage.widgetTapAction(this)));
        chip.setOnClickListener(v -> {
            Storage.setWidgetTapAction(this, value);
            StepWidgetProvider.updateAll(this);
            buildUi();
        });
        return chip;
    }

    /**
     * Builds a switch that saves through the given setter and redraws the widgets. It does not
     * rebuild the screen, because no other view in this section depends on these values.
     */
    private Switch widgetMetricSwitch(String label, boolean checked, BooleanSaver saver) {
        Design.Palette p = Design.palette(this);
        Switch toggle = new Switch(this);
        toggle.setText(label);
        toggle.setTextColor(p.text);
        toggle.setTextSize(14);
        toggle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        toggle.setChecked(checked);
        toggle.setPadding(0, Design.dp(2), 0, 0);
        toggle.setOnCheckedChangeListener((button, value) -> {
            saver.save(value);
            StepWidgetProvider.updateAll(this);
        });
        return toggle;
    }

    /**
     * Single-method callback so a lambda can write one boolean setting into Storage.
     */
    private interface BooleanSaver { void save(boolean value); }

    private LinearLayout dataSection() {
        Design.Palette p = Design.palette(this);
        LinearLayout section = Design.panel(this);
        section.addView(Design.label(this, "Privacy"));
        TextView hint = Design.text(this, "Your logs stay on this device by default. Food lookup sends only the search or barcode.", 13, p.muted, Typeface.BOLD);
        hint.setPadding(0, Design.dp(8), 0, Design.dp(6));
        section.addView(hint);
        Button export = Design.secondaryButton(this, "Export Data");
        export.setOnClickListener(v -> startActivity(new Intent(this, ExportActivity.class)));
        section.addView(export);
        TextView resetHint = Design.text(this, "Need a fresh start? Export first, then reset only if you intentionally want to clear this device.", 12, p.muted, Typeface.BOLD);
        resetHint.setPadding(0, Design.dp(8), 0, Design.dp(2));
        section.addView(resetHint);
        Button resetData = Design.secondaryButton(this, "Reset App Data");
        resetData.setOnClickListener(v -> showResetDataDialog());
        section.addView(resetData);
        return section;
    }

    private void showResetDataDialog() {
        EditText confirm = Design.input(this, "Type RESET to confirm", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        // The positive button gets a null listener here and a real one in the show listener below.
        // A listener set through the builder always closes the dialog, while one attached to the
        // button itself lets a wrong confirmation word keep the dialog open.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Reset app data?")
                .setMessage("This clears local weight, food, water, workout, photo set links, reminder, step, and profile data from this app. This cannot be undone.")
                .setView(confirm)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Reset App Data", null)
                .create();
        dialog.setOnShowListener(d -> {
            Button reset = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            reset.setTextColor(Design.palette(this).danger);
            reset.setOnClickListener(v -> {
                // The typed text is trimmed and upper-cased with a US locale before the compare,
                // so "reset" and " Reset " also pass.
                if (!"RESET".equals(confirm.getText().toString().trim().toUpperCase(Locale.US))) {
                    Toast.makeText(this, "Type RESET to confirm.", Toast.LENGTH_SHORT).show();
                    return;
                }
                resetLocalDataAndRestart();
                dialog.dismiss();
            });
        });
        dialog.show();
    }

    private void resetLocalDataAndRestart() {
        // Reminder alarms are cancelled while their ids are still in storage, since
        // resetAllLocalData clears them.
        JSONArray reminders = Storage.allReminders(this);
        for (int i = 0; i < reminders.length(); i++) {
            JSONObject reminder = reminders.optJSONObject(i);
            if (reminder != null) AppScheduler.cancelReminder(this, reminder.optString("id", ""));
        }
        // Both services are stopped before the data they use is wiped.
        stopService(new Intent(this, StepService.class));
        stopService(new Intent(this, WorkoutTrackingService.class));
        Storage.resetAllLocalData(this);
        // Called after the wipe so the daily reset alarm exists again for the cleared data.
        AppScheduler.scheduleDailyReset(this);
        StepWidgetProvider.updateAll(this);
        Toast.makeText(this, "App data reset. Start onboarding again.", Toast.LENGTH_LONG).show();
        Intent next = new Intent(this, SplashActivity.class);
        // NEW_TASK with CLEAR_TASK removes every existing activity of the task, so back cannot
        // return to screens that show old data; finish then closes this screen as well.
        next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(next);
        finish();
    }

    private LinearLayout aboutSection() {
        Design.Palette p = Design.palette(this);
        LinearLayout section = Design.panel(this);
        section.addView(Design.label(this, "About"));
        section.addView(Design.text(this, "Weight & See 1.0.0-rc10-full-audit", 14, p.muted, Typeface.BOLD));
        section.addView(Design.text(this, "Powered by Brightpath Studio", 13, p.muted, Typeface.BOLD));
        return section;
    }

    /**
     * Builds one reminder row from its JSON fields, using the same defaults as the rest of the
     * screen (8:00, enabled, name Reminder) when a field is missing.
     */
    private LinearLayout reminderRow(JSONObject reminder) {
        Design.Palette p = Design.palette(this);
        String id = reminder.optString("id");
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(0, Design.dp(10), 0, Design.dp(10));
        LinearLayout top = Design.row(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout copy = new LinearLayout(this);
        copy.setOrientation(LinearLayout.VERTICAL);
        copy.addView(Design.text(this, reminder.optString("name", "Reminder"), 17, p.text, Typeface.BOLD));
        // The " Eastern" suffix is cut from Storage.timeLabel's text before display, here and
        // everywhere else a reminder time is shown.
        copy.addView(Design.text(this, Storage.timeLabel(reminder.optInt("hour", 8), reminder.optInt("minute", 0)).replace(" Eastern", "") + " • " + (reminder.optBoolean("enabled", true) ? "On" : "Off"), 13, p.muted, Typeface.BOLD));
        top.addView(copy, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Switch enabled = new Switch(this);
        enabled.setChecked(reminder.optBoolean("enabled", true));
        // Toggling rewrites the whole reminder with its current fields and only the enabled flag
        // changed, then reschedules all reminders so the alarms match.
        enabled.setOnCheckedChangeListener((button, checked) -> {
            Storage.updateReminder(this, id, reminder.optString("name", "Reminder"), reminder.optInt("hour", 8), reminder.optInt("minute", 0), reminder.optString("title", "Time to Weigh In"), reminder.optString("message", "Weigh in and log today’s progress."), checked);
            AppScheduler.scheduleAll(this);
            if (checked) requestNotificationPermissionIfNeeded();
            buildUi();
        });
        top.addView(enabled);
        wrap.addView(top);
        LinearLayout actions = Design.row(this);
        TextView edit = Design.chip(this, "Edit", false);
        edit.setOnClickListener(v -> showReminderDialog(reminder));
        TextView del = Design.chip(this, "Delete", false);
        // The stored reminder is deleted and its alarm cancelled by id, then all remaining
        // reminders are scheduled again.
        del.setOnClickListener(v -> {
            Storage.deleteReminder(this, id);
            AppScheduler.cancelReminder(this, id);
            AppScheduler.scheduleAll(this);
            buildUi();
        });
        actions.addView(edit, Design.chipLp());
        actions.addView(del, Design.chipLp());
        wrap.addView(actions);
        return wrap;
    }

    private void showReminderDialog(JSONObject existing) {
        Design.Palette p = Design.palette(this);
        // The body is built inside the callback Design.showFormSheet receives, with the sheet's
        // own dialog passed in for dismissal.
        Design.showFormSheet(this, existing == null ? "Add reminder" : "Edit reminder", "Use a preset or customize the notification.", (body, sheetDialog) -> {
            String id = existing == null ? null : existing.optString("id");
            // Hour and minute are kept in one-element arrays because lambdas can capture only
            // effectively final locals, and the time picker and preset chips both need to change
            // them.
            int[] hour = { existing == null ? 8 : existing.optInt("hour", 8) };
            int[] minute = { existing == null ? 0 : existing.optInt("minute", 0) };
            // Holder for the time button, which is created after the preset rows; presets write to
            // it only when tapped, and by then the slot below is filled.
            Button[] timeButton = new Button[1];

            EditText name = Design.input(this, "Morning weigh-in", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            name.setText(existing == null ? "Morning weigh-in" : existing.optString("name", "Reminder"));
            EditText title = Design.input(this, "Time to weigh in", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            title.setText(existing == null ? "Time to weigh in" : existing.optString("title", "Time to weigh in"));
            EditText message = Design.input(this, "Weigh in and log today’s progress.", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            message.setMinLines(2);
            // An existing reminder with no message loads an empty message, not the default text.
            message.setText(existing == null ? "Weigh in and log today’s progress." : existing.optString("message", ""));

            addReminderPresetRows(body, name, title, message, hour, minute, timeButton);

            body.addView(Design.fieldLabel(this, "Time"));
            Button time = Design.secondaryButton(this, Storage.timeLabel(hour[0], minute[0]).replace(" Eastern", ""));
            timeButton[0] = time;
            // The picker opens at the current hour and minute in 12-hour mode and writes the
            // chosen values back into the arrays and the button label.
            time.setOnClickListener(v -> new TimePickerDialog(this, (view, h, m) -> {
                hour[0] = h; minute[0] = m; time.setText(Storage.timeLabel(hour[0], minute[0]).replace(" Eastern", ""));
            }, hour[0], minute[0], false).show());
            body.addView(time);

            LinearLayout enabledRow = Design.row(this);
            enabledRow.setGravity(Gravity.CENTER_VERTICAL);
            TextView enabledLabel = Design.text(this, "Enabled", 14, p.text, Typeface.BOLD);
            enabledRow.addView(enabledLabel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            Switch enabled = new Switch(this);
            // New reminders start enabled; existing ones keep their stored flag, treating a
            // missing flag as enabled.
            enabled.setChecked(existing == null || existing.optBoolean("enabled", true));
            enabledRow.addView(enabled);
            enabledRow.setPadding(Design.dp(4), Design.dp(4), Design.dp(4), Design.dp(6));
            body.addView(enabledRow);

            TextView preview = Design.text(this, "Preview: " + title.getText().toString(), 13, p.muted, Typeface.BOLD);
            preview.setPadding(Design.dp(2), 0, Design.dp(2), Design.dp(4));
            body.addView(preview);

            // The preview line follows the title field as it changes, including when a preset chip
            // sets the title.
            title.addTextChangedListener(new SimpleWatcher() {
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                    preview.setText("Preview: " + s.toString());
                }
                // SimpleWatcher leaves afterTextChanged abstract, so an empty body is needed here.
                @Override public void afterTextChanged(Editable s) {}
            });

            // Name, title and message fields start hidden; the Customize button below shows or
            // hides them, and the save action reads them either way.
            LinearLayout details = new LinearLayout(this);
            details.setOrientation(LinearLayout.VERTICAL);
            details.setVisibility(View.GONE);
            details.addView(Design.fieldLabel(this, "Reminder name"));
            details.addView(name);
            details.addView(Design.fieldLabel(this, "Notification title"));
            details.addView(title);
            details.addView(Design.fieldLabel(this, "Message"));
            details.addView(message);

            Button customize = Design.secondaryButton(this, "Customize Notification");
            customize.setOnClickListener(v -> {
                boolean show = details.getVisibility() != View.VISIBLE;
                details.setVisibility(show ? View.VISIBLE : View.GONE);
                customize.setText(show ? "Hide Notification Details" : "Customize Notification");
            });
            body.addView(customize);
            body.addView(details);

            Button save = Design.primaryButton(this, existing == null ? "Add Reminder" : "Save Changes");
            save.setOnClickListener(v -> {
                // A new reminder is first added to get its id, then updated so the enabled switch
                // is applied, since addReminder takes no enabled flag; an existing one is updated
                // under its stored id.
                String savedId = id == null ? Storage.addReminder(this, name.getText().toString(), hour[0], minute[0], title.getText().toString(), message.getText().toString()) : id;
                Storage.updateReminder(this, savedId, name.getText().toString(), hour[0], minute[0], title.getText().toString(), message.getText().toString(), enabled.isChecked());
                AppScheduler.scheduleAll(this);
                if (enabled.isChecked()) requestNotificationPermissionIfNeeded();
                // The screen is rebuilt once the sheet is dismissed so the new or edited row
                // appears.
                Design.dismissSheet(sheetDialog, this::buildUi);
            });
            body.addView(save);
            Button cancel = Design.secondaryButton(this, "Cancel");
            // Cancelling an add rebuilds nothing, while cancelling an edit rebuilds the screen.
            Runnable afterCancel = existing == null ? null : this::buildUi;
            cancel.setOnClickListener(v -> Design.dismissSheet(sheetDialog, afterCancel));
            body.addView(cancel);
        });
    }

    /**
     * Lays out the preset chips two per row. Tapping one fills the name, title and message fields
     * and sets the time. With five presets there are three rows, and the last row holds one chip
     * plus an empty spacer with the same weight so that chip keeps half the width.
     */
    private void addReminderPresetRows(LinearLayout body, EditText name, EditText title, EditText message, int[] hour, int[] minute, Button[] timeButton) {
        body.addView(Design.sectionTitle(this, "Presets"));
        final String[][] presets = {
                {"Morning weigh-in", "Time to weigh in", "Weigh in and log today’s progress.", "8", "0"},
                {"Water check", "Time for water", "Check your water and log what you drank.", "12", "0"},
                {"Log food", "Food check-in", "Log your meal while it is fresh.", "13", "0"},
                {"Workout reminder", "Workout check", "Plan or log today’s workout.", "17", "30"},
                {"Evening check-in", "Daily check-in", "Review today and finish any missing logs.", "20", "0"}
        };
        for (int i = 0; i < presets.length; i += 2) {
            LinearLayout row = Design.row(this);
            // index = i + j walks the presets in pairs: i = 0 gives 0 and 1, i = 2 gives 2 and 3,
            // and i = 4 gives 4, then 5, which is past the end and becomes the spacer.
            for (int j = 0; j < 2; j++) {
                int index = i + j;
                if (index >= presets.length) {
                    row.addView(new View(this), new LinearLayout.LayoutParams(0, Design.dp(46), 1));
                    continue;
                }
                String[] preset = presets[index];
                TextView chip = Design.chip(this, preset[0], false);
                chip.setOnClickListener(v -> {
                    name.setText(preset[0]);
                    title.setText(preset[1]);
                    message.setText(preset[2]);
                    try {
                        // Each preset stores its hour and minute as strings, for example "17" and
                        // "30" for 5:30 PM, parsed only when the chip is tapped.
                        hour[0] = Integer.parseInt(preset[3]);
                        minute[0] = Integer.parseInt(preset[4]);
                    } catch (Exception ignored) {}
                    // The label is refreshed only once the time button exists in its holder.
                    if (timeButton != null && timeButton.length > 0 && timeButton[0] != null) {
                        timeButton[0].setText(Storage.timeLabel(hour[0], minute[0]).replace(" Eastern", ""));
                    }
                });
                row.addView(chip, Design.chipLp());
            }
            body.addView(row);
        }
    }

    private void persistReminderEdit(String id, EditText name, EditText title, EditText message, Switch enabled, int hour, int minute) {
        Storage.updateReminder(this, id, name.getText().toString(), hour, minute, title.getText().toString(), message.getText().toString(), enabled.isChecked());
        AppScheduler.scheduleAll(this);
    }

    private EditText dialogInput(String hint, int type) {
        EditText input = Design.input(this, hint, type);
        input.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return input;
    }

    /**
     * Gives empty bodies for the two TextWatcher methods most listeners here skip; subclasses must
     * still supply afterTextChanged.
     */
    private abstract static class SimpleWatcher implements android.text.TextWatcher {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
    }

    private TextView themeChip(String theme) {
        TextView chip = Design.chip(this, ThemeManager.displayName(theme), theme.equals(selectedTheme));
        chip.setOnClickListener(v -> {
            // Tapping the current theme does nothing, which avoids a pointless recreate.
            if (theme.equals(selectedTheme)) return;
            selectedTheme = theme;
            // The new theme is stored before recreate, so onCreate applies it through
            // ThemeManager.apply.
            ThemeManager.setSelectedTheme(this, selectedTheme);
            StepWidgetProvider.updateAll(this);
            updateThemeChips();
            Design.pulse(chip);
            // Chips are restyled and the tapped one pulsed at once, and recreate is posted 80 ms
            // later on the window's decor view.
            getWindow().getDecorView().postDelayed(this::recreate, 80);
        });
        return chip;
    }

    private void updateThemeChips() {
        Design.styleChip(this, lightChip, "light".equals(selectedTheme));
        Design.styleChip(this, darkChip, "dark".equals(selectedTheme));
        Design.styleChip(this, forestChip, "forest".equals(selectedTheme));
        Design.styleChip(this, oceanChip, "ocean".equals(selectedTheme));
    }

    /**
     * Prefers the calibrated stride, then the height-based default, and shows setup advice when
     * neither is above zero; for example a calibrated 27.56 inches reads as 27.6 in.
     */
    private void updateStrideStatus() {
        if (strideStatusText == null) return;
        double calibrated = Storage.calibratedStrideInches(this);
        double fallback = Storage.defaultStrideInches(this);
        if (calibrated > 0) {
            strideStatusText.setText(String.format(Locale.US, "Step distance: %.1f in from calibration. Runs stay separate.", calibrated));
        } else if (fallback > 0) {
            strideStatusText.setText(String.format(Locale.US, "Step distance: %.1f in from height. Calibrate once for better daily distance estimates.", fallback));
        } else {
            strideStatusText.setText("Set height or complete a known-distance walk to estimate daily walking distance.");
        }
    }

    /**
     * Sends StepService a start command as a foreground service; called after changes to settings
     * that the step service displays.
     */
    private void refreshStepService() {
        Intent service = new Intent(this, StepService.class);
        startForegroundService(service);
    }

    private void requestNotificationPermissionIfNeeded() {
        // Asks only when at least one stored setting will post notifications: enabled reminders,
        // step goals, lock screen steps or update alerts. Versions below Android 13 have no
        // runtime notification permission, so nothing is asked there.
        boolean needed = Storage.hasEnabledReminders(this) || Storage.hasEnabledStepGoals(this) || Storage.showLockScreenStepDetails(this) || Storage.updateNotificationsEnabled(this);
        if (!needed || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIFICATIONS);
        }
    }
}
