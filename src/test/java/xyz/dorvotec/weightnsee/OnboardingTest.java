/*
 * Robolectric tests for first-run setup. One activity steps through a start page, personal
 * information, goals and a permissions page. The first test fills every page, approves two
 * permission prompts in turn, and checks what is stored, the DailyResetReceiver alarm, and the
 * today screen that opens while setup finishes. The second enters one bad field at a time and
 * checks that the toast keeps the user on the same page. It then accepts the extreme allowed
 * values and reaches the permissions page without completing the profile.
 */
package xyz.dorvotec.weightnsee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void setupSavesProfileGoalsAndOpensToday() {
        // A launch like a home-screen tap must land on onboarding while no profile has been saved.
        Activity setup = HomeScreen.launch();
        assertTrue(setup instanceof OnboardingActivity);
        Ui.tap(setup, "Start");
        // 5 ft 7 in is stored as 5 × 12 + 7 = 67 inches, as asserted below.
        fillInfo(setup, "Dana Ruiz", "5", "7", "34", "182.4");
        Ui.tap(setup, "Female");
        Ui.tap(setup, "Continue");
        Ui.type(setup, "Goal Weight in lb", "165");
        Ui.type(setup, "Steps per Day", "9000");
        Ui.type(setup, "Optional Ounces per Day", "80");
        Ui.type(setup, "Optional Calories per Day", "1900");
        Ui.type(setup, "Optional Grams per Day", "120");
        Ui.tap(setup, "Continue");
        Ui.tap(setup, "Allow Permissions & Finish");
        // Finishing asks twice. After the first result comes the Health Connect request, so each
        // call answers whichever request is newest.
        approveLastRequest(setup); // steps, notifications, location
        approveLastRequest(setup); // Health Connect steps

        assertEquals("Dana Ruiz", Storage.profileName(app));
        assertEquals("female", Storage.profileGender(app));
        assertEquals(67, Storage.profileHeightInches(app));
        assertEquals(34, Storage.profileAgeYears(app));
        assertEquals(182.4, Storage.latestWeight(app), 0.01);
        assertEquals(165, Storage.weightGoalLb(app), 0.01);
        JSONObject goal = Storage.allStepGoals(app).optJSONObject(0);
        assertEquals("Daily Goal", goal.optString("label"));
        assertEquals(9000, goal.optInt("steps"));
        assertEquals(80, Storage.waterGoalOz(app), 0.01);
        assertEquals(1900, Storage.calorieTarget(app));
        assertEquals(120, Storage.proteinTargetG(app), 0.01);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // Setup must schedule an alarm whose saved intent targets DailyResetReceiver.
        assertTrue(shadowOf(alarms).getScheduledAlarms().stream().anyMatch(a -> DailyResetReceiver.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())));

        // Setup starts MainActivity and finishes itself, so Back does not return to onboarding.
        Activity today = Ui.next(setup);
        assertTrue(today instanceof MainActivity);
        assertTrue(setup.isFinishing());
        String shown = Ui.shown(today);
        // No steps have been logged yet, so today reads 0 against the 9,000-step goal.
        assertTrue(shown, shown.contains("Hi Dana Ruiz") && shown.contains("0 / 9,000") && shown.contains("182.4 lb")
                && shown.contains("Goal 165 lb") && shown.contains("of 80 oz goal") && shown.contains("of 1,900 cal target"));
    }

    @Test
    public void badFieldsKeepTheUserOnTheirPage() {
        Activity setup = Ui.open(OnboardingActivity.class);
        Ui.tap(setup, "Start");
        // Each row holds name, feet, inches, age and weight, then the toast those values must
        // cause. The third row is valid except that no profile type has been tapped yet.
        String[][] info = {
                {"D", "5", "7", "34", "182", "Enter a display name."},
                {"www.dana.me", "5", "7", "34", "182", "Do not use links, emails, or contact info."},
                {"Dana", "5", "7", "34", "182", "Choose a profile type."},
                {"Dana", "2", "11", "34", "182", "Enter a valid height."},
                {"Dana", "5", "7", "12", "182", "Enter a valid age."},
                {"Dana", "5", "7", "34", "49", "Enter a valid current weight."},
        };
        for (String[] row : info) {
            // Male is tapped once, before the height row, so from then on only the field under
            // test is wrong. 2 ft 11 in is refused as too short.
            if (row[5].equals("Enter a valid height.") && row[1].equals("2")) Ui.tap(setup, "Male");
            fillInfo(setup, row[0], row[1], row[2], row[3], row[4]);
            Ui.tap(setup, "Continue");
            assertEquals(row[5], ShadowToast.getTextOfLatestToast());
            // A refused field must leave the information page on screen.
            assertTrue(Ui.shown(setup).contains("Your Information"));
        }
        // These are the extremes that must pass: 8 ft 0 in, age 13 (one above the refused 12) and
        // 800 lb. They move setup on to the goals page.
        fillInfo(setup, "Dana", "8", "0", "13", "800");
        Ui.tap(setup, "Continue");
        String[][] goals = {
                {"49", "9000", "Enter a valid weight goal."},
                {"165", "99", "Enter a valid step goal."},
        };
        for (String[] row : goals) {
            Ui.type(setup, "Goal Weight in lb", row[0]);
            Ui.type(setup, "Steps per Day", row[1]);
            Ui.tap(setup, "Continue");
            assertEquals(row[2], ShadowToast.getTextOfLatestToast());
            assertTrue(Ui.shown(setup).contains("Goals"));
        }
        // 50 lb and 100 steps are the lowest accepted goals, one above the refused 49 and 99.
        Ui.type(setup, "Goal Weight in lb", "50");
        Ui.type(setup, "Steps per Day", "100");
        Ui.tap(setup, "Continue");
        assertTrue(Ui.shown(setup).contains("Finish Without All Permissions"));
        // Reaching the permissions page must not by itself mark the profile complete.
        assertFalse(Storage.isProfileComplete(app));
    }

    /**
     * Types the five personal fields, each found by its field text. The profile type is tapped
     * separately.
     */
    private static void fillInfo(Activity a, String name, String feet, String inches, String age, String weight) {
        Ui.type(a, "Display Name", name);
        Ui.type(a, "Feet", feet);
        Ui.type(a, "Inches", inches);
        Ui.type(a, "Age in Years", age);
        Ui.type(a, "Current Weight in lb", weight);
    }

    /** The user taps Allow on the system permission prompt. */
    private void approveLastRequest(Activity a) {
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // new int[n] is all zeros, and PERMISSION_GRANTED is 0, so every requested permission is
        // reported as granted.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        Ui.idle();
    }
}
