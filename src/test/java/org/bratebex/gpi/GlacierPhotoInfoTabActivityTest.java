/*
 * Drives the photo details screen as the app opens it, with a digital_file_id extra. It covers the
 * metadata lines and their order, the image fetched over FTP into the external cache and then
 * reused, saving to shared storage, timers ending on destroy, tapping related values to start new
 * searches, and the add-to-order toggle. The open helper waits for the metadata before it returns.
 * The value helper finds a line's value view by its label, so tests can click the same views a
 * user taps.
 */
package org.bratebex.gpi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class GlacierPhotoInfoTabActivityTest extends Host {
    private GlacierPhotoInfoTabActivity activity;

    /** The details screen as tapping a result opens it, its tabs shown. */
    private GlacierPhotoInfoTabActivity open(String id) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GlacierPhotoInfoTabActivity.class);
        intent.putExtra("digital_file_id", id);
        activity = Host.start(intent);
        // The metadata fills in after the screen starts, so the looper is driven for up to 10
        // seconds until the layout has children; otherwise the test fails.
        assertTrue(Host.idleUntil(() -> metadata() != null && metadata().getChildCount() > 0, 10000));
        return activity;
    }

    private LinearLayout metadata() {
        return activity.findViewById(R.id.glacier_photo_metadata_layout);
    }

    private List<String> metadataTexts() {
        return Host.texts(metadata());
    }

    private TextView value(String label) {
        for (int i = 0; i < metadata().getChildCount(); i++) {
            View line = metadata().getChildAt(i);
            // Label-value lines are LinearLayouts whose first child reads the label plus a colon
            // and whose second child holds the value. Other children, such as the repeat-image
            // text, fail the instanceof check and are skipped, and no match gives null.
            if (line instanceof LinearLayout && ((TextView) ((LinearLayout) line).getChildAt(0)).getText().toString().equals(label + ":")) {
                return (TextView) ((LinearLayout) line).getChildAt(1);
            }
        }
        return null;
    }

    private boolean imageShown() {
        ImageView image = activity.findViewById(R.id.glacier_photo_image);
        return image != null && image.getDrawable() != null;
    }

    @Test
    public void openingAPhotoShowsItsMetadataInOrder() throws Exception {
        open("nps0002");
        List<String> texts = metadataTexts();
        // The final text is left out of the comparison: it is the value after File Location on
        // Device, which the FTP test checks against the saved file's path.
        assertEquals(List.of("Digital File Id:", "nps0002", "Photographer:", "Larsen, Ingrid", "Glacier Name:", "Muir Glacier",
                "Date of Photo:", "1941-08-13", "State/Province:", "Alaska", "Country:", "USA", "Latitude:", "58.95",
                "Longitude:", "-136.10", "Original Media:", "Film negative", "Description:",
                "Muir Inlet from the same station; the terminus has retreated up the inlet.",
                "High Resolution Image Size:", "1840 (KB)", activity.getString(R.string.repeat_image_text),
                "File Location on Device:"), texts.subList(0, texts.size() - 1));
        assertEquals(2, ((android.support.design.widget.TabLayout) activity.findViewById(R.id.photo_info_tabs)).getTabCount());
    }

    @Test
    public void theImageComesOverFtpIsSavedAndReused() throws Exception {
        open("wgms0005");
        assertTrue(Host.idleUntil(this::imageShown, 10000));
        File saved = new File(activity.getExternalCacheDir(), "glacier_photos/wgms0005.png");
        assertTrue(saved.isFile());
        // The location line is filled only once the file exists, so it is polled for up to 2
        // seconds.
        assertTrue(Host.idleUntil(() -> value("File Location on Device").getText().toString().equals(saved.getAbsolutePath()), 2000));

        // Opening it again takes the saved file, not a new download.
        assertTrue(saved.setLastModified(1000000000000L));
        open("wgms0005");
        assertTrue(Host.idleUntil(this::imageShown, 10000));
        assertEquals(1000000000000L, saved.lastModified());
    }

    @Test
    public void galleryOptionSavesToSharedStorageWithItsMessage() throws Exception {
        // commit writes synchronously, so the screen sees the option when it reads preferences on
        // start. The permission grant lets it write to shared storage without asking.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("save_to_gallery", true).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open("astro0002");
        assertTrue(Host.idleUntil(this::imageShown, 10000));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "glacier_photos/astro0002.png").isFile());
        // The message is searched for among all shown texts in the window.
        assertTrue(Host.idleUntil(() -> Host.texts(activity.getWindow().getDecorView())
                .contains(activity.getString(R.string.msg_saved_to_gallery)), 2000));
    }

    @Test
    public void aScreenDestroyedWhileAskingForStorageStopsWaiting() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("save_to_gallery", true).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GlacierPhotoInfoTabActivity.class);
        // Without the storage permission the screen waits on Timer threads. The helper lets them
        // run for 2.5 seconds, destroys the screen, and expects every thread it added to end
        // within 3 seconds.
        Host.destroyStopsItsTimers(intent.putExtra("digital_file_id", "nps0002"), 2500);
    }

    @Test
    public void relatedValuesOfferANewSearch() throws Exception {
        open("nps0002");
        value("Photographer").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do a new search for photos taken by Larsen, Ingrid?", shadowOf(dialog).getMessage().toString());
        // Declining the dialog must start no activity.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        value("Country").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchResultsActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("USA", search.getStringExtra("country"));

        // The repeat-image text is the second-to-last child, just above the file location line.
        TextView repeats = (TextView) metadata().getChildAt(metadata().getChildCount() - 2);
        repeats.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        search = shadowOf(activity).getNextStartedActivity();
        assertEquals("muir", search.getStringExtra("glacier_pairs"));
        SearchResultsActivity results = Host.start(search);
        // The started search is opened for real and must list 3 photos within 10 seconds.
        assertTrue(Host.idleUntil(() -> Host.results(results).getAdapter() != null
                && Host.results(results).getAdapter().getCount() == 3, 10000));
    }

    @Test
    public void addButtonTogglesThePhotoInTheOrder() throws Exception {
        open("dahli0002");
        ImageView add = activity.findViewById(R.id.add_to_order_button);
        GlacierPhotoApp app = (GlacierPhotoApp) activity.getApplication();
        // Each click flips the photo's membership in the app-wide order list and swaps the
        // button's icon between the check and the plus.
        add.performClick();
        assertEquals(1, app.getOrderImages().size());
        assertEquals(R.drawable.ic_check, shadowOf(add.getDrawable()).getCreatedFromResId());
        add.performClick();
        assertTrue(app.getOrderImages().isEmpty());
        assertEquals(R.drawable.ic_add, shadowOf(add.getDrawable()).getCreatedFromResId());
    }
}
