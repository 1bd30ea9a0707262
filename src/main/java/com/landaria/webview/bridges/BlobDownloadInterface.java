package com.landaria.webview.bridges;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;

import com.landaria.utils.UString;
import com.landaria.webview.download.FileDownloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Javascript bridge ("Android") for blob: downloads. A blob: URL only resolves inside the page, so
 * the page runs the script of getBase64StringFromBlobUrl, which reads the blob and hands it over
 * as a base64 data URL to getBase64FromBlobData; the file is then saved under files/downloads and
 * opened through the FileProvider, as FileDownloader does for other downloads.
 */
public class BlobDownloadInterface {

    private static final String TAG = UString.makeTag(BlobDownloadInterface.class);

    private static final String DATA_URL_PREFIX = "data:";
    private static final String BASE64_MARKER = ";base64,";

    private final Context context;

    /**
     * The context gives the files directory and later opens the saved file on the main thread.
     */
    public BlobDownloadInterface(Context context) {
        this.context = context;
    }

    /**
     * JavaScript (a "javascript:" URL for WebView.loadUrl) that fetches the blob URL as a blob,
     * reads it as a data URL and passes it to Android.getBase64FromBlobData.
     */
    public static String getBase64StringFromBlobUrl(String blobUrl) {
        // The script must run inside the page, where the blob URL resolves. The bridge must be
        // registered as "Android". Only a 200 response calls back, so a failed fetch never reaches
        // getBase64FromBlobData.
        return "javascript: var xhr = new XMLHttpRequest();" +
                "xhr.open('GET', '" + blobUrl + "', true);" +
                "xhr.responseType = 'blob';" +
                "xhr.onload = function(e) {" +
                "    if (this.status == 200) {" +
                "        var blob = this.response;" +
                "        var reader = new FileReader();" +
                "        reader.readAsDataURL(blob);" +
                "        reader.onloadend = function() {" +
                "            Android.getBase64FromBlobData(reader.result);" +
                "        };" +
                "    }" +
                "};" +
                "xhr.send();";
    }

    /**
     * Receives the blob as a data URL ("data:<mime type>[;<parameters>];base64,<data>"), saves it under
     * files/downloads and opens it. Anything that is not a base64 data URL is ignored.
     */
    @JavascriptInterface
    public void getBase64FromBlobData(String base64Data) {
        // Only data URLs carrying ";base64," are handled. Anything else is logged and dropped.
        if (base64Data == null || !base64Data.startsWith(DATA_URL_PREFIX) || !base64Data.contains(BASE64_MARKER)) {
            Log.e(TAG, "Not a base64 data URL");
            return;
        }
        // The payload starts after the first ";base64,".
        int markerIndex = base64Data.indexOf(BASE64_MARKER);
        // The type ends at its first parameter ("text/plain;charset=utf-8;base64,...").
        final String mimetype = base64Data.substring(DATA_URL_PREFIX.length(), base64Data.indexOf(';'));
        // "data:image/png;base64,<data>" gives the type "image/png" and the bytes of <data>.
        byte[] fileBytes = Base64.decode(base64Data.substring(markerIndex + BASE64_MARKER.length()), Base64.DEFAULT);

        final File file;
        try {
            // Saving stays on the bridge's background thread, so file IO never blocks the main
            // thread.
            file = saveToDownloads(fileBytes, mimetype);
        } catch (IOException e) {
            Log.e(TAG, "Unable to save the blob :: " + e.getMessage(), e);
            return;
        }

        // Javascript interface calls arrive on a background thread; the file is opened on the main
        // one.
        new Handler(Looper.getMainLooper()).post(() -> FileDownloader.openFile(context, file, mimetype));
    }

    /**
     * Saves the bytes in files/downloads under a new "download...<ext>" name, the extension
     * following the mime type (none when unknown).
     */
    private File saveToDownloads(byte[] fileBytes, String mimetype) throws IOException {
        File outputDirectory = new File(context.getFilesDir(), "downloads");
        outputDirectory.mkdirs();

        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimetype);
        // createTempFile puts a random number between prefix and suffix, so downloads never
        // overwrite each other, e.g. "download123456.pdf". An unknown type gets no extension
        // rather than the ".tmp" a null suffix would give.
        File output = File.createTempFile("download", UString.stringExists(ext) ? "." + ext : "", outputDirectory);

        FileOutputStream fos = new FileOutputStream(output);
        try {
            fos.write(fileBytes);
            fos.flush();
        } finally {
            // The stream closes in finally even when the write fails.
            fos.close();
        }
        return output;
    }
}
