/*
 * Robolectric tests for files the page downloads. Before each test, LinkActivity is opened from
 * single.json, served out of ConfigServer.configs(), and its WebView is kept. Each test then calls
 * that view's DownloadListener directly. openedFile reads the ACTION_VIEW intent the app started,
 * checks its FileProvider URI, and returns the bytes saved under files/downloads. Two paths are
 * covered: an http URL fetched from a second server over a temporary folder, and a blob URL that
 * the app reads by running JavaScript that hands base64 data back through its "Android" interface.
 */
package com.landaria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import androidx.test.core.app.ApplicationProvider;

import com.landaria.ui.activities.LinkActivity;
import com.landaria.webview.bridges.BlobDownloadInterface;

import configserver.ConfigServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J16: files the page downloads are saved under files/downloads and opened through the FileProvider. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = ApplicationProvider.getApplicationContext();
    private ConfigServer configs;
    private WebView web;

    @Before
    public void openLinkActivity() throws Exception {
        // Serves the bundled test configs on a port chosen from 0; URLs come from configs.url.
        configs = new ConfigServer(ConfigServer.configs(), 0);
        AppRun.launch(configs.url("single.json"));
        LinkActivity activity = AppRun.<LinkActivity>follow().get();
        // The web view fragment and its view appear after setup, so the test polls until both
        // exist before looking up the web view.
        assertTrue(AppRun.runUntil(() -> activity.getWebViewFragment() != null && activity.getWebViewFragment().getView() != null));
        web = activity.getWebViewFragment().getView().findViewById(R.id.webview);
    }

    @After
    public void stopServer() {
        configs.close();
    }

    /** The file the app asked the system to open, through its FileProvider, from files/downloads. */
    private byte[] openedFile(String mimeType) throws Exception {
        assertTrue(AppRun.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null));
        // Consumes the intent so that a later call waits for the next one.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(mimeType, open.getType());
        // assertEquals on the whole flag set, so the intent must carry read permission and no
        // other flag.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, open.getFlags());
        Uri uri = open.getData();
        assertEquals("content://com.example.storeapp.fileprovider", uri.getScheme() + "://" + uri.getAuthority());
        // The URI's last segment is taken as the file name inside files/downloads.
        File saved = new File(new File(app.getFilesDir(), "downloads"), uri.getLastPathSegment());
        // Querying the provider shows it serves that URI with the same display name;
        // try-with-resources closes the cursor.
        try (Cursor provided = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(provided.moveToFirst());
            assertEquals(saved.getName(), provided.getString(provided.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        }
        return Files.readAllBytes(saved.toPath());
    }

    @Test
    public void downloadIsSavedAndOpenedOrToldWhenNoAppOpensIt() throws Exception {
        // Arbitrary bytes, compared byte for byte with what was saved.
        byte[] pdf = "%PDF-1.4 invoice".getBytes();
        Files.write(folder.getRoot().toPath().resolve("invoice.pdf"), pdf);
        // A second server over the temporary folder supplies the file and is closed when the block
        // ends.
        try (ConfigServer files = new ConfigServer(folder.getRoot().toPath(), 0)) {
            DownloadListener download = shadowOf(web).getDownloadListener();
            // The Content-Disposition header names the file invoice.pdf.
            download.onDownloadStart(files.url("invoice.pdf"), "Mozilla/5.0", "attachment; filename=invoice.pdf", "application/pdf", pdf.length);
            assertArrayEquals(pdf, openedFile("application/pdf"));
            // At this point the folder holds one file. The pattern allows digits before the
            // extension, so it does not pin an exact name.
            assertTrue(new File(app.getFilesDir(), "downloads").list()[0].matches("invoice\\d*\\.pdf"));

            // no app on the device opens it: the user is told
            shadowOf(app).checkActivities(true);
            // This time no Content-Disposition is given, so only the URL and MIME type describe
            // the file.
            download.onDownloadStart(files.url("invoice.pdf"), "Mozilla/5.0", null, "application/pdf", pdf.length);
            String notFound = app.getString(R.string.file_downloader_file_handler_not_found);
            assertTrue(AppRun.runUntil(() -> notFound.equals(ShadowToast.getTextOfLatestToast())));
        }
    }

    @Test
    public void blobDownloadIsReadByThePageAndSaved() throws Exception {
        String blob = "blob:https://www.example.com/5f0c1a";
        // A blob URL with length 0: the app cannot fetch it itself and has to ask the page.
        shadowOf(web).getDownloadListener().onDownloadStart(blob, "Mozilla/5.0", null, "text/plain", 0);
        // String.valueOf turns a null last URL, before anything is loaded, into "null", so the
        // check does not throw while polling.
        assertTrue(AppRun.runUntil(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith("javascript:")));
        String script = shadowOf(web).getLastLoadedUrl();
        // The injected script fetches the blob by XHR and passes the reader's result, a data URL,
        // back to Android.getBase64FromBlobData.
        assertTrue(script.contains("xhr.open('GET', '" + blob + "', true)"));
        assertTrue(script.contains("Android.getBase64FromBlobData(reader.result)"));

        // the page hands the blob back through the app's "Android" interface, its type with a parameter
        BlobDownloadInterface android = (BlobDownloadInterface) shadowOf(web).getJavascriptInterface("Android");
        // The data URL's type carries a charset parameter, and the file is still opened as plain
        // text/plain.
        android.getBase64FromBlobData("data:text/plain;charset=utf-8;base64," + Base64.encodeToString("id;total\n7;12.50".getBytes(), Base64.NO_WRAP));
        assertEquals("id;total\n7;12.50", new String(openedFile("text/plain")));
        // With no file name supplied, the saved name starts with "download" and takes .txt from
        // the type.
        assertTrue(new File(app.getFilesDir(), "downloads").list()[0].matches("download\\d*\\.txt"));
    }
}
