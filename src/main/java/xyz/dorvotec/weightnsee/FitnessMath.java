/*
 * Stateless math and formatting helpers for step and workout tracking. Height and profile type
 * give a stride, steps times stride give miles, and miles over time give speed. Speed selects a
 * walking MET that, with body weight and duration, yields calories. Calorie estimates are limited
 * to the walking speed range, while live workout speed labels accept anything up to the running
 * limit. The other methods turn cadence, pace, duration and exercise choices into display strings
 * or MET values.
 */
package xyz.dorvotec.weightnsee;

import java.util.Locale;

public final class FitnessMath {
    private FitnessMath() {}

    /**
     * Used by trustedOrDefaultWalkingSpeed when a measured speed falls outside the walking range;
     * 3.0 mph maps to a MET of 3.3.
     */
    public static final double DEFAULT_WALKING_SPEED_MPH = 3.0;

    /** Upper bound of the speed range treated as walking. */
    public static final double WALK_MAX_TRUSTED_MPH = 4.5;
    /** Lower bound of the speed range treated as walking. */
    public static final double WALK_MIN_TRUSTED_MPH = 0.5;

    /** Live speeds up to this may be running; calories stay walking-only. */
    public static final double RUN_MAX_TRUSTED_MPH = 18.0;
    public static final double RUN_MIN_TRUSTED_MPH = 3.0;

    /** Cadence range treated as plausible walking. */
    public static final double WALK_MIN_TRUSTED_CADENCE_SPM = 40.0;
    public static final double WALK_MAX_TRUSTED_CADENCE_SPM = 165.0;


    public static double strideInches(String gender, int heightInches) {
        // Stride is height times a factor chosen by profile type, with height clamped to 36–96. A
        // 70-inch male gives 70 × 0.415 = 29.05 inches, and a height of 0 is treated as 36.
        double factor = "female".equals(gender) ? 0.413 : ("male".equals(gender) ? 0.415 : 0.414);
        int height = Math.max(36, Math.min(96, heightInches));
        return height * factor;
    }

    public static double distanceMiles(int steps, double strideInches) {
        // Negative steps count as zero and stride is floored at 1 inch. 63360 is inches per mile,
        // so 2000 steps at 29.05 inches is about 0.92 miles.
        return Math.max(0, steps) * Math.max(1.0, strideInches) / 63360.0;
    }

    public static double speedMph(double distanceMiles, long durationSeconds) {
        // Non-positive inputs give 0, which is below the walking range, so later calorie and label
        // helpers treat it as unknown. One mile in 1200 seconds is 3.0 mph.
        if (distanceMiles <= 0 || durationSeconds <= 0) return 0;
        return distanceMiles / (durationSeconds / 3600.0);
    }

    public static boolean isTrustedWalkingSpeed(double mph) {
        return mph >= WALK_MIN_TRUSTED_MPH && mph <= WALK_MAX_TRUSTED_MPH;
    }

    public static boolean isTrustedWalkingCadence(double stepsPerMinute) {
        return stepsPerMinute >= WALK_MIN_TRUSTED_CADENCE_SPM && stepsPerMinute <= WALK_MAX_TRUSTED_CADENCE_SPM;
    }

    public static double cadenceStepsPerMinute(int steps, long durationSeconds) {
        if (steps <= 0 || durationSeconds <= 0) return 0;
        return steps / (durationSeconds / 60.0);
    }

    public static String cadenceLabel(double stepsPerMinute) {
        if (stepsPerMinute <= 0 || Double.isNaN(stepsPerMinute) || Double.isInfinite(stepsPerMinute)) return "— spm";
        // Rounded to whole steps, so 99.6 shows as "100 spm".
        return String.format(Locale.US, "%.0f spm", stepsPerMinute);
    }

