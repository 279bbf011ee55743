// Stand-in for the phone's home screen, the host's part under Robolectric: taps the app's launcher
// icon, follows the screens it hands on to until one stays open, prints that screen's visible text
// and saves a PNG of it as target/screen.png. Run by the README's start command.
package xyz.dorvotec.weightnsee;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreen {

    @Test
    public void tapLauncherIcon() throws Exception {
        FoodServer.start();
        UpdateServer.serve(new File("stubs/latest.json"));
        Activity screen = launch();
        System.out.println("== " + screen.getClass().getSimpleName() + " ==");
        for (String line : visibleText(screen.getWindow().getDecorView())) System.out.println(line);
        File png = new File("target/screen.png");
        save(screen.getWindow().getDecorView(), png);
        System.out.println("== saved " + png.getAbsolutePath() + " ==");
    }

    /** Starts the launcher activity and follows each screen that finishes itself to the next one. */
    public static Activity launch() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = start(intent);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Only a finishing screen hands on to the next one. A screen that starts another activity
        // but stays open is returned as is, whereas on a device the started activity would come to
        // the front.
        while (activity.isFinishing() && next != null) {
            activity = start(next);
            next = shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }

    private static Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static List<String> visibleText(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            if (!text.isEmpty()) out.add(text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    public static void save(View view, File png) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
