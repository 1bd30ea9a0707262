package com.landaria.ws.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.landaria.utils.UDebug;
import com.landaria.utils.UString;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.nio.channels.FileChannel;

/**
 * A utility for a various file manipulation methods.<br>
 */
public class UFile {
    /**
     * Simple broadcast event.
     */
    public static final String DISK_SPACE_STATUS = "DISK_SPACE_STATUS";
    /**
     * The application's working directory.
     */
    public static File WORKING_DIR = null;
    /**
     * Use this flag{@link #DISK_SPACE_STATUS} as an extra value in an intent.
     * If an intent triggers an activity that uses file manipulation(writes, reads, etc), then you can use the flag as an indication to stop
     * the activity's file manipulation.
     */
    public static final int NO_DISK_SPACE_AVAILABLE = 1;
    private static final String TAG = UString.makeTag(UFile.class);

    /**
     * A listener for handling getting data from a file reading process. Whether successful or not.
     *
     * @param <T> the type of data being retrieved from reading a file
     */
    public interface IOnFileReadListener<T> {
        void onReadDataSuccess(T data);

        void onReadDataError();
    }

    /**
     * Returns the working directory, initializing it first if it is not set or no longer exists.
     *
     * @param context the current context executing the method.
     * @return the working directory, or null if none could be resolved.
     */
    public static File getStorage(Context context) {
        // Re-resolves when the directory was deleted meanwhile, so callers never get a vanished
        // path, though the result can still be null.
        if (WORKING_DIR == null || !(WORKING_DIR.exists())) {
            UFile.initDiskCacheDir(context);
        }
        return WORKING_DIR;
    }

    /**
     * <p>
     * Initializes the application's cache dir as well as our own working directory.
     * </p>
     */
    public static void initDiskCacheDir(Context context) {

        if (context == null)
            return;

        // Index 0 is the primary external storage; other entries can be null when a volume is
        // unavailable.
        File[] dirs = ContextCompat.getExternalFilesDirs(context, null);

        // With no external dirs, resolveStorage tries the legacy external path and then internal
        // storage.
        if (dirs == null || dirs.length <= 0) {

            resolveStorage(context);

        } else {
            // Create external storage dir
            if (dirs[0] != null)
                dirs[0].mkdirs();

            // mkdirs may fail silently, so existence is checked before using the directory.
            if (dirs[0] != null && dirs[0].exists()) {
                // Create our own working directory
                WORKING_DIR = new File(dirs[0].getPath() + File.separator);
                WORKING_DIR.mkdirs();


                // Falls back when the directory could not be created.
                if (!WORKING_DIR.exists())
                    resolveStorage(context);

            } else {
                // Create internal storage dir
                resolveStorage(context);
            }
        }

        // Create .nomedia empty file
        if (WORKING_DIR == null || !WORKING_DIR.exists())
            return;
        // An empty .nomedia file keeps the media scanner from indexing files in this directory.
        File noMedia = new File(WORKING_DIR, ".nomedia");
        if (!noMedia.exists()) {
            try {
                noMedia.createNewFile();
            } catch (IOException ex) {
                Log.e(TAG, ex.getMessage());
                ex.printStackTrace();
            }
        }
    }