    public static String movementClassForSpeed(double mph) {
        // Bands: under 0.5 mph is unknown, 0.5–4.5 is a walk, above 4.5 up to 18 is a possible
        // run, and anything faster is bike, vehicle or spike.
        if (mph < WALK_MIN_TRUSTED_MPH) return "unknown";
        if (isTrustedWalkingSpeed(mph)) return "walk";
        if (mph <= RUN_MAX_TRUSTED_MPH) return "possible_run";
        return "bike_vehicle_or_spike";
    }

    /** Walking METs by speed; zero outside the trusted walking range. */
    public static double metForWalkingSpeed(double mph) {
        // Bands are checked from the slowest up, so 3.0 mph lands in the under-3.3 band and
        // returns 3.3, while 4.0 mph returns 5.0.
        if (!isTrustedWalkingSpeed(mph)) return 0;
        if (mph < 1.7) return 2.0;
        if (mph < 2.3) return 2.3;
        if (mph < 2.8) return 2.9;
        if (mph < 3.3) return 3.3;
        if (mph < 3.8) return 4.3;
        return 5.0;
    }

    public static double grossCaloriesFromMet(double met, double weightLb, long durationSeconds) {
        if (met <= 0 || weightLb <= 0 || durationSeconds <= 0) return 0;
        double weightKg = weightLb * 0.45359237;
        double minutes = durationSeconds / 60.0;
        // Uses kcal per minute = MET × 3.5 × kg ÷ 200, so the result includes the resting 1 MET.
        return met * 3.5 * weightKg / 200.0 * minutes;
    }

    public static double activeCaloriesFromMet(double met, double weightLb, long durationSeconds) {
        if (met <= 1 || weightLb <= 0 || durationSeconds <= 0) return 0;
        double weightKg = weightLb * 0.45359237;
        double minutes = durationSeconds / 60.0;
        // Subtracting 1 MET removes resting burn, and a MET of 1 or less returns 0. At MET 3.3,
        // 150 lb (68.04 kg) for 1200 seconds gives 2.3 × 3.5 × 68.04 ÷ 200 × 20 ≈ 54.8 calories.
        return (met - 1.0) * 3.5 * weightKg / 200.0 * minutes;
    }

    /** Same as activeCaloriesFromMet(). */
    public static double caloriesFromMet(double met, double weightLb, long durationSeconds) {
        return activeCaloriesFromMet(met, weightLb, durationSeconds);
    }



    public static double trustedOrDefaultWalkingSpeed(double avgSpeedMph) {
        return isTrustedWalkingSpeed(avgSpeedMph) ? avgSpeedMph : DEFAULT_WALKING_SPEED_MPH;
    }

    /**
     * Estimate calories directly from distance and an average walking speed.
     */
    public static double activeCaloriesFromDistanceSpeed(double miles, double avgSpeedMph, double weightLb) {
        if (miles <= 0 || weightLb <= 0 || !isTrustedWalkingSpeed(avgSpeedMph)) return 0;
        double met = metForWalkingSpeed(avgSpeedMph);
        if (met <= 0) return 0;
        // Time is derived from distance and speed: 1 mile at 3.0 mph is 1200 seconds, which at 150
        // lb gives about 54.8 active calories.
        long seconds = Math.round((miles / avgSpeedMph) * 3600.0);
        return activeCaloriesFromMet(met, weightLb, seconds);
    }

    public static double activeCaloriesFromDistanceSpeedOrDefault(double miles, double avgSpeedMph, double weightLb) {
        // A speed of 0 or 6 mph is replaced by 3.0 mph, so a positive distance and weight still
        // give an estimate.
        return activeCaloriesFromDistanceSpeed(miles, trustedOrDefaultWalkingSpeed(avgSpeedMph), weightLb);
    }

    public static String caloriesLabel(double calories) {
        return String.format(Locale.US, "%.0f cal est.", Math.max(0, calories));
    }


