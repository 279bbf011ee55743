/*
 * Builds a progress screen as a vertical stack of cards (goal, weight trend, food and activity,
 * steps, workouts, water, photos), each filled from Storage reads and drawn with the small View
 * subclasses defined at the end. The whole layout is rebuilt from scratch on create, on every
 * resume and after a goal save, so values changed elsewhere appear on return. The weekly cards
 * share one layout: index 0 is six days before today and index DAYS-1 is today, all in
 * Storage.EASTERN_ZONE, so the arrays from shortDayLabels line up with the value arrays. Each
 * chart view receives plain arrays and scales them in onDraw to its width and a fixed dp height.
 */
package xyz.dorvotec.weightnsee;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.time.LocalDate;

import org.json.JSONArray;

public class ProgressActivity extends Activity {
    /**
     * Grouped whole-number format used for averages; for example 12345.6 is shown as "12,346".
     */
    private final DecimalFormat whole = new DecimalFormat("#,##0");
    /**
     * Grouped one-decimal format used for weights and the goal target.
     */
    private final DecimalFormat one = new DecimalFormat("#,##0.0");
    /**
     * Length of every weekly window. The "of 7 days" captions below are literal strings and do not
     * follow this constant.
     */
    private final int DAYS = 7;

    @Override protected void onCreate(Bundle savedState) {
        // buildUi runs last, after the window setup. Because onResume follows onCreate, the first
        // display builds the layout twice.
        ThemeManager.apply(this); super.onCreate(savedState); Design.applyWindow(this); buildUi();
    }
    /**
     * Rebuilding here picks up goals, logs or photos changed in GoalsActivity, PhotosActivity or
     * other screens before the user returned.
     */
    @Override protected void onResume() { super.onResume(); buildUi(); }

    private void buildUi() {
        // A fresh container is created on each call, so repeated rebuilds replace the cards rather
        // than appending to them.
        LinearLayout content = Design.fixedContent(this);
        String name = Storage.profileName(this).trim();
        // The subtitle is empty when the profile name is blank after trimming.
        content.addView(Design.pageTitle(this, "Progress", name.isEmpty()?"":(name+", here’s what’s changing.")));

        // The card order here is the order shown on screen.
        addGoalCard(content);
        addWeightTrendCard(content);
        addCaloriesCard(content);
        addStepsCard(content);
        addWorkoutCard(content);
        addWaterCard(content);
        addPhotosCard(content);

        Design.setScrollableScreen(this, content, "progress");
    }

    private void addGoalCard(LinearLayout root) {
        // current falls back to the profile weight when no weigh-in exists (see currentWeight).
        // start may be 0, which GoalProgressView handles.
        Design.Palette p = Design.palette(this); double current = currentWeight(); double start = Storage.startingWeight(this); double goal = Storage.weightGoalLb(this);
        LinearLayout card = Design.panel(this); card.addView(Design.label(this, "Goal"));
        // The progress bar needs both a positive weight and a positive goal. Otherwise the card
        // shows a prompt to set a goal.
        if (current > 0 && goal > 0) {
            // Positive when still above the goal. For a gain goal it is negative and the label
            // below shows 0.0.
            double remaining = current - goal;
            card.addView(Design.text(this, one.format(current)+" lb", 31, p.text, Typeface.BOLD));
            // The remaining weight is rounded to one decimal and then floored at 0, and it is
            // printed with Double's own string form, not the grouped format. Example: 182.46
            // current, 175 goal gives 7.46, which displays as "7.5". 170 current gives -5, which
            // displays as "0.0".
            card.addView(Design.text(this, Math.max(0, oneDecimal(remaining))+" lb to goal • "+one.format(goal)+" lb target", 14, p.muted, Typeface.BOLD));
            card.addView(new GoalProgressView(start, current, goal));
            Button edit = Design.secondaryButton(this, "Edit goal"); edit.setOnClickListener(v -> showWeightGoalSheet()); card.addView(edit);
        } else {
            card.addView(Design.text(this, current > 0 ? one.format(current)+" lb" : "No weigh-ins yet", 29, p.text, Typeface.BOLD));
            card.addView(Design.text(this, "Set a goal to turn your weigh-ins into a visual progress path.", 14, p.muted, Typeface.BOLD));
            Button set = Design.primaryButton(this, "Set weight goal"); set.setOnClickListener(v -> showWeightGoalSheet()); card.addView(set);
        }
        root.addView(card);
    }

