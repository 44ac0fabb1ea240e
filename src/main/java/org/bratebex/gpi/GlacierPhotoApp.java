package org.bratebex.gpi;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.bratebex.gpi.model.ImageInfo;

/**
 * Holds the photo order for the whole app process, so it outlives any single activity.
 */
public class GlacierPhotoApp extends Application {

    private List<ImageInfo> orderImages;

    @Override
    public void onCreate()
    {
        super.onCreate();
        orderImages = new ArrayList<>();
    }

    /**
     * Add/remove image from the order
     *
     * @param info - The ImageInfo for the image.
     * @return boolean - true if the image was added, false if removed.
     */
    public boolean toggleImageOrder(ImageInfo info){
        if(orderImages.contains(info)){
            orderImages.remove(info);
        }else{
            orderImages.add(info);
        }

        // Reports membership after the change, so true means added. contains and remove match by
        // ImageInfo.equals.
        return orderImages.contains(info);
    }

    public List<ImageInfo> getOrderImages(){
        return orderImages;
    }


    /**
     * Clear the current order
     */
    public void clearOrder(){
        orderImages.clear();
    }
}
