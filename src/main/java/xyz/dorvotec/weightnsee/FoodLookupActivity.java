package xyz.dorvotec.weightnsee;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

public class FoodLookupActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeManager.apply(this);
        super.onCreate(savedInstanceState);
        Design.applyWindow(this);
        LinearLayout content = Design.fixedContent(this);
        content.addView(Design.pageTitle(this, "Search Food", ""));
        Design.setScrollableScreen(this, content, "add");
    }
}
