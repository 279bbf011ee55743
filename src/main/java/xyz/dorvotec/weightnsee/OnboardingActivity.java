/*
 * Runs a four-page setup flow: a welcome page, profile details, goals, and a permissions page.
 * render() rebuilds the whole screen from the page counter each time it changes. Typed text is
 * copied into String fields before every page change, so values survive each rebuild and refill
 * the new inputs. finishSetup re-validates both form pages, writes the results through Storage,
 * starts scheduling and step tracking, and hands off to MainActivity. The permissions page asks
 * for runtime permissions, then Health Connect, and continues the flow from
 * onRequestPermissionsResult.
 */
package xyz.dorvotec.weightnsee;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the wizard state in plain fields. Nothing here reads savedInstanceState, so the page index
 * and entered values live only as long as this instance.
 */
public class OnboardingActivity extends Activity {
    /**
     * Pages are numbered 0 to 3. render() sends any page other than 0, 1 or 2 to the permissions
     * page, so 3 is the last valid value.
     */
    private static final int PAGE_COUNT = 4;
    /**
     * Request code for the batch of runtime permissions, so onRequestPermissionsResult can tell it
     * apart from HealthConnectHelper.REQ_HEALTH_STEPS.
     */
    private static final int REQ_SETUP_PERMISSIONS = 808;

    /**
     * Current page index. It changes only through the Back handlers, advance(), and finishSetup's
     * jump back to a page that failed validation.
     */
    private int page = 0;

    /**
     * These views are replaced on every build of their page and are null until that page has been
     * built once. Views from pages not on screen still hold their last text, so
     * collectCurrentFields can read them again without losing anything.
     */
    private EditText nameInput;
    private EditText feetInput;
    private EditText inchesInput;
    private EditText ageInput;
    private EditText startWeightInput;
    private TextView maleChip;
    private TextView femaleChip;
    private TextView neutralChip;

    private EditText stepGoalInput;
    private EditText weightGoalInput;
    private EditText waterGoalInput;
    private EditText calorieTargetInput;
    private EditText proteinTargetInput;

