/*
 * Downloads a URL to a file path on a background thread and reports start, fractional progress,
 * and success or error to an optional listener. downloadFile validates both strings, then builds
 * an AsyncTask whose hooks forward to IDownloadListener. It runs the task on the shared thread
 * pool rather than the serial default executor, so it does not queue behind other AsyncTasks.
 */
package com.landaria.ws.utils;

import android.os.AsyncTask;

import com.landaria.utils.UString;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * A download utility
 */

public class UDownload {

  private static final String TAG = UString.makeTag(UDownload.class);

  public static final void downloadFile(final String downloadUrl, final String downloadPath, final IDownloadListener listener) {

    // Invalid input reports the error at once on the calling thread, and onDownloadStarted is
    // never called.
    if(!UString.stringsExist(downloadUrl, downloadPath)) {
      if(listener != null)
        listener.onDownloadError();

      return;
    }

    AsyncTask<String, Float, Boolean> async = new AsyncTask<String, Float, Boolean>() {

      // onPreExecute, onProgressUpdate and onPostExecute run on the main thread, so every listener
      // call lands there.
      @Override
      protected void onPreExecute() {
        super.onPreExecute();
        if(listener != null)
          listener.onDownloadStarted();
      }

      @Override
      protected Boolean doInBackground(String... strings) {
        int count;
        try {
          URL url = new URL(strings[0]);
          URLConnection connection = url.openConnection();
          connection.connect();

          // Can be -1 when the server sends no length; no progress is reported then.
          int lengthOfFile = connection.getContentLength();

          // Opens a second connection for the body; the one connected above only supplies the
          // length.
          // Both streams are closed, also when the download fails.
          try (InputStream input = new BufferedInputStream(url.openStream(), 8192);
               OutputStream output = new FileOutputStream(downloadPath)) {

            byte data[] = new byte[1024];

            long total = 0;

            while ((count = input.read(data)) != -1) {
              total += count;
              // Progress is a fraction from 0 to 1, e.g. 4096 of 16384 bytes gives 0.25; the float
              // cast keeps integer division from reporting 0 until the end.
              if (lengthOfFile > 0) publishProgress((float) total / lengthOfFile);
              output.write(data, 0, count);
            }

            output.flush();
          }
        } catch (Exception e) {
          e.printStackTrace();
          return false;
        }

        return true;
      }

      @Override
      protected void onProgressUpdate(final Float... values) {
        if(listener != null)
          listener.onDownloadProgress(values[0]);
      }

      @Override
      protected void onPostExecute(final Boolean isSuccess) {
        if(listener != null) {
          // isSuccess is false after any exception, such as a bad URL or an unwritable path.
          if(isSuccess)
            listener.onDownloadSuccess(downloadPath);
          else
            listener.onDownloadError();
        }
      }
    };

    async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, downloadUrl);

  }

  /**
   * For a started download, callbacks come in order: started, zero or more progress values, then
   * success or error.
   */
  public interface IDownloadListener {

    void onDownloadStarted();

    void onDownloadProgress(float progress);

    void onDownloadSuccess(String downloadedPath);

    void onDownloadError();

  }

}
