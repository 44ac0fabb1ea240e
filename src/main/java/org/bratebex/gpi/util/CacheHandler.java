package org.bratebex.gpi.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

public class CacheHandler{

	private final Activity activity;
	
	public CacheHandler(Activity activity) {
		this.activity = activity;
	}
	

	/**
	 * Remove cached photos from the app's external cache directory and, if
	 * write permission was granted, from external storage.
	 */
	public void clearPhotoCache() {
		// Only the first external cache directory is cleared, and only its glacier_photos
		// subfolder.
		removePhotosFromDir(new File(ContextCompat.getExternalCacheDirs(activity.getApplicationContext())[0]+"/glacier_photos"));
		
		// The shared external storage copy is touched only when write permission has been granted;
		// otherwise it is left as is.
		if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) 
				== PackageManager.PERMISSION_GRANTED) {
			removePhotosFromDir(new File(Environment.getExternalStorageDirectory()+"/glacier_photos"));
		}
		
		Toast.makeText(activity, "Cache cleared.", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Recurse through the passed directory and remove all files, including
	 * the files inside child directories. The directories themselves are kept.
	 * 
	 * @param path The directory path to recurse.
	 */
	private void removePhotosFromDir(File path) {
		// Subdirectories are recursed into but never deleted, so the folder tree stays and only
		// files go. A failed delete is logged and the loop continues. A folder that doesn't exist
		// yet holds nothing to remove.
		if (!path.isDirectory()) {
			return;
		}
		for (String child: path.list()) {
			Log.d("CacheHandler.remove", "DELETE FILE: " + child);
			
			// Create a file for the contents of this directory.
			File file = new File(path, child);
			
			// If the contents of this directory is a directory, recurse into it.
			if (file.isDirectory()) {
				removePhotosFromDir(file);
			}
			// Delete the file
			else if (!file.delete()) {
				Log.d("CacheHandler.remove", 
					"Problem deleting file: " + child);
			}
		}
	}

}
