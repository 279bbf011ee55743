/*
 * Renders the home-screen step widget. Each refresh reads profile completeness, steps, step goal
 * and widget style from Storage once, then builds one RemoteViews per widget instance, sized from
 * that instance's reported minimum width and height. Theme colors and text sizes are applied
 * first. One of four layouts (setup, compact, progress, balanced) then fills the texts,
 * visibilities and a drawn bar bitmap. Finally a tap PendingIntent for the configured activity is
 * attached and the views are pushed to the manager. The framework callbacks and the public
 * updateAll entry all funnel into updateWidgets.
 */
package xyz.dorvotec.weightnsee;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.text.DecimalFormat;
import java.util.Locale;

public class StepWidgetProvider extends AppWidgetProvider {

    /**
     * WHOLE groups thousands with no decimals; ONE shows at most one decimal and drops a trailing
     * zero, so 182.0 prints "182" and 1234.5 prints "1,234.5".
     */
    private static final DecimalFormat WHOLE = new DecimalFormat("#,##0");
    private static final DecimalFormat ONE = new DecimalFormat("#,##0.#");

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        updateWidgets(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onEnabled(Context context) {
        // onEnabled receives no ids, so it looks up every placed instance through updateAll.
        updateAll(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // A resize re-renders only this instance, so its new min width and height pick the
        // text-size and visibility thresholds.
        updateWidgets(context, appWidgetManager, new int[] {appWidgetId});
    }

    /**
     * Entry point for refreshing every instance of this provider without a framework callback; the
     * ids come from the manager for this component.
     */
    public static void updateAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ComponentName component = new ComponentName(context, StepWidgetProvider.class);
        int[] ids = manager.getAppWidgetIds(component);
        updateWidgets(context, manager, ids);
    }

    private static void updateWidgets(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        // Returning early on no ids skips all Storage reads when nothing would be drawn.
        if (appWidgetIds == null || appWidgetIds.length == 0) {
            return;
        }

        // These values are read once and shared by every instance in the batch; before the profile
        // is complete, steps and goal are forced to 0.
        boolean setupDone = Storage.isProfileComplete(context);
        int steps = setupDone ? Storage.currentSteps(context) : 0;
        int goal = setupDone ? Storage.primaryStepGoal(context) : 0;
        String style = Storage.widgetStyle(context);

        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_step_counter);
            Bundle options = manager.getAppWidgetOptions(appWidgetId);
            // Options report sizes in dp; a missing bundle or a non-positive value falls back to
            // 110 by 80 dp through optionDp.
            int minWidth = optionDp(options, AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 110);
            int minHeight = optionDp(options, AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 80);

            // Colors and text sizes are set for every state, including setup, so the layout
            // branches only handle text, visibility and the bar.
            applyTheme(context, views);
            applyResponsiveText(views, minWidth, minHeight, setupDone ? steps : 0, style);

            // Any style other than "compact" or "progress", including null, renders the balanced
            // layout.
            if (!setupDone) {
                applySetupState(context, views, minWidth);
            } else if ("compact".equals(style)) {
                applyCompactState(context, views, minWidth, steps, goal);
            } else if ("progress".equals(style)) {
                applyProgressState(context, views, minWidth, minHeight, steps, goal);
            } else {
                applyBalancedState(context, views, minWidth, minHeight, steps, goal);
            }

            // Offsetting the request code by the widget id gives each instance its own
            // PendingIntent.
            views.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getActivity(
                    context,
                    appWidgetId + 4100,
                    tapIntent(context),
                    pendingFlags()
            ));
            manager.updateAppWidget(appWidgetId, views);
        }
    }

    /**
     * The setup state hides the goal text, bar and detail row and blanks their texts, so the
     * widget shows only a prompt.
     */
    private static void applySetupState(Context context, RemoteViews views, int minWidth) {
        views.setTextViewText(R.id.widget_brand, "WEIGHT & SEE");
        views.setTextViewText(R.id.widget_steps, "Start");
        views.setTextViewText(R.id.widget_goal_text, "");
        views.setTextViewText(R.id.widget_subtitle, "Set up your profile");
        views.setTextViewText(R.id.widget_distance, "");
        views.setTextViewText(R.id.widget_burn, "");
        views.setViewVisibility(R.id.widget_goal_text, View.GONE);
        views.setViewVisibility(R.id.widget_goal_bar, View.GONE);
        views.setViewVisibility(R.id.widget_detail_row, View.GONE);
    }

    /**
     * Compact never shows the detail row; without a goal, the subtitle falls back to the step
     * source label and the bar is hidden.
     */
    private static void applyCompactState(Context context, RemoteViews views, int minWidth, int steps, int goal) {
        views.setTextViewText(R.id.widget_brand, "STEPS");
        views.setTextViewText(R.id.widget_steps, WHOLE.format(steps));
        views.setTextViewText(R.id.widget_goal_text, goal > 0 ? goalMultiplierText(steps, goal) : "");
        views.setTextViewText(R.id.widget_subtitle, goal > 0 ? nextLoopText(steps, goal) : Storage.stepSourceLabel(context));
        views.setTextViewText(R.id.widget_distance, "");
        views.setTextViewText(R.id.widget_burn, "");
        // The multiplier text also needs at least 95 dp of width.
        views.setViewVisibility(R.id.widget_goal_text, goal > 0 && minWidth >= 95 ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.widget_goal_bar, goal > 0 ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.widget_detail_row, View.GONE);
        if (goal > 0) {
            views.setImageViewBitmap(R.id.widget_goal_bar, goalBitmap(barWidth(context, minWidth), dp(context, 10), steps, goal, ThemeManager.selectedTheme(context)));
        }
    }

    /**
     * Balanced shares compact's headline, goal text and lap bar, and adds the detail row with
     * non-progress items.
     */
    private static void applyBalancedState(Context context, RemoteViews views, int minWidth, int minHeight, int steps, int goal) {
        views.setTextViewText(R.id.widget_brand, "TODAY");
        views.setTextViewText(R.id.widget_steps, WHOLE.format(steps));
        views.setTextViewText(R.id.widget_goal_text, goal > 0 ? goalMultiplierText(steps, goal) : "");
        views.setTextViewText(R.id.widget_subtitle, goal > 0 ? nextLoopText(steps, goal) : Storage.stepSourceLabel(context));
        views.setViewVisibility(R.id.widget_goal_text, goal > 0 && minWidth >= 95 ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.widget_goal_bar, goal > 0 ? View.VISIBLE : View.GONE);
        if (goal > 0) {
            views.setImageViewBitmap(R.id.widget_goal_bar, goalBitmap(barWidth(context, minWidth), dp(context, 10), steps, goal, ThemeManager.selectedTheme(context)));
        }
        applyDetailRow(context, views, minWidth, minHeight, detailItems(context, false, steps));
    }

    /**
     * The headline is the latest weight, then the profile weight, and the step count only when
     * both are non-positive.
     */
    private static void applyProgressState(Context context, RemoteViews views, int minWidth, int minHeight, int steps, int goal) {
        double currentWeight = Storage.latestWeight(context);
        if (currentWeight <= 0) {
            currentWeight = Storage.profileWeightLb(context);
        }
        double weightGoal = Storage.weightGoalLb(context);
        double startingWeight = Storage.startingWeight(context);

        views.setTextViewText(R.id.widget_brand, "PROGRESS");
        if (currentWeight > 0) {
            views.setTextViewText(R.id.widget_steps, ONE.format(currentWeight) + " lb");
        } else {
            views.setTextViewText(R.id.widget_steps, WHOLE.format(steps));
        }
        views.setTextViewText(R.id.widget_goal_text, weightGoal > 0 ? "Goal " + ONE.format(weightGoal) : "");
        views.setTextViewText(R.id.widget_subtitle, progressSubtitle(currentWeight, weightGoal));
        // The goal label needs 125 dp here, wider than the 95 dp used by the step styles.
        views.setViewVisibility(R.id.widget_goal_text, weightGoal > 0 && minWidth >= 125 ? View.VISIBLE : View.GONE);

        float progress = weightProgressFraction(startingWeight, currentWeight, weightGoal);
        // A negative fraction means the start, current or goal weight is unusable, which hides the
        // bar.
        boolean showBar = weightGoal > 0 && currentWeight > 0 && progress >= 0f;
        views.setViewVisibility(R.id.widget_goal_bar, showBar ? View.VISIBLE : View.GONE);
        if (showBar) {
            views.setImageViewBitmap(R.id.widget_goal_bar, progressBitmap(barWidth(context, minWidth), dp(context, 10), progress, ThemeManager.selectedTheme(context)));
        }
        applyDetailRow(context, views, minWidth, minHeight, detailItems(context, true, steps));
    }

    /**
     * The row needs at least 170 by 100 dp and one item; the second slot may be the "" padding
     * from detailItems.
     */
    private static void applyDetailRow(Context context, RemoteViews views, int minWidth, int minHeight, String[] items) {
        boolean detailsVisible = minWidth >= 170 && minHeight >= 100 && items != null && items.length > 0;
        views.setViewVisibility(R.id.widget_detail_row, detailsVisible ? View.VISIBLE : View.GONE);
        views.setTextViewText(R.id.widget_distance, detailsVisible ? items[0] : "");
        views.setTextViewText(R.id.widget_burn, detailsVisible && items.length > 1 ? items[1] : "");
    }

    /**
     * Fills at most two slots in priority order: steps (progress style only), water, food, then
     * weight. Weight is skipped in progress style because the headline already shows it. Returns
     * an empty array when nothing qualifies, otherwise exactly two entries with "" padding the
     * second.
     */
    private static String[] detailItems(Context context, boolean progressStyle, int steps) {
        String[] preferred = new String[2];
        int count = 0;
        if (progressStyle) {
            preferred[count++] = "Steps " + WHOLE.format(steps);
        }
        if (count < 2 && Storage.widgetShowWater(context)) {
            double waterToday = Storage.waterOzForDate(context, Storage.todayEastern());
            double waterGoal = Storage.waterGoalOz(context);
            // With 40 oz logged and a 64 oz goal this reads "Water 40/64 oz"; with no goal, "Water
            // 40 oz".
            preferred[count++] = waterGoal > 0 ? "Water " + WHOLE.format(waterToday) + "/" + WHOLE.format(waterGoal) + " oz" : "Water " + WHOLE.format(waterToday) + " oz";
        }
        if (count < 2 && Storage.widgetShowFood(context)) {
            double calories = Storage.foodCaloriesForDate(context, Storage.todayEastern());
            preferred[count++] = "Food " + WHOLE.format(calories) + " cal";
        }
        if (count < 2 && Storage.widgetShowWeight(context) && !progressStyle) {
            double latest = Storage.latestWeight(context);
            if (latest <= 0) latest = Storage.profileWeightLb(context);
            // Weight is added only when a positive latest or profile weight exists, so it may
            // leave the slot unfilled.
            if (latest > 0) preferred[count++] = "Weight " + ONE.format(latest) + " lb";
        }

        if (count <= 0) return new String[0];
        if (count == 1) return new String[] {preferred[0], ""};
        return new String[] {preferred[0], preferred[1]};
    }

    /**
     * Current 182.4 with goal 175 gives diff 7.4 and "7.4 lb to goal". A negative diff reads "past
     * goal", and a gap under 0.1 lb reads "At goal".
     */
    private static String progressSubtitle(double currentWeight, double weightGoal) {
        if (currentWeight <= 0) return "Log a weigh-in";
        if (weightGoal <= 0) return "Set a goal in Progress";
        double diff = currentWeight - weightGoal;
        if (Math.abs(diff) < 0.1d) return "At goal";
        return ONE.format(Math.abs(diff)) + " lb " + (diff > 0d ? "to goal" : "past goal");
    }

    /**
     * Measures the share of the start-to-goal distance already covered, for losing or gaining
     * goals. Start 200, goal 180, current 190 gives (200-190)/(200-180) = 0.5. Moving away from
     * the goal clamps to 0, and overshooting clamps to 1. Returns -1 when any weight is
     * non-positive or start and goal are within 0.1 lb.
     */
    private static float weightProgressFraction(double startingWeight, double currentWeight, double goalWeight) {
        if (startingWeight <= 0 || currentWeight <= 0 || goalWeight <= 0 || Math.abs(startingWeight - goalWeight) < 0.1d) {
            return -1f;
        }
        double progress;
        if (startingWeight > goalWeight) {
            progress = (startingWeight - currentWeight) / (startingWeight - goalWeight);
        } else {
            progress = (currentWeight - startingWeight) / (goalWeight - startingWeight);
        }
        if (Double.isNaN(progress) || Double.isInfinite(progress)) return -1f;
        return Math.max(0f, Math.min(1f, (float) progress));
    }

    /**
     * Zero or negative values count as missing, like an absent key.
     */
    private static int optionDp(Bundle options, String key, int fallbackDp) {
        if (options == null) return fallbackDp;
        int value = options.getInt(key, fallbackDp);
        return value <= 0 ? fallbackDp : value;
    }

    /**
     * Twice the min width, clamped to 120 to 420 dp, then converted to pixels: 110 dp gives 220
     * dp, which is 440 px at density 2.
     */
    private static int barWidth(Context context, int minWidthDp) {
        return dp(context, Math.min(420, Math.max(120, minWidthDp * 2)));
    }

    /**
     * "Large" needs both 220 dp width and 110 dp height. Below 150 dp width, the step styles
     * shrink the headline by digit count: 12,345 steps gives 24 sp, and 100,000 or more gives 20
     * sp. The progress style ignores steps.
     */
    private static void applyResponsiveText(RemoteViews views, int minWidthDp, int minHeightDp, int steps, String style) {
        boolean large = minWidthDp >= 220 && minHeightDp >= 110;
        boolean medium = minWidthDp >= 150;
        float stepsSize;
        if ("progress".equals(style)) {
            stepsSize = large ? 27f : 24f;
        } else {
            stepsSize = large ? 30f : (medium ? 29f : (steps >= 100000 ? 20f : (steps >= 10000 ? 24f : 28f)));
        }
        views.setTextViewTextSize(R.id.widget_brand, TypedValue.COMPLEX_UNIT_SP, minWidthDp >= 110 ? 9f : 8f);
        views.setTextViewTextSize(R.id.widget_goal_text, TypedValue.COMPLEX_UNIT_SP, minWidthDp >= 150 ? 10f : 9f);
        views.setTextViewTextSize(R.id.widget_steps, TypedValue.COMPLEX_UNIT_SP, stepsSize);
        views.setTextViewTextSize(R.id.widget_subtitle, TypedValue.COMPLEX_UNIT_SP, minWidthDp >= 110 ? 11f : 10f);
        views.setTextViewTextSize(R.id.widget_distance, TypedValue.COMPLEX_UNIT_SP, minWidthDp >= 210 ? 10f : 9f);
        views.setTextViewTextSize(R.id.widget_burn, TypedValue.COMPLEX_UNIT_SP, minWidthDp >= 210 ? 10f : 9f);
    }

    /**
     * The headline is always white; only the secondary tint varies, and light or unrecognized
     * themes keep the default tint.
     */
    private static void applyTheme(Context context, RemoteViews views) {
        String theme = ThemeManager.selectedTheme(context);
        int primary = 0xFFFFFFFF;
        int secondary = 0xFFE9F7FF;
        if (ThemeManager.THEME_DARK.equals(theme)) {
            secondary = 0xFFCDE8F8;
        } else if (ThemeManager.THEME_FOREST.equals(theme)) {
            secondary = 0xFFE1F3DB;
        } else if (ThemeManager.THEME_OCEAN.equals(theme)) {
            secondary = 0xFFD9F4FF;
        }
        views.setTextColor(R.id.widget_brand, secondary);
        views.setTextColor(R.id.widget_goal_text, secondary);
        views.setTextColor(R.id.widget_steps, primary);
        views.setTextColor(R.id.widget_subtitle, secondary);
        views.setTextColor(R.id.widget_distance, secondary);
        views.setTextColor(R.id.widget_burn, secondary);
    }

    /**
     * Steps divided by goal, shown to one decimal in US format: 7,500 of 5,000 gives "1.5×".
     * Negative steps count as 0.
     */
    private static String goalMultiplierText(int steps, int goal) {
        if (goal <= 0) return "";
        double multiplier = (double) Math.max(0, steps) / goal;
        return String.format(Locale.US, "%.1f×", multiplier);
    }

    /**
     * Treats the goal as a repeating lap. 12,000 steps with a 5,000 goal: 2 laps done, remainder
     * 2,000, so "3,000 to 3×". At exactly 10,000, the remainder is 0 but steps are positive, so
     * remaining is the full goal: "5,000 to 3×". Zero steps gives "5,000 to 1×".
     */
    private static String nextLoopText(int steps, int goal) {
        if (goal <= 0) return "No goal";
        int safeSteps = Math.max(0, steps);
        int completed = safeSteps / goal;
        int remainder = safeSteps % goal;
        int remaining = remainder == 0 && safeSteps > 0 ? goal : goal - remainder;
        int nextLap = completed + 1;
        return WHOLE.format(remaining) + " to " + nextLap + "×";
    }

    /**
     * Fills only the current lap's share, except an exact non-zero multiple shows a full bar
     * rather than an empty one: 12,000 of 5,000 gives 0.4, and 10,000 gives 1.
     */
    private static Bitmap goalBitmap(int widthPx, int heightPx, int steps, int goal, String theme) {
        float progress = 0f;
        int safeSteps = Math.max(0, steps);
        if (goal > 0) {
            int remainder = safeSteps % goal;
            progress = (safeSteps > 0 && remainder == 0) ? 1f : (float) remainder / goal;
        }
        return progressBitmap(widthPx, heightPx, progress, theme);
    }

    /**
     * Draws a full-width translucent track, then a themed fill scaled by progress. A corner radius
     * of half the bar height rounds the ends, and the bitmap is at least 1 by 1 px.
     */
    private static Bitmap progressBitmap(int widthPx, int heightPx, float progress, String theme) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, widthPx), Math.max(1, heightPx), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        int track = 0x42FFFFFF;
        int fill = 0xFF62B84F;
        if (ThemeManager.THEME_OCEAN.equals(theme)) fill = 0xFF1596D6;
        else if (ThemeManager.THEME_DARK.equals(theme)) fill = 0xFF38A3E8;
        else if (ThemeManager.THEME_FOREST.equals(theme)) fill = 0xFF4FA044;

        float radius = Math.max(6f, heightPx);
        RectF outer = new RectF(0, 0, widthPx, radius);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(track);
        canvas.drawRoundRect(outer, radius / 2f, radius / 2f, paint);

        // Zero progress leaves the track alone; values above 1 draw no wider than the track.
        if (progress > 0f) {
            paint.setColor(fill);
            RectF inner = new RectF(0, 0, widthPx * Math.min(1f, progress), radius);
            canvas.drawRoundRect(inner, radius / 2f, radius / 2f, paint);
        }
        return bitmap;
    }

    /**
     * Stored actions "weight", "water" and "food" pick their log activity; anything else opens
     * MainActivity. CLEAR_TOP with SINGLE_TOP brings an existing instance of the target forward
     * instead of stacking another.
     */
    private static Intent tapIntent(Context context) {
        String action = Storage.widgetTapAction(context);
        Class<?> targetActivity = MainActivity.class;
        if ("weight".equals(action)) {
            targetActivity = WeighInActivity.class;
        } else if ("water".equals(action)) {
            targetActivity = WaterLogActivity.class;
        } else if ("food".equals(action)) {
            targetActivity = FoodLogActivity.class;
        }
        Intent intent = new Intent(context, targetActivity);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * Converts dp to pixels with the display density, rounding to the nearest pixel.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Recent Android versions require an explicit mutability flag; UPDATE_CURRENT refreshes the
     * extras of an existing matching PendingIntent.
     */
    private static int pendingFlags() {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        return flags | PendingIntent.FLAG_IMMUTABLE;
    }
}