    private void addWeightTrendCard(LinearLayout root) {
        Design.Palette p = Design.palette(this); JSONArray logs = Storage.allWeightLogs(this);
        // The series holds 30 daily values ending today, and the trend is a trailing 7-day average
        // of those values. count is the number of days with a positive weight.
        double[] series = weightSeries(30); double[] trend = rollingAverage(series, 7); int count = nonZeroCount(series); double latest = currentWeight(); double goal = Storage.weightGoalLb(this);
        LinearLayout card = Design.card(this); card.addView(Design.label(this, "Weight trend"));
        // Two conditions must both hold: at least two stored log entries, and at least two days in
        // the 30-day window with a positive value. The logs array is used only for this length
        // check.
        if (logs.length() >= 2 && count >= 2) {
            card.addView(Design.text(this, "30-day view", 22, p.text, Typeface.BOLD));
            card.addView(Design.text(this, "Dots are weigh-ins. The smooth line shows your trend.", 13, p.muted, Typeface.BOLD));
            card.addView(new WeightTrendView(series, trend, goal));
        } else {
            card.addView(Design.text(this, latest > 0 ? one.format(latest)+" lb" : "No chart yet", 24, p.text, Typeface.BOLD));
            card.addView(Design.text(this, "Log at least two weigh-ins to see a visual trend.", 14, p.muted, Typeface.BOLD));
        }
        root.addView(card);
    }

    private void addCaloriesCard(LinearLayout root) {
        // All weekly arrays are indexed oldest first, matching the labels from shortDayLabels.
        Design.Palette p = Design.palette(this); double[] food = new double[DAYS]; double[] activity = new double[DAYS]; String[] labels = shortDayLabels(DAYS); LocalDate today = LocalDate.now(Storage.EASTERN_ZONE); double foodTotal = 0, activityTotal = 0;
        // Activity for a day is the step calories plus the exercise calories for that date key.
        for (int i=0;i<DAYS;i++) { String key = Storage.dateEastern(today.minusDays(DAYS-1-i)); food[i] = Storage.foodCaloriesForDate(this, key); activity[i] = Storage.stepCaloriesForDate(this, key)+Storage.exerciseCaloriesForDate(this, key); foodTotal += food[i]; activityTotal += activity[i]; }
        LinearLayout card = Design.card(this); card.addView(Design.label(this, "Food & activity"));
        // The empty state shows only when both weekly totals are zero or below. One nonzero series
        // is enough to draw the chart.
        if (foodTotal <= 0 && activityTotal <= 0) card.addView(Design.text(this, "Log food and movement to see the week visually.", 18, p.text, Typeface.BOLD));
        else {
            // Averages divide by DAYS, so days with no data count as zero. Example: 2,000 eaten on
            // three days gives 6000/7, shown as "857".
            card.addView(Design.text(this, whole.format(foodTotal/DAYS)+" avg eaten", 22, p.text, Typeface.BOLD)); card.addView(Design.text(this, whole.format(activityTotal/DAYS)+" avg estimated activity burn", 13, p.muted, Typeface.BOLD)); card.addView(new FoodActivityView(labels, food, activity));
        }
        root.addView(card);
    }

    private void addStepsCard(LinearLayout root) {
        Design.Palette p = Design.palette(this); double[] steps = new double[DAYS]; String[] labels = shortDayLabels(DAYS); LocalDate today = LocalDate.now(Storage.EASTERN_ZONE); int goal = Storage.primaryStepGoal(this); double sum = 0; int hit = 0;
        // With no step goal, hit stays 0, because a goal of 0 would otherwise count every day.
        for (int i=0;i<DAYS;i++) { String key = Storage.dateEastern(today.minusDays(DAYS-1-i)); steps[i] = Storage.stepsForDate(this, key); sum += steps[i]; if (goal > 0 && steps[i] >= goal) hit++; }
        LinearLayout card = Design.card(this); card.addView(Design.label(this, "Steps")); card.addView(Design.text(this, whole.format(sum/DAYS)+" avg/day", 22, p.text, Typeface.BOLD));
        card.addView(Design.text(this, goal > 0 ? (hit+" of 7 days hit goal") : "Set a step goal to add a goal line.", 13, p.muted, Typeface.BOLD));
        // The int goal widens to a double in the view. A goal of 0 means the view draws no goal
        // line.
        card.addView(new StepsTrendView(labels, steps, goal)); Button manage = Design.secondaryButton(this, "Step goals"); manage.setOnClickListener(v -> startActivity(new Intent(this, GoalsActivity.class))); card.addView(manage); root.addView(card);
    }

