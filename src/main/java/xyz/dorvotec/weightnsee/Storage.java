/*
 * Stores all of the app's local data in one private SharedPreferences file. Plain settings sit
 * under their own keys, and each list (reminders, weigh-ins, archived steps, step goals, photos,
 * water, food, exercise logs, the workout library, today's plan, saved workouts) is a JSON array
 * string. Each change reads that string, edits the org.json objects in memory and writes the whole
 * array back with one apply(). Every date key is an ISO string in the America/New_York zone.
 * Readers such as currentSteps, todayPlanItems and newlyReachedGoals first roll per-day state
 * forward when that Eastern date has changed. Step counts come from a cumulative hardware counter,
 * directly detected steps or a Health Connect daily total, and GPS fixes are filtered one by one
 * into an active-workout object that holds distance, moving time and smoothed speed until the
 * workout is finished.
 */
package xyz.dorvotec.weightnsee;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only holder of storage helpers; the private constructor below stops it from being
 * instantiated.
 */
public final class Storage {
    /**
     * Name of the single preferences file behind every key in this class, so resetAllLocalData
     * clearing it wipes profile, logs and settings together.
     */
    private static final String PREFS = "fit_checkin_mvp";

    private static final String KEY_PROFILE_COMPLETE = "profile_complete";
    private static final String KEY_PROFILE_NAME = "profile_name";
    private static final String KEY_PROFILE_GENDER = "profile_gender";
    private static final String KEY_PROFILE_HEIGHT_INCHES = "profile_height_inches";
    private static final String KEY_PROFILE_AGE_YEARS = "profile_age_years";
    private static final String KEY_PROFILE_WEIGHT_LB = "profile_weight_lb";
    private static final String KEY_WEIGHT_GOAL_LB = "weight_goal_lb";
    private static final String KEY_REMINDERS_JSON = "reminders_json";

    /**
     * Phone step state for the day named by step_day: baseline is the raw cumulative sensor
     * reading that counts as zero, day_offset carries steps kept across a sensor reset, current is
     * today's count, and last_total is the latest raw total, which becomes the next day's baseline
     * on rollover.
     */
    private static final String KEY_STEP_DAY = "step_day";
    private static final String KEY_STEP_BASELINE = "step_baseline";
    private static final String KEY_STEP_DAY_OFFSET = "step_day_offset";
    private static final String KEY_STEP_CURRENT = "step_current";
    private static final String KEY_STEP_LAST_TOTAL = "step_last_total";
    private static final String KEY_STEP_LAST_EVENT_MS = "step_last_event_ms";
    /**
     * Archive of past days as rows of {date, steps}, written when the day rolls over and read back
     * by stepsForDate for any day but today.
     */
    private static final String KEY_STEPS_JSON = "steps_json";
    private static final String KEY_STEP_GOALS_JSON = "step_goals_json";
    /**
     * Date and id list of step goals already announced, so newlyReachedGoals reports each goal at
     * most once per Eastern day.
     */
    private static final String KEY_GOALS_REACHED_DATE = "goals_reached_date";
    private static final String KEY_GOALS_REACHED_JSON = "goals_reached_json";
    /**
     * When enabled and the stored date equals today, currentSteps reports the Health Connect total
     * instead of the phone count.
     */
    private static final String KEY_HEALTH_CONNECT_STEPS_ENABLED = "health_connect_steps_enabled";
    private static final String KEY_HEALTH_CONNECT_STEPS_DATE = "health_connect_steps_date";
    private static final String KEY_HEALTH_CONNECT_STEPS_TODAY = "health_connect_steps_today";
    private static final String KEY_HEALTH_CONNECT_LAST_SYNC_MS = "health_connect_last_sync_ms";
    private static final String KEY_HEALTH_CONNECT_LAST_STATUS = "health_connect_last_status";

    /**
     * Written together by setStrideCalibration and removed together by clearStrideCalibration; the
     * calibrated stride overrides the height-based estimate.
     */
    private static final String KEY_STRIDE_CALIBRATED_INCHES = "stride_calibrated_inches";
    private static final String KEY_STRIDE_CALIBRATION_DISTANCE_MI = "stride_calibration_distance_mi";
    private static final String KEY_STRIDE_CALIBRATION_STEPS = "stride_calibration_steps";
    private static final String KEY_STRIDE_CALIBRATION_DATE = "stride_calibration_date";

    private static final String KEY_LOCK_SCREEN_STEP_DETAILS = "lock_screen_step_details";
    private static final String KEY_UPDATE_AUTO_CHECK = "update_auto_check";
    private static final String KEY_UPDATE_NOTIFICATIONS = "update_notifications";
    private static final String KEY_UPDATE_BACKGROUND_CHECK = "update_background_check";
    private static final String KEY_UPDATE_LAST_CHECK_MS = "update_last_check_ms";
    private static final String KEY_UPDATE_LAST_VERSION_CODE = "update_last_version_code";
    private static final String KEY_UPDATE_LAST_VERSION_NAME = "update_last_version_name";
    private static final String KEY_UPDATE_LAST_APK_URL = "update_last_apk_url";
    private static final String KEY_UPDATE_LAST_PAGE_URL = "update_last_page_url";
    private static final String KEY_UPDATE_LAST_PUSH_ID = "update_last_push_id";
    private static final String KEY_UPDATE_LAST_SITE_REVISION = "update_last_site_revision";
    private static final String KEY_UPDATE_LAST_NOTICE_TITLE = "update_last_notice_title";
    private static final String KEY_UPDATE_LAST_NOTICE_MESSAGE = "update_last_notice_message";
    private static final String KEY_UPDATE_LAST_STATUS = "update_last_status";
    private static final String KEY_UPDATE_LAST_NOTIFIED_CODE = "update_last_notified_code";
    private static final String KEY_UPDATE_LAST_NOTIFIED_PUSH_ID = "update_last_notified_push_id";

    private static final String KEY_WIDGET_STYLE = "widget_style";
    private static final String KEY_WIDGET_TAP_ACTION = "widget_tap_action";
    private static final String KEY_WIDGET_SHOW_WATER = "widget_show_water";
    private static final String KEY_WIDGET_SHOW_FOOD = "widget_show_food";
    private static final String KEY_WIDGET_SHOW_WEIGHT = "widget_show_weight";

    /**
     * Walking-session keys; clearWalkingState sets the state to idle and removes the start,
     * last-move, step and active-second values.
     */
    private static final String KEY_WALK_STATE = "walk_state";
    private static final String KEY_WALK_START_MS = "walk_start_ms";
    private static final String KEY_WALK_LAST_MOVE_MS = "walk_last_move_ms";
    private static final String KEY_WALK_STEPS = "walk_steps";
    private static final String KEY_WALK_ACTIVE_SECONDS = "walk_active_seconds";
    private static final String KEY_WALK_SESSIONS_JSON = "walk_sessions_json";
    private static final String KEY_WALK_IGNORED_STEPS = "walk_ignored_steps";
    private static final String KEY_WALK_LAST_IGNORED_REASON = "walk_last_ignored_reason";

    /**
     * Holds one in-progress stride calibration as a JSON object; absent when no calibration walk
     * is running.
     */
    private static final String KEY_WALK_CALIBRATION_JSON = "walk_calibration_json";

    private static final String KEY_WATER_LOGS_JSON = "water_logs_json";
    private static final String KEY_FOOD_LOGS_JSON = "food_logs_json";
    private static final String KEY_WATER_GOAL_OZ = "water_goal_oz";
    private static final String KEY_CALORIE_TARGET = "calorie_target";
    private static final String KEY_PROTEIN_TARGET_G = "protein_target_g";

    private static final String KEY_WEIGHTS_JSON = "weights_json";
    private static final String KEY_PICTURES_JSON = "pictures_json";
    private static final String KEY_PHOTO_SETS_JSON = "photo_sets_json";
    /**
     * Set once photo sets have been built from the legacy flat picture list, so the migration in
     * allPhotoSets does not run again.
     */
    private static final String KEY_PHOTO_SETS_MIGRATED = "photo_sets_migrated";

    private static final String KEY_WORKOUT_LIBRARY_JSON = "workout_library_json";
    private static final String KEY_WORKOUT_LIBRARY_SEEDED = "workout_library_seeded";
    /**
     * Starter-set version; 2 means the current six starters have been written or migrated, which
     * stops ensureStarterWorkoutLibrary from reseeding an emptied library.
     */
    private static final String KEY_WORKOUT_STARTER_SET_VERSION = "workout_starter_set_version";
    /**
     * Today's plan is valid only for the date stored here; a different date makes todayPlanItems
     * start an empty plan.
     */
    private static final String KEY_TODAY_PLAN_DATE = "today_workout_plan_date";
    private static final String KEY_TODAY_PLAN_JSON = "today_workout_plan_json";

    private static final String KEY_EXERCISES_JSON = "exercise_logs_json";

    private static final String KEY_WORKOUTS_JSON = "workouts_json";
    /**
     * The one recording or paused GPS workout, stored as a JSON object and rewritten after every
     * accepted or ignored fix.
     */
    private static final String KEY_ACTIVE_WORKOUT_JSON = "active_workout_json";

    /**
     * Walking states; clearWalkingState writes the idle value.
     */
    private static final String STATE_IDLE = "idle";
    private static final String STATE_PENDING = "pending";
    private static final String STATE_ACTIVE = "active";

    private static final int WALK_START_MIN_STEPS = 25;
    private static final int WALK_MIN_SAVE_STEPS = 300;
    private static final long WALK_MIN_SAVE_SECONDS = 300L;

    private static final long MAX_SESSION_EVENT_GAP_MS = 180_000L;
    private static final long MAX_ACTIVE_GAP_CREDIT_MS = 90_000L;
    /**
     * GPS limits used by addWorkoutLocation: a segment implying more than 16 mph is dropped as a
     * jump, fixes with accuracy worse than 35 m are ignored as weak, and only fixes within 18 m
     * may supply an instant speed.
     */
    private static final double WORKOUT_MAX_ACCEPTED_MPH = 16.0;
    private static final double WORKOUT_STATIONARY_SPEED_MPH = 1.2;
    private static final float WORKOUT_MAX_ACCURACY_M = 35f;
    private static final float WORKOUT_TOP_SPEED_ACCURACY_M = 18f;
    /**
     * Segments shorter than 4 m add no distance and may count as drift, and a segment must reach 5
     * m before it can feed a speed sample.
     */
    private static final double WORKOUT_MIN_KEEP_SEGMENT_M = 4.0;
    private static final double WORKOUT_MIN_SPEED_SAMPLE_SEGMENT_M = 5.0;
    /**
     * The first four accepted fixes are a warm-up: they set the last position and accuracy totals
     * but add no distance or speed.
     */
    private static final int WORKOUT_READY_POINTS = 4;
    /**
     * Average accuracy above 18 m keeps workout confidence at medium at best.
     */
    private static final float WORKOUT_GOOD_ACCURACY_M = 18f;
    /**
     * Route points stop being appended after this many; later fixes still update distance and
     * speed.
     */
    private static final int WORKOUT_MAX_POINTS = 2600;

    /**
     * Every day boundary uses New York time whatever the device zone, so the day changes at
     * midnight Eastern.
     */
    public static final ZoneId EASTERN_ZONE = ZoneId.of("America/New_York");
    /**
     * yyyy-MM-dd strings; every per-day record is matched by exact equality on this form.
     */
    private static final DateTimeFormatter ISO_DATE = DateTimeFormatter.ISO_LOCAL_DATE;

    private Storage() {}

    /**
     * Each call opens the same private preferences file by name; every getter and setter in this
     * class goes through it.
     */
    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Today's Eastern date as an ISO string, the key used for weights, steps, food, water,
     * exercise logs, photo sets and plans.
     */
    public static String todayEastern() {
        return LocalDate.now(EASTERN_ZONE).format(ISO_DATE);
    }

    /**
     * Formats the given LocalDate with no zone conversion, so callers pass dates already computed
     * in EASTERN_ZONE.
     */
    public static String dateEastern(LocalDate date) {
        return date.format(ISO_DATE);
    }

    /**
     * Converts an instant to its Eastern calendar date; for example, an instant at 02:30 UTC falls
     * on the previous Eastern day for most of the year.
     */
    public static String dateEastern(long epochMs) {
        return Instant.ofEpochMilli(epochMs).atZone(EASTERN_ZONE).toLocalDate().format(ISO_DATE);
    }

    /**
     * Builds the label through timeLabel and strips the zone suffix, so 17:05 Eastern becomes
     * "5:05 PM".
     */
    public static String timeEastern(long epochMs) {
        ZonedDateTime zdt = Instant.ofEpochMilli(epochMs).atZone(EASTERN_ZONE);
        return timeLabel(zdt.getHour(), zdt.getMinute()).replace(" Eastern", "");
    }

    /**
     * The hour wraps into 0..23 (-1 becomes 23, 25 becomes 1), while the minute is clamped, not
     * wrapped. Hour 0 yields 12 AM, 12 yields 12 PM and 13 yields 1 PM.
     */
    public static String timeLabel(int hour, int minute) {
        hour = ((hour % 24) + 24) % 24;
        String ampm = hour >= 12 ? "PM" : "AM";
        int h12 = hour % 12;
        if (h12 == 0) h12 = 12;
        return String.format(Locale.US, "%d:%02d %s Eastern", h12, clampMinute(minute), ampm);
    }

    /**
     * Returns a freshly parsed array, so edits to it are not saved unless written back under the
     * reminders key.
     */
    public static JSONArray allReminders(Context context) {
        return readArray(context, KEY_REMINDERS_JSON);
    }

    /**
     * Linear search by id that returns the first match from a fresh parse, or null; id must be
     * non-null because equals is called on it.
     */
    public static JSONObject reminderById(Context context, String id) {
        JSONArray reminders = allReminders(context);
        for (int i = 0; i < reminders.length(); i++) {
            JSONObject reminder = reminders.optJSONObject(i);
            if (reminder != null && id.equals(reminder.optString("id"))) return reminder;
        }
        return null;
    }

