/*
 * Loads the stored display name, profile type, height and age into a form, lets the user edit
 * them, and writes them back only when every field passes validation. Height is shown as feet and
 * inches but stored as total inches. The profile type is held in selectedGender, which the three
 * chips both display and change. After a successful save, the step widgets are updated, the step
 * service is started and the screen closes.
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

public class EditInfoActivity extends Activity {
    private EditText nameInput;
    private EditText feetInput;
    private EditText inchesInput;
    private EditText ageInput;
    /**
     * Starts as the stored profile type, changes on each chip tap and is read at save. If nothing
     * is stored it may be null or empty: no chip then looks selected, and saving is refused until
     * one is tapped.
     */
    private String selectedGender;
    private TextView maleChip;
    private TextView femaleChip;
    private TextView neutralChip;

    @Override protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so it is in effect when the window is set up.
        ThemeManager.apply(this);
        super.onCreate(savedInstanceState);
        Design.applyWindow(this);
        // Read before buildUi because chip() uses it to pick each chip's initial selected look.
        selectedGender = Storage.profileGender(this);
        buildUi();
    }

    private void buildUi() {
        LinearLayout content = Design.fixedContent(this);
        content.addView(Design.pageTitle(this, "Edit Information", ""));

        LinearLayout card = Design.panel(this);
        card.addView(Design.label(this, "My info"));

        card.addView(Design.fieldLabel(this, "Display Name"));
        nameInput = Design.input(this, "Display Name", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        nameInput.setText(Storage.profileName(this));
        card.addView(nameInput);

        card.addView(Design.fieldLabel(this, "Profile Type"));
        LinearLayout chips = Design.row(this);
        chips.setGravity(Gravity.LEFT);
        maleChip = chip("Male", "male");
        femaleChip = chip("Female", "female");
        neutralChip = chip("Neutral", "neutral");
        chips.addView(maleChip, Design.chipLp());
        chips.addView(femaleChip, Design.chipLp());
        chips.addView(neutralChip, Design.chipLp());
        card.addView(chips);
        // Runs only after all three chips exist, since it restyles every chip field.
        updateGenderChips();

        // Stored as total inches, so 70 is shown as 5 feet and 10 inches. Zero or less leaves both
        // boxes empty, so the user must type a height.
        int height = Storage.profileHeightInches(this);
        card.addView(Design.fieldLabel(this, "Height"));
        LinearLayout heightRow = Design.row(this);
        feetInput = Design.input(this, "Feet", InputType.TYPE_CLASS_NUMBER);
        inchesInput = Design.input(this, "Inches", InputType.TYPE_CLASS_NUMBER);
        if (height > 0) {
            feetInput.setText(String.valueOf(height / 12));
            inchesInput.setText(String.valueOf(height % 12));
        }
        heightRow.addView(feetInput, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        View gap = new View(this);
        heightRow.addView(gap, new LinearLayout.LayoutParams(Design.dp(8), 1));
        heightRow.addView(inchesInput, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        card.addView(heightRow);

        card.addView(Design.fieldLabel(this, "Age"));
        ageInput = Design.input(this, "Age in Years", InputType.TYPE_CLASS_NUMBER);
        int age = Storage.profileAgeYears(this);
        if (age > 0) ageInput.setText(String.valueOf(age));
        card.addView(ageInput);

        TextView weightNote = Design.text(this, "Weight is updated through weigh-ins so your trend stays accurate.", 13, Design.palette(this).muted, Typeface.BOLD);
        weightNote.setPadding(0, Design.dp(8), 0, Design.dp(8));
        card.addView(weightNote);

        Button save = Design.primaryButton(this, "Save information");
        save.setOnClickListener(v -> saveInfo());
        card.addView(save);
        content.addView(card);

        Design.setScrollableScreen(this, content, "settings");
    }

    private TextView chip(String text, String value) {
        TextView chip = Design.chip(this, text, value.equals(selectedGender));
        // A tap only changes the in-memory choice and restyles the chips; nothing is stored until
        // Save is pressed.
        chip.setOnClickListener(v -> { selectedGender = value; updateGenderChips(); });
        return chip;
    }

    private void updateGenderChips() {
        Design.styleChip(this, maleChip, "male".equals(selectedGender));
        Design.styleChip(this, femaleChip, "female".equals(selectedGender));
        Design.styleChip(this, neutralChip, "neutral".equals(selectedGender));
    }

    /**
     * Checks run in a fixed order: name, profile type, height, then age. The first failure shows a
     * toast and returns, leaving stored data untouched.
     */
    private void saveInfo() {
        String name = nameInput.getText().toString().trim();
        // An empty message means the name passed; any other text is shown on the field and as a
        // toast.
        String nameError = Storage.validateDisplayName(name);
        if (!nameError.isEmpty()) {
            nameInput.setError(nameError);
            Toast.makeText(this, nameError, Toast.LENGTH_SHORT).show();
            return;
        }
        int height = parseHeight();
        if (selectedGender == null || selectedGender.trim().isEmpty()) {
            Toast.makeText(this, "Choose a profile type.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (height <= 0) {
            Toast.makeText(this, "Enter a valid height.", Toast.LENGTH_SHORT).show();
            return;
        }
        int age = parseAge();
        if (age <= 0) {
            Toast.makeText(this, "Enter a valid age.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Widgets and the step service are refreshed only after this write, so anything they read
        // from storage sees the new values.
        Storage.setProfileInfo(this, Storage.cleanDisplayName(name), selectedGender, height, age);
        StepWidgetProvider.updateAll(this);
        refreshStepService();
        Toast.makeText(this, "Information updated.", Toast.LENGTH_SHORT).show();
        finish();
    }

    private int parseHeight() {
        try {
            // Both boxes must hold whole numbers; a blank inches box throws, and the method
            // reports -1.
            int feet = Integer.parseInt(feetInput.getText().toString().trim());
            int inches = Integer.parseInt(inchesInput.getText().toString().trim());
            int total = (feet * 12) + inches;
            // Totals from 36 to 96 inches are accepted: 5 ft 10 in gives 70, while 2 ft 11 in
            // gives 35 and is rejected.
            return (total >= 36 && total <= 96) ? total : -1;
        } catch (Exception ignored) {
            return -1;
        }
    }

    private int parseAge() {
        try {
            int age = Integer.parseInt(ageInput.getText().toString().trim());
            // Ages 13 to 120 pass; "12", blanks and non-numbers all return -1.
            return (age >= 13 && age <= 120) ? age : -1;
        } catch (Exception ignored) {
            return -1;
        }
    }

    private void refreshStepService() {
        Intent service = new Intent(this, StepService.class);
        // Starts StepService as a foreground service; if it is already running, Android delivers
        // this intent to it again instead of creating a second instance.
        startForegroundService(service);
    }
}
