/*
 * Robolectric test of the photo timeline. A set dated a week back is seeded in storage. Front and
 * side pictures picked today on PhotosActivity must then form one new set, listed above the older
 * one, and that set can have its side replaced and can be deleted. Picking is simulated by
 * catching the ACTION_OPEN_DOCUMENT request and returning a content URI that the shadow content
 * resolver serves as a small PNG. images counts the visible image views that have a drawable.
 */
package xyz.dorvotec.weightnsee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class PhotosTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void photosOfOneDayMakeOneSetShownNewestFirstAndSetsCanBeReplacedAndDeleted() throws Exception {
        String today = Storage.todayEastern();
        String weekAgo = Storage.dateEastern(LocalDate.now(Storage.EASTERN_ZONE).minusDays(7));
        // a set from a week ago (the host's date cannot be moved back to take it then)
        JSONObject old = new JSONObject().put("id", "set_old").put("date", weekAgo).put("frontUri", image("old-front"));
        // The JSON is written directly under the key "photo_sets_json", which allPhotoSets reads
        // back as the first entry.
        Storage.prefs(app).edit().putString("photo_sets_json", new JSONArray().put(old).toString()).apply();

        PhotosActivity screen = Ui.open(PhotosActivity.class);
        pick(screen, "Front Photo", image("front"));
        pick(screen, "Side Photo", image("side"));
        JSONArray sets = Storage.allPhotoSets(app);
        assertEquals(2, sets.length());
        // The new set is appended after the seeded one, so index 1 holds today's. Both picks
        // landed in this one set, not in two.
        JSONObject set = sets.optJSONObject(1);
        assertEquals(today + image("front") + image("side"), set.optString("date") + set.optString("frontUri") + set.optString("sideUri"));
        String shown = Ui.shown(screen);
        // Newest first: today's date must appear before the week-old date in the shown text.
        assertTrue(shown, shown.indexOf(today) >= 0 && shown.indexOf(today) < shown.indexOf(weekAgo));
        // Three pictures are visible: today's front and side, plus the old set's front.
        assertEquals(3, images(screen.getWindow().getDecorView()));

        pick(screen, "Replace Side", image("side-2"));
        // Replacing changes sideUri in today's set in place.
        assertEquals(image("side-2"), Storage.allPhotoSets(app).optJSONObject(1).optString("sideUri"));
        Ui.tap(screen, "Delete set");
        // Deleting removes today's set, keeps set_old, and leaves only its single picture on
        // screen.
        sets = Storage.allPhotoSets(app);
        assertEquals(1, sets.length());
        assertEquals("set_old", sets.optJSONObject(0).optString("id"));
        assertFalse(Ui.shown(screen).contains(today));
        assertEquals(1, images(screen.getWindow().getDecorView()));
    }

    /** The system picker is another app: its answer is the picked content URI, given back as the result. */
    private void pick(Activity screen, String button, String uri) {
        Ui.tap(screen, button);
        Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The picker must be asked for images through ACTION_OPEN_DOCUMENT.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT + " image/*", asked.getAction() + " " + asked.getType());
        // The picked URI comes back as the result data, and the screen handles it once pending
        // work has run.
        shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
        Ui.idle();
    }

    /** A picture the picker's provider serves under a content URI. */
    private String image(String name) {
        Uri uri = Uri.parse("content://com.android.providers.media.documents/document/" + name);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8 by 8 PNG can be decoded into a drawable. The supplier builds a new stream on each
        // call, so the same URI can be read more than once.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        return uri.toString();
    }

    private static int images(View view) {
        // An ImageView is not a ViewGroup, so a counted view ends the recursion there, and hidden
        // or empty image views add 0.
        if (view instanceof ImageView && view.isShown() && ((ImageView) view).getDrawable() != null) return 1;
        int count = 0;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) count += images(((ViewGroup) view).getChildAt(i));
        return count;
    }
}
