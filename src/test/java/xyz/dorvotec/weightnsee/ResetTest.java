/*
 * Checks that resetting app data needs the exact word RESET typed into the confirm field. It sets
 * up a profile, a weight entry and one scheduled reminder alarm, then tries a wrong word and
 * checks that nothing changed. With RESET it checks that profile, weight logs and reminders are
 * cleared and that the step and workout services are stopped. It also checks that the settings
 * screen finishes and that the app goes through the splash screen to onboarding.
 */
package xyz.dorvotec.weightnsee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ResetTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void typingResetClearsDataAndLeadsToOnboarding() {
        Storage.setProfileInfo(app, "Sam", "male", 70, 40);
        Storage.saveWeightToday(app, 201.5);
        String reminder = Storage.addReminder(app, "Weigh in", 7, 30, "Weigh in", "Step on the scale");
        AppScheduler.scheduleReminder(app, Storage.reminderById(app, reminder));
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // Baseline: the reminder is the only alarm scheduled before the reset, so the count
        // afterwards shows what the reset removed and what it scheduled.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        Activity settings = Ui.open(SettingsActivity.class);
        Ui.tap(settings, "Reset App Data");
        // A wrong word must leave everything in place; the checks below confirm that the profile
        // is still complete and that 201.5 lb is still stored.
        Ui.type(settings, "Type RESET to confirm", "DELETE");
        Ui.tap(settings, "Reset App Data");
        assertEquals("Type RESET to confirm.", ShadowToast.getTextOfLatestToast());
        assertTrue(Storage.isProfileComplete(app));
        assertEquals(201.5, Storage.latestWeight(app), 0.01);

        Ui.type(settings, "Type RESET to confirm", "RESET");
        Ui.tap(settings, "Reset App Data");
        assertFalse(Storage.isProfileComplete(app));
        assertEquals(0, Storage.allWeightLogs(app).length());
        assertEquals(0, Storage.allReminders(app).length());
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size()); // only the midnight rollover is left
        // The one alarm left must fire DailyResetReceiver, so the reminder's alarm is gone rather
        // than merely kept.
        assertEquals(DailyResetReceiver.class.getName(), shadowOf(shadowOf(alarms).getScheduledAlarms().get(0).operation).getSavedIntent().getComponent().getClassName());
        // Stopped services are read from a queue, so these two checks also fix the order: the step
        // service is stopped before the workout service.
        assertEquals(StepService.class.getName(), shadowOf(settings).getNextStoppedService().getComponent().getClassName());
        assertEquals(WorkoutTrackingService.class.getName(), shadowOf(settings).getNextStoppedService().getComponent().getClassName());
        assertTrue(settings.isFinishing());

        // The screen that follows settings is the splash screen, and the screen that follows
        // splash is onboarding, because the profile is no longer complete.
        Activity splash = Ui.next(settings);
        assertTrue(splash instanceof SplashActivity);
        assertTrue(Ui.next(splash) instanceof OnboardingActivity);
    }
}
