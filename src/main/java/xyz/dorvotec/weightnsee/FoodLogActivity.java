/*
 * Screen for logging one food entry by hand. onCreate builds a form inside a scrollable screen,
 * and the meal chips record a meal key in selectedMeal. Either save button reads the input fields,
 * checks them, writes one entry through Storage.addFoodLog and then closes the screen. The input
 * fields and mealChips are filled while addForm runs and are read later by the click handlers, so
 * the form must be built before any handler fires. Two other buttons open the barcode or food
 * lookup screen and finish this one.
 */
package xyz.dorvotec.weightnsee;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class FoodLogActivity extends Activity {
    /**
     * These are null until addForm assigns them, and every save and search handler reads them.
     */
    private EditText nameInput, servingInput, caloriesInput, proteinInput, carbsInput, fatInput, notesInput;
    /**
     * Holds a lowercase meal key, not the label shown on the chip, and is passed as-is to
     * Storage.addFoodLog.
     */
    private String selectedMeal = "breakfast";
    /**
     * Holds every meal chip so refreshMealChips can restyle all of them after each selection.
     */
    private final List<TextView> mealChips = new ArrayList<>();

    /**
     * The order is fixed: ThemeManager.apply runs before super.onCreate, and Design.applyWindow
     * runs after it, before the UI is built.
     */
    @Override protected void onCreate(Bundle savedInstanceState) { ThemeManager.apply(this); super.onCreate(savedInstanceState); Design.applyWindow(this); buildUi(); }

    private void buildUi() {
        LinearLayout content = Design.fixedContent(this);
        content.addView(Design.pageTitle(this, "Add Food", "Manual nutrition log"));
        addForm(content);
        Design.setScrollableScreen(this, content, "add");
    }

    private void addForm(LinearLayout root) {
        Design.Palette p = Design.palette(this);
        LinearLayout card = Design.panel(this);
        card.addView(Design.label(this, "Food entry"));
        TextView hint = Design.text(this, "Enter label values from the package or your own estimate. You can edit your food details before saving.", 14, p.muted, Typeface.BOLD);
        hint.setPadding(0, Design.dp(6), 0, Design.dp(8));
        card.addView(hint);

        card.addView(Design.fieldLabel(this, "Meal"));
        addMealRows(card);

        card.addView(Design.fieldLabel(this, "Food Name"));
        nameInput = Design.input(this, "Chicken Wrap, Protein Shake, Banana…", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        card.addView(nameInput);
        card.addView(Design.fieldLabel(this, "Serving"));
        servingInput = Design.input(this, "1 Cup, 2 Scoops, 1 Serving…", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        card.addView(servingInput);
        card.addView(Design.fieldLabel(this, "Calories"));
        caloriesInput = Design.input(this, "Calories", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        card.addView(caloriesInput);

        LinearLayout macroRow = Design.row(this);
        LinearLayout proteinBox = new LinearLayout(this); proteinBox.setOrientation(LinearLayout.VERTICAL);
        proteinBox.addView(Design.fieldLabel(this, "Protein"));
        proteinInput = Design.input(this, "g", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); proteinBox.addView(proteinInput);
        // Zero width with weight 1 makes the protein and carbs boxes share the row equally.
        macroRow.addView(proteinBox, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // An empty view 8dp wide and 1px high spaces the two macro boxes apart.
        macroRow.addView(new View(this), new LinearLayout.LayoutParams(Design.dp(8), 1));
        LinearLayout carbsBox = new LinearLayout(this); carbsBox.setOrientation(LinearLayout.VERTICAL);
        carbsBox.addView(Design.fieldLabel(this, "Carbs"));
        carbsInput = Design.input(this, "g", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); carbsBox.addView(carbsInput);
        macroRow.addView(carbsBox, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        card.addView(macroRow);
        card.addView(Design.fieldLabel(this, "Fat"));
        fatInput = Design.input(this, "g", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        card.addView(fatInput);
        card.addView(Design.fieldLabel(this, "Notes"));
        notesInput = Design.input(this, "Notes optional", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        notesInput.setMinLines(2); card.addView(notesInput);

        TextView disclaimer = Design.text(this, "Nutrition logs are user-entered estimates and can be corrected by adding a new entry.", 13, p.muted, Typeface.BOLD);
        disclaimer.setPadding(Design.dp(4), Design.dp(6), Design.dp(4), Design.dp(4)); card.addView(disclaimer);

        Button save = Design.primaryButton(this, "Save food");
        save.setOnClickListener(v -> saveFood());
        card.addView(save);
        Button scan = Design.secondaryButton(this, "Scan barcode instead");
        // Calling finish() after startActivity takes this form off the back stack, so any text
        // typed here is dropped.
        scan.setOnClickListener(v -> { startActivity(new Intent(this, BarcodeFoodActivity.class)); finish(); });
        card.addView(scan);
        Button search = Design.secondaryButton(this, "Search food database");
        search.setOnClickListener(v -> {
            Intent i = new Intent(this, FoodLookupActivity.class);
            // The typed name is trimmed, and a blank name sends no "query" extra at all.
            String query = nameInput.getText() == null ? "" : nameInput.getText().toString().trim();
            if (!query.isEmpty()) i.putExtra("query", query);
            startActivity(i); finish();
        });
        card.addView(search);
        Button saveWithoutNutrition = Design.secondaryButton(this, "Save without nutrition facts");
        saveWithoutNutrition.setOnClickListener(v -> saveFoodWithoutNutrition());
        card.addView(saveWithoutNutrition);
        // This must run after nameInput and notesInput are assigned, because applyIntentPrefill
        // writes into them.
        applyIntentPrefill();
        Button cancel = Design.secondaryButton(this, "Cancel");
        cancel.setOnClickListener(v -> finish());
        card.addView(cancel);
        root.addView(card);
    }

    private void addMealRows(LinearLayout card) {
        // Each inner array holds two key/label pairs, with the key at an even index and its label
        // after it, giving two rows of two chips.
        String[][] rows = new String[][] {{"breakfast", "Breakfast", "lunch", "Lunch"}, {"dinner", "Dinner", "snack", "Snack"}};
        // Clearing first keeps the list to the four chips built below if this method runs again.
        mealChips.clear();
        for (String[] row : rows) {
            LinearLayout line = Design.row(this);
            addMealChip(line, row[0], row[1]);
            addMealChip(line, row[2], row[3]);
            card.addView(line);
        }
        // All chips are styled once more after they have all been added.
        refreshMealChips();
    }

    private void addMealChip(LinearLayout line, String key, String label) {
        // The first styling compares the chip's key with selectedMeal, so "breakfast" starts out
        // selected.
        TextView chip = Design.chip(this, label, key.equals(selectedMeal)); chip.setGravity(Gravity.CENTER);
        // A tap stores the key and restyles every chip, so only one chip looks selected.
        chip.setOnClickListener(v -> { selectedMeal = key; refreshMealChips(); });
        mealChips.add(chip); line.addView(chip, Design.chipLp());
    }

    /**
     * The chip's displayed text is mapped back to a key, and the chip is styled as selected when
     * that key equals selectedMeal.
     */
    private void refreshMealChips() { for (TextView chip : mealChips) Design.styleChip(this, chip, mealKeyForLabel(chip.getText().toString()).equals(selectedMeal)); }
    /**
     * Any label other than the first three maps to "snack", so a changed label in addMealRows must
     * also change here.
     */
    private String mealKeyForLabel(String label) { if ("Breakfast".equals(label)) return "breakfast"; if ("Lunch".equals(label)) return "lunch"; if ("Dinner".equals(label)) return "dinner"; return "snack"; }

    private void applyIntentPrefill() {
        Intent intent = getIntent();
        // Without an intent, all fields are left empty.
        if (intent == null) return;
        String name = intent.getStringExtra("prefill_name");
        // A blank or whitespace-only extra is ignored, and other values are trimmed before they
        // are shown.
        if (name != null && !name.trim().isEmpty()) nameInput.setText(name.trim());
        String notes = intent.getStringExtra("prefill_note");
        if (notes != null && !notes.trim().isEmpty()) notesInput.setText(notes.trim());
    }

    private void saveFoodWithoutNutrition() {
        String name = nameInput.getText().toString() == null ? "" : nameInput.getText().toString().trim();
        // A blank name shows a toast and saves nothing.
        if (name.isEmpty()) { Toast.makeText(this, "Enter a food name first.", Toast.LENGTH_SHORT).show(); return; }
        String notes = notesInput.getText() == null ? "" : notesInput.getText().toString().trim();
        // A space is added only when the user wrote notes, for example "homemade" becomes
        // "homemade Nutrition facts were…".
        if (!notes.isEmpty()) notes = notes + " ";
        notes += "Nutrition facts were not entered, so this food is not included in calorie or macro totals.";
        // All four nutrition values are saved as 0, and the serving text is passed without
        // trimming.
        Storage.addFoodLog(this, selectedMeal, name, servingInput.getText().toString(), 0, 0, 0, 0, notes);
        Toast.makeText(this, "Saved food name • nutrition not counted", Toast.LENGTH_SHORT).show(); finish();
    }

    private void saveFood() {
        // A blank or unreadable field falls back to 0, so "abc" gives 0 and " 12.5 " gives 12.5.
        double calories = parseDouble(caloriesInput.getText().toString(), 0);
        double protein = parseDouble(proteinInput.getText().toString(), 0);
        double carbs = parseDouble(carbsInput.getText().toString(), 0);
        double fat = parseDouble(fatInput.getText().toString(), 0);
        String name = nameInput.getText().toString() == null ? "" : nameInput.getText().toString().trim();
        if (name.isEmpty()) { Toast.makeText(this, "Enter a food name.", Toast.LENGTH_SHORT).show(); return; }
        // Ranges are checked before the all-zero check, so a negative value gets this message
        // rather than the one below.
        if (!validNutrition(calories, protein, carbs, fat)) { Toast.makeText(this, "Enter non-negative label values that look realistic.", Toast.LENGTH_LONG).show(); return; }
        // Negatives were already rejected above, so this rejects only the case where all four
        // values are zero.
        if (calories <= 0 && protein <= 0 && carbs <= 0 && fat <= 0) { Toast.makeText(this, "Enter calories or at least one macro.", Toast.LENGTH_SHORT).show(); return; }
        // Unlike saveFoodWithoutNutrition, this passes the notes and serving text untrimmed.
        JSONObject food = Storage.addFoodLog(this, selectedMeal, name, servingInput.getText().toString(), calories, protein, carbs, fat, notesInput.getText().toString());
        // The message shows the calories stored in the returned entry, rounded with no decimals
        // (249.6 shows as "250 cal"), and 0 if the key is missing.
        Toast.makeText(this, String.format(Locale.US, "Saved • %.0f cal", food.optDouble("calories", 0)), Toast.LENGTH_SHORT).show(); finish();
    }

    private boolean validNutrition(double calories, double protein, double carbs, double fat) {
        // All bounds are inclusive: calories 0–10000, protein 0–1000 g, carbs 0–2000 g, fat 0–1000
        // g. A NaN fails every comparison and Infinity exceeds every upper bound, so both are
        // rejected.
        return calories >= 0 && calories <= 10000 && protein >= 0 && protein <= 1000 && carbs >= 0 && carbs <= 2000 && fat >= 0 && fat <= 1000;
    }

    /**
     * Null is treated as an empty string, and any parse exception, including the one thrown for an
     * empty string, returns the fallback.
     */
    private double parseDouble(String text, double fallback) { try { return Double.parseDouble(text == null ? "" : text.trim()); } catch (Exception e) { return fallback; } }
}
