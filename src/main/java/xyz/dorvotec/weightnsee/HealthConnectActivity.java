/*
 * Shows today's step count and lets the user choose between Health Connect and the phone's step
 * sensor service as the step source. Each change stores the flag in Storage, starts or stops
 * StepService, and then rebuilds the whole screen through buildUi, which reads availability,
 * permission and stored counts again. Permission prompts come back through
 * onRequestPermissionsResult, which either switches to Health Connect and syncs, or turns the flag
 * off and falls back to the phone service. onResume syncs first when Health Connect is enabled and
 * permitted, so the count is current after returning from settings.
 */
package xyz.dorvotec.weightnsee;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;

public class HealthConnectActivity extends Activity {
  /**
   * Formats counts with grouping and no decimals; for example, 12345 becomes "12,345" in locales
   * that group with commas.
   */
  private final DecimalFormat whole = new DecimalFormat("#,##0");

  @Override protected void onCreate(Bundle savedInstanceState) {
    ThemeManager.apply(this);
    super.onCreate(savedInstanceState);
    Design.applyWindow(this);
    buildUi();
  }

  @Override protected void onResume() {
    super.onResume();
    if (Storage.healthConnectStepsEnabled(this) && HealthConnectHelper.hasStepPermission(this)) {
      // Every path of syncTodayStepsIfEnabled reports through the callback, so the screen is
      // rebuilt after the sync whether it succeeded or failed. Otherwise the stored values are
      // shown without a sync.
      HealthConnectHelper.syncTodayStepsIfEnabled(this, (ok, steps, message) -> buildUi());
    } else {
      buildUi();
    }
  }

  /**
   * Builds a new view tree on each call and installs it as the screen, so callers rebuild after
   * any state change instead of updating views in place. Availability and permission are read once
   * here and decide which controls are enabled.
   */
  private void buildUi() {
    Design.Palette p = Design.palette(this);
    boolean available = HealthConnectHelper.isAvailable(this);
    boolean permitted = HealthConnectHelper.hasStepPermission(this);
    LinearLayout content = Design.fixedContent(this);
    content.addView(Design.pageTitle(this, "Connected Health", "Optional step source."));
    LinearLayout status = Design.panel(this);
    status.addView(Design.label(this, "Steps"));
    TextView source = Design.text(this, whole.format(Storage.currentSteps(this)) + " steps", 28, p.text, Typeface.BOLD);
    source.setPadding(0, Design.dp(8), 0, Design.dp(2));
    status.addView(source);
    status.addView(Design.text(this, "Source: " + Storage.stepSourceLabel(this), 14, p.muted, Typeface.BOLD));
    status.addView(Design.text(this, HealthConnectHelper.availabilityLabel(this), 12, p.muted, Typeface.BOLD));
    status.addView(Design.text(this, Storage.healthConnectStatus(this), 12, p.muted, Typeface.BOLD));
    content.addView(status);

    LinearLayout controls = Design.panel(this);
    controls.addView(Design.label(this, "Health Connect"));
    controls.addView(Design.text(this, "Use steps from Health Connect when available. Phone steps remain the fallback.", 13, p.muted, Typeface.BOLD));
    LinearLayout toggleRow = Design.row(this);
    toggleRow.setGravity(Gravity.CENTER_VERTICAL);
    TextView toggleLabel = Design.text(this, "Use Health Connect steps", 15, p.text, Typeface.BOLD);
    toggleRow.addView(toggleLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    Switch toggle = new Switch(this);
    toggle.setChecked(Storage.healthConnectStepsEnabled(this));
    // The switch is disabled without Health Connect, but the listener still checks availability
    // again before turning it on.
    toggle.setEnabled(available);
    toggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
      // Storing false and rebuilding shows the switch unchecked again, because buildUi reads the
      // stored flag.
      if (isChecked && !HealthConnectHelper.isAvailable(this)) {
        Storage.setHealthConnectStepsEnabled(this, false);
        Toast.makeText(this, "Health Connect unavailable", Toast.LENGTH_SHORT).show();
        buildUi();
        return;
      }
      // The flag is stored first so that refreshPhoneStepService, which returns early while the
      // flag is on, sees the new value.
      Storage.setHealthConnectStepsEnabled(this, isChecked);
      if (isChecked) {
        // Stopping the phone sensor service leaves a single active source. If permission is
        // missing, onRequestPermissionsResult later keeps or reverts the flag.
        stopService(new Intent(this, StepService.class));
        if (HealthConnectHelper.hasStepPermission(this)) {
          HealthConnectHelper.syncTodaySteps(this, (ok, steps, message) -> {
            Toast.makeText(this, ok ? "Synced" : message, Toast.LENGTH_SHORT).show();
            buildUi();
          });
        } else {
          HealthConnectHelper.requestStepPermission(this);
        }
      } else {
        // With the flag now off, the phone service restarts when activity recognition is granted,
        // and widgets pick up the change of source.
        refreshPhoneStepService();
        StepWidgetProvider.updateAll(this);
        buildUi();
      }
    });
    toggleRow.addView(toggle);
    toggleRow.setPadding(0, Design.dp(8), 0, Design.dp(8));
    controls.addView(toggleRow);