    private void addWorkoutCard(LinearLayout root) {
        Design.Palette p = Design.palette(this); String[] labels = shortDayLabels(DAYS); boolean[] done = new boolean[DAYS]; LocalDate today = LocalDate.now(Storage.EASTERN_ZONE); int count = 0;
        // A day counts as done when it has at least one exercise session.
        for (int i=0;i<DAYS;i++) { String key = Storage.dateEastern(today.minusDays(DAYS-1-i)); done[i] = Storage.exerciseSessionsForDate(this, key) > 0; if (done[i]) count++; }
        LinearLayout card = Design.card(this); card.addView(Design.label(this, "Workouts")); card.addView(Design.text(this, count+" of 7 days", 22, p.text, Typeface.BOLD));
        card.addView(Design.text(this, count == 0 ? "Completed workouts will show here." : "Your workout consistency this week.", 13, p.muted, Typeface.BOLD)); card.addView(new DotRowView(labels, done)); root.addView(card);
    }

    private void addWaterCard(LinearLayout root) {
        Design.Palette p = Design.palette(this); String[] labels = shortDayLabels(DAYS); boolean[] hit = new boolean[DAYS]; double[] values = new double[DAYS]; double goal = Storage.waterGoalOz(this); LocalDate today = LocalDate.now(Storage.EASTERN_ZONE); int count = 0; double sum = 0;
        // hit requires a positive goal, so with no goal every entry stays false.
        for (int i=0;i<DAYS;i++) { String key = Storage.dateEastern(today.minusDays(DAYS-1-i)); values[i] = Storage.waterOzForDate(this, key); sum += values[i]; hit[i] = goal > 0 && values[i] >= goal; if (hit[i]) count++; }
        LinearLayout card = Design.card(this); card.addView(Design.label(this, "Water")); card.addView(Design.text(this, whole.format(sum/DAYS)+" oz avg/day", 22, p.text, Typeface.BOLD));
        card.addView(Design.text(this, goal > 0 ? count+" of 7 days hit goal" : "No water goal set yet.", 13, p.muted, Typeface.BOLD));
        // The if covers only the dot row. The mini bars and the card are added even without a
        // goal.
        if (goal > 0) card.addView(new DotRowView(labels, hit)); card.addView(new WaterMiniBarsView(labels, values, goal)); root.addView(card);
    }

    private void addPhotosCard(LinearLayout root) {
        Design.Palette p = Design.palette(this); LinearLayout card = Design.card(this); card.addView(Design.label(this, "Photos"));
        card.addView(Design.text(this, "Photo timeline", 22, p.text, Typeface.BOLD)); card.addView(Design.text(this, "Compare visual progress over time.", 13, p.muted, Typeface.BOLD));
        // The whole card acts as the button that opens the photo timeline.
        card.setOnClickListener(v -> startActivity(new Intent(this, PhotosActivity.class))); Design.pressable(card); root.addView(card);
    }

