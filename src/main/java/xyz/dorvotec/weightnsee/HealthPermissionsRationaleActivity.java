/*
 * Shows a fixed privacy screen explaining which Health Connect data is read and how it is used,
 * with a Done button that closes it. It builds its views once in onCreate, using the same theme
 * setup and Design helpers as the other screens, and keeps no state of its own.
 */
package xyz.dorvotec.weightnsee;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

public class HealthPermissionsRationaleActivity extends Activity {
  @Override protected void onCreate(Bundle savedInstanceState) {
    ThemeManager.apply(this);
    super.onCreate(savedInstanceState);
    Design.applyWindow(this);
    Design.Palette p = Design.palette(this);
    LinearLayout content = Design.fixedContent(this);
    content.addView(Design.pageTitle(this, "Health Connect Privacy", "How Weight & See uses health data."));

    LinearLayout card = Design.panel(this);
    card.addView(Design.label(this, "Requested Data"));
    card.addView(Design.text(this, "Weight & See requests read access to step count data only.", 15, p.text, Typeface.BOLD));
    card.addView(Design.text(this, "Steps are used to show Today's step total, progress toward step goals, distance estimates, widgets, and step-related notifications. Health Connect data stays on your device and is not uploaded to Weight & See servers.", 13, p.muted, Typeface.BOLD));
    card.addView(Design.text(this, "Food lookup still only sends the food search or barcode. It does not send your Health Connect data.", 13, p.muted, Typeface.BOLD));
    content.addView(card);

    Button done = Design.primaryButton(this, "Done");
    // finish returns to whichever screen started this one, and nothing is stored.
    done.setOnClickListener(v -> finish());
    content.addView(done);

    Design.setScrollableScreen(this, content, "settings");
  }
}