    /**
     * Checks by using {@link Environment#MEDIA_MOUNTED} and ensure if the external storage that also depends on the ability to set the external state
     * within the OS is available at the moment.
     *
     * @return If the external storage is available by comparing with the {@link Environment#MEDIA_MOUNTED},
     * <br>true will be returned, otherwise false.
     */
    private static boolean isExternalStorageWritable() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Assigns a File to WORKING_DIR based upon where the data should be stored (external/internal)
     *
     * @param context the current context
     */
    private static final void resolveStorage(Context context) {

        try {
            // Check user's external SD card
            File dir = context.getExternalFilesDir(null);
            // Internal storage is used whenever external storage is not mounted read-write, even
            // if an app dir was returned.
            if (!isExternalStorageWritable()) {
                resolveInternalStorage(context);
                return;
            } else if (dir == null || !dir.exists()) {

                // Falls back to the root of shared external storage.
                dir = Environment.getExternalStorageDirectory();

            }

            if (dir != null) {
                // A "temp" subfolder keeps app files apart from whatever else sits in the chosen
                // root.
                WORKING_DIR = new File(dir.getPath() + File.separator + "temp" + File.separator);
                WORKING_DIR.mkdirs();

                if (!WORKING_DIR.exists())
                    resolveInternalStorage(context);

            } else {
                resolveInternalStorage(context);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            resolveInternalStorage(context);
        }

    }

    /**
     * Assigns a File to WORKING_DIR based upon internal storage data location
     *
     * @param context the current context
     */
    private static final void resolveInternalStorage(Context context) {

        try {

            // The app's private internal dir; if it is missing, WORKING_DIR keeps its last value,
            // possibly null.
            File dir = context.getFilesDir();

            if (dir != null && dir.exists()) {

                // Create our own internal storage dir
                WORKING_DIR = new File(dir.getPath() + File.separator + "temp" + File.separator);
                WORKING_DIR.mkdirs();

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Copies a file to a destination, given their source and destination filepaths.
     *
     * @param filePathFrom        the origin file path.
     * @param filePathTo          the destination path for the copied file.
     * @param fileWorkerListener  the listener after the operation.
     */
    public static void copyFile(final String filePathFrom, final String filePathTo, final FileWorkerListener fileWorkerListener) {

        // Copies on a new thread; onDone is called from that thread, not from the main thread.
        Thread fileCopyingThread = new Thread(new Runnable() {

            @Override
            public void run() {
                File src = new File(filePathFrom);
                // Both streams are closed whether the copy succeeds or throws.
                try (FileInputStream fis = new FileInputStream(src);
                     FileOutputStream fos = new FileOutputStream(new File(filePathTo))) {
                    FileChannel srcChannel = fis.getChannel(), dest = fos.getChannel();
                    // transferTo may move fewer bytes than asked in one call, so it is called
                    // until the whole file is copied.
                    for (long position = 0; position < srcChannel.size(); ) {
                        position += srcChannel.transferTo(position, srcChannel.size() - position, dest);
                    }

                    // A null listener makes this throw, and the catch then throws again on the
                    // same listener.
                    fileWorkerListener.onDone(true);
                } catch (Exception e) {
                    e.printStackTrace();
                    fileWorkerListener.onDone(false);
                }
            }
        });

        fileCopyingThread.start();
    }

    /**
     * Calculate the maximum allocated space which may be used by our application for storing data.
     *
     * @param dir the root directory for the storage
     * @return the maximum allocated space(in megabytes) which may be used by our application for storing data.
     */
    public static long calculateAvailableCacheSize(final File dir) {
        // Free bytes are scaled to the fraction before dividing into megabytes.
        long availableBytes = 0;
        try {
            StatFs stat = new StatFs(dir.getAbsolutePath());
            availableBytes = stat.getAvailableBytes();
        } catch (IllegalArgumentException ex) {
            Log.e(TAG, ex.getMessage());
            return 0;
        }
        // E.g. 1,000 MB free times 0.9 gives 900 MB; the float product loses precision on very
        // large values.
        return (long) ((availableBytes * MAX_AVAILABLE_SPACE_USE_FRACTION) / (1024 * 1024));
    }

    /**
     * Fraction of the available space the application may use.
     */
    private static final float MAX_AVAILABLE_SPACE_USE_FRACTION = 0.9f;

    /**
     * Separates the last extension in a path string. The function doesn't actually last-separate file extensions, only extensions within the path string.
     *
     * @param path the file path string
     * @return Either a true file type extension within a filepath or an empty String
     */
    public static String getExtensionFromPath(final String path) {
        if (!UString.stringExists(path))
            return "";

        // "a.b/c" yields "b/c": the text after the last dot, even when that dot belongs to a
        // folder name; a path with no dot returns itself.
        String[] split = path.split("\\.");

        // Only a path made only of dots splits into an empty array.
        if (split.length == 0)
            return "";

        return split[split.length - 1];
    }

    /**
     * Ensures if a file exists.
     *
     * @param f the filepath represented as a {@link File}.
     * @return <b>true</b> if the file already exists, else <b>false</b>.
     */
    public static boolean fileExists(final File f) {
        if (f == null)
            return false;
        return f.exists();

    }

    /**
     * Ensures if a file exists.
     *
     * @param filepath the filepath represented as a {@link String}.
     * @return <b>true</b> if the file already exists, else <b>false</b>.
     */
    public static boolean fileExists(final String filepath) {
        // A plain path such as "/data/file.json"; a URI goes to fileExists(URI).
        if (filepath == null || filepath.isEmpty())
            return false;
        return new File(filepath).exists();
    }

    /**
     * Ensures if a file exists.
     *
     * @param filepath the filepath represented as a {@link URI}.
     * @return <b>true</b> if the file already exists, else <b>false</b>.
     */
    public static boolean fileExists(final URI filepath) {
        if (filepath == null)
            return false;
        return new File(filepath).exists();

    }

    /**
     * Deletes a file from the storage.
     *
     * @param f the file to delete
     * @return <b>true</b> if the file doesn't exist or was deleted, <b>false</b> if <i>f</i> is null or the deletion failed.
     */
    public static boolean deleteFile(final File f) {
        if (f == null)
            return false;
        if (f.exists()) {
            // false means the delete failed, e.g. on a directory that is not empty.
            return f.delete();
        } else {
            // Not exist
            return true;
        }

    }

    /**
     * Writes text to a specific file, with the exception of images that will be manipulated using the {@link #writeToFile(FileOutputStream, Bitmap)}
     * method.
     *
     * @param fos    the file's output stream
     * @param string the file physical data
     * @throws IOException if the data cannot be written
     */
    public static void writeToFile(OutputStream fos, String
            string) throws IOException {
        // Uses the platform default charset; closing the writer also closes fos.
        OutputStreamWriter osw = new OutputStreamWriter(fos);
        osw.write(string);
        osw.close();

    }

    /**
     * Writes a {@link Bitmap} image to a specific file.
     *
     * @param fosImage an image's output stream
     * @param bmp      the file physical data in the form of a {@link Bitmap}
     * @throws IOException if the stream cannot be closed
     */
    public static boolean writeToFile(FileOutputStream fosImage, Bitmap
            bmp) throws IOException {
        try {

            // Always saves as PNG at quality 100, whatever the extension; PNG ignores the quality.
            if (!bmp.compress(Bitmap.CompressFormat.PNG, 100, fosImage)) {
                // Error in saving image, return false
                if (fosImage != null)
                    fosImage.close();
                return false;
            } else {
                // Image saved successfully, return true
                return true;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            UDebug.printExceptionStackTrace(ex);
            if (fosImage != null)
                fosImage.close();
            return false;

        }

    }

    /**
     * Get a unique filepath for a JPG image.
     *
     * @return a unique filepath for a JPG image.
     */
    public static String getUniqueImageFilename() {
        // Unique only to the millisecond; two calls in the same millisecond give the same name.
        // The name ends in .jpg, but writeToFile saves PNG.
        return "img_" + System.currentTimeMillis() + ".jpg";
    }

    /**
     * Reads data from a file that exists.
     *
     * @param f the filepath whose data needs to be read.
     * @return the data from the file.
     * @throws FileNotFoundException if the file cannot be found
     * @throws IOException           if the data cannot be read properly.
     */
    public static String readFromFile(File f) throws FileNotFoundException, IOException {

        FileInputStream inputStream = new FileInputStream(f);

        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

        char[] receiveChars = new char[8192];
        int count;
        StringBuilder stringBuilder = new StringBuilder();

        // Read as characters, so the line breaks stay as they are in the file.
        while ((count = bufferedReader.read(receiveChars)) != -1) {
            stringBuilder.append(receiveChars, 0, count);
        }

        // Only the outer stream is closed; an exception while reading leaves it open.
        inputStream.close();
        return stringBuilder.toString();
    }

    /**
     * An event broadcaster when writing a file operation takes place.
     */
    public interface FileWorkerListener {
        /**
         * Triggered after the events inside a file-writing worker.
         *
         * @param success the status of the operation. True, for success, false(based on the caller's function), for failure
         */
        void onDone(boolean success);
    }

    /**
     * Reads data from a file in the app's assets folder.
     *
     * @param ctx    the current context
     * @param file   the filepath of the file via name only of the file.
     * @param listener the listener for getting status for the operation and getting the data.
     */
    public static final void readFileFromAssets(final Context ctx, final String file, final IOnFileReadListener<String> listener) {

        new AsyncTask<Void, Void, String>() {

            @Override
            public String doInBackground(final Void... params) {
                BufferedReader reader = null;
                StringBuilder buf = new StringBuilder();
                try {
                    reader = new BufferedReader(new InputStreamReader(ctx.getAssets().open(file), "UTF-8"));

                    // do reading, always remember to close the BufferedReader

                    String str, separator = "";
                    while ((str = reader.readLine()) != null) {
                        buf.append(separator).append(str);
                        separator = "\n";
                    }

                    // Not reached when readLine throws; the reader then stays open.
                    reader.close();

                } catch (IOException ex) {
                    Log.e(TAG, ex.getMessage());

                    // null marks failure; a readable empty asset returns "" and is reported as
                    // success.
                    return null;

                }

                return buf.toString();
            }

            @Override
            protected void onPostExecute(final String s) {
                // Runs on the main thread; the listener must not be null.
                if (s == null)
                    listener.onReadDataError();
                else
                    listener.onReadDataSuccess(s);

            }
        }.execute();

    }

    /**
     * Clears the content inside a folder or deletes the file given.
     *
     * @param fileOrDirectory it may be a file or folder filepath
     */
    public static final void clearOutDirectoryRecursive(final File fileOrDirectory) {

        if (fileOrDirectory != null) {

            if (fileOrDirectory.isDirectory()) {

                // listFiles returns null on an I/O or permission error, which throws here.
                for (File child : fileOrDirectory.listFiles()) {
                    clearOutDirectoryRecursive(child);
                }

            }

            // Runs after the children are gone, since File.delete only removes empty directories.
            fileOrDirectory.delete();

        }

    }

}
