/*
 * Robolectric tests for daily reminders set up on SettingsActivity. The first adds an enabled
 * water reminder for 7:45 PM with a custom title and checks its DailyReminderReceiver alarm in
 * Eastern time. It fires the alarm to get the notification and the next alarm, then cancels all
 * alarms and sends a boot broadcast. The same time must be scheduled again and StepService
 * started. The second adds a reminder switched off and then toggles, edits and deletes it,
 * checking that an alarm exists only while it is on and that broadcasts for it otherwise post
 * nothing.
 */
package xyz.dorvotec.weightnsee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.time.ZonedDateTime;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private final NotificationManager notices = app.getSystemService(NotificationManager.class);

    @Test
    public void reminderAlarmFiresAndIsScheduledAgainAfterReboot() {
        // With the profile complete and activity recognition granted, the boot broadcast below is
        // expected to also start StepService.
        Storage.setProfileComplete(app, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        SettingsActivity settings = Ui.open(SettingsActivity.class);
        Ui.tap(settings, "Add Reminder");
        Ui.tap(settings, "Water check");
        // The picker opens from the button showing the default 12:00 PM and is set to 19:45.
        pickTime(settings, "12:00 PM", 19, 45);
        Ui.tap(settings, "Customize Notification");
        // The field showing "Time to weigh in" receives the custom title, which must become the
        // notification's title.
        Ui.type(settings, "Time to weigh in", "Drink up");
        Ui.tap(settings, "Add Reminder");
        assertTrue(Ui.shown(settings), Ui.shown(settings).contains("7:45 PM • On"));

        ScheduledAlarm alarm = reminderAlarm();
        // The trigger is read as wall-clock time in Storage's Eastern zone, where it must be
        // 19:45.
        ZonedDateTime at = ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(alarm.triggerAtTime), Storage.EASTERN_ZONE);
        assertEquals(19, at.getHour());
        assertEquals(45, at.getMinute());
        alarms.fireAlarm(alarm);
        Ui.idle();
        Notification shown = shadowOf(notices).getAllNotifications().get(0);
        assertEquals("Drink up", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Check your water and log what you drank.", shown.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull("fired reminder schedules its next day", reminderAlarm());

        AlarmManager manager = app.getSystemService(AlarmManager.class);
        // All scheduled alarms are cancelled, as a reboot would clear them, so only the boot
        // broadcast can bring the reminder back.
        for (ScheduledAlarm a : alarms.getScheduledAlarms()) manager.cancel(a.operation);
        assertNull(reminderAlarm());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Ui.idle();
        // Boot must restore exactly the trigger time the reminder had before.
        assertEquals(alarm.triggerAtTime, reminderAlarm().triggerAtTime);
        assertEquals(StepService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void reminderAddedOffEditedSwitchedOffOrDeletedHasNoAlarmUntilOn() {
        SettingsActivity settings = Ui.open(SettingsActivity.class);
        Ui.tap(settings, "Add Reminder");
        Ui.tap(settings, "Log food");
        ((ViewGroup) Ui.find(settings, "Enabled").getParent()).getChildAt(1).performClick();
        // The form's Enabled switch was turned off just before, so the reminder is stored off at
        // the default 1:00 PM and gets no alarm.
        Ui.tap(settings, "Add Reminder");
        assertTrue(Ui.shown(settings).contains("1:00 PM • Off"));
        assertNull(reminderAlarm());
        // This broadcast matches what the alarm would send, carrying the stored reminder's id. It
        // is reused later to check that an off or deleted reminder posts nothing.
        Intent fired = new Intent(app, DailyReminderReceiver.class).putExtra("reminder_id", Storage.allReminders(app).optJSONObject(0).optString("id"));

        ((ViewGroup) Ui.find(settings, "Log food").getParent().getParent()).getChildAt(1).performClick();
        // The switch in the list row turns the reminder on, which must schedule an alarm.
        Ui.idle();
        assertNotNull(reminderAlarm());
        Ui.tap(settings, "Edit");
        pickTime(settings, "1:00 PM", 18, 30);
        Ui.tap(settings, "Save Changes");
        // Editing an enabled reminder must reschedule its alarm at the new hour.
        assertEquals(18, ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(reminderAlarm().triggerAtTime), Storage.EASTERN_ZONE).getHour());

        ((ViewGroup) Ui.find(settings, "Log food").getParent().getParent()).getChildAt(1).performClick();
        // Toggling again turns the reminder off and must cancel its alarm.
        Ui.idle();
        assertTrue(Ui.shown(settings).contains("6:30 PM • Off"));
        assertNull(reminderAlarm());
        app.sendBroadcast(fired);
        Ui.idle();
        // A broadcast for a reminder that is off must post no notification.
        assertEquals(0, shadowOf(notices).size());

        ((ViewGroup) Ui.find(settings, "Log food").getParent().getParent()).getChildAt(1).performClick();
        Ui.idle();
        assertNotNull(reminderAlarm());
        Ui.tap(settings, "Delete");
        // Deleting cancels the alarm, and a later broadcast for the deleted id must post nothing.
        assertNull(reminderAlarm());
        app.sendBroadcast(fired);
        Ui.idle();
        assertEquals(0, shadowOf(notices).size());
    }

    /** Taps the time button showing this text and sets the clock picker it opens. */
    private static void pickTime(SettingsActivity settings, String shown, int hour, int minute) {
        Ui.tap(settings, shown);
        // The time button opens a TimePickerDialog, taken as the latest dialog. Its positive
        // button applies the chosen time.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent targets DailyReminderReceiver, or
     * null. Any other alarms are skipped.
     */
    private ScheduledAlarm reminderAlarm() {
        List<ScheduledAlarm> all = alarms.getScheduledAlarms();
        for (ScheduledAlarm a : all) {
            if (DailyReminderReceiver.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) return a;
        }
        return null;
    }
}
