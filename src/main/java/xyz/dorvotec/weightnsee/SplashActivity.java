/*
 * Routes each launch: without a complete profile it opens onboarding; otherwise it runs the update
 * check and opens the main screen. In both cases it finishes itself, so Back never returns here.
 */
package xyz.dorvotec.weightnsee;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SplashActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeManager.apply(this);
        super.onCreate(savedInstanceState);
        if (!Storage.isProfileComplete(this)) {
            startActivity(new Intent(this, OnboardingActivity.class));
        } else {
            UpdateManager.checkOnOpen(this);
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }
}