    /**
     * The id joins the current milliseconds with the list length, so two adds in the same
     * millisecond still differ when the list has grown. Name, time and texts are cleaned or
     * clamped, new reminders start enabled, and a JSONException is rethrown as
     * IllegalStateException.
     */
    public static String addReminder(Context context, String name, int hour, int minute, String title, String message) {
        JSONArray reminders = allReminders(context);
        String id = "rem_" + System.currentTimeMillis() + "_" + reminders.length();
        try {
            JSONObject row = new JSONObject();
            row.put("id", id);
            row.put("name", cleanReminderName(name));
            row.put("hour", clampHour(hour));
            row.put("minute", clampMinute(minute));
            row.put("title", cleanNotificationTitle(title));
            row.put("message", cleanNotificationMessage(message));
            row.put("enabled", true);
            row.put("createdAt", System.currentTimeMillis());
            reminders.put(row);
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so an immediate re-read in this process sees the new reminder.
            prefs(context).edit().putString(KEY_REMINDERS_JSON, reminders.toString()).apply();
            return id;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Overwrites every editable field of the first reminder whose id matches; the array is written
     * back even when no id matches, which leaves it unchanged.
     */
    public static void updateReminder(Context context, String id, String name, int hour, int minute, String title, String message, boolean enabled) {
        JSONArray reminders = allReminders(context);
        for (int i = 0; i < reminders.length(); i++) {
            JSONObject row = reminders.optJSONObject(i);
            if (row == null || !id.equals(row.optString("id"))) continue;
            try {
                row.put("name", cleanReminderName(name));
                row.put("hour", clampHour(hour));
                row.put("minute", clampMinute(minute));
                row.put("title", cleanNotificationTitle(title));
                row.put("message", cleanNotificationMessage(message));
                row.put("enabled", enabled);
            } catch (JSONException ignored) {}
            // Stops after the first match, so a duplicated id only has its first row edited.
            break;
        }
        prefs(context).edit().putString(KEY_REMINDERS_JSON, reminders.toString()).apply();
    }

    /**
     * Rebuilds the list without rows carrying this id; entries that are not JSON objects are
     * dropped as well.
     */
    public static void deleteReminder(Context context, String id) {
        JSONArray source = allReminders(context);
        JSONArray kept = new JSONArray();
        for (int i = 0; i < source.length(); i++) {
            JSONObject row = source.optJSONObject(i);
            if (row != null && !id.equals(row.optString("id"))) kept.put(row);
        }
        prefs(context).edit().putString(KEY_REMINDERS_JSON, kept.toString()).apply();
    }

    /**
     * A reminder without an "enabled" field counts as enabled, matching remindersSummary.
     */
    public static boolean hasEnabledReminders(Context context) {
        JSONArray reminders = allReminders(context);
        for (int i = 0; i < reminders.length(); i++) {
            JSONObject row = reminders.optJSONObject(i);
            if (row != null && row.optBoolean("enabled", true)) return true;
        }
        return false;
    }

    /**
     * Counts enabled reminders and labels the first enabled one in list order, not the earliest by
     * time; a missing hour defaults to 8 and a missing minute to 0. One enabled reminder at 7:30
     * gives "1 reminder • 7:30 AM", and three give "3 reminders".
     */
    public static String remindersSummary(Context context) {
        JSONArray reminders = allReminders(context);
        int enabled = 0;
        String next = "";
        for (int i = 0; i < reminders.length(); i++) {
            JSONObject row = reminders.optJSONObject(i);
            if (row == null || !row.optBoolean("enabled", true)) continue;
            enabled++;
            if (next.isEmpty()) {
                next = timeLabel(row.optInt("hour", 8), row.optInt("minute", 0)).replace(" Eastern", "");
            }
        }
        if (enabled == 0) return "No reminders";
        return enabled == 1 ? "1 reminder • " + next : enabled + " reminders";
    }

    /**
     * Set to true by both setProfile and setProfileInfo; false until one of them has run.
     */
    public static boolean isProfileComplete(Context context) {
        return prefs(context).getBoolean(KEY_PROFILE_COMPLETE, false);
    }

    public static void setProfileComplete(Context context, boolean complete) {
        prefs(context).edit().putBoolean(KEY_PROFILE_COMPLETE, complete).apply();
    }

    /**
     * The stored name is cleaned again on read, so an unset name returns an empty string rather
     * than null.
     */
    public static String profileName(Context context) {
        return cleanDisplayName(prefs(context).getString(KEY_PROFILE_NAME, ""));
    }

    /**
     * Collapses runs of whitespace to one space, cuts to 24 characters, then trims again in case
     * the cut left a trailing space.
     */
    public static String cleanDisplayName(String value) {
        String clean = value == null ? "" : value.trim().replaceAll("\\s+", " ");
        if (clean.length() > 24) clean = clean.substring(0, 24).trim();
        return clean;
    }

    /**
     * Returns "" when the name is acceptable, otherwise the first failing message. Checks run in
     * order: length after collapsing spaces (2 to 24), link or email markers, then allowed
     * characters. "Al" passes, "A" fails on length, and "me@x" fails on the contact rule before
     * the character check.
     */
    public static String validateDisplayName(String value) {
        String name = value == null ? "" : value.trim().replaceAll("\\s+", " ");
        if (name.length() < 2) return "Enter a display name.";
        if (name.length() > 24) return "Use 24 characters or fewer.";
        String lower = name.toLowerCase(Locale.US);
        if (lower.contains("http") || lower.contains("www.") || lower.contains("@")) {
            return "Do not use links, emails, or contact info.";
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            boolean ok = Character.isLetterOrDigit(c) || Character.isWhitespace(c) || c == '.' || c == '_' || c == '-' || c == '\'';
            if (!ok) return "Use letters, numbers, spaces, or basic punctuation.";
        }
        return "";
    }

    /**
     * Unset gender reads as "neutral"; written values pass through normalizeGender, which maps
     * anything unrecognised to "male".
     */
    public static String profileGender(Context context) {
        return prefs(context).getString(KEY_PROFILE_GENDER, "neutral");
    }

    /**
     * Zero means unset; the setters clamp stored heights to 36..96 inches.
     */
    public static int profileHeightInches(Context context) {
        return prefs(context).getInt(KEY_PROFILE_HEIGHT_INCHES, 0);
    }


    /**
     * Values outside 13..120, including the unset 0, read back as 0, which callers treat as no
     * age.
     */
    public static int profileAgeYears(Context context) {
        int age = prefs(context).getInt(KEY_PROFILE_AGE_YEARS, 0);
        return age >= 13 && age <= 120 ? age : 0;
    }

    /**
     * Stored as a float, so a weight such as 180.1 comes back with float precision when widened to
     * double.
     */
    public static double profileWeightLb(Context context) {
        return prefs(context).getFloat(KEY_PROFILE_WEIGHT_LB, 0f);
    }

    /**
     * The most recently appended weigh-in wins over the profile weight; the result is 0 only when
     * neither exists.
     */
    public static double currentWeightForCalories(Context context) {
        double latest = latestWeight(context);
        double profile = profileWeightLb(context);
        return latest > 0 ? latest : profile;
    }

    /**
     * Keeps the stored name and weight and sets gender and height.
     */
    public static void setProfile(Context context, String gender, int heightInches) {
        setProfile(context, profileName(context), gender, heightInches, profileWeightLb(context));
    }

    /**
     * Keeps the stored name and replaces the weight.
     */
    public static void setProfile(Context context, String gender, int heightInches, double weightLb) {
        setProfile(context, profileName(context), gender, heightInches, weightLb);
    }

    /**
     * One editor commits all fields together. A weight of 0 or less is stored as 0 (unset);
     * anything else is clamped to 50..800 lb, and the profile is marked complete.
     */
    public static void setProfile(Context context, String name, String gender, int heightInches, double weightLb) {
        prefs(context).edit()
                .putString(KEY_PROFILE_NAME, cleanDisplayName(name))
                .putString(KEY_PROFILE_GENDER, normalizeGender(gender))
                .putInt(KEY_PROFILE_HEIGHT_INCHES, clampHeight(heightInches))
                .putFloat(KEY_PROFILE_WEIGHT_LB, weightLb > 0 ? (float) clampWeight(weightLb) : 0f)
                .putBoolean(KEY_PROFILE_COMPLETE, true)
                .apply();
    }

    /**
     * Keeps the stored age; since profileAgeYears returns 0 for unset, an unset age stays 0
     * through the five-argument form.
     */
    public static void setProfileInfo(Context context, String name, String gender, int heightInches) {
        setProfileInfo(context, name, gender, heightInches, profileAgeYears(context));
    }

    /**
     * A positive age is clamped to 13..120 (5 becomes 13); zero or negative stores 0, meaning
     * unset.
     */
    public static void setProfileInfo(Context context, String name, String gender, int heightInches, int ageYears) {
        prefs(context).edit()
                .putString(KEY_PROFILE_NAME, cleanDisplayName(name))
                .putString(KEY_PROFILE_GENDER, normalizeGender(gender))
                .putInt(KEY_PROFILE_HEIGHT_INCHES, clampHeight(heightInches))
                .putInt(KEY_PROFILE_AGE_YEARS, ageYears > 0 ? clampAge(ageYears) : 0)
                .putBoolean(KEY_PROFILE_COMPLETE, true)
                .apply();
    }

    /**
     * Unlike setProfileInfo this clamps every value, so passing 0 stores 13.
     */
    public static void setProfileAgeYears(Context context, int ageYears) {
        prefs(context).edit()
                .putInt(KEY_PROFILE_AGE_YEARS, clampAge(ageYears))
                .apply();
    }

    public static void setProfileName(Context context, String name) {
        prefs(context).edit().putString(KEY_PROFILE_NAME, cleanDisplayName(name)).apply();
    }

    public static void setProfileGender(Context context, String gender) {
        prefs(context).edit().putString(KEY_PROFILE_GENDER, normalizeGender(gender)).apply();
    }

    public static void setProfileHeightInches(Context context, int heightInches) {
        prefs(context).edit().putInt(KEY_PROFILE_HEIGHT_INCHES, clampHeight(heightInches)).apply();
    }

    /**
     * No zero check here, so 0 is clamped up and stored as 50.
     */
    public static void setProfileWeightLb(Context context, double weightLb) {
        prefs(context).edit().putFloat(KEY_PROFILE_WEIGHT_LB, (float) clampWeight(weightLb)).apply();
    }

    /**
     * Stored goals outside 50..1000 read as 0 (no goal); setWeightGoalLb clamps written goals to
     * 50..800.
     */
    public static double weightGoalLb(Context context) {
        double goal = prefs(context).getFloat(KEY_WEIGHT_GOAL_LB, 0f);
        return goal >= 50 && goal <= 1000 ? goal : 0;
    }

    /**
     * Zero or negative clears the goal key instead of storing a clamped value.
     */
    public static void setWeightGoalLb(Context context, double goalLb) {
        if (goalLb <= 0) {
            prefs(context).edit().remove(KEY_WEIGHT_GOAL_LB).apply();
            return;
        }
        prefs(context).edit().putFloat(KEY_WEIGHT_GOAL_LB, (float) clampWeight(goalLb)).apply();
    }

    public static boolean hasWeightGoal(Context context) {
        return weightGoalLb(context) > 0;
    }

    /**
     * Splits inches into feet and inches, so 70 becomes 5'10"; 0 or unset gives "Not set".
     */
    public static String profileHeightLabel(Context context) {
        int inches = profileHeightInches(context);
        if (inches <= 0) return "Not set";
        return (inches / 12) + "'" + (inches % 12) + "\"";
    }


    /**
     * A plausible calibrated stride wins; otherwise FitnessMath estimates one from gender and
     * height. With no height the result is 0.0, which distanceMilesFromSteps turns into zero
     * distance.
     */
    public static double estimatedStrideInches(Context context) {
        double calibrated = calibratedStrideInches(context);
        if (calibrated > 0) return calibrated;
        int height = profileHeightInches(context);
        if (height <= 0) return 0.0;
        return FitnessMath.strideInches(profileGender(context), height);
    }

    /**
     * Height-based estimate that ignores any calibration, exported alongside the estimate in use.
     */
    public static double defaultStrideInches(Context context) {
        int height = profileHeightInches(context);
        if (height <= 0) return 0.0;
        return FitnessMath.strideInches(profileGender(context), height);
    }

    /**
     * The stored value is checked again on read, so anything outside 12..60 inches counts as
     * uncalibrated.
     */
    public static double calibratedStrideInches(Context context) {
        double stride = prefs(context).getFloat(KEY_STRIDE_CALIBRATED_INCHES, 0f);
        return isPlausibleStride(stride) ? stride : 0.0;
    }

    public static boolean hasStrideCalibration(Context context) {
        return calibratedStrideInches(context) > 0;
    }

    public static double strideCalibrationDistanceMiles(Context context) {
        return prefs(context).getFloat(KEY_STRIDE_CALIBRATION_DISTANCE_MI, 0f);
    }

    public static int strideCalibrationSteps(Context context) {
        return prefs(context).getInt(KEY_STRIDE_CALIBRATION_STEPS, 0);
    }

    public static String strideCalibrationDate(Context context) {
        return prefs(context).getString(KEY_STRIDE_CALIBRATION_DATE, "");
    }

    /**
     * Stride in inches is 63,360 (inches per mile) times miles divided by steps: 1 mile over 2,112
     * steps gives 30 in. Distances outside (0, 100], fewer than 10 steps and strides outside
     * 12..60 in are rejected with false (1 mile in 1,000 steps gives 63.36 in and fails). On
     * success all four values are written together and dated today.
     */
    public static boolean setStrideCalibration(Context context, double distanceMiles, int steps) {
        if (distanceMiles <= 0 || distanceMiles > 100) return false;
        if (steps < 10) return false;
        double inches = 63360.0 * distanceMiles / steps;
        if (!isPlausibleStride(inches)) return false;
        prefs(context).edit()
                .putFloat(KEY_STRIDE_CALIBRATED_INCHES, (float) inches)
                .putFloat(KEY_STRIDE_CALIBRATION_DISTANCE_MI, (float) distanceMiles)
                .putInt(KEY_STRIDE_CALIBRATION_STEPS, steps)
                .putString(KEY_STRIDE_CALIBRATION_DATE, todayEastern())
                .apply();
        return true;
    }

    /**
     * Removes all four calibration values together, so estimatedStrideInches falls back to the
     * height-based stride.
     */
    public static void clearStrideCalibration(Context context) {
        prefs(context).edit()
                .remove(KEY_STRIDE_CALIBRATED_INCHES)
                .remove(KEY_STRIDE_CALIBRATION_DISTANCE_MI)
                .remove(KEY_STRIDE_CALIBRATION_STEPS)
                .remove(KEY_STRIDE_CALIBRATION_DATE)
                .apply();
    }

    /**
     * Zero when no stride is known; otherwise FitnessMath converts the steps with the stride in
     * use.
     */
    public static double distanceMilesFromSteps(Context context, int steps) {
        double stride = estimatedStrideInches(context);
        if (stride <= 0) return 0.0;
        return FitnessMath.distanceMiles(steps, stride);
    }

    /**
     * Under a mile shows two decimals and a mile or more shows one: 0.456 mi gives "0.46 mi est."
     * and 3.21 gives "3.2 mi est.".
     */
    public static String distanceLabel(Context context, int steps) {
        double miles = distanceMilesFromSteps(context, steps);
        if (miles <= 0) return "0.0 mi est.";
        return String.format(Locale.US, miles < 1.0 ? "%.2f mi est." : "%.1f mi est.", miles);
    }

    /**
     * Keeps one row per Eastern date: a second weigh-in today overwrites the weight in place and
     * keeps createdAt and position, while a new day appends a row. The log stores the weight
     * unclamped, but the profile weight is clamped to 50..800 in the same apply. A non-object
     * element makes getJSONObject throw, and that surfaces as IllegalStateException.
     */
    public static void saveWeightToday(Context context, double weightLb) {
        String today = todayEastern();
        JSONArray array = readArray(context, KEY_WEIGHTS_JSON);
        try {
            boolean updated = false;
            for (int i = 0; i < array.length(); i++) {
                JSONObject row = array.getJSONObject(i);
                if (today.equals(row.optString("date"))) {
                    row.put("weightLb", weightLb);
                    updated = true;
                    break;
                }
            }
            if (!updated) {
                JSONObject row = new JSONObject();
                row.put("date", today);
                row.put("weightLb", weightLb);
                row.put("createdAt", System.currentTimeMillis());
                array.put(row);
            }
            prefs(context).edit()
                    .putString(KEY_WEIGHTS_JSON, array.toString())
                    .putFloat(KEY_PROFILE_WEIGHT_LB, (float) clampWeight(weightLb))
                    .apply();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Saving a picture goes into today's photo set, which also appends a legacy record.
     */
    public static void savePicture(Context context, String type, String uri) {
        savePhotoInSet(context, type, uri);
    }

    /**
     * Legacy flat list of {id, date, type, uri}; savePhotoInSet still appends to it.
     */
    public static JSONArray allPictures(Context context) {
        return readArray(context, KEY_PICTURES_JSON);
    }

    /**
     * Builds photo sets once from the legacy list: if no sets exist and the migrated flag is
     * unset, the grouped result is stored and the flag set, even when the result is empty, so a
     * later empty set list does not trigger a second migration.
     */
    public static JSONArray allPhotoSets(Context context) {
        JSONArray sets = readArray(context, KEY_PHOTO_SETS_JSON);
        if (sets.length() > 0 || prefs(context).getBoolean(KEY_PHOTO_SETS_MIGRATED, false)) return sets;
        JSONArray migrated = migrateLegacyPictures(context);
        prefs(context).edit()
                .putString(KEY_PHOTO_SETS_JSON, migrated.toString())
                .putBoolean(KEY_PHOTO_SETS_MIGRATED, true)
                .apply();
        return migrated;
    }

    /**
     * Finds or creates today's set, puts the uri in its front or side slot and returns the uri it
     * replaced, or "" when the slot was empty. The set list is saved with the migrated flag, and a
     * legacy record is appended after it.
     */
    public static String savePhotoInSet(Context context, String type, String uri) {
        JSONArray sets = allPhotoSets(context);
        String today = todayEastern();
        int index = findPhotoSetByDate(sets, today);
        if (index < 0) {
            JSONObject set = newPhotoSet(today);
            sets.put(set);
            index = sets.length() - 1;
        }
        JSONObject set = sets.optJSONObject(index);
        String old = putPhotoIntoSet(set, type, uri);
        prefs(context).edit()
                .putString(KEY_PHOTO_SETS_JSON, sets.toString())
                .putBoolean(KEY_PHOTO_SETS_MIGRATED, true)
                .apply();
        saveLegacyPicture(context, type, uri);
        return old;
    }

    /**
     * Replaces one slot in the set with this id and returns the previous uri; an unknown id
     * returns "" and writes nothing.
     */
    public static String replacePhotoInSet(Context context, String setId, String type, String uri) {
        JSONArray sets = allPhotoSets(context);
        int index = findPhotoSetById(sets, setId);
        if (index < 0) return "";
        JSONObject set = sets.optJSONObject(index);
        String old = putPhotoIntoSet(set, type, uri);
        try {
            if (set != null) set.put("updatedAt", System.currentTimeMillis());
        } catch (JSONException ignored) {}
        prefs(context).edit()
                .putString(KEY_PHOTO_SETS_JSON, sets.toString())
                .putBoolean(KEY_PHOTO_SETS_MIGRATED, true)
                .apply();
        saveLegacyPicture(context, type, uri);
        return old;
    }

    /**
     * Returns the removed set, or null when no id matched; the list is rewritten either way and
     * legacy pictures are not touched.
     */
    public static JSONObject deletePhotoSet(Context context, String setId) {
        JSONArray sets = allPhotoSets(context);
        JSONArray kept = new JSONArray();
        JSONObject removed = null;
        for (int i = 0; i < sets.length(); i++) {
            JSONObject set = sets.optJSONObject(i);
            if (set != null && setId.equals(set.optString("id"))) {
                removed = set;
            } else if (set != null) {
                kept.put(set);
            }
        }
        prefs(context).edit()
                .putString(KEY_PHOTO_SETS_JSON, kept.toString())
                .putBoolean(KEY_PHOTO_SETS_MIGRATED, true)
                .apply();
        return removed;
    }

    /**
     * Rewrites the legacy entry at a position, reusing the existing object and its id (a new UUID
     * when it has none) and redating it to today. The type is stored as passed, not normalized; an
     * out-of-range index returns false.
     */
    public static boolean replacePictureAt(Context context, int index, String type, String uri) {
        JSONArray array = readArray(context, KEY_PICTURES_JSON);
        if (index < 0 || index >= array.length()) return false;
        JSONObject existing = array.optJSONObject(index);
        try {
            JSONObject row = existing == null ? new JSONObject() : existing;
            if (row.optString("id").isEmpty()) row.put("id", UUID.randomUUID().toString());
            row.put("date", todayEastern());
            row.put("type", type);
            row.put("uri", uri);
            row.put("updatedAt", System.currentTimeMillis());
            array.put(index, row);
            prefs(context).edit().putString(KEY_PICTURES_JSON, array.toString()).apply();
            return true;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Removes one legacy entry by position and keeps every other element, including non-objects,
     * in order.
     */
    public static boolean removePictureAt(Context context, int index) {
        JSONArray array = readArray(context, KEY_PICTURES_JSON);
        if (index < 0 || index >= array.length()) return false;
        JSONArray next = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            if (i == index) continue;
            next.put(array.opt(i));
        }
        prefs(context).edit().putString(KEY_PICTURES_JSON, next.toString()).apply();
        return true;
    }

    /**
     * Scans the sets in stored order and keeps the date of the last one holding this slot, so the
     * answer follows list order, not date order. It yields e.g. "front: none yet", with the type
     * echoed as passed.
     */
    public static String latestPictureSummary(Context context, String type) {
        JSONArray sets = allPhotoSets(context);
        String field = photoField(type);
        String date = "none yet";
        for (int i = 0; i < sets.length(); i++) {
            JSONObject row = sets.optJSONObject(i);
            if (row != null && !row.optString(field).isEmpty()) date = row.optString("date", "unknown");
        }
        return type + ": " + date;
    }

    /**
     * Appends a legacy record with a fresh UUID and the normalized type; a JSONException becomes
     * IllegalStateException.
     */
    private static void saveLegacyPicture(Context context, String type, String uri) {
        JSONArray array = readArray(context, KEY_PICTURES_JSON);
        try {
            JSONObject row = new JSONObject();
            row.put("id", UUID.randomUUID().toString());
            row.put("date", todayEastern());
            row.put("type", normalizePhotoType(type));
            row.put("uri", uri);
            row.put("createdAt", System.currentTimeMillis());
            array.put(row);
            prefs(context).edit().putString(KEY_PICTURES_JSON, array.toString()).apply();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Groups legacy pictures into one set per date, using today when a picture has no date; a
     * later picture of the same type and date overwrites the earlier uri in that set.
     */
    private static JSONArray migrateLegacyPictures(Context context) {
        JSONArray legacy = readArray(context, KEY_PICTURES_JSON);
        JSONArray sets = new JSONArray();
        for (int i = 0; i < legacy.length(); i++) {
            JSONObject pic = legacy.optJSONObject(i);
            if (pic == null) continue;
            String date = pic.optString("date", todayEastern());
            int index = findPhotoSetByDate(sets, date);
            if (index < 0) {
                sets.put(newPhotoSet(date));
                index = sets.length() - 1;
            }
            putPhotoIntoSet(sets.optJSONObject(index), pic.optString("type", "photo"), pic.optString("uri", ""));
        }
        return sets;
    }

    /**
     * Ids are "set_" plus a random UUID; a null or empty date falls back to today.
     */
    private static JSONObject newPhotoSet(String date) {
        JSONObject set = new JSONObject();
        try {
            set.put("id", "set_" + UUID.randomUUID().toString());
            set.put("date", date == null || date.isEmpty() ? todayEastern() : date);
            set.put("createdAt", System.currentTimeMillis());
        } catch (JSONException ignored) {}
        return set;
    }

    /**
     * Returns the index of the first set with this date, or -1; date must be non-null.
     */
    private static int findPhotoSetByDate(JSONArray sets, String date) {
        for (int i = 0; i < sets.length(); i++) {
            JSONObject row = sets.optJSONObject(i);
            if (row != null && date.equals(row.optString("date"))) return i;
        }
        return -1;
    }

    private static int findPhotoSetById(JSONArray sets, String id) {
        for (int i = 0; i < sets.length(); i++) {
            JSONObject row = sets.optJSONObject(i);
            if (row != null && id.equals(row.optString("id"))) return i;
        }
        return -1;
    }

    /**
     * Returns the slot's previous uri; a null set or a null or empty uri changes nothing and
     * returns "". A successful put also stamps updatedAt.
     */
    private static String putPhotoIntoSet(JSONObject set, String type, String uri) {
        if (set == null || uri == null || uri.isEmpty()) return "";
        String field = photoField(type);
        String old = set.optString(field, "");
        try {
            set.put(field, uri);
            set.put("updatedAt", System.currentTimeMillis());
        } catch (JSONException ignored) {}
        return old;
    }

    /**
     * Only "side" maps to sideUri; any other type, including null, goes to the front slot.
     */
    private static String photoField(String type) {
        return "side".equals(normalizePhotoType(type)) ? "sideUri" : "frontUri";
    }

    private static String normalizePhotoType(String type) {
        return "side".equals(type) ? "side" : "front";
    }

    /**
     * Turns a cumulative hardware counter into today's count and returns the steps gained since
     * the last call. The first call ever stores the reading as baseline and returns 0. Example:
     * baseline 10,000, offset 0, reading 10,450 gives current 450; with 400 stored before, 50 is
     * returned. After a reboot a reading of 30 is below the baseline, so offset becomes 450,
     * baseline 30, and current stays 450 (delta 0); a next reading of 80 gives 450 + 80 - 30 =
     * 500.
     */
    public static int updateStepsFromSensor(Context context, int cumulativeSensorSteps) {
        long nowMs = System.currentTimeMillis();
        SharedPreferences sp = prefs(context);
        String today = todayEastern();
        String stepDay = sp.getString(KEY_STEP_DAY, "");
        // With no stored baseline the reading itself is used, so the computed count starts at zero
        // rather than at the full counter value.
        int baseline = sp.getInt(KEY_STEP_BASELINE, cumulativeSensorSteps);
        int dayOffset = sp.getInt(KEY_STEP_DAY_OFFSET, 0);
        int previousCurrent = sp.getInt(KEY_STEP_CURRENT, 0);
        long lastEventMs = sp.getLong(KEY_STEP_LAST_EVENT_MS, 0L);
        SharedPreferences.Editor editor = sp.edit();

        // No day recorded yet: start counting from this reading and report no new steps.
        if (stepDay.isEmpty()) {
            editor.putString(KEY_STEP_DAY, today);
            editor.putInt(KEY_STEP_BASELINE, cumulativeSensorSteps);
            editor.putInt(KEY_STEP_DAY_OFFSET, 0);
            editor.putInt(KEY_STEP_CURRENT, 0);
            editor.putInt(KEY_STEP_LAST_TOTAL, cumulativeSensorSteps);
            editor.putLong(KEY_STEP_LAST_EVENT_MS, nowMs);
            editor.apply();
            return 0;
        }

        // A new Eastern day: archive the previous day's count under its own date and clear
        // announced goals before the baseline moves to the current reading.
        if (!today.equals(stepDay)) {
            recordStepsForDate(context, stepDay, previousCurrent);
            clearReachedGoalsForNewDay(context, today);
            baseline = cumulativeSensorSteps;
            dayOffset = 0;
            previousCurrent = 0;
            lastEventMs = 0L;
            editor.putString(KEY_STEP_DAY, today);
            editor.putInt(KEY_STEP_BASELINE, baseline);
            editor.putInt(KEY_STEP_DAY_OFFSET, dayOffset);
            editor.putInt(KEY_STEP_CURRENT, 0);
        }

        int current;
        // A reading below the baseline means the hardware counter restarted, so today's count
        // becomes the offset and counting resumes from the new low reading.
        if (cumulativeSensorSteps < baseline) {
            // Sensor counter was reset (e.g. reboot): keep today's count as the new offset.
            dayOffset = Math.max(0, previousCurrent);
            baseline = cumulativeSensorSteps;
            current = dayOffset;
            lastEventMs = 0L;
            editor.putInt(KEY_STEP_BASELINE, baseline);
            editor.putInt(KEY_STEP_DAY_OFFSET, dayOffset);
        } else {
            // Normal case: offset plus the rise since the baseline, floored at 0.
            current = Math.max(0, dayOffset + cumulativeSensorSteps - baseline);
        }

        // Only increases are reported; a drop in the computed count returns 0 instead of a
        // negative number.
        int delta = Math.max(0, current - previousCurrent);

        editor.putInt(KEY_STEP_BASELINE, baseline);
        editor.putInt(KEY_STEP_CURRENT, current);
        editor.putInt(KEY_STEP_LAST_TOTAL, cumulativeSensorSteps);
        editor.putLong(KEY_STEP_LAST_EVENT_MS, nowMs);
        editor.apply();

        return delta;
    }

    /**
     * Adds steps reported one by one instead of as a cumulative total. Rollover runs first so the
     * steps land on today, and zero or negative input changes nothing and returns 0. last_total is
     * set to the day count here, so a later rollover uses that count as the next baseline. The
     * input count is returned unchanged.
     */
    public static int addDetectedSteps(Context context, int detectedSteps) {
        if (detectedSteps <= 0) return 0;
        rolloverStepsIfNeeded(context);
        long nowMs = System.currentTimeMillis();
        SharedPreferences sp = prefs(context);

        int previousCurrent = sp.getInt(KEY_STEP_CURRENT, 0);
        int current = Math.max(0, previousCurrent + detectedSteps);

        sp.edit()
                .putInt(KEY_STEP_CURRENT, current)
                .putInt(KEY_STEP_LAST_TOTAL, current)
                .putLong(KEY_STEP_LAST_EVENT_MS, nowMs)
                .apply();

        return detectedSteps;
    }

    /**
     * On a new Eastern day archives the stored count under the old date, clears announced goals
     * and zeroes the count and offset, with the last raw total as the new baseline. With no day
     * recorded it only stamps today and leaves the count alone; on the same day it does nothing.
     */
    public static void rolloverStepsIfNeeded(Context context) {
        SharedPreferences sp = prefs(context);
        String today = todayEastern();
        String stepDay = sp.getString(KEY_STEP_DAY, "");
        int current = sp.getInt(KEY_STEP_CURRENT, 0);
        // Falls back to the stored baseline when no raw total has been saved, and to 0 when
        // neither exists.
        int lastTotal = sp.getInt(KEY_STEP_LAST_TOTAL, sp.getInt(KEY_STEP_BASELINE, 0));

        if (stepDay.isEmpty()) {
            sp.edit()
                    .putString(KEY_STEP_DAY, today)
                    .putInt(KEY_STEP_DAY_OFFSET, 0)
                    .apply();
            return;
        }

        if (!today.equals(stepDay)) {
            recordStepsForDate(context, stepDay, current);
            clearReachedGoalsForNewDay(context, today);
            sp.edit()
                    .putString(KEY_STEP_DAY, today)
                    .putInt(KEY_STEP_BASELINE, lastTotal)
                    .putInt(KEY_STEP_DAY_OFFSET, 0)
                    .putInt(KEY_STEP_CURRENT, 0)
                    .remove(KEY_STEP_LAST_EVENT_MS)
                    .apply();
        }
    }

    /**
     * Upserts the steps for one date, floored at 0; only the first row with that date is updated.
     * A null or empty date is ignored, and a non-object element makes the write fail with
     * IllegalStateException.
     */
    public static void recordStepsForDate(Context context, String date, int steps) {
        if (date == null || date.isEmpty()) return;
        JSONArray array = readArray(context, KEY_STEPS_JSON);
        try {
            boolean updated = false;
            for (int i = 0; i < array.length(); i++) {
                JSONObject row = array.getJSONObject(i);
                if (date.equals(row.optString("date"))) {
                    row.put("steps", Math.max(0, steps));
                    updated = true;
                    break;
                }
            }
            if (!updated) {
                JSONObject row = new JSONObject();
                row.put("date", date);
                row.put("steps", Math.max(0, steps));
                array.put(row);
            }
            prefs(context).edit().putString(KEY_STEPS_JSON, array.toString()).apply();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Rolls the day forward first so yesterday's count is never shown as today. A Health Connect
     * total is used only when the feature is on and its stored date is today; otherwise the phone
     * count is returned, so a sync from yesterday falls back to phone steps.
     */
    public static int currentSteps(Context context) {
        rolloverStepsIfNeeded(context);
        SharedPreferences sp = prefs(context);
        if (sp.getBoolean(KEY_HEALTH_CONNECT_STEPS_ENABLED, false) && todayEastern().equals(sp.getString(KEY_HEALTH_CONNECT_STEPS_DATE, ""))) {
            return Math.max(0, sp.getInt(KEY_HEALTH_CONNECT_STEPS_TODAY, 0));
        }
        return sp.getInt(KEY_STEP_CURRENT, 0);
    }


    /**
     * Phone-only count, ignoring Health Connect, after the same rollover.
     */
    public static int phoneSensorSteps(Context context) {
        rolloverStepsIfNeeded(context);
        return prefs(context).getInt(KEY_STEP_CURRENT, 0);
    }

    public static boolean healthConnectStepsEnabled(Context context) {
        return prefs(context).getBoolean(KEY_HEALTH_CONNECT_STEPS_ENABLED, false);
    }

    /**
     * Enabling only sets the flag; disabling also drops the synced total, date and sync time and
     * records "Health Connect off" as the status.
     */
    public static void setHealthConnectStepsEnabled(Context context, boolean enabled) {
        SharedPreferences.Editor editor = prefs(context).edit().putBoolean(KEY_HEALTH_CONNECT_STEPS_ENABLED, enabled);
        if (!enabled) {
            editor.remove(KEY_HEALTH_CONNECT_STEPS_DATE)
                    .remove(KEY_HEALTH_CONNECT_STEPS_TODAY)
                    .remove(KEY_HEALTH_CONNECT_LAST_SYNC_MS)
                    .putString(KEY_HEALTH_CONNECT_LAST_STATUS, "Health Connect off");
        }
        editor.apply();
    }

    /**
     * Saving a total also turns the feature on and dates the total today, which makes currentSteps
     * prefer it; a blank status becomes "Health Connect synced".
     */
    public static void saveHealthConnectStepsToday(Context context, int steps, String status) {
        prefs(context).edit()
                .putBoolean(KEY_HEALTH_CONNECT_STEPS_ENABLED, true)
                .putString(KEY_HEALTH_CONNECT_STEPS_DATE, todayEastern())
                .putInt(KEY_HEALTH_CONNECT_STEPS_TODAY, Math.max(0, steps))
                .putLong(KEY_HEALTH_CONNECT_LAST_SYNC_MS, System.currentTimeMillis())
                .putString(KEY_HEALTH_CONNECT_LAST_STATUS, status == null || status.trim().isEmpty() ? "Health Connect synced" : status.trim())
                .apply();
    }

    /**
     * Also stamps the sync time, so healthConnectStatus shows when this status was set even
     * without new steps.
     */
    public static void setHealthConnectStatus(Context context, String status) {
        prefs(context).edit()
                .putLong(KEY_HEALTH_CONNECT_LAST_SYNC_MS, System.currentTimeMillis())
                .putString(KEY_HEALTH_CONNECT_LAST_STATUS, status == null || status.trim().isEmpty() ? "Health Connect status updated" : status.trim())
                .apply();
    }

    /**
     * Appends the Eastern time of the last sync or status change, e.g. "Health Connect synced •
     * 5:05 PM"; nothing is appended when there has been no sync.
     */
    public static String healthConnectStatus(Context context) {
        SharedPreferences sp = prefs(context);
        String status = sp.getString(KEY_HEALTH_CONNECT_LAST_STATUS, "Not connected");
        long last = sp.getLong(KEY_HEALTH_CONNECT_LAST_SYNC_MS, 0L);
        if (last <= 0) return status;
        return status + " • " + timeEastern(last);
    }

    /**
     * Uses the same enabled-and-dated-today test as currentSteps, so the label matches the source
     * of the shown count.
     */
    public static String stepSourceLabel(Context context) {
        SharedPreferences sp = prefs(context);
        if (sp.getBoolean(KEY_HEALTH_CONNECT_STEPS_ENABLED, false)) {
            if (todayEastern().equals(sp.getString(KEY_HEALTH_CONNECT_STEPS_DATE, ""))) return "Health Connect";
            return "Phone steps until Health Connect syncs";
        }
        return "Phone steps";
    }

    /**
     * Only "compact" and "progress" are kept; any other stored value reads as "balanced".
     */
    public static String widgetStyle(Context context) {
        String value = prefs(context).getString(KEY_WIDGET_STYLE, "balanced");
        if ("compact".equals(value) || "progress".equals(value)) return value;
        return "balanced";
    }

    /**
     * Unknown or null styles are stored as "balanced".
     */
    public static void setWidgetStyle(Context context, String style) {
        String safe = "balanced";
        if ("compact".equals(style) || "progress".equals(style)) safe = style;
        prefs(context).edit().putString(KEY_WIDGET_STYLE, safe).apply();
    }

    public static String widgetStyleLabel(Context context) {
        String style = widgetStyle(context);
        if ("compact".equals(style)) return "Compact";
        if ("progress".equals(style)) return "Progress";
        return "Balanced";
    }

    /**
     * Only "weight", "water" and "food" are kept; anything else reads as "today".
     */
    public static String widgetTapAction(Context context) {
        String value = prefs(context).getString(KEY_WIDGET_TAP_ACTION, "today");
        if ("weight".equals(value) || "water".equals(value) || "food".equals(value)) return value;
        return "today";
    }

    /**
     * Unknown or null actions are stored as "today".
     */
    public static void setWidgetTapAction(Context context, String action) {
        String safe = "today";
        if ("weight".equals(action) || "water".equals(action) || "food".equals(action)) safe = action;
        prefs(context).edit().putString(KEY_WIDGET_TAP_ACTION, safe).apply();
    }

    public static String widgetTapActionLabel(Context context) {
        String action = widgetTapAction(context);
        if ("weight".equals(action)) return "Add Weight";
        if ("water".equals(action)) return "Add Water";
        if ("food".equals(action)) return "Food Log";
        return "Today";
    }

    /**
     * Each widget section is shown unless turned off.
     */
    public static boolean widgetShowWater(Context context) {
        return prefs(context).getBoolean(KEY_WIDGET_SHOW_WATER, true);
    }

    public static void setWidgetShowWater(Context context, boolean show) {
        prefs(context).edit().putBoolean(KEY_WIDGET_SHOW_WATER, show).apply();
    }

    public static boolean widgetShowFood(Context context) {
        return prefs(context).getBoolean(KEY_WIDGET_SHOW_FOOD, true);
    }

    public static void setWidgetShowFood(Context context, boolean show) {
        prefs(context).edit().putBoolean(KEY_WIDGET_SHOW_FOOD, show).apply();
    }

    public static boolean widgetShowWeight(Context context) {
        return prefs(context).getBoolean(KEY_WIDGET_SHOW_WEIGHT, true);
    }

    public static void setWidgetShowWeight(Context context, boolean show) {
        prefs(context).edit().putBoolean(KEY_WIDGET_SHOW_WEIGHT, show).apply();
    }

    /**
     * Joins the two labels, e.g. "Compact • Tap: Add Water".
     */
    public static String widgetSummary(Context context) {
        return widgetStyleLabel(context) + " • Tap: " + widgetTapActionLabel(context);
    }

    /**
     * The three update toggles below all default to on.
     */
    public static boolean updateAutoCheckEnabled(Context context) {
        return prefs(context).getBoolean(KEY_UPDATE_AUTO_CHECK, true);
    }

    public static void setUpdateAutoCheckEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_UPDATE_AUTO_CHECK, enabled).apply();
    }

    public static boolean updateNotificationsEnabled(Context context) {
        return prefs(context).getBoolean(KEY_UPDATE_NOTIFICATIONS, true);
    }

    public static void setUpdateNotificationsEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_UPDATE_NOTIFICATIONS, enabled).apply();
    }

    public static boolean updateBackgroundCheckEnabled(Context context) {
        return prefs(context).getBoolean(KEY_UPDATE_BACKGROUND_CHECK, true);
    }

    public static void setUpdateBackgroundCheckEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_UPDATE_BACKGROUND_CHECK, enabled).apply();
    }

    public static long updateLastCheckMs(Context context) {
        return prefs(context).getLong(KEY_UPDATE_LAST_CHECK_MS, 0L);
    }

    public static int updateLastVersionCode(Context context) {
        return prefs(context).getInt(KEY_UPDATE_LAST_VERSION_CODE, 0);
    }

    public static String updateLastVersionName(Context context) {
        return prefs(context).getString(KEY_UPDATE_LAST_VERSION_NAME, "");
    }

    public static String updateLastApkUrl(Context context) {
        return prefs(context).getString(KEY_UPDATE_LAST_APK_URL, "");
    }

    public static String updateLastPageUrl(Context context) {
        return prefs(context).getString(KEY_UPDATE_LAST_PAGE_URL, "");
    }

    public static String updateLastPushId(Context context) {
        return prefs(context).getString(KEY_UPDATE_LAST_PUSH_ID, "");
    }

    public static int updateLastSiteRevision(Context context) {
        return prefs(context).getInt(KEY_UPDATE_LAST_SITE_REVISION, 0);
    }

    public static String updateLastNoticeTitle(Context context) {
        return prefs(context).getString(KEY_UPDATE_LAST_NOTICE_TITLE, "");
    }

    public static String updateLastNoticeMessage(Context context) {
        return prefs(context).getString(KEY_UPDATE_LAST_NOTICE_MESSAGE, "");
    }

    public static int updateLastNotifiedCode(Context context) {
        return prefs(context).getInt(KEY_UPDATE_LAST_NOTIFIED_CODE, 0);
    }

    /**
     * Negative codes are stored as 0.
     */
    public static void setUpdateLastNotifiedCode(Context context, int code) {
        prefs(context).edit().putInt(KEY_UPDATE_LAST_NOTIFIED_CODE, Math.max(0, code)).apply();
    }

    public static String updateLastNotifiedPushId(Context context) {
        return prefs(context).getString(KEY_UPDATE_LAST_NOTIFIED_PUSH_ID, "");
    }

    /**
     * A null id is stored as an empty string and others are trimmed.
     */
    public static void setUpdateLastNotifiedPushId(Context context, String pushId) {
        prefs(context).edit().putString(KEY_UPDATE_LAST_NOTIFIED_PUSH_ID, pushId == null ? "" : pushId.trim()).apply();
    }

    /**
     * Records one update check in a single editor so all fields change together, stamped with the
     * current time. Null strings become "", strings are trimmed, negative numbers become 0, and a
     * blank status becomes "Update check complete".
     */
    public static void saveUpdateCheck(Context context, int versionCode, String versionName, String apkUrl, String pageUrl, String pushId, int siteRevision, String noticeTitle, String noticeMessage, String status) {
        prefs(context).edit()
                .putLong(KEY_UPDATE_LAST_CHECK_MS, System.currentTimeMillis())
                .putInt(KEY_UPDATE_LAST_VERSION_CODE, Math.max(0, versionCode))
                .putString(KEY_UPDATE_LAST_VERSION_NAME, versionName == null ? "" : versionName.trim())
                .putString(KEY_UPDATE_LAST_APK_URL, apkUrl == null ? "" : apkUrl.trim())
                .putString(KEY_UPDATE_LAST_PAGE_URL, pageUrl == null ? "" : pageUrl.trim())
                .putString(KEY_UPDATE_LAST_PUSH_ID, pushId == null ? "" : pushId.trim())
                .putInt(KEY_UPDATE_LAST_SITE_REVISION, Math.max(0, siteRevision))
                .putString(KEY_UPDATE_LAST_NOTICE_TITLE, noticeTitle == null ? "" : noticeTitle.trim())
                .putString(KEY_UPDATE_LAST_NOTICE_MESSAGE, noticeMessage == null ? "" : noticeMessage.trim())
                .putString(KEY_UPDATE_LAST_STATUS, status == null || status.trim().isEmpty() ? "Update check complete" : status.trim())
                .apply();
    }

    /**
     * Updates only the status and check time; the version, links and notice from the last full
     * check stay as they were.
     */
    public static void saveUpdateStatus(Context context, String status) {
        prefs(context).edit()
                .putLong(KEY_UPDATE_LAST_CHECK_MS, System.currentTimeMillis())
                .putString(KEY_UPDATE_LAST_STATUS, status == null || status.trim().isEmpty() ? "Update check complete" : status.trim())
                .apply();
    }

    /**
     * Appends the Eastern time of the last check, e.g. "Update check complete • 9:00 AM"; with no
     * check yet it returns "Not checked yet".
     */
    public static String updateStatus(Context context) {
        SharedPreferences sp = prefs(context);
        String status = sp.getString(KEY_UPDATE_LAST_STATUS, "Not checked yet");
        long last = sp.getLong(KEY_UPDATE_LAST_CHECK_MS, 0L);
        if (last <= 0) return status;
        return status + " • " + timeEastern(last);
    }

    /**
     * An update is reported when the last fetched code exceeds the installed code from AppVersion:
     * stored 12 against installed 11 gives "Update available: " plus the stored name, or "version
     * 12" when no name was saved. Otherwise the text describes which automatic checks are on.
     */
    public static String updateSummary(Context context) {
        int latest = updateLastVersionCode(context);
        String versionName = updateLastVersionName(context);
        if (latest > AppVersion.versionCode(context)) {
            return "Update available: " + (versionName.isEmpty() ? "version " + latest : versionName);
        }
        if (updateAutoCheckEnabled(context) && updateBackgroundCheckEnabled(context)) return "Checks on open + background";
        if (updateAutoCheckEnabled(context)) return "Checks on app open";
        if (updateBackgroundCheckEnabled(context)) return "Background checks on";
        return "Manual checks only";
    }

    /**
     * Today comes from the live count (possibly Health Connect) and other dates from the archive;
     * a missing date gives 0. date must be non-null when the archive has rows.
     */
    public static int stepsForDate(Context context, String date) {
        if (todayEastern().equals(date)) return currentSteps(context);
        JSONArray array = readArray(context, KEY_STEPS_JSON);
        for (int i = 0; i < array.length(); i++) {
            JSONObject row = array.optJSONObject(i);
            if (row != null && date.equals(row.optString("date"))) return row.optInt("steps", 0);
        }
        return 0;
    }

    /**
     * Sums the last N Eastern days including today and divides by N, so days with no steps lower
     * the average. days must be positive, since 0 gives 0/0, which is NaN.
     */
    public static double averageStepsLastDays(Context context, int days) {
        LocalDate today = LocalDate.now(EASTERN_ZONE);
        long total = 0;
        for (int i = 0; i < days; i++) total += stepsForDate(context, dateEastern(today.minusDays(i)));
        return (double) total / days;
    }

    /**
     * Averages over distinct archived dates plus today, counting the live total only when today is
     * not archived. Example: archived 8,000 and 6,000 with 3,000 today gives 17,000 / 3 ≈ 5,666.7.
     * Duplicate rows for one date add their steps but count the date once.
     */
    public static double averageStepsRecordedDays(Context context) {
        JSONArray array = readArray(context, KEY_STEPS_JSON);
        Set<String> dates = new HashSet<>();
        long total = 0;
        for (int i = 0; i < array.length(); i++) {
            JSONObject row = array.optJSONObject(i);
            if (row == null || row.optString("date").isEmpty()) continue;
            dates.add(row.optString("date"));
            total += row.optInt("steps", 0);
        }
        String today = todayEastern();
        if (!dates.contains(today)) {
            total += currentSteps(context);
            dates.add(today);
        }
        return dates.isEmpty() ? 0.0 : (double) total / dates.size();
    }

    /**
     * Averages only the days among the last N that have a weigh-in, using the first row per date:
     * weigh-ins of 180, 181 and 179 within 7 days average 180.
     */
    public static double averageWeightLastDays(Context context, int days) {
        JSONArray array = readArray(context, KEY_WEIGHTS_JSON);
        LocalDate today = LocalDate.now(EASTERN_ZONE);
        double total = 0.0;
        int count = 0;
        for (int d = 0; d < days; d++) {
            String date = dateEastern(today.minusDays(d));
            for (int i = 0; i < array.length(); i++) {
                JSONObject row = array.optJSONObject(i);
                if (row != null && date.equals(row.optString("date"))) {
                    total += row.optDouble("weightLb", 0.0);
                    count++;
                    break;
                }
            }
        }
        return count == 0 ? 0.0 : total / count;
    }

    /**
     * Carries the last known weight forward: each of the last N days uses the latest weigh-in on
     * or before it, and days before the first weigh-in are skipped. With 180 two days ago and 178
     * today, days=3 gives (180 + 180 + 178) / 3 ≈ 179.3. Runtime grows with days times rows.
     */
    public static double trendWeightLastDays(Context context, int days) {
        JSONArray array = readArray(context, KEY_WEIGHTS_JSON);
        if (array.length() == 0 || days <= 0) return 0.0;
        LocalDate today = LocalDate.now(EASTERN_ZONE);
        double total = 0.0;
        int count = 0;
        for (int d = days - 1; d >= 0; d--) {
            LocalDate date = today.minusDays(d);
            double weight = latestWeightOnOrBefore(array, date);
            if (weight > 0) {
                total += weight;
                count++;
            }
        }
        return count == 0 ? 0.0 : total / count;
    }

    /**
     * Reports the last appended row, the most recent weigh-in as long as rows were added in date
     * order.
     */
    public static String latestWeightSummary(Context context) {
        JSONArray array = readArray(context, KEY_WEIGHTS_JSON);
        if (array.length() == 0) return "No weigh-ins yet.";
        JSONObject last = array.optJSONObject(array.length() - 1);
        if (last == null) return "No weigh-ins yet.";
        return String.format(Locale.US, "Latest weigh-in: %.1f lb on %s", last.optDouble("weightLb", 0.0), last.optString("date", "unknown"));
    }

    /**
     * Last appended row's weight, or 0 when there are no weigh-ins.
     */
    public static double latestWeight(Context context) {
        JSONArray array = readArray(context, KEY_WEIGHTS_JSON);
        if (array.length() == 0) return 0.0;
        JSONObject last = array.optJSONObject(array.length() - 1);
        return last == null ? 0.0 : last.optDouble("weightLb", 0.0);
    }

    public static JSONArray allWeightLogs(Context context) {
        return readArray(context, KEY_WEIGHTS_JSON);
    }

    /**
     * The first logged weigh-in is the start; with none, the profile weight is used.
     */
    public static double startingWeight(Context context) {
        JSONArray array = readArray(context, KEY_WEIGHTS_JSON);
        if (array.length() > 0) {
            JSONObject first = array.optJSONObject(0);
            if (first != null) return first.optDouble("weightLb", 0.0);
        }
        return profileWeightLb(context);
    }

    /**
     * Latest logged weight dated on or before the given day, or 0 when none exists.
     */
    public static double weightOnOrBefore(Context context, LocalDate date) {
        return latestWeightOnOrBefore(readArray(context, KEY_WEIGHTS_JSON), date);
    }

    public static JSONArray allStepGoals(Context context) {
        return readArray(context, KEY_STEP_GOALS_JSON);
    }

    /**
     * Ids join the current milliseconds with the list length; the label is trimmed to 32
     * characters and the target is clamped to 1..250,000 steps.
     */
    public static void addStepGoal(Context context, String label, int steps) {
        JSONArray goals = readArray(context, KEY_STEP_GOALS_JSON);
        try {
            JSONObject goal = new JSONObject();
            goal.put("id", System.currentTimeMillis() + "_" + goals.length());
            goal.put("label", cleanGoalLabel(label));
            goal.put("steps", clampGoalSteps(steps));
            goal.put("enabled", true);
            goal.put("createdAt", System.currentTimeMillis());
            goals.put(goal);
            prefs(context).edit().putString(KEY_STEP_GOALS_JSON, goals.toString()).apply();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Removes every goal with this id and drops any non-object entries.
     */
    public static void deleteStepGoal(Context context, String id) {
        JSONArray source = readArray(context, KEY_STEP_GOALS_JSON);
        JSONArray kept = new JSONArray();
        for (int i = 0; i < source.length(); i++) {
            JSONObject row = source.optJSONObject(i);
            if (row != null && !id.equals(row.optString("id"))) kept.put(row);
        }
        prefs(context).edit().putString(KEY_STEP_GOALS_JSON, kept.toString()).apply();
    }

    /**
     * Changes only the first goal with this id; the list is written back even when none matches.
     */
    public static void setStepGoalEnabled(Context context, String id, boolean enabled) {
        JSONArray goals = readArray(context, KEY_STEP_GOALS_JSON);
        for (int i = 0; i < goals.length(); i++) {
            JSONObject row = goals.optJSONObject(i);
            if (row != null && id.equals(row.optString("id"))) {
                try { row.put("enabled", enabled); } catch (JSONException ignored) {}
                break;
            }
        }
        prefs(context).edit().putString(KEY_STEP_GOALS_JSON, goals.toString()).apply();
    }

    /**
     * A goal without an "enabled" field counts as enabled.
     */
    public static boolean hasEnabledStepGoals(Context context) {
        JSONArray goals = allStepGoals(context);
        for (int i = 0; i < goals.length(); i++) {
            JSONObject goal = goals.optJSONObject(i);
            if (goal != null && goal.optBoolean("enabled", true)) return true;
        }
        return false;
    }

    /**
     * Returns goals that became reached since the last call today. The reached list is cleared
     * when the day has changed, then each enabled goal with a positive target at or below the step
     * count that is not yet recorded is added and returned. With goals of 5,000 and 10,000 and
     * 6,200 steps, the first call returns the 5,000 goal and later calls return nothing until
     * 10,000. Any exception returns an empty array without saving.
     */
    public static JSONArray newlyReachedGoals(Context context, int currentSteps) {
        clearReachedGoalsForNewDay(context, todayEastern());
        JSONArray goals = allStepGoals(context);
        JSONArray reached = readArray(context, KEY_GOALS_REACHED_JSON);
        JSONArray notify = new JSONArray();
        try {
            for (int i = 0; i < goals.length(); i++) {
                JSONObject goal = goals.optJSONObject(i);
                if (goal == null || !goal.optBoolean("enabled", true)) continue;
                String id = goal.optString("id");
                int target = goal.optInt("steps", 0);
                if (target > 0 && currentSteps >= target && !arrayContains(reached, id)) {
                    reached.put(id);
                    notify.put(goal);
                }
            }
            prefs(context).edit()
                    .putString(KEY_GOALS_REACHED_DATE, todayEastern())
                    .putString(KEY_GOALS_REACHED_JSON, reached.toString())
                    .apply();
            return notify;
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * A goal with no target reads as 0 and so counts as reached; with 6,200 steps and goals of
     * 5,000 and 10,000 it reports "1 of 2 goals reached".
     */
    public static String goalProgressSummary(Context context) {
        JSONArray goals = allStepGoals(context);
        int enabled = 0;
        int hit = 0;
        int steps = currentSteps(context);
        for (int i = 0; i < goals.length(); i++) {
            JSONObject goal = goals.optJSONObject(i);
            if (goal == null || !goal.optBoolean("enabled", true)) continue;
            enabled++;
            if (steps >= goal.optInt("steps", 0)) hit++;
        }
        if (enabled == 0) return "No active step goals";
        return hit + " of " + enabled + " goals reached";
    }

    /**
     * Smallest enabled target still above today's steps, or 0 when every goal is met or none are
     * enabled.
     */
    public static int nextStepGoal(Context context) {
        JSONArray goals = allStepGoals(context);
        int steps = currentSteps(context);
        int next = Integer.MAX_VALUE;
        for (int i = 0; i < goals.length(); i++) {
            JSONObject goal = goals.optJSONObject(i);
            if (goal == null || !goal.optBoolean("enabled", true)) continue;
            int target = goal.optInt("steps", 0);
            if (target > steps && target < next) next = target;
        }
        return next == Integer.MAX_VALUE ? 0 : next;
    }

    /**
     * Largest enabled target, or 0 when no goal is enabled.
     */
    public static int primaryStepGoal(Context context) {
        JSONArray goals = allStepGoals(context);
        int primary = 0;
        for (int i = 0; i < goals.length(); i++) {
            JSONObject goal = goals.optJSONObject(i);
            if (goal == null || !goal.optBoolean("enabled", true)) continue;
            int target = goal.optInt("steps", 0);
            if (target > primary) primary = target;
        }
        return primary;
    }

    public static void processWalkingDelta(Context context, int deltaSteps, long nowMs) {
        // Walking sessions are not tracked; only clear any leftover walking state.
        clearWalkingState(context);
    }

    /**
     * Same as the three-argument form; the step delta and both times are ignored.
     */
    public static void processWalkingDelta(Context context, int deltaSteps, long nowMs, long gapMs) {
        clearWalkingState(context);
    }

    /**
     * Only resets walking state to idle; no session is saved.
     */
    public static void finalizeInactiveWalkingSession(Context context) {
        clearWalkingState(context);
    }

    /**
     * Returns a new empty object on every call, since no walking session is recorded.
     */
    public static JSONObject currentWalkingSession(Context context) {
        return new JSONObject();
    }

    /**
     * Fixed label shown in place of a walking session summary.
     */
    public static String currentWalkingSummary(Context context) {
        return "Steps only";
    }

    public static long activeSessionSeconds(Context context) {
        return 0;
    }

    /**
     * Walking sessions are not kept, so this is a new empty array on every call.
     */
    public static JSONArray allWalkingSessions(Context context) {
        return new JSONArray();
    }

    // Calories estimated from the day's steps at an assumed 3 mph walking pace.
    private static double estimatedStepCaloriesForDate(Context context, String date) {
        // Today's value may come from Health Connect, since stepsForDate routes today through
        // currentSteps.
        int steps = stepsForDate(context, date);
        double miles = distanceMilesFromSteps(context, steps);
        // With no known stride the distance is 0, and so are the calories.
        if (miles <= 0) return 0.0;
        // Time is distance divided by the assumed speed, in seconds; at 3 mph, 1.5 miles gives
        // 1,800 s.
        long seconds = Math.round((miles / FitnessMath.DEFAULT_WALKING_SPEED_MPH) * 3600.0);
        double met = FitnessMath.metForWalkingSpeed(FitnessMath.DEFAULT_WALKING_SPEED_MPH);
        // FitnessMath turns the MET for that speed, the body weight (latest weigh-in, else profile
        // weight) and the seconds into active calories.
        return FitnessMath.activeCaloriesFromMet(met, currentWeightForCalories(context), seconds);
    }

    /**
     * Same estimate as stepCaloriesForDate, kept under a walking name.
     */
    public static double walkingCaloriesForDate(Context context, String date) {
        return estimatedStepCaloriesForDate(context, date);
    }

    public static double stepCaloriesForDate(Context context, String date) {
        return estimatedStepCaloriesForDate(context, date);
    }

    public static double todayWalkingCalories(Context context) {
        return walkingCaloriesForDate(context, todayEastern());
    }

    public static double todayStepCalories(Context context) {
        return stepCaloriesForDate(context, todayEastern());
    }

    public static long walkingSecondsForDate(Context context, String date) {
        return 0L;
    }

    public static int walkingSessionsForDate(Context context, String date) {
        return 0;
    }

    /**
     * Each of the last N days is priced with today's stride, so a new calibration changes past
     * distances too.
     */
    public static double totalDistanceLastDays(Context context, int days) {
        LocalDate today = LocalDate.now(EASTERN_ZONE);
        double total = 0.0;
        for (int i = 0; i < days; i++) {
            total += distanceMilesFromSteps(context, stepsForDate(context, dateEastern(today.minusDays(i))));
        }
        return total;
    }

    /**
     * Adds step-based calories and exercise-log calories per day; GPS workouts are not counted.
     */
    public static double totalCaloriesLastDays(Context context, int days) {
        LocalDate today = LocalDate.now(EASTERN_ZONE);
        double total = 0.0;
        for (int i = 0; i < days; i++) {
            String date = dateEastern(today.minusDays(i));
            total += walkingCaloriesForDate(context, date) + exerciseCaloriesForDate(context, date);
        }
        return total;
    }

    /**
     * Builds a snapshot of settings and every stored list, pretty-printed with two-space indents,
     * or "{}" on a JSON error. Several getters it calls can write: allPhotoSets may migrate legacy
     * pictures, allWorkoutLibrary may seed or dedupe the library, todayPlanItems may reset a stale
     * plan, and currentSteps may roll the step day over.
     */
    public static String exportJson(Context context) {
        JSONObject root = new JSONObject();
        try {
            JSONObject settings = new JSONObject();
            settings.put("setupComplete", isProfileComplete(context));
            settings.put("theme", ThemeManager.selectedTheme(context));
            settings.put("name", profileName(context));
            settings.put("gender", profileGender(context));
            settings.put("heightInches", profileHeightInches(context));
            settings.put("ageYears", profileAgeYears(context));
            settings.put("weightLbForCalories", currentWeightForCalories(context));
            settings.put("estimatedStrideInches", estimatedStrideInches(context));
            settings.put("defaultStrideInches", defaultStrideInches(context));
            settings.put("hasStrideCalibration", hasStrideCalibration(context));
            settings.put("showLockScreenStepDetails", showLockScreenStepDetails(context));
            settings.put("healthConnectStepsEnabled", healthConnectStepsEnabled(context));
            settings.put("healthConnectStatus", healthConnectStatus(context));
            settings.put("stepSource", stepSourceLabel(context));
            settings.put("updateAutoCheckEnabled", updateAutoCheckEnabled(context));
            settings.put("updateNotificationsEnabled", updateNotificationsEnabled(context));
            settings.put("updateStatus", updateStatus(context));
            settings.put("latestKnownVersionCode", updateLastVersionCode(context));
            settings.put("latestKnownVersionName", updateLastVersionName(context));
            settings.put("strideCalibrationDistanceMiles", strideCalibrationDistanceMiles(context));
            settings.put("strideCalibrationSteps", strideCalibrationSteps(context));
            settings.put("strideCalibrationDate", strideCalibrationDate(context));
            settings.put("reminders", allReminders(context));
            settings.put("weightGoalLb", weightGoalLb(context));
            settings.put("waterGoalOz", waterGoalOz(context));
            settings.put("calorieTarget", calorieTarget(context));
            settings.put("proteinTargetG", proteinTargetG(context));
            root.put("settings", settings);
            root.put("stepGoals", allStepGoals(context));
            root.put("steps", readArray(context, KEY_STEPS_JSON));
            root.put("workouts", allWorkouts(context));
            root.put("exerciseLogs", allExerciseLogs(context));
            root.put("workoutLibrary", allWorkoutLibrary(context));
            root.put("todayWorkoutPlan", todayPlanItems(context));
            root.put("foodLogs", allFoodLogs(context));
            root.put("activeWorkout", activeWorkout(context));
            root.put("walkingCalibration", activeWalkingCalibration(context));
            root.put("weights", readArray(context, KEY_WEIGHTS_JSON));
            root.put("pictures", readArray(context, KEY_PICTURES_JSON));
            root.put("photoSets", allPhotoSets(context));
            root.put("todaySteps", currentSteps(context));
            // currentSteps runs twice here; both results agree unless the day rolls over between
            // the calls.
            root.put("todayDistanceMiles", distanceMilesFromSteps(context, currentSteps(context)));
            root.put("todayStepCalories", todayStepCalories(context));
            root.put("todayExerciseCalories", exerciseCaloriesForDate(context, todayEastern()));
            root.put("todayFoodCalories", foodCaloriesForDate(context, todayEastern()));
            root.put("todayProteinG", foodProteinForDate(context, todayEastern()));
            root.put("todayCarbsG", foodCarbsForDate(context, todayEastern()));
            root.put("todayFatG", foodFatForDate(context, todayEastern()));
            root.put("todayExerciseSeconds", exerciseSecondsForDate(context, todayEastern()));
            root.put("waterLogs", allWaterLogs(context));
            root.put("todayWaterOz", waterOzForDate(context, todayEastern()));
            root.put("today", todayEastern());
            return root.toString(2);
        } catch (JSONException e) {
            return "{}";
        }
    }

    /**
     * Clears every key in the file at once: profile, logs, goals, workouts, calibration and update
     * state.
     */
    public static void resetAllLocalData(Context context) {
        prefs(context).edit().clear().apply();
    }

    public static boolean showLockScreenStepDetails(Context context) {
        return prefs(context).getBoolean(KEY_LOCK_SCREEN_STEP_DETAILS, true);
    }

    public static void setShowLockScreenStepDetails(Context context, boolean show) {
        prefs(context).edit().putBoolean(KEY_LOCK_SCREEN_STEP_DETAILS, show).apply();
    }

    /**
     * The stored calibration object, or an empty object when the key is missing, blank or not
     * valid JSON.
     */
    public static JSONObject activeWalkingCalibration(Context context) {
        String raw = prefs(context).getString(KEY_WALK_CALIBRATION_JSON, "");
        if (raw == null || raw.trim().isEmpty()) return new JSONObject();
        try {
            return new JSONObject(raw);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * True only while a started calibration record is stored.
     */
    public static boolean hasActiveWalkingCalibration(Context context) {
        return "active".equals(activeWalkingCalibration(context).optString("state", ""));
    }

    /**
     * Records the start time and the day count from currentSteps at that moment, replacing any
     * calibration already running, then returns the live view.
     */
    public static JSONObject startWalkingCalibration(Context context) {
        JSONObject row = new JSONObject();
        long now = System.currentTimeMillis();
        try {
            row.put("id", "walk_cal_" + now);
            row.put("state", "active");
            row.put("date", dateEastern(now));
            row.put("startMs", now);
            row.put("startTime", timeEastern(now));
            row.put("startSteps", currentSteps(context));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        prefs(context).edit().putString(KEY_WALK_CALIBRATION_JSON, row.toString()).apply();
        return walkingCalibrationNow(context);
    }

    /**
     * Copies the stored fields and adds elapsed seconds and steps since the start, floored at 0:
     * started at 4,200 with 6,300 now gives 2,100 steps. Without a stored start count the current
     * count is used, giving 0 steps.
     */
    public static JSONObject walkingCalibrationNow(Context context) {
        JSONObject active = activeWalkingCalibration(context);
        JSONObject out = new JSONObject();
        if (active.length() == 0) return out;
        try {
            copyJson(active, out);
            long now = System.currentTimeMillis();
            long startMs = active.optLong("startMs", now);
            int steps = Math.max(0, currentSteps(context) - active.optInt("startSteps", currentSteps(context)));
            out.put("elapsedSeconds", Math.max(0, (now - startMs) / 1000L));
            out.put("steps", steps);
        } catch (JSONException ignored) {}
        return out;
    }

    public static void discardWalkingCalibration(Context context) {
        prefs(context).edit().remove(KEY_WALK_CALIBRATION_JSON).apply();
    }

    /**
     * Requires 0.05 to 10 miles and at least 100 steps, and setStrideCalibration then applies its
     * own stride check: 1 mile over 2,100 steps stores about 30.2 in and returns true. The
     * calibration record is removed either way, so a failed finish needs a fresh start.
     */
    public static boolean finishWalkingCalibration(Context context, double knownDistanceMiles) {
        JSONObject active = walkingCalibrationNow(context);
        int steps = active.optInt("steps", 0);
        boolean ok = false;
        if (knownDistanceMiles >= 0.05 && knownDistanceMiles <= 10.0 && steps >= 100) {
            ok = setStrideCalibration(context, knownDistanceMiles, steps);
        }
        prefs(context).edit().remove(KEY_WALK_CALIBRATION_JSON).apply();
        return ok;
    }


    public static JSONArray allWaterLogs(Context context) {
        return readArray(context, KEY_WATER_LOGS_JSON);
    }

    public static JSONObject addWaterLog(Context context, double ounces, String notes) {
        // Clamps to 0..512 oz; anything that ends up at 0 or below returns an empty object and
        // logs nothing.
        double safe = Math.max(0, Math.min(512, ounces));
        if (safe <= 0) return new JSONObject();
        long now = System.currentTimeMillis();
        JSONObject row = new JSONObject();
        try {
            // Ids are "water_" plus the current milliseconds; date and time use Eastern labels.
            row.put("id", "water_" + now);
            row.put("date", dateEastern(now));
            row.put("time", timeEastern(now));
            row.put("amountOz", safe);
            row.put("notes", cleanNotes(notes));
            row.put("createdAt", now);
            JSONArray logs = allWaterLogs(context);
            logs.put(row);
            prefs(context).edit().putString(KEY_WATER_LOGS_JSON, logs.toString()).apply();
            return row;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sums every entry dated that day.
     */
    public static double waterOzForDate(Context context, String date) {
        double total = 0.0;
        JSONArray logs = allWaterLogs(context);
        for (int i = 0; i < logs.length(); i++) {
            JSONObject row = logs.optJSONObject(i);
            if (row != null && date.equals(row.optString("date"))) total += row.optDouble("amountOz", 0.0);
        }
        return total;
    }

    public static int waterEntriesForDate(Context context, String date) {
        int total = 0;
        JSONArray logs = allWaterLogs(context);
        for (int i = 0; i < logs.length(); i++) {
            JSONObject row = logs.optJSONObject(i);
            if (row != null && date.equals(row.optString("date"))) total++;
        }
        return total;
    }

    /**
     * An absent key or a stored value outside 8..300 oz reads as 0.0, meaning no goal.
     */
    public static double waterGoalOz(Context context) {
        if (!prefs(context).contains(KEY_WATER_GOAL_OZ)) return 0.0;
        double goal = prefs(context).getFloat(KEY_WATER_GOAL_OZ, 0f);
        return goal >= 8 && goal <= 300 ? goal : 0.0;
    }

    /**
     * Zero or negative clears the goal; other values are clamped into 8..300, so 500 is stored as
     * 300.
     */
    public static void setWaterGoalOz(Context context, double goalOz) {
        if (goalOz <= 0) {
            prefs(context).edit().remove(KEY_WATER_GOAL_OZ).apply();
            return;
        }
        prefs(context).edit().putFloat(KEY_WATER_GOAL_OZ, (float) clampDouble(goalOz, 8, 300)).apply();
    }

    /**
     * Targets outside 500..10,000 read as 0 (none).
     */
    public static int calorieTarget(Context context) {
        int target = prefs(context).getInt(KEY_CALORIE_TARGET, 0);
        return target >= 500 && target <= 10000 ? target : 0;
    }

    /**
     * Zero or negative clears the target; others are clamped, so 200 is stored as 500.
     */
    public static void setCalorieTarget(Context context, int target) {
        if (target <= 0) {
            prefs(context).edit().remove(KEY_CALORIE_TARGET).apply();
            return;
        }
        prefs(context).edit().putInt(KEY_CALORIE_TARGET, (int) clampDouble(target, 500, 10000)).apply();
    }

    /**
     * Targets outside 1..1,000 g read as 0.0 (none).
     */
    public static double proteinTargetG(Context context) {
        double target = prefs(context).getFloat(KEY_PROTEIN_TARGET_G, 0f);
        return target >= 1 && target <= 1000 ? target : 0.0;
    }

    public static void setProteinTargetG(Context context, double targetG) {
        if (targetG <= 0) {
            prefs(context).edit().remove(KEY_PROTEIN_TARGET_G).apply();
            return;
        }
        prefs(context).edit().putFloat(KEY_PROTEIN_TARGET_G, (float) clampDouble(targetG, 1, 1000)).apply();
    }

    public static JSONArray allFoodLogs(Context context) {
        return readArray(context, KEY_FOOD_LOGS_JSON);
    }

    public static JSONObject addFoodLog(Context context, String meal, String name, String serving, double calories, double proteinG, double carbsG, double fatG, String notes) {
        // Same as the full form with no barcode.
        return addFoodLog(context, meal, name, serving, calories, proteinG, carbsG, fatG, notes, "");
    }

    /**
     * Every field is cleaned before storing: unknown meals become snack, a blank name becomes
     * "Food", a blank serving becomes "1 serving", and the calories and macros are clamped with
     * NaN or infinite values turned into 0. The barcode is stored only when it has digits, and the
     * row is dated today with an "food_" plus milliseconds id.
     */
    public static JSONObject addFoodLog(Context context, String meal, String name, String serving, double calories, double proteinG, double carbsG, double fatG, String notes, String barcode) {
        String cleanMeal = cleanMeal(meal);
        String cleanName = cleanFoodName(name);
        String cleanServing = cleanServing(serving);
        String cleanBarcode = cleanBarcode(barcode);
        double safeCalories = clampDouble(calories, 0, 10000);
        double safeProtein = clampDouble(proteinG, 0, 1000);
        double safeCarbs = clampDouble(carbsG, 0, 2000);
        double safeFat = clampDouble(fatG, 0, 1000);
        long now = System.currentTimeMillis();
        JSONObject row = new JSONObject();
        try {
            row.put("id", "food_" + now);
            row.put("type", "food");
            row.put("date", todayEastern());
            row.put("time", timeEastern(now));
            row.put("loggedAt", now);
            row.put("meal", cleanMeal);
            row.put("mealLabel", mealLabel(cleanMeal));
            row.put("name", cleanName);
            row.put("serving", cleanServing);
            row.put("calories", safeCalories);
            row.put("proteinG", safeProtein);
            row.put("carbsG", safeCarbs);
            row.put("fatG", safeFat);
            row.put("notes", cleanNotes(notes));
            if (!cleanBarcode.isEmpty()) row.put("barcode", cleanBarcode);
            JSONArray logs = allFoodLogs(context);
            logs.put(row);
            prefs(context).edit().putString(KEY_FOOD_LOGS_JSON, logs.toString()).apply();
            return row;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Searches newest first and returns the latest entry with these digits, or an empty object
     * when none matches or the barcode has no digits.
     */
    public static JSONObject latestFoodForBarcode(Context context, String barcode) {
        String cleanBarcode = cleanBarcode(barcode);
        if (cleanBarcode.isEmpty()) return new JSONObject();
        JSONArray logs = allFoodLogs(context);
        for (int i = logs.length() - 1; i >= 0; i--) {
            JSONObject row = logs.optJSONObject(i);
            if (row != null && cleanBarcode.equals(row.optString("barcode", ""))) return row;
        }
        return new JSONObject();
    }

    /**
     * Counts every entry dated that day.
     */
    public static int foodEntriesForDate(Context context, String date) {
        int total = 0;
        JSONArray logs = allFoodLogs(context);
        for (int i = 0; i < logs.length(); i++) {
            JSONObject row = logs.optJSONObject(i);
            if (row != null && date.equals(row.optString("date"))) total++;
        }
        return total;
    }

    public static double foodCaloriesForDate(Context context, String date) {
        return foodMacroForDate(context, date, "calories");
    }

    public static double foodProteinForDate(Context context, String date) {
        return foodMacroForDate(context, date, "proteinG");
    }

    public static double foodCarbsForDate(Context context, String date) {
        return foodMacroForDate(context, date, "carbsG");
    }

    public static double foodFatForDate(Context context, String date) {
        return foodMacroForDate(context, date, "fatG");
    }

    /**
     * Sums one numeric field over the day's entries; an entry missing the field adds 0.
     */
    private static double foodMacroForDate(Context context, String date, String key) {
        double total = 0.0;
        JSONArray logs = allFoodLogs(context);
        for (int i = 0; i < logs.length(); i++) {
            JSONObject row = logs.optJSONObject(i);
            if (row != null && date.equals(row.optString("date"))) total += row.optDouble(key, 0.0);
        }
        return total;
    }

    /**
     * Anything other than the three main meals is labelled "Snack".
     */
    public static String mealLabel(String meal) {
        if ("breakfast".equals(meal)) return "Breakfast";
        if ("lunch".equals(meal)) return "Lunch";
        if ("dinner".equals(meal)) return "Dinner";
        return "Snack";
    }

    /**
     * Matching is case-sensitive after trimming, so "Lunch" is stored as snack.
     */
    private static String cleanMeal(String meal) {
        String clean = meal == null ? "snack" : meal.trim();
        if ("breakfast".equals(clean) || "lunch".equals(clean) || "dinner".equals(clean)) return clean;
        return "snack";
    }

    /**
     * Keeps only digits, up to 32 of them: "0 12-345" becomes "012345".
     */
    private static String cleanBarcode(String barcode) {
        String raw = barcode == null ? "" : barcode.trim();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < raw.length() && out.length() < 32; i++) {
            char c = raw.charAt(i);
            if (Character.isDigit(c)) out.append(c);
        }
        return out.toString();
    }

    /**
     * A blank name becomes "Food" and long names are cut to 64 characters.
     */
    private static String cleanFoodName(String name) {
        String clean = name == null ? "" : name.trim();
        if (clean.isEmpty()) clean = "Food";
        return clean.length() > 64 ? clean.substring(0, 64) : clean;
    }

    /**
     * A blank serving becomes "1 serving" and long text is cut to 48 characters.
     */
    private static String cleanServing(String serving) {
        String clean = serving == null ? "" : serving.trim();
        if (clean.isEmpty()) clean = "1 serving";
        return clean.length() > 48 ? clean.substring(0, 48) : clean;
    }

    /**
     * NaN or infinite input returns the minimum, so clampDouble(NaN, 8, 300) is 8; other values
     * are limited to [min, max].
     */
    private static double clampDouble(double value, double min, double max) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return min;
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Seeding and deduplication run before the read, so this getter may write.
     */
    public static JSONArray allWorkoutLibrary(Context context) {
        ensureStarterWorkoutLibrary(context);
        return rawWorkoutLibrary(context);
    }

    private static JSONArray rawWorkoutLibrary(Context context) {
        return readArray(context, KEY_WORKOUT_LIBRARY_JSON);
    }

    /**
     * If the library has rows, duplicate ids are dropped, the library is marked seeded and older
     * starter rows are migrated. An empty library is reseeded unless it was already seeded at
     * version 2, so a user who deleted every item after that keeps an empty library, while a
     * never-seeded one receives the six starters.
     */
    private static void ensureStarterWorkoutLibrary(Context context) {
        SharedPreferences sp = prefs(context);
        JSONArray current = rawWorkoutLibrary(context);
        if (current.length() > 0) {
            current = dedupeWorkoutLibraryRows(context, current);
            if (!sp.getBoolean(KEY_WORKOUT_LIBRARY_SEEDED, false)) {
                sp.edit().putBoolean(KEY_WORKOUT_LIBRARY_SEEDED, true).apply();
            }
            migrateStarterWorkoutSet(context, current);
            return;
        }
        if (sp.getBoolean(KEY_WORKOUT_LIBRARY_SEEDED, false) && sp.getInt(KEY_WORKOUT_STARTER_SET_VERSION, 0) >= 2) return;
        writeStarterWorkoutSet(context, new JSONArray());
    }

    /**
     * Name, category label and emoji triples; each starter's position here becomes part of its id.
     */
    private static String[][] starterWorkoutSet() {
        return new String[][]{
                {"Dumbbell Curls", "Strength", "💪"},
                {"Sit-Ups", "Core", "🔥"},
                {"Push-Ups", "Strength", "⬆️"},
                {"Squats", "Strength", "🦵"},
                {"Pull-Ups", "Strength", "🧗"},
                {"Planks", "Core", "🪵"}
        };
    }

    /**
     * Appends only starters whose name, compared trimmed and case-insensitively, is not present
     * yet, then marks the library seeded at version 2 in the same write. The passed array is
     * modified in place.
     */
    private static void writeStarterWorkoutSet(Context context, JSONArray existing) {
        JSONArray items = existing == null ? new JSONArray() : existing;
        long now = System.currentTimeMillis();
        try {
            String[][] starters = starterWorkoutSet();
            for (int i = 0; i < starters.length; i++) {
                if (!containsWorkoutName(items, starters[i][0])) {
                    items.put(starterWorkoutRow(starters[i], i, now));
                }
            }
            prefs(context).edit()
                    .putString(KEY_WORKOUT_LIBRARY_JSON, items.toString())
                    .putBoolean(KEY_WORKOUT_LIBRARY_SEEDED, true)
                    .putInt(KEY_WORKOUT_STARTER_SET_VERSION, 2)
                    .apply();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Drops non-object entries and any later row repeating an earlier id; rows with an empty id
     * are all kept. The cleaned list is written only when something was dropped.
     */
    private static JSONArray dedupeWorkoutLibraryRows(Context context, JSONArray source) {
        JSONArray kept = new JSONArray();
        HashSet<String> seenIds = new HashSet<>();
        boolean changed = false;
        for (int i = 0; i < source.length(); i++) {
            JSONObject row = source.optJSONObject(i);
            if (row == null) {
                changed = true;
                continue;
            }
            String id = row.optString("id", "").trim();
            if (!id.isEmpty()) {
                if (seenIds.contains(id)) {
                    changed = true;
                    continue;
                }
                seenIds.add(id);
            }
            kept.put(row);
        }
        if (changed) {
            prefs(context).edit().putString(KEY_WORKOUT_LIBRARY_JSON, kept.toString()).apply();
        }
        return kept;
    }

    /**
     * Runs once before version 2: rows with a starter id are kept only when their name matches a
     * current starter and are rewritten to its canonical fields, while user rows are kept as they
     * are. Missing starters are then added. On any exception the version is set to 2 anyway, so
     * the migration is not retried.
     */
    private static void migrateStarterWorkoutSet(Context context, JSONArray current) {
        SharedPreferences sp = prefs(context);
        if (sp.getInt(KEY_WORKOUT_STARTER_SET_VERSION, 0) >= 2) return;
        JSONArray kept = new JSONArray();
        try {
            for (int i = 0; i < current.length(); i++) {
                JSONObject row = current.optJSONObject(i);
                if (row == null) continue;
                String id = row.optString("id", "");
                String name = row.optString("name", "");
                if (id.startsWith("starter_workout_")) {
                    String[] approved = starterByName(name);
                    if (approved == null) continue;
                    normalizeStarterWorkoutRow(row, approved);
                }
                kept.put(row);
            }
            writeStarterWorkoutSet(context, kept);
        } catch (Exception ignored) {
            sp.edit().putInt(KEY_WORKOUT_STARTER_SET_VERSION, 2).apply();
        }
    }

    /**
     * Ids take the form "starter_workout_v2_<index>_<now>", and createdAt is offset by the index
     * so the six starters sort in array order.
     */
    private static JSONObject starterWorkoutRow(String[] starter, int index, long now) throws JSONException {
        String cleanName = cleanExerciseName(starter[0], "custom");
        String cleanCategory = cleanExerciseCategoryFromLabel(starter[1]);
        JSONObject row = new JSONObject();
        row.put("id", "starter_workout_v2_" + index + "_" + now);
        row.put("type", "exercise");
        row.put("name", cleanName);
        row.put("category", cleanCategory);
        row.put("categoryLabel", FitnessMath.exerciseCategoryLabel(cleanCategory));
        row.put("emoji", cleanWorkoutEmoji(starter[2], cleanCategory, cleanName));
        row.put("notes", "");
        row.put("createdAt", now + index);
        row.put("updatedAt", now + index);
        return row;
    }

    private static String[] starterByName(String name) {
        String target = name == null ? "" : name.trim().toLowerCase(Locale.US);
        for (String[] starter : starterWorkoutSet()) {
            if (starter[0].toLowerCase(Locale.US).equals(target)) return starter;
        }
        return null;
    }

    /**
     * Rewrites name, category, label and emoji to the starter's canonical values, keeps existing
     * notes and stamps updatedAt.
     */
    private static void normalizeStarterWorkoutRow(JSONObject row, String[] starter) throws JSONException {
        if (row == null || starter == null) return;
        String cleanName = cleanExerciseName(starter[0], "custom");
        String cleanCategory = cleanExerciseCategoryFromLabel(starter[1]);
        row.put("name", cleanName);
        row.put("category", cleanCategory);
        row.put("categoryLabel", FitnessMath.exerciseCategoryLabel(cleanCategory));
        row.put("emoji", cleanWorkoutEmoji(starter[2], cleanCategory, cleanName));
        row.put("notes", row.optString("notes", ""));
        row.put("updatedAt", System.currentTimeMillis());
    }

    /**
     * Case-insensitive, trimmed name comparison against every object row.
     */
    private static boolean containsWorkoutName(JSONArray items, String name) {
        String target = name == null ? "" : name.trim().toLowerCase(Locale.US);
        for (int i = 0; i < items.length(); i++) {
            JSONObject row = items.optJSONObject(i);
            if (row != null && row.optString("name", "").trim().toLowerCase(Locale.US).equals(target)) return true;
        }
        return false;
    }

    private static boolean isApprovedStarterName(String name) {
        String target = name == null ? "" : name.trim().toLowerCase(Locale.US);
        for (String[] starter : starterWorkoutSet()) {
            if (starter[0].toLowerCase(Locale.US).equals(target)) return true;
        }
        return false;
    }

    public static JSONObject addWorkoutLibraryItem(Context context, String name, String category, String notes) {
        // Same as the full form with no emoji, so one is picked from the category and name.
        return addWorkoutLibraryItem(context, name, category, notes, "");
    }

    /**
     * A blank name falls back to FitnessMath's label for "custom", and a result that is blank or
     * exactly "Custom" returns an empty object without saving. The category goes through the label
     * mapper, and the row is appended to the raw library with an id of "saved_workout_" plus
     * milliseconds.
     */
    public static JSONObject addWorkoutLibraryItem(Context context, String name, String category, String notes, String emoji) {
        String cleanName = cleanExerciseName(name, "custom");
        if (cleanName.trim().isEmpty() || "Custom".equals(cleanName)) return new JSONObject();
        String cleanCategory = cleanExerciseCategoryFromLabel(category);
        String cleanEmoji = cleanWorkoutEmoji(emoji, cleanCategory, cleanName);
        long now = System.currentTimeMillis();
        JSONObject row = new JSONObject();
        try {
            row.put("id", "saved_workout_" + now);
            row.put("type", "exercise");
            row.put("name", cleanName);
            row.put("category", cleanCategory);
            row.put("categoryLabel", FitnessMath.exerciseCategoryLabel(cleanCategory));
            row.put("emoji", cleanEmoji);
            row.put("notes", cleanNotes(notes));
            row.put("createdAt", now);
            row.put("updatedAt", now);
            JSONArray items = rawWorkoutLibrary(context);
            items.put(row);
            prefs(context).edit().putString(KEY_WORKOUT_LIBRARY_JSON, items.toString()).apply();
            return row;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean updateWorkoutLibraryItem(Context context, String id, String name, String category, String notes) {
        return updateWorkoutLibraryItem(context, id, name, category, notes, "");
    }

    /**
     * Updates every row with this id, not only the first, and writes only when at least one
     * matched; a null or empty id returns false.
     */
    public static boolean updateWorkoutLibraryItem(Context context, String id, String name, String category, String notes, String emoji) {
        String cleanName = cleanExerciseName(name, "custom");
        if (id == null || id.isEmpty() || cleanName.trim().isEmpty()) return false;
        JSONArray items = allWorkoutLibrary(context);
        boolean changed = false;
        for (int i = 0; i < items.length(); i++) {
            JSONObject row = items.optJSONObject(i);
            if (row == null || !id.equals(row.optString("id"))) continue;
            try {
                String cleanCategory = cleanExerciseCategoryFromLabel(category);
                row.put("name", cleanName);
                row.put("category", cleanCategory);
                row.put("categoryLabel", FitnessMath.exerciseCategoryLabel(cleanCategory));
                row.put("emoji", cleanWorkoutEmoji(emoji, cleanCategory, cleanName));
                row.put("notes", cleanNotes(notes));
                row.put("updatedAt", System.currentTimeMillis());
                changed = true;
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        if (changed) prefs(context).edit().putString(KEY_WORKOUT_LIBRARY_JSON, items.toString()).apply();
        return changed;
    }

    /**
     * The copy gets " copy" after the name and a fresh id through addWorkoutLibraryItem, so
     * "Squats" becomes "Squats copy"; an unknown id returns false.
     */
    public static boolean duplicateWorkoutLibraryItem(Context context, String id) {
        JSONObject original = workoutLibraryItemById(context, id);
        if (original.length() <= 0) return false;
        addWorkoutLibraryItem(context,
                original.optString("name", "Workout") + " copy",
                original.optString("category", "custom"),
                original.optString("notes", ""),
                original.optString("emoji", ""));
        return true;
    }

    /**
     * Removes every row with this id and returns whether any was removed; a null id removes
     * nothing.
     */
    public static boolean deleteWorkoutLibraryItem(Context context, String id) {
        JSONArray source = allWorkoutLibrary(context);
        JSONArray kept = new JSONArray();
        boolean changed = false;
        for (int i = 0; i < source.length(); i++) {
            JSONObject row = source.optJSONObject(i);
            if (row != null && id != null && id.equals(row.optString("id"))) {
                changed = true;
            } else if (row != null) {
                kept.put(row);
            }
        }
        if (changed) prefs(context).edit().putString(KEY_WORKOUT_LIBRARY_JSON, kept.toString()).apply();
        return changed;
    }

    /**
     * Returns the live row from a fresh parse, or an empty object when nothing matches; callers
     * test length() to tell the cases apart.
     */
    public static JSONObject workoutLibraryItemById(Context context, String id) {
        JSONArray items = allWorkoutLibrary(context);
        for (int i = 0; i < items.length(); i++) {
            JSONObject row = items.optJSONObject(i);
            if (row != null && id != null && id.equals(row.optString("id"))) return row;
        }
        return new JSONObject();
    }

    /**
     * A plan from an earlier Eastern day is replaced by an empty one before reading, so plans last
     * one day.
     */
    public static JSONArray todayPlanItems(Context context) {
        ensureTodayPlanDate(context);
        return readArray(context, KEY_TODAY_PLAN_JSON);
    }

    /**
     * Only the date comparison triggers the reset; rows from today are left alone.
     */
    private static void ensureTodayPlanDate(Context context) {
        String today = todayEastern();
        if (!today.equals(prefs(context).getString(KEY_TODAY_PLAN_DATE, ""))) {
            prefs(context).edit()
                    .putString(KEY_TODAY_PLAN_DATE, today)
                    .putString(KEY_TODAY_PLAN_JSON, "[]")
                    .apply();
        }
    }

    /**
     * Fails when the library item is missing or an unfinished plan row already points to it;
     * finished rows do not block, so an exercise can be planned again after it is done. The row
     * copies the item's fields at this moment, so later library edits do not change it.
     */
    public static boolean addTodayPlanItemFromLibrary(Context context, String savedItemId) {
        ensureTodayPlanDate(context);
        JSONObject saved = workoutLibraryItemById(context, savedItemId);
        if (saved.length() <= 0) return false;
        JSONArray plan = readArray(context, KEY_TODAY_PLAN_JSON);
        for (int i = 0; i < plan.length(); i++) {
            JSONObject row = plan.optJSONObject(i);
            if (row != null && savedItemId.equals(row.optString("sourceSavedItemId")) && !row.optBoolean("done", false)) return false;
        }
        long now = System.currentTimeMillis();
        JSONObject row = new JSONObject();
        try {
            row.put("id", "today_plan_" + now + "_" + plan.length());
            row.put("sourceSavedItemId", savedItemId);
            row.put("date", todayEastern());
            row.put("name", saved.optString("name", "Workout"));
            row.put("category", saved.optString("category", "custom"));
            row.put("categoryLabel", saved.optString("categoryLabel", FitnessMath.exerciseCategoryLabel(saved.optString("category", "custom"))));
            row.put("emoji", saved.optString("emoji", defaultWorkoutEmoji(saved.optString("category", "custom"), saved.optString("name", "Workout"))));
            row.put("notes", saved.optString("notes", ""));
            row.put("addedAt", now);
            row.put("done", false);
            plan.put(row);
            prefs(context).edit().putString(KEY_TODAY_PLAN_JSON, plan.toString()).apply();
            return true;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Removes every plan row with this id and writes only when one was removed.
     */
    public static boolean removeTodayPlanItem(Context context, String planItemId) {
        ensureTodayPlanDate(context);
        JSONArray source = readArray(context, KEY_TODAY_PLAN_JSON);
        JSONArray kept = new JSONArray();
        boolean changed = false;
        for (int i = 0; i < source.length(); i++) {
            JSONObject row = source.optJSONObject(i);
            if (row != null && planItemId != null && planItemId.equals(row.optString("id"))) {
                changed = true;
            } else if (row != null) {
                kept.put(row);
            }
        }
        if (changed) prefs(context).edit().putString(KEY_TODAY_PLAN_JSON, kept.toString()).apply();
        return changed;
    }

    /**
     * Counts rows marked done in today's plan after any day reset.
     */
    public static int todayPlanDoneCount(Context context) {
        int total = 0;
        JSONArray plan = todayPlanItems(context);
        for (int i = 0; i < plan.length(); i++) {
            JSONObject row = plan.optJSONObject(i);
            if (row != null && row.optBoolean("done", false)) total++;
        }
        return total;
    }

    /**
     * Logs the exercise first through addExerciseLog, which works out the calories, then marks the
     * plan row done with the log's id and the clamped values. A row already marked done is handled
     * the same way, so a repeat call adds another log. An unknown id returns an empty object.
     */
    public static JSONObject markTodayPlanItemDone(Context context, String planItemId, int sets, int reps, double weightLb, long durationMinutes, String intensity, String notes) {
        ensureTodayPlanDate(context);
        JSONArray plan = readArray(context, KEY_TODAY_PLAN_JSON);
        for (int i = 0; i < plan.length(); i++) {
            JSONObject row = plan.optJSONObject(i);
            if (row == null || planItemId == null || !planItemId.equals(row.optString("id"))) continue;
            JSONObject log = addExerciseLog(context,
                    row.optString("category", "custom"),
                    row.optString("name", "Workout"),
                    durationMinutes,
                    intensity,
                    sets,
                    reps,
                    weightLb,
                    notes);
            try {
                row.put("done", true);
                row.put("doneAt", System.currentTimeMillis());
                row.put("logId", log.optString("id", ""));
                row.put("sets", Math.max(0, Math.min(100, sets)));
                row.put("reps", Math.max(0, Math.min(1000, reps)));
                row.put("weightLb", Math.max(0.0, Math.min(1000.0, weightLb)));
                row.put("durationMinutes", Math.max(0, Math.min(600, durationMinutes)));
                row.put("notesDone", cleanNotes(notes));
                prefs(context).edit().putString(KEY_TODAY_PLAN_JSON, plan.toString()).apply();
                return log;
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return new JSONObject();
    }

    /**
     * The first matching rule wins, and name tests mostly come before category tests: "Leg Press"
     * gives 🦵 via "leg". Order matters: "Pull-Ups" hits "pull" before "push", and "Cable Pulldown"
     * also contains "pull", so it gets 🧗 rather than 🏋️. Nothing matched gives ⭐.
     */
    public static String defaultWorkoutEmoji(String category, String name) {
        String rawCategory = category == null ? "" : category.trim().toLowerCase(Locale.US);
        String rawName = name == null ? "" : name.trim().toLowerCase(Locale.US);
        if (rawName.contains("plank")) return "🪵";
        if (rawName.contains("pull")) return "🧗";
        if (rawName.contains("squat") || rawName.contains("leg")) return "🦵";
        if (rawName.contains("push")) return "⬆️";
        if (rawName.contains("sit") || rawName.contains("core") || rawCategory.contains("core")) return "🔥";
        if (rawName.contains("curl") || rawName.contains("dumbbell") || rawCategory.contains("dumbbell") || rawCategory.contains("strength")) return "💪";
        if (rawCategory.contains("mobility") || rawName.contains("stretch")) return "🧘";
        if (rawName.contains("bike") || rawName.contains("cycl") || rawCategory.contains("cycl")) return "🚴";
        if (rawName.contains("walk")) return "🚶";
        if (rawName.contains("run") || rawCategory.contains("cardio")) return "🏃";
        if (rawName.contains("dance") || rawCategory.contains("danc")) return "🎵";
        if (rawName.contains("cable") || rawName.contains("pulldown") || rawCategory.contains("cable")) return "🏋️";
        return "⭐";
    }

    /**
     * A blank emoji is picked from category and name, and the text is capped at 8 UTF-16 units so
     * multi-code-point emoji fit.
     */
    private static String cleanWorkoutEmoji(String emoji, String category, String name) {
        String clean = emoji == null ? "" : emoji.trim();
        if (clean.isEmpty()) clean = defaultWorkoutEmoji(category, name);
        if (clean.length() > 8) clean = clean.substring(0, 8).trim();
        return clean.isEmpty() ? "⭐" : clean;
    }

    /**
     * Maps free-form labels by substring in a fixed order after lowercasing: "Dumbbell Strength"
     * becomes dumbbell because that test comes first, "Boxing" becomes cardio via "box", and
     * "Light Lifting" becomes strength. Anything else must already be an exact key, or it becomes
     * custom.
     */
    private static String cleanExerciseCategoryFromLabel(String category) {
        String raw = category == null ? "" : category.trim().toLowerCase(Locale.US).replace(" ", "_");
        if (raw.contains("dumbbell")) return "dumbbell";
        if (raw.contains("cable")) return "cable";
        if (raw.contains("core") || raw.contains("crunch") || raw.contains("sit")) return "core";
        if (raw.contains("cycl")) return "cycling";
        if (raw.contains("dance")) return "dancing";
        if (raw.contains("yard")) return "yard_work";
        if (raw.contains("cardio") || raw.contains("run") || raw.contains("box")) return "cardio";
        if (raw.contains("strength") || raw.contains("lift")) return "strength";
        return cleanExerciseCategory(raw);
    }

    public static JSONArray allExerciseLogs(Context context) {
        return readArray(context, KEY_EXERCISES_JSON);
    }

    /**
     * Clamps duration to 0..600 minutes and stores it as seconds as well (30 min gives 1,800 s).
     * Calories come from FitnessMath using the MET for category and intensity, the current body
     * weight and the seconds, and are 0 when the duration is 0. The MET and weight used are saved
     * on the row, so later weight changes leave old logs as they are. The category here must be an
     * exact key; labels are not mapped.
     */
    public static JSONObject addExerciseLog(Context context, String category, String name, long durationMinutes, String intensity, int sets, int reps, double weightLb, String notes) {
        long safeMinutes = Math.max(0, Math.min(600, durationMinutes));
        long durationSeconds = safeMinutes * 60L;
        String cleanCategory = cleanExerciseCategory(category);
        String cleanIntensity = cleanExerciseIntensity(intensity);
        String cleanName = cleanExerciseName(name, cleanCategory);
        double safeWeight = Math.max(0, Math.min(1000, weightLb));
        int safeSets = Math.max(0, Math.min(100, sets));
        int safeReps = Math.max(0, Math.min(1000, reps));
        double met = FitnessMath.metForExercise(cleanCategory, cleanIntensity);
        double bodyWeight = currentWeightForCalories(context);
        double calories = durationSeconds <= 0 ? 0.0 : FitnessMath.activeCaloriesFromMet(met, bodyWeight, durationSeconds);
        long now = System.currentTimeMillis();
        JSONObject row = new JSONObject();
        try {
            row.put("id", "exercise_" + now);
            row.put("type", "exercise");
            row.put("date", todayEastern());
            row.put("time", timeEastern(now));
            row.put("loggedAt", now);
            row.put("category", cleanCategory);
            row.put("categoryLabel", FitnessMath.exerciseCategoryLabel(cleanCategory));
            row.put("name", cleanName);
            row.put("durationSeconds", durationSeconds);
            row.put("durationMinutes", safeMinutes);
            row.put("intensity", cleanIntensity);
            row.put("intensityLabel", FitnessMath.intensityLabel(cleanIntensity));
            row.put("sets", safeSets);
            row.put("reps", safeReps);
            row.put("weightLb", safeWeight);
            row.put("notes", cleanNotes(notes));
            row.put("met", met);
            row.put("calories", calories);
            row.put("weightLbForCalories", bodyWeight);
            JSONArray logs = allExerciseLogs(context);
            logs.put(row);
            prefs(context).edit().putString(KEY_EXERCISES_JSON, logs.toString()).apply();
            return row;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sums stored seconds for the day's exercise logs.
     */
    public static long exerciseSecondsForDate(Context context, String date) {
        long total = 0;
        JSONArray logs = allExerciseLogs(context);
        for (int i = 0; i < logs.length(); i++) {
            JSONObject row = logs.optJSONObject(i);
            if (row != null && date.equals(row.optString("date"))) total += row.optLong("durationSeconds", 0L);
        }
        return total;
    }

    /**
     * Sums calories as stored on each log when it was added.
     */
    public static double exerciseCaloriesForDate(Context context, String date) {
        double total = 0.0;
        JSONArray logs = allExerciseLogs(context);
        for (int i = 0; i < logs.length(); i++) {
            JSONObject row = logs.optJSONObject(i);
            if (row != null && date.equals(row.optString("date"))) total += row.optDouble("calories", 0.0);
        }
        return total;
    }

    public static int exerciseSessionsForDate(Context context, String date) {
        int total = 0;
        JSONArray logs = allExerciseLogs(context);
        for (int i = 0; i < logs.length(); i++) {
            JSONObject row = logs.optJSONObject(i);
            if (row != null && date.equals(row.optString("date"))) total++;
        }
        return total;
    }

    /**
     * Exercise-log calories over the last N Eastern days, today included.
     */
    public static double totalExerciseCaloriesLastDays(Context context, int days) {
        LocalDate today = LocalDate.now(EASTERN_ZONE);
        double total = 0;
        for (int i = 0; i < days; i++) total += exerciseCaloriesForDate(context, dateEastern(today.minusDays(i)));
        return total;
    }

    /**
     * Only exact category keys are kept; anything else, including different case, becomes custom.
     */
    private static String cleanExerciseCategory(String category) {
        String clean = category == null ? "custom" : category.trim();
        if ("strength".equals(clean) || "dumbbell".equals(clean) || "cable".equals(clean) || "core".equals(clean) || "cycling".equals(clean) || "dancing".equals(clean) || "yard_work".equals(clean) || "cardio".equals(clean)) return clean;
        return "custom";
    }

    /**
     * Only "light" and "hard" are kept; everything else becomes moderate.
     */
    private static String cleanExerciseIntensity(String intensity) {
        String clean = intensity == null ? "moderate" : intensity.trim();
        if ("light".equals(clean) || "hard".equals(clean)) return clean;
        return "moderate";
    }

    /**
     * A blank name takes the category's label from FitnessMath; names are cut to 54 characters.
     */
    private static String cleanExerciseName(String name, String category) {
        String clean = name == null ? "" : name.trim();
        if (clean.isEmpty()) clean = FitnessMath.exerciseCategoryLabel(category);
        return clean.length() > 54 ? clean.substring(0, 54) : clean;
    }

    /**
     * Notes are trimmed and cut to 240 characters.
     */
    private static String cleanNotes(String notes) {
        String clean = notes == null ? "" : notes.trim();
        return clean.length() > 240 ? clean.substring(0, 240) : clean;
    }


    /**
     * Saved, finished workouts in the order they were finished.
     */
    public static JSONArray allWorkouts(Context context) {
        return readArray(context, KEY_WORKOUTS_JSON);
    }

    /**
     * The active workout object, or an empty object when none is stored or the stored text does
     * not parse.
     */
    public static JSONObject activeWorkout(Context context) {
        String raw = prefs(context).getString(KEY_ACTIVE_WORKOUT_JSON, "");
        if (raw == null || raw.trim().isEmpty()) return new JSONObject();
        try {
            return new JSONObject(raw);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Only recording and paused count as active.
     */
    public static boolean hasActiveWorkout(Context context) {
        String state = activeWorkout(context).optString("state", "");
        return "recording".equals(state) || "paused".equals(state);
    }

    /**
     * Starting while a workout is active returns its current stats instead of resetting it. A new
     * workout begins recording with zeroed totals, lastPointMs 0 meaning no previous fix, and an
     * empty speed window and route.
     */
    public static JSONObject startWorkout(Context context) {
        if (hasActiveWorkout(context)) return workoutStatsNow(context, activeWorkout(context));
        long now = System.currentTimeMillis();
        JSONObject workout = new JSONObject();
        try {
            workout.put("id", "workout_" + now);
            workout.put("type", "run");
            workout.put("name", "Run Stopwatch");
            workout.put("state", "recording");
            workout.put("date", dateEastern(now));
            workout.put("startMs", now);
            workout.put("startTime", timeEastern(now));
            workout.put("lastPointMs", 0);
            workout.put("lastLat", 0);
            workout.put("lastLon", 0);
            workout.put("pausedMs", 0);
            workout.put("pauseStartedMs", 0);
            workout.put("distanceMeters", 0.0);
            workout.put("movingSeconds", 0);
            workout.put("acceptedPoints", 0);
            workout.put("ignoredPoints", 0);
            workout.put("accuracySumM", 0.0);
            workout.put("topSpeedMph", 0.0);
            workout.put("currentSpeedMph", 0.0);
            workout.put("gpsStatus", "finding");
            workout.put("lastIgnoredReason", "");
            workout.put("speedSamples", new JSONArray());
            workout.put("points", new JSONArray());
            saveActiveWorkout(context, workout);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return workoutStatsNow(context, workout);
    }

    /**
     * Returns a copy of the workout with derived stats and saves nothing. Elapsed time leaves out
     * finished pauses and, while paused, the running pause. Average speed and pace use moving
     * seconds when any exist, otherwise elapsed seconds; 3,218.688 m becomes 2 miles at 1,609.344
     * m per mile.
     */
    public static JSONObject workoutStatsNow(Context context, JSONObject workout) {
        JSONObject out = new JSONObject();
        if (workout == null || workout.length() == 0) return out;
        try {
            copyJson(workout, out);
            long now = System.currentTimeMillis();
            long startMs = workout.optLong("startMs", now);
            long pausedMs = workout.optLong("pausedMs", 0L);
            if ("paused".equals(workout.optString("state"))) {
                long pauseStarted = workout.optLong("pauseStartedMs", now);
                pausedMs += Math.max(0, now - pauseStarted);
            }
            long elapsedSeconds = Math.max(0, (now - startMs - pausedMs) / 1000L);
            long movingSeconds = Math.max(0, workout.optLong("movingSeconds", 0L));
            double miles = workout.optDouble("distanceMeters", 0.0) / 1609.344;
            long speedSeconds = movingSeconds > 0 ? movingSeconds : elapsedSeconds;
            double avgSpeed = FitnessMath.speedMph(miles, speedSeconds);
            double avgPace = FitnessMath.paceSecondsPerMile(miles, speedSeconds);
            double currentSpeed = workout.optDouble("currentSpeedMph", 0.0);
            double topSpeed = workout.optDouble("topSpeedMph", 0.0);
            out.put("elapsedSeconds", elapsedSeconds);
            out.put("movingSeconds", movingSeconds);
            out.put("distanceMiles", miles);
            out.put("avgSpeedMph", avgSpeed);
            out.put("avgPaceSecPerMile", avgPace);
            out.put("currentSpeedMph", currentSpeed);
            // Pace in seconds per mile is 3,600 divided by mph: 6 mph gives 600 s per mile, and 0
            // mph gives 0 instead of dividing by zero.
            out.put("currentPaceSecPerMile", currentSpeed > 0 ? 3600.0 / currentSpeed : 0.0);
            out.put("topSpeedMph", topSpeed);
            out.put("bestPaceSecPerMile", topSpeed > 0 ? 3600.0 / topSpeed : 0.0);
            out.put("avgAccuracyM", averageWorkoutAccuracy(workout));
            out.put("gpsStatus", workout.optString("gpsStatus", "finding"));
            out.put("lastIgnoredReason", workout.optString("lastIgnoredReason", ""));
            out.put("confidence", workoutConfidence(workout, miles, avgSpeed));
        } catch (JSONException ignored) {}
        return out;
    }

    /**
     * Only a recording workout can pause; the pause start is stamped for resumeWorkout and
     * workoutStatsNow.
     */
    public static void pauseWorkout(Context context) {
        JSONObject workout = activeWorkout(context);
        if (!"recording".equals(workout.optString("state"))) return;
        try {
            workout.put("state", "paused");
            workout.put("pauseStartedMs", System.currentTimeMillis());
            saveActiveWorkout(context, workout);
        } catch (JSONException ignored) {}
    }

    /**
     * Adds the pause length to pausedMs, and resets lastPointMs to 0 so the first fix after
     * resuming starts a new segment and ground covered while paused is not counted. The speed
     * window is cleared so old speeds do not blend into new ones.
     */
    public static void resumeWorkout(Context context) {
        JSONObject workout = activeWorkout(context);
        if (!"paused".equals(workout.optString("state"))) return;
        long now = System.currentTimeMillis();
        long pauseStarted = workout.optLong("pauseStartedMs", now);
        try {
            workout.put("state", "recording");
            workout.put("pausedMs", workout.optLong("pausedMs", 0L) + Math.max(0, now - pauseStarted));
            workout.put("pauseStartedMs", 0);
            workout.put("lastPointMs", 0);
            workout.put("speedSamples", new JSONArray());
            workout.put("currentSpeedMph", 0.0);
            workout.put("gpsStatus", "finding");
            workout.put("lastIgnoredReason", "");
            saveActiveWorkout(context, workout);
        } catch (JSONException ignored) {}
    }

    /**
     * Drops the active workout without saving it.
     */
    public static void discardActiveWorkout(Context context) {
        prefs(context).edit().remove(KEY_ACTIVE_WORKOUT_JSON).apply();
    }

    /**
     * Takes a final stats snapshot, including the route points, marks it saved with end times,
     * swaps the default name for "Run • <time>", appends it to the saved list and removes the
     * active workout in one write. With nothing active it returns an empty object; on a JSON error
     * the active workout is removed and an empty object returned.
     */
    public static JSONObject finishActiveWorkout(Context context) {
        JSONObject active = activeWorkout(context);
        JSONObject workout = workoutStatsNow(context, active);
        if (workout.length() == 0) return new JSONObject();
        long now = System.currentTimeMillis();
        try {
            workout.put("state", "saved");
            workout.put("endMs", now);
            workout.put("endTime", timeEastern(now));
            workout.put("savedAt", now);
            workout.put("name", uniqueWorkoutName(context, workout.optString("name", "Run Stopwatch")));
            JSONArray workouts = allWorkouts(context);
            workouts.put(workout);
            prefs(context).edit()
                    .putString(KEY_WORKOUTS_JSON, workouts.toString())
                    .remove(KEY_ACTIVE_WORKOUT_JSON)
                    .apply();
            return workout;
        } catch (JSONException e) {
            prefs(context).edit().remove(KEY_ACTIVE_WORKOUT_JSON).apply();
            return new JSONObject();
        }
    }

    /**
     * Runs each GPS fix through a chain of filters. Only a recording workout takes fixes. A fix
     * more than 30 s ahead of or 3 minutes behind the clock is stale, and worse than 35 m accuracy
     * is weak. A jump to the last fix is dropped, the first four accepted fixes are warm-up, and a
     * tiny segment with no real speed is drift. Otherwise distance, moving time, smoothed speed
     * and route points are updated and saved.
     */
    public static JSONObject addWorkoutLocation(Context context, Location location) {
        JSONObject workout = activeWorkout(context);
        if (!"recording".equals(workout.optString("state"))) return workoutStatsNow(context, workout);
        long now = System.currentTimeMillis();
        if (location == null || location.getTime() > now + 30_000L || location.getTime() < now - 180_000L) {
            incrementWorkoutIgnored(context, workout, "stale");
            return workoutStatsNow(context, workout);
        }
        // A fix without accuracy is taken as 999 m, so it is always rejected as weak.
        float accuracy = location.hasAccuracy() ? location.getAccuracy() : 999f;
        if (accuracy > WORKOUT_MAX_ACCURACY_M) {
            incrementWorkoutIgnored(context, workout, "weak");
            return workoutStatsNow(context, workout);
        }
        double lat = location.getLatitude();
        double lon = location.getLongitude();
        // A late fix is timed no earlier than 10 s before now, so a fix up to 3 minutes old is
        // treated as at most 10 s old.
        long time = Math.max(location.getTime(), now - 10_000L);
        JSONArray points = workout.optJSONArray("points");
        if (points == null) points = new JSONArray();
        try {
            long lastMs = workout.optLong("lastPointMs", 0L);
            double lastLat = workout.optDouble("lastLat", lat);
            double lastLon = workout.optDouble("lastLon", lon);
            int acceptedBefore = workout.optInt("acceptedPoints", 0);
            // Warm-up holds until four fixes have been accepted, stationary fixes included.
            boolean warmup = acceptedBefore < WORKOUT_READY_POINTS;
            double segmentMeters = 0.0;
            long segmentSeconds = 0L;
            double segmentMph = 0.0;
            if (lastMs > 0) {
                segmentMeters = distanceMeters(lastLat, lastLon, lat, lon);
                // Segment time is clamped to 1..120 s, so equal timestamps cannot divide by zero.
                // Example: 50 m in 15 s is 0.0311 mi over 0.00417 h, about 7.46 mph.
                segmentSeconds = Math.max(1L, Math.min(120L, (time - lastMs) / 1000L));
                segmentMph = (segmentMeters / 1609.344) / (segmentSeconds / 3600.0);
                // Over 16 mph or over 350 m counts as a jump: 400 m in any time, or 100 m in 10 s
                // (about 22.4 mph), is rejected.
                if (segmentMph > WORKOUT_MAX_ACCEPTED_MPH || segmentMeters > 350.0) {
                    if (time - lastMs > 120_000L) {
                        // After a long GPS gap, measure on from this fix; else every later fix looks like a jump.
                        workout.put("lastLat", lat);
                        workout.put("lastLon", lon);
                        workout.put("lastPointMs", time);
                    }
                    incrementWorkoutIgnored(context, workout, "jump");
                    return workoutStatsNow(context, workout);
                }
            }
            double instantMph = 0.0;
            if (location.hasSpeed()) {
                // Converts metres per second to mph; 3 m/s is about 6.71 mph.
                instantMph = Math.max(0.0, location.getSpeed() * 2.23693629);
            }
            // The device's own speed is trusted only when positive, at most 16 mph, from a fix
            // within 18 m, and with a speed accuracy of 2.8 m/s or better when one is reported.
            boolean instantUsable = instantMph > 0
                    && instantMph <= WORKOUT_MAX_ACCEPTED_MPH
                    && accuracy <= WORKOUT_TOP_SPEED_ACCURACY_M
                    && (!location.hasSpeedAccuracy() || location.getSpeedAccuracyMetersPerSecond() <= 2.8f);
            // No distance is added for the first fix of a segment or during warm-up.
            if (lastMs > 0 && !warmup) {
                boolean tinySegment = segmentMeters < WORKOUT_MIN_KEEP_SEGMENT_M;
                // A move under 4 m counts as standing still unless a trusted instant speed is
                // above 1.2 mph.
                boolean looksStationary = tinySegment && (!instantUsable || instantMph <= WORKOUT_STATIONARY_SPEED_MPH);
                if (looksStationary) {
                    // Do not keep raw GPS drift. Treat very small average movement as not movement.
                    workout.put("currentSpeedMph", 0.0);
                    workout.put("gpsStatus", "drift");
                    workout.put("lastIgnoredReason", "stationary");
                    workout.put("lastLat", lat);
                    workout.put("lastLon", lon);
                    workout.put("lastPointMs", time);
                    workout.put("acceptedPoints", acceptedBefore + 1);
                    workout.put("accuracySumM", workout.optDouble("accuracySumM", 0.0) + accuracy);
                    saveActiveWorkout(context, workout);
                    return workoutStatsNow(context, workout);
                }
                // Only segments of 4 m or more add distance and moving time; a short segment with
                // a real instant speed moves the position but adds nothing.
                if (segmentMeters >= WORKOUT_MIN_KEEP_SEGMENT_M) {
                    workout.put("distanceMeters", workout.optDouble("distanceMeters", 0.0) + segmentMeters);
                    workout.put("movingSeconds", workout.optLong("movingSeconds", 0L) + segmentSeconds);
                }
            }
            double speedForSample = 0.0;
            // Speed samples need warm-up done, a previous fix and a segment of at least 5 m, and
            // the trusted instant speed is preferred over the segment's average.
            if (!warmup && lastMs > 0 && segmentMeters >= WORKOUT_MIN_SPEED_SAMPLE_SEGMENT_M) {
                speedForSample = instantUsable ? instantMph : segmentMph;
            }
            if (speedForSample > 0 && speedForSample <= WORKOUT_MAX_ACCEPTED_MPH) {
                double smooth = updateWorkoutSpeedSamples(workout, speedForSample, time);
                workout.put("currentSpeedMph", smooth);
                // Top speed needs at least three samples in the 10-second window, so one spiky fix
                // cannot set it alone.
                if (workoutSpeedSampleCount(workout) >= 3 && smooth > workout.optDouble("topSpeedMph", 0.0)) {
                    workout.put("topSpeedMph", smooth);
                }
            } else if (!warmup && lastMs > 0) {
                workout.put("currentSpeedMph", 0.0);
            }
            workout.put("lastLat", lat);
            workout.put("lastLon", lon);
            workout.put("lastPointMs", time);
            workout.put("acceptedPoints", acceptedBefore + 1);
            workout.put("accuracySumM", workout.optDouble("accuracySumM", 0.0) + accuracy);
            // Status stays "finding" during warm-up and becomes "ready" after.
            workout.put("gpsStatus", warmup ? "finding" : "ready");
            workout.put("lastIgnoredReason", "");
            // A route point is kept while under the cap when it is the first point, moved at least
            // 4 m, or comes more than 30 s after the last accepted fix; since lastPointMs is 0
            // after a resume, the first fix after resuming is always stored.
            if (points.length() < WORKOUT_MAX_POINTS && (points.length() == 0 || segmentMeters >= WORKOUT_MIN_KEEP_SEGMENT_M || now - lastMs > 30_000L)) {
                JSONObject point = new JSONObject();
                point.put("lat", lat);
                point.put("lon", lon);
                point.put("time", time);
                point.put("accuracyM", accuracy);
                points.put(point);
                workout.put("points", points);
            }
            saveActiveWorkout(context, workout);
        } catch (JSONException ignored) {}
        return workoutStatsNow(context, workout);
    }

    /**
     * Adds saved workouts whose Eastern date is 0 to days-1 days old, skipping rows with
     * unparseable dates, and adds the live distance of an active workout begun today.
     */
    public static double totalWorkoutDistanceLastDays(Context context, int days) {
        LocalDate today = LocalDate.now(EASTERN_ZONE);
        double total = 0;
        JSONArray workouts = allWorkouts(context);
        for (int i = 0; i < workouts.length(); i++) {
            JSONObject row = workouts.optJSONObject(i);
            if (row == null) continue;
            try {
                LocalDate date = LocalDate.parse(row.optString("date", ""));
                long age = ChronoUnit.DAYS.between(date, today);
                if (age >= 0 && age < days) total += row.optDouble("distanceMiles", 0.0);
            } catch (Exception ignored) {}
        }
        JSONObject active = activeWorkout(context);
        if (hasActiveWorkout(context) && todayEastern().equals(active.optString("date", ""))) {
            total += workoutStatsNow(context, active).optDouble("distanceMiles", 0.0);
        }
        return total;
    }

    /**
     * Serialises and stores the whole workout, route included, on every call.
     */
    private static void saveActiveWorkout(Context context, JSONObject workout) {
        prefs(context).edit().putString(KEY_ACTIVE_WORKOUT_JSON, workout.toString()).apply();
    }

    private static void incrementWorkoutIgnored(Context context, JSONObject workout) {
        incrementWorkoutIgnored(context, workout, "ignored");
    }

    /**
     * Counts an ignored fix, records why, and zeroes the current speed; status is "weak" only for
     * weak accuracy and "finding" for every other reason.
     */
    private static void incrementWorkoutIgnored(Context context, JSONObject workout, String reason) {
        try {
            workout.put("ignoredPoints", workout.optInt("ignoredPoints", 0) + 1);
            workout.put("lastIgnoredReason", reason == null ? "ignored" : reason);
            workout.put("gpsStatus", "weak".equals(reason) ? "weak" : "finding");
            workout.put("currentSpeedMph", 0.0);
            saveActiveWorkout(context, workout);
        } catch (JSONException ignored) {}
    }

    /**
     * Mean accuracy over accepted fixes, stationary ones included; 0 when none were accepted.
     */
    private static double averageWorkoutAccuracy(JSONObject workout) {
        int accepted = Math.max(0, workout.optInt("acceptedPoints", 0));
        if (accepted <= 0) return 0.0;
        return workout.optDouble("accuracySumM", 0.0) / accepted;
    }

    /**
     * Low when fewer than four fixes were accepted, under 0.03 miles were covered, average
     * accuracy is worse than 35 m, or ignored fixes exceed max(3, accepted). Medium when under
     * 0.25 miles, accuracy worse than 18 m, ignored above max(2, accepted/4), or FitnessMath finds
     * the speed unreasonable. Otherwise good: 40 accepted, 5 ignored, 1.2 miles at 9 m is good if
     * the speed passes.
     */
    private static String workoutConfidence(JSONObject workout, double miles, double mph) {
        int accepted = workout.optInt("acceptedPoints", 0);
        int ignored = workout.optInt("ignoredPoints", 0);
        double avgAcc = averageWorkoutAccuracy(workout);
        if (accepted < WORKOUT_READY_POINTS || miles < 0.03 || avgAcc > WORKOUT_MAX_ACCURACY_M || ignored > Math.max(3, accepted)) return "low";
        if (miles < 0.25 || avgAcc > WORKOUT_GOOD_ACCURACY_M || ignored > Math.max(2, accepted / 4) || !FitnessMath.isReasonableRunSpeed(mph)) return "medium";
        return "good";
    }

    private static int workoutSpeedSampleCount(JSONObject workout) {
        JSONArray samples = workout.optJSONArray("speedSamples");
        return samples == null ? 0 : samples.length();
    }

    /**
     * Keeps samples no more than 10 s older than the new one, appends it, and returns the mean:
     * 6.0 and 6.4 in the window plus 7.1 give 6.5. Older samples are dropped from the stored
     * window.
     */
    private static double updateWorkoutSpeedSamples(JSONObject workout, double mph, long time) throws JSONException {
        JSONArray source = workout.optJSONArray("speedSamples");
        JSONArray kept = new JSONArray();
        double sum = 0.0;
        int count = 0;
        if (source != null) {
            for (int i = 0; i < source.length(); i++) {
                JSONObject sample = source.optJSONObject(i);
                if (sample == null) continue;
                long sampleTime = sample.optLong("time", 0L);
                if (time - sampleTime <= 10_000L) {
                    kept.put(sample);
                    sum += sample.optDouble("mph", 0.0);
                    count++;
                }
            }
        }
        JSONObject next = new JSONObject();
        next.put("time", time);
        next.put("mph", mph);
        kept.put(next);
        sum += mph;
        count++;
        workout.put("speedSamples", kept);
        return count <= 0 ? 0.0 : sum / count;
    }

    /**
     * Only the default name is replaced, by "Run • " and the current Eastern time; custom names
     * are kept.
     */
    private static String uniqueWorkoutName(Context context, String base) {
        String clean = cleanWorkoutName(base);
        if (!"Run Stopwatch".equals(clean)) return clean;
        return "Run • " + timeEastern(System.currentTimeMillis());
    }

    /**
     * A null or blank name becomes "Run Stopwatch", and long names are cut to 48 characters.
     */
    private static String cleanWorkoutName(String name) {
        String clean = name == null ? "Run Stopwatch" : name.trim();
        if (clean.isEmpty()) return "Run Stopwatch";
        return clean.length() > 48 ? clean.substring(0, 48) : clean;
    }

    /**
     * Shallow copy: nested arrays and objects such as points are shared between the two objects,
     * not duplicated.
     */
    private static void copyJson(JSONObject from, JSONObject to) throws JSONException {
        JSONArray names = from.names();
        if (names == null) return;
        for (int i = 0; i < names.length(); i++) {
            String key = names.optString(i);
            to.put(key, from.opt(key));
        }
    }

    /**
     * Haversine great-circle distance on a 6,371 km sphere; 0.001 degrees of latitude is about 111
     * m.
     */
    private static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        double r = 6371000.0;
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dp = Math.toRadians(lat2 - lat1);
        double dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2)
                + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * r * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static boolean isTrustedWalkingDelta(Context context, int deltaSteps, long gapMs) {
        if (deltaSteps <= 0) return false;

        // No prior event timestamp: accept only a moderate delta.
        if (gapMs <= 0L) return deltaSteps >= 25 && deltaSteps <= 350;

        // Reject large gaps and implausible cadence.
        if (gapMs > MAX_SESSION_EVENT_GAP_MS) return false;

        double minutes = gapMs / 60_000.0;
        if (minutes <= 0) return false;
        double cadence = deltaSteps / minutes;

        if (!FitnessMath.isTrustedWalkingCadence(cadence)) return false;

        // The allowed delta scales with the elapsed time.
        return deltaSteps <= maxTrustedStepDeltaForGap(gapMs);
    }

    private static String ignoredDeltaReason(Context context, int deltaSteps, long gapMs) {
        if (gapMs <= 0L) return "unknown_timing";
        if (gapMs > MAX_SESSION_EVENT_GAP_MS) return "large_sensor_gap";
        double minutes = gapMs / 60_000.0;
        double cadence = minutes <= 0 ? 0.0 : deltaSteps / minutes;
        if (!FitnessMath.isTrustedWalkingCadence(cadence)) return "cadence_not_walk";
        if (deltaSteps > maxTrustedStepDeltaForGap(gapMs)) return "batched_or_spike_delta";
        return "untrusted_delta";
    }

    private static void recordIgnoredWalkingDelta(Context context, int deltaSteps, String reason) {
        SharedPreferences sp = prefs(context);
        int ignored = sp.getInt(KEY_WALK_IGNORED_STEPS, 0);
        sp.edit()
                .putInt(KEY_WALK_IGNORED_STEPS, Math.max(0, ignored + Math.max(0, deltaSteps)))
                .putString(KEY_WALK_LAST_IGNORED_REASON, reason == null ? "" : reason)
                .apply();
    }

    private static boolean isTrustedWalkingSession(JSONObject row) {
        if (row == null) return false;
        if (row.has("trusted")) return row.optBoolean("trusted", false) && "walk".equals(row.optString("movementClass", "walk"));
        return FitnessMath.isTrustedWalkingSpeed(row.optDouble("avgSpeedMph", 0.0));
    }

    private static int maxTrustedStepDeltaForGap(long gapMs) {
        if (gapMs <= 0) return 350;
        double minutes = Math.max(1.0 / 60.0, gapMs / 60_000.0);
        // Up to 165 steps per minute of gap, never less than 25.
        return Math.max(25, (int) Math.ceil(FitnessMath.WALK_MAX_TRUSTED_CADENCE_SPM * minutes));
    }

    private static String classifyWalkingSession(int steps, long seconds, double miles, double avgSpeedMph, double cadence) {
        if (steps < WALK_START_MIN_STEPS || seconds <= 0 || miles <= 0) return "incidental";
        if (steps < WALK_MIN_SAVE_STEPS || seconds < WALK_MIN_SAVE_SECONDS) return "incidental";
        if (cadence > FitnessMath.WALK_MAX_TRUSTED_CADENCE_SPM || avgSpeedMph > FitnessMath.WALK_MAX_TRUSTED_MPH) return "possible_run";
        if (!FitnessMath.isTrustedWalkingCadence(cadence) || !FitnessMath.isTrustedWalkingSpeed(avgSpeedMph)) return "incidental";
        return "walk";
    }

    private static String walkingSessionConfidence(int steps, long seconds, double avgSpeedMph, double cadence) {
        if (steps >= 900 && seconds >= 600 && FitnessMath.isTrustedWalkingSpeed(avgSpeedMph) && cadence >= 55.0 && cadence <= 140.0) return "good";
        return "medium";
    }

    /**
     * Picks the row with the latest date not after the given day; rows with unparseable dates are
     * skipped, the first row wins a tie, and 0 means no such weigh-in.
     */
    private static double latestWeightOnOrBefore(JSONArray array, LocalDate date) {
        double latest = 0.0;
        LocalDate latestDate = null;
        for (int i = 0; i < array.length(); i++) {
            JSONObject row = array.optJSONObject(i);
            if (row == null) continue;
            try {
                LocalDate rowDate = LocalDate.parse(row.optString("date", ""));
                if ((rowDate.isBefore(date) || rowDate.equals(date)) && (latestDate == null || rowDate.isAfter(latestDate))) {
                    latest = row.optDouble("weightLb", 0.0);
                    latestDate = rowDate;
                }
            } catch (Exception ignored) {}
        }
        return latest;
    }

    private static void finalizeWalkingSessionNow(Context context, long endMs) {
        SharedPreferences sp = prefs(context);
        String state = sp.getString(KEY_WALK_STATE, STATE_IDLE);
        if (!STATE_ACTIVE.equals(state)) {
            clearWalkingState(context);
            return;
        }
        long startMs = sp.getLong(KEY_WALK_START_MS, 0L);
        int steps = sp.getInt(KEY_WALK_STEPS, 0);
        long durationSeconds = Math.max(0, sp.getLong(KEY_WALK_ACTIVE_SECONDS, 0L));
        if (steps < WALK_MIN_SAVE_STEPS || durationSeconds < WALK_MIN_SAVE_SECONDS || startMs <= 0) {
            clearWalkingState(context);
            return;
        }
        double miles = distanceMilesFromSteps(context, steps);
        double measuredSpeed = FitnessMath.speedMph(miles, durationSeconds);
        double cadence = FitnessMath.cadenceStepsPerMinute(steps, durationSeconds);
        String movementClass = classifyWalkingSession(steps, durationSeconds, miles, measuredSpeed, cadence);
        if (!"walk".equals(movementClass)) {
            recordIgnoredWalkingDelta(context, steps, "session_" + movementClass);
            clearWalkingState(context);
            return;
        }
        double trustedSpeed = FitnessMath.trustedOrDefaultWalkingSpeed(measuredSpeed);
        double met = FitnessMath.metForWalkingSpeed(trustedSpeed);
        double weight = currentWeightForCalories(context);
        double calories = FitnessMath.activeCaloriesFromMet(met, weight, durationSeconds);

        JSONArray sessions = readArray(context, KEY_WALK_SESSIONS_JSON);
        try {
            JSONObject row = new JSONObject();
            row.put("id", startMs + "_" + sessions.length());
            row.put("date", dateEastern(startMs));
            row.put("startMs", startMs);
            row.put("endMs", Math.max(endMs, startMs));
            row.put("startTime", timeEastern(startMs));
            row.put("endTime", timeEastern(Math.max(endMs, startMs)));
            row.put("steps", steps);
            row.put("durationSeconds", durationSeconds);
            row.put("distanceMiles", miles);
            row.put("avgSpeedMph", trustedSpeed);
            row.put("measuredSpeedMph", measuredSpeed);
            row.put("cadenceSpm", cadence);
            row.put("movementClass", "walk");
            row.put("confidence", walkingSessionConfidence(steps, durationSeconds, measuredSpeed, cadence));
            row.put("trusted", true);
            row.put("met", met);
            row.put("calories", calories);
            row.put("weightLb", weight);
            sessions.put(row);
            prefs(context).edit().putString(KEY_WALK_SESSIONS_JSON, sessions.toString()).apply();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        } finally {
            clearWalkingState(context);
        }
    }

    private static void saveWalkingState(Context context, String state, long startMs, long lastMoveMs, int steps, long activeSeconds) {
        prefs(context).edit()
                .putString(KEY_WALK_STATE, state)
                .putLong(KEY_WALK_START_MS, startMs)
                .putLong(KEY_WALK_LAST_MOVE_MS, lastMoveMs)
                .putInt(KEY_WALK_STEPS, Math.max(0, steps))
                .putLong(KEY_WALK_ACTIVE_SECONDS, Math.max(0, activeSeconds))
                .apply();
    }

    /**
     * Resets walking state to idle and removes the other walking values in one write.
     */
    private static void clearWalkingState(Context context) {
        prefs(context).edit()
                .putString(KEY_WALK_STATE, STATE_IDLE)
                .remove(KEY_WALK_START_MS)
                .remove(KEY_WALK_LAST_MOVE_MS)
                .remove(KEY_WALK_STEPS)
                .remove(KEY_WALK_ACTIVE_SECONDS)
                .apply();
    }

    /**
     * A missing saved date defaults to today, so nothing is cleared the first time; afterwards a
     * different saved date empties the reached list and stamps today.
     */
    private static void clearReachedGoalsForNewDay(Context context, String today) {
        SharedPreferences sp = prefs(context);
        String saved = sp.getString(KEY_GOALS_REACHED_DATE, today);
        if (!today.equals(saved)) {
            sp.edit()
                    .putString(KEY_GOALS_REACHED_DATE, today)
                    .putString(KEY_GOALS_REACHED_JSON, "[]")
                    .apply();
        }
    }

    /**
     * Compares each element as a string; value must be non-null.
     */
    private static boolean arrayContains(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (value.equals(array.optString(i))) return true;
        }
        return false;
    }

    /**
     * A null or blank label becomes "Step goal", and long labels are cut to 32 characters.
     */
    private static String cleanGoalLabel(String label) {
        String clean = label == null ? "Step goal" : label.trim();
        if (clean.isEmpty()) return "Step goal";
        return clean.length() > 32 ? clean.substring(0, 32) : clean;
    }

    /**
     * Targets are limited to 1..250,000 steps, so 0 becomes 1.
     */
    private static int clampGoalSteps(int steps) {
        if (steps < 1) return 1;
        if (steps > 250_000) return 250_000;
        return steps;
    }

    /**
     * A null or blank name becomes "Reminder", and long names are cut to 40 characters.
     */
    private static String cleanReminderName(String name) {
        String clean = name == null ? "Reminder" : name.trim();
        if (clean.isEmpty()) return "Reminder";
        return clean.length() > 40 ? clean.substring(0, 40) : clean;
    }

    /**
     * A null or blank title gets the weigh-in default, and long titles are cut to 70 characters.
     */
    private static String cleanNotificationTitle(String title) {
        String clean = title == null ? "Time to Weigh In" : title.trim();
        if (clean.isEmpty()) return "Time to Weigh In";
        return clean.length() > 70 ? clean.substring(0, 70) : clean;
    }

    /**
     * A null or blank message gets the default text, and long messages are cut to 180 characters.
     */
    private static String cleanNotificationMessage(String message) {
        String clean = message == null ? "Weigh in and log today’s progress." : message.trim();
        if (clean.isEmpty()) return "Weigh in and log today’s progress.";
        return clean.length() > 180 ? clean.substring(0, 180) : clean;
    }

    /**
     * Anything other than exactly "female" or "neutral", null included, is stored as "male".
     */
    private static String normalizeGender(String gender) {
        if ("female".equals(gender)) return "female";
        if ("neutral".equals(gender)) return "neutral";
        return "male";
    }

    /**
     * Heights are limited to 36..96 inches.
     */
    private static int clampHeight(int inches) {
        if (inches < 36) return 36;
        if (inches > 96) return 96;
        return inches;
    }


    /**
     * Ages are limited to 13..120 years.
     */
    private static int clampAge(int age) {
        if (age < 13) return 13;
        if (age > 120) return 120;
        return age;
    }
    /**
     * Weights are limited to 50..800 lb, so 0 becomes 50.
     */
    private static double clampWeight(double weight) {
        if (weight < 50) return 50;
        if (weight > 800) return 800;
        return weight;
    }

    /**
     * Strides from 12 to 60 inches are accepted for calibration and read-back.
     */
    private static boolean isPlausibleStride(double strideInches) {
        return strideInches >= 12.0 && strideInches <= 60.0;
    }

    /**
     * Reminder hours are clamped into 0..23, not wrapped.
     */
    private static int clampHour(int hour) {
        if (hour < 0) return 0;
        if (hour > 23) return 23;
        return hour;
    }

    /**
     * Minutes are clamped into 0..59, so 75 becomes 59.
     */
    private static int clampMinute(int minute) {
        if (minute < 0) return 0;
        if (minute > 59) return 59;
        return minute;
    }

    /**
     * Every call parses the stored string anew, so edits to the returned array stay private until
     * written back. A missing key gives an empty array, and so does text that fails to parse; a
     * caller that then writes its array replaces that text.
     */
    private static JSONArray readArray(Context context, String key) {
        String raw = prefs(context).getString(key, "[]");
        try {
            return new JSONArray(raw);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }
}
