/*
 * Robolectric tests for the Health Connect step source. Each test starts with phone step counting
 * already active. The settings screens switch the source on, the permission prompt is answered,
 * and the test checks which steps the app reports and shows on its screens and on the home-screen
 * widget. Switching on stops StepService and asks for the read-steps permission. Granting it makes
 * the Health Connect total current. Switching off, or denying the permission, starts StepService
 * again and brings back the phone count.
 */
package xyz.dorvotec.weightnsee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HealthConnectStandIn.Manager.class, HealthConnectStandIn.Registry.class})
public class HealthConnectTest {
    private final Application app = RuntimeEnvironment.getApplication();
    // The shadow grants or denies runtime permissions. It also pops, in order, the services the
    // app stopped or started, so each pop consumes one event.
    private final ShadowApplication phone = shadowOf(app);

    @Before
    public void phoneStepsCounting() {
        // The profile is marked complete as after onboarding, and activity recognition is granted.
        // With 250 phone steps recorded, every test begins from a known phone count to compare
        // against.
        Storage.setProfileComplete(app, true);
        phone.grantPermissions(android.Manifest.permission.ACTIVITY_RECOGNITION);
        // 250 differs from every Health Connect figure used here, so the assertions can tell which
        // source is current.
        Storage.addDetectedSteps(app, 250);
    }

    @Test
    public void switchingOnAndGrantingShowsWatchStepsFromHealthConnect() {
        HealthConnectStandIn.install();
        // This is midnight today in Storage's Eastern zone. The 5000-step record ends two hours
        // before it and falls on yesterday. Only the 4321 steps written from midnight to now
        // should count as today's total.
        Instant today = LocalDate.now(Storage.EASTERN_ZONE).atStartOfDay(Storage.EASTERN_ZONE).toInstant();
        HealthConnectStandIn.writeSteps(today.minus(Duration.ofHours(3)), today.minus(Duration.ofHours(2)), 5000);
        HealthConnectStandIn.writeSteps(today, Instant.now(), 4321);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // The widget exists before the switch is flipped, so its step text must be updated on each
        // source change.
        int widget = widgets.createWidget(StepWidgetProvider.class, R.layout.widget_step_counter);

        Activity settings = Ui.open(SettingsActivity.class);
        Ui.tap(settings, "Manage");
        Activity health = Ui.next(settings);
        // Turning the switch on must first stop the phone StepService and then request Health
        // Connect read-steps access. The two assertions check both.
        switchOf(health).performClick();
        assertEquals(StepService.class.getName(), phone.getNextStoppedService().getComponent().getClassName());
        assertEquals(HealthConnectHelper.READ_STEPS, shadowOf(health).getLastRequestedPermission().requestedPermissions[0]);

        phone.grantPermissions(HealthConnectHelper.READ_STEPS);
        // The system prompt is never shown here. The test grants the permission itself and calls
        // the result callback with the same request code the screen uses.
        health.onRequestPermissionsResult(HealthConnectHelper.REQ_HEALTH_STEPS,
                new String[] {HealthConnectHelper.READ_STEPS}, new int[] {PackageManager.PERMISSION_GRANTED});
        // The step count, labels and widget are asserted only after pending work has been run.
        Ui.idle();
        assertEquals(4321, Storage.currentSteps(app));
        assertEquals("Health Connect", Storage.stepSourceLabel(app));
        // 4321 is shown with a grouping comma as 4,321, with the source name on the next line.
        assertTrue(Ui.shown(health), Ui.shown(health).contains("4,321 steps\nSource: Health Connect"));
        TextView widgetSteps = widgets.getViewFor(widget).findViewById(R.id.widget_steps);
        assertEquals("4,321", widgetSteps.getText().toString());
        String todayScreen = Ui.shown(Ui.open(MainActivity.class));
        assertTrue(todayScreen, todayScreen.contains("4,321") && todayScreen.contains("Health Connect"));

        // Switching off reverses the flow: StepService is started again, and both the stored count
        // and the widget fall back to the 250 phone steps.
        switchOf(health).performClick();
        Ui.idle();
        assertEquals(StepService.class.getName(), phone.getNextStartedService().getComponent().getClassName());
        assertEquals(250, Storage.currentSteps(app));
        assertEquals("250", widgetSteps.getText().toString());

        // Health Connect asks for the privacy rationale through this action. Limited to the app's
        // package, it must resolve to HealthPermissionsRationaleActivity.
        Intent rationale = new Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE").setPackage(app.getPackageName());
        String screen = app.getPackageManager().resolveActivity(rationale, 0).activityInfo.name;
        assertEquals(HealthPermissionsRationaleActivity.class.getName(), screen);
        assertTrue(Ui.shown(Ui.open(HealthPermissionsRationaleActivity.class, rationale)).contains("Health Connect Privacy"));
    }

    @Test
    public void withoutHealthConnectOrWhenDeniedPhoneStepsStay() {
        // Health Connect has not been installed yet, so the screen must report it unavailable and
        // disable both the switch and the access button.
        Activity health = Ui.open(HealthConnectActivity.class);
        assertTrue(Ui.shown(health).contains("Health Connect unavailable. Phone steps remain active."));
        assertFalse(switchOf(health).isEnabled());
        assertFalse(Ui.find(health, "Allow Step Access").isEnabled());
        // Finding Health Connect unavailable must not stop the phone StepService.
        assertNull(phone.getNextStoppedService());

        HealthConnectStandIn.install();
        health = Ui.open(HealthConnectActivity.class);
        switchOf(health).performClick();
        // This pops the stop caused by switching on, so the started-service check below sees only
        // the restart after the denial.
        phone.getNextStoppedService();
        phone.denyPermissions(HealthConnectHelper.READ_STEPS);
        // A denied result must toast, restart StepService, clear the enabled flag and keep phone
        // steps as the source with 250 steps.
        health.onRequestPermissionsResult(HealthConnectHelper.REQ_HEALTH_STEPS,
                new String[] {HealthConnectHelper.READ_STEPS}, new int[] {PackageManager.PERMISSION_DENIED});
        Ui.idle();
        assertEquals("Step access not granted", ShadowToast.getTextOfLatestToast());
        assertEquals(StepService.class.getName(), phone.getNextStartedService().getComponent().getClassName());
        assertFalse(Storage.healthConnectStepsEnabled(app));
        assertEquals("Phone steps", Storage.stepSourceLabel(app));
        assertEquals(250, Storage.currentSteps(app));
    }

    // The switch is taken as the child at index 1 of the row that holds the "Use Health Connect
    // steps" text, so a change to that row's layout breaks this lookup.
    private static Switch switchOf(Activity health) {
        ViewGroup row = (ViewGroup) Ui.find(health, "Use Health Connect steps").getParent();
        return (Switch) row.getChildAt(1);
    }
}