    public static double metForExercise(String category, String intensity) {
        // A null category takes the default branch, and a null or unrecognised intensity gives the
        // moderate value. So dumbbell with hard returns 5.0, and null with null returns 4.0.
        String cat = category == null ? "custom" : category;
        String inten = intensity == null ? "moderate" : intensity;
        double light;
        double moderate;
        double hard;
        switch (cat) {
            case "strength":
            case "dumbbell":
            case "cable":
                light = 3.0; moderate = 4.0; hard = 5.0; break;
            case "cardio":
                light = 3.5; moderate = 5.5; hard = 7.5; break;
            case "cycling":
                light = 3.5; moderate = 5.5; hard = 7.0; break;
            case "dancing":
                light = 3.0; moderate = 4.8; hard = 6.8; break;
            case "core":
                light = 2.8; moderate = 3.8; hard = 5.0; break;
            case "yard_work":
                light = 3.0; moderate = 4.5; hard = 6.0; break;
            default:
                light = 3.0; moderate = 4.0; hard = 5.0; break;
        }
        if ("light".equals(inten)) return light;
        if ("hard".equals(inten)) return hard;
        return moderate;
    }

    public static String intensityLabel(String intensity) {
        if ("light".equals(intensity)) return "Light";
        if ("hard".equals(intensity)) return "Hard";
        return "Moderate";
    }

    public static String exerciseCategoryLabel(String category) {
        if ("strength".equals(category)) return "Strength";
        if ("dumbbell".equals(category)) return "Dumbbell";
        if ("cable".equals(category)) return "Cable machine";
        if ("cardio".equals(category)) return "Cardio";
        if ("core".equals(category)) return "Core";
        if ("cycling".equals(category)) return "Cycling";
        if ("dancing".equals(category)) return "Dancing/cardio";
        if ("yard_work".equals(category)) return "Yard work";
        return "Custom";
    }


    public static boolean isReasonableRunSpeed(double mph) {
        // Zero passes this check, so workoutSpeedLabel tests for a non-positive speed separately.
        return mph >= 0 && mph <= RUN_MAX_TRUSTED_MPH;
    }

    public static String speedLabel(double mph) {
        // Speeds outside 0.5–4.5 mph show a dash, matching the range used for calorie estimates.
        if (!isTrustedWalkingSpeed(mph)) return "— mph";
        return String.format(Locale.US, "%.1f mph", mph);
    }

    /** Live workout speed, unlike speedLabel(), is not limited to the walking calorie range. */
    public static String workoutSpeedLabel(double mph) {
        if (mph <= 0 || !isReasonableRunSpeed(mph)) return "— mph";
        return String.format(Locale.US, "%.1f mph", mph);
    }

    public static String paceLabel(double secondsPerMile) {
        if (secondsPerMile <= 0 || Double.isNaN(secondsPerMile) || Double.isInfinite(secondsPerMile)) return "— / mi";
        // Rounded to whole seconds before splitting, so 545.4 seconds per mile shows as "9:05 /
        // mi".
        long total = Math.round(secondsPerMile);
        long minutes = total / 60;
        long seconds = total % 60;
        return String.format(Locale.US, "%d:%02d / mi", minutes, seconds);
    }

    public static double paceSecondsPerMile(double miles, long durationSeconds) {
        if (miles <= 0 || durationSeconds <= 0) return 0;
        return durationSeconds / miles;
    }

    public static String durationClock(long seconds) {
        long safe = Math.max(0, seconds);
        long h = safe / 3600;
        long m = (safe % 3600) / 60;
        long s = safe % 60;
        // Hours appear only when non-zero: 3725 seconds gives "1:02:05", 125 seconds gives
        // "02:05", and negative input shows "00:00".
        if (h > 0) return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        return String.format(Locale.US, "%02d:%02d", m, s);
    }

    public static String durationLabel(long seconds) {
        if (seconds <= 0) return "0 min";
        // Rounded to the nearest minute, so 89 seconds gives "1 min", 29 seconds gives "0 min",
        // and 3690 seconds rounds to 62 minutes and shows "1h 2m".
        long minutes = Math.round(seconds / 60.0);
        if (minutes < 60) return minutes + " min";
        long h = minutes / 60;
        long m = minutes % 60;
        return h + "h " + m + "m";
    }
}
