/*
 * Checks that step progress is measured against the largest enabled step goal. With 9,000 steps
 * today, adding a 12,000 goal raises the goal used by storage, the widget subtitle and the Today
 * screen. Switching that goal off falls back to 8,000, switching it on again restores 12,000, and
 * deleting the Daily goal leaves one goal and updates the weekly summary on the progress screen.
 */
package xyz.dorvotec.weightnsee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class StepGoalsTest {

    @Test
    public void largestEnabledGoalIsTheOneMeasuredAgainst() {
        Context app = RuntimeEnvironment.getApplication();
        Storage.setProfileComplete(app, true);
        Storage.addStepGoal(app, "Daily Goal", 8000); // as onboarding leaves it
        Storage.addDetectedSteps(app, 9000);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(StepWidgetProvider.class, R.layout.widget_step_counter);

        Activity progress = Ui.open(ProgressActivity.class);
        Ui.tap(progress, "Step goals");
        Activity goals = Ui.next(progress);
        assertEquals(GoalsActivity.class, goals.getClass());
        // 9,000 of 8,000 steps means the only goal is reached.
        assertTrue(Ui.shown(goals).contains("1 of 1 goals reached"));

        Ui.type(goals, "Goal name", "Long walk");
        Ui.type(goals, "Steps (100-100,000)", "12000");
        Ui.tap(goals, "Add goal");
        assertEquals(12000, Storage.primaryStepGoal(app));
        // 12,000 − 9,000 leaves 3,000 steps to reach the goal once.
        assertEquals("3,000 to 1×", widgetSubtitle(widgets, id));
        assertTrue(Ui.shown(Ui.open(MainActivity.class)).contains("9,000 / 12,000"));
        String shown = Ui.shown(goals);
        assertTrue(shown, shown.contains("Long walk") && shown.contains("12,000 steps") && shown.contains("1 of 2 goals reached"));

        Ui.tap(goals, "Long walk"); // switch it off
        assertEquals(8000, Storage.primaryStepGoal(app));
        // 9,000 is already past 8,000, so the subtitle counts to twice the goal: 16,000 − 9,000 =
        // 7,000.
        assertEquals("7,000 to 2×", widgetSubtitle(widgets, id));
        assertTrue(Ui.shown(goals).contains("1 of 1 goals reached"));
        Ui.tap(goals, "Long walk"); // and on again
        assertEquals(12000, Storage.primaryStepGoal(app));

        // The Daily goal is first in the list, so the first Delete removes it.
        Ui.tap(goals, "Delete"); // the first row: Daily Goal
        assertEquals(1, Storage.allStepGoals(app).length());
        assertFalse(Ui.shown(goals).contains("Daily Goal"));
        // With 12,000 as the only goal and 9,000 steps today, none of the last seven days reaches
        // it.
        assertTrue(Ui.shown(Ui.open(ProgressActivity.class)).contains("0 of 7 days hit goal"));
    }

    private static String widgetSubtitle(ShadowAppWidgetManager widgets, int id) {
        return ((TextView) widgets.getViewFor(id).findViewById(R.id.widget_subtitle)).getText().toString();
    }
}
