/*
 * Shows glacier photo search results as a grid or a list that loads 30 items per page from a
 * remote search query as the user scrolls. The search filters come from the launching intent and
 * are kept in mBaseParams. The first page is requested once ImageService is bound, and later pages
 * come from the scroll listener through onNextPage. Each request runs in a ResultsUpdateTask,
 * whose result is handed to updateResults on the main thread and appended to the shared adapter.
 * Sort changes reset the paging state and refetch. Long presses add or remove photos from the
 * order kept by the application, and the check mark is re-synced in onResume after returning from
 * the detail screen.
 */
package org.bratebex.gpi;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bratebex.gpi.model.ImageInfo;
import org.bratebex.gpi.model.ImageSearchResults;
import org.bratebex.gpi.model.QueryParam;
import org.bratebex.gpi.service.ImageService;
import org.bratebex.gpi.util.PhotoOrderHandler;
import org.bratebex.gpi.util.SearchQueryBuilder;
import org.bratebex.gpi.util.adapters.ResultsImageAdapter;
import org.bratebex.gpi.util.listeners.EndlessScrollListener;
import org.bratebex.gpi.util.listeners.OnNextPageListener;
import org.bratebex.gpi.util.parsers.ResultsParser;
import org.bratebex.gpi.widgets.ColoredSnackbar;

public class SearchResultsActivity extends AppCompatActivity implements OnNextPageListener {
    /**
     * Filter parameters read once in onCreate; getMoreResults copies all of them into every
     * request, ahead of the paging and sort parameters.
     */
    private final List<QueryParam> mBaseParams = new ArrayList<>();
    private ResultsImageAdapter mAdapter;
    /**
     * Zero-based index of the last requested page; -1 means nothing has been requested since
     * creation or the last sort change.
     */
    private int mCurPage = -1;
    /**
     * Set when a request starts and cleared only by updateResults after a non-empty page is added,
     * so an empty page leaves it set.
     */
    private boolean mIsRefreshing = false;
    /**
     * Set when a page comes back with zero results; only clearAndRefreshData resets it.
     */
    private boolean mIsEndOfList = false;
    private AbsListView mResults;
    /**
     * Sent as the "sort" value; the sort buttons switch it between the three field names used
     * below.
     */
    private String mSort = "digital_file_id";
    /**
     * Sent as the "sortdir" value, either "asc" or "desc".
     */
    private String mSortDir = "asc";
    /**
     * Row layout handed to the adapter; chosen by setGridView or setListView, so the adapter must
     * be rebuilt whenever it changes.
     */
    private int mResultLayoutId;
    /**
     * Kept from onCreateOptionsMenu so the grid and list toggles can swap each other's visibility
     * later.
     */
    private Menu mMenu;
    /**
     * Limits the "found N matches" snackbar to the first page of the first search; a sort change
     * does not show it again.
     */
    private boolean mShowNumberOfResults = true;
    /**
     * Item last opened with a tap; onResume uses it to refresh that row's check mark and then
     * clears it.
     */
    private ImageInfo mLastInfo;
    private PhotoOrderHandler mOrderHandler;
    /**
     * Null until onServiceConnected runs; onNextPage does nothing while it is null.
     */
    private ImageService mService;
    /**
     * Most recently started fetch, kept so a sort change can cancel a page that is still loading.
     */
    private ResultsUpdateTask mTask;

    private CoordinatorLayout mCoordinatorLayout;

