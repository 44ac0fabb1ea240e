/*
 * Checks the main_menu items on each screen that carries them. About opens a dialog, collection
 * info starts a view intent for the documentation URL, and My info and Settings open
 * PreferenceActivity. The cart icon and its badge follow the app's order. The screens helper
 * reaches the search, results and details screens. settings clicks a menu item and starts the
 * activity it asked for, and clickPreference taps an entry in that activity's list by key.
 */
package org.bratebex.gpi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.support.v7.view.menu.ActionMenuItemView;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.bratebex.gpi.model.ImageInfo;
import org.bratebex.gpi.widgets.BadgeDrawable;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;

public class MainMenuTest extends Host {

    /** The three screens with main_menu, each opened as the app opens it. */
    private List<Activity> screens() throws Exception {
        Activity search = Host.launch();
        // Results open only from the search button, so the intent the search screen started is
        // replayed; the details screen is started directly for nps0001.
        search.findViewById(R.id.search).performClick();
        Activity results = Host.next(search);
        Intent details = new Intent(search, GlacierPhotoInfoTabActivity.class).putExtra("digital_file_id", "nps0001");
        return List.of(search, results, Host.start(details));
    }

    private PreferenceActivity settings(Activity from, int item) throws Exception {
        assertTrue(shadowOf(from).clickMenuItem(item));
        PreferenceActivity settings = Host.next(from);
        // Runs what the new screen posted on start before its preferences are looked up.
        Host.idle();
        return settings;
    }

    private void clickPreference(PreferenceActivity settings, String key) {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Adapter items are the Preference objects themselves, so comparing identity finds the
            // row to click. A key missing from the screen raises an AssertionError.
            if (list.getAdapter().getItem(i) == settings.findPreference(key)) {
                list.performItemClick(null, i, 0);
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    @Test
    public void aboutShowsTheAboutDialog() throws Exception {
        for (Activity screen : screens()) {
            // Cleared for each screen, so getLatestDialog can only return the dialog this click
            // opened.
            ShadowDialog.reset();
            assertTrue(shadowOf(screen).clickMenuItem(R.id.menu_about));
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(screen.getString(R.string.about_title), shadowOf((AlertDialog) dialog).getTitle().toString());
        }
    }

    @Test
    public void collectionInfoOpensTheDocumentation() throws Exception {
        for (Activity screen : screens()) {
            assertTrue(shadowOf(screen).clickMenuItem(R.id.menu_info));
            Intent view = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(screen.getString(R.string.collection_documentation_url), view.getDataString());
        }
    }

    @Test
    public void myInfoPrefillsTheOrderDialog() throws Exception {
        Activity search = Host.launch();
        PreferenceActivity settings = settings(search, R.id.menu_myinfo);
        clickPreference(settings, "first_name");
        EditTextPreference firstName = (EditTextPreference) settings.findPreference("first_name");
        firstName.getEditText().setText("Ann");
        ((AlertDialog) firstName.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();

        ImageInfo photo = new ImageInfo();
        photo.setDigitalFileId("nps0001");
        ((GlacierPhotoApp) search.getApplication()).toggleImageOrder(photo);
        assertTrue(shadowOf(search).clickMenuItem(R.id.menu_order_photo));
        PlaceOrderActivity basket = Host.next(search);
        basket.findViewById(R.id.button_place_order).performClick();
        Host.idle();
        Dialog contact = ShadowDialog.getLatestDialog();
        assertEquals("Ann", ((EditText) contact.findViewById(R.id.first_name)).getText().toString());
    }

    @Test
    public void settingsHoldTheGalleryChoiceAndClearTheSavedPhotos() throws Exception {
        Activity search = Host.launch();
        PreferenceActivity settings = settings(search, R.id.menu_settings);
        clickPreference(settings, "save_to_gallery");
        // Tapping the checkbox flips its stored value from the default false to true.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("save_to_gallery", false));

        // Before any photo is saved there is no folder, and clearing still succeeds.
        clickPreference(settings, "clear_cache");
        assertEquals("Cache cleared.", ShadowToast.getTextOfLatestToast());
        File saved = new File(settings.getExternalCacheDir(), "glacier_photos/nps0001.png");
        // An empty file in a freshly made folder is enough to show that clearing deletes saved
        // photos.
        assertTrue(saved.getParentFile().mkdirs());
        new FileOutputStream(saved).close();
        clickPreference(settings, "clear_cache");
        assertFalse(saved.exists());
        assertEquals("Cache cleared.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cartBadgeFollowsTheOrder() throws Exception {
        // The controller is kept so the screen can be paused and resumed after the order changes.
        ActivityController<Activity> controller = Host.control(Host.launcher());
        Activity search = controller.get();
        Host.idle();
        assertEquals(R.drawable.ic_cart_empty, cartLayer(search));
        // An empty order draws no badge text at all.
        assertEquals(0, badgeTexts(search).getTextHistoryCount());

        ImageInfo photo = new ImageInfo();
        photo.setDigitalFileId("nps0001");
        ((GlacierPhotoApp) search.getApplication()).toggleImageOrder(photo);
        // After a pause and resume, the cart must show the full icon and the badge "1".
        controller.pause().resume();
        Host.idle();
        assertEquals(R.drawable.ic_cart_full, cartLayer(search));
        assertEquals("1", badgeTexts(search).getDrawnTextEvent(0).text);
    }

    private LayerDrawable cart(Activity screen) {
        return (LayerDrawable) ((ActionMenuItemView) screen.findViewById(R.id.menu_order_photo)).getItemData().getIcon();
    }

    private int cartLayer(Activity screen) {
        // getCreatedFromResId names the drawable resource the cart layer was loaded from.
        return shadowOf(cart(screen).findDrawableByLayerId(R.id.ic_cart)).getCreatedFromResId();
    }

    /** What the badge layer draws, as Robolectric's canvas records it. */
    private ShadowLegacyCanvas badgeTexts(Activity screen) {
        Drawable badge = cart(screen).findDrawableByLayerId(R.id.ic_badge);
        assertTrue(badge instanceof BadgeDrawable);
        Canvas canvas = new Canvas(Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888));
        // 48x48 bounds give the badge a circle radius of about 13.7. Robolectric's canvas records
        // each drawText, so the badge text can be read back.
        badge.setBounds(0, 0, 48, 48);
        badge.draw(canvas);
        return (ShadowLegacyCanvas) Shadow.extract(canvas);
    }

}