    private void showWeightGoalSheet() {
        // The title depends on hasWeightGoal. The pre-fill below depends on the stored goal being
        // positive.
        Design.Palette p = Design.palette(this); Design.showFormSheet(this, Storage.hasWeightGoal(this)?"Edit goal":"Set goal", "Current weight still only changes through weigh-ins.", (body, dialog) -> {
            // The existing goal is pre-filled rounded to one decimal.
            body.addView(Design.fieldLabel(this, "Goal Weight")); EditText goalInput = Design.input(this, "Goal Weight in lb", InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL); double goal = Storage.weightGoalLb(this); if (goal>0) goalInput.setText(String.valueOf(oneDecimal(goal))); body.addView(goalInput);
            TextView note = Design.text(this, "Progress uses your latest saved weigh-in and 7-day trend.", 13, p.muted, Typeface.BOLD); note.setPadding(0,Design.dp(4f),0,Design.dp(8f)); body.addView(note);
            // Blank or non-numeric text makes parseDouble throw. Values outside 50 to 1000
            // inclusive are rejected by throwing too, so both paths show the same toast. Because
            // the catch covers any Exception, a failure while saving also lands there. After a
            // successful save, the dismiss callback rebuilds the screen so the goal card shows the
            // new target.
            Button save = Design.primaryButton(this, "Save goal"); save.setOnClickListener(v -> { try { double value = Double.parseDouble(goalInput.getText().toString().trim()); if (value < 50 || value > 1000) throw new NumberFormatException(); Storage.setWeightGoalLb(this,value); Toast.makeText(this,"Goal saved.",Toast.LENGTH_SHORT).show(); Design.dismissSheet(dialog,this::buildUi); } catch (Exception e){Toast.makeText(this,"Enter a valid goal weight.",Toast.LENGTH_SHORT).show();} }); body.addView(save);
            // Cancel passes no callback, so the screen is not rebuilt.
            Button cancel = Design.secondaryButton(this, "Cancel"); cancel.setOnClickListener(v -> Design.dismissSheet(dialog,null)); body.addView(cancel);
        });
    }

    /**
     * Uses the latest weigh-in when it is positive, otherwise the profile weight. The result can
     * still be 0 or below, which callers treat as "no weight".
     */
    private double currentWeight() { double latest = Storage.latestWeight(this); return latest > 0 ? latest : Storage.profileWeightLb(this); }
    /**
     * Index i maps to today minus (days-1-i). With 30 days, index 0 is 29 days ago and index 29 is
     * today.
     */
    private double[] weightSeries(int days) { double[] values = new double[days]; LocalDate today = LocalDate.now(Storage.EASTERN_ZONE); for (int i=0;i<days;i++) values[i] = Storage.weightOnOrBefore(this, today.minusDays(days-1-i)); return values; }
    /**
     * Trailing window ending at i that skips values of zero or below. Example with window 7 and
     * values [180, 0, 178]: index 1 averages only 180, and index 2 averages 180 and 178 to 179. A
     * window with no positive values yields 0, which the chart then skips.
     */
    private double[] rollingAverage(double[] values, int window) { double[] averages = new double[values.length]; for (int i=0;i<values.length;i++) { double sum=0; int n=0; for (int j=Math.max(0,i-window+1);j<=i;j++) if (values[j]>0){sum+=values[j];n++;} averages[i]=n==0?0:sum/n; } return averages; }
    /**
     * Takes the first letter of the DayOfWeek constant name, so TUESDAY and THURSDAY both give
     * "T", and SATURDAY and SUNDAY both give "S".
     */
    private String[] shortDayLabels(int days) { String[] values = new String[days]; LocalDate today = LocalDate.now(Storage.EASTERN_ZONE); for(int i=0;i<days;i++) values[i]=today.minusDays(days-1-i).getDayOfWeek().toString().substring(0,1); return values; }
    /**
     * oneDecimal rounds half up to tenths, so 7.46 becomes 7.5. The dp helper rounds its argument
     * to a whole number before converting, so dp(2.7f) uses 3, while dp(1.4f) and dp(1.2f) both
     * use 1.
     */
    private int nonZeroCount(double[] values){int count=0;for(double v:values)if(v>0)count++;return count;} private double oneDecimal(double v){return Math.round(v*10.0)/10.0;} private float dp(float value){return Design.dp(Math.round(value));}

