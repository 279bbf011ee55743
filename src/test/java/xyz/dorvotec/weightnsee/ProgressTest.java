/*
 * Robolectric test of ProgressActivity's cards, trend view and goal bar. One weigh-in is logged
 * and moved to yesterday by rewriting the stored JSON, and the trend still asks for two weigh-ins.
 * A second weigh-in plus goals and today's step, food, water and exercise logs must produce the
 * expected card summaries. Then a goal is set, the photo link is followed, the bar is drawn after
 * a heavier weigh-in, and the prefilled goal is saved under a German locale.
 */
package xyz.dorvotec.weightnsee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ProgressTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void cardsShowLoggedDataAndTwoDaysOfWeighInsDrawTheTrend() throws Exception {
        weighIn("190");
        // Move that weigh-in to yesterday, in the form saveWeightToday stores it.
        JSONArray logs = Storage.allWeightLogs(app);
        logs.getJSONObject(0).put("date", Storage.dateEastern(LocalDate.now(Storage.EASTERN_ZONE).minusDays(1)));
        // commit writes synchronously, so the screen opened next reads the moved date.
        Storage.prefs(app).edit().putString("weights_json", logs.toString()).commit();
        assertTrue(Ui.shown(Ui.open(ProgressActivity.class)).contains("Log at least two weigh-ins to see a visual trend."));

        weighIn("188");
        Storage.addStepGoal(app, "Daily Goal", 5000);
        Storage.addDetectedSteps(app, 7000);
        Storage.addFoodLog(app, "Lunch", "Soup", "1 bowl", 700, 20, 60, 10, "");
        Storage.addWaterLog(app, 70, "");
        Storage.addExerciseLog(app, "Strength", "Squats", 20, "medium", 3, 10, 95, "");
        Activity progress = Ui.open(ProgressActivity.class);
        String shown = Ui.shown(progress);
        // Averages are taken over 7 days: 700 cal / 7 = 100, 7000 steps / 7 = 1,000, and 70 oz / 7
        // = 10. Only today reached the 5,000-step goal, hence 1 of 7 days.
        for (String card : new String[] {"30-day view", "188.0 lb", "100 avg eaten", "1,000 avg/day", "1 of 7 days hit goal", "1 of 7 days", "10 oz avg/day"}) {
            assertTrue(card + " in " + shown, shown.contains(card));
        }

        Ui.tap(progress, "Set weight goal");
        Ui.type(progress, "Goal Weight in lb", "170");
        Ui.tap(progress, "Save goal");
        assertEquals(170.0, Storage.weightGoalLb(app), 0.001);
        // The latest weigh-in is 188 lb and the target is 170, so 188 − 170 = 18.0 lb to goal.
        assertTrue(Ui.shown(progress).contains("18.0 lb to goal • 170.0 lb target"));

        Ui.tap(progress, "Photo timeline");
        // The photo link must start PhotosActivity.
        assertEquals(PhotosActivity.class.getName(), shadowOf(progress).getNextStartedActivity().getComponent().getClassName());

        // Heavier than the 190 lb start while aiming for 170: the bar shows no progress.
        weighIn("195");
        Canvas canvas = new Canvas();
        // The bar is found by simple class name and drawn onto a shadowed Canvas, so the shapes it
        // drew can be read back.
        find(Ui.open(ProgressActivity.class).getWindow().getDecorView(), "GoalProgressView").draw(canvas);
        ShadowCanvas bar = shadowOf(canvas);
        // Zero progress puts the first circle's centre at the left edge of the first rounded
        // rectangle.
        assertEquals(bar.getDrawnRoundRect(0).left, bar.getDrawnCircle(0).centerX, 0.01);

        // A comma-decimal phone: the prefilled goal saves unchanged.
        Locale phone = Locale.getDefault();
        // Under Locale.GERMANY, decimals are written with a comma, so the goal text shown in the
        // form must still parse back to 170.
        Locale.setDefault(Locale.GERMANY);
        try {
            Activity german = Ui.open(ProgressActivity.class);
            Ui.tap(german, "Edit goal");
            Ui.tap(german, "Save goal");
            assertEquals("Goal saved.", ShadowToast.getTextOfLatestToast());
            assertEquals(170.0, Storage.weightGoalLb(app), 0.001);
        } finally {
            Locale.setDefault(phone);
        }
    }

    /**
     * Depth-first search that returns the first view whose simple class name matches, or null.
     */
    private static View find(View view, String className) {
        if (view.getClass().getSimpleName().equals(className)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), className);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void weighIn(String lb) {
        Activity weighIn = Ui.open(WeighInActivity.class);
        Ui.type(weighIn, "Weight in lb", lb);
        Ui.tap(weighIn, "Save weight");
    }
}
