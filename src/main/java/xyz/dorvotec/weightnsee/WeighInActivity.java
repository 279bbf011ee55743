/*
 * Logs today's weight. It shows the latest weigh-in summary, reads a decimal entry in pounds, and
 * accepts only values from 50 to 800. A valid value is saved through Storage, the widgets are
 * refreshed, and the screen closes.
 */
package xyz.dorvotec.weightnsee;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

public class WeighInActivity extends Activity {
    private EditText weightInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeManager.apply(this);
        super.onCreate(savedInstanceState);
        Design.applyWindow(this);
        LinearLayout content = Design.fixedContent(this);
        content.addView(Design.pageTitle(this, "Add Weight", ""));
        Design.Palette p = Design.palette(this);
        LinearLayout panel = Design.panel(this);
        panel.addView(Design.label(this, "Weigh-in"));
        panel.addView(Design.text(this, Storage.latestWeightSummary(this), 15, p.muted, Typeface.BOLD));
        panel.addView(Design.fieldLabel(this, "Weight"));
        weightInput = Design.input(this, "Weight in lb", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        panel.addView(weightInput);
        Button save = Design.primaryButton(this, "Save weight");
        save.setOnClickListener(v -> save());
        panel.addView(save);
        Button cancel = Design.secondaryButton(this, "Cancel");
        cancel.setOnClickListener(v -> finish());
        panel.addView(cancel);
        content.addView(panel);
        Design.setScrollableScreen(this, content, "add");
    }

    private void save() {
        double weight;
        try {
            weight = Double.parseDouble(weightInput.getText().toString().trim());
        } catch (NumberFormatException e) {
            // -1 sends unparsable or empty text into the range check below.
            weight = -1;
        }
        // The check is a negated range so that NaN is rejected too: "NaN" parses to NaN, which
        // fails every comparison and would pass a plain weight < 50 || weight > 800 test.
        // "Infinity" fails the upper bound.
        if (!(weight >= 50 && weight <= 800)) {
            Toast.makeText(this, "Enter a valid weight (50-800 lb).", Toast.LENGTH_SHORT).show();
            return;
        }
        Storage.saveWeightToday(this, weight);
        StepWidgetProvider.updateAll(this);
        Toast.makeText(this, "Weight saved", Toast.LENGTH_SHORT).show();
        // Closing returns to whichever screen opened this one.
        finish();
    }
}