    /**
     * Receives the local binder from ImageService and, on the first connection only, starts
     * loading page 0.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d("SRAct SC.onServiceConn", "Called");
            // We've bound to ImageService, cast the IBinder and get the ImageService instance
            ImageService.LocalBinder binder = (ImageService.LocalBinder) service;
            mService = binder.getService();
            // The first page waits for the service, so the adapter never gets a null one.
            if (mAdapter == null) {
                onNextPage();
            }
        }

        // mService is left as it is when the connection drops.
        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
    };

    /**
     * Reads the search filters, wires the sort controls, and builds the grid or list container; no
     * results are fetched here, because the first fetch waits for the service binding.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.result);

        // Bundle.getString returns null for a key that was not supplied, and that null is stored
        // in the matching QueryParam unchanged.
        Bundle b = getIntent().getExtras();
        String glacierName = b.getString("glacier_name");
        String minYear = b.getString("min_year");
        String maxYear = b.getString("max_year");
        String country = b.getString("country");
        String stateProv = b.getString("state_province");
        String photographerName = b.getString("photographer_name");

        String north = b.getString("north");
        String south = b.getString("south");
        String west = b.getString("west");
        String east = b.getString("east");
        String glacierPairs = b.getString("glacier_pairs");
        String collection = b.getString("collection");

        mBaseParams.add(new QueryParam("glacier_name", glacierName));
        mBaseParams.add(new QueryParam("min_year", minYear));
        mBaseParams.add(new QueryParam("max_year", maxYear));
        mBaseParams.add(new QueryParam("country", country));
        mBaseParams.add(new QueryParam("state_province", stateProv));
        mBaseParams.add(new QueryParam("photographer_name", photographerName));

        mBaseParams.add(new QueryParam("north", north));
        mBaseParams.add(new QueryParam("south", south));
        mBaseParams.add(new QueryParam("west", west));
        mBaseParams.add(new QueryParam("east", east));
        mBaseParams.add(new QueryParam("glacier_pairs", glacierPairs));
        mBaseParams.add(new QueryParam("collection", collection));

        RadioButton button;

        // Pressing the sort that is already active returns early so no refetch happens; any other
        // sort restarts from page 0.
        button = (RadioButton) findViewById(R.id.button_sort_by_id);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mSort.equals("digital_file_id")) {
                    return;
                }

                mSort = "digital_file_id";
                clearAndRefreshData();
            }
        });

        button = (RadioButton) findViewById(R.id.button_sort_by_date);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mSort.equals("date")) {
                    return;
                }

                mSort = "date";
                clearAndRefreshData();
            }
        });

        button = (RadioButton) findViewById(R.id.button_sort_by_glacier_name);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mSort.equals("glacier_name")) {
                    return;
                }

                mSort = "glacier_name";
                clearAndRefreshData();
            }
        });

        // Each press flips the direction, swaps the arrow icon, and always refetches from page 0.
        final ImageButton sortOrder = (ImageButton) findViewById(R.id.button_sort_up_down);
        sortOrder.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mSortDir.equals("asc")) {
                    mSortDir = "desc";
                    sortOrder.setImageResource(R.drawable.sort_down);
                } else {
                    mSortDir = "asc";
                    sortOrder.setImageResource(R.drawable.sort_up);
                }

                clearAndRefreshData();
            }
        });

        // The saved view mode defaults to "grid"; setGridView and setListView each write their own
        // mode back to this preference.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String prefDefaultResults = settings.getString("defaultResults", "grid");

        if (prefDefaultResults.equals("grid")) {
            setGridView();
        } else {
            setListView();
        }

        mCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);
        // Created after the results view exists; the long-press listener only uses it when a press
        // happens, so the later assignment is enough.
        mOrderHandler = new PhotoOrderHandler(this, mCoordinatorLayout);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the menu through onCreateOptionsMenu, so the cart icon count reflects photos
        // ordered on other screens.
        invalidateOptionsMenu();

        if (mLastInfo != null) {
            GlacierPhotoApp app = (GlacierPhotoApp) getApplication();
            final Collection<ImageInfo> orderImages = app.getOrderImages();

            // Hides the mark with GONE here, whereas the long-press handler uses INVISIBLE.
            int vis = orderImages.contains(mLastInfo) ? View.VISIBLE : View.GONE;
            // indexOf relies on ImageInfo equality and returns -1 when the item is gone, which
            // always fails the range check below.
            int idx = mAdapter.getAllItems().indexOf(mLastInfo);
            int first = mResults.getFirstVisiblePosition();
            // last is exclusive: with first = 10 and 6 rows on screen, positions 10 to 15 are
            // visible, and idx 12 maps to child 2.
            int last = first + mResults.getChildCount();

            // Only update the check mark if the row is currently on screen
            if (idx >= first && idx < last) {
                int rowIdx = idx - first;
                View row = mResults.getChildAt(rowIdx);
                ImageView miniCheck = (ImageView) row.findViewById(R.id.mini_check);
                miniCheck.setVisibility(vis);
            }
        }

        mLastInfo = null;
    }

    /**
     * Shows only the menu item that switches to the other mode, for example the list item while
     * the saved mode is grid, then sets the cart icon from the current order size.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);

        mMenu = menu;

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String prefDefaultResults = settings.getString("defaultResults", "grid");

        if (prefDefaultResults.equals("grid")) {
            menu.findItem(R.id.menu_listview).setVisible(true);
        } else {
            menu.findItem(R.id.menu_gridview).setVisible(true);
        }

        mOrderHandler.setMenu(menu);

        GlacierPhotoApp app = (GlacierPhotoApp) getApplication();
        final Collection<ImageInfo> orderImages = app.getOrderImages();

        int numItems = orderImages.size();
        mOrderHandler.updateMenuCartIcon(numItems);

        return true;
    }

    /**
     * Handles menu choices; the two view-mode items swap their own visibility before rebuilding
     * the results view.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_about:
                AlertDialog.Builder ad = new AlertDialog.Builder(this);
                ad.setTitle(R.string.about_title).setView(R.layout.about_dialog);
                AlertDialog d = ad.create();
                d.show();

                return true;

            case R.id.menu_gridview:
                mMenu.findItem(R.id.menu_listview).setVisible(true);
                mMenu.findItem(R.id.menu_gridview).setVisible(false);

                setGridView();

                return true;

            case R.id.menu_info:
                Intent webIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getString(R.string.collection_documentation_url)));
                startActivity(webIntent);

                return true;

            case R.id.menu_listview:
                mMenu.findItem(R.id.menu_listview).setVisible(false);
                mMenu.findItem(R.id.menu_gridview).setVisible(true);

                setListView();

                return true;

            case R.id.menu_myinfo:
                Intent myInfoIntent = new Intent();
                myInfoIntent.setClass(this, PreferenceActivity.class);
                myInfoIntent.putExtra("prefId", R.xml.pref_userinfo);
                startActivity(myInfoIntent);

                return true;

            case R.id.menu_order_photo:
                GlacierPhotoApp app = (GlacierPhotoApp) getApplication();
                final Collection<ImageInfo> orderImages = app.getOrderImages();

                // Opens the order screen only when at least one photo is in the order; otherwise a
                // toast is shown instead.
                if (orderImages.size() > 0) {
                    Intent i = new Intent(this, PlaceOrderActivity.class);
                    startActivity(i);
                } else {
                    Toast.makeText(this, R.string.msg_no_photos, Toast.LENGTH_SHORT).show();
                }

                return true;

            case R.id.menu_settings:
                Intent prefIntent = new Intent();
                prefIntent.setClass(this, PreferenceActivity.class);
                prefIntent.putExtra("prefId", R.xml.pref_app);
                startActivity(prefIntent);

                return true;

            default:
                // Returning false leaves unhandled items to the framework.
                return false;
        }
    }

    @Override
    public void onStart() {
        // Binds on every start; onServiceConnected only fetches when no adapter exists yet, so
        // restarting after a stop does not reload results.
        super.onStart();

        // Bind to ImageService
        Intent intent = new Intent(this, ImageService.class);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Unbinds in step with the bind in onStart.
        try {
            unbindService(mConnection);
        } catch (Exception e) {
            // Unbinding can fail; just log it
            Log.d("SRAct.onStop", e.getMessage());
        }
    }

    /** OnNextPageListener interface methods */
    @Override
    public void onNextPage() {
        // Ignores scroll callbacks while a page is loading, after an empty page or before the
        // service is bound, so requests never overlap and nothing is asked for past the end.
        // mCurPage goes from -1 to 0 on the first call.
        if (mIsRefreshing || mIsEndOfList || mService == null) return;

        mCurPage++;
        getMoreResults();
    }

