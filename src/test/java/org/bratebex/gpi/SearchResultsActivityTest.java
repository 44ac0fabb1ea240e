/*
 * Exercises the results screen that the search screen's Search button opens. Results arrive from
 * CollectionServer's search reply 30 at a time, thumbnails are saved to the external cache,
 * sorting reloads from the first page, a menu switches between grid and list, and long presses and
 * the details screen change the application's order. openFromSearch is the usual entry point; it
 * returns the ActivityController so tests can pause, stop and restart the screen. results, count,
 * item and row read whichever AbsListView Host.results finds.
 */
package org.bratebex.gpi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.time.Duration;

import org.bratebex.gpi.model.ImageInfo;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class SearchResultsActivityTest extends Host {
    private SearchResultsActivity activity;

    /** The results screen as the search screen's Search button opens it, first page loaded. */
    private ActivityController<SearchResultsActivity> openFromSearch() throws Exception {
        Activity search = Host.launch();
        final Spinner countries = search.findViewById(R.id.country);
        assertTrue(Host.idleUntil(() -> countries.getCount() > 1, 20000));
        // Let "Lists updated." time out first: a snackbar waiting behind it is held weakly and a GC can drop it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        search.findViewById(R.id.search).performClick();
        ActivityController<SearchResultsActivity> controller = Host.control(shadowOf(search).getNextStartedActivity());
        activity = controller.get();
        // An unfiltered search matches 40 photos, and the first page holds 30 of them.
        assertTrue(Host.idleUntil(() -> count() == 30, 10000));
        return controller;
    }

    private AbsListView results() {
        return Host.results(activity);
    }

    private int count() {
        // The view or its adapter may be absent before the first page arrives, and either case
        // counts as 0.
        return results() == null || results().getAdapter() == null ? 0 : results().getAdapter().getCount();
    }

    private ImageInfo item(int position) {
        return (ImageInfo) results().getAdapter().getItem(position);
    }

    private View row(int position) {
        return results().getChildAt(position - results().getFirstVisiblePosition());
    }

    @Test
    public void pagesLoadWithThumbnailsUntilTheResultsEnd() throws Exception {
        openFromSearch();
        // The total comes from the total_hits attribute of the search reply, not from the rows
        // loaded so far.
        assertTrue(Host.idleUntil(() -> Host.texts(activity.getWindow().getDecorView()).contains("Found 40 matches."), 2000));
        assertTrue(Host.idleUntil(() -> ((ImageView) row(0).findViewById(R.id.result_image)).getDrawable() != null, 10000));
        // The thumbnail is cached under the photo's digital file id with a _thumb.png suffix.
        File thumbnail = new File(activity.getExternalCacheDir(), "glacier_photos/" + item(0).getDigitalFileId() + "_thumb.png");
        assertTrue(thumbnail.isFile());

        // Scrolling to the last loaded row, 29, fetches the next page and brings the count to 40.
        // At row 39 every hit is loaded, so the count stays at 40 for 3 s.
        results().setSelection(29);
        assertTrue(Host.idleUntil(() -> count() == 40, 10000));
        results().setSelection(39);
        assertFalse(Host.idleUntil(() -> count() != 40, 3000));
    }

    @Test
    public void theQueryComesFromTheExtras() throws Exception {
        Intent search = new Intent(RuntimeEnvironment.getApplication(), SearchResultsActivity.class)
                .putExtra("collection", "wgms").putExtra("country", "Switzerland").putExtra("min_year", "1950")
                .putExtra("photographer_name", "Okafor, Daniel").putExtra("state_province", "Any").putExtra("north", "");
        activity = Host.start(search);
        // Each extra becomes a query field; the empty north and the "Any" state are no filter, and
        // only wgms0009 matches the rest.
        assertTrue(Host.idleUntil(() -> count() == 1, 10000));
        assertEquals("wgms0009", item(0).getDigitalFileId());
    }

    @Test
    public void sortingReloadsFromTheFirstPage() throws Exception {
        openFromSearch();
        // In the order first shown, astro0001 comes first.
        assertEquals("astro0001", item(0).getDigitalFileId());
        // The second page is still loading when the order changes: it adds nothing.
        activity.onNextPage();
        activity.findViewById(R.id.button_sort_by_date).performClick();
        // Sorting restarts at offset 0, so the list holds a single 30-row page and the pending
        // second page never lands.
        assertTrue(Host.idleUntil(() -> count() == 30 && item(0).getDigitalFileId().equals("nps0001"), 10000));
        assertFalse(Host.idleUntil(() -> count() != 30, 1000));
        // The server reverses the whole comparator, ties on the id included, so nps0007 now comes
        // first.
        activity.findViewById(R.id.button_sort_up_down).performClick();
        assertTrue(Host.idleUntil(() -> count() == 30 && item(0).getDigitalFileId().equals("nps0007"), 10000));
        activity.findViewById(R.id.button_sort_by_glacier_name).performClick();
        assertTrue(Host.idleUntil(() -> count() == 30 && item(0).getGlacierName().equals("Taylor Glacier"), 10000));

        // With no matches there is nothing to clear, and sorting asks again.
        activity = Host.start(new Intent(activity, SearchResultsActivity.class).putExtra("country", "Nowhere"));
        // The condition is never true, so this is a fixed 0.5 s wait.
        Host.idleUntil(() -> false, 500);
        activity.findViewById(R.id.button_sort_up_down).performClick();
        // Sorting an empty result asks the server again, but the count stays at 0.
        assertFalse(Host.idleUntil(() -> count() != 0, 1000));
    }

    @Test
    public void menuSwitchesGridAndListAndTheChoiceHolds() throws Exception {
        openFromSearch();
        assertTrue(results() instanceof GridView);
        results().setSelection(6);
        Host.idleUntil(() -> false, 200);
        int first = results().getFirstVisiblePosition();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_listview));
        Host.idleUntil(() -> false, 200);
        assertTrue(results() instanceof ListView);
        // The first visible row carries over from the grid to the list.
        assertEquals(first, results().getFirstVisiblePosition());

        openFromSearch();
        // Opening the screen again shows the list, so the choice outlives the activity.
        assertTrue(results() instanceof ListView);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_gridview));
        assertTrue(results() instanceof GridView);
    }

    @Test
    public void longPressTogglesThePhotoInTheOrder() throws Exception {
        openFromSearch();
        GlacierPhotoApp app = (GlacierPhotoApp) activity.getApplication();
        // Let "Found 40 matches." time out first, so "Photo added to the order." does not wait behind it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        View row = row(1);
        // The listener is called directly, standing for a long press on row 1.
        results().getOnItemLongClickListener().onItemLongClick(results(), row, 1, 0);
        // mini_check marks a photo that is in the order, and the row shows it at once.
        assertEquals(View.VISIBLE, row.findViewById(R.id.mini_check).getVisibility());
        assertEquals(1, app.getOrderImages().size());
        assertTrue(Host.idleUntil(() -> Host.texts(activity.getWindow().getDecorView())
                .contains(activity.getString(R.string.photo_added)), 2000));
        results().getOnItemLongClickListener().onItemLongClick(results(), row, 1, 0);
        assertTrue(app.getOrderImages().isEmpty());
        // A second long press removes the photo and hides the mark again.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.mini_check).getVisibility());
    }

    @Test
    public void tappingAPhotoOpensItsDetailsAndTheCheckFollowsOnReturn() throws Exception {
        ActivityController<SearchResultsActivity> controller = openFromSearch();
        Host.idleUntil(() -> false, 200);
        // A pause without a stop keeps the image service bound.
        controller.pause().resume();
        assertEquals(1, shadowOf(activity.getApplication()).getBoundServiceConnections().size());
        results().performItemClick(row(2), 2, 0);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(GlacierPhotoInfoTabActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(item(2).getDigitalFileId(), details.getStringExtra(GlacierPhotoInfoTabActivity.DIGITAL_FILE_ID));

        // The results screen is stopped while the details screen runs. Adding the photo there
        // changes the shared order, and after the restart row 2 shows the mark.
        controller.pause().stop();
        GlacierPhotoInfoTabActivity info = Host.start(details);
        final View add = info.findViewById(R.id.add_to_order_button);
        // The add button appears only after the details screen has loaded, so the test waits for
        // it.
        assertTrue(Host.idleUntil(() -> add.getVisibility() == View.VISIBLE, 10000));
        add.performClick();
        controller.restart().start().resume();
        Host.idleUntil(() -> false, 200);
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.mini_check).getVisibility());
    }
}
