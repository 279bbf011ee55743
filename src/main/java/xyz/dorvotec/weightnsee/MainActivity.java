/*
 * Draws the Today dashboard from Storage: steps against a goal, four daily metrics in two rows,
 * and today's workout plan. onCreate only sends an incomplete profile to onboarding. The dashboard
 * is built in onResume, so coming back from any logging screen shows fresh totals. After drawing,
 * a Health Connect step sync runs, and if it succeeds the screen is rebuilt on the UI thread. Plan
 * rows and the Plan today button pass buildUi to DailyPlanner as the callback to run after a
 * change.
 */
package xyz.dorvotec.weightnsee;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Whole numbers with grouping, e.g. 12345 becomes "12,345"; fractions are rounded away.
     */
    private final DecimalFormat whole = new DecimalFormat("#,##0");
    /**
     * At most one decimal, left out when it is zero: 182.0 gives "182" and 182.46 gives "182.5".
     */
    private final DecimalFormat one = new DecimalFormat("#,##0.#");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeManager.apply(this);
        super.onCreate(savedInstanceState);
        Design.applyWindow(this);
        // No view is set here. The redirect finishes this activity, and onResume checks
        // isFinishing so no dashboard is built for it.
        if (!Storage.isProfileComplete(this)) {
            startActivity(new Intent(this, OnboardingActivity.class));
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skips the build when onCreate has already finished the activity for onboarding.
        if (isFinishing()) return;
        buildUi();
        // The redraw goes through runOnUiThread, so the callback can arrive on any thread. A
        // failed sync leaves the screen as it was already built.
        HealthConnectHelper.syncTodayStepsIfEnabled(this, (ok, steps, message) -> { if (ok) runOnUiThread(this::buildUi); });
    }

    private void buildUi() {
        LinearLayout content = Design.fixedContent(this);
        String name = Storage.profileName(this);
        // The date comes from Storage's Eastern zone, the same zone todayEastern uses for the
        // totals, with US English weekday and month names.
        String date = LocalDate.now(Storage.EASTERN_ZONE).format(DateTimeFormatter.ofPattern("EEEE, MMMM d", Locale.US));
        // With no profile name set, the subtitle is just the date.
        content.addView(Design.pageTitle(this, "Today", name.isEmpty() ? date : "Hi " + name + " • " + date));
        addStepsPanel(content);
        addMetrics(content);
        addPlanPanel(content);
        Design.setScrollableScreen(this, content, "home");
    }

    private void addStepsPanel(LinearLayout root) {
        Design.Palette p = Design.palette(this);
        int steps = Storage.currentSteps(this);
        int goal = Storage.primaryStepGoal(this);
        LinearLayout panel = Design.panel(this);
        panel.addView(Design.label(this, "Steps"));
        // With no goal set (0 or less), only the step count shows and no progress bar is added.
        panel.addView(Design.text(this, whole.format(steps) + (goal > 0 ? " / " + whole.format(goal) : ""), 31, p.text, Typeface.BOLD));
        panel.addView(Design.text(this, Storage.distanceLabel(this, steps) + " • " + Storage.stepSourceLabel(this), 13, p.muted, Typeface.BOLD));
        // The percentage uses long arithmetic and is capped at 100: 6,500 steps of a 10,000 goal
        // gives 65, and 12,000 gives 120, drawn as 100. The goal > 0 check avoids dividing by
        // zero.
        if (goal > 0) panel.addView(Design.progress(this, (int) Math.min(100L, steps * 100L / goal)));
        root.addView(panel);
    }

    private void addMetrics(LinearLayout root) {
        String today = Storage.todayEastern();
        double latest = Storage.latestWeight(this);
        // Falls back to the profile weight when there is no weigh-in (a latest value of 0 or
        // less). If both are 0, the card reads "No weigh-ins".
        double weight = latest > 0 ? latest : Storage.profileWeightLb(this);
        double weightGoal = Storage.weightGoalLb(this);
        // Food, protein and water totals are all keyed by the same Eastern date string.
        double calories = Storage.foodCaloriesForDate(this, today);
        int calorieTarget = Storage.calorieTarget(this);
        double protein = Storage.foodProteinForDate(this, today);
        double proteinTarget = Storage.proteinTargetG(this);
        double water = Storage.waterOzForDate(this, today);
        double waterGoal = Storage.waterGoalOz(this);

        addMetricRow(root,
                Design.metric(this, "Weight", weight > 0 ? one.format(weight) + " lb" : "No weigh-ins",
                        weightGoal > 0 ? "Goal " + one.format(weightGoal) + " lb" : "No weight goal"),
                Design.metric(this, "Water", whole.format(water) + " oz",
                        waterGoal > 0 ? "of " + whole.format(waterGoal) + " oz goal" : "No water goal"));
        addMetricRow(root,
                Design.metric(this, "Food", whole.format(calories) + " cal",
                        calorieTarget > 0 ? "of " + whole.format(calorieTarget) + " cal target" : "No calorie target"),
                Design.metric(this, "Protein", whole.format(protein) + " g",
                        proteinTarget > 0 ? "of " + whole.format(proteinTarget) + " g target" : "No protein target"));
    }

    private void addMetricRow(LinearLayout root, LinearLayout left, LinearLayout right) {
        LinearLayout row = Design.row(this);
        // Width 0 with weight 1 splits the row evenly, and the 5 dp inner margins on each side
        // make a 10 dp gap between the cards.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Design.WRAP, 1);
        lp.setMargins(0, 0, Design.dp(5), Design.dp(8));
        row.addView(left, lp);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(0, Design.WRAP, 1);
        rp.setMargins(Design.dp(5), 0, 0, Design.dp(8));
        row.addView(right, rp);
        root.addView(row);
    }

    private void addPlanPanel(LinearLayout root) {
        Design.Palette p = Design.palette(this);
        JSONArray plan = Storage.todayPlanItems(this);
        LinearLayout panel = Design.panel(this);
        panel.addView(Design.label(this, "Today's plan"));
        // The done count and the calories burned appear only when at least one plan item exists.
        String summary = plan.length() == 0 ? "No workouts planned yet."
                : Storage.todayPlanDoneCount(this) + " of " + plan.length() + " done • "
                + whole.format(Storage.exerciseCaloriesForDate(this, Storage.todayEastern())) + " cal burned";
        panel.addView(Design.text(this, summary, 13, p.muted, Typeface.BOLD));
        for (int i = 0; i < plan.length(); i++) {
            JSONObject item = plan.optJSONObject(i);
            // Entries that are not JSON objects are left out of the list.
            if (item == null) continue;
            boolean done = item.optBoolean("done", false);
            LinearLayout row = Design.row(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, Design.dp(8), 0, Design.dp(8));
            row.addView(Design.text(this, item.optString("emoji", "⭐"), 18, p.text, Typeface.BOLD));
            TextView title = Design.text(this, item.optString("name", "Workout"), 16, p.text, Typeface.BOLD);
            title.setPadding(Design.dp(10), 0, 0, 0);
            row.addView(title, new LinearLayout.LayoutParams(0, Design.WRAP, 1));
            row.addView(Design.text(this, done ? "Done ✓" : "Log", 13, done ? p.primary : p.muted, Typeface.BOLD));
            // The plan item dialog gets buildUi as its callback, so any change it reports redraws
            // the whole dashboard.
            row.setOnClickListener(v -> DailyPlanner.showPlanItemActions(this, item, this::buildUi));
            Design.pressable(row);
            panel.addView(row);
        }
        Button planToday = Design.primaryButton(this, "Plan today");
        planToday.setOnClickListener(v -> DailyPlanner.showPlanPicker(this, this::buildUi, false));
        panel.addView(planToday);
        root.addView(panel);
    }
}