    /**
     * Swaps in a GridView while keeping the loaded items and the first visible position. On the
     * first call from onCreate mAdapter is still null, so the adapter is attached later by
     * updateResults.
     */
    private void setGridView() {
        int firstSelected = -1;
        if (mResults != null) {
            firstSelected = mResults.getFirstVisiblePosition();
        }

        FrameLayout frame = (FrameLayout) findViewById(R.id.results_container);
        frame.removeAllViews();
        View child = getLayoutInflater().inflate(R.layout.grid_search_results, frame, false);
        frame.addView(child);

        mResults = (GridView) child.findViewById(R.id.results_grid);
        setViewListeners();

        mResultLayoutId = R.layout.result_grid_image;

        // A new adapter is needed because the row layout changed; it receives the items already
        // loaded, so no page is refetched.
        if (mAdapter != null) {
            List<ImageInfo> curItems = mAdapter.getAllItems();
            mAdapter = new ResultsImageAdapter(this, mService, curItems, mResultLayoutId);

            mResults.setAdapter(mAdapter);
        }

        // Restores the position read from the old view before it was removed.
        if (firstSelected >= 0) {
            mResults.setSelection(firstSelected);
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        settings.edit().putString("defaultResults", "grid").apply();
    }

    /**
     * Same as setGridView but for a ListView with list rows, saving "list" as the preferred mode.
     */
    private void setListView() {
        int firstSelected = -1;
        if (mResults != null) {
            firstSelected = mResults.getFirstVisiblePosition();
        }

        FrameLayout frame = (FrameLayout) findViewById(R.id.results_container);
        frame.removeAllViews();
        View child = getLayoutInflater().inflate(R.layout.list_search_results, frame, false);
        frame.addView(child);

        mResults = (ListView) child.findViewById(R.id.results_list);
        setViewListeners();

        mResultLayoutId = R.layout.result_list_image;

        if (mAdapter != null) {
            List<ImageInfo> curItems = mAdapter.getAllItems();
            mAdapter = new ResultsImageAdapter(this, mService, curItems, mResultLayoutId);

            mResults.setAdapter(mAdapter);
        }

        if (firstSelected >= 0) {
            mResults.setSelection(firstSelected);
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        settings.edit().putString("defaultResults", "list").apply();
    }

    /**
     * The listeners are attached to each new results view, because the old view and its listeners
     * are discarded on every mode switch.
     */
    private void setViewListeners() {
        // The scroll listener is given this activity as its OnNextPageListener, so paging goes
        // through onNextPage and its guards.
        mResults.setOnScrollListener(new EndlessScrollListener(this));

        mResults.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ImageInfo info = (ImageInfo) parent.getItemAtPosition(position);
                // togglePhotoInOrder returns the new state, which decides whether the row's check
                // mark is shown.
                boolean isSelected = mOrderHandler.togglePhotoInOrder(info);
                int vis = isSelected ? View.VISIBLE : View.INVISIBLE;
                ImageView miniCheck = (ImageView) view.findViewById(R.id.mini_check);
                miniCheck.setVisibility(vis);

                // Returning true consumes the long press, so the tap listener below does not also
                // open the detail screen.
                return true;
            }
        });

        mResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            /* Triggered after item is clicked */
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                ImageInfo info = (ImageInfo) parent.getItemAtPosition(position);
                // Remembered so onResume can re-check this photo's order state after the detail
                // screen closes.
                mLastInfo = info;

                Intent imageIntent = new Intent(SearchResultsActivity.this, GlacierPhotoInfoTabActivity.class);
                imageIntent.putExtra(GlacierPhotoInfoTabActivity.DIGITAL_FILE_ID, info.getDigitalFileId());
                startActivity(imageIntent);
            }
        });
    }

    // Start the task to clear any existing results and refresh
    private void clearAndRefreshData() {
        // Resetting to -1 makes getMoreResults clamp to page 0; clearing the end flag lets
        // scrolling page again.
        mCurPage = -1;
        mIsEndOfList = false;
        // A page still loading in the old order is cancelled, so it adds nothing after the clear.
        if (mTask != null) {
            mTask.cancel(false);
        }

        // Clear current results from the adapter and refresh display. Before any results there is
        // no adapter and nothing to clear.
        if (mAdapter != null) {
            List<ImageInfo> curResults = mAdapter.getAllItems();
            // The list is emptied in place and the adapter is notified, so the current view and
            // adapter are reused for the new order.
            curResults.clear();
            mAdapter.notifyDataSetChanged();
        }

        // Query for the next batch of items
        getMoreResults();
    }

    /**
     * Builds and starts one page request; the page number must already be advanced by onNextPage,
     * or be -1 after a reset.
     */
    private void getMoreResults() {
        mIsRefreshing = true;
        final List<QueryParam> runParams = new ArrayList<>();

        // clearAndRefreshData calls here without passing through onNextPage, so -1 is clamped to
        // page 0 here.
        if (mCurPage < 0) {
            mCurPage = 0;
        }

        Integer pageSize = 30;
        // Offset is page times page size: page 0 asks for items 0 to 29, and page 2 gives offset
        // 60 with limit 30.
        Integer offset = mCurPage * pageSize;
        Integer limit = pageSize;
        runParams.addAll(mBaseParams);
        runParams.add(new QueryParam("limit", limit.toString()));
        runParams.add(new QueryParam("offset", offset.toString()));
        runParams.add(new QueryParam("sort", mSort));
        runParams.add(new QueryParam("sortdir", mSortDir));

        // Replaces the reference to any earlier task, so only the newest request can be cancelled.
        mTask = new ResultsUpdateTask();
        mTask.execute(runParams.toArray(new QueryParam[runParams.size()]));
    }

    /**
     * Runs on the main thread with one page of results; a page with zero items marks the end and
     * returns before touching the adapter or the refreshing flag.
     */
    private void updateResults(ImageSearchResults curResults) {
        if (curResults.getNumResults() == 0) {
            mIsEndOfList = true;
            return;
        }

        if (mCurPage == 0 && mShowNumberOfResults) {
            // Uses the server-wide total rather than this page's count; e.g. 75 matches still
            // reports 75 although only 30 items were loaded.
            int numResults = curResults.getTotalResults();

            // The plural form is chosen by numResults, and the same number is formatted into the
            // message.
            String numResultsStr = getResources().getQuantityString(
                    R.plurals.msg_found_x_matches, numResults, numResults);

            ColoredSnackbar.make(
                    mCoordinatorLayout,
                    ContextCompat.getColor(this, R.color.GLACIER_BLUE),
                    numResultsStr,
                    Snackbar.LENGTH_LONG
            ).show();

            mShowNumberOfResults = false;
        }

        // The first non-empty page creates the adapter with the current row layout; later pages
        // are appended to it.
        if (mAdapter == null) {
            mAdapter = new ResultsImageAdapter(this, mService, curResults.getImageInfos(), mResultLayoutId);
            mResults.setAdapter(mAdapter);
        } else {
            mAdapter.addItems(curResults.getImageInfos());
        }

        mIsRefreshing = false;
    }

    /**
     * Shows the progress bar while a page is loading.
     */
    private void showLoadingDialog() {
        findViewById(R.id.results_progress_bar).setVisibility(View.VISIBLE);
    }

    /**
     * Hides the progress bar once the page has been received.
     */
    private void closeLoadingDialog() {
        findViewById(R.id.results_progress_bar).setVisibility(View.GONE);
    }

    /**
     * Performs one page fetch. Showing the progress bar and updating results happen on the main
     * thread, while URL building and parsing run on a background thread. AsyncTask skips
     * onPostExecute for a cancelled task, so a page cancelled by a sort change never reaches
     * updateResults.
     */
    private class ResultsUpdateTask extends AsyncTask<QueryParam, Void, ImageSearchResults> {
        @Override
        protected void onPreExecute() {
            showLoadingDialog();
        }

        @Override
        protected ImageSearchResults doInBackground(QueryParam... queryParams) {
            String baseUrl = getString(R.string.gpc_url_base);
            // Combines the base URL, the "search" path and every parameter in order into the
            // request URL that the parser loads.
            String query = SearchQueryBuilder.buildQueryUrl(baseUrl, "search", queryParams);
            ResultsParser parser = new ResultsParser(query);
            return parser.parse();
        }

        @Override
        protected void onPostExecute(ImageSearchResults result) {
            // The progress bar is hidden before updateResults, because an empty page returns early
            // from that method.
            closeLoadingDialog();
            updateResults(result);
        }
    }
}
