/*
 * Lists the step goals kept by Storage, each with an on/off switch and a delete link, and offers a
 * form to add a new goal. Every edit writes through Storage and then calls changed(), which
 * refreshes StepWidgetProvider and rebuilds the whole screen with buildUi(). The list is therefore
 * read fresh from Storage after each change rather than patched row by row.
 */
package xyz.dorvotec.weightnsee;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.DecimalFormat;

public class GoalsActivity extends Activity {
    /**
     * Whole numbers with grouping and no decimals, e.g. 10000 becomes "10,000" in a locale that
     * groups with commas.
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
        Design.Palette p = Design.palette(this);
        LinearLayout content = Design.fixedContent(this);
        content.addView(Design.pageTitle(this, "Step Goals", ""));

        LinearLayout list = Design.panel(this);
        list.addView(Design.label(this, "Goals"));
        list.addView(Design.text(this, Storage.goalProgressSummary(this), 18, p.text, Typeface.BOLD));
        JSONArray goals = Storage.allStepGoals(this);
        for (int i = 0; i < goals.length(); i++) {
            JSONObject goal = goals.optJSONObject(i);
            // optJSONObject gives null for an entry that is not an object, so such entries are
            // skipped instead of breaking the list.
            if (goal != null) list.addView(goalRow(goal));
        }
        content.addView(list);

        LinearLayout add = Design.panel(this);
        add.addView(Design.label(this, "Add a goal"));
        add.addView(Design.fieldLabel(this, "Label"));
        EditText label = Design.input(this, "Goal name", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        add.addView(label);
        add.addView(Design.fieldLabel(this, "Steps"));
        EditText steps = Design.input(this, "Steps (100-100,000)", InputType.TYPE_CLASS_NUMBER);
        add.addView(steps);
        Button save = Design.primaryButton(this, "Add goal");
        // Both fields are read when the button is clicked, not when the screen is built.
        save.setOnClickListener(v -> addGoal(label.getText().toString(), steps.getText().toString()));
        add.addView(save);
        content.addView(add);
        Design.setScrollableScreen(this, content, "progress");
    }

    private LinearLayout goalRow(JSONObject goal) {
        Design.Palette p = Design.palette(this);
        // The id is captured once, and both the switch and the delete handlers use it to address
        // this goal in Storage.
        String id = goal.optString("id");
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(0, Design.dp(10), 0, Design.dp(10));
        Switch enabled = new Switch(this);
        enabled.setText(goal.optString("label", "Step goal"));
        enabled.setTextColor(p.text);
        enabled.setTextSize(17);
        enabled.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // The checked state is set before the listener is attached, so building a row does not
        // write to Storage or trigger another rebuild. A goal without an "enabled" key shows as
        // on.
        enabled.setChecked(goal.optBoolean("enabled", true));
        enabled.setOnCheckedChangeListener((button, checked) -> {
            Storage.setStepGoalEnabled(this, id, checked);
            changed();
        });
        wrap.addView(enabled);
        // A goal without a "steps" value shows "0 steps".
        wrap.addView(Design.text(this, whole.format(goal.optInt("steps", 0)) + " steps", 13, p.muted, Typeface.BOLD));
        TextView delete = Design.dangerLink(this, "Delete");
        delete.setOnClickListener(v -> {
            Storage.deleteStepGoal(this, id);
            changed();
        });
        wrap.addView(delete);
        return wrap;
    }

    private void addGoal(String label, String steps) {
        int value;
        try {
            value = Integer.parseInt(steps.trim());
        } catch (NumberFormatException e) {
            // -1 sends unparsable text into the range check below. Empty text and numbers too
            // large for an int both throw NumberFormatException, so they get the same toast.
            value = -1;
        }
        // The range is inclusive: "99" is rejected and "100000" is saved.
        if (value < 100 || value > 100000) {
            Toast.makeText(this, "Enter a valid step goal.", Toast.LENGTH_SHORT).show();
            return;
        }
        Storage.addStepGoal(this, label, value);
        Toast.makeText(this, "Goal added", Toast.LENGTH_SHORT).show();
        changed();
    }

    /**
     * Used by every edit on this screen. Because it rebuilds from Storage, the new state shows up
     * straight away, including after a row's own switch or link is used.
     */
    private void changed() {
        StepWidgetProvider.updateAll(this);
        buildUi();
    }
}