    Button request = Design.primaryButton(this, permitted ? "Permission Granted" : "Allow Step Access");
    // Requesting makes sense only while Health Connect is available and not yet granted. Syncing
    // needs both conditions.
    request.setEnabled(available && !permitted);
    request.setOnClickListener(v -> HealthConnectHelper.requestStepPermission(this));
    controls.addView(request);
    Button sync = Design.secondaryButton(this, "Sync Today");
    sync.setEnabled(available && permitted);
    sync.setOnClickListener(v -> HealthConnectHelper.syncTodaySteps(this, (ok, steps, message) -> {
      Toast.makeText(this, ok ? "Synced " + whole.format(steps) + " steps" : message, Toast.LENGTH_SHORT).show();
      buildUi();
    }));
    controls.addView(sync);
    Button manage = Design.secondaryButton(this, "Open Health Connect Settings");
    manage.setEnabled(available);
    manage.setOnClickListener(v -> HealthConnectHelper.openHealthPermissions(this));
    controls.addView(manage);
    controls.addView(Design.text(this, "Supported watches can contribute if their fitness app writes steps to Health Connect.", 12, p.muted, Typeface.BOLD));
    content.addView(controls);

    Design.setScrollableScreen(this, content, "settings");
  }

  // The phone step sensor service only runs when Health Connect is off and activity recognition is granted.
  private void refreshPhoneStepService() {
    if (Storage.healthConnectStepsEnabled(this)) return;
    if (checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) return;
    Intent intent = new Intent(this, StepService.class);
    // Android expects a service started this way to call startForeground promptly.
    startForegroundService(intent);
  }

  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Only the Health Connect request is handled here. Other request codes reach only the
    // superclass.
    if (requestCode == HealthConnectHelper.REQ_HEALTH_STEPS) {
      // The grant is checked again instead of reading grantResults, so the decision follows the
      // permission the app actually holds now.
      if (HealthConnectHelper.hasStepPermission(this)) {
        Storage.setHealthConnectStepsEnabled(this, true);
        stopService(new Intent(this, StepService.class));
        HealthConnectHelper.syncTodaySteps(this, (ok, steps, message) -> {
          Toast.makeText(this, ok ? "Health Connect synced" : message, Toast.LENGTH_SHORT).show();
          buildUi();
        });
      } else {
        // On denial the flag goes off and the phone service restarts if possible, so a step source
        // stays in use.
        Storage.setHealthConnectStepsEnabled(this, false);
        refreshPhoneStepService();
        Toast.makeText(this, "Step access not granted", Toast.LENGTH_SHORT).show();
        buildUi();
      }
    }
  }
}
