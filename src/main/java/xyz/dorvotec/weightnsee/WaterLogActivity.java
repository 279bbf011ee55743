/*
 * Lets the user log water in ounces, either by tapping a preset amount or by typing a custom
 * amount with optional notes. Both paths end in save, which writes through Storage, asks
 * StepWidgetProvider to update all widgets and closes the screen. The header shows today's total,
 * with the goal when one is set.
 */
package xyz.dorvotec.weightnsee;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;

public class WaterLogActivity extends Activity {
    private EditText customInput;
    private EditText notesInput;
    /**
     * Grouped whole numbers with no decimals: 16.9 shows as "17" and 1234 as "1,234".
     */
    private final DecimalFormat whole = new DecimalFormat("#,##0");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeManager.apply(this);
        super.onCreate(savedInstanceState);
        Design.applyWindow(this);
        buildUi();
    }

    private void buildUi() {
        LinearLayout content = Design.fixedContent(this);
        content.addView(Design.pageTitle(this, "Add Water", ""));
        addWaterForm(content);
        Design.setScrollableScreen(this, content, "add");
    }

    private void addWaterForm(LinearLayout root) {
        Design.Palette p = Design.palette(this);
        LinearLayout panel = Design.panel(this);
        panel.addView(Design.label(this, "Water"));
        panel.addView(Design.text(this, todaySummary(), 18, p.text, Typeface.BOLD));

        // Parallel arrays: index i is used for both, so they must keep the same length and order.
        double[] amounts = {8, 16.9, 20, 24, 32};
        String[] labels = {"8 oz", "16.9 oz", "20 oz", "24 oz", "32 oz"};
        // Two presets per row; with 5 presets the last row holds 32 oz plus a filler.
        for (int i = 0; i < amounts.length; i += 2) {
            LinearLayout row = Design.row(this);
            addAmountButton(row, labels[i], amounts[i]);
            if (i + 1 < amounts.length) {
                addAmountButton(row, labels[i + 1], amounts[i + 1]);
            } else {
                // The empty filler has weight 1, so the lone button keeps half the row instead of
                // stretching.
                row.addView(new TextView(this), new LinearLayout.LayoutParams(0, Design.WRAP, 1f));
            }
            panel.addView(row);
        }

        panel.addView(Design.fieldLabel(this, "Custom amount"));
        customInput = Design.input(this, "Oz", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        panel.addView(customInput);
        panel.addView(Design.fieldLabel(this, "Notes"));
        notesInput = Design.input(this, "Optional", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        notesInput.setMinLines(2);
        panel.addView(notesInput);

        Button save = Design.primaryButton(this, "Save custom amount");
        save.setOnClickListener(v -> saveCustom());
        panel.addView(save);
        Button cancel = Design.secondaryButton(this, "Cancel");
        cancel.setOnClickListener(v -> finish());
        panel.addView(cancel);
        root.addView(panel);
    }

    private void addAmountButton(LinearLayout row, String label, double amount) {
        Button button = Design.secondaryButton(this, label);
        // Presets save immediately with empty notes, ignoring anything typed in the text fields.
        button.setOnClickListener(v -> save(amount, ""));
        row.addView(button, new LinearLayout.LayoutParams(0, Design.WRAP, 1f));
    }

    private String todaySummary() {
        double today = Storage.waterOzForDate(this, Storage.todayEastern());
        double goal = Storage.waterGoalOz(this);
        // A goal of zero or less leaves the goal out. Otherwise, for example, 16.9 oz today with a
        // 64 oz goal reads "17 / 64 oz today".
        if (goal <= 0) return whole.format(today) + " oz today";
        return whole.format(today) + " / " + whole.format(goal) + " oz today";
    }

    private void saveCustom() {
        // Blank or unparsable text parses to 0 and is rejected here, along with negative amounts.
        double amount = parse(customInput.getText() == null ? "" : customInput.getText().toString());
        if (amount <= 0) {
            Toast.makeText(this, "Enter an amount.", Toast.LENGTH_SHORT).show();
            return;
        }
        String notes = notesInput.getText() == null ? "" : notesInput.getText().toString();
        save(amount, notes);
    }

    private void save(double amount, String notes) {
        // After the write: a toast, a widget refresh, then finish returns to the previous screen.
        Storage.addWaterLog(this, amount, notes);
        Toast.makeText(this, "Water added", Toast.LENGTH_SHORT).show();
        StepWidgetProvider.updateAll(this);
        finish();
    }

    private double parse(String value) {
        try {
            // For example, "12.5" gives 12.5, while "1,5" throws and becomes 0.
            return Double.parseDouble(value.trim());
        } catch (Exception ignored) {
            return 0;
        }
    }
}
