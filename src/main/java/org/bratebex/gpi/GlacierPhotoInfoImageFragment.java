package org.bratebex.gpi;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.bratebex.gpi.model.ImageInfo;
import org.bratebex.gpi.service.ImageService;
import org.bratebex.gpi.util.LoadImage;
import org.bratebex.gpi.util.listeners.LoadImageListener;

/**
 * Helper fragment to display the glacier photo image.
 *
 */

public class GlacierPhotoInfoImageFragment extends Fragment {

    private ImageInfo info;
    private ImageService mService;
    private ImageView imageView;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Requires a Serializable "info" argument. Without arguments, this throws.
        info = (ImageInfo)getArguments().getSerializable("info");
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState){
        View view = layoutInflater.inflate(R.layout.glacier_photo_info_image, null);
        imageView = (ImageView)view.findViewById(R.id.glacier_photo_image); // Keep the imageView here so we can show the image when it loads.
        return view;
    }

    @Override
    public void onStart(){
        super.onStart();
        // On returning to the fragment after onStop, the view already has a drawable, so nothing
        // is reloaded.
        if(imageView.getDrawable() == null){
            //Don't load the image if it already has a drawable assigned to it.
            if(info.getImage() == null){
                // load the image
                Intent intent = new Intent(getActivity(), ImageService.class);
                // Binding auto-creates the service if needed. The image load starts only once
                // onServiceConnected delivers the service.
                getActivity().getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

            }else{
                // The image is a cached resource, just load from memory.
                imageView.setImageDrawable(info.getImage());
            }
        }
    }

    @Override
    public void onStop(){
        super.onStop();
        try{
            // Unbinds through the application context that onStart bound with. This throws when
            // nothing was bound, for example when the image came from memory. The exception is
            // only logged.
            getActivity().getApplicationContext().unbindService(mConnection);
        }catch(Exception ex){
            Log.d("GPI_IF.onStop", ex.getMessage());
        }
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to ImageService, cast the IBinder and get the ImageService instance
            ImageService.LocalBinder binder = (ImageService.LocalBinder) service;
            // The cast to LocalBinder holds only while ImageService runs in this process.
            mService = binder.getService();
            loadImage();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
    };

    /**
     * Called only after the service is connected, so mService is set here.
     */
    private void loadImage(){
        Log.d("GPI_IF.loadImage", "About to load image, trying to find: " + info.getUrl());
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean saveToGallery =  sharedPref.getBoolean("save_to_gallery", false);

        // When gallery saving is off, the saved message is empty. The activity's loadImageMessage
        // skips empty messages, so no snackbar is shown.
        String msgSaved = (saveToGallery) ? getResources().getString(R.string.msg_saved_to_gallery) : "";
        String msgError = getResources().getString(R.string.msg_image_load_error);

        // The hosting activity must implement LoadImageListener, or this cast throws.
        LoadImage loadImage = new LoadImage(mService, imageView, (LoadImageListener)getActivity(), msgSaved, msgError);
        loadImage.execute(info);
    }
}
