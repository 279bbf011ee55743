/*
 * Keeps the chosen theme key in Storage preferences under "selected_theme" and maps keys to
 * activity styles and display names; missing or unrecognized keys resolve to the light style and
 * "Default". Because setTheme affects only views inflated afterwards, apply must run before an
 * activity sets its content.
 */
package xyz.dorvotec.weightnsee;

import android.app.Activity;
import android.content.Context;

public final class ThemeManager {

    public static final String THEME_LIGHT = "light";
    public static final String THEME_DARK = "dark";
    public static final String THEME_FOREST = "forest";
    public static final String THEME_OCEAN = "ocean";

    /**
     * Lists the four keys in a fixed order.
     */
    public static final String[] THEMES = new String[] {
            THEME_LIGHT, THEME_DARK, THEME_FOREST, THEME_OCEAN
    };

    private ThemeManager() {
    }

    public static void apply(Activity activity) {
        activity.setTheme(themeResId(selectedTheme(activity)));
    }

    public static String selectedTheme(Context context) {
        return Storage.prefs(context).getString("selected_theme", THEME_LIGHT);
    }

    /**
     * The key is stored unchecked; an unrecognized value later reads back as the light style.
     */
    public static void setSelectedTheme(Context context, String theme) {
        Storage.prefs(context).edit().putString("selected_theme", theme).apply();
    }

    public static int themeResId(String theme) {
        if (THEME_DARK.equals(theme)) return R.style.AppTheme_Dark;
        if (THEME_FOREST.equals(theme)) return R.style.AppTheme_Forest;
        if (THEME_OCEAN.equals(theme)) return R.style.AppTheme_Ocean;
        return R.style.AppTheme_Light;
    }

    public static String displayName(String theme) {
        if (THEME_DARK.equals(theme)) return "Midnight";
        if (THEME_FOREST.equals(theme)) return "Forest";
        if (THEME_OCEAN.equals(theme)) return "Ocean";
        return "Default";
    }
}
