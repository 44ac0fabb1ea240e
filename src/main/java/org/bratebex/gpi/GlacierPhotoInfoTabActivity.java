package org.bratebex.gpi;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.bratebex.gpi.model.ImageInfo;
import org.bratebex.gpi.util.PhotoOrderHandler;
import org.bratebex.gpi.util.adapters.GlacierPhotoTabPagerAdapter;
import org.bratebex.gpi.util.listeners.LoadImageListener;
import org.bratebex.gpi.util.parsers.GlacierInfoParser;
import org.bratebex.gpi.widgets.ColoredSnackbar;

/**
 *  Displays image metadata organized in tabs.
 *
 */
public class GlacierPhotoInfoTabActivity extends AppCompatActivity  implements LoadImageListener,
        View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback{

    /**
     * Intent extra key for the image's digital file id. Callers must supply it.
     */
    public final static String DIGITAL_FILE_ID = "digital_file_id";
    private static final int REQUEST_STORAGE = 1;

    private ImageInfo info;
    private CoordinatorLayout coordinatorLayout;
    private PhotoOrderHandler orderHandler;
    private GlacierPhotoTabPagerAdapter tabPagerAdapter;
    private ImageView addToOrder;

    // Flag set once the storage permission check has finished. Tab creation waits for it.
    private boolean permissionChecked = false;

    // Task to wait for user to approve shared storage access request.
    private final Timer timer = new Timer();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.glacier_photo_info_tabs);

        // Get the digital file id.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Intent extras must be present, or this throws.
        String digitalFileId = extras.getString(DIGITAL_FILE_ID);

        // Metadata loads in the background. Its result can arrive before the permission check has
        // finished, which createTabs handles.
        GetMetadataTask getMetadataTask = new GetMetadataTask();
        getMetadataTask.execute(digitalFileId);

        addToOrder = (ImageView)findViewById(R.id.add_to_order_button);
        addToOrder.setOnClickListener(this);
        addToOrder.setVisibility(View.GONE);
        coordinatorLayout = (CoordinatorLayout)findViewById(R.id.coordinator_layout);

        // The rationale snackbar needs the coordinator layout, so check after it is found.
        checkStoragePermission();

        // This must exist before the options menu is built, because onCreateOptionsMenu uses it.
        orderHandler = new PhotoOrderHandler(this, coordinatorLayout);
    }


    @Override
    public void onResume(){
        super.onResume();
        // Update the Menu to reflect if an order is in progress
        invalidateOptionsMenu();
    }

    @Override
    public void onDestroy(){
        // A destroyed screen gets no permission result, so its wait ends here.
        timer.cancel();
        super.onDestroy();
    }

    /************************************************************************************************
     * Menu methods
     *
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        orderHandler.setMenu(menu);
        List<ImageInfo> photoOrder = ((GlacierPhotoApp)getApplication()).getOrderImages();
        // The cart badge shows the size of the app-wide order list.
        orderHandler.updateMenuCartIcon(photoOrder.size());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.menu_order_photo:
                List<ImageInfo> photoOrder = ((GlacierPhotoApp)getApplication()).getOrderImages();
                // The order screen opens only when at least one photo is in the order.
                if(photoOrder.size() > 0){
                    startActivity(new Intent(this, PlaceOrderActivity.class));
                }else{
                    Toast.makeText(this, R.string.msg_no_photos, Toast.LENGTH_SHORT).show();
                }
                return true;
            case R.id.menu_about:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.about_title)
                        .setView(R.layout.about_dialog);
                builder.create().show();

                return true;
            case R.id.menu_info:
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.getString(R.string.collection_documentation_url)));
                startActivity(intent);
                return true;

            case R.id.menu_myinfo:
                Intent infoIntent = new Intent();
                infoIntent.setClass(this, PreferenceActivity.class);
                // The same PreferenceActivity shows different preference screens, chosen by
                // "prefId".
                infoIntent.putExtra("prefId", R.xml.pref_userinfo);
                startActivity(infoIntent);
                return true;

            case R.id.menu_settings:
                Intent appIntent = new Intent();
                appIntent.setClass(this, PreferenceActivity.class);
                appIntent.putExtra("prefId", R.xml.pref_app);
                startActivity(appIntent);
                return true;

            default:
                return false;
        }
    }


    /*********************************************************************************************
     *
     * Parse the ImageInfo metadata and create the fragment tabs.
     *
     */
    private class GetMetadataTask extends AsyncTask<String, Void, ImageInfo>{

        @Override
        protected ImageInfo doInBackground(String... strings) {
            String fileId = strings[0];
            // Example: base URL ".../info" and file id "A1" give ".../info/A1".
            String requestUrl = getString(R.string.image_info_url) + "/" + fileId;
            return new GlacierInfoParser(requestUrl).parse();
        }

        @Override
        protected void onPostExecute(ImageInfo info){
            createTabs(info);
        }
    }

    /**
     * Wait for user permission to write to shared storage.
     *
     */
    private class  PermissionWaitTask extends TimerTask{
        final ImageInfo info;
        PermissionWaitTask(ImageInfo info){
            super();
            this.info = info;
        }
        @Override
        public void run(){
            // Timer tasks run on the timer's own thread. createTabs touches views, so it is posted
            // to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    createTabs(info);
                    }
                });
        }
    }

    private void updateBrowseImageLocation(File fileLocation){
        // Assumes tab 1 is the metadata fragment, or the cast throws.
        Fragment fragment = tabPagerAdapter.getItem(1);
        if(fragment != null){
            ((GlacierPhotoInfoMetadataFragment)fragment).updateImageLocation(fileLocation);
        }
    }

    /**
     * Create the image tabs and set up the tab adapters. Invoked as a callback from
     * GetMetadataTask.
     *
     */
    private void createTabs(ImageInfo info){
        // Each retry passes through this check again, so tab creation is polled once a second
        // until the permission check has finished, or the screen is destroyed.
        if(!permissionChecked){
            if(!isDestroyed()){
                timer.schedule(new PermissionWaitTask(info), 1000); // Retry once the permission check has finished
            }
        }else{
            this.info = info;

            // Show the check mark if the image is already in the global order list.
            List<ImageInfo> photoOrder = ((GlacierPhotoApp)getApplication()).getOrderImages();
            // contains matches by ImageInfo.equals, so an equal ImageInfo from an earlier visit
            // still shows the check mark.
            if(photoOrder.contains(this.info)){
                addToOrder.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_check));
            }
            // The add button stays hidden until info is set here, so onClick never toggles a null
            // info.
            addToOrder.setVisibility(View.VISIBLE);

            ViewPager viewPager = (ViewPager) findViewById(R.id.pager);

                tabPagerAdapter = new GlacierPhotoTabPagerAdapter(getFragmentManager(), info);

            viewPager.setAdapter(tabPagerAdapter);
            TabLayout tabLayout = (TabLayout) findViewById(R.id.photo_info_tabs);
            tabLayout.setupWithViewPager(viewPager);
        }
    }

    /**
     * Check the external storage write permission when saving to the gallery is enabled.
     *
     */
    private void checkStoragePermission(){

        SharedPreferences sharedPref  = PreferenceManager.getDefaultSharedPreferences(this);
        boolean saveToSharedStorage =  sharedPref.getBoolean("save_to_gallery", false);
        // With gallery saving off, or the permission already granted, there is nothing to wait
        // for. Otherwise permissionChecked is set only in onRequestPermissionsResult.
        if (!saveToSharedStorage ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            permissionChecked = true;
        }else{
            /** If shouldShowRequestPermissionRationale() returns true explain to user the
             * "WRITE_EXTERNAL_STORAGE" permission is needed.
             */
            if ( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                ColoredSnackbar.make(coordinatorLayout,
                        ContextCompat.getColor(this, R.color.AURORA_GREEN),
                        R.string.msg_why_external_storage,
                        Snackbar.LENGTH_LONG).show();

            }

            // Request for external storage permissions. Parent callback is called when user
            // grants or doesn't grant the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
        }
    }

    /*********************************************************************************************
     *
     * Button listeners
     */
    @Override
    public void onClick(View v) {
        // True means the photo is now in the order, so the icon becomes a check. False switches it
        // back to add.
        boolean addToCart = orderHandler.togglePhotoInOrder(info);
        ImageView addToOrder = (ImageView)findViewById(R.id.add_to_order_button);
        Drawable d = (addToCart) ? ContextCompat.getDrawable(this, R.drawable.ic_check) : ContextCompat.getDrawable(this, R.drawable.ic_add);
        addToOrder.setImageDrawable(d);
    }


    /*********************************************************************************
     *
     * LoadImageListeners impl
     *
     */
    @Override
    public void loadImageMessage(String msg){
        // Empty messages are ignored, such as the empty saved message used when gallery saving is
        // off.
        if(msg != null && !msg.isEmpty()) {
            ColoredSnackbar.make(coordinatorLayout,
                    ContextCompat.getColor(this, R.color.GLACIER_BLUE),
                    msg,
                    Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Callback to update image location.
     *
     * @param fileLocation The new file location
     */
    @Override
    public void updateImageLocation(File fileLocation){
        updateBrowseImageLocation(fileLocation);
    }

    /*****************************************************************************************
     *
     * Requested permissions results.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STORAGE: {
                // Grant and denial both end the wait, so tabs are created either way. Only the
                // image saving depends on the grant.
                permissionChecked = true;
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

}