    /**
     * The vertical range covers the positive weights plus the goal, padded by 18% of the span or
     * at least 1 lb on each side. Example: weights from 170 to 180 give a pad of 1.8, so the range
     * is 168.2 to 181.8. With no positive value and no goal, nothing is drawn. The chart layers
     * three grid lines, the goal line, the raw path, a thicker trend path, then dots. pathFor
     * skips entries of zero or below and joins the remaining points across gaps. yFor maps min to
     * the bottom and max to the top, with the span floored at 0.1.
     */
    private class WeightTrendView extends View{private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);private final double[] values,avg;private final double goal;WeightTrendView(double[] values,double[] avg,double goal){super(ProgressActivity.this);this.values=values;this.avg=avg;this.goal=goal;}@Override protected void onMeasure(int w,int h){setMeasuredDimension(MeasureSpec.getSize(w),Design.dp(170f));}@Override protected void onDraw(Canvas c){Design.Palette p=Design.palette(ProgressActivity.this);float w=getWidth(),h=getHeight(),pad=dp(12),left=pad,right=w-pad,top=dp(18),bottom=h-dp(32);double min=Double.MAX_VALUE,max=-Double.MAX_VALUE;for(double v:values)if(v>0){min=Math.min(min,v);max=Math.max(max,v);}if(goal>0){min=Math.min(min,goal);max=Math.max(max,goal);}if(min==Double.MAX_VALUE)return;double rangePad=Math.max(1,(max-min)*0.18);min-=rangePad;max+=rangePad;paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(dp(1));paint.setColor(p.border);for(int i=0;i<3;i++){float y=top+(bottom-top)*i/2f;c.drawLine(left,y,right,y,paint);}if(goal>0){float y=yFor(goal,min,max,top,bottom);paint.setColor(p.accent);paint.setStrokeWidth(dp(1.4f));c.drawLine(left,y,right,y,paint);paint.setStyle(Paint.Style.FILL);paint.setTextSize(dp(11));paint.setTypeface(Typeface.create(Typeface.DEFAULT,Typeface.BOLD));paint.setTextAlign(Paint.Align.RIGHT);c.drawText("Goal",right,y-dp(4),paint);paint.setStyle(Paint.Style.STROKE);}Path line=pathFor(values,min,max,left,right,top,bottom);paint.setColor(p.border);paint.setStrokeWidth(dp(2));paint.setStrokeCap(Paint.Cap.ROUND);paint.setStrokeJoin(Paint.Join.ROUND);c.drawPath(line,paint);Path trend=pathFor(avg,min,max,left,right,top,bottom);paint.setColor(p.primary);paint.setStrokeWidth(dp(4));c.drawPath(trend,paint);paint.setStyle(Paint.Style.FILL);paint.setColor(p.primary);for(int i=0;i<values.length;i++)if(values[i]>0){float x=left+(right-left)*i/Math.max(1,values.length-1),y=yFor(values[i],min,max,top,bottom);c.drawCircle(x,y,dp(2.7f),paint);}paint.setColor(p.muted);paint.setTextSize(dp(11));paint.setTypeface(Typeface.create(Typeface.DEFAULT,Typeface.BOLD));paint.setTextAlign(Paint.Align.LEFT);c.drawText("30 days",left,h-dp(8),paint);paint.setTextAlign(Paint.Align.RIGHT);c.drawText("Trend",right,h-dp(8),paint);}private Path pathFor(double[] data,double min,double max,float left,float right,float top,float bottom){Path path=new Path();boolean started=false;for(int i=0;i<data.length;i++){if(data[i]<=0)continue;float x=left+(right-left)*i/Math.max(1,data.length-1),y=yFor(data[i],min,max,top,bottom);if(!started){path.moveTo(x,y);started=true;}else path.lineTo(x,y);}return path;}private float yFor(double v,double min,double max,float top,float bottom){return bottom-(float)((v-min)/Math.max(0.1,max-min))*(bottom-top);}}
    /**
     * The scale is the largest of the goal, 1 and every value. The goal only sets the scale here
     * and is not drawn. Each day gets an equal slot, and the bar width is the larger of 10dp and
     * 42% of the slot. Zero days get the surfaceAlt colour, but their height is zero.
     */
    private class WaterMiniBarsView extends View{private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);private final String[] labels;private final double[] values;private final double goal;WaterMiniBarsView(String[] labels,double[] values,double goal){super(ProgressActivity.this);this.labels=labels;this.values=values;this.goal=goal;}@Override protected void onMeasure(int w,int h){setMeasuredDimension(MeasureSpec.getSize(w),Design.dp(88f));}@Override protected void onDraw(Canvas c){Design.Palette p=Design.palette(ProgressActivity.this);float left=dp(10),right=getWidth()-dp(10),top=dp(12),bottom=getHeight()-dp(24);double max=Math.max(goal,1);for(double v:values)max=Math.max(max,v);float slot=(right-left)/values.length,bar=Math.max(dp(10),slot*.42f);paint.setStyle(Paint.Style.FILL);for(int i=0;i<values.length;i++){float x=left+i*slot+slot/2;float height=(float)(values[i]/max)*(bottom-top);paint.setColor(values[i]>0?p.primary:p.surfaceAlt);c.drawRoundRect(new RectF(x-bar/2,bottom-height,x+bar/2,bottom),dp(7),dp(7),paint);paint.setColor(p.muted);paint.setTextAlign(Paint.Align.CENTER);paint.setTextSize(dp(10));c.drawText(labels[i],x,getHeight()-dp(6),paint);}}}
    /**
     * Uses the same scaling as the water bars, with bars at 46% of the slot. When a goal exists it
     * is drawn at goal/max of the plot height. For example, a goal of 8,000 with a peak of 10,000
     * puts the line at 80% of the height. Because the goal is part of max, the line always stays
     * inside the plot.
     */
    private class StepsTrendView extends View{private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);private final String[] labels;private final double[] values;private final double goal;StepsTrendView(String[] labels,double[] values,double goal){super(ProgressActivity.this);this.labels=labels;this.values=values;this.goal=goal;}@Override protected void onMeasure(int w,int h){setMeasuredDimension(MeasureSpec.getSize(w),Design.dp(146f));}@Override protected void onDraw(Canvas c){Design.Palette p=Design.palette(ProgressActivity.this);float w=getWidth(),h=getHeight(),left=dp(10),right=w-dp(10),top=dp(16),bottom=h-dp(28);double max=Math.max(goal,1);for(double v:values)max=Math.max(max,v);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(dp(1));paint.setColor(p.border);c.drawLine(left,bottom,right,bottom,paint);if(goal>0){float y=bottom-(float)(goal/max)*(bottom-top);paint.setColor(p.accent);paint.setStrokeWidth(dp(1.2f));c.drawLine(left,y,right,y,paint);}float slot=(right-left)/values.length,bar=Math.max(dp(10),slot*.46f);paint.setStyle(Paint.Style.FILL);for(int i=0;i<values.length;i++){float x=left+i*slot+slot/2;float height=(float)(values[i]/max)*(bottom-top);paint.setColor(values[i]>0?p.primary:p.surfaceAlt);RectF r=new RectF(x-bar/2,bottom-height,x+bar/2,bottom);c.drawRoundRect(r,dp(7),dp(7),paint);paint.setColor(p.muted);paint.setTextAlign(Paint.Align.CENTER);paint.setTextSize(dp(10));c.drawText(labels[i],x,h-dp(7),paint);}}}
    /**
     * With no starting weight, the current weight stands in as the start, which gives 0 progress.
     * The ratio is (start-current)/(start-goal), clamped to 0..1, and is 0 when start and goal are
     * within 0.1. Example: start 200, current 190, goal 180 gives 0.5. A gain goal works the same
     * way: start 120, current 125, goal 130 gives -5/-10, which is 0.5. The knob is drawn at the
     * end of the fill.
     */
    private class GoalProgressView extends View{private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);private final double start,current,goal;GoalProgressView(double start,double current,double goal){super(ProgressActivity.this);this.start=start;this.current=current;this.goal=goal;}@Override protected void onMeasure(int w,int h){setMeasuredDimension(MeasureSpec.getSize(w),Design.dp(70f));}@Override protected void onDraw(Canvas c){Design.Palette p=Design.palette(ProgressActivity.this);float left=dp(8),right=getWidth()-dp(8),y=dp(30),height=dp(12);paint.setStyle(Paint.Style.FILL);paint.setColor(p.surfaceAlt);c.drawRoundRect(new RectF(left,y,right,y+height),dp(99),dp(99),paint);double startEffective=start>0?start:current;double span=Math.abs(startEffective-goal);float ratio=span<=0.1?0:(float)Math.max(0,Math.min(1,(startEffective-current)/(startEffective-goal)));float fillRight=left+(right-left)*ratio;paint.setColor(p.primary);c.drawRoundRect(new RectF(left,y,fillRight,y+height),dp(99),dp(99),paint);paint.setColor(p.primary);c.drawCircle(fillRight,y+height/2,dp(8),paint);paint.setTextSize(dp(11));paint.setTypeface(Typeface.create(Typeface.DEFAULT,Typeface.BOLD));paint.setColor(p.muted);paint.setTextAlign(Paint.Align.LEFT);c.drawText("Start",left,dp(60),paint);paint.setTextAlign(Paint.Align.RIGHT);c.drawText("Goal",right,dp(60),paint);}}
    /**
     * Food and activity share one max, floored at 1, so their heights are comparable. Food is a
     * full bar. Activity is a 4dp-tall marker centred at its own height, drawn only when positive.
     * The legend sits under the day labels, with "Activity" placed 58dp right of "Food".
     */
    private class FoodActivityView extends View{private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);private final String[] labels;private final double[] food,activity;FoodActivityView(String[] labels,double[] food,double[] activity){super(ProgressActivity.this);this.labels=labels;this.food=food;this.activity=activity;}@Override protected void onMeasure(int w,int h){setMeasuredDimension(MeasureSpec.getSize(w),Design.dp(150f));}@Override protected void onDraw(Canvas c){Design.Palette p=Design.palette(ProgressActivity.this);float w=getWidth(),h=getHeight(),left=dp(10),right=w-dp(10),top=dp(18),bottom=h-dp(34);double max=1;for(int i=0;i<food.length;i++)max=Math.max(max,Math.max(food[i],activity[i]));paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(dp(1));paint.setColor(p.border);c.drawLine(left,bottom,right,bottom,paint);float slot=(right-left)/food.length,bar=Math.max(dp(10),slot*.42f);paint.setStyle(Paint.Style.FILL);for(int i=0;i<food.length;i++){float x=left+i*slot+slot/2;float fh=(float)(food[i]/max)*(bottom-top);paint.setColor(food[i]>0?p.primary:p.surfaceAlt);c.drawRoundRect(new RectF(x-bar/2,bottom-fh,x+bar/2,bottom),dp(8),dp(8),paint);if(activity[i]>0){float ah=(float)(activity[i]/max)*(bottom-top);paint.setColor(p.accent);c.drawRoundRect(new RectF(x-bar/2,bottom-ah-dp(2),x+bar/2,bottom-ah+dp(2)),dp(3),dp(3),paint);}paint.setColor(p.muted);paint.setTextSize(dp(10));paint.setTextAlign(Paint.Align.CENTER);c.drawText(labels[i],x,h-dp(18),paint);}paint.setTextSize(dp(11));paint.setTypeface(Typeface.create(Typeface.DEFAULT,Typeface.BOLD));paint.setTextAlign(Paint.Align.LEFT);paint.setColor(p.primary);c.drawText("Food",left,h-dp(3),paint);paint.setColor(p.accent);c.drawText("Activity",left+dp(58),h-dp(3),paint);}}
    /**
     * Each day gets a circle of radius dp(9) in the centre of its slot. True days are filled and
     * outlined in the primary colour. False days are filled with surfaceAlt and outlined in the
     * border colour. The day letter sits below each circle.
     */
    private class DotRowView extends View{private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);private final String[] labels;private final boolean[] values;DotRowView(String[] labels,boolean[] values){super(ProgressActivity.this);this.labels=labels;this.values=values;}@Override protected void onMeasure(int w,int h){setMeasuredDimension(MeasureSpec.getSize(w),Design.dp(64f));}@Override protected void onDraw(Canvas c){Design.Palette p=Design.palette(ProgressActivity.this);float left=dp(12),right=getWidth()-dp(12),slot=(right-left)/values.length;for(int i=0;i<values.length;i++){float x=left+i*slot+slot/2,y=dp(24);paint.setStyle(Paint.Style.FILL);paint.setColor(values[i]?p.primary:p.surfaceAlt);c.drawCircle(x,y,dp(9),paint);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(dp(1));paint.setColor(values[i]?p.primary:p.border);c.drawCircle(x,y,dp(9),paint);paint.setStyle(Paint.Style.FILL);paint.setTextAlign(Paint.Align.CENTER);paint.setTextSize(dp(10));paint.setColor(p.muted);c.drawText(labels[i],x,dp(52),paint);}}}
}
