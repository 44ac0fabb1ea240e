/*
 * Drives the order basket under Robolectric. Photos go into the application's order through
 * toggleImageOrder, and the basket is opened from the search screen's cart menu. The tests then
 * tick rows, fill the contact dialog and read the dialog that carries the answer. The helpers
 * build on one another: openBasket follows the intent the search screen started, contactDialog
 * presses Place order and finds the fragment tagged "orderinfo", and order fills that dialog and
 * waits for the next one. The expected texts are the ones CollectionServer.order builds, so its
 * checks decide which answer shows.
 */
package org.bratebex.gpi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Set;

import org.bratebex.gpi.model.ImageInfo;
import org.bratebex.gpi.util.adapters.BasketItemAdapter;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PlaceOrderActivityTest extends Host {
    /**
     * The application holds the order that both the search screen and the basket work on; the
     * tests fill it before opening the basket.
     */
    private GlacierPhotoApp app;

    @Before
    public void setUp() {
        app = (GlacierPhotoApp) RuntimeEnvironment.getApplication();
    }

    /**
     * Builds a photo with only an id and a glacier name, which is enough for a basket row. The id
     * is what the server's order check looks up, so an id outside the catalog, such as zz9999,
     * gives a refused order.
     */
    private static ImageInfo photo(String id) {
        ImageInfo info = new ImageInfo();
        info.setDigitalFileId(id);
        info.setGlacierName("Glacier " + id);
        return info;
    }

    /** The basket, as the search screen's cart opens it. */
    private PlaceOrderActivity openBasket() throws Exception {
        SearchActivity search = (SearchActivity) Host.launch();
        // clickMenuItem reports whether the activity handled the item, so this asserts the cart is
        // on the menu.
        assertTrue(shadowOf(search).clickMenuItem(R.id.menu_order_photo));
        return Host.next(search);
    }

    /**
     * getChildAt counts only rows on screen, so the row index matches the list position only while
     * the first row is visible, as it is in these short baskets.
     */
    private CheckBox tick(PlaceOrderActivity basket, int row) {
        ListView list = basket.findViewById(R.id.basket_list);
        return list.getChildAt(row).findViewById(R.id.basket_checkbox);
    }

    private AlertDialog contactDialog(PlaceOrderActivity basket) {
        basket.findViewById(R.id.button_place_order).performClick();
        // The dialog is shown through a fragment, and idling lets that fragment transaction run
        // before findFragmentByTag can see it.
        Host.idle();
        DialogFragment fragment = (DialogFragment) basket.getSupportFragmentManager().findFragmentByTag("orderinfo");
        return (AlertDialog) fragment.getDialog();
    }

    /** Orders the basket's ticked photos with a full contact; gives the dialog with the answer. */
    private AlertDialog order(PlaceOrderActivity basket) {
        AlertDialog contact = contactDialog(basket);
        ((EditText) contact.findViewById(R.id.first_name)).setText("Ann");
        ((EditText) contact.findViewById(R.id.last_name)).setText("Lee");
        ((EditText) contact.findViewById(R.id.email)).setText("ann@example.org");
        // All three contact fields are set, so the positive button is enabled and
        // CollectionServer.order finds no missing field.
        contact.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Polls for up to 10 s until the latest dialog is a new one and is showing; that dialog
        // carries the answer, whether success or error.
        assertTrue(Host.idleUntil(() -> ShadowDialog.getLatestDialog() != contact && ShadowDialog.getLatestDialog().isShowing(), 10000));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void cartOpensTheBasketOnlyWithPhotos() throws Exception {
        SearchActivity search = (SearchActivity) Host.launch();
        shadowOf(search).clickMenuItem(R.id.menu_order_photo);
        // With an empty order the cart starts nothing and only shows a toast.
        assertEquals(null, shadowOf(search).getNextStartedActivity());
        assertEquals(search.getString(R.string.msg_no_photos), ShadowToast.getTextOfLatestToast());

        app.toggleImageOrder(photo("nps0001"));
        app.toggleImageOrder(photo("wgms0003"));
        PlaceOrderActivity basket = openBasket();
        Host.idle();
        // Both photos in the order start ticked when the basket opens.
        assertTrue(tick(basket, 0).isChecked());
        assertTrue(tick(basket, 1).isChecked());
        ListView list = basket.findViewById(R.id.basket_list);
        // A click anywhere on the row, not only on its box, toggles the tick, and a second click
        // restores it.
        list.performItemClick(list.getChildAt(1), 1, 0);
        assertFalse(tick(basket, 1).isChecked());
        list.performItemClick(list.getChildAt(1), 1, 0);
        assertTrue(tick(basket, 1).isChecked());
    }

    @Test
    public void placeOrderAsksForContactDetails() throws Exception {
        app.toggleImageOrder(photo("nps0001"));
        PlaceOrderActivity basket = openBasket();
        Host.idle();
        // Unticking the only row leaves nothing to order, so Place order gives a toast instead of
        // the dialog.
        tick(basket, 0).performClick();
        basket.findViewById(R.id.button_place_order).performClick();
        assertEquals(basket.getString(R.string.msg_must_have_photo_to_order), ShadowToast.getTextOfLatestToast());

        // Saved contact details prefill the dialog; commit writes them before the dialog reads
        // them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("first_name", "Ann").putString("email", "ann@example.org").commit();
        tick(basket, 0).performClick();
        AlertDialog dialog = contactDialog(basket);
        assertEquals("Ann", ((EditText) dialog.findViewById(R.id.first_name)).getText().toString());
        // The positive button stays disabled while any of first name, last name or email is empty;
        // the last name is the one not saved here.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((EditText) dialog.findViewById(R.id.last_name)).setText("Lee");
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((EditText) dialog.findViewById(R.id.email)).setText("  ");
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void orderingPostsAndReturnsToSearchOnSuccess() throws Exception {
        app.toggleImageOrder(photo("nps0001"));
        app.toggleImageOrder(photo("wgms0003"));
        PlaceOrderActivity basket = openBasket();
        AlertDialog done = order(basket);
        assertEquals(basket.getString(R.string.msg_order_success), shadowOf(done).getMessage().toString());
        // Placing the order saves the contact in the default shared preferences, so a later order
        // can prefill it.
        assertEquals("Lee", PreferenceManager.getDefaultSharedPreferences(app).getString("last_name", null));
        // The order is kept while the success dialog is still open.
        assertEquals(2, app.getOrderImages().size());

        // Dismissing the success dialog empties the order and starts the search screen with
        // NEW_TASK and CLEAR_TASK, which clears the basket from the task.
        done.dismiss();
        Host.idle();
        assertTrue(app.getOrderImages().isEmpty());
        Intent start = shadowOf(basket).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), start.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, start.getFlags());
    }

    @Test
    public void aRefusedOrderShowsWhyAndKeepsTheOrder() throws Exception {
        app.toggleImageOrder(photo("nps0001"));
        app.toggleImageOrder(photo("zz9999"));
        PlaceOrderActivity basket = openBasket();
        AlertDialog error = order(basket);
        String message = shadowOf(error).getMessage().toString();
        // The dialog text holds the heading and the description from the server's error response,
        // separated by a blank line.
        assertTrue(message, message.contains("Unknown photos\n\nThe collection holds no photo zz9999."));
        error.dismiss();
        Host.idle();
        // After a refused order nothing is cleared and no screen starts.
        assertEquals(2, app.getOrderImages().size());
        assertEquals(null, shadowOf(basket).getNextStartedActivity());
    }

    @Test
    public void aReusedRowTicksThePhotoItShows() throws Exception {
        // Twenty photos are more than fit on screen, so the list has to recycle row views as it
        // scrolls.
        for (int i = 0; i < 20; i++) {
            app.toggleImageOrder(photo("p" + i));
        }
        PlaceOrderActivity basket = openBasket();
        ListView list = basket.findViewById(R.id.basket_list);
        for (int i = 1; i < 20; i++) {
            // Scrolling one step at a time lets the list reuse the views of rows that leave the
            // screen.
            list.setSelection(i);
            Host.idle();
        }
        // Children are indexed from the first visible position, so that position is subtracted to
        // reach row 19.
        View last = list.getChildAt(19 - list.getFirstVisiblePosition());
        list.performItemClick(last, 19, 0);
        Set<String> ticked = ((BasketItemAdapter) list.getAdapter()).getCheckedIds();
        assertFalse(ticked.contains("p19"));
        // Only p19 drops out and 19 ids stay ticked, so the reused view acted for the photo it now
        // shows.
        assertEquals(19, ticked.size());
    }

    @Test
    public void resetAllAsksFirst() throws Exception {
        app.toggleImageOrder(photo("nps0001"));
        PlaceOrderActivity basket = openBasket();
        basket.findViewById(R.id.button_reset_all).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancel keeps both the order and the basket.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertEquals(1, app.getOrderImages().size());
        assertEquals(null, shadowOf(basket).getNextStartedActivity());

        basket.findViewById(R.id.button_reset_all).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(app.getOrderImages().isEmpty());
        assertEquals(SearchActivity.class.getName(), shadowOf(basket).getNextStartedActivity().getComponent().getClassName());
    }
}