    /**
     * Trimmed copies of the inputs, used to refill fields after a rebuild and for validation. An
     * empty string means nothing was entered; empty optional goals are saved as 0.
     */
    private String displayName = "";
    private String gender = "";
    private String feet = "";
    private String inches = "";
    private String age = "";
    private String startWeight = "";
    private String weightGoal = "";
    private String stepGoal = "";
    private String waterGoal = "";
    private String calorieTarget = "";
    private String proteinTarget = "";
    /**
     * Set from permission results. When true and something is still missing, the permissions page
     * shows an extra note.
     */
    private boolean permissionDeniedOnce = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so whatever it applies is in place before the activity
        // initializes.
        ThemeManager.apply(this);
        super.onCreate(savedInstanceState);
        // Resize mode shrinks the window when the keyboard opens, so the ScrollView can still
        // reach the lower input fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        Design.applyWindow(this);
        render();
    }

    /**
     * Rebuilds the entire view tree from scratch. Inputs are created anew by the page builders,
     * which is why their text comes from the String fields rather than from old views.
     */
    private void render() {
        Design.Palette p = Design.palette(this);
        LinearLayout root = Design.root(this);
        Design.applyRootInsets(root, 18, 12, 18, 14);

        LinearLayout content = Design.fixedContent(this);
        // Only the permissions page is centered vertically, because it is not inside a scroll view
        // and fills the remaining height directly.
        content.setGravity(page == 3 ? Gravity.CENTER : Gravity.CENTER_HORIZONTAL);
        content.setClipToPadding(false);
        content.setClipChildren(false);

        if (page == 0) buildStart(content, p);
        else if (page == 1) buildYourInfo(content, p);
        else if (page == 2) buildGoals(content, p);
        else buildEnableTracking(content, p);

        // The permissions page has its own Allow, Skip and Back controls, so it gets no scroll
        // wrapper and no dots or Next bar. A height of 0 with weight 1 lets the content take all
        // space left in root.
        if (page == 3) {
            root.addView(content, new LinearLayout.LayoutParams(Design.MATCH, 0, 1));
        } else {
            ScrollView scroll = onboardingScroll(content);
            root.addView(scroll, new LinearLayout.LayoutParams(Design.MATCH, 0, 1));
            // The dots and buttons are added after the scroll view with wrap height, so they stay
            // pinned below it while the form scrolls.
            root.addView(bottomControls(p), new LinearLayout.LayoutParams(Design.MATCH, Design.WRAP));
        }
        setContentView(root);
        Design.animateIn(content);
    }


    /**
     * fillViewport stretches short content to the full scroll height, so the content's gravity
     * still applies when it does not need to scroll.
     */
    private ScrollView onboardingScroll(LinearLayout content) {
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The 6dp bottom padding, together with clipToPadding off, keeps the last card's shadow or
        // edge from being cut off at the scroll bottom.
        content.setPadding(0, 0, 0, Design.dp(6));
        scroll.addView(content, new FrameLayout.LayoutParams(Design.MATCH, Design.WRAP));
        return scroll;
    }
    /**
     * Welcome page. It is static, with no inputs, so advance() lets it through without validation.
     */
    private void buildStart(LinearLayout content, Design.Palette p) {
        addLogo(content, 92);
        TextView title = Design.text(this, "Weight & See", 30, p.text, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        content.addView(title, new LinearLayout.LayoutParams(Design.MATCH, Design.WRAP));

        TextView subtitle = Design.text(this, "A simple daily tracker for weight, steps, food, workouts, water, and progress photos.", 15, p.muted, Typeface.BOLD);
        subtitle.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(Design.MATCH, Design.WRAP);
        sp.setMargins(0, Design.dp(2), 0, Design.dp(10));
        content.addView(subtitle, sp);

        LinearLayout panel = Design.panel(this);
        panel.addView(Design.label(this, "Daily loop"));
        panel.addView(loopRow("1", "Log today", "Use + for weight, food, water, runs, and photos. Use Workouts for workout tiles.", p));
        panel.addView(loopRow("2", "Track goals", "Steps and weight goals stay visible without digging around.", p));
        panel.addView(loopRow("3", "Review progress", "Charts and photos show what is changing over time.", p));

        TextView setup = Design.text(this, "Setup takes less than a minute. Your info stays on this device.", 12, p.muted, Typeface.BOLD);
        setup.setGravity(Gravity.CENTER);
        setup.setPadding(Design.dp(4), Design.dp(8), Design.dp(4), 0);
        panel.addView(setup);
        content.addView(panel);
    }

    /**
     * Each input is filled from its saved String, so returning to this page with Back shows what
     * was typed before.
     */
    private void buildYourInfo(LinearLayout content, Design.Palette p) {
        addMiniBrand(content, p, "Your Information");

        LinearLayout card = Design.card(this);
        card.addView(Design.label(this, "Required setup"));
        card.addView(Design.fieldLabel(this, "Display Name (required)"));
        nameInput = input("Display Name", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        nameInput.setText(displayName);
        card.addView(nameInput);
        TextView nameNote = Design.text(this, "Used for greetings, reminders, and future progress features.", 12, p.muted, Typeface.BOLD);
        nameNote.setPadding(Design.dp(4), 0, 0, Design.dp(4));
        card.addView(nameNote);
        card.addView(Design.fieldLabel(this, "Height (required)"));

        LinearLayout heightRow = Design.row(this);
        feetInput = input("Feet", InputType.TYPE_CLASS_NUMBER);
        inchesInput = input("Inches", InputType.TYPE_CLASS_NUMBER);
        feetInput.setText(feet);
        inchesInput.setText(inches);
        heightRow.addView(feetInput, new LinearLayout.LayoutParams(0, Design.WRAP, 1));
        View gap = new View(this);
        // A fixed 10dp spacer between two weight-1 inputs, so feet and inches split the remaining
        // width equally.
        heightRow.addView(gap, new LinearLayout.LayoutParams(Design.dp(10), 1));
        heightRow.addView(inchesInput, new LinearLayout.LayoutParams(0, Design.WRAP, 1));
        card.addView(heightRow);

        card.addView(Design.fieldLabel(this, "Age (required)"));
        ageInput = input("Age in Years", InputType.TYPE_CLASS_NUMBER);
        ageInput.setText(age);
        card.addView(ageInput);

        card.addView(Design.fieldLabel(this, "Current Weight (required)"));
        startWeightInput = input("Current Weight in lb", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        startWeightInput.setText(startWeight);
        card.addView(startWeightInput);

        card.addView(Design.fieldLabel(this, "Profile Type (required)"));
        LinearLayout chips = Design.row(this);
        maleChip = chip("Male", "male");
        femaleChip = chip("Female", "female");
        neutralChip = chip("Neutral", "neutral");
        chips.addView(maleChip, chipLp());
        chips.addView(femaleChip, chipLp());
        chips.addView(neutralChip, chipLp());
        card.addView(chips);
        // Restyles all three chips to match the stored gender, so a choice made earlier stays
        // highlighted after a rebuild.
        updateGenderChips();

        TextView localNote = Design.text(this, "Stored locally on this device and used only for estimates, goals, and progress calculations.", 12, p.muted, Typeface.BOLD);
        localNote.setPadding(Design.dp(4), Design.dp(8), Design.dp(4), 0);
        card.addView(localNote);
        content.addView(card);
    }

    /**
     * The two required goals are always validated. The three optional ones are validated only when
     * not blank (see goalsLookValid).
     */
    private void buildGoals(LinearLayout content, Design.Palette p) {
        addMiniBrand(content, p, "Goals");

        LinearLayout card = Design.card(this);
        card.addView(Design.label(this, "Required goals"));
        card.addView(Design.fieldLabel(this, "Goal Weight (required)"));
        weightGoalInput = input("Goal Weight in lb", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        weightGoalInput.setText(weightGoal);
        card.addView(weightGoalInput);

        card.addView(Design.fieldLabel(this, "Daily Step Goal (required)"));
        stepGoalInput = input("Steps per Day", InputType.TYPE_CLASS_NUMBER);
        stepGoalInput.setText(stepGoal);
        card.addView(stepGoalInput);

        TextView optionalHeader = Design.label(this, "Optional goals");
        optionalHeader.setPadding(0, Design.dp(10), 0, 0);
        card.addView(optionalHeader);
        TextView optionalNote = Design.text(this, "Leave these blank if you are not sure yet. You can set them later.", 12, p.muted, Typeface.BOLD);
        optionalNote.setPadding(Design.dp(4), Design.dp(2), Design.dp(4), Design.dp(4));
        card.addView(optionalNote);

        card.addView(Design.fieldLabel(this, "Water Goal"));
        waterGoalInput = input("Optional Ounces per Day", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        waterGoalInput.setText(waterGoal);
        card.addView(waterGoalInput);

        card.addView(Design.fieldLabel(this, "Calorie Target"));
        calorieTargetInput = input("Optional Calories per Day", InputType.TYPE_CLASS_NUMBER);
        calorieTargetInput.setText(calorieTarget);
        card.addView(calorieTargetInput);

        card.addView(Design.fieldLabel(this, "Protein Target"));
        proteinTargetInput = input("Optional Grams per Day", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        proteinTargetInput.setText(proteinTarget);
        card.addView(proteinTargetInput);
        content.addView(card);
    }

    /**
     * Row texts and button labels are computed when the page is built. After a permission result,
     * render() rebuilds the page so they reflect the new grants.
     */
    private void buildEnableTracking(LinearLayout content, Design.Palette p) {
        addLogo(content, 82);
        boolean ready = allSetupPermissionsAllowed();
        TextView title = Design.text(this, ready ? "Permissions Ready" : "Allow Permissions", 30, p.text, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        content.addView(title, new LinearLayout.LayoutParams(Design.MATCH, Design.WRAP));

        TextView note = Design.text(this, "Enable Weight & See permissions now so steps, update notices, run tracking, and connected health work without extra setup later.", 15, p.muted, Typeface.BOLD);
        note.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(Design.MATCH, Design.WRAP);
        np.setMargins(0, Design.dp(4), 0, Design.dp(14));
        content.addView(note, np);

        LinearLayout card = Design.card(this);
        card.addView(Design.label(this, "Recommended permissions"));
        card.addView(permissionRow("Step tracking", stepsAllowed() ? "Allowed" : "Needed for Today, step goals, and the widget.", stepsAllowed(), p));
        card.addView(permissionRow("Notifications", notificationsAllowed() ? "Allowed" : "Needed for update posts, reminders, and goal alerts.", notificationsAllowed(), p));
        card.addView(permissionRow("Run GPS", locationAllowed() ? "Allowed" : "Needed for Run Stopwatch distance and pace.", locationAllowed(), p));
        // Counts as satisfied when Health Connect is unavailable, so devices without it can still
        // reach the "Permissions Ready" state.
        card.addView(permissionRow("Connected Health", healthPermissionStatus(), healthConnectAllowedOrUnavailable(), p));
        content.addView(card);

        Button allow = Design.primaryButton(this, ready ? "Go to Today" : "Allow Permissions & Finish");
        // Checks again at click time. If everything is granted it finishes; otherwise it starts
        // the request chain, which may end in finishSetup.
        allow.setOnClickListener(v -> { if (allSetupPermissionsAllowed()) finishSetup(); else requestSetupPermissions(); });
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(Design.MATCH, Design.WRAP);
        bp.setMargins(Design.dp(4), Design.dp(12), Design.dp(4), 0);
        content.addView(allow, bp);

        TextView skip = Design.text(this, "Finish Without All Permissions", 14, p.muted, Typeface.BOLD);
        skip.setGravity(Gravity.CENTER);
        skip.setPadding(0, Design.dp(14), 0, Design.dp(4));
        // Skips the permission requests only. finishSetup still validates pages 1 and 2 and can
        // send the user back to one of them.
        skip.setOnClickListener(v -> finishSetup());
        Design.pressable(skip);
        content.addView(skip, new LinearLayout.LayoutParams(Design.MATCH, Design.WRAP));

        if (permissionDeniedOnce && !allSetupPermissionsAllowed()) {
            TextView denied = Design.text(this, "Some permissions were not enabled. You can allow them later from Settings or when using that feature.", 12, p.muted, Typeface.BOLD);
            denied.setGravity(Gravity.CENTER);
            denied.setPadding(Design.dp(8), Design.dp(8), Design.dp(8), 0);
            content.addView(denied, new LinearLayout.LayoutParams(Design.MATCH, Design.WRAP));
        }

        TextView back = Design.text(this, "Back", 14, p.muted, Typeface.BOLD);
        back.setGravity(Gravity.CENTER);
        back.setPadding(0, Design.dp(20), 0, 0);
        // Saves the fields before leaving. Math.max keeps the index from dropping below 0.
        back.setOnClickListener(v -> { collectCurrentFields(); page = Math.max(0, page - 1); render(); });
        Design.pressable(back);
        content.addView(back, new LinearLayout.LayoutParams(Design.MATCH, Design.WRAP));
    }

    /**
     * Granted rows get a check mark and the primary color; missing ones get a bullet and normal
     * text color.
     */
    private TextView permissionRow(String title, String body, boolean allowed, Design.Palette p) {
        TextView row = Design.text(this, (allowed ? "✓ " : "• ") + title + " — " + body, 14, allowed ? p.primary : p.text, Typeface.BOLD);
        row.setPadding(0, Design.dp(7), 0, Design.dp(7));
        return row;
    }

    private TextView loopRow(String number, String title, String body, Design.Palette p) {
        TextView row = Design.text(this, number + ". " + title + " — " + body, 15, p.text, Typeface.BOLD);
        row.setPadding(0, Design.dp(7), 0, Design.dp(7));
        return row;
    }

    /**
     * Used for pages 0 to 2 only. Back appears from page 1 on with weight 0.42 against Next's 1,
     * so Back takes about 0.42/1.42, roughly 30% of the row.
     */
    private LinearLayout bottomControls(Design.Palette p) {
        LinearLayout controls = new LinearLayout(this);
        controls.setOrientation(LinearLayout.VERTICAL);
        controls.setGravity(Gravity.CENTER);
        controls.setPadding(0, Design.dp(3), 0, Design.dp(2));

        TextView dots = Design.text(this, dots(), 16, p.muted, Typeface.BOLD);
        dots.setGravity(Gravity.CENTER);
        controls.addView(dots, new LinearLayout.LayoutParams(Design.MATCH, Design.WRAP));

        LinearLayout row = Design.row(this);
        row.setGravity(Gravity.CENTER_VERTICAL);

        if (page > 0) {
            Button back = Design.secondaryButton(this, "Back");
            // Saves the fields before the rebuild so nothing typed on this page is lost when
            // returning to it.
            back.setOnClickListener(v -> { collectCurrentFields(); page--; render(); });
            LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(0, Design.WRAP, 0.42f);
            blp.setMargins(0, 0, Design.dp(8), 0);
            row.addView(back, blp);
        }

        Button next = Design.primaryButton(this, nextLabel());
        next.setOnClickListener(v -> advance());
        row.addView(next, new LinearLayout.LayoutParams(0, Design.WRAP, 1));
        controls.addView(row, new LinearLayout.LayoutParams(Design.MATCH, Design.WRAP));
        return controls;
    }

    /**
     * Only pages 0 to 2 show this button, so the last page never needs a "Finish" label here.
     */
    private String nextLabel() {
        if (page == 0) return "Start";
        return "Continue";
    }

    /**
     * Draws one filled dot for the current page and hollow dots for the rest. For page 1 this
     * yields "○ ● ○ ○", with no trailing space after the last dot.
     */
    private String dots() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < PAGE_COUNT; i++) sb.append(i == page ? "●" : "○").append(i == PAGE_COUNT - 1 ? "" : " ");
        return sb.toString();
    }

    /**
     * Fields are collected first so validation sees the text just typed. A failed check stays on
     * the page, because the validators have already shown their message.
     */
    private void advance() {
        collectCurrentFields();
        if (!pageLooksValid()) return;
        if (page < PAGE_COUNT - 1) {
            page++;
            render();
        } else {
            finishSetup();
        }
    }

    /**
     * Pages 0 and 3 have nothing to check.
     */
    private boolean pageLooksValid() {
        if (page == 1) return infoLooksValid();
        if (page == 2) return goalsLookValid();
        return true;
    }

    /**
     * Reads every input that has been built, not just the current page's. Runs of whitespace in
     * the name collapse to one space, so "  Ann   Lee " becomes "Ann Lee".
     */
    private void collectCurrentFields() {
        if (nameInput != null) displayName = nameInput.getText().toString().trim().replaceAll("\\s+", " ");
        if (feetInput != null) feet = feetInput.getText().toString().trim();
        if (inchesInput != null) inches = inchesInput.getText().toString().trim();
        if (ageInput != null) age = ageInput.getText().toString().trim();
        if (startWeightInput != null) startWeight = startWeightInput.getText().toString().trim();
        if (weightGoalInput != null) weightGoal = weightGoalInput.getText().toString().trim();
        if (stepGoalInput != null) stepGoal = stepGoalInput.getText().toString().trim();
        if (waterGoalInput != null) waterGoal = waterGoalInput.getText().toString().trim();
        if (calorieTargetInput != null) calorieTarget = calorieTargetInput.getText().toString().trim();
        if (proteinTargetInput != null) proteinTarget = proteinTargetInput.getText().toString().trim();
    }

    /**
     * Checks run in a fixed order: name, profile type, height, age, weight. A non-empty string
     * from validateDisplayName is treated as the error text.
     */
    private boolean infoLooksValid() {
        String nameError = Storage.validateDisplayName(displayName);
        if (!nameError.isEmpty()) {
            if (nameInput != null) nameInput.setError(nameError);
            Toast.makeText(this, nameError, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (gender.isEmpty()) { Toast.makeText(this, "Choose a profile type.", Toast.LENGTH_SHORT).show(); return false; }
        // The && chain stops at the first numeric failure, so only that field's toast appears.
        return parseHeight(true) > 0 && parseAge(true) > 0 && parseStartingWeight(true) > 0;
    }

    /**
     * Each parser returns -1 on failure, so a result of 0 or less means invalid. Optional goals
     * are checked only when something was entered.
     */
    private boolean goalsLookValid() {
        if (parseRequiredWeightGoal(true) <= 0) return false;
        if (parseStepGoal(true) <= 0) return false;
        if (!waterGoal.isEmpty() && parseRange(waterGoal, 8, 300, "Enter a valid water goal.", true) <= 0) return false;
        if (!calorieTarget.isEmpty() && parseRange(calorieTarget, 500, 10000, "Enter a valid calorie target.", true) <= 0) return false;
        return proteinTarget.isEmpty() || !(parseRange(proteinTarget, 1, 1000, "Enter a valid protein target.", true) <= 0);
    }

    /**
     * Validates both form pages again because the Skip and Allow paths reach here without going
     * through advance(). On failure it jumps to the failing page, which has already shown its
     * toast.
     */
    private void finishSetup() {
        collectCurrentFields();
        if (!infoLooksValid()) { page = 1; render(); return; }
        if (!goalsLookValid()) { page = 2; render(); return; }

        // Parsed silently because validation just passed, so each call returns the in-range value.
        double weight = parseStartingWeight(false);
        double requiredGoal = parseRequiredWeightGoal(false);
        int steps = parseStepGoal(false);
        // Blank optional goals become 0. The empty error string also suppresses any toast.
        double optionalWater = waterGoal.isEmpty() ? 0 : parseRange(waterGoal, 8, 300, "", false);
        // The cast drops any fraction, so "2000.7" is stored as 2000 calories.
        int optionalCalories = calorieTarget.isEmpty() ? 0 : (int) parseRange(calorieTarget, 500, 10000, "", false);
        double optionalProtein = proteinTarget.isEmpty() ? 0 : parseRange(proteinTarget, 1, 1000, "", false);

        Storage.setProfileInfo(this, Storage.cleanDisplayName(displayName), gender, parseHeight(false), parseAge(false));
        Storage.saveWeightToday(this, weight);
        Storage.setWeightGoalLb(this, requiredGoal);
        Storage.addStepGoal(this, "Daily Goal", steps);
        Storage.setWaterGoalOz(this, optionalWater);
        Storage.setCalorieTarget(this, optionalCalories);
        Storage.setProteinTargetG(this, optionalProtein);

        // Finishing the activity after starting MainActivity keeps Back from returning to setup.
        AppScheduler.scheduleAll(this);
        StepWidgetProvider.updateAll(this);
        startStepServiceIfAllowed();
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private EditText input(String hint, int type) { return Design.input(this, hint, type); }
    /**
     * The chip starts out selected if its value matches the current gender. A tap sets gender and
     * restyles all three chips, so exactly one stays highlighted.
     */
    private TextView chip(String text, String value) {
        TextView chip = Design.chip(this, text, value.equals(gender));
        chip.setOnClickListener(v -> { gender = value; updateGenderChips(); Design.pulse(chip); });
        return chip;
    }
    /**
     * Equal weights give each of the three chips a third of the row.
     */
    private LinearLayout.LayoutParams chipLp(){ LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Design.WRAP, 1); lp.setMargins(Design.dp(3),Design.dp(5),Design.dp(3),Design.dp(5)); return lp; }
    private void updateGenderChips() { updateChip(maleChip, "male"); updateChip(femaleChip, "female"); updateChip(neutralChip, "neutral"); }
    private void updateChip(TextView chip, String value) { Design.styleChip(this, chip, value.equals(gender)); }

    /**
     * Combines feet and inches into total inches, for example 5 and 10 give 70. Only the total is
     * limited to 36–96, so an inch value above 11 still passes if the total is in range. A blank
     * inches field fails parseInt, so 6 feet needs "0" inches.
     */
    private int parseHeight(boolean showError) {
        try {
            int ft = Integer.parseInt(feet), in = Integer.parseInt(inches);
            int total = ft*12+in;
            if(total<36||total>96) throw new NumberFormatException();
            return total;
        } catch(NumberFormatException ex){ if(showError) Toast.makeText(this,"Enter a valid height.",Toast.LENGTH_SHORT).show(); return -1; }
    }
    /**
     * Accepts whole years from 13 to 120. Blank or out-of-range input returns -1.
     */
    private int parseAge(boolean showError){
        try{ int parsed=Integer.parseInt(age); if(parsed<13||parsed>120) throw new NumberFormatException(); return parsed; }
        catch(NumberFormatException ex){ if(showError) Toast.makeText(this,"Enter a valid age.",Toast.LENGTH_SHORT).show(); return -1; }
    }
    /**
     * Current weight and goal weight share the 50–800 range.
     */
    private double parseStartingWeight(boolean showError){ return parseRange(startWeight,50,800,"Enter a valid current weight.",showError); }
    private double parseRequiredWeightGoal(boolean showError){ return parseRange(weightGoal,50,800,"Enter a valid weight goal.",showError); }
    /**
     * Range 100–100000. A fractional entry is truncated, so "8000.9" becomes 8000. Any success is
     * at least 100, so the -1 sentinel never collides with a real value.
     */
    private int parseStepGoal(boolean showError){ double parsed=parseRange(stepGoal,100,100000,"Enter a valid step goal.",showError); return parsed>0?(int)parsed:-1; }

    /**
     * Returns -1 for blank, unparsable or out-of-range input. Every caller uses a positive
     * minimum, so -1 can never be a valid result. A null or empty error message turns the toast
     * off; for example, "300.5" against max 300 returns -1.
     */
    private double parseRange(String value,double min,double max,String error,boolean showError){
        if(value==null||value.trim().isEmpty()){ if(showError&&error!=null&&!error.isEmpty()) Toast.makeText(this,error,Toast.LENGTH_SHORT).show(); return -1; }
        try{ double parsed=Double.parseDouble(value.trim()); if(parsed<min||parsed>max) throw new NumberFormatException(); return parsed; }
        catch(NumberFormatException ex){ if(showError&&error!=null&&!error.isEmpty()) Toast.makeText(this,error,Toast.LENGTH_SHORT).show(); return -1; }
    }

    private boolean stepsAllowed(){ return checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED; }
    /**
     * Before API 33 notifications need no runtime grant, so they count as allowed.
     */
    private boolean notificationsAllowed(){ return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED; }
    /**
     * Either fine or coarse location is enough to mark Run GPS as allowed.
     */
    private boolean locationAllowed(){ return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED; }
    private boolean healthConnectAllowedOrUnavailable(){ return !HealthConnectHelper.isAvailable(this) || HealthConnectHelper.hasStepPermission(this); }
    private String healthPermissionStatus(){ if(!HealthConnectHelper.isAvailable(this)) return "Unavailable on this device. Phone steps remain active."; if(HealthConnectHelper.hasStepPermission(this)) return "Allowed"; return "Optional watch/fitness-app step access."; }
    /**
     * All four must hold, with Health Connect satisfied when it is unavailable.
     */
    private boolean allSetupPermissionsAllowed(){ return stepsAllowed() && notificationsAllowed() && locationAllowed() && healthConnectAllowedOrUnavailable(); }

    /**
     * Asks only for what is missing, and always requests both location levels together. If nothing
     * is missing, it moves straight on to Health Connect.
     */
    private void requestSetupPermissions(){
        List<String> permissions = new ArrayList<>();
        if(!stepsAllowed()) permissions.add(Manifest.permission.ACTIVITY_RECOGNITION);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU && !notificationsAllowed()) permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        if(!locationAllowed()){ permissions.add(Manifest.permission.ACCESS_FINE_LOCATION); permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION); }
        if(!permissions.isEmpty()) requestPermissions(permissions.toArray(new String[0]), REQ_SETUP_PERMISSIONS);
        else requestHealthConnectOrFinish();
    }

    /**
     * Requests Health Connect step access only when it is available and not yet granted. Otherwise
     * it enables Health Connect steps if already granted, starts the step service if allowed, and
     * finishes setup.
     */
    private void requestHealthConnectOrFinish(){
        if(HealthConnectHelper.isAvailable(this) && !HealthConnectHelper.hasStepPermission(this)) HealthConnectHelper.requestStepPermission(this);
        else { if(HealthConnectHelper.hasStepPermission(this)){ Storage.setHealthConnectStepsEnabled(this,true); HealthConnectHelper.syncTodaySteps(this,null); } startStepServiceIfAllowed(); finishSetup(); }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults){
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        if(requestCode==REQ_SETUP_PERMISSIONS){
            boolean denied=false;
            for(int result:grantResults) if(result!=PackageManager.PERMISSION_GRANTED){denied=true;break;}
            permissionDeniedOnce=denied;
            if(denied){ Toast.makeText(this,"Some permissions were not enabled.",Toast.LENGTH_SHORT).show(); startStepServiceIfAllowed(); render(); }
            else { startStepServiceIfAllowed(); requestHealthConnectOrFinish(); }
        } else if(requestCode==HealthConnectHelper.REQ_HEALTH_STEPS){
            // Result of the Health Connect step permission request
            boolean granted=grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED;
            // The flag is stored whether or not access was granted, so it always matches this
            // latest answer.
            Storage.setHealthConnectStepsEnabled(this,granted);
            if(granted){ HealthConnectHelper.syncTodaySteps(this,null); startStepServiceIfAllowed(); finishSetup(); }
            else { permissionDeniedOnce=true; Storage.setHealthConnectStatus(this,"Health Connect step permission not granted"); Toast.makeText(this,"Connected Health was not enabled.",Toast.LENGTH_SHORT).show(); render(); }
        }
    }

    /**
     * Returns early when Health Connect steps are enabled or activity recognition is missing. The
     * phone step service therefore runs only when it is both permitted and the chosen step source.
     */
    private void startStepServiceIfAllowed(){ if(Storage.healthConnectStepsEnabled(this)) return; if(!stepsAllowed()) return; Intent service=new Intent(this,StepService.class); startForegroundService(service); }
    /**
     * Adds the logo as a square of dpSize on each side, centered, with small top and bottom
     * margins.
     */
    private void addLogo(LinearLayout content,int dpSize){ ImageView logo=new ImageView(this); logo.setImageResource(R.drawable.weight_and_see_logo); logo.setAdjustViewBounds(true); logo.setScaleType(ImageView.ScaleType.FIT_CENTER); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(Design.dp(dpSize),Design.dp(dpSize)); lp.gravity=Gravity.CENTER_HORIZONTAL; lp.setMargins(0,Design.dp(2),0,Design.dp(6)); content.addView(logo,lp); }
    /**
     * Adds a compact header row: a 42dp logo followed by the title, which takes the remaining
     * width.
     */
    private void addMiniBrand(LinearLayout content, Design.Palette p, String title){ LinearLayout brand=Design.row(this); brand.setGravity(Gravity.CENTER_VERTICAL); ImageView logo=new ImageView(this); logo.setImageResource(R.drawable.weight_and_see_logo); logo.setScaleType(ImageView.ScaleType.FIT_CENTER); brand.addView(logo,new LinearLayout.LayoutParams(Design.dp(42),Design.dp(42))); TextView t=Design.text(this,title,27,p.text,Typeface.BOLD); t.setPadding(Design.dp(10),0,0,0); brand.addView(t,new LinearLayout.LayoutParams(0,Design.WRAP,1)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(Design.MATCH,Design.WRAP); lp.setMargins(0,Design.dp(2),0,Design.dp(8)); content.addView(brand,lp); }
}
