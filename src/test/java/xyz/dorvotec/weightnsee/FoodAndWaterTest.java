/*
 * Robolectric tests for manual food logging, food search, barcode lookup and water logging. They
 * check toasts, whether the screen closes, the rows saved in Storage and the totals for today's
 * Eastern date. Search and barcode tests depend on FoodServer being started or stopped and on the
 * camera.barcode system property. Results posted from background threads are awaited by waitFor,
 * which polls the shown text.
 */
package xyz.dorvotec.weightnsee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FoodAndWaterTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Read once when the test instance is created and used as the date key for every total checked
     * below.
     */
    private final String today = Storage.todayEastern();

    @After
    public void clearCamera() { System.clearProperty("camera.barcode"); }

    @Test
    public void manualFoodCountsWithNutritionAndNotWithout() {
        FoodLogActivity log = Ui.open(FoodLogActivity.class);
        Ui.tap(log, "Save food");
        assertEquals("Enter a food name.", ShadowToast.getTextOfLatestToast());
        Ui.type(log, "Chicken Wrap, Protein Shake, Banana…", "Chicken Wrap");
        // 20000 calories fails the realism check. Clearing the value afterwards leaves neither
        // calories nor a macro, which gives the next toast.
        Ui.type(log, "Calories", "20000");
        Ui.tap(log, "Save food");
        assertEquals("Enter non-negative label values that look realistic.", ShadowToast.getTextOfLatestToast());
        Ui.type(log, "Calories", "");
        Ui.tap(log, "Save food");
        assertEquals("Enter calories or at least one macro.", ShadowToast.getTextOfLatestToast());
        // None of the three rejected saves wrote a row.
        assertEquals(0, Storage.allFoodLogs(app).length());
        Ui.type(log, "Calories", "450");
        // The value 30 entered in the "g" field shows up as 30 g of protein in the totals.
        Ui.type(log, "g", "30");
        Ui.tap(log, "Lunch");
        Ui.tap(log, "Save food");
        assertTrue(log.isFinishing());
        assertEquals(450, Storage.foodCaloriesForDate(app, today), 0.01);
        assertEquals(30, Storage.foodProteinForDate(app, today), 0.01);
        assertEquals("lunch", Storage.allFoodLogs(app).optJSONObject(0).optString("meal"));

        log = Ui.open(FoodLogActivity.class);
        Ui.type(log, "Chicken Wrap, Protein Shake, Banana…", "Coffee");
        Ui.type(log, "Calories", "5");
        Ui.type(log, "Notes optional", "Black");
        // A save without nutrition facts still stores the row, but today's calories stay at 450,
        // so its 5 calories are not counted. Its notes must start with the typed text followed by
        // an explanation.
        Ui.tap(log, "Save without nutrition facts");
        JSONObject coffee = Storage.allFoodLogs(app).optJSONObject(1);
        assertEquals("Coffee", coffee.optString("name"));
        assertTrue(coffee.optString("notes").startsWith("Black Nutrition facts were not entered"));
        assertEquals(450, Storage.foodCaloriesForDate(app, today), 0.01);
    }

    @Test
    public void searchListsFoodsAndChoosingOneLogsIt() throws Exception {
        FoodServer.start();
        Activity lookup = Ui.open(FoodLookupActivity.class);
        // An empty query is rejected before any network work.
        Ui.tap(lookup, "Search");
        assertEquals("Enter a food to search for.", ShadowToast.getTextOfLatestToast());

        FoodLogActivity log = Ui.open(FoodLogActivity.class);
        Ui.type(log, "Chicken Wrap, Protein Shake, Banana…", "banana");
        Ui.tap(log, "Search food database");
        // Reaching the lookup through the food log form carries "banana" over as the query extra.
        lookup = Ui.next(log);
        Ui.tap(lookup, "Search");
        waitFor(lookup, "Banana Chips");
        // Expected card text: serving, rounded calories, then the source label on the next line.
        assertTrue(Ui.shown(lookup).contains("1 medium (118 g) • 105 cal\nUSDA FoodData Central • high"));
        // Dinner is chosen before the result is tapped, so the row is stored under that meal.
        Ui.tap(lookup, "Dinner");
        Ui.tap(lookup, "Banana, raw");
        assertTrue(lookup.isFinishing());
        assertEquals(105, Storage.foodCaloriesForDate(app, today), 0.01);
        Storage.setProfileComplete(app, true);
        // Marking the profile complete stops MainActivity from redirecting, so its dashboard can
        // show the 105 calories.
        assertTrue(Ui.shown(Ui.open(MainActivity.class)).contains("105 cal"));
        JSONObject row = Storage.allFoodLogs(app).optJSONObject(0);
        assertEquals("dinner", row.optString("meal"));
        // Carbs are stored in the row under the key carbsG.
        assertEquals(27, row.optDouble("carbsG"), 0.01);

        lookup = Ui.open(FoodLookupActivity.class);
        Ui.type(lookup, "Banana, Greek Yogurt, Peanut Butter…", "Dragon Fruit");
        Ui.tap(lookup, "Search");
        waitFor(lookup, "No foods found");
        // The manual form should receive the searched name and the fixed search note.
        Ui.tap(lookup, "Enter manually");
        Activity manual = Ui.next(lookup);
        assertTrue(Ui.shown(manual).contains("Dragon Fruit\n"));
        assertTrue(Ui.shown(manual).contains("Entered manually after a food database search."));
    }

    @Test
    public void scannedBarcodeFillsTheFormAndIsSavedWithTheFood() throws Exception {
        FoodServer.start();
        // The camera.barcode property gives the barcode screen the code to look up.
        System.setProperty("camera.barcode", "051500255162");
        Activity scan = Ui.open(BarcodeFoodActivity.class);
        waitFor(scan, "Product details found.");
        assertTrue(Ui.shown(scan).contains("Jif Creamy Peanut Butter\nServing\n2 tbsp (33 g)\nCalories\n190\n"));
        Ui.tap(scan, "Save scanned food");
        assertTrue(scan.isFinishing());
        // The barcode is stored with the food, so latestFoodForBarcode finds it.
        assertEquals(190, Storage.latestFoodForBarcode(app, "051500255162").optDouble("calories"), 0.01);
        assertEquals(190, Storage.foodCaloriesForDate(app, today), 0.01);
    }

    @Test
    public void barcodeReuseNotFoundAndServerDown() throws Exception {
        Activity scan = Ui.open(BarcodeFoodActivity.class);
        // Without a scanned code, the lookup is refused with a toast.
        Ui.tap(scan, "Look up scanned barcode");
        assertEquals("Scan a barcode first.", ShadowToast.getTextOfLatestToast());

        FoodServer.stop();
        // A food saved earlier with this barcode is matched locally while the server is stopped.
        Storage.addFoodLog(app, "snack", "Trail Mix", "1 bag", 280, 8, 24, 18, "", "0123456789012");
        System.setProperty("camera.barcode", "0123456789012");
        scan = Ui.open(BarcodeFoodActivity.class);
        assertTrue(Ui.shown(scan).contains("Matched a food you saved before"));
        assertTrue(Ui.shown(scan).contains("Trail Mix\nServing\n1 bag\nCalories\n280\n"));

        // An unknown code with the server down is expected to fail, and food search fails in the
        // same state.
        System.setProperty("camera.barcode", "0099999999999");
        scan = Ui.open(BarcodeFoodActivity.class);
        waitFor(scan, "Lookup failed.");
        Activity lookup = Ui.open(FoodLookupActivity.class);
        Ui.type(lookup, "Banana, Greek Yogurt, Peanut Butter…", "banana");
        Ui.tap(lookup, "Search");
        waitFor(lookup, "Search failed.");

        // With the server running again, an unknown code is reported as not found instead of
        // failed.
        FoodServer.start();
        scan = Ui.open(BarcodeFoodActivity.class);
        waitFor(scan, "No product found.");
    }

    @Test
    public void waterQuickAndCustomAmounts() {
        WaterLogActivity water = Ui.open(WaterLogActivity.class);
        Ui.tap(water, "Save custom amount");
        assertEquals("Enter an amount.", ShadowToast.getTextOfLatestToast());
        // A zero amount saves no row.
        Ui.type(water, "Oz", "0");
        Ui.tap(water, "Save custom amount");
        assertEquals(0, Storage.allWaterLogs(app).length());
        Ui.tap(water, "16.9 oz");
        assertTrue(water.isFinishing());

        water = Ui.open(WaterLogActivity.class);
        // Today's total of 16.9 oz is shown rounded as 17.
        assertTrue(Ui.shown(water).contains("17 oz today"));
        Ui.type(water, "Oz", "12");
        Ui.type(water, "Optional", "After run");
        Ui.tap(water, "Save custom amount");
        // 16.9 + 12 gives 28.9 oz for today.
        assertEquals(28.9, Storage.waterOzForDate(app, today), 0.01);
        JSONArray logs = Storage.allWaterLogs(app);
        // The second row is the custom entry, which carries its note.
        assertEquals("After run", logs.optJSONObject(1).optString("notes"));
    }

    /** Waits (a few seconds at most) for work on a background thread to show this text. */
    private static void waitFor(Activity activity, String text) throws InterruptedException {
        // At most 100 rounds of a 50 ms sleep, about five seconds, before the final assertion.
        for (int i = 0; i < 100 && !Ui.shown(activity).contains(text); i++) {
            Thread.sleep(50);
            Ui.idle();
        }
        // On a timeout, the failure message includes the text that was shown.
        assertTrue("\"" + text + "\" not in " + Ui.shown(activity), Ui.shown(activity).contains(text));
    }
}
