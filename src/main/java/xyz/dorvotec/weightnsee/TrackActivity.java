/*
 * Shows the saved workout library as a two-column grid of tappable tiles and lets the user pick
 * several and add them to today's plan. The selection lives only in an in-memory set of ids. Every
 * tap, dialog callback and resume throws the screen away and calls buildUi again, which drops
 * stale ids from the set and redraws each tile from Storage with its current selected state.
 * Tapping a tile toggles its id and long-pressing opens the library actions. The add button passes
 * each selected id to Storage, then clears the set and rebuilds.
 */
package xyz.dorvotec.weightnsee;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackActivity extends Activity {
    /**
     * Ids of the tiles the user has tapped. It is a field so it survives each buildUi rebuild, but
     * nothing here saves it, so it is lost when the activity is destroyed.
     */
    private final HashSet<String> selectedWorkoutIds = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeManager.apply(this);
        super.onCreate(savedInstanceState);
        Design.applyWindow(this);
        NotificationHelper.ensureChannels(this);
        buildUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds on every resume so changes made in dialogs or other screens appear; on first
        // launch this runs right after the build in onCreate.
        buildUi();
    }

    /**
     * Builds a fresh content layout every time and installs it as the whole screen, so this is the
     * single refresh path after any state change.
     */
    private void buildUi() {
        LinearLayout content = Design.fixedContent(this);
        content.addView(Design.pageTitle(this, "Workouts", "Tap workout tiles, then add them to today."));
        addWorkoutLibraryPanel(content);
        Design.setScrollableScreen(this, content, "track");
    }

    private void addWorkoutLibraryPanel(LinearLayout root) {
        Design.Palette p = Design.palette(this);
        JSONArray library = Storage.allWorkoutLibrary(this);
        // Must run before the tiles are drawn, so the hint count and the add button only count ids
        // still in the library, for example after a workout is deleted through the long-press
        // actions.
        trimSelection(library);

        LinearLayout panel = Design.panel(this);
        // The plus button and the empty-state button open the same dialog with buildUi as its
        // completion callback, so a newly created workout appears straight away.
        addSectionHeader(panel, "My Workouts", () -> DailyPlanner.showCreateWorkoutDialog(this, this::buildUi));
        // With an empty library this shows a create prompt and returns early, so there is no hint,
        // no grid and no selection buttons.
        if (library.length() <= 0) {
            panel.addView(Design.text(this, "No saved workouts yet", 20, p.text, Typeface.BOLD));
            panel.addView(Design.text(this, "Create workout tiles once. After that, planning today is mostly taps.", 13, p.muted, Typeface.BOLD));
            Button create = Design.primaryButton(this, "Create Workout");
            create.setOnClickListener(v -> DailyPlanner.showCreateWorkoutDialog(this, this::buildUi));
            panel.addView(create);
            root.addView(panel);
            return;
        }

        // The hint switches from instructions to a count once anything is picked, for example "2
        // selected".
        TextView hint = Design.text(this, selectedWorkoutIds.isEmpty()
                ? "Choose one or more tiles. Long-press a tile to edit."
                : selectedWorkoutIds.size() + " selected", 13, p.muted, Typeface.BOLD);
        hint.setPadding(Design.dp(2), 0, Design.dp(2), Design.dp(8));
        panel.addView(hint);

        // Steps two items at a time, one row per pair. With 5 items the rows hold 0–1, 2–3, then 4
        // plus a spacer, so the last tile keeps half the width.
        for (int i = 0; i < library.length(); i += 2) {
            LinearLayout row = Design.row(this);
            row.setGravity(Gravity.CENTER);
            for (int j = 0; j < 2; j++) {
                int index = i + j;
                if (index >= library.length()) {
                    row.addView(workoutTile(null, false, true), tileLp());
                } else {
                    JSONObject item = library.optJSONObject(index);
                    // A non-object entry still fills its cell with a spacer, so later items stay
                    // in their columns.
                    if (item == null) {
                        row.addView(workoutTile(null, false, true), tileLp());
                    } else {
                        String id = item.optString("id", "");
                        row.addView(workoutTile(item, selectedWorkoutIds.contains(id), false), tileLp());
                    }
                }
            }
            panel.addView(row);
        }

        // The add and clear buttons exist only while something is selected; the add label carries
        // the count, for example "Add 3 to Today".
        if (!selectedWorkoutIds.isEmpty()) {
            Button add = Design.primaryButton(this, "Add " + selectedWorkoutIds.size() + " to Today");
            add.setOnClickListener(v -> addSelectedToToday());
            panel.addView(add);
            Button clear = Design.secondaryButton(this, "Clear Selection");
            clear.setOnClickListener(v -> {
                selectedWorkoutIds.clear();
                buildUi();
            });
            panel.addView(clear);
        }
        root.addView(panel);
    }

    /**
     * Returns a blank spacer cell when asked, or when item is null. Otherwise it builds a real
     * tile from the item's fields with defaults; a missing emoji is taken from Storage using the
     * category (default custom) and the name.
     */
    private LinearLayout workoutTile(JSONObject item, boolean selected, boolean spacer) {
        if (spacer) {
            LinearLayout empty = new LinearLayout(this);
            // Uses the same minimum height as a real tile, so a row holding a spacer lines up with
            // full rows.
            empty.setMinimumHeight(Design.dp(114));
            return empty;
        }
        if (item == null) {
            return workoutTile(null, false, true);
        }
        String name = item.optString("name", "Workout");
        String category = item.optString("categoryLabel", "Workout");
        String emoji = item.optString("emoji", Storage.defaultWorkoutEmoji(item.optString("category", "custom"), name));
        String id = item.optString("id", "");
        LinearLayout tile = workoutTileBase(emoji, name, category, selected);
        // Toggles membership and then rebuilds, so the highlight, the hint and the buttons all
        // reflect the new set.
        tile.setOnClickListener(v -> {
            if (selectedWorkoutIds.contains(id)) selectedWorkoutIds.remove(id);
            else selectedWorkoutIds.add(id);
            buildUi();
        });
        tile.setOnLongClickListener(v -> {
            // Returning true consumes the long press, so the tap toggle does not also fire.
            DailyPlanner.showLibraryActions(this, item, this::buildUi);
            return true;
        });
        return tile;
    }

    /**
     * Selected tiles get a gradient background, elevation, a fixed dark text colour and the word
     * Selected in place of the category. Unselected tiles use a stroked surface and the palette's
     * text colours.
     */
    private LinearLayout workoutTileBase(String emoji, String name, String detail, boolean selected) {
        Design.Palette p = Design.palette(this);
        LinearLayout tile = new LinearLayout(this);
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setGravity(Gravity.CENTER);
        tile.setMinimumHeight(Design.dp(114));
        tile.setPadding(Design.dp(10), Design.dp(9), Design.dp(10), Design.dp(9));
        tile.setBackground(selected
                ? Design.gradient(Design.blend(p.primary, p.surface, 0.54f), p.primary, Design.dp(22))
                : Design.stroked(p.surfaceAlt, Design.dp(22), p.border));
        if (selected) tile.setElevation(Design.dp(3));

        TextView icon = Design.text(this, emoji, 28, selected ? 0xFF07131C : p.text, Typeface.BOLD);
        icon.setGravity(Gravity.CENTER);
        icon.setIncludeFontPadding(false);
        tile.addView(icon, new LinearLayout.LayoutParams(Design.MATCH, Design.dp(34)));

        TextView title = Design.text(this, name, 14, selected ? 0xFF07131C : p.text, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        title.setMaxLines(2);
        // Lets the title shrink between sizes 11 and 14 so long names fit in its two lines.
        Design.autoSize(title, 11, 14);
        tile.addView(title, new LinearLayout.LayoutParams(Design.MATCH, Design.WRAP));

        TextView sub = Design.text(this, selected ? "Selected" : detail, 11, selected ? 0xFF07131C : p.muted, Typeface.BOLD);
        sub.setGravity(Gravity.CENTER);
        sub.setSingleLine(true);
        sub.setEllipsize(TextUtils.TruncateAt.END);
        tile.addView(sub, new LinearLayout.LayoutParams(Design.MATCH, Design.WRAP));
        Design.pressable(tile);
        return tile;
    }

    private LinearLayout.LayoutParams tileLp() {
        // Zero width with weight 1 splits the row equally between its two cells, whatever their
        // content.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Design.WRAP, 1f);
        lp.setMargins(Design.dp(4), Design.dp(4), Design.dp(4), Design.dp(4));
        return lp;
    }

    /**
     * Adds each selected id through Storage and counts the calls that return true. For example, 3
     * selected where one returns false gives "Added 2", and a count of 0 gives the already-in-plan
     * message. The set is cleared and the screen rebuilt either way.
     */
    private void addSelectedToToday() {
        int added = 0;
        // Iterates over a copy, so the loop is not affected if the set changes while it runs.
        for (String id : new HashSet<>(selectedWorkoutIds)) {
            if (Storage.addTodayPlanItemFromLibrary(this, id)) added++;
        }
        selectedWorkoutIds.clear();
        Toast.makeText(this, added > 0 ? "Added " + added + " to today's plan" : "Already in today's plan", Toast.LENGTH_SHORT).show();
        buildUi();
    }

    /**
     * Collects the ids of every object entry in the library and uses retainAll to drop any
     * selected id not among them.
     */
    private void trimSelection(JSONArray library) {
        HashSet<String> valid = new HashSet<>();
        for (int i = 0; i < library.length(); i++) {
            JSONObject item = library.optJSONObject(i);
            if (item != null) valid.add(item.optString("id", ""));
        }
        selectedWorkoutIds.retainAll(valid);
    }

    private void addSectionHeader(LinearLayout parent, String title, Runnable addAction) {
        LinearLayout row = Design.row(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView label = Design.label(this, title);
        // The label's weight of 1 takes the spare width, pushing the plus circle to the right end
        // of the row.
        row.addView(label, new LinearLayout.LayoutParams(0, Design.WRAP, 1f));
        TextView plus = smallCircle("+");
        plus.setOnClickListener(v -> addAction.run());
        row.addView(plus, new LinearLayout.LayoutParams(Design.dp(34), Design.dp(34)));
        parent.addView(row);
    }

    private TextView smallCircle(String text) {
        Design.Palette p = Design.palette(this);
        TextView tv = Design.text(this, text, 21, 0xFF07131C, Typeface.BOLD);
        tv.setGravity(Gravity.CENTER);
        tv.setIncludeFontPadding(false);
        // The corner radius is large compared with the 34dp size the header gives this view, so
        // the background is drawn fully rounded.
        tv.setBackground(Design.gradient(Design.blend(p.primary, p.white, 0.58f), p.primary, Design.dp(99)));
        Design.pressable(tv);
        return tv;
    }
}
