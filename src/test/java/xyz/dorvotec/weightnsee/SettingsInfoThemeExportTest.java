/*
 * Exercises three settings features through the real screens. The first test edits profile
 * information: invalid height or age is refused with a toast and nothing is saved, while a valid
 * save restarts the step service and updates the derived step distance. The second test switches
 * to the Midnight theme and checks that an existing step widget and newly opened screens turn
 * dark. The third test logs food and water and checks that both appear in the exported JSON text.
 */
package xyz.dorvotec.weightnsee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsInfoThemeExportTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void editInformationChecksThenSavesAndStepDistanceFollowsHeight() {
        Storage.setProfileInfo(app, "Sam", "male", 70, 30);
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        // With the stored height of 70 in, the step distance shown is 29.0 in.
        assertTrue(Ui.shown(settings.get()).contains("Step distance: 29.0 in from height."));
        Ui.tap(settings.get(), "Edit Information");
        Activity edit = Ui.next(settings.get());

        // A height of 2 ft is refused.
        Ui.type(edit, "Feet", "2");
        Ui.tap(edit, "Save information");
        assertEquals("Enter a valid height.", ShadowToast.getTextOfLatestToast());
        Ui.type(edit, "Feet", "5");
        Ui.type(edit, "Inches", "0");
        // An age of 9 is refused; the height check below shows that the 5 ft typed earlier was not
        // stored either, so a save writes nothing until every field passes.
        Ui.type(edit, "Age in Years", "9");
        Ui.tap(edit, "Save information");
        assertEquals("Enter a valid age.", ShadowToast.getTextOfLatestToast());
        assertEquals(70, Storage.profileHeightInches(app));
        Ui.type(edit, "Age in Years", "41");
        Ui.type(edit, "Display Name", "Sammy");
        Ui.tap(edit, "Female");
        Ui.tap(edit, "Save information");
        assertTrue(edit.isFinishing());
        // A successful save restarts the step service so that it uses the new profile.
        assertEquals(StepService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Pausing and resuming makes the settings screen show the edited profile again.
        settings.pause().resume();
        String shown = Ui.shown(settings.get());
        assertTrue(shown, shown.contains("Sammy\nFemale • 5'0\" • 41 years"));
        // At 5'0" (60 in) and female, the step distance shown is 24.8 in, down from 29.0 in.
        assertTrue(shown, shown.contains("Step distance: 24.8 in from height."));
    }

    @Test
    public void midnightThemeDarkensScreensBarsAndWidget() {
        Storage.setProfileComplete(app, true);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widget = widgets.createWidget(StepWidgetProvider.class, R.layout.widget_step_counter);
        TextView brand = widgets.getViewFor(widget).findViewById(R.id.widget_brand);
        // The widget's brand text color before any theme is chosen, used as the baseline for the
        // next check.
        assertEquals(0xFFE9F7FF, brand.getCurrentTextColor());

        Activity settings = Ui.open(SettingsActivity.class);
        Ui.tap(settings, "Midnight");
        // Choosing Midnight redraws the widget that is already placed, so the same view now shows
        // the Midnight brand color.
        assertEquals(0xFFCDE8F8, brand.getCurrentTextColor());
        for (Activity screen : new Activity[] {Ui.open(SettingsActivity.class), Ui.open(WaterLogActivity.class)}) {
            // A zero light-status-bar flag means light status bar icons, as needed on the dark
            // bar.
            assertEquals(0, screen.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            View root = ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(0xFF061322, ((ColorDrawable) root.getBackground()).getColor());
        }
    }

    @Test
    public void exportListsFoodAndWaterLogged() {
        Activity food = Ui.open(FoodLogActivity.class);
        Ui.type(food, "Chicken Wrap, Protein Shake, Banana…", "Banana");
        Ui.type(food, "Calories", "105");
        Ui.tap(food, "Save food");
        Activity water = Ui.open(WaterLogActivity.class);
        Ui.tap(water, "20 oz");

        Activity settings = Ui.open(SettingsActivity.class);
        Ui.tap(settings, "Export Data");
        // Export JSON is pretty-printed over many lines, so whitespace is collapsed into single
        // spaces before the single-line regex checks.
        String export = Ui.shown(Ui.next(settings)).replaceAll("\\s+", " ");
        assertTrue(export, export.matches(".*\"foodLogs\": \\[ \\{.*\"name\": \"Banana\".*\"calories\": 105.*"));
        assertTrue(export, export.matches(".*\"waterLogs\": \\[ \\{.*\"amountOz\": 20.*"));
    }
}
