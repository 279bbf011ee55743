/*
 * Runs a scan-then-save screen: onCreate builds the form and immediately opens the Google Play
 * services barcode scanner, and a successful scan keeps only the digits, stores them in
 * scannedBarcode and fills the form from a food saved earlier with that barcode or from a
 * background FoodApiClient lookup. The user picks a meal chip, edits the values and saves, which
 * validates the numbers, writes one row through Storage.addFoodLog with the barcode attached and
 * closes the screen. selectedMeal, scannedBarcode and lookupRunning are shared by the click
 * handlers, scanner callbacks and lookup results, all of which touch them on the UI thread.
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

import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Barcode-first calorie capture. Scan a code, fill or edit the label values, then save it into
 * the same daily food log used by the rest of the app. Scanned barcodes are also stored on the
 * food-log row.
 */
public class BarcodeFoodActivity extends Activity {
    private EditText nameInput;
    private EditText servingInput;
    private EditText caloriesInput;
    private EditText proteinInput;
    private EditText carbsInput;
    private EditText fatInput;
    private EditText notesInput;
    private TextView barcodeValue;
    private TextView lookupStatus;
    /**
     * Meal key passed to Storage.addFoodLog; one of breakfast, lunch, dinner or snack, starting at
     * breakfast.
     */
    private String selectedMeal = "breakfast";
    /**
     * Holds the four chips so refreshMealChips can restyle them after a tap.
     */
    private final List<TextView> mealChips = new ArrayList<>();
    /**
     * Digits-only barcode from the latest successful scan; stays empty when the user fills the
     * form without scanning and is saved as-is on the food row.
     */
    private String scannedBarcode = "";
    /**
     * Allows one lookup thread at a time; set before the thread starts and cleared inside the
     * runOnUiThread result handlers.
     */
    private boolean lookupRunning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the theme is in place before any view is created.
        ThemeManager.apply(this);
        super.onCreate(savedInstanceState);
        Design.applyWindow(this);
        buildUi();
        // Scanning starts only after buildUi, because the scanner callbacks write into
        // barcodeValue and lookupStatus.
        startScan();
    }

    private void buildUi() {
        LinearLayout page = Design.fixedContent(this);

        page.addView(Design.pageTitle(this, "Scan Food",
                "Scan a barcode, verify the label, then save it to today's food log"));

        addScannerPanel(page);
        addFoodForm(page);

        Design.setScrollableScreen(this, page, "add");
    }

    private void addScannerPanel(LinearLayout parent) {
        Design.Palette p = Design.palette(this);
        LinearLayout panel = Design.panel(this);
        panel.addView(Design.label(this, "Barcode"));

        barcodeValue = Design.text(this, "No barcode scanned yet", 22, p.text, Typeface.BOLD);
        barcodeValue.setPadding(0, Design.dp(6), 0, Design.dp(2));
        panel.addView(barcodeValue);

        lookupStatus = Design.text(this,
                "Use the scanner, then edit the nutrition values before saving. Food lookup uses the Weight & See VPS service. Verify the label before saving.",
                13, p.muted, Typeface.BOLD);
        lookupStatus.setPadding(0, Design.dp(4), 0, Design.dp(8));
        panel.addView(lookupStatus);

        Button scanButton = Design.primaryButton(this, "Scan barcode");
        scanButton.setOnClickListener(v -> startScan());
        panel.addView(scanButton);

        Button lookupButton = Design.secondaryButton(this, "Look up scanned barcode");
        // Passes false so an empty barcode shows a toast instead of failing silently.
        lookupButton.setOnClickListener(v -> lookupScannedBarcode(false));
        panel.addView(lookupButton);

        Button manualButton = Design.secondaryButton(this, "Search by food name instead");
        manualButton.setOnClickListener(v -> {
            startActivity(new Intent(this, FoodLookupActivity.class));
            // Finishing hands the screen over to name search, so Back does not return to this
            // scanner.
            finish();
        });
        panel.addView(manualButton);
        parent.addView(panel);
    }

    private void addFoodForm(LinearLayout parent) {
        Design.Palette p = Design.palette(this);
        LinearLayout panel = Design.card(this);
        panel.addView(Design.label(this, "Food details"));

        TextView hint = Design.text(this, "Scanned foods are saved locally with their barcode so the same item can be reused faster later.",
                13, p.muted, Typeface.BOLD);
        hint.setPadding(0, Design.dp(6), 0, Design.dp(6));
        panel.addView(hint);

        panel.addView(Design.fieldLabel(this, "Meal"));
        addMealRows(panel);

        panel.addView(Design.fieldLabel(this, "Food Name"));
        nameInput = Design.input(this, "Food Name", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        panel.addView(nameInput);

        panel.addView(Design.fieldLabel(this, "Serving"));
        servingInput = Design.input(this, "1 Serving, 100 g, 1 Cup…", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        panel.addView(servingInput);

        panel.addView(Design.fieldLabel(this, "Calories"));
        caloriesInput = Design.input(this, "Calories", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        panel.addView(caloriesInput);

        LinearLayout macroRow = Design.row(this);
        LinearLayout proteinBox = new LinearLayout(this);
        proteinBox.setOrientation(LinearLayout.VERTICAL);
        proteinBox.addView(Design.fieldLabel(this, "Protein"));
        proteinInput = Design.input(this, "g", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        proteinBox.addView(proteinInput);
        macroRow.addView(proteinBox, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        macroRow.addView(new View(this), new LinearLayout.LayoutParams(Design.dp(8), 1));
        LinearLayout carbsBox = new LinearLayout(this);
        carbsBox.setOrientation(LinearLayout.VERTICAL);
        carbsBox.addView(Design.fieldLabel(this, "Carbs"));
        carbsInput = Design.input(this, "g", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        carbsBox.addView(carbsInput);
        macroRow.addView(carbsBox, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        panel.addView(macroRow);

        panel.addView(Design.fieldLabel(this, "Fat"));
        fatInput = Design.input(this, "g", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        panel.addView(fatInput);

        panel.addView(Design.fieldLabel(this, "Notes"));
        notesInput = Design.input(this, "Notes optional", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        notesInput.setMinLines(2);
        panel.addView(notesInput);

        Button save = Design.primaryButton(this, "Save scanned food");
        save.setOnClickListener(v -> saveFood());
        panel.addView(save);
        Button cancel = Design.secondaryButton(this, "Cancel");
        cancel.setOnClickListener(v -> finish());
        panel.addView(cancel);
        parent.addView(panel);
    }

    private void addMealRows(LinearLayout panel) {
        String[][] rows = {
                {"breakfast", "Breakfast", "lunch", "Lunch"},
                {"dinner", "Dinner", "snack", "Snack"}
        };
        // Clearing keeps the list at four chips if the rows are ever built again.
        mealChips.clear();
        for (String[] row : rows) {
            LinearLayout line = Design.row(this);
            addMealChip(line, row[0], row[1]);
            addMealChip(line, row[2], row[3]);
            panel.addView(line);
        }
        refreshMealChips();
    }

    private void addMealChip(LinearLayout line, String value, String label) {
        // Each row array holds value, label, value, label; the chip is created already selected
        // when its value matches selectedMeal.
        TextView chip = Design.chip(this, label, value.equals(selectedMeal));
        chip.setGravity(Gravity.CENTER);
        chip.setOnClickListener(v -> {
            selectedMeal = value;
            refreshMealChips();
        });
        mealChips.add(chip);
        line.addView(chip, Design.chipLp());
    }

    private void refreshMealChips() {
        for (TextView chip : mealChips) {
            // Chips store only their label, so the key is recovered from the text; labels here and
            // in addMealRows must stay identical.
            String value = mealKeyForLabel(chip.getText().toString());
            Design.styleChip(this, chip, value.equals(selectedMeal));
        }
    }

    private String mealKeyForLabel(String label) {
        if ("Breakfast".equals(label)) return "breakfast";
        if ("Lunch".equals(label)) return "lunch";
        if ("Dinner".equals(label)) return "dinner";
        // Any label other than the first three maps to snack.
        return "snack";
    }

    private void startScan() {
        try {
            // Limited to the EAN-13, EAN-8, UPC-A and UPC-E retail formats; auto zoom lets the
            // scanner zoom in on small or distant codes.
            GmsBarcodeScannerOptions options = new GmsBarcodeScannerOptions.Builder()
                    .setBarcodeFormats(
                            Barcode.FORMAT_EAN_13,
                            Barcode.FORMAT_EAN_8,
                            Barcode.FORMAT_UPC_A,
                            Barcode.FORMAT_UPC_E)
                    .enableAutoZoom()
                    .build();

            GmsBarcodeScanner scanner = GmsBarcodeScanning.getClient(this, options);
            scanner.startScan()
                    .addOnSuccessListener(barcode -> {
                        // Digits only, so a value such as "0-12345-67890-5" becomes
                        // "012345678905".
                        String raw = cleanBarcode(barcode.getRawValue());
                        if (raw.isEmpty()) {
                            setStatus("The scanner returned an empty barcode. Try again.");
                            return;
                        }
                        scannedBarcode = raw;
                        barcodeValue.setText(raw);
                        // A food saved earlier with this barcode is checked first; an empty object
                        // means no match, and only then does the network lookup start.
                        JSONObject existing = Storage.latestFoodForBarcode(this, raw);
                        if (existing.length() > 0) {
                            fillFromSavedFood(existing);
                            setStatus("Matched a food you saved before. Verify the serving and nutrition before saving.");
                        } else {
                            setStatus("Barcode scanned. Looking up product details…");
                            lookupScannedBarcode(true);
                        }
                    })
                    .addOnCanceledListener(() -> setStatus("Scan canceled. You can scan again or enter food manually."))
                    .addOnFailureListener(error -> setStatus("Scanner unavailable: " + safeMessage(error) + ". You can still enter the food manually."));
        } catch (Exception error) {
            // Catches failures thrown while building or starting the scanner; failures after the
            // scan starts arrive through the failure listener instead.
            setStatus("Scanner could not start: " + safeMessage(error) + ". You can still enter food manually.");
        }
    }

    /**
     * autoLookup is true for calls made after a scan or a stale result, which stay silent when
     * there is no barcode; the button passes false.
     */
    private void lookupScannedBarcode(boolean autoLookup) {
        String barcode = cleanBarcode(scannedBarcode);
        if (barcode.isEmpty()) {
            if (!autoLookup) Toast.makeText(this, "Scan a barcode first.", Toast.LENGTH_SHORT).show();
            return;
        }
        // A second call while a lookup runs returns here; the running lookup's result handler
        // notices a changed barcode and starts the follow-up lookup itself.
        if (lookupRunning) return;
        lookupRunning = true;
        setStatus("Looking up product details from Weight & See…");
        // The network call runs off the UI thread; the results and all field writes go back
        // through runOnUiThread.
        new Thread(() -> {
            try {
                JSONObject product = FoodApiClient.barcodeFood(barcode);
                runOnUiThread(() -> {
                    lookupRunning = false;
                    // Discards a stale result: scan A, then scan B while A's lookup runs; when A
                    // returns it no longer matches B, so a lookup for B starts instead of filling
                    // A's data.
                    if (!barcode.equals(cleanBarcode(scannedBarcode))) { lookupScannedBarcode(true); return; }
                    // An empty product object is treated as not found and leaves the form as the
                    // user has it.
                    if (product.length() == 0) {
                        setStatus("No product found. Search by food name, or enter the label values manually and save it for faster reuse next time.");
                    } else {
                        fillFromLookup(product);
                        setStatus("Product details found. Verify the serving and nutrition label before saving.");
                    }
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    lookupRunning = false;
                    // The same stale check runs on failure, so an error for an old barcode never
                    // hides a newer scan.
                    if (!barcode.equals(cleanBarcode(scannedBarcode))) { lookupScannedBarcode(true); return; }
                    setStatus("Lookup failed. Enter the label values manually, or try again when connected.");
                });
            }
        }).start();
    }

    private void fillFromSavedFood(JSONObject food) {
        nameInput.setText(food.optString("name", ""));
        // Saved foods use proteinG, carbsG and fatG keys; zero or missing numbers show as empty
        // fields because of formatNumber.
        servingInput.setText(food.optString("serving", "1 serving"));
        caloriesInput.setText(formatNumber(food.optDouble("calories", 0)));
        proteinInput.setText(formatNumber(food.optDouble("proteinG", 0)));
        carbsInput.setText(formatNumber(food.optDouble("carbsG", 0)));
        fatInput.setText(formatNumber(food.optDouble("fatG", 0)));
        notesInput.setText(food.optString("notes", ""));
    }

    /**
     * Lookup results use protein, carbs and fat keys, unlike saved food rows.
     */
    private void fillFromLookup(JSONObject product) {
        String source = product.optString("source", "");
        String sourceId = product.optString("sourceId", "");
        nameInput.setText(FoodApiClient.displayName(product));
        servingInput.setText(FoodApiClient.servingLabel(product));
        caloriesInput.setText(formatNumber(product.optDouble("calories", 0)));
        proteinInput.setText(formatNumber(product.optDouble("protein", 0)));
        carbsInput.setText(formatNumber(product.optDouble("carbs", 0)));
        fatInput.setText(formatNumber(product.optDouble("fat", 0)));
        String sourceNote = "Scanned barcode " + scannedBarcode + ". Product details came from " + FoodApiClient.sourceLabel(product) + "; verify against the label.";
        // The source and its id are appended only when the id is non-empty, keeping the note
        // readable for results without one.
        if (!sourceId.isEmpty()) sourceNote += " Source: " + source + ":" + sourceId + ".";
        notesInput.setText(sourceNote);
    }


    /**
     * Returns true when any listed key is present, whatever its value; false for a null object.
     */
    private boolean hasAny(JSONObject object, String... keys) {
        if (object == null) return false;
        for (String key : keys) {
            if (object.has(key)) return true;
        }
        return false;
    }

    private double firstNumber(JSONObject object, String... keys) {
        if (object == null) return 0;
        for (String key : keys) {
            if (!object.has(key)) continue;
            double value = object.optDouble(key, Double.NaN);
            // Returns the first finite, positive value among the keys in order; for keys a and b
            // with a = 0 and b = 12.5 the result is 12.5, and 0 when none qualify.
            if (!Double.isNaN(value) && !Double.isInfinite(value) && value > 0) return value;
        }
        return 0;
    }

    private void saveFood() {
        String name = nameInput.getText().toString() == null ? "" : nameInput.getText().toString().trim();
        if (name.isEmpty()) {
            Toast.makeText(this, "Enter a food name.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Blank or unparseable fields become 0 because Double.parseDouble throws on them and
        // parseDouble returns the fallback.
        double calories = parseDouble(caloriesInput.getText().toString(), 0);
        double protein = parseDouble(proteinInput.getText().toString(), 0);
        double carbs = parseDouble(carbsInput.getText().toString(), 0);
        double fat = parseDouble(fatInput.getText().toString(), 0);
        // Runs before the all-zero check; text such as "NaN" parses to NaN, fails every comparison
        // and is rejected here.
        if (!validNutrition(calories, protein, carbs, fat)) {
            Toast.makeText(this, "Enter non-negative label values that look realistic.", Toast.LENGTH_LONG).show();
            return;
        }
        // Every value may be zero after parsing, so this requires at least one positive number
        // before a row is written.
        if (calories <= 0 && protein <= 0 && carbs <= 0 && fat <= 0) {
            Toast.makeText(this, "Enter calories or at least one macro.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Serving and notes are passed as typed, and the barcode is passed even when empty, so
        // manual entries are saved too.
        JSONObject saved = Storage.addFoodLog(this, selectedMeal, name,
                servingInput.getText().toString(), calories, protein, carbs, fat,
                notesInput.getText().toString(), scannedBarcode);
        // Shows calories from the row Storage returned, rounded with %.0f, so 249.6 reads "250
        // cal".
        Toast.makeText(this, String.format(Locale.US, "Saved • %.0f cal", saved.optDouble("calories", 0)), Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Inclusive bounds: 10000 calories passes, 10000.1 fails, as does any negative value.
     */
    private boolean validNutrition(double calories, double protein, double carbs, double fat) {
        return calories >= 0 && calories <= 10000
                && protein >= 0 && protein <= 1000
                && carbs >= 0 && carbs <= 2000
                && fat >= 0 && fat <= 1000;
    }

    private void setStatus(String text) {
        // The null check covers calls that arrive before buildUi has created the status view.
        if (lookupStatus != null) lookupStatus.setText(text == null ? "" : text);
    }

    private String cleanBarcode(String raw) {
        if (raw == null) return "";
        StringBuilder digitsOnly = new StringBuilder();
        // Stops once 32 digits are kept; Character.isDigit also accepts digits from other Unicode
        // scripts.
        for (int i = 0; i < raw.length() && digitsOnly.length() < 32; i++) {
            char c = raw.charAt(i);
            if (Character.isDigit(c)) digitsOnly.append(c);
        }
        return digitsOnly.toString();
    }

    private String formatNumber(double value) {
        if (value <= 0 || Double.isNaN(value) || Double.isInfinite(value)) return "";
        // Within 0.05 of a whole number prints without decimals: 12.96 gives "13", 12.94 gives
        // "12.9"; Locale.US keeps a dot separator that parseDouble can read back.
        if (Math.abs(value - Math.round(value)) < 0.05) return String.format(Locale.US, "%.0f", value);
        return String.format(Locale.US, "%.1f", value);
    }

    private double parseDouble(String raw, double fallback) {
        try {
            return Double.parseDouble(raw == null ? "" : raw.trim());
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private String safeMessage(Exception error) {
        String message = error == null ? "unknown issue" : error.getMessage();
        if (message == null || message.trim().isEmpty()) return "unknown issue";
        // Messages over 90 characters are cut to their first 90 so the status line stays short.
        return message.length() > 90 ? message.substring(0, 90) : message;
    }
}
