/*
 * Tests update and post checks against a local server that serves a release JSON file, which each
 * test edits on disk between checks. The setup copies a stub release into a temp file, serves it,
 * marks the profile complete and schedules all alarms, including the update-check alarm. A check
 * runs on a background thread named WeightSeeUpdateCheck, and its result appears on the main
 * thread, so awaitChecks joins that thread and then idles the looper. The tests cover alarm-run
 * and manual checks, one-time notifications for a new version or post, refused answers, and
 * switching checks off.
 */
package xyz.dorvotec.weightnsee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    /**
     * A fresh temp folder for each test, so edits made by one test do not reach another.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private final NotificationManager notices = app.getSystemService(NotificationManager.class);
    /**
     * The release file the local server reads on each request; post() rewrites it.
     */
    private File posted;

    @Before
    public void serveTheCurrentRelease() throws Exception {
        posted = tmp.newFile("latest.json");
        // Copying the stub lets tests edit the served file without changing the stub on disk.
        Files.copy(Paths.get("stubs/latest.json"), posted.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        UpdateServer.serve(posted);
        Storage.setProfileComplete(app, true);
        // Schedules the update-check alarm that updateAlarm() looks up.
        AppScheduler.scheduleAll(app);
    }

    @Test
    public void postedVersionIsOfferedAndNotifiedOnce() throws Exception {
        post("latestVersionCode", 84);
        post("latestVersionName", "1.0.1");
        post("releaseNotes", new org.json.JSONArray().put("Faster charts"));
        // Firing the alarm runs a background check against the edited release.
        alarms.fireAlarm(updateAlarm());
        awaitChecks();
        // The update alarm repeats every hour: 60 × 60 × 1000 = 3,600,000 ms.
        assertEquals(60L * 60L * 1000L, updateAlarm().interval);
        assertEquals(1, shadowOf(notices).size());
        assertEquals("Weight & See 1.0.1 is ready to download.", shadowOf(notices).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        notices.cancelAll();

        SettingsActivity settings = Ui.open(SettingsActivity.class);
        // A manual check shows an offer dialog with the version and release notes, even though the
        // notification was already shown.
        Ui.tap(settings, "Check for Updates");
        awaitChecks();
        String offer = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(offer, offer.startsWith("1.0.1 is available.\n\n• Faster charts"));
        Ui.tap(settings, "Download");
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // Download opens the APK page in a browser instead of downloading inside the app.
        assertEquals(UpdateManager.BASE_URL + "/apk/", page.getDataString());
        assertEquals("the same version is not notified again", 0, shadowOf(notices).size());
    }

    @Test
    public void newPostNotifiesOnceAndBadAnswersAreRefused() throws Exception {
        Ui.open(SplashActivity.class);
        // The first check after opening the splash screen only records the current post.
        awaitChecks();
        // A new pushId counts as a new post, so the next check posts its title as a notification.
        post("pushId", "site-refresh-2");
        post("notificationTitle", "New recipes posted");
        Ui.open(SplashActivity.class);
        awaitChecks();
        assertEquals("New recipes posted", shadowOf(notices).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        notices.cancelAll();
        Ui.open(SplashActivity.class);
        awaitChecks();
        // The pushId already notified is not notified again.
        assertEquals("the same post is not notified again", 0, shadowOf(notices).size());

        SettingsActivity settings = Ui.open(SettingsActivity.class);
        Ui.tap(settings, "Check for Updates");
        awaitChecks();
        // The unchanged stub release reports no update.
        assertEquals("You are up to date", ShadowToast.getTextOfLatestToast());
        post("latestVersionCode", 90);
        // A release naming another package is refused even though its version code is higher.
        post("packageName", "com.example.other");
        Ui.tap(settings, "Check for Updates");
        awaitChecks();
        assertEquals("Update check failed", ShadowToast.getTextOfLatestToast());
        // With the server down, the check fails with the same toast.
        UpdateServer.stop();
        Ui.tap(settings, "Check for Updates");
        awaitChecks();
        assertEquals("Update check failed", ShadowToast.getTextOfLatestToast());
        UpdateServer.serve(posted);

        assertNotNull(updateAlarm());
        // Turning off both checks removes the update alarm and stops the check when the splash
        // screen opens.
        Ui.tap(settings, "Check on app open");
        Ui.tap(settings, "Check in background");
        // The release is made valid again, so it is only because checks are off that no
        // notification appears below.
        post("packageName", app.getPackageName());
        Ui.open(SplashActivity.class);
        awaitChecks();
        assertNull(updateAlarm());
        assertEquals(0, shadowOf(notices).size());
    }

    /**
     * Reads the whole release JSON, sets one key and writes the file back, so earlier edits are
     * kept.
     */
    private void post(String key, Object value) throws Exception {
        JSONObject release = new JSONObject(new String(Files.readAllBytes(posted.toPath()), StandardCharsets.UTF_8));
        Files.write(posted.toPath(), release.put(key, value).toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Waits for the app's update-check threads, then runs what they handed back to the main thread. */
    private static void awaitChecks() throws InterruptedException {
        // The first idle runs the main-thread work that starts check threads; each one found is
        // joined for up to 5 s, and the last idle runs the results they posted.
        Ui.idle();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("WeightSeeUpdateCheck")) t.join(5000);
        }
        Ui.idle();
    }

    /**
     * Finds the alarm whose PendingIntent targets UpdateCheckReceiver; returns null when none is
     * scheduled.
     */
    private ScheduledAlarm updateAlarm() {
        List<ScheduledAlarm> all = alarms.getScheduledAlarms();
        for (ScheduledAlarm a : all) {
            if (UpdateCheckReceiver.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) return a;
        }
        return null;
    }
}
