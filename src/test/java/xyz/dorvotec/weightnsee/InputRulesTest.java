/*
 * Robolectric tests that the weigh-in, goal-weight and step-goal forms refuse non-numbers and
 * out-of-range values with a toast, store nothing, and accept the boundary values. A second test
 * checks that saving a profile before any weigh-in leaves the calorie weight at 0.
 */
package xyz.dorvotec.weightnsee;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InputRulesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void outOfRangeWeightsAndStepGoalsAreRefused() {
        Activity weighIn = Ui.open(WeighInActivity.class);
        // "800.1" is just above the 800 lb ceiling, and "800" itself is saved below, so the upper
        // bound is inclusive.
        for (String bad : new String[] {"abc", "800.1"}) {
            Ui.type(weighIn, "Weight in lb", bad);
            Ui.tap(weighIn, "Save weight");
            assertEquals("Enter a valid weight (50-800 lb).", ShadowToast.getTextOfLatestToast());
        }
        // No weight log may exist after the refused entries.
        assertEquals(0, Storage.allWeightLogs(app).length());
        Ui.type(weighIn, "Weight in lb", "800");
        Ui.tap(weighIn, "Save weight");
        assertEquals(800.0, Storage.latestWeight(app), 0.001);

        Activity progress = Ui.open(ProgressActivity.class);
        Ui.tap(progress, "Set weight goal");
        // "1000.5" is refused and "50" is accepted, so 50 lb lies within the goal range.
        for (String bad : new String[] {"x", "1000.5"}) {
            Ui.type(progress, "Goal Weight in lb", bad);
            Ui.tap(progress, "Save goal");
            assertEquals("Enter a valid goal weight.", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(0.0, Storage.weightGoalLb(app), 0.0);
        Ui.type(progress, "Goal Weight in lb", "50");
        Ui.tap(progress, "Save goal");
        assertEquals(50.0, Storage.weightGoalLb(app), 0.001);

        Activity goals = Ui.open(GoalsActivity.class);
        // "99" is one below the 100-step floor. "5000.5" lies inside the range yet is refused, so
        // a fractional step count is rejected. "100" is accepted, so the floor is inclusive.
        for (String bad : new String[] {"5000.5", "99"}) {
            Ui.type(goals, "Steps (100-100,000)", bad);
            Ui.tap(goals, "Add goal");
            assertEquals("Enter a valid step goal.", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(0, Storage.allStepGoals(app).length());
        Ui.type(goals, "Steps (100-100,000)", "100");
        // A goal added without a label is stored with the label "Step goal".
        Ui.tap(goals, "Add goal"); // no label: Storage names it
        assertEquals("Step goal", Storage.allStepGoals(app).optJSONObject(0).optString("label"));
    }

    @Test
    public void profileSetBeforeAnyWeighInLeavesWeightUnset() {
        // With no weigh-in logged, currentWeightForCalories must stay 0 and take no weight from
        // the profile.
        Storage.setProfile(app, "female", 64);
        assertEquals(0.0, Storage.currentWeightForCalories(app), 0.0);
    }
}
