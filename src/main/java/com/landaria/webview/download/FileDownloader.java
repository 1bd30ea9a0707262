/*
 * Handles WebView download requests. Each download start records its URL and runs a background
 * task. For a blob URL the task hands the URL back to the WebView as script; for any other URL it
 * fetches the file over HTTP into the app's internal "downloads" folder. The task shows a toast
 * before starting and streams the body to a temp file while publishing progress. On success it
 * opens the file through FileProvider with whatever app handles its MIME type. A WebView must be
 * attached with addWebView before blob downloads, because the task posts to it.
 */
package com.landaria.webview.download;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.landaria.R;
import com.landaria.webview.bridges.BlobDownloadInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FileDownloader implements DownloadListener {

    /**
     * Must match the authority of the FileProvider declared for the app, or getUriForFile in
     * openFile throws and the file is not opened.
     */
    public static final String AUTHORITY = "com.example.storeapp.fileprovider";

    private static final String TAG = DownloadListener.class.getName();

    /**
     * Used off the main thread for the files directory and on it for toasts and starting the
     * viewer activity.
     */
    private Context context;
    private WebView webView;
    /**
     * Set at the start of every download, even one that later fails.
     */
    private String lastDownloadedUrl;

    public FileDownloader(Context context) {
        this.context = context;
    }

    private FileDownloader() {
    }

    /**
     * Only the first WebView is kept; later calls are ignored. Returns this so the call can be
     * chained after the constructor.
     */
    public FileDownloader addWebView(WebView webView) {

        if(this.webView == null)
            this.webView = webView;

        return this;
    }

    /**
     * Called by the WebView on the main thread; the work moves to an AsyncTask so the network read
     * does not block the UI.
     */
    @Override
    public void onDownloadStart(final String url, final String userAgent, String contentDisposition, final String mimetype,
                                final long contentLength) {
        lastDownloadedUrl = url;

        DownloadFileParams params = new DownloadFileParams(url, userAgent, contentDisposition, mimetype, contentLength, webView);
        new DownloadFileTask().execute(params);
    }

    public String getLastDownloadedUrl() {
        return lastDownloadedUrl;
    }

    private class DownloadFileTask extends AsyncTask<DownloadFileParams, Integer, DownloadFileResult> {

        @Override
        protected void onPreExecute() {
            Toast.makeText(context, "Downloading file...",
                    Toast.LENGTH_SHORT).show();
        }

        /**
         * Returns null for blob URLs, malformed URLs, HTTP status 400 or above and any exception,
         * and onPostExecute then does nothing.
         */
        @Override
        protected DownloadFileResult doInBackground(DownloadFileParams... params) {

            DownloadFileParams param = params[0];

            // Blob URLs cannot be fetched over HTTP, so the WebView is told to load the script
            // BlobDownloadInterface builds, on its own thread. The task ends here without a file.
            if(param.url.startsWith("blob")) {
                param.webView.post(() -> {
                    param.webView.loadUrl(BlobDownloadInterface.getBase64StringFromBlobUrl(param.url));
                });
                return null;
            }
            URL fileUrl = null;
            try {
                fileUrl = new URL(param.url);
            } catch (MalformedURLException e) {
                Log.e(TAG, e.getMessage(), e);
                return null;
            }
            // A progress of 0 is published only when the size is known; no onProgressUpdate is
            // defined, so published values are not shown.
            int progressPercentage;
            if (param.contentLength > 0) {
                progressPercentage = 0;
                publishProgress(progressPercentage);
            }

            HttpURLConnection urlConnection = null;
            InputStream in = null;
            try {
                urlConnection = (HttpURLConnection) fileUrl.openConnection();
                urlConnection.setInstanceFollowRedirects(true);
                urlConnection.setRequestProperty("User-Agent", param.userAgent);
                urlConnection.connect();

                //error http responses return null
                if (urlConnection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST)
                {

                    // Files go under the app's private files directory, which FileProvider must
                    // expose for openFile to build a content URI.
                    File output = null;
                    File outputDirectory = new File(context.getFilesDir(), "downloads");
                    outputDirectory.mkdirs();

                    String fileName;

                    // Takes the raw text after the first "filename=", so `attachment;
                    // filename="a.pdf"` yields `"a.pdf"` with its quotes.
                    if(param.contentDisposition != null && param.contentDisposition.contains("filename="))
                        fileName = param.contentDisposition.split("filename=")[1];
                    else
                        fileName = URLUtil.guessFileName(fileUrl.toString(), urlConnection.getHeaderField("Content-Disposition"), param.mimetype);

                    String name;
                    String ext;
                    // Splits at the last dot: "report.v2.pdf" gives name "report.v2" and ext
                    // "pdf"; ".pdf" gives name "download" and ext "pdf"; "readme" keeps no
                    // extension.
                    int i = fileName.lastIndexOf('.');
                    if (i == -1) {
                        name = fileName;
                        ext = "";
                    } else if (i == 0) {
                        name = "download";
                        ext = fileName.substring(1);
                    } else {
                        name = fileName.substring(0, i);
                        ext = fileName.substring(i + 1);
                    }

                    // createTempFile adds a unique number after the name, so repeated downloads of
                    // one file do not overwrite each other. It throws for a name shorter than
                    // three characters, which ends the task through the catch below.
                    output = File.createTempFile(name, ext.isEmpty() ? ext : "." + ext, outputDirectory);
                    output.createNewFile();

                    FileOutputStream fos = new FileOutputStream(output);

                    byte[] buffer = new byte[16384];
                    int read;
                    long total = 0;

                    in = urlConnection.getInputStream();
                    // Stops when read returns 0 or less; -1 marks the end of the stream.
                    while ((read = in.read(buffer)) > 0) {
                        fos.write(buffer, 0, read);
                        total += read;

                        if (param.contentLength > 0) {
                            // Progress is in hundredths of a percent: 5,000 of 10,000 bytes gives
                            // 5000, and a full download gives 10000.
                            progressPercentage = (int) (total * 10000 / param.contentLength);
                            publishProgress(progressPercentage);
                        }

                        // A cancelled download leaves the loop with a partial file, which is still
                        // flushed, closed and returned.
                        if (isCancelled()) {
                            break;
                        }
                    }

                    fos.flush();
                    fos.close();

                    // Status codes below 400 reach this point, so a redirect status that was not
                    // followed would also save its body as the file.
                    return new DownloadFileResult(output, param.mimetype);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;

        }

        /**
         * Runs on the main thread; a missing result is dropped silently, since the failure was
         * already logged.
         */
        @Override
        protected void onPostExecute(final DownloadFileResult result) {

            if (context == null || result == null || result.file == null) {
                return;
            }

            openFile(context, result.file, result.mimetype);
        }

        /**
         * Runs instead of onPostExecute after cancel(), with the result of doInBackground, which
         * is not opened here.
         */
        @Override
        protected void onCancelled(final DownloadFileResult result) {
            // Notify that the download was canceled
            Toast.makeText(context, R.string.file_downloader_download_canceled, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens a downloaded file with the app that handles its type, through the FileProvider; when
     * there is none, a toast tells so.
     */
    public static void openFile(Context context, File file, String mimetype) {
        final Uri contentUri;
        try {
            contentUri = FileProvider.getUriForFile(context, AUTHORITY, file);
        } catch (IllegalArgumentException e) {
            // File is outside of any designated root path
            Log.e(TAG, "Unable to get content url from FileProvider. " + e.getMessage(), e);
            return;
        }

        Intent openIntent = new Intent(Intent.ACTION_VIEW);
        openIntent.setDataAndType(contentUri, mimetype);
        // Grants the receiving app read access to this one URI; without it the viewer could not
        // open the file.
        openIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(openIntent);

        } catch (ActivityNotFoundException e) {
            Log.e(TAG, e.getMessage());
            Toast.makeText(context, context.getResources().getString(R.string.file_downloader_file_handler_not_found),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Carries the download arguments, plus the WebView to post to, from the main thread into
     * doInBackground.
     */
    private class DownloadFileParams {
        public String url;
        public String userAgent;
        public String contentDisposition;
        public String mimetype;
        public long contentLength;
        public WebView webView;

        private DownloadFileParams(String url, String userAgent, String contentDisposition, String mimetype, long contentLength, WebView webView) {
            this.url = url;
            this.userAgent = userAgent;
            this.contentDisposition = contentDisposition;
            this.mimetype = mimetype;
            this.contentLength = contentLength;
            this.webView = webView;
        }
    }

    /**
     * Carries the saved file and its MIME type from doInBackground to onPostExecute.
     */
    private class DownloadFileResult {
        public File file;
        public String mimetype;

        private DownloadFileResult(File file, String mimetype) {
            this.file = file;
            this.mimetype = mimetype;
        }
    }
}
