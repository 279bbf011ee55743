/*
 * Drives the weigh-in flow end to end under Robolectric. A home-screen widget set to the progress
 * style and the weight tap action opens WeighInActivity when tapped, and the typed weight is
 * saved. The test then checks the saved value in Storage, on the widget, and on the progress and
 * main screens. A second save is checked to replace the earlier log rather than add a second one.
 */
package xyz.dorvotec.weightnsee;

import static org.junit.Assert.assertEquals;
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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WeighInTest {

    @Test
    public void widgetTapOpensWeighInAndTheLatestWeightShowsEverywhere() {
        Context app = RuntimeEnvironment.getApplication();
        // These flags are written before createWidget, so the widget is built with them already
        // set.
        Storage.setProfileComplete(app, true);
        Storage.setWidgetStyle(app, "progress");
        Storage.setWidgetTapAction(app, "weight");
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(StepWidgetProvider.class, R.layout.widget_step_counter);
        // Clicking widget_root fires the widget's tap intent. The shadow application records the
        // activity start, and the recorded intent is then handed to Ui.open.
        widgets.getViewFor(id).findViewById(R.id.widget_root).performClick();
        Activity weighIn = Ui.open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(WeighInActivity.class, weighIn.getClass());

        Ui.type(weighIn, "Weight in lb", "182.4");
        Ui.tap(weighIn, "Save weight");
        assertTrue(weighIn.isFinishing());
        assertEquals("Weight saved", ShadowToast.getTextOfLatestToast());
        assertEquals(182.4, Storage.latestWeight(app), 0.001);
        // The widget view is fetched again after the save, so this checks that saving refreshed
        // widget_steps, which shows the weight in this tap-action mode.
        assertEquals("182.4 lb", ((TextView) widgets.getViewFor(id).findViewById(R.id.widget_steps)).getText().toString());

        // A second weigh-in the same day replaces the first.
        Activity again = Ui.open(WeighInActivity.class);
        assertTrue(Ui.shown(again).contains("Latest weigh-in: 182.4 lb"));
        Ui.type(again, "Weight in lb", "181");
        Ui.tap(again, "Save weight");
        // After two saves allWeightLogs still holds one entry, which shows that the second save
        // replaced the first instead of adding to it.
        assertEquals(1, Storage.allWeightLogs(app).length());
        assertEquals(181.0, Storage.latestWeight(app), 0.001);
        // The value 181 appears as "181 lb" on the widget and the main screen but as "181.0 lb" on
        // the progress screen, so each screen's formatting is checked on its own.
        assertEquals("181 lb", ((TextView) widgets.getViewFor(id).findViewById(R.id.widget_steps)).getText().toString());
        assertTrue(Ui.shown(Ui.open(ProgressActivity.class)).contains("181.0 lb"));
        assertTrue(Ui.shown(Ui.open(MainActivity.class)).contains("181 lb"));
    }
}
