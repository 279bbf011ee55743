/*
 * Runs a food database search on a worker thread and logs the tapped result through Storage under
 * the meal chosen with chips. onCreate builds the form and copies any "query" extra from the
 * launching intent into the input, but does not search. search() calls FoodApiClient.searchFoods
 * off the main thread and posts the reply back, where showResults draws one card per result. A
 * card tap passes its JSON item to logFood, which saves it and closes the screen. selectedMeal
 * decides which meal a logged food goes to, and searchCount lets only the newest search update the
 * screen.
 */
package xyz.dorvotec.weightnsee;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Food database search: type a food, pick the meal, tap a result to log it into today's food log. */
public class FoodLookupActivity extends Activity {
    private EditText queryInput;
    private TextView status;
    private LinearLayout results;
    /**
     * Meal key passed to Storage.addFoodLog. It starts as breakfast, which matches the chip drawn
     * as selected, and only a chip tap changes it.
     */
    private String selectedMeal = "breakfast";
    /**
     * Holds all four meal chips so that one tap can restyle every chip and leave only the chosen
     * one selected.
     */
    private final List<TextView> mealChips = new ArrayList<>();
    /**
     * Counts the searches started. A reply is shown only while its own number still equals this
     * count.
     */
    private int searchCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeManager.apply(this);
        super.onCreate(savedInstanceState);
        Design.applyWindow(this);
        Design.Palette p = Design.palette(this);
        LinearLayout content = Design.fixedContent(this);
        content.addView(Design.pageTitle(this, "Search Food", "Find a food, verify it, then log it"));
        LinearLayout panel = Design.panel(this);
        panel.addView(Design.label(this, "Food lookup"));
        queryInput = Design.input(this, "Banana, Greek Yogurt, Peanut Butter…", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        String query = getIntent().getStringExtra("query");
        // The passed text is trimmed and placed in the box; nothing is fetched until Search is
        // tapped.
        if (query != null) queryInput.setText(query.trim());
        panel.addView(queryInput);
        Button search = Design.primaryButton(this, "Search");
        search.setOnClickListener(v -> search());
        panel.addView(search);
        status = Design.text(this, "Tap a result to log it. Verify the serving and nutrition against the label.", 13, p.muted, Typeface.BOLD);
        status.setPadding(0, Design.dp(4), 0, Design.dp(8));
        panel.addView(status);
        panel.addView(Design.fieldLabel(this, "Meal"));
        addMealRows(panel);
        results = new LinearLayout(this);
        results.setOrientation(LinearLayout.VERTICAL);
        panel.addView(results);
        Button manual = Design.secondaryButton(this, "Enter manually");
        // Sends the typed name and a fixed note to the manual log form. finish() then closes this
        // search screen.
        manual.setOnClickListener(v -> {
            Intent i = new Intent(this, FoodLogActivity.class);
            i.putExtra("prefill_name", queryInput.getText().toString().trim());
            i.putExtra("prefill_note", "Entered manually after a food database search.");
            startActivity(i); finish();
        });
        panel.addView(manual);
        Button cancel = Design.secondaryButton(this, "Cancel");
        cancel.setOnClickListener(v -> finish());
        panel.addView(cancel);
        content.addView(panel);
        Design.setScrollableScreen(this, content, "add");
    }

    private void addMealRows(LinearLayout panel) {
        String[] keys = {"breakfast", "lunch", "dinner", "snack"};
        String[] labels = {"Breakfast", "Lunch", "Dinner", "Snack"};
        // Builds two chips per row: i steps by 2 and j covers i and i+1, which gives
        // Breakfast/Lunch and then Dinner/Snack. keys and labels must stay the same even length or
        // j goes out of bounds.
        for (int i = 0; i < keys.length; i += 2) {
            LinearLayout line = Design.row(this);
            for (int j = i; j < i + 2; j++) {
                String key = keys[j];
                TextView chip = Design.chip(this, labels[j], key.equals(selectedMeal));
                // The tag keeps the meal key, so the click handler can compare each chip with
                // selectedMeal.
                chip.setTag(key);
                chip.setOnClickListener(v -> {
                    selectedMeal = key;
                    for (TextView c : mealChips) Design.styleChip(this, c, c.getTag().equals(selectedMeal));
                });
                mealChips.add(chip);
                line.addView(chip, Design.chipLp());
            }
            panel.addView(line);
        }
    }

    private void search() {
        String query = queryInput.getText().toString().trim();
        // An empty or all-whitespace query only shows a toast; earlier results and the status stay
        // as they were.
        if (query.isEmpty()) { Toast.makeText(this, "Enter a food to search for.", Toast.LENGTH_SHORT).show(); return; }
        results.removeAllViews();
        status.setText("Searching…");
        // Stamps this search before the thread starts. If the user searches twice, the first reply
        // carries 1 while searchCount is 2, so it is dropped.
        int search = ++searchCount;
        new Thread(() -> {
            try {
                // The network call runs on the worker thread; any exception it throws ends in the
                // catch below.
                JSONArray items = FoodApiClient.searchFoods(query);
                // View changes and the comparison with searchCount both happen on the main thread,
                // which is the only place searchCount is written.
                runOnUiThread(() -> { if (search == searchCount) showResults(items); });
            } catch (Exception error) {
                runOnUiThread(() -> { if (search == searchCount) status.setText("Search failed. Enter the food manually, or try again when connected."); });
            }
        }).start();
    }

    private void showResults(JSONArray items) {
        Design.Palette p = Design.palette(this);
        status.setText(items.length() == 0 ? "No foods found. Try another name, or enter it manually." : "Tap a result to log it. Verify the serving and nutrition against the label.");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // Entries that are not JSON objects are skipped, so the rest of the list still shows.
            if (item == null) continue;
            LinearLayout card = Design.softCard(this);
            card.addView(Design.text(this, FoodApiClient.displayName(item), 16, p.text, Typeface.BOLD));
            // Calories are printed with no decimals in US format, so 105.4 reads "105 cal", and a
            // missing value prints 0.
            card.addView(Design.text(this, FoodApiClient.servingLabel(item) + String.format(Locale.US, " • %.0f cal", item.optDouble("calories", 0)), 14, p.text, Typeface.NORMAL));
            card.addView(Design.text(this, FoodApiClient.sourceLabel(item), 12, p.muted, Typeface.NORMAL));
            // Each listener captures its own item, so a tap logs exactly that result.
            card.setOnClickListener(v -> logFood(item));
            Design.pressable(card);
            results.addView(card);
        }
    }

    private void logFood(JSONObject item) {
        // Missing calorie or macro fields are stored as 0, and the note records the source label.
        // The toast reads the calories from the returned row.
        JSONObject food = Storage.addFoodLog(this, selectedMeal, FoodApiClient.displayName(item), FoodApiClient.servingLabel(item),
                item.optDouble("calories", 0), item.optDouble("protein", 0), item.optDouble("carbs", 0), item.optDouble("fat", 0),
                "From " + FoodApiClient.sourceLabel(item) + ".");
        Toast.makeText(this, String.format(Locale.US, "Saved • %.0f cal", food.optDouble("calories", 0)), Toast.LENGTH_SHORT).show();
        // Closes right after saving, so one tap logs the food once.
        finish();
    }
}
