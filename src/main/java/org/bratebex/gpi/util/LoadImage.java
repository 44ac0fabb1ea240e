package org.bratebex.gpi.util;

import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import org.bratebex.gpi.model.ImageFileInfo;
import org.bratebex.gpi.model.ImageInfo;
import org.bratebex.gpi.service.ImageService;
import org.bratebex.gpi.util.listeners.LoadImageListener;

/**
 * Thread for loading images
 */
public class LoadImage extends AsyncTask<ImageInfo, Void, ImageInfo> {

	/**
	 * Written in doInBackground and read in onPostExecute; AsyncTask runs these in order, so the
	 * worker's value is seen on the UI thread.
	 */
	private boolean showSuccess = false;
	private final ImageService imageService;
	private final ImageView view;
	private final LoadImageListener listener;
	private final String successMessage, errorMessage;
	
	public LoadImage(ImageService imageService, ImageView view, LoadImageListener listener, String successMessage, String errorMessage) {
		this.imageService = imageService;
		this.view = view;
		this.listener = listener;
		this.successMessage = successMessage; this.errorMessage = errorMessage;
	}
	
	public LoadImage(ImageService imageService, ImageView view) {
		this(imageService, view, null, null, null);
	}
	
	@Override
	protected ImageInfo doInBackground(ImageInfo... infos) {
		ImageInfo info = infos[0];
		// An ImageInfo that already holds an image is returned without a fetch, and showSuccess
		// then stays false.
		if (info.getImage() == null) {
			
			ImageFileInfo image = imageService.getImage(info.getUrl());
			
			info.setImage(image.getImage());
			info.setImageLocation(image.getLocation());
			
			// show message if there is a message and the result is not from the cache
			showSuccess = successMessage != null && !successMessage.isEmpty() && !image.isCached();
		}
		return info;
	}
	
	@Override
	protected void onPostExecute(ImageInfo info) {
		super.onPostExecute(info);
		// The view is set even with no listener, as with the two-argument constructor.
		view.setImageDrawable(info.getImage());
		
		// A BitmapDrawable with a null bitmap counts as a failed load: only errorMessage is sent
		// and the location callback is skipped.
		if (listener != null) {
			// check that the bitmap was loaded
			if (info.getImage() instanceof BitmapDrawable && (((BitmapDrawable)info.getImage()).getBitmap() == null)) {
				// generate an error message in the listener
				listener.loadImageMessage(errorMessage);
			} else {
				// tell the listener the message
				if (showSuccess) {
					listener.loadImageMessage(successMessage);
				}
				
				// callback to listener
				listener.updateImageLocation(info.getImageLocation());
			}
		}
	}
	
}
