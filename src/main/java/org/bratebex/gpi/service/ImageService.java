/*
 * Bound service that fetches images for clients in the same process, which reach it through
 * LocalBinder.getService. getImage picks a path by the location's prefix: ftp locations are
 * downloaded anonymously over FTP, locations starting with thumbnails are fetched over HTTP from a
 * base URL string resource, and anything else is decoded straight from a URL stream without
 * touching disk. The first two paths save into the directory chosen by getStorageDir and return a
 * FileCacheWrapper, whose cached flag tells getImage whether the file was already there. A
 * same-named file found on disk is reused without any network access.
 */
package org.bratebex.gpi.service;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.bratebex.gpi.R;
import org.bratebex.gpi.model.ImageFileInfo;

public class ImageService extends Service {
    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Clients in the same process cast the IBinder from onBind to this class to reach the service
     * directly.
     */
    public class LocalBinder extends Binder {
        public ImageService getService() {
            // Return this instance of ImageService so clients can call public methods
            return ImageService.this;
        }
    }

    // returning null indicates there was an unrecoverable error downloading the image
    public ImageFileInfo getImage(String imageLocation) {
        ImageFileInfo info = new ImageFileInfo();

        FileCacheWrapper wrapper;
        Log.d("ImageService.getImage", "About to load image at : " + imageLocation);
        try {
            if (imageLocation.startsWith("ftp")) {
                wrapper = getFtpImage(imageLocation);
                // If a helper returns null, the ImageFileInfo is still returned, with no image or
                // location; null comes back only when an exception is thrown here.
                if (wrapper != null) {
                    info.setImage(new BitmapDrawable(getResources(), wrapper.file.getAbsolutePath()));
                    info.setLocation(wrapper.file);
                    info.setCached(wrapper.cached);
                }
            } else if (imageLocation.startsWith("thumbnails")) {
                wrapper = getThumbnailImage(imageLocation);
                if (wrapper != null) {
                    info.setImage(new BitmapDrawable(getResources(), wrapper.file.getAbsolutePath()));
                    info.setLocation(wrapper.file);
                    info.setCached(wrapper.cached);
                }
            } else { // normal stream...
                // No file is kept for plain URLs, so location stays null and cached stays false.
                URL urlRef = new URL(imageLocation);
                URLConnection urlConnection = urlRef.openConnection();
                InputStream input = urlConnection.getInputStream();
                info.setImage(new BitmapDrawable(getResources(), input));
                input.close();
                info.setLocation(null);
            }

            return info;
        } catch (Exception e) {
            Log.d("ImageService.getImage", "Error loading image: " + e.getMessage());
        }

        return null;
    }

    private File getStorageDir() {
        File storageDir;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Index 0 is the app cache directory on the primary external storage volume.
        File cacheDir = ContextCompat.getExternalCacheDirs(getApplicationContext())[0];
        storageDir = new File(cacheDir + "/glacier_photos");

        Log.d("IS.getStorageDir", "save_to_gallery: " + prefs.getBoolean("save_to_gallery", false));
        if (prefs.getBoolean("save_to_gallery", false)) {
            // Without the storage permission, fall back to the cache and turn the preference off
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                storageDir = new File(Environment.getExternalStorageDirectory() + "/glacier_photos");
            } else {
                prefs.edit().putBoolean("save_to_gallery", false).apply();
            }
        }
        // Returns null when the directory is missing and cannot be created; an existing directory
        // is returned untouched.
        if (!storageDir.exists() && (!storageDir.mkdirs())) {
            Log.e("IS.getStorageDir", "Could not create directory " + storageDir.getAbsolutePath());
            return null;
        }

