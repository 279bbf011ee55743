/*
 * Walks the workout library on TrackActivity through creating a custom cardio workout, duplicating
 * and deleting it from the long-press menu, renaming it, and adding two selected workouts to
 * today's plan. It ends by checking that adding a workout already in the plan is refused with a
 * toast, leaves the plan at two items, and removes the add button.
 */
package xyz.dorvotec.weightnsee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WorkoutLibraryTest {

    @Test
    public void createEditDuplicateDeleteAndAddToToday() {
        TrackActivity screen = Ui.open(TrackActivity.class);
        Ui.tap(screen, "+");
        Ui.tap(screen, "Customize Details");
        Ui.type(screen, "Workout name", "Hill Sprints");
        Ui.tap(screen, "Cardio");
        Ui.type(screen, "Sets, reps, weight, or how it felt", "8 x 30 s");
        Ui.tap(screen, "Save Workout");
        assertTrue(Ui.shown(screen).contains("Hill Sprints\nCardio"));

        longPress(screen, "Hill Sprints");
        Ui.tap(screen, "Duplicate");
        // The duplicate is named by appending " copy" to the original name, and this long press
        // looks it up by that name.
        longPress(screen, "Hill Sprints copy");
        Ui.tap(screen, "Delete");
        assertNull(Ui.find(screen, "Hill Sprints copy"));

        longPress(screen, "Hill Sprints");
        Ui.tap(screen, "Edit");
        Ui.type(screen, "Workout name", "Hill Repeats");
        Ui.tap(screen, "Save Changes");
        assertNull(Ui.find(screen, "Hill Sprints"));

        Ui.tap(screen, "Hill Repeats");
        Ui.tap(screen, "Planks");
        Ui.tap(screen, "Add 2 to Today");
        JSONArray plan = Storage.todayPlanItems(screen);
        assertEquals(2, plan.length());
        // The two items' notes are joined so the check holds in either plan order; it needs Planks
        // to have empty notes and Hill Repeats to have kept "8 x 30 s" through the rename.
        assertEquals("8 x 30 s", plan.optJSONObject(0).optString("notes") + plan.optJSONObject(1).optString("notes"));

        Ui.tap(screen, "Hill Repeats");
        Ui.tap(screen, "Add 1 to Today");
        assertEquals("Already in today's plan", ShadowToast.getTextOfLatestToast());
        assertEquals(2, Storage.todayPlanItems(screen).length());
        assertFalse(Ui.shown(screen).contains("Add 1 to Today"));
    }

    private static void longPress(Activity screen, String text) {
        View view = Ui.find(screen, text);
        while (!view.isLongClickable()) view = (View) view.getParent();
        view.performLongClick();
        // Ui.idle runs after the long click, before the next Ui.tap looks for a menu item.
        Ui.idle();
    }
}
