/*
 * Checks launch routing: a fresh app opens onboarding, and once the profile is marked complete,
 * with automatic update checks off, it opens the Today screen.
 */
package xyz.dorvotec.weightnsee;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherLeadsToOnboardingThenToToday() {
        assertEquals(OnboardingActivity.class, HomeScreen.launch().getClass());

        Context app = RuntimeEnvironment.getApplication();
        Storage.setUpdateAutoCheckEnabled(app, false);
        Storage.setProfileComplete(app, true);
        assertEquals(MainActivity.class, HomeScreen.launch().getClass());
    }
}