        return storageDir;
    }

    private FileCacheWrapper getThumbnailImage(String url) {
        // The cache file is named by the last path segment only, so thumbnails/a/b.jpg is stored
        // as b.jpg, while the full relative path is appended to the base for the request.
        String filename = url.substring(url.lastIndexOf("/") + 1);
        String base = getString(R.string.gpc_url_base);
        File storageDir = getStorageDir();
        Log.d("IS.getThumbnailImage", "writing image to: " + storageDir.toString());

        File file = new File(storageDir, filename);
        if (file.exists()) {
            Log.v("IS.getThumbnailImage", "Found cached file, returning...");
            return new FileCacheWrapper(file, true);
        }
        try {
            URL imageUrl = new URL(base + "/" + url);
            InputStream in = new BufferedInputStream(imageUrl.openStream());

            // The whole body is buffered in memory first, so the file is written only after the
            // download has finished.
            ByteArrayOutputStream imageOutput = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            try {
                while (-1 != (n = in.read(buf))) {
                    imageOutput.write(buf, 0, n);
                }
            } finally {
                in.close();
            }
            imageOutput.close();

            byte[] response = imageOutput.toByteArray();
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(response);
            } finally {
                fos.close();
            }

        } catch (Exception e) {
            Log.e("IS.getThumbnailImage", "error downloading thumbnail image", e);
            return null;
        }

        // This check only logs; the wrapper is returned with cached false either way.
        if (!file.exists()) {
            Log.d("IS.getThumbnailImage", "File does not exist...");
        }

        return new FileCacheWrapper(file, false);
    }

    private FileCacheWrapper getFtpImage(String imageUrl) {
        String server;
        String remoteFile;
        String remotePath;
        File storageDir;

        // skip past the "ftp://" prefix to find the host
        int firstSlash = imageUrl.indexOf("/", 6);
        server = imageUrl.substring(6, firstSlash);

        int lastSlash = imageUrl.lastIndexOf("/");
        remotePath = imageUrl.substring(firstSlash + 1, lastSlash);
        remoteFile = imageUrl.substring(lastSlash + 1);

        storageDir = getStorageDir();
        Log.d("IS.getFtpImage", "writing image to: " + storageDir.toString());

        // transferFile writes into storageDir under remoteFile, the same path as this file, so the
        // later existence check sees its result.
        File file = new File(storageDir, remoteFile);
        if (file.exists()) {
            Log.v("IS.getFtpImage", "Found cached file, returning...");
            return new FileCacheWrapper(file, true);
        }

        try {
            // The outer catch handles failures from connect itself, and the inner one handles
            // everything after a connection exists, so disconnect runs whenever connect succeeded.
            FTPClient ftpClient = new FTPClient();

            ftpClient.connect(server);
            try {
                int reply = ftpClient.getReplyCode();

                if (!FTPReply.isPositiveCompletion(reply)) {
                    throw new Exception("Connect failed: " + ftpClient.getReplyString());
                }

                if (!ftpClient.login("anonymous", "android_app")) {
                    throw new Exception("Login failed: " + ftpClient.getReplyString());
                }

                // Passive mode makes the client open the data connection, and binary type keeps
                // image bytes unaltered; a refused binary mode is only logged.
                ftpClient.enterLocalPassiveMode();
                if (!ftpClient.setFileType(FTP.BINARY_FILE_TYPE)) {
                    Log.d("IS.getFtpImage", "Could not set file transfer mode to binary...");
                }

                transferFile(ftpClient, remotePath, remoteFile, storageDir);

            } catch (Exception e) {
                Log.e("IS.getFtpImage", "error downloading ftp image", e);
                // A transfer that failed part way leaves no partial file to be taken as cached.
                file.delete();
                return null;
            } finally {
                ftpClient.disconnect();
            }

        } catch (Exception e) {
            Log.e("IS.getFtpImage", "error downloading ftp image", e);
            return null;
        }

        if (!file.exists()) {
            Log.d("IS.getFtpImage", "File does not exist...");
        }

        return new FileCacheWrapper(file, false);
    }

    /**
     * Changes to the remote directory, looks up the size, opens the data stream, copies it to
     * disk, then calls completePendingCommand to read the server's final reply. A size of 0, which
     * also covers a missing or ambiguous listing, skips the download entirely without error.
     */
    private void transferFile(FTPClient ftpClient, String remotePath, String remoteFile, File storageDir) throws Exception {
        if (!ftpClient.changeWorkingDirectory(remotePath)) {
            throw new Exception("Could not navigate to " + remotePath + " on ftp server");
        }
        long fileSize = getFileSize(ftpClient, remoteFile);

        if (fileSize != 0) {
            Log.v("IS.transferFile", "About to download file...");

            InputStream inputStream = retrieveFileStream(ftpClient, remoteFile);
            try {
                downloadFile(inputStream, remoteFile, fileSize, storageDir);
            } finally {
                inputStream.close();
            }

            // commons-net requires this after reading a retrieveFileStream stream; it confirms the
            // transfer finished and frees the control connection for further commands.
            if (!ftpClient.completePendingCommand()) {
                throw new Exception("Pending command failed: " + ftpClient.getReplyString());
            }
        }

        Log.d("IS.transferFile", "Done with transfer");
    }

    private InputStream retrieveFileStream(FTPClient ftpClient, String remoteFile) throws Exception {
        InputStream inputStream = ftpClient.retrieveFileStream(remoteFile);
        int reply = ftpClient.getReplyCode();
        // Accepts a 1xx reply (transfer starting) or a 2xx reply; anything else, or a null stream,
        // aborts with the server's reply text.
        if (inputStream == null || (!FTPReply.isPositivePreliminary(reply) && !FTPReply.isPositiveCompletion(reply))) {
            throw new Exception(ftpClient.getReplyString());
        }
        return inputStream;
    }

    private void downloadFile(InputStream inputStream, String remoteFile, long fileSize, File directory) throws Exception {
        File file = new File(directory + "/" + remoteFile);
        OutputStream outputStream = new FileOutputStream(file.getAbsolutePath());
        byte[] buffer = new byte[1024];
        int count;
        try {
            // read returns -1 at end of stream, ending the loop; the output stream is closed even
            // if a read or write fails.
            while ((count = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, count);
            }
        } finally {
            outputStream.close();
        }
    }

    private long getFileSize(FTPClient ftpClient, String remoteFile) throws IOException {
        FTPFile[] files = ftpClient.listFiles(remoteFile);

        // Only a listing of exactly one regular file yields a size; zero entries, several entries
        // or a directory all give 0.
        if (files.length == 1 && files[0].isFile()) {
            return files[0].getSize();
        }

        return 0;
    }

    /**
     * cached is true only when the file was found on disk before any download was attempted.
     */
    private class FileCacheWrapper {
        final File file;
        final boolean cached;

        FileCacheWrapper(File file, boolean cached) {
            this.file = file;
            this.cached = cached;
        }
    }
}
