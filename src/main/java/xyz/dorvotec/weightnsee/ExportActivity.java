/*
 * Shows the app's stored data as read-only JSON text that the user can copy, next to a privacy
 * note and a button that closes the screen.
 */
package xyz.dorvotec.weightnsee;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ExportActivity extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate so the theme is in effect when the window is set up.
        ThemeManager.apply(this);
        super.onCreate(savedInstanceState);
        Design.applyWindow(this);
        buildUi();
    }

    private void buildUi() {
        Design.Palette p = Design.palette(this);
        LinearLayout content = Design.fixedContent(this);
        content.addView(Design.pageTitle(this, "Data export", "Copy your local app data"));

        LinearLayout note = Design.card(this);
        note.addView(Design.label(this, "Privacy"));
        note.addView(Design.text(this, "This export is a local copy of your app data. Keep it somewhere private if you share or back it up.", 14, p.muted, Typeface.BOLD));
        content.addView(note);

        LinearLayout card = Design.card(this);
        // Monospace, selectable text lets the user long-press and copy the export straight from
        // the screen.
        TextView body = Design.text(this, Storage.exportJson(this), 12, p.text, Typeface.MONOSPACE);
        body.setTextIsSelectable(true);
        card.addView(body);
        content.addView(card);

        Button back = Design.secondaryButton(this, "Back to Settings");
        back.setOnClickListener(v -> finish());
        content.addView(back);

        Design.setScrollableScreen(this, content, "settings");
    }
}
