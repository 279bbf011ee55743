/*
 * Manages progress photo sets kept by Storage. Each set has an id, a date and optional front and
 * side image URIs. buildUi lists every set, newest first, under two top buttons that add new
 * photos, and each photo column has its own Add or Replace button. Every button calls pick, which
 * stores the photo type and target set in fields and opens the system document picker.
 * onActivityResult reads those fields back to either add the photo or replace one in the named
 * set, and then rebuilds. The two fields are kept in the instance-state bundle, so they survive if
 * the activity is recreated while the picker is open.
 */
package xyz.dorvotec.weightnsee;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotosActivity extends Activity {
    /**
     * Request code that onActivityResult checks to recognise the picker's reply.
     */
    private static final int REQUEST_PICK = 51;
    /**
     * Photo type and target set of the pick in progress. An empty set id means add a photo rather
     * than replace one.
     */
    private String pendingType = "front";
    private String pendingSetId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeManager.apply(this);
        super.onCreate(savedInstanceState);
        Design.applyWindow(this);
        // Restores the pick target in case the activity was recreated before the picker returned.
        if (savedInstanceState != null) {
            pendingType = savedInstanceState.getString("pendingType", "front");
            pendingSetId = savedInstanceState.getString("pendingSetId", "");
        }
        buildUi();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putString("pendingType", pendingType);
        out.putString("pendingSetId", pendingSetId);
    }

    private void buildUi() {
        Design.Palette p = Design.palette(this);
        LinearLayout content = Design.fixedContent(this);
        content.addView(Design.pageTitle(this, "Progress Photos", "A front and a side photo from the same day make one set."));
        LinearLayout panel = Design.panel(this);
        panel.addView(Design.label(this, "Add photo"));
        LinearLayout row = Design.row(this);
        // Passing an empty set id sends the picked photo to savePhotoInSet instead of a
        // replacement.
        addPickButton(row, "Front Photo", "front", "");
        addPickButton(row, "Side Photo", "side", "");
        panel.addView(row);
        content.addView(panel);

        List<JSONObject> sets = new ArrayList<>();
        JSONArray all = Storage.allPhotoSets(this);
        // Keeps only entries that are JSON objects.
        for (int i = 0; i < all.length(); i++) if (all.optJSONObject(i) != null) sets.add(all.optJSONObject(i));
        // Sorts by the date strings in descending order; sets with the same date put the larger
        // createdAt first.
        sets.sort((a, b) -> {
            int byDate = b.optString("date").compareTo(a.optString("date"));
            return byDate != 0 ? byDate : Long.compare(b.optLong("createdAt"), a.optLong("createdAt"));
        });
        if (sets.isEmpty()) {
            LinearLayout empty = Design.panel(this);
            empty.addView(Design.text(this, "No photos yet", 20, p.text, Typeface.BOLD));
            empty.addView(Design.text(this, "Add a front and a side photo to start your timeline.", 13, p.muted, Typeface.BOLD));
            content.addView(empty);
        }
        for (JSONObject set : sets) content.addView(setCard(set));
        Design.setScrollableScreen(this, content, "add");
    }

    private LinearLayout setCard(JSONObject set) {
        String id = set.optString("id");
        LinearLayout card = Design.card(this);
        card.addView(Design.label(this, set.optString("date", "")));
        LinearLayout row = Design.row(this);
        row.addView(photoColumn(id, "Front", "front", set.optString("frontUri", "")), new LinearLayout.LayoutParams(0, Design.WRAP, 1f));
        row.addView(photoColumn(id, "Side", "side", set.optString("sideUri", "")), new LinearLayout.LayoutParams(0, Design.WRAP, 1f));
        card.addView(row);
        TextView delete = Design.dangerLink(this, "Delete set");
        // Deletes by id and rebuilds the list right away, with no confirmation.
        delete.setOnClickListener(v -> {
            Storage.deletePhotoSet(this, id);
            Toast.makeText(this, "Photo set deleted", Toast.LENGTH_SHORT).show();
            buildUi();
        });
        card.addView(delete);
        return card;
    }

    private LinearLayout photoColumn(String setId, String title, String type, String uri) {
        Design.Palette p = Design.palette(this);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(Design.dp(4), 0, Design.dp(4), 0);
        column.addView(Design.fieldLabel(this, title));
        // A missing URI shows a text placeholder of the same 180 dp height as an image, so the two
        // columns line up.
        if (uri.isEmpty()) {
            column.addView(Design.text(this, "No " + type + " photo", 13, p.muted, Typeface.BOLD), new LinearLayout.LayoutParams(Design.MATCH, Design.dp(180)));
        } else {
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setImageURI(Uri.parse(uri));
            column.addView(image, new LinearLayout.LayoutParams(Design.MATCH, Design.dp(180)));
        }
        // The label switches between Add and Replace, and the set id sends the result to
        // replacePhotoInSet.
        addPickButton(column, (uri.isEmpty() ? "Add " : "Replace ") + title, type, setId);
        return column;
    }

    private void addPickButton(LinearLayout parent, String label, String type, String setId) {
        Button button = Design.secondaryButton(this, label);
        button.setOnClickListener(v -> pick(type, setId));
        // Buttons in a horizontal row get equal weighted widths; buttons in a vertical column span
        // its full width.
        parent.addView(button, parent.getOrientation() == LinearLayout.HORIZONTAL ? new LinearLayout.LayoutParams(0, Design.WRAP, 1f) : new LinearLayout.LayoutParams(Design.MATCH, Design.WRAP));
    }

    private void pick(String type, String setId) {
        pendingType = type;
        pendingSetId = setId;
        // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE returns a document URI that can be opened as
        // a stream and whose read grant can be made persistable.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        try {
            startActivityForResult(intent, REQUEST_PICK);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No photo picker found", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes, cancelled picks and replies that carry no URI.
        if (requestCode != REQUEST_PICK || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        try {
            // Asks to keep read access after restarts so the saved URI string can still be
            // displayed later. A SecurityException is swallowed and the URI is saved anyway.
            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException ignored) {}
        // An empty pendingSetId means one of the top buttons started the pick.
        if (pendingSetId.isEmpty()) Storage.savePhotoInSet(this, pendingType, uri.toString());
        else Storage.replacePhotoInSet(this, pendingSetId, pendingType, uri.toString());
        Toast.makeText(this, "Photo saved", Toast.LENGTH_SHORT).show();
        buildUi();
    }
}
