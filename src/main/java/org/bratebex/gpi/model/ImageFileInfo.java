/*
 * Carries one loaded image back from ImageService.getImage: the decoded Drawable, the local File
 * it was read from (null for directly streamed images), and whether that file was already on disk.
 */
package org.bratebex.gpi.model;

import android.graphics.drawable.Drawable;

import java.io.File;

public class ImageFileInfo {

    private Drawable image;
    private File location;
    private boolean cached = false;

    public ImageFileInfo() {
    }

    public Drawable getImage() {
        return image;
    }

    public void setImage(Drawable image) {
        this.image = image;
    }

    public File getLocation() {
        return location;
    }

    public void setLocation(File location) {
        this.location = location;
    }

    public boolean isCached() {
        return cached;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }
}
