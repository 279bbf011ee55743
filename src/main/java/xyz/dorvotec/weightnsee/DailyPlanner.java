/*
 * Builds the Android sheets for planning today's workouts, keeping a saved workout library, and
 * logging a planned item as done. Every read and write goes through Storage, and every form goes
 * through Design.showFormSheet, whose callback gets the body layout and the dialog to fill.
 * showPlanPicker offers either starter presets or selectable saved tiles, depending on whether the
 * library is empty. The create and edit sheets rebuild their whole body on each state change
 * through a Runnable that refers to itself. showPlanItemActions sends completed items to a remove
 * sheet and all others to showQuickLogDialog, and chip grids are laid out two per row by shared
 * helpers.
 */
package xyz.dorvotec.weightnsee;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DailyPlanner {
    /**
     * The class holds only static helpers, and this private constructor stops it from being
     * instantiated.
     */
    private DailyPlanner() {}

    /**
     * Each row is {name, category}. Row 0 seeds the create sheet's fields, and the category is
     * passed with the name to Storage.defaultWorkoutEmoji to choose each chip's icon.
     */
    private static final String[][] WORKOUT_PRESETS = {
            {"Dumbbell Curls", "Strength"},
            {"Sit-Ups", "Core"},
            {"Push-Ups", "Strength"},
            {"Squats", "Strength"},
            {"Pull-Ups", "Strength"},
            {"Planks", "Core"}
    };

    /**
     * These are the labels for the category chips. addCategoryRows writes "Other" into the field
     * as an empty string, but it still passes "Other" to defaultWorkoutEmoji.
     */
    private static final String[] CATEGORY_PRESETS = {"Strength", "Core", "Cardio", "Mobility", "Other"};

    public static void showPlanPicker(Activity activity, Runnable onSaved, boolean fromDailyPrompt) {
        // The library is read once, before the sheet is built, so the chip indexes and the later
        // add loop both refer to this same snapshot.
        JSONArray library = Storage.allWorkoutLibrary(activity);
        // With an empty library there is nothing to select, so starter chips are shown instead. A
        // single tap on one of them adds it straight to today and closes the sheet.
        if (library.length() <= 0) {
            Design.showFormSheet(activity, "Plan today", "Pick a quick workout or create your own.", (body, dialog) -> {
                addStarterRowsToPlan(activity, body, dialog, onSaved);

                Button create = Design.secondaryButton(activity, "Create Custom Workout");
                // The create sheet opens from the Runnable handed to dismissSheet rather than
                // directly, and it gets the same onSaved, so a save made there still reaches the
                // caller.
                create.setOnClickListener(v -> Design.dismissSheet(dialog, () -> showCreateWorkoutDialog(activity, onSaved)));
                body.addView(create);

                Button cancel = Design.secondaryButton(activity, "Cancel");
                cancel.setOnClickListener(v -> Design.dismissSheet(dialog, null));
                body.addView(cancel);
            });
            return;
        }

        Design.showFormSheet(activity, "Plan today", "Choose saved workouts for today.", (body, dialog) -> {
            addSection(body, activity, "Saved workouts");
            // There is one flag per library index, and it starts false. The chip listeners and the
            // Add button share it, and an array is used because a lambda can only capture an
            // effectively final local.
            boolean[] selected = new boolean[library.length()];
            List<TextView> chips = new ArrayList<>();
            // Chips are placed two per row. For example, with 5 items the rows start at i = 0, 2
            // and 4, and the last row's second slot (index 5) becomes the spacer.
            for (int i = 0; i < library.length(); i += 2) {
                LinearLayout row = Design.row(activity);
                for (int offset = 0; offset < 2; offset++) {
                    int index = i + offset;
                    if (index >= library.length()) {
                        View spacer = new View(activity);
                        // The empty slot gets a weight-1 view that is 48dp tall, so a lone last
                        // chip is not stretched across the whole row.
                        row.addView(spacer, new LinearLayout.LayoutParams(0, Design.dp(48), 1));
                        continue;
                    }
                    JSONObject item = library.optJSONObject(index);
                    // A null entry falls back to "Workout" and a star. Otherwise a missing emoji
                    // is derived from the item's category, which defaults to "custom", and its
                    // name.
                    String name = item == null ? "Workout" : item.optString("name", "Workout");
                    String emoji = item == null ? "⭐" : item.optString("emoji", Storage.defaultWorkoutEmoji(item.optString("category", "custom"), name));
                    TextView chip = Design.chip(activity, emoji + " " + name, false);
                    chips.add(chip);
                    chip.setOnClickListener(v -> {
                        // index is a fresh local in each iteration, so every listener toggles only
                        // its own slot and restyles its own chip to match.
                        selected[index] = !selected[index];
                        Design.styleChip(activity, chip, selected[index]);
                    });
                    row.addView(chip, Design.chipLp());
                }
                body.addView(row);
            }

            Button add = Design.primaryButton(activity, "Add Selected Workouts");
            add.setOnClickListener(v -> {
                int added = 0;
                // Only checked slots are sent to Storage. An item with no id is passed as "", and
                // added counts only the calls that return true.
                for (int i = 0; i < selected.length; i++) {
                    if (!selected[i]) continue;
                    JSONObject item = library.optJSONObject(i);
                    if (item != null && Storage.addTodayPlanItemFromLibrary(activity, item.optString("id", ""))) added++;
                }
                // For example, with three tiles checked and Storage returning false for all three,
                // added stays 0 and the toast reads "Nothing new added".
                Toast.makeText(activity, added > 0 ? "Today's plan updated" : "Nothing new added", Toast.LENGTH_SHORT).show();
                // onSaved is handed to dismissSheet even when nothing was added.
                Design.dismissSheet(dialog, onSaved);
            });
            body.addView(add);

            Button cancel = Design.secondaryButton(activity, "Cancel");
            cancel.setOnClickListener(v -> Design.dismissSheet(dialog, null));
            body.addView(cancel);
        });
    }

    public static void showCreateWorkoutDialog(Activity activity, Runnable onSaved) {
        // The sheet has a quick-picks mode and a details mode. The four EditTexts are created
        // once, outside rebuild, so their text survives every rebuild, while all other views are
        // made again each time.
        Design.showFormSheet(activity, "Add workout", "Pick a starter or customize a saved tile.", (body, dialog) -> {
            EditText emoji = Design.input(activity, "Emoji", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            EditText name = Design.input(activity, "Workout name", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            EditText category = Design.input(activity, "Category", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            EditText notes = Design.input(activity, "Sets, reps, weight, or how it felt", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

            // The fields start on the first preset, so saving without touching anything stores
            // Dumbbell Curls in the Strength category, with the emoji that defaultWorkoutEmoji
            // gives for that pair.
            name.setText(WORKOUT_PRESETS[0][0]);
            category.setText(WORKOUT_PRESETS[0][1]);
            emoji.setText(Storage.defaultWorkoutEmoji(WORKOUT_PRESETS[0][1], WORKOUT_PRESETS[0][0]));
            notes.setMinLines(2);

            // These single-element arrays are flags that the listeners can change. rebuild is held
            // in an array so the Runnable can call itself from its own listeners.
            final boolean[] details = new boolean[]{false};
            final boolean[] showEmoji = new boolean[]{false};
            final Runnable[] rebuild = new Runnable[1];
            rebuild[0] = () -> {
                // This clears the body, which also detaches the persistent EditTexts. Without it,
                // adding them again would fail, because Android rejects addView for a view that
                // already has a parent.
                body.removeAllViews();
                boolean customMode = details[0];
                if (!customMode) {
                    // The preview is passed to the preset rows, so a preset tap can update its
                    // text in place without a full rebuild.
                    TextView selected = selectedPreview(activity, emoji, name, category);
                    body.addView(selected);
                    addSection(body, activity, "Quick picks");
                    // In this mode the name, category and emoji inputs are not attached to the
                    // body, but they still hold their values, and Save reads from them.
                    addWorkoutPresetRows(activity, body, name, category, emoji, selected);

                    Button save = Design.primaryButton(activity, "Save Workout");
                    save.setOnClickListener(v -> saveCreatedWorkout(activity, dialog, onSaved, name, category, notes, emoji));
                    body.addView(save);

                    Button customize = Design.secondaryButton(activity, "Customize Details");
                    // Switching to details also collapses the emoji picker, so the details layout
                    // always opens with the picker hidden.
                    customize.setOnClickListener(v -> {
                        details[0] = true;
                        showEmoji[0] = false;
                        rebuild[0].run();
                    });
                    body.addView(customize);

                    Button cancel = Design.secondaryButton(activity, "Cancel");
                    cancel.setOnClickListener(v -> Design.dismissSheet(dialog, null));
                    body.addView(cancel);
                    return;
                }

                body.addView(selectedPreview(activity, emoji, name, category));
                addField(body, activity, "Workout name", name);
                addSection(body, activity, "Category");
                // Category chips get rebuild, so the preview and the emoji label show the new
                // category and its derived emoji right after a tap.
                addCategoryRows(activity, body, name, category, emoji, rebuild[0]);
                // The label shows safeEmoji, so a blank emoji field appears as a star even though
                // the field itself stays empty.
                TextView emojiLabel = Design.text(activity, "Emoji: " + safeEmoji(emoji), 14, Design.palette(activity).text, Typeface.BOLD);
                emojiLabel.setPadding(Design.dp(2), Design.dp(4), Design.dp(2), Design.dp(4));
                body.addView(emojiLabel);
                Button changeEmoji = Design.secondaryButton(activity, showEmoji[0] ? "Hide Emoji" : "Change Emoji");
                changeEmoji.setOnClickListener(v -> {
                    showEmoji[0] = !showEmoji[0];
                    rebuild[0].run();
                });
                body.addView(changeEmoji);
                if (showEmoji[0]) {
                    // Picking an emoji writes it to the field, closes the picker and rebuilds, so
                    // the label and the button text update together.
                    addValueRows(activity, body, new String[]{"💪", "🔥", "⬆️", "🦵", "🧗", "🪵", "⭐"}, value -> {
                        emoji.setText(value);
                        showEmoji[0] = false;
                        rebuild[0].run();
                    });
                }
                addField(body, activity, "Notes optional", notes);

                Button save = Design.primaryButton(activity, "Save Workout");
                save.setOnClickListener(v -> saveCreatedWorkout(activity, dialog, onSaved, name, category, notes, emoji));
                body.addView(save);

                Button back = Design.secondaryButton(activity, "Back to Quick Picks");
                // Going back only resets the mode flags. Whatever was typed in the fields is kept
                // and is visible again in the quick-picks preview.
                back.setOnClickListener(v -> {
                    details[0] = false;
                    showEmoji[0] = false;
                    rebuild[0].run();
                });
                body.addView(back);

                Button cancel = Design.secondaryButton(activity, "Cancel");
                cancel.setOnClickListener(v -> Design.dismissSheet(dialog, null));
                body.addView(cancel);
            };
            rebuild[0].run();
        });
    }

    private static void saveCreatedWorkout(Activity activity, Dialog dialog, Runnable onSaved, EditText name, EditText category, EditText notes, EditText emoji) {
        // Storage receives the raw field text. An empty JSONObject back is treated as a rejection:
        // the toast asks for a name and the sheet stays open.
        JSONObject item = Storage.addWorkoutLibraryItem(activity, name.getText().toString(), category.getText().toString(), notes.getText().toString(), emoji.getText().toString());
        if (item.length() <= 0) {
            Toast.makeText(activity, "Choose or enter a workout name", Toast.LENGTH_SHORT).show();
            return;
        }
        // On success the toast uses the emoji stored in the returned item, not the field text.
        Toast.makeText(activity, item.optString("emoji", "") + " Saved to My Workouts", Toast.LENGTH_SHORT).show();
        Design.dismissSheet(dialog, onSaved);
    }

    /**
     * Returns a new bold TextView built from the current field values. Each rebuild makes a fresh
     * one.
     */
    private static TextView selectedPreview(Activity activity, EditText emoji, EditText name, EditText category) {
        Design.Palette p = Design.palette(activity);
        TextView selected = Design.text(activity, selectedWorkoutSummary(safeEmoji(emoji), name.getText().toString(), category.getText().toString()), 14, p.text, Typeface.BOLD);
        selected.setPadding(Design.dp(2), 0, Design.dp(2), Design.dp(6));
        return selected;
    }

    /**
     * A null field or one holding only whitespace gives a star. Otherwise the trimmed text is
     * returned.
     */
    private static String safeEmoji(EditText emoji) {
        String value = emoji == null ? "" : emoji.getText().toString().trim();
        return value.isEmpty() ? "⭐" : value;
    }

    public static void showLibraryActions(Activity activity, JSONObject item, Runnable onSaved) {
        // A null item does nothing. labels and actions are parallel arrays matched by index, so
        // their order must stay in step; each label is a pipe-separated string given to
        // Design.showActionSheet.
        if (item == null) return;
        String[] labels = {"Edit|Change Details|✎", "Duplicate|Make Copy|＋", "Delete|Remove Saved|−"};
        Runnable[] actions = new Runnable[]{
                () -> showEditWorkoutDialog(activity, item, onSaved),
                () -> {
                    // Duplicate and Delete call onSaved themselves, after a toast, because they
                    // open no sheet. Edit leaves that to its own sheet's save.
                    Storage.duplicateWorkoutLibraryItem(activity, item.optString("id", ""));
                    Toast.makeText(activity, "Duplicated", Toast.LENGTH_SHORT).show();
                    if (onSaved != null) onSaved.run();
                },
                () -> {
                    Storage.deleteWorkoutLibraryItem(activity, item.optString("id", ""));
                    Toast.makeText(activity, "Deleted", Toast.LENGTH_SHORT).show();
                    if (onSaved != null) onSaved.run();
                }
        };
        Design.showActionSheet(activity, item.optString("name", "Workout"), "Saved workout actions", labels, actions);
    }

    private static void showEditWorkoutDialog(Activity activity, JSONObject item, Runnable onSaved) {
        // The edit sheet is always in the details layout. It has no quick picks, and it is
        // prefilled from the stored item.
        Design.showFormSheet(activity, "Edit workout", "Update this saved workout tile.", (body, dialog) -> {
            EditText emoji = Design.input(activity, "Emoji", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            EditText name = Design.input(activity, "Workout name", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            EditText category = Design.input(activity, "Category", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            EditText notes = Design.input(activity, "Sets, reps, weight, or how it felt", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            // When no emoji is stored, the default is derived from the "category" key, while the
            // category field below is filled from "categoryLabel".
            emoji.setText(item.optString("emoji", Storage.defaultWorkoutEmoji(item.optString("category", "custom"), item.optString("name", "Workout"))));
            name.setText(item.optString("name", ""));
            category.setText(item.optString("categoryLabel", ""));
            notes.setText(item.optString("notes", ""));
            notes.setMinLines(2);
            final boolean[] showEmoji = new boolean[]{false};
            final Runnable[] rebuild = new Runnable[1];
            rebuild[0] = () -> {
                body.removeAllViews();
                body.addView(selectedPreview(activity, emoji, name, category));
                addField(body, activity, "Workout name", name);
                addSection(body, activity, "Category");
                addCategoryRows(activity, body, name, category, emoji, rebuild[0]);
                TextView emojiLabel = Design.text(activity, "Emoji: " + safeEmoji(emoji), 14, Design.palette(activity).text, Typeface.BOLD);
                emojiLabel.setPadding(Design.dp(2), Design.dp(4), Design.dp(2), Design.dp(4));
                body.addView(emojiLabel);
                Button changeEmoji = Design.secondaryButton(activity, showEmoji[0] ? "Hide Emoji" : "Change Emoji");
                changeEmoji.setOnClickListener(v -> {
                    showEmoji[0] = !showEmoji[0];
                    rebuild[0].run();
                });
                body.addView(changeEmoji);
                if (showEmoji[0]) {
                    addValueRows(activity, body, new String[]{"💪", "🔥", "⬆️", "🦵", "🧗", "🪵", "⭐"}, value -> {
                        emoji.setText(value);
                        showEmoji[0] = false;
                        rebuild[0].run();
                    });
                }
                addField(body, activity, "Notes optional", notes);
                Button save = Design.primaryButton(activity, "Save Changes");
                save.setOnClickListener(v -> {
                    // The item's id is used with the current field text. A false result shows
                    // "Enter a workout name" and keeps the sheet open for correction.
                    boolean ok = Storage.updateWorkoutLibraryItem(activity, item.optString("id", ""), name.getText().toString(), category.getText().toString(), notes.getText().toString(), emoji.getText().toString());
                    Toast.makeText(activity, ok ? "Saved" : "Enter a workout name", Toast.LENGTH_SHORT).show();
                    if (ok) Design.dismissSheet(dialog, onSaved);
                });
                body.addView(save);
                Button cancel = Design.secondaryButton(activity, "Cancel");
                cancel.setOnClickListener(v -> Design.dismissSheet(dialog, null));
                body.addView(cancel);
            };
            rebuild[0].run();
        });
    }

    public static void showPlanItemActions(Activity activity, JSONObject item, Runnable onSaved) {
        // A null item does nothing. A completed item can only be removed from today or left alone;
        // any other item opens the logging sheet.
        if (item == null) return;
        if (item.optBoolean("done", false)) {
            Design.showFormSheet(activity, item.optString("name", "Workout"), "This item is already completed for today.", (body, dialog) -> {
                Button remove = Design.secondaryButton(activity, "Remove From Today");
                remove.setOnClickListener(v -> {
                    // Removal is not confirmed. The sheet closes with onSaved so the caller sees
                    // the change.
                    Storage.removeTodayPlanItem(activity, item.optString("id", ""));
                    Design.dismissSheet(dialog, onSaved);
                });
                body.addView(remove);
                Button close = Design.primaryButton(activity, "Close");
                close.setOnClickListener(v -> Design.dismissSheet(dialog, null));
                body.addView(close);
            });
            return;
        }
        showQuickLogDialog(activity, item, onSaved);
    }

    public static void showQuickLogDialog(Activity activity, JSONObject item, Runnable onSaved) {
        if (item == null) return;
        // The chips only fill the inputs. Nothing is stored until Log is tapped, and every blank
        // field is turned into 0 at that point.
        Design.showFormSheet(activity, item.optString("name", "Workout"), "Tap common details or leave blanks and just log it.", (body, dialog) -> {
            EditText sets = Design.input(activity, "Sets", InputType.TYPE_CLASS_NUMBER);
            EditText reps = Design.input(activity, "Reps", InputType.TYPE_CLASS_NUMBER);
            EditText weight = Design.input(activity, "Weight lb", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            EditText duration = Design.input(activity, "Minutes", InputType.TYPE_CLASS_NUMBER);
            EditText notes = Design.input(activity, "How it went, pain, form notes...", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            notes.setMinLines(2);

            addSection(body, activity, "Common details");
            addQuickSetRows(activity, body, sets, reps);
            addSection(body, activity, "Weight used");
            // A tapped chip has its unit removed before it is written, so "25 lb" becomes "25".
            // "Bodyweight" is written as "0".
            addValueRows(activity, body, new String[]{"5 lb", "25 lb", "55 lb", "Bodyweight"}, value -> weight.setText(value.equals("Bodyweight") ? "0" : value.replace(" lb", "")));
            addSection(body, activity, "Duration");
            // The same unit removal applies here, so "20 min" becomes "20".
            addValueRows(activity, body, new String[]{"10 min", "20 min", "30 min", "45 min"}, value -> duration.setText(value.replace(" min", "")));

            LinearLayout row = Design.row(activity);
            // The two inputs share the row equally, each with weight 1, and an 8dp view keeps them
            // apart. row2 repeats this for weight and duration.
            row.addView(column(activity, "Sets", sets), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            row.addView(new View(activity), new LinearLayout.LayoutParams(Design.dp(8), 1));
            row.addView(column(activity, "Reps", reps), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            body.addView(row);
            LinearLayout row2 = Design.row(activity);
            row2.addView(column(activity, "Weight", weight), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            row2.addView(new View(activity), new LinearLayout.LayoutParams(Design.dp(8), 1));
            row2.addView(column(activity, "Duration", duration), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            body.addView(row2);
            addField(body, activity, "Notes optional", notes);

            Button log = Design.primaryButton(activity, "Log Workout");
            log.setOnClickListener(v -> {
                // Each field is parsed with a fallback of 0. For example, sets "3", reps "",
                // weight "2.5" and minutes "abc" give 3, 0, 2.5 and 0. Intensity is always
                // "moderate".
                JSONObject saved = Storage.markTodayPlanItemDone(activity, item.optString("id", ""), parseInt(sets.getText().toString(), 0), parseInt(reps.getText().toString(), 0), parseDouble(weight.getText().toString(), 0), parseLong(duration.getText().toString(), 0), "moderate", notes.getText().toString());
                // An empty result shows "Could not save" and leaves the sheet open, so the user's
                // entries are kept.
                Toast.makeText(activity, saved.length() > 0 ? "Workout logged" : "Could not save", Toast.LENGTH_SHORT).show();
                if (saved.length() > 0) Design.dismissSheet(dialog, onSaved);
            });
            body.addView(log);

            TextView remove = Design.dangerLink(activity, "Remove from today");
            remove.setOnClickListener(v -> {
                // As in the completed-item sheet, the item is removed at once, with no
                // confirmation, and the sheet closes with onSaved.
                Storage.removeTodayPlanItem(activity, item.optString("id", ""));
                Design.dismissSheet(dialog, onSaved);
            });
            body.addView(remove);
        });
    }

    private static void addStarterRowsToPlan(Activity activity, LinearLayout content, Dialog dialog, Runnable onSaved) {
        // The presets are copied into a list so the same two-per-row walk as the other grids can
        // be used. Spacers here are 42dp tall.
        addSection(content, activity, "Quick picks");
        List<String[]> all = new ArrayList<>();
        for (String[] row : WORKOUT_PRESETS) all.add(row);
        for (int i = 0; i < all.size(); i += 2) {
            LinearLayout row = Design.row(activity);
            for (int offset = 0; offset < 2; offset++) {
                int index = i + offset;
                if (index >= all.size()) {
                    row.addView(new View(activity), new LinearLayout.LayoutParams(0, Design.dp(42), 1));
                    continue;
                }
                String name = all.get(index)[0];
                // A row with no second element gets an empty category.
                String category = all.get(index).length > 1 ? all.get(index)[1] : "";
                TextView chip = Design.chip(activity, Storage.defaultWorkoutEmoji(category, name) + " " + name, false);
                chip.setOnClickListener(v -> addPresetToToday(activity, name, category, dialog, onSaved));
                row.addView(chip, Design.chipLp());
            }
            content.addView(row);
        }
    }

    /**
     * Reuses a library entry whose trimmed name matches, ignoring case under Locale.US, so "
     * push-ups " matches "Push-Ups". The first match wins, and a new entry is created only when
     * none matches.
     */
    private static void addPresetToToday(Activity activity, String name, String category, Dialog dialog, Runnable onSaved) {
        JSONObject existing = new JSONObject();
        JSONArray library = Storage.allWorkoutLibrary(activity);
        String target = name == null ? "" : name.trim().toLowerCase(Locale.US);
        for (int i = 0; i < library.length(); i++) {
            JSONObject row = library.optJSONObject(i);
            if (row != null && row.optString("name", "").trim().toLowerCase(Locale.US).equals(target)) {
                existing = row;
                break;
            }
        }
        // existing is still the empty placeholder object exactly when the loop found no match.
        if (existing.length() <= 0) {
            existing = Storage.addWorkoutLibraryItem(activity, name, category, "", Storage.defaultWorkoutEmoji(category, name));
        }
        // If creation gave back an empty object, the && skips the plan add and added is false.
        boolean added = existing.length() > 0 && Storage.addTodayPlanItemFromLibrary(activity, existing.optString("id", ""));
        Toast.makeText(activity, added ? "Added to today's plan" : "Already in today's plan", Toast.LENGTH_SHORT).show();
        // The sheet closes with onSaved whatever the outcome, after the toast.
        Design.dismissSheet(dialog, onSaved);
    }

    /**
     * Shows up to 4 recent names as preset chips. With no logs it adds nothing, not even the
     * section title.
     */
    private static void addRecentWorkoutChips(Activity activity, LinearLayout content, EditText name, EditText category, EditText emoji) {
        List<String[]> recent = recentWorkoutNames(activity, 4);
        if (recent.isEmpty()) return;
        addSection(content, activity, "Recent");
        addPresetRows(activity, content, recent, (label, group) -> {
            name.setText(label);
            category.setText(group);
            emoji.setText(Storage.defaultWorkoutEmoji(group, label));
        });
    }

    private static List<String[]> recentWorkoutNames(Activity activity, int max) {
        JSONArray logs = Storage.allExerciseLogs(activity);
        HashSet<String> seen = new HashSet<>();
        List<String[]> out = new ArrayList<>();
        // Walks the logs from the last entry backwards and stops once max names are collected.
        // Matching ignores case, and the first spelling found is kept. For example, logs [Squats,
        // push-ups, Push-Ups] give [Push-Ups, Squats].
        for (int i = logs.length() - 1; i >= 0 && out.size() < max; i--) {
            JSONObject row = logs.optJSONObject(i);
            if (row == null) continue;
            String name = row.optString("name", "").trim();
            if (name.isEmpty()) continue;
            String key = name.toLowerCase(Locale.US);
            if (seen.contains(key)) continue;
            seen.add(key);
            out.add(new String[]{name, row.optString("categoryLabel", "")});
        }
        return out;
    }

    /**
     * Delegates with no emoji field and no preview, so a tap changes only the name and category.
     */
    private static void addWorkoutPresetRows(Activity activity, LinearLayout content, EditText name, EditText category) {
        addWorkoutPresetRows(activity, content, name, category, null, null);
    }

    private static void addWorkoutPresetRows(Activity activity, LinearLayout content, EditText name, EditText category, EditText emoji) {
        addWorkoutPresetRows(activity, content, name, category, emoji, null);
    }

    /**
     * A tap writes the name and category, then computes the emoji once and uses it for both the
     * emoji field and the preview. Each of those is updated only when it is not null.
     */
    private static void addWorkoutPresetRows(Activity activity, LinearLayout content, EditText name, EditText category, EditText emoji, TextView selectedPreview) {
        List<String[]> values = new ArrayList<>();
        for (String[] row : WORKOUT_PRESETS) values.add(row);
        addPresetRows(activity, content, values, (label, group) -> {
            name.setText(label);
            category.setText(group);
            String selectedEmoji = Storage.defaultWorkoutEmoji(group, label);
            if (emoji != null) emoji.setText(selectedEmoji);
            if (selectedPreview != null) selectedPreview.setText(selectedWorkoutSummary(selectedEmoji, label, group));
        });
    }

    private static String selectedWorkoutSummary(String emoji, String name, String category) {
        // Blank or null parts fall back to a star, "Workout" and "Custom". For example, ("", "
        // Squats ", null) gives "Selected: ⭐ Squats · Custom".
        String shownEmoji = emoji == null || emoji.trim().isEmpty() ? "⭐" : emoji.trim();
        String shownName = name == null || name.trim().isEmpty() ? "Workout" : name.trim();
        String shownCategory = category == null || category.trim().isEmpty() ? "Custom" : category.trim();
        return "Selected: " + shownEmoji + " " + shownName + " · " + shownCategory;
    }

    /**
     * Callback for a tapped preset chip. It receives the chip's name and category, the latter
     * possibly empty.
     */
    private interface PresetAction {
        void apply(String label, String category);
    }

    /**
     * Lays out chips two per row, each showing the derived emoji and the name. An odd count ends
     * with a 46dp spacer, and a row with no category element yields "".
     */
    private static void addPresetRows(Activity activity, LinearLayout content, List<String[]> values, PresetAction action) {
        for (int i = 0; i < values.size(); i += 2) {
            LinearLayout row = Design.row(activity);
            for (int offset = 0; offset < 2; offset++) {
                int index = i + offset;
                if (index >= values.size()) {
                    row.addView(new View(activity), new LinearLayout.LayoutParams(0, Design.dp(46), 1));
                    continue;
                }
                String label = values.get(index)[0];
                String category = values.get(index).length > 1 ? values.get(index)[1] : "";
                TextView chip = Design.chip(activity, Storage.defaultWorkoutEmoji(category, label) + " " + label, false);
                chip.setOnClickListener(v -> action.apply(label, category));
                row.addView(chip, Design.chipLp());
            }
            content.addView(row);
        }
    }

    /**
     * With no name, no emoji field and no rebuild, a tap changes only the category text.
     */
    private static void addCategoryRows(Activity activity, LinearLayout content, EditText category) {
        addCategoryRows(activity, content, null, category, null, null);
    }

    private static void addCategoryRows(Activity activity, LinearLayout content, EditText name, EditText category, EditText emoji, Runnable rebuild) {
        addValueRows(activity, content, CATEGORY_PRESETS, value -> {
            // "Other" clears the field, but the emoji is still derived from "Other". A null name
            // field counts as an empty name.
            category.setText(value.equals("Other") ? "" : value);
            if (emoji != null) emoji.setText(Storage.defaultWorkoutEmoji(value, name == null ? "" : name.getText().toString()));
            if (rebuild != null) rebuild.run();
        });
    }

    /**
     * A tap writes the emoji straight into the field, with no rebuild and no preview update.
     */
    private static void addEmojiRows(Activity activity, LinearLayout content, EditText emoji) {
        addValueRows(activity, content, new String[]{"💪", "🔥", "⬆️", "🦵", "🧗", "🪵", "⭐"}, emoji::setText);
    }

    private static void addQuickSetRows(Activity activity, LinearLayout content, EditText sets, EditText reps) {
        // "Clear" empties both fields. The other labels are split on "x", so "3 x 20" becomes ["3
        // ", " 20"] and then, trimmed, sets 3 and reps 20.
        addValueRows(activity, content, new String[]{"3 x 20", "2 x 15", "1 x 20", "Clear"}, value -> {
            if ("Clear".equals(value)) {
                sets.setText("");
                reps.setText("");
                return;
            }
            String[] parts = value.split("x");
            // A label that does not split into exactly two parts leaves both fields unchanged.
            if (parts.length == 2) {
                sets.setText(parts[0].trim());
                reps.setText(parts[1].trim());
            }
        });
    }

    /**
     * Plain-text chips, two per row, with a 46dp spacer for an odd count. For example, the seven
     * emoji labels make four rows, and the last one holds a single chip.
     */
    private static void addValueRows(Activity activity, LinearLayout content, String[] values, ValueAction action) {
        for (int i = 0; i < values.length; i += 2) {
            LinearLayout row = Design.row(activity);
            for (int offset = 0; offset < 2; offset++) {
                int index = i + offset;
                if (index >= values.length) {
                    row.addView(new View(activity), new LinearLayout.LayoutParams(0, Design.dp(46), 1));
                    continue;
                }
                String label = values[index];
                TextView chip = Design.chip(activity, label, false);
                chip.setOnClickListener(v -> action.apply(label));
                row.addView(chip, Design.chipLp());
            }
            content.addView(row);
        }
    }

    private static void addSection(LinearLayout content, Activity activity, String text) {
        TextView label = Design.sectionTitle(activity, text);
        // The 8dp top padding separates each section from the row above it, and the 3dp bottom
        // padding keeps the title close to its own chips.
        label.setPadding(0, Design.dp(8), 0, Design.dp(3));
        content.addView(label);
    }

    /**
     * Places the label above its input in the body. This is the full-width counterpart of column.
     */
    private static void addField(LinearLayout content, Activity activity, String label, EditText input) {
        content.addView(Design.fieldLabel(activity, label));
        content.addView(input);
    }

    /**
     * Stacks the label above its input in a vertical layout, so two of them can sit side by side
     * in a weighted row.
     */
    private static LinearLayout column(Activity activity, String label, EditText input) {
        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        col.addView(Design.fieldLabel(activity, label));
        col.addView(input);
        return col;
    }

    private static int parseInt(String raw, int fallback) {
        try {
            // Null becomes "", which fails to parse and returns the fallback. Any exception gives
            // the fallback, so " 12 " gives 12, while "1.5" and "99999999999" (out of int range)
            // both give the fallback.
            return Integer.parseInt(raw == null ? "" : raw.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    private static long parseLong(String raw, long fallback) {
        try {
            // Follows the same rules as parseInt but with long range, so the minutes value can
            // exceed int limits before falling back.
            return Long.parseLong(raw == null ? "" : raw.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    private static double parseDouble(String raw, double fallback) {
        try {
            // Follows the same null and exception handling, so "2.5" gives 2.5 and "" gives the
            // fallback.
            return Double.parseDouble(raw == null ? "" : raw.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Callback for a tapped value chip. It receives the chip's label text exactly as shown.
     */
    private interface ValueAction {
        void apply(String value);
    }
}
