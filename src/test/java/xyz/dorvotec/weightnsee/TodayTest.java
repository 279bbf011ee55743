/*
 * Stores a full day of profile, weight, goal, step, food and water values, then checks that the
 * Today screen shows each one, including the empty workout plan. It then plans two workouts, logs
 * one with a chosen set count and duration, and checks the done count, each row's status and the
 * stored exercise log.
 */
package xyz.dorvotec.weightnsee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TodayTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void showsSavedValuesAndPlansAndLogsWorkouts() {
        Storage.setProfileInfo(app, "Sam", "male", 70, 40);
        Storage.saveWeightToday(app, 201.5);
        Storage.setWeightGoalLb(app, 180);
        Storage.addStepGoal(app, "Daily Goal", 7500);
        Storage.addDetectedSteps(app, 3210);
        Storage.addFoodLog(app, "lunch", "Chili", "1 bowl", 640, 38, 50, 20, "");
        Storage.setCalorieTarget(app, 2200);
        Storage.setProteinTargetG(app, 150);
        Storage.addWaterLog(app, 24, "");
        Storage.setWaterGoalOz(app, 96);

        Activity today = Ui.open(MainActivity.class);
        String shown = Ui.shown(today);
        // The distance text comes from Storage.distanceLabel for the same 3,210 steps, so the
        // check does not depend on the stride formula.
        for (String value : new String[]{"Hi Sam", "3,210 / 7,500", Storage.distanceLabel(app, 3210) + " • Phone steps",
                "201.5 lb", "Goal 180 lb", "640 cal", "of 2,200 cal target", "38 g", "of 150 g target", "24 oz", "of 96 oz goal",
                "No workouts planned yet."}) {
            assertTrue(value + " in " + shown, shown.contains(value));
        }

        Ui.tap(today, "Plan today");
        Ui.tap(today, "💪 Dumbbell Curls");
        Ui.tap(today, "🔥 Sit-Ups");
        // Only the two tapped workouts are added, and both start out not done.
        Ui.tap(today, "Add Selected Workouts");
        assertTrue(Ui.shown(today).contains("0 of 2 done"));

        Ui.tap(today, "Dumbbell Curls");
        // Picks a set count and duration before logging; the workout then shows as done and is
        // saved as one log entry.
        Ui.tap(today, "3 x 20");
        Ui.tap(today, "30 min");
        Ui.tap(today, "Log Workout");
        shown = Ui.shown(today);
        assertTrue(shown, shown.contains("1 of 2 done") && shown.contains("Dumbbell Curls\nDone ✓") && shown.contains("Sit-Ups\nLog"));
        JSONArray logs = Storage.allExerciseLogs(app);
        assertEquals(1, logs.length());
        assertEquals("Dumbbell Curls", logs.optJSONObject(0).optString("name"));
        // Only a positive calorie figure is checked, so the test does not depend on the calorie
        // formula.
        assertTrue(logs.optJSONObject(0).optDouble("calories") > 0);
    }
}
