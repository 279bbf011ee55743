/*
 * Tests step counting from sensor events through storage to the widget, the ongoing notification,
 * the Today screen and the goal alert. A shared ServiceController lets several starts reuse one
 * StepService instance, and sensor readings are sent straight to the listeners that service
 * registered. The tests cover counter baselines, a reboot that resets the counter, midnight
 * rollover into a stored day, the step-detector fallback, stride calibration, lock-screen privacy,
 * and the widget's styles, detail slots and tap action.
 */
package xyz.dorvotec.weightnsee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StepCountingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's SensorManager, so tests can add step sensors and send events to the service's
     * listeners.
     */
    private final SensorManager sensors = app.getSystemService(SensorManager.class);
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    /**
     * Created on the first restartService call and reused after that, so later starts go to the
     * same service instance.
     */
    private ServiceController<StepService> service;

    @Test
    public void newUserStepsReachTodayWidgetAndNotificationAndGoalAlertsOnce() {
        Sensor counter = addSensor(Sensor.TYPE_STEP_COUNTER);
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(StepWidgetProvider.class, R.layout.widget_step_counter);
        onboard();
        // The first counter reading only sets a baseline: 1000 then 3500 gives 2500 steps today.
        count(counter, 1000);
        count(counter, 3500);

        assertEquals(2500, Storage.currentSteps(app));
        assertEquals("2,500", widgetText(widget, R.id.widget_steps));
        // With onboarding's 5'10" male profile, 2,500 steps is estimated at 1.1 mi.
        assertEquals("2,500 steps • 1.1 mi est.", stepText());
        assertTrue(Ui.shown(Ui.open(MainActivity.class)).contains("2,500 / 2,000"));
        // 2,500 passes the 2,000-step goal set in onboarding, so exactly one alert is posted.
        assertEquals(1, goalAlerts());
        notifications.cancelAll(); // the user swipes the alert away
        count(counter, 3600);
        // Once the alert has been cancelled, more steps past the goal post no new alert for the
        // same day.
        assertEquals(0, goalAlerts());
        assertEquals(Notification.VISIBILITY_PUBLIC, stepNotification().visibility);

        Activity settings = Ui.open(SettingsActivity.class);
        // Tapping this toggle turns lock-screen steps off; the change reaches the notification
        // only after the service is started again.
        Ui.tap(settings, "Show Steps on Lock Screen");
        restartService();
        assertEquals(Notification.VISIBILITY_PRIVATE, stepNotification().visibility);
        // The private notification carries a public version whose text shows no step count.
        assertEquals("Counting steps", stepNotification().publicVersion.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void widgetShowsSetupThenChosenStyleDetailsAndTapAction() {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int widget = shadowOf(manager).createWidget(StepWidgetProvider.class, R.layout.widget_step_counter);
        // Before onboarding, the widget shows a setup prompt instead of a count.
        assertEquals("Start", widgetText(widget, R.id.widget_steps));
        assertEquals("Set up your profile", widgetText(widget, R.id.widget_subtitle));

        onboard();
        Storage.addDetectedSteps(app, 2500);
        Storage.addWaterLog(app, 16, "");
        Activity settings = Ui.open(SettingsActivity.class);
        Ui.tap(settings, "Compact");
        assertEquals("STEPS", widgetText(widget, R.id.widget_brand));
        assertEquals("2,500", widgetText(widget, R.id.widget_steps));
        // The Compact subtitle counts to the next multiple of the goal: 2 × 2,000 = 4,000, and
        // 4,000 − 2,500 = 1,500.
        assertEquals("1,500 to 2×", widgetText(widget, R.id.widget_subtitle));

        Bundle large = new Bundle();
        large.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
        large.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 120);
        // Large size options make the widget lay out its extra slots; in Compact style the
        // distance slot stays empty.
        manager.updateAppWidgetOptions(widget, large);
        assertEquals("", widgetText(widget, R.id.widget_distance));
        Ui.tap(settings, "Balanced");
        assertEquals("TODAY", widgetText(widget, R.id.widget_brand));
        assertEquals("Water 16 oz", widgetText(widget, R.id.widget_distance));
        assertEquals("Food 0 cal", widgetText(widget, R.id.widget_burn));
        Ui.tap(settings, "Show water");
        // With water switched off, the detail slot shows weight: the 180 lb entered in onboarding.
        assertEquals("Weight 180 lb", widgetText(widget, R.id.widget_burn));
        Ui.tap(settings, "Progress");
        assertEquals("180 lb", widgetText(widget, R.id.widget_steps));
        // 180 lb current minus the 170 lb goal from onboarding gives 10 lb to goal.
        assertEquals("10 lb to goal", widgetText(widget, R.id.widget_subtitle));
        assertEquals("Steps 2,500", widgetText(widget, R.id.widget_distance));

        // By default, tapping the widget opens the Today screen.
        shadowOf(manager).getViewFor(widget).findViewById(R.id.widget_root).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Choosing Add Water as the tap action makes the next tap open the water log instead.
        Ui.tap(settings, "Add Water");
        shadowOf(manager).getViewFor(widget).findViewById(R.id.widget_root).performClick();
        assertEquals(WaterLogActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void calibrationSetsStrideFromKnownWalkAndRefusesShortOrBadWalks() {
        Sensor counter = addSensor(Sensor.TYPE_STEP_COUNTER);
        onboard();
        // 100 is the baseline, so 0 steps are counted so far.
        count(counter, 100);
        Activity settings = Ui.open(SettingsActivity.class);
        assertTrue(Ui.shown(settings).contains("from height"));

        Ui.tap(settings, "Calibrate Step Distance");
        // Calibration starts at reading 100, so 150 gives 50 calibration steps; fewer than 100
        // steps is refused.
        count(counter, 150);
        finishCalibration(settings, "0.05");
        assertEquals("Calibration needs at least 100 steps and a valid distance", ShadowToast.getTextOfLatestToast());
        Ui.tap(settings, "Calibrate Step Distance");
        // 1,000 steps with 20 mi is refused as an invalid distance, and the step distance still
        // comes from height.
        count(counter, 1150);
        finishCalibration(settings, "20");
        assertEquals("Calibration needs at least 100 steps and a valid distance", ShadowToast.getTextOfLatestToast());
        assertTrue(Ui.shown(settings).contains("from height"));

        Ui.tap(settings, "Calibrate Step Distance");
        assertTrue(Ui.shown(settings).contains("0 calibration steps"));
        // 1,000 steps over 0.5 mi (31,680 in) gives 31.68 in per step, shown as 31.7.
        count(counter, 2150);
        finishCalibration(settings, "0.5");
        assertEquals("Step distance personalized", ShadowToast.getTextOfLatestToast());
        assertTrue(Ui.shown(settings).contains("Step distance: 31.7 in from calibration."));
        restartService();
        // After the restart, the 2,050 steps so far (2,150 − 100) × 31.68 in is 64,944 in, about
        // 1.03 mi, shown as 1.0.
        assertEquals("2,050 steps • 1.0 mi est.", stepText());

        Ui.tap(settings, "Reset Step Distance");
        assertTrue(Ui.shown(settings).contains("from height"));
    }

    @Test
    public void counterResetAfterRebootKeepsTodayAndMidnightStartsAtZero() {
        Sensor counter = addSensor(Sensor.TYPE_STEP_COUNTER);
        onboard();
        count(counter, 5000);
        count(counter, 5400);
        // A reading lower than the last one is taken as a restarted counter; it becomes the new
        // baseline, so today stays at 400.
        count(counter, 30); // phone restarted: the counter starts again from 0
        assertEquals(400, Storage.currentSteps(app));
        // 130 − 30 adds 100, giving 500.
        count(counter, 130);
        assertEquals(500, Storage.currentSteps(app));

        String yesterday = java.time.LocalDate.parse(Storage.todayEastern()).minusDays(1).toString();
        // Moving the stored step day back one day makes the rollover receiver treat today's count
        // as yesterday's.
        Storage.prefs(app).edit().putString("step_day", yesterday).commit();
        new DailyResetReceiver().onReceive(app, new Intent());
        assertEquals(500, Storage.stepsForDate(app, yesterday));
        assertEquals(0, Storage.currentSteps(app));
        count(counter, 200);
        // The last counter reading, 130, is kept as the baseline across midnight, so 200 gives 70.
        assertEquals(70, Storage.currentSteps(app));

        service.destroy();
        shadowOf(sensors).removeSensor(counter);
        Sensor detector = addSensor(Sensor.TYPE_STEP_DETECTOR);
        // With only a step detector present, a fresh service counts each detector event as one
        // step: 70 + 2 = 72.
        Robolectric.buildService(StepService.class).create();
        count(detector, 1);
        count(detector, 1);
        assertEquals(72, Storage.currentSteps(app));
    }

    private Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensors).addSensor(sensor);
        return sensor;
    }

    /** A new user finishes onboarding with step access granted; the app starts the step service. */
    private void onboard() {
        // Granting both permissions up front lets onboarding start the step service without a
        // permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.POST_NOTIFICATIONS);
        Activity a = Ui.open(OnboardingActivity.class);
        Ui.tap(a, "Start");
        Ui.type(a, "Display Name", "Sam");
        Ui.type(a, "Feet", "5");
        Ui.type(a, "Inches", "10");
        Ui.type(a, "Age in Years", "40");
        Ui.type(a, "Current Weight in lb", "180");
        Ui.tap(a, "Male");
        Ui.tap(a, "Continue");
        Ui.type(a, "Goal Weight in lb", "170");
        Ui.type(a, "Steps per Day", "2000");
        Ui.tap(a, "Continue");
        Ui.tap(a, "Finish Without All Permissions");
        restartService();
    }

    /** Hands the service the start the app last asked for (Settings restarts it after changes). */
    private void restartService() {
        // Takes the next queued start intent, so each call uses up one start; it fails if that
        // start is not for StepService.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(StepService.class.getName(), started.getComponent().getClassName());
        if (service == null) service = Robolectric.buildService(StepService.class, started).create();
        service.startCommand(0, 1);
    }

    private void count(Sensor sensor, int value) {
        // A step counter event carries the running total in values[0]; a detector event here
        // carries a single step.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {value}).build());
        // Runs the storage, widget and notification updates the listener posted.
        Ui.idle();
    }

    private void finishCalibration(Activity settings, String miles) {
        Ui.tap(settings, "Finish Calibration");
        Ui.type(settings, "Distance Walked in Miles", miles);
        Ui.tap(settings, "Save");
    }

    private Notification stepNotification() {
        return shadowOf(notifications).getNotification(NotificationHelper.ID_STEPS);
    }

    private String stepText() {
        return stepNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /**
     * Goal alerts are counted by their title, so the ongoing step notification is not counted.
     */
    private int goalAlerts() {
        int count = 0;
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            if ("Daily Goal reached".equals(n.extras.getString(Notification.EXTRA_TITLE))) count++;
        }
        return count;
    }

    private String widgetText(int widget, int id) {
        TextView view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(id);
        return view.getText().toString();
    }
}
