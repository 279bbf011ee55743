/*
 * Builds the app's interface pieces in code: theme colours, rounded backgrounds, text, inputs,
 * cards, figures, buttons, a bottom navigation bar and two kinds of bottom sheet dialog. The
 * widget factories read colours from palette() on each call and size themselves with dp(), so a
 * theme change shows on views made afterwards. A screen is normally built by an activity filling a
 * vertical LinearLayout and passing it to setScrollableScreen, which wraps it in a scroll view,
 * adds the nav bar, pads for system bars and runs the entry animation. Action sheets and form
 * sheets share an overlay-plus-sheet structure and close through dismissSheet, and form sheets
 * also resize themselves around the on-screen keyboard.
 */
package xyz.dorvotec.weightnsee;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.InputType;
import android.text.Layout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class Design {

    /**
     * Shorthands for MATCH_PARENT and WRAP_CONTENT; the values are the shared ViewGroup constants,
     * so they are also passed to FrameLayout and window layout params below.
     */
    public static final int MATCH = LinearLayout.LayoutParams.MATCH_PARENT;
    public static final int WRAP = LinearLayout.LayoutParams.WRAP_CONTENT;

    /**
     * Resolved colour set for one theme, as ARGB ints. Only palette() builds one; danger and white
     * are the same in all themes, and the other nine come from the constructor arguments in order.
     */
    public static class Palette {
        public final int bg;
        public final int surface;
        public final int surfaceAlt;
        public final int text;
        public final int muted;
        public final int primary;
        public final int accent;
        public final int border;
        public final int good;
        public final int danger;
        public final int white;

        Palette(int bg, int surface, int surfaceAlt, int text, int muted, int primary, int accent, int border, int good) {
            this.bg = bg;
            this.surface = surface;
            this.surfaceAlt = surfaceAlt;
            this.text = text;
            this.muted = muted;
            this.primary = primary;
            this.accent = accent;
            this.border = border;
            this.good = good;
            // Fixed rather than per theme, so dangerLink text has the same colour under each
            // palette.
            this.danger = 0xFFE06F6F;
            this.white = 0xFFFFFFFF;
        }
    }

    /**
     * Callback for showFormSheet, called once before the dialog is shown, with the scrollable body
     * to fill and the dialog so the form can close itself, for example through dismissSheet.
     */
    public interface SheetContentBuilder {
        void build(LinearLayout content, Dialog dialog);
    }

    /**
     * No instances; everything here is static.
     */
    private Design() {}

    /**
     * Maps the stored theme name to a palette: "dark", "ocean" and "forest" have their own
     * colours, and any other value, including null, falls through to the last palette. A new
     * Palette is created on each call, and the factories below call this again rather than caching
     * it.
     */
    public static Palette palette(Activity activity) {
        String theme = ThemeManager.selectedTheme(activity);
        if ("dark".equals(theme)) {
            return new Palette(0xFF061322, 0xEE0B2238, 0xDD10304C, 0xFFF2F8FF, 0xFFAFC8D8, 0xFF38A3E8, 0xFF6CCB5B, 0xFF21476B, 0xFF70D864);
        }
        if ("ocean".equals(theme)) {
            return new Palette(0xFFEDF9FF, 0xF8FAFDFF, 0xFFDDF1FB, 0xFF07375F, 0xFF5A7486, 0xFF1596D6, 0xFF4FB4A8, 0xFFC5E4F2, 0xFF45B96B);
        }
        if ("forest".equals(theme)) {
            return new Palette(0xFFEEF6E9, 0xF8FBFFF6, 0xFFE1EFD9, 0xFF153A24, 0xFF61735B, 0xFF4FA044, 0xFF1F6B4C, 0xFFCBE0C2, 0xFF50A64A);
        }
        return new Palette(0xFFFAF7EF, 0xF8FFFFFC, 0xFFEFF6F5, 0xFF07355C, 0xFF5D6E73, 0xFF62B84F, 0xFF109BE5, 0xFFD9E2DB, 0xFF5DBB56);
    }

    /**
     * Lets the activity draw edge to edge: bars take the theme background, the layout may extend
     * into short-edge cutouts, and content is laid out behind the system bars. Padding for the
     * bars is added afterwards by applyRootInsets.
     */
    public static void applyWindow(Activity activity) {
        Palette p = palette(activity);
        activity.getWindow().setStatusBarColor(p.bg);
        activity.getWindow().setNavigationBarColor(p.bg);
        WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
        attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        activity.getWindow().setAttributes(attrs);
        // On API 30 and up edge-to-edge comes from setDecorFitsSystemWindows; older versions get
        // the LAYOUT_HIDE_NAVIGATION and LAYOUT_FULLSCREEN flags below instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.getWindow().setDecorFitsSystemWindows(false);
        }
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }
        // Every theme except "dark" asks for dark bar icons through the light-bar flags.
        if (!"dark".equals(ThemeManager.selectedTheme(activity))) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        activity.getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * Solid fill with one corner radius in pixels; callers pass dp(...) values, and dp(99) is used
     * as a radius larger than half the view's height to get pill or circle ends.
     */
    public static GradientDrawable rounded(int color, float radius) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(color);
        gd.setCornerRadius(radius);
        return gd;
    }

    /**
     * Same as rounded plus a 1dp border; the third argument is the border colour, not a width.
     */
    public static GradientDrawable stroked(int color, float radius, int stroke) {
        GradientDrawable gd = rounded(color, radius);
        gd.setStroke(dp(1), stroke);
        return gd;
    }

    /**
     * Two-colour diagonal fill running from start at the top-left to end at the bottom-right.
     */
    public static GradientDrawable gradient(int start, int end, float radius) {
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{start, end});
        gd.setCornerRadius(radius);
        return gd;
    }

    /**
     * Base for most text views here: null text becomes an empty string, size is in sp, and style
     * is a Typeface style constant such as BOLD. Line spacing adds 1dp plus 4%, and high-quality
     * breaking with hyphenation helps longer labels wrap.
     */
    public static TextView text(Activity activity, String value, int sp, int color, int style) {
        TextView tv = new TextView(activity);
        tv.setText(value == null ? "" : value);
        tv.setTextSize(sp);
        tv.setTextColor(color);
        tv.setTypeface(Typeface.DEFAULT, style);
        tv.setIncludeFontPadding(true);
        tv.setLineSpacing(dp(1), 1.04f);
        tv.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY);
        tv.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NORMAL);
        return tv;
    }

    /**
     * Overload for a custom typeface: builds the normal-style view first and then replaces its
     * typeface, so all other text settings stay the same.
     */
    public static TextView text(Activity activity, String value, int sp, int color, Typeface type) {
        TextView tv = text(activity, value, sp, color, Typeface.NORMAL);
        tv.setTypeface(type);
        return tv;
    }

    /**
     * Small all-caps, letter-spaced heading in the primary colour; sectionTitle reuses it with
     * extra padding.
     */
    public static TextView label(Activity activity, String value) {
        Palette p = palette(activity);
        TextView tv = text(activity, value, 11, p.primary, Typeface.BOLD);
        tv.setAllCaps(true);
        tv.setLetterSpacing(0.12f);
        return tv;
    }

    public static TextView fieldLabel(Activity activity, String value) {
        Palette p = palette(activity);
        TextView tv = text(activity, value, 11, p.muted, Typeface.BOLD);
        tv.setPadding(dp(3), dp(5), 0, 0);
        return tv;
    }

    /**
     * Themed full-width text field with small vertical margins; inputType is an InputType bit
     * mask.
     */
    public static EditText input(Activity activity, String hint, int inputType) {
        Palette p = palette(activity);
        EditText input = new EditText(activity);
        input.setHint(hint);
        input.setTextColor(p.text);
        input.setHintTextColor(p.muted);
        input.setTextSize(14);
        // Single-line mode is on unless the mask has TYPE_TEXT_FLAG_MULTI_LINE; the input type is
        // applied after it, so the caller's mask is the one left on the field.
        input.setSingleLine((inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0);
        input.setInputType(inputType);
        input.setPadding(dp(12), dp(7), dp(12), dp(7));
        input.setMinHeight(dp(42));
        input.setBackground(stroked(p.surfaceAlt, dp(15), p.border));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH, WRAP);
        lp.setMargins(0, dp(3), 0, dp(4));
        input.setLayoutParams(lp);
        return input;
    }

    /**
     * Selectable pill label. The state colours are set here and again by styleChip; to toggle
     * selection, callers run styleChip on the same view instead of building a new chip.
     */
    public static TextView chip(Activity activity, String label, boolean active) {
        Palette p = palette(activity);
        TextView chip = text(activity, label, 14, active ? 0xff07131c : p.text, Typeface.BOLD);
        chip.setGravity(Gravity.CENTER);
        chip.setMinHeight(dp(40));
        chip.setPadding(dp(10), dp(7), dp(10), dp(7));
        styleChip(activity, chip, active);
        pressable(chip);
        return chip;
    }

    /**
     * Restyles an existing chip for the active or inactive state and ignores null. Active chips
     * get a gradient from the primary colour blended 55% toward the surface into full primary,
     * with the fixed text colour also used by primaryButton and the add button; inactive ones get
     * the stroked alternate surface and the theme text colour.
     */
    public static void styleChip(Activity activity, TextView chip, boolean active) {
        if (chip == null) return;
        Palette p = palette(activity);
        chip.setTextColor(active ? 0xff07131c : p.text);
        chip.setBackground(active
                ? gradient(blend(p.primary, p.surface, 0.55f), p.primary, dp(20))
                : stroked(p.surfaceAlt, dp(20), p.border));
    }

    /**
     * Params for one equal-width cell in a horizontal row: zero width with weight 1, so n chips in
     * a row each get 1/n of the width, less their 4dp margins.
     */
    public static LinearLayout.LayoutParams chipLp() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP, 1);
        lp.setMargins(dp(4), dp(4), dp(4), dp(4));
        return lp;
    }

    /**
     * Right-aligned bold text in the danger colour with press feedback; the caller attaches the
     * click listener.
     */
    public static TextView dangerLink(Activity activity, String text) {
        Palette p = palette(activity);
        TextView tv = text(activity, text, 13, p.danger, Typeface.BOLD);
        tv.setGravity(Gravity.RIGHT);
        tv.setPadding(0, dp(4), dp(4), 0);
        pressable(tv);
        return tv;
    }

    /**
     * Outer vertical container for a screen. Clipping is off so elevated or negatively offset
     * children, such as the raised add button, can draw outside their bounds; setScrollableScreen
     * replaces this padding through applyRootInsets.
     */
    public static LinearLayout root(Activity activity) {
        Palette p = palette(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(p.bg);
        root.setClipToPadding(false);
        root.setClipChildren(false);
        root.setPadding(dp(16), dp(18), dp(16), dp(8));
        return root;
    }

    /**
     * Plain vertical container with 8dp bottom padding, for content that does not scroll.
     */
    public static LinearLayout fixedContent(Activity activity) {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(0, 0, 0, dp(8));
        return content;
    }

    /**
     * Wraps content in a scroll view. fillViewport stretches short content to at least the visible
     * height, no overscroll effect is drawn, and clipping is turned off on content so translated
     * or elevated children are not cut at its edges.
     */
    public static ScrollView scrollContent(Activity activity, LinearLayout content) {
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        content.setClipToPadding(false);
        content.setClipChildren(false);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(MATCH, WRAP);
        scroll.addView(content, lp);
        return scroll;
    }

    /**
     * Large left-aligned page title that may wrap and auto-sizes between 24 and 28sp.
     */
    public static LinearLayout header(Activity activity, String title) {
        Palette p = palette(activity);
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(0, dp(16), 0, dp(12));
        TextView t = text(activity, title, 28, p.text, Typeface.BOLD);
        t.setGravity(Gravity.LEFT);
        t.setSingleLine(false);
        autoSize(t, 24, 28);
        box.addView(t, new LinearLayout.LayoutParams(MATCH, WRAP));
        return box;
    }

    /**
     * header() plus an optional muted subtitle; a null, empty or whitespace-only subtitle adds
     * nothing.
     */
    public static LinearLayout pageTitle(Activity activity, String title, String subtitle) {
        Palette p = palette(activity);
        LinearLayout box = header(activity, title);
        if (subtitle != null && !subtitle.trim().isEmpty()) {
            TextView sub = text(activity, subtitle, 14, p.muted, Typeface.BOLD);
            sub.setPadding(0, dp(2), 0, 0);
            box.addView(sub, new LinearLayout.LayoutParams(MATCH, WRAP));
        }
        return box;
    }

    /**
     * Standard content card: bordered surface, 24dp corners, full width and 11dp below it to space
     * cards in a column. Its params are LinearLayout ones, so it is meant for a LinearLayout
     * parent.
     */
    public static LinearLayout card(Activity activity) {
        Palette p = palette(activity);
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(16), dp(14), dp(16), dp(14));
        card.setBackground(stroked(p.surface, dp(24), p.border));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH, WRAP);
        lp.setMargins(0, dp(3), 0, dp(11));
        card.setLayoutParams(lp);
        return card;
    }

    /**
     * Like card() but with a borderless diagonal gradient and slightly larger padding and corners.
     */
    public static LinearLayout panel(Activity activity) {
        Palette p = palette(activity);
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(18), dp(16), dp(18), dp(16));
        // blend moves 45% of the way from surfaceAlt to surface and drops alpha, so the gradient's
        // end is opaque even where the surface colour is not.
        card.setBackground(gradient(p.surface, blend(p.surfaceAlt, p.surface, 0.45f), dp(28)));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH, WRAP);
        lp.setMargins(0, dp(4), 0, dp(12));
        card.setLayoutParams(lp);
        return card;
    }

    /**
     * card() with its margins and padding kept but its background swapped for the stroked
     * alternate surface.
     */
    public static LinearLayout softCard(Activity activity) {
        Palette p = palette(activity);
        LinearLayout card = card(activity);
        card.setBackground(stroked(p.surfaceAlt, dp(22), p.border));
        return card;
    }

    /**
     * Horizontal row with baseline alignment off, so children of different text sizes line up by
     * their boxes, centred both ways.
     */
    public static LinearLayout row(Activity activity) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setBaselineAligned(false);
        row.setGravity(Gravity.CENTER);
        return row;
    }

    /**
     * Centred three-line figure: a muted title, a large single-line value that auto-sizes from 27
     * down to 16sp before it is cut with an ellipsis, and a muted sub line. All three lines are
     * added even when title or sub is null, which text() turns into empty text.
     */
    public static LinearLayout metric(Activity activity, String title, String main, String sub) {
        Palette p = palette(activity);
        LinearLayout card = softCard(activity);
        card.setGravity(Gravity.CENTER);
        card.setPadding(dp(12), dp(10), dp(12), dp(10));
        TextView l = text(activity, title, 12, p.muted, Typeface.BOLD);
        l.setGravity(Gravity.CENTER);
        TextView v = text(activity, main, 27, p.text, Typeface.BOLD);
        v.setGravity(Gravity.CENTER);
        v.setSingleLine(true);
        v.setEllipsize(TextUtils.TruncateAt.END);
        autoSize(v, 16, 27);
        TextView h = text(activity, sub, 12, p.muted, Typeface.NORMAL);
        h.setGravity(Gravity.CENTER);
        card.addView(l);
        card.addView(v);
        card.addView(h);
        return card;
    }

    /**
     * Compact two-line figure without a card background: a capitalised primary label over a
     * single-line value auto-sized between 12 and 18sp.
     */
    public static LinearLayout smallMetric(Activity activity, String title, String value) {
        Palette p = palette(activity);
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(dp(4), dp(8), dp(4), dp(8));
        TextView l = text(activity, title, 10, p.primary, Typeface.BOLD);
        l.setGravity(Gravity.CENTER);
        l.setAllCaps(true);
        l.setLetterSpacing(0.08f);
        TextView v = text(activity, value, 18, p.text, Typeface.BOLD);
        v.setGravity(Gravity.CENTER);
        v.setSingleLine(true);
        v.setEllipsize(TextUtils.TruncateAt.END);
        autoSize(v, 12, 18);
        box.addView(l);
        box.addView(v);
        return box;
    }

    /**
     * Three-line figure for columns in a row, with every line single-line and ellipsized. Unlike
     * metric(), the sub line is left out when sub is null or empty, so the column shrinks to two
     * lines.
     */
    public static LinearLayout statColumn(Activity activity, String title, String main, String sub) {
        Palette p = palette(activity);
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(dp(3), dp(6), dp(3), dp(6));
        TextView l = text(activity, title, 10, p.primary, Typeface.BOLD);
        l.setGravity(Gravity.CENTER);
        l.setAllCaps(true);
        l.setLetterSpacing(0.07f);
        l.setSingleLine(true);
        l.setEllipsize(TextUtils.TruncateAt.END);
        TextView v = text(activity, main, 21, p.text, Typeface.BOLD);
        v.setGravity(Gravity.CENTER);
        v.setSingleLine(true);
        v.setEllipsize(TextUtils.TruncateAt.END);
        autoSize(v, 13, 21);
        TextView h = text(activity, sub, 11, p.muted, Typeface.NORMAL);
        h.setGravity(Gravity.CENTER);
        h.setSingleLine(true);
        h.setEllipsize(TextUtils.TruncateAt.END);
        box.addView(l);
        box.addView(v);
        if (sub != null && !sub.isEmpty()) box.addView(h);
        return box;
    }

    /**
     * Rounded progress bar whose filled share is set by layout weights, not measured widths;
     * percent is clamped to 0..100 first.
     */
    public static LinearLayout progress(Activity activity, int percent) {
        Palette p = palette(activity);
        int safe = Math.max(0, Math.min(100, percent));
        LinearLayout track = new LinearLayout(activity);
        track.setOrientation(LinearLayout.HORIZONTAL);
        track.setBackground(rounded(p.surfaceAlt, dp(99)));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH, dp(8));
        lp.setMargins(0, dp(8), 0, dp(2));
        track.setLayoutParams(lp);
        View fill = new View(activity);
        fill.setBackground(rounded(p.primary, dp(99)));
        // Pivot at the left edge with scale 0, so the animation below grows the fill rightward
        // from nothing.
        fill.setPivotX(0f);
        fill.setScaleX(0f);
        // The fill gets weight max(2, safe) and the spacer the rest: 40 gives 40 against 60, 0
        // gives a 2-to-100 sliver so some fill always shows, and 100 gives the fill alone with no
        // spacer.
        track.addView(fill, new LinearLayout.LayoutParams(0, MATCH, Math.max(2, safe)));
        if (safe < 100) track.addView(new View(activity), new LinearLayout.LayoutParams(0, MATCH, 100 - safe));
        // Posted so the animation runs once the view is attached; it waits 100 ms, then scales to
        // full width over 420 ms.
        fill.post(() -> fill.animate().scaleX(1f).setStartDelay(100).setDuration(420).setInterpolator(new DecelerateInterpolator()).start());
        return track;
    }

    /**
     * Thin rule in the border colour with 12dp above and below; dp(0.7f) can round to 0 at very
     * low densities, so the height is held to at least 1 pixel.
     */
    public static View divider(Activity activity) {
        Palette p = palette(activity);
        View v = new View(activity);
        v.setBackgroundColor(p.border);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH, Math.max(1, dp(0.7f)));
        lp.setMargins(0, dp(12), 0, dp(12));
        v.setLayoutParams(lp);
        return v;
    }

    public static TextView sectionTitle(Activity activity, String value) {
        TextView title = label(activity, value);
        title.setPadding(0, dp(8), 0, dp(4));
        return title;
    }

    /**
     * Main call-to-action button: full width, bold, up to two lines auto-sized from 16 to 13sp, on
     * a gradient from the primary colour blended 58% toward white into full primary.
     */
    public static Button primaryButton(Activity activity, String label) {
        Palette p = palette(activity);
        Button b = new Button(activity);
        b.setText(label);
        b.setTextColor(0xff07131c);
        b.setAllCaps(false);
        b.setTextSize(16);
        b.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        b.setPadding(dp(12), dp(10), dp(12), dp(10));
        b.setMinHeight(dp(46));
        b.setMaxLines(2);
        b.setEllipsize(TextUtils.TruncateAt.END);
        autoSize(b, 13, 16);
        b.setBackground(gradient(blend(p.primary, p.white, 0.58f), p.primary, dp(22)));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH, WRAP);
        lp.setMargins(0, dp(7), 0, dp(7));
        b.setLayoutParams(lp);
        pressable(b);
        return b;
    }

    /**
     * Outlined counterpart of primaryButton: transparent fill with a border, the theme text
     * colour, and a smaller 15-to-12sp range.
     */
    public static Button secondaryButton(Activity activity, String label) {
        Palette p = palette(activity);
        Button b = new Button(activity);
        b.setText(label);
        b.setTextColor(p.text);
        b.setAllCaps(false);
        b.setTextSize(15);
        b.setPadding(dp(12), dp(8), dp(12), dp(8));
        b.setMinHeight(dp(42));
        b.setMaxLines(2);
        b.setEllipsize(TextUtils.TruncateAt.END);
        autoSize(b, 12, 15);
        b.setBackground(stroked(Color.TRANSPARENT, dp(18), p.border));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH, WRAP);
        lp.setMargins(0, dp(5), 0, dp(5));
        b.setLayoutParams(lp);
        pressable(b);
        return b;
    }

    /**
     * Floating bottom bar of four tabs around a raised add button in the middle. active is matched
     * against the keys "home", "track", "progress" and "settings"; a value matching none leaves
     * all tabs unselected. Clipping is off so the add button, pulled up by a negative margin, can
     * extend above the bar.
     */
    public static LinearLayout nav(Activity activity, String active) {
        Palette p = palette(activity);
        LinearLayout nav = new LinearLayout(activity);
        nav.setOrientation(LinearLayout.HORIZONTAL);
        nav.setGravity(Gravity.CENTER);
        nav.setMinimumHeight(dp(60));
        nav.setClipToPadding(false);
        nav.setClipChildren(false);
        nav.setPadding(dp(8), dp(6), dp(8), dp(6));
        nav.setBackground(stroked(p.surface, dp(28), p.border));
        nav.setElevation(dp(4));

        addNavItem(activity, nav, "Today", "home", active, MainActivity.class);
        addNavItem(activity, nav, "Workouts", "track", active, TrackActivity.class);
        addAddItem(activity, nav, active);
        addNavItem(activity, nav, "Progress", "progress", active, ProgressActivity.class);
        addNavItem(activity, nav, "Settings", "settings", active, SettingsActivity.class);
        return nav;
    }


    /**
     * Adds one equal-width tab: a label, plus a dot that is shown only when key equals active. The
     * dot row is always 12dp tall, so selected and unselected tabs keep the same height.
     */
    private static void addNavItem(Activity activity, LinearLayout nav, String label, String key, String active, Class<?> cls) {
        Palette p = palette(activity);
        boolean selected = key.equals(active);
        LinearLayout item = new LinearLayout(activity);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER);
        item.setPadding(dp(1), dp(4), dp(1), dp(3));
        item.setMinimumHeight(dp(48));
        item.setBackground(rounded(Color.TRANSPARENT, dp(18)));

        TextView labelView = text(activity, label, 10, selected ? p.primary : p.muted, Typeface.BOLD);
        labelView.setGravity(Gravity.CENTER);
        labelView.setSingleLine(true);
        labelView.setMaxLines(1);
        labelView.setEllipsize(TextUtils.TruncateAt.END);
        labelView.setIncludeFontPadding(false);
        autoSize(labelView, 9, 10);
        item.addView(labelView, new LinearLayout.LayoutParams(MATCH, WRAP));

        TextView indicator = text(activity, selected ? "•" : "", 14, p.primary, Typeface.BOLD);
        indicator.setGravity(Gravity.CENTER);
        indicator.setIncludeFontPadding(false);
        item.addView(indicator, new LinearLayout.LayoutParams(MATCH, dp(12)));

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP, 1);
        lp.setMargins(dp(1), 0, dp(1), 0);
        nav.addView(item, lp);
        pressable(item);
        // The selected tab gets no click listener, so tapping the current screen does nothing.
        // Other tabs start their activity on top with a fade; the current activity is not finished
        // here.
        if (!selected) {
            item.setOnClickListener(v -> {
                Intent intent = new Intent(activity, cls);
                activity.startActivity(intent);
                activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            });
        }
    }

    /**
     * Round + button in the middle of the bar. A 56dp square with a 99dp radius makes it a circle,
     * and the -22dp top margin lifts it above the bar's top edge, which stays visible only because
     * nav and root have clipping turned off.
     */
    private static void addAddItem(Activity activity, LinearLayout nav, String active) {
        Palette p = palette(activity);
        TextView item = text(activity, "+", 30, 0xff07131c, Typeface.BOLD);
        item.setGravity(Gravity.CENTER);
        item.setIncludeFontPadding(false);
        item.setMinHeight(dp(56));
        item.setPadding(0, 0, 0, dp(4));
        item.setBackground(gradient(blend(p.primary, p.white, 0.58f), p.primary, dp(99)));
        item.setElevation(dp(8));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(56), dp(56));
        lp.setMargins(dp(9), dp(-22), dp(9), 0);
        nav.addView(item, lp);
        pressable(item);
        item.setOnClickListener(v -> showAddMenu(activity));
    }


    /**
     * Top-level add sheet. Each label string is "title|detail|icon" as parsed by addSheetOption;
     * these have an empty detail, so only icon and title show. Entries pair with actions by index,
     * so the two arrays must keep the same length and order.
     */
    public static void showAddMenu(Activity activity) {
        String[] labels = new String[]{
                "Weight||⚖️",
                "Food||🍽️",
                "Water||💧",
                "Photo||📷",
                "Run||⏱️"
        };
        // Food opens a second sheet instead of an activity; because option taps run their action
        // only after dismissSheet has dismissed the first sheet, the first sheet is gone before
        // the second opens.
        Runnable[] actions = new Runnable[]{
                () -> activity.startActivity(new Intent(activity, WeighInActivity.class)),
                () -> showFoodAddMenu(activity),
                () -> activity.startActivity(new Intent(activity, WaterLogActivity.class)),
                () -> activity.startActivity(new Intent(activity, PhotosActivity.class)),
                () -> activity.startActivity(new Intent(activity, RunStopwatchActivity.class))
        };
        showActionSheet(activity, "Add", "", labels, actions);
    }

    /**
     * Second-level sheet for adding food, in the same label format with a detail line under each
     * title.
     */
    public static void showFoodAddMenu(Activity activity) {
        String[] labels = new String[]{
                "Scan|Barcode|▦",
                "Search|Food lookup|⌕",
                "Manual|Manual entry|✎"
        };
        Runnable[] actions = new Runnable[]{
                () -> activity.startActivity(new Intent(activity, BarcodeFoodActivity.class)),
                () -> activity.startActivity(new Intent(activity, FoodLookupActivity.class)),
                () -> activity.startActivity(new Intent(activity, FoodLogActivity.class))
        };
        showActionSheet(activity, "Food", "Scan, search, or enter manually", labels, actions);
    }

    /**
     * Overload with an empty subtitle, which the full version then leaves out.
     */
    public static void showActionSheet(Activity activity, String title, String[] labels, Runnable[] actions) {
        showActionSheet(activity, title, "", labels, actions);
    }


    /**
     * Builds and shows a sheet of tappable options in a two-column grid, inside a full-screen
     * translucent dialog. labels and actions are read by index, so actions needs at least as many
     * entries as labels. Tapping the dimmed area or the close button dismisses with no action;
     * tapping an option dismisses and then runs its action.
     */
    public static void showActionSheet(Activity activity, String title, String subtitle, String[] labels, Runnable[] actions) {
        Palette p = palette(activity);
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        FrameLayout overlay = new FrameLayout(activity);
        // The overlay supplies the dim itself, since the window's own dim is set to zero when
        // shown, and a tap on it dismisses the sheet.
        overlay.setBackgroundColor(0x66000000);
        overlay.setPadding(dp(14), dp(14), dp(14), dp(18));
        overlay.setClipToPadding(false);
        overlay.setOnClickListener(v -> dismissSheet(dialog, null));

        LinearLayout sheet = new LinearLayout(activity);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setPadding(dp(14), dp(6), dp(14), dp(10));
        sheet.setBackground(stroked(p.surface, dp(30), p.border));
        sheet.setElevation(dp(16));
        // An empty click listener consumes taps on the sheet, so they do not fall through to the
        // overlay and close it.
        sheet.setOnClickListener(v -> {});

        // Decorative handle only; no drag gesture is attached.
        TextView handle = text(activity, "━", 18, p.border, Typeface.BOLD);
        handle.setGravity(Gravity.CENTER);
        handle.setIncludeFontPadding(false);
        sheet.addView(handle, new LinearLayout.LayoutParams(MATCH, dp(18)));

        LinearLayout titleRow = row(activity);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout titleBox = new LinearLayout(activity);
        titleBox.setOrientation(LinearLayout.VERTICAL);
        // The top-level "Add" sheet gets a 20sp heading, other sheets 22sp.
        TextView heading = text(activity, title, "Add".equals(title) ? 20 : 22, p.text, Typeface.BOLD);
        titleBox.addView(heading);
        if (subtitle != null && !subtitle.trim().isEmpty()) {
            TextView sub = text(activity, subtitle, 13, p.muted, Typeface.BOLD);
            sub.setPadding(0, dp(2), 0, 0);
            titleBox.addView(sub);
        }
        titleRow.addView(titleBox, new LinearLayout.LayoutParams(0, WRAP, 1));
        TextView close = text(activity, "×", 26, p.muted, Typeface.BOLD);
        close.setGravity(Gravity.CENTER);
        close.setBackground(stroked(p.surfaceAlt, dp(99), p.border));
        close.setOnClickListener(v -> dismissSheet(dialog, null));
        titleRow.addView(close, new LinearLayout.LayoutParams(dp(36), dp(36)));
        sheet.addView(titleRow, new LinearLayout.LayoutParams(MATCH, WRAP));

        LinearLayout grid = new LinearLayout(activity);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setPadding(0, dp(6), 0, 0);
        // Two options per row: five labels build rows (0,1), (2,3) and (4, spacer). The spacer
        // takes the empty cell's weight, so the lone last option stays half width instead of
        // stretching.
        for (int i = 0; i < labels.length; i += 2) {
            LinearLayout row = row(activity);
            row.setGravity(Gravity.CENTER);
            addSheetOption(activity, row, dialog, labels[i], actions[i]);
            if (i + 1 < labels.length) addSheetOption(activity, row, dialog, labels[i + 1], actions[i + 1]);
            else row.addView(new View(activity), new LinearLayout.LayoutParams(0, dp(50), 1));
            grid.addView(row, new LinearLayout.LayoutParams(MATCH, WRAP));
        }
        // The option scroller wraps its grid and only scrolls after the height cap below switches
        // it to fill the leftover space.
        ScrollView optionScroller = new ScrollView(activity);
        optionScroller.setFillViewport(false);
        optionScroller.setClipToPadding(false);
        optionScroller.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        optionScroller.addView(grid, new FrameLayout.LayoutParams(MATCH, WRAP));
        sheet.addView(optionScroller, new LinearLayout.LayoutParams(MATCH, WRAP));

        // Anchored to the bottom of the overlay, full width, 8dp above the overlay's bottom
        // padding.
        FrameLayout.LayoutParams sheetLp = new FrameLayout.LayoutParams(MATCH, WRAP, Gravity.BOTTOM);
        sheetLp.setMargins(0, 0, 0, dp(8));
        overlay.addView(sheet, sheetLp);

        dialog.setContentView(overlay);
        // Window setup when the dialog is shown: transparent background, no system dim and no
        // window animation, since the sheet animates itself, and full-screen size so the overlay
        // covers everything.
        dialog.setOnShowListener(d -> {
            Window w = dialog.getWindow();
            if (w != null) {
                w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                w.setDimAmount(0f);
                w.setWindowAnimations(0);
                WindowManager.LayoutParams params = w.getAttributes();
                params.width = MATCH;
                params.height = MATCH;
                params.gravity = Gravity.BOTTOM;
                w.setAttributes(params);
            }
            // Bottom system bar height, added to the overlay's bottom padding so the sheet sits
            // above the navigation bar; any failure while reading insets leaves it at 0.
            int navBottom = 0;
            try {
                WindowInsets insets = overlay.getRootWindowInsets();
                if (insets != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) navBottom = insets.getInsets(WindowInsets.Type.systemBars()).bottom;
                    else navBottom = insets.getSystemWindowInsetBottom();
                }
            } catch (Exception ignored) {}
            overlay.setPadding(dp(14), dp(14), dp(14), dp(18) + navBottom);
            // Cap the sheet to a share of the screen height; taller option grids scroll inside it.
            sheet.post(() -> {
                // Cap of 54% of the display height for the Add sheet and 64% otherwise, but never
                // below 240dp; a 2400 px display gives the Add sheet 2400 * 54 / 100 = 1296 px.
                // Past the cap the sheet gets that fixed height and the scroller takes what is
                // left with height 0 and weight 1.
                int maxPercent = "Add".equals(title) ? 54 : 64;
                int maxHeight = Math.max(dp(240), activity.getResources().getDisplayMetrics().heightPixels * maxPercent / 100);
                // A sheet whose measured height is within the cap keeps wrapping its content.
                if (sheet.getMeasuredHeight() > maxHeight) {
                    ViewGroup.LayoutParams sheetParams = sheet.getLayoutParams();
                    sheetParams.height = maxHeight;
                    sheet.setLayoutParams(sheetParams);
                    LinearLayout.LayoutParams scrollParams = (LinearLayout.LayoutParams) optionScroller.getLayoutParams();
                    scrollParams.height = 0;
                    scrollParams.weight = 1;
                    optionScroller.setLayoutParams(scrollParams);
                }
            });
            // Starts 320dp below its final place and transparent, then slides up and fades in over
            // 210 ms.
            sheet.setTranslationY(dp(320));
            sheet.setAlpha(0f);
            sheet.animate().translationY(0).alpha(1f).setDuration(210).setInterpolator(new DecelerateInterpolator()).start();
        });
        dialog.show();
    }

    /**
     * Fades the dialog's window content out over 120 ms, then dismisses the dialog and runs after
     * if given. Without a window or decor view it dismisses at once. A null dialog returns
     * straight away and after is not run.
     */
    public static void dismissSheet(Dialog dialog, Runnable after) {
        if (dialog == null) return;
        Window w = dialog.getWindow();
        View decor = w == null ? null : w.getDecorView();
        if (decor == null) {
            dialog.dismiss();
            if (after != null) after.run();
            return;
        }
        decor.animate().alpha(0f).setDuration(120).withEndAction(() -> {
            dialog.dismiss();
            if (after != null) after.run();
        }).start();
    }

    /**
     * Parses "title|detail|icon" and adds one weighted option cell to row. split with limit -1
     * keeps empty fields, so "Weight||x" gives title "Weight", an empty detail and icon "x"; a
     * string with no bars gives the whole string as title, no detail and a "+" icon. labelParts
     * must not be null.
     */
    private static void addSheetOption(Activity activity, LinearLayout row, Dialog dialog, String labelParts, Runnable action) {
        Palette p = palette(activity);
        String label = labelParts;
        String[] parts = labelParts.split("\\|", -1);
        if (parts.length > 0) label = parts[0];
        String detail = parts.length > 1 ? parts[1] : "";
        String icon = parts.length > 2 ? parts[2] : "+";

        LinearLayout option = new LinearLayout(activity);
        option.setOrientation(LinearLayout.VERTICAL);
        option.setGravity(Gravity.CENTER);
        option.setMinimumHeight(dp(50));
        option.setPadding(dp(8), dp(5), dp(8), dp(5));
        option.setBackground(stroked(p.surfaceAlt, dp(22), p.border));
        // The action is handed to dismissSheet, so it runs only after the sheet has faded and been
        // dismissed.
        option.setOnClickListener(v -> dismissSheet(dialog, action));
        pressable(option);

        TextView iconView = text(activity, icon, 17, p.primary, Typeface.BOLD);
        iconView.setGravity(Gravity.CENTER);
        iconView.setIncludeFontPadding(false);
        option.addView(iconView, new LinearLayout.LayoutParams(MATCH, dp(18)));

        TextView labelView = text(activity, label, 14, p.text, Typeface.BOLD);
        labelView.setGravity(Gravity.CENTER);
        labelView.setIncludeFontPadding(false);
        option.addView(labelView, new LinearLayout.LayoutParams(MATCH, WRAP));

        // A blank detail adds no line, so options without one are a line shorter.
        if (!detail.trim().isEmpty()) {
            TextView detailView = text(activity, detail, 10, p.muted, Typeface.BOLD);
            detailView.setGravity(Gravity.CENTER);
            detailView.setIncludeFontPadding(false);
            option.addView(detailView, new LinearLayout.LayoutParams(MATCH, WRAP));
        }

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP, 1);
        lp.setMargins(dp(4), dp(3), dp(4), dp(3));
        row.addView(option, lp);
    }

    /**
     * Shows a sheet whose body is filled by builder and returns the dialog so callers can close it
     * later. The body scrolls inside the sheet; focus wiring scrolls focused text fields into
     * view, and installKeyboardAwareSheet with updateSheetLayout pads the overlay and caps the
     * sheet around the keyboard. A null builder gives a sheet with only its title row.
     */
    public static Dialog showFormSheet(Activity activity, String title, String subtitle, SheetContentBuilder builder) {
        Palette p = palette(activity);
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        FrameLayout overlay = new FrameLayout(activity);
        overlay.setBackgroundColor(0x55000000);
        overlay.setPadding(dp(10), dp(10), dp(10), dp(10));
        overlay.setClipToPadding(false);
        overlay.setOnClickListener(v -> dismissSheet(dialog, null));

        LinearLayout sheet = new LinearLayout(activity);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setPadding(dp(18), dp(8), dp(18), dp(14));
        sheet.setBackground(gradient(p.surface, blend(p.surfaceAlt, p.surface, 0.35f), dp(28)));
        sheet.setElevation(dp(14));
        // Consumes taps inside the sheet so only taps on the surrounding overlay close it.
        sheet.setOnClickListener(v -> {});

        TextView handle = text(activity, "━", 16, p.border, Typeface.BOLD);
        handle.setGravity(Gravity.CENTER);
        handle.setIncludeFontPadding(false);
        sheet.addView(handle, new LinearLayout.LayoutParams(MATCH, dp(18)));

        LinearLayout titleRow = row(activity);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout titleBox = new LinearLayout(activity);
        titleBox.setOrientation(LinearLayout.VERTICAL);
        TextView heading = text(activity, title, 23, p.text, Typeface.BOLD);
        heading.setSingleLine(false);
        titleBox.addView(heading, new LinearLayout.LayoutParams(MATCH, WRAP));
        if (subtitle != null && !subtitle.trim().isEmpty()) {
            TextView sub = text(activity, subtitle, 12, p.muted, Typeface.BOLD);
            sub.setPadding(0, dp(1), dp(4), 0);
            titleBox.addView(sub, new LinearLayout.LayoutParams(MATCH, WRAP));
        }
        titleRow.addView(titleBox, new LinearLayout.LayoutParams(0, WRAP, 1));
        TextView close = text(activity, "×", 22, p.muted, Typeface.BOLD);
        close.setGravity(Gravity.CENTER);
        close.setIncludeFontPadding(false);
        close.setBackground(stroked(p.surfaceAlt, dp(99), p.border));
        close.setOnClickListener(v -> dismissSheet(dialog, null));
        titleRow.addView(close, new LinearLayout.LayoutParams(dp(36), dp(36)));
        sheet.addView(titleRow, new LinearLayout.LayoutParams(MATCH, WRAP));

        ScrollView scroller = new ScrollView(activity);
        scroller.setFillViewport(false);
        scroller.setClipToPadding(false);
        scroller.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(0, dp(8), 0, dp(18));
        // Fields added later still scroll into view when they gain focus.
        body.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            // Only direct children of body trigger this; each new child is walked recursively
            // right then, so text fields nested inside it are wired too. Setting the focus
            // listener replaces any one the builder set on that field.
            @Override public void onChildViewAdded(View parent, View child) { wireSheetFocus(scroller, child); }
            @Override public void onChildViewRemoved(View parent, View child) {}
        });
        // The listener is already in place, so fields the builder adds now are wired as they
        // arrive.
        if (builder != null) builder.build(body, dialog);
        scroller.addView(body, new FrameLayout.LayoutParams(MATCH, WRAP));
        sheet.addView(scroller, new LinearLayout.LayoutParams(MATCH, WRAP));
        // Walks the finished body once more, covering views placed into a group after that group
        // had been added to body.
        wireSheetFocus(scroller, body);

        FrameLayout.LayoutParams sheetLp = new FrameLayout.LayoutParams(MATCH, WRAP, Gravity.BOTTOM);
        sheetLp.setMargins(0, 0, 0, dp(6));
        overlay.addView(sheet, sheetLp);

        dialog.setContentView(overlay);
        dialog.setOnShowListener(d -> {
            Window w = dialog.getWindow();
            if (w != null) {
                w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                w.setDimAmount(0f);
                w.setWindowAnimations(0);
                // The overlay pads itself for the keyboard and navigation bar, so the window
                // stays full screen and does not resize.
                w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                WindowManager.LayoutParams params = w.getAttributes();
                params.width = MATCH;
                params.height = MATCH;
                params.gravity = Gravity.BOTTOM;
                w.setAttributes(params);
            }
            // Starts watching layout changes for the keyboard now that the dialog is showing.
            installKeyboardAwareSheet(activity, overlay, sheet, scroller, body);
            sheet.setTranslationY(dp(340));
            sheet.setAlpha(0f);
            // Two passes settle the height with no keyboard: one on the next loop and one 90 ms
            // later, each reading the sheet's measured height again.
            sheet.post(() -> updateSheetLayout(activity, overlay, sheet, scroller, body, 0));
            sheet.postDelayed(() -> updateSheetLayout(activity, overlay, sheet, scroller, body, 0), 90);
            sheet.animate().translationY(0).alpha(1f).setDuration(190).setInterpolator(new DecelerateInterpolator()).start();
        });
        dialog.show();
        return dialog;
    }

    /**
     * Estimates the keyboard height on each global layout as the gap between the root view's
     * bottom and the visible frame's bottom, e.g. a 2400 px root with a visible bottom of 1500 px
     * gives 900 px; gaps under 90dp count as no keyboard. Changes under 2dp from the last handled
     * value are ignored, so a first reading of 0 against the starting -1 is skipped wherever dp(2)
     * is at least 2 px, and the posted passes in showFormSheet cover that case.
     */
    private static void installKeyboardAwareSheet(Activity activity, FrameLayout overlay, LinearLayout sheet, ScrollView scroller, LinearLayout body) {
        final int[] lastKeyboard = new int[]{-1};
        overlay.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            android.graphics.Rect visible = new android.graphics.Rect();
            overlay.getWindowVisibleDisplayFrame(visible);
            int rootHeight = overlay.getRootView().getHeight();
            // Falls back to the display height when the root has no height yet.
            if (rootHeight <= 0) rootHeight = activity.getResources().getDisplayMetrics().heightPixels;
            int keyboard = Math.max(0, rootHeight - visible.bottom);
            if (keyboard < dp(90)) keyboard = 0;
            if (Math.abs(keyboard - lastKeyboard[0]) < dp(2)) return;
            lastKeyboard[0] = keyboard;
            updateSheetLayout(activity, overlay, sheet, scroller, body, keyboard);
        });
    }

    /**
     * Pads the overlay and sizes the sheet for a keyboard height in pixels, 0 meaning closed;
     * called from the posted passes in showFormSheet and from the keyboard listener.
     */
    private static void updateSheetLayout(Activity activity, FrameLayout overlay, LinearLayout sheet, ScrollView scroller, LinearLayout body, int keyboardHeight) {
        int baseLeft = dp(10);
        int baseTop = dp(10);
        int baseRight = dp(10);
        int baseBottom = dp(10);
        int navBottom = 0;
        try {
            WindowInsets insets = overlay.getRootWindowInsets();
            if (insets != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) navBottom = insets.getInsets(WindowInsets.Type.systemBars()).bottom;
                else navBottom = insets.getSystemWindowInsetBottom();
            }
        } catch (Exception ignored) {}

        // Only one of the two is added; the keyboard figure is measured from the root's bottom
        // edge, so it already spans any navigation bar beneath the keyboard.
        int extraBottom = keyboardHeight > 0 ? keyboardHeight : navBottom;
        overlay.setPadding(baseLeft, baseTop, baseRight, baseBottom + extraBottom);

        // Extra scroll space below the fields while the keyboard is open, so the
        // field being edited can be brought on screen.
        body.setPadding(0, dp(8), 0, dp(keyboardHeight > 0 ? 96 : 18));

        // Usable height is the display height minus the overlay's vertical padding just set and
        // 12dp, but at least 320dp. With a 2400 px display, density 2.75 and a 900 px keyboard:
        // 2400 - 28 - 928 - 33 = 1411 px.
        int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        int usableHeight = Math.max(dp(320), screenHeight - overlay.getPaddingTop() - overlay.getPaddingBottom() - dp(12));
        ViewGroup.LayoutParams sheetParams = sheet.getLayoutParams();

        // Short forms wrap their content. Tall forms, or any form while the keyboard
        // is open, are capped to the usable height and scroll internally.
        if (keyboardHeight > 0 || sheet.getMeasuredHeight() > usableHeight) {
            // Fixed sheet height with the scroller at height 0 and weight 1, so the scroller takes
            // what is left after the handle and title row.
            sheetParams.height = usableHeight;
            sheet.setLayoutParams(sheetParams);
            LinearLayout.LayoutParams scrollParams = (LinearLayout.LayoutParams) scroller.getLayoutParams();
            scrollParams.height = 0;
            scrollParams.weight = 1;
            scroller.setLayoutParams(scrollParams);
        } else {
            // Back to wrapping content, so a sheet capped while the keyboard was open shrinks
            // again once it closes.
            sheetParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            sheet.setLayoutParams(sheetParams);
            LinearLayout.LayoutParams scrollParams = (LinearLayout.LayoutParams) scroller.getLayoutParams();
            scrollParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            scrollParams.weight = 0;
            scroller.setLayoutParams(scrollParams);
        }
    }

    /**
     * Recursively gives each EditText at or under view a focus listener that scrolls it into view.
     * The scroll is posted twice, at 260 and 520 ms, so that if the sheet is laid out again in
     * between, as updateSheetLayout does when the keyboard opens, the second scroll uses the
     * field's new position.
     */
    private static void wireSheetFocus(ScrollView scroller, View view) {
        if (view == null) return;
        if (view instanceof EditText) {
            view.setOnFocusChangeListener((v, hasFocus) -> {
                if (!hasFocus) return;
                scroller.postDelayed(() -> scrollToChild(scroller, v), 260);
                scroller.postDelayed(() -> scrollToChild(scroller, v), 520);
            });
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                wireSheetFocus(scroller, group.getChildAt(i));
            }
        }
    }

    /**
     * Sums getTop() from child up through its parents until it reaches scroller, giving the
     * child's offset within the scroll content, then scrolls to 72dp above it, clamped at 0. A
     * field at 40 px inside a group at 500 px in body gives 540, and at density 2.75 the target is
     * 540 - 198 = 342 px.
     */
    private static void scrollToChild(ScrollView scroller, View child) {
        if (scroller == null || child == null) return;
        int top = 0;
        View cursor = child;
        while (cursor != null && cursor != scroller) {
            top += cursor.getTop();
            // Stops when a parent is not a View, such as when the child is not under scroller,
            // using the sum reached so far.
            if (!(cursor.getParent() instanceof View)) break;
            cursor = (View) cursor.getParent();
        }
        scroller.smoothScrollTo(0, Math.max(0, top - dp(72)));
    }

    /**
     * Entry animation: the view fades in and rises 14dp over 280 ms, and if it is a LinearLayout
     * its direct children are staggered as well, on top of the parent's own movement.
     */
    public static void animateIn(View view) {
        view.setAlpha(0f);
        view.setTranslationY(dp(14));
        view.animate().alpha(1f).translationY(0).setDuration(280).setInterpolator(new DecelerateInterpolator()).start();
        if (view instanceof LinearLayout) {
            animateChildren((LinearLayout) view);
        }
    }

    /**
     * Each direct child starts transparent and 8dp low and animates for 260 ms, starting i * 60 ms
     * after the call, so the sixth child (i = 5) begins at 300 ms. Views added after this call are
     * not animated.
     */
    public static void animateChildren(LinearLayout layout) {
        int delay = 60;
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            child.setAlpha(0f);
            child.setTranslationY(dp(8));
            child.animate().alpha(1f).translationY(0).setStartDelay(i * delay).setDuration(260).setInterpolator(new DecelerateInterpolator()).start();
        }
    }

    /**
     * Attention effect: snaps to 96% size and eases back to full over 260 ms.
     */
    public static void pulse(View view) {
        view.setScaleX(0.96f);
        view.setScaleY(0.96f);
        view.animate().scaleX(1f).scaleY(1f).setDuration(260).setInterpolator(new DecelerateInterpolator()).start();
    }

    /**
     * Press feedback: scales to 97.5% on touch down and back on up or cancel. Returning false lets
     * the view's own touch handling and click listeners still run; this replaces any touch
     * listener set on the view before.
     */
    public static void pressable(View view) {
        view.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.animate().scaleX(0.975f).scaleY(0.975f).setDuration(70).start();
            }
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.animate().scaleX(1f).scaleY(1f).setDuration(120).setInterpolator(new DecelerateInterpolator()).start();
            }
            return false;
        });
    }

    /**
     * Same as setScrollableScreen, so every screen built through here scrolls.
     */
    public static void setScreen(Activity activity, LinearLayout content, String active) {
        setScrollableScreen(activity, content, active);
    }

    /**
     * Makes content the activity's whole screen: the scrolling content on top takes all height
     * left over through weight 1, and the nav bar below marks active as the current tab. The
     * root's padding is then rebuilt from the same 16/18/16/8dp base that root() uses, plus system
     * bar insets, before setContentView and the entry animation.
     */
    public static void setScrollableScreen(Activity activity, LinearLayout content, String active) {
        LinearLayout root = root(activity);
        ScrollView scroll = scrollContent(activity, content);
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH, 0, 1));
        LinearLayout nav = nav(activity, active);
        LinearLayout.LayoutParams navLp = new LinearLayout.LayoutParams(MATCH, WRAP);
        navLp.setMargins(0, dp(8), 0, 0);
        root.addView(nav, navLp);
        applyRootInsets(root, 16, 18, 16, 8);
        activity.setContentView(root);
        animateIn(content);
    }

    /**
     * Gives root a base padding in dp plus the current system bar insets, and on API 30+ the
     * display cutout too. Base values are captured once, so each inset dispatch replaces the
     * padding instead of adding to it; at density 2.75 an 18dp top base with a 63 px status bar
     * gives 50 + 63 = 113 px.
     */
    public static void applyRootInsets(View root, int leftDp, int topDp, int rightDp, int bottomDp) {
        int baseLeft = dp(leftDp);
        int baseTop = dp(topDp);
        int baseRight = dp(rightDp);
        int baseBottom = dp(bottomDp);
        root.setPadding(baseLeft, baseTop, baseRight, baseBottom);
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            int left;
            int top;
            int right;
            int bottom;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                left = bars.left;
                top = bars.top;
                right = bars.right;
                bottom = bars.bottom;
            } else {
                left = insets.getSystemWindowInsetLeft();
                top = insets.getSystemWindowInsetTop();
                right = insets.getSystemWindowInsetRight();
                bottom = insets.getSystemWindowInsetBottom();
            }
            v.setPadding(baseLeft + left, baseTop + top, baseRight + right, baseBottom + bottom);
            // Insets are returned unconsumed, so child views still receive them.
            return insets;
        });
        // Requested now and again from a post, so insets are applied even if root was not yet
        // attached at the first request.
        root.requestApplyInsets();
        root.post(root::requestApplyInsets);
    }

    /**
     * Uniform auto-size between minSp and maxSp in 1sp steps; null is ignored.
     */
    public static void autoSize(TextView tv, int minSp, int maxSp) {
        if (tv == null) return;
        tv.setAutoSizeTextTypeUniformWithConfiguration(minSp, maxSp, 1, TypedValue.COMPLEX_UNIT_SP);
    }

    /**
     * Current width in dp from the configuration; a null activity counts as 360dp, which is
     * compact but not very compact.
     */
    public static int screenWidthDp(Activity activity) {
        if (activity == null) return 360;
        return activity.getResources().getConfiguration().screenWidthDp;
    }

    public static boolean isCompact(Activity activity) {
        return screenWidthDp(activity) < 390;
    }

    /**
     * Under 340dp, so it always implies isCompact.
     */
    public static boolean isVeryCompact(Activity activity) {
        return screenWidthDp(activity) < 340;
    }

    /**
     * Linear mix of the RGB channels from a toward b by amount clamped to 0..1, rounding each
     * channel. Alpha is not carried over, so the result is always opaque; blend(black, white,
     * 0.5f) gives 127.5 rounded to 128 per channel, 0xFF808080.
     */
    public static int blend(int a, int b, float amount) {
        float t = Math.max(0f, Math.min(1f, amount));
        int ar = Color.red(a), ag = Color.green(a), ab = Color.blue(a);
        int br = Color.red(b), bg = Color.green(b), bb = Color.blue(b);
        int r = Math.round(ar + (br - ar) * t);
        int g = Math.round(ag + (bg - ag) * t);
        int bl = Math.round(ab + (bb - ab) * t);
        return Color.rgb(r, g, bl);
    }

    /**
     * Converts dp to whole pixels with the system display density, so no Context is needed; adding
     * 0.5 before truncating rounds positive values to nearest, e.g. at density 2.75, 16 * 2.75 +
     * 0.5 = 44.5 gives 44. Negative inputs truncate toward zero: dp(-22) is -60.5 + 0.5 = -60.
     */
    public static int dp(float value) {
        return (int) (Resources.getSystem().getDisplayMetrics().density * value + 0.5f);
    }
}
