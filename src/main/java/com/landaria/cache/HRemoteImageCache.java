/*
 * Downloads a remote image with Picasso and stores the decoded bitmap as a file in an icons
 * directory under app storage, then reports the outcome to a listener. getIconFilePath builds the
 * destination file, and downloadAndCachedIcon starts the load and returns the Picasso Target it
 * created. When the bitmap arrives, the Target hands it to an AsyncTask that writes the file off
 * the main thread; the listener then hears the result through returnToParent. A failed load
 * reports false at once. Returning the Target lets the caller keep a strong reference to it, since
 * Picasso only holds targets weakly.
 */
package com.landaria.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;

import com.landaria.utils.UDebug;
import com.landaria.utils.UString;
import com.landaria.ws.utils.UFile;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Simple utility class to asynchronously download and cache (in local storage) a remote image
 */

public class HRemoteImageCache {

    /* ==================================================================
     * Declared constants
     * =================================================================*/
    private static final String ICON_DIR_NAME = "icons";
    private static final String ICON_EXTENSION = ".icon";

    /* ==================================================================
     * Private variables
     * =================================================================*/
    private static final String TAG = UString.makeTag(HRemoteImageCache.class);

    /* ==================================================================
     * Public interface and constants
     * =================================================================*/
    public interface IRemoteImageCacheListener {
        void onFinished(Target target, File iconFile, String remoteUrl, boolean downloadedWell);
    }

    /**
     * Returns null when there is no context or the icon name is empty; otherwise it gives
     * storage/icons/NAME.icon, so "home" maps to icons/home.icon. It creates the directory on each
     * call, so the folder exists before any write.
     */
    public static File getIconFilePath(Context context, String iconName) {
        if (context == null || !UString.stringExists(iconName)) {
            return null;
        }

        String mainDirPath = UFile.getStorage(context).getPath();
        File iconDirectory = new File(mainDirPath + File.separator + ICON_DIR_NAME);
        iconDirectory.mkdirs();

        return new File(iconDirectory, iconName + ICON_EXTENSION);
    }

    /**
     * @param context - Context
     * @param remoteUrl - Remote endpoint of icon
     * @param localIconFile - File to store to
     * @param listener - Notified when the download and caching finish
     * @return the Picasso target, or null if the url or file is missing
     */
    public static Target downloadAndCachedIcon(final Context context,
                                               final String remoteUrl,
                                               final File localIconFile,
                                               final IRemoteImageCacheListener listener) {
        // The URL and the file are both required. Without them the listener is told synchronously,
        // with a null target and false, and null is returned.
        if (remoteUrl != null && localIconFile != null) {
            Target target = new Target() {
                @Override
                public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                    Log.d(TAG, "Downloaded icon successfuly " + remoteUrl);
                    // Keeps this Target so the background task can hand the same instance to the
                    // listener, which lets callers match a result to the Target they were given.
                    final Target target = this;

                    AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
                        @Override
                        protected Boolean doInBackground(Void... params) {
                            try {
                                // FileOutputStream opened without append truncates an existing
                                // file, so a re-download replaces the old icon.
                                if (!localIconFile.exists()) {
                                    localIconFile.createNewFile();
                                }
                                // A false from UFile.writeToFile becomes a false result for the
                                // listener.
                                if (!UFile.writeToFile(new FileOutputStream(localIconFile), bitmap)) {
                                    return false;
                                }
                                Log.d(TAG, "Cached icon successfully " + remoteUrl);
                                return true;
                            } catch (IOException e) {
                                Log.e(TAG, "Failed to cache the the icon in the local storage (1) :: " + remoteUrl + " :: " + e.getMessage());
                                UDebug.printExceptionStackTrace(e);
                            } catch (Exception e) {
                                e.printStackTrace();
                                UDebug.printExceptionStackTrace(e);
                            }
                            return false;
                        }

                        // AsyncTask runs this on the main thread, so the listener is called there,
                        // with true only when the bitmap was written.
                        @Override
                        protected void onPostExecute(Boolean result) {
                            if (result != null) {
                                returnToParent(target, result, remoteUrl, localIconFile, listener);
                            }
                        }
                    };

                    // The thread pool executor lets several icon writes run in parallel instead of
                    // queuing on AsyncTask's default serial executor.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    Log.d(TAG, "Downloaded icon failed " + remoteUrl);

                    // A failed download never touches the file; the listener just gets false with
                    // this Target.
                    returnToParent(this, false, remoteUrl, localIconFile, listener);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            };

            // Picasso delivers the bitmap to the Target callbacks on the main thread, which is why
            // the file write is moved to a background task.
            Picasso.with(context)
                    .load(remoteUrl)
                    .into(target);

            return target;
        } else {
            if (listener != null) {
                listener.onFinished(null, localIconFile, remoteUrl, false);
            }
            return null;
        }
    }

    /* ==================================================================
     * Private methods
     * =================================================================*/
    private static void returnToParent(Target target,
                                       boolean passed,
                                       String remoteUrl,
                                       File localIconFile,
                                       IRemoteImageCacheListener listener) {
        // The listener is optional; with none, results are simply dropped.
        if (listener != null) {
            listener.onFinished(target, localIconFile, remoteUrl, passed);
        }
    }

}
