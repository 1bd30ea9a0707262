/*
 * Before each test, launches the app with a config whose Redirect rule of type share matches
 * "/share-this" links, follows it into LinkActivity and keeps that screen's page WebView and share
 * overlay. share() taps a link, checks the overlay covers the page, takes the intent the app
 * started, then advances the main looper 3.5 seconds and expects the overlay gone. The first test
 * checks action, data and extras for each kind of share link; the second, with no messaging app
 * installed, expects a toast and an overlay hidden at once.
 */
package com.landaria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.test.core.app.ApplicationProvider;

import com.facebook.FacebookActivity;
import com.landaria.ui.activities.LinkActivity;

import configserver.ConfigServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** J15: share links tapped in a page open the matching app; the share overlay hides after. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * Ends with a slash so "share-this" can be appended directly.
     */
    private static final String MAIN = "https://www.example.com/";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = ApplicationProvider.getApplicationContext();
    private ConfigServer server;
    private WebView page;
    private View overlay;

    @Before
    public void openPage() throws Exception {
        server = new ConfigServer(folder.getRoot().toPath(), 0);
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET); // granted at install
        // The rule's regex matches any URL containing "/share-this"; single quotes become double
        // quotes before writing.
        Files.write(folder.getRoot().toPath().resolve("share.json"), ("{'General':{'Main_Page_URL':'" + MAIN + "'},"
                + "'Redirect':{'Redirect_Items':[{'Regex':'.*/share-this.*','Type':'share'}]}}")
                .replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        AppRun.launch(server.url("share.json"));
        LinkActivity activity = AppRun.<LinkActivity>follow().get();
        AppRun.runUntil(() -> true);
        // The page WebView lives in the fragment held by the link container.
        page = activity.getSupportFragmentManager().findFragmentById(R.id.a_link_fragment_container).requireView().findViewById(R.id.webview);
        overlay = activity.findViewById(R.id.share_overlay_content_view);
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** The intent a share link sends; the overlay covers the page until the share is under way. */
    private Intent share(String url) {
        // tapLink must report the link as handled for each share URL.
        assertTrue(AppRun.tapLink(page, url));
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Taken while the overlay is still showing: the intent is already sent before the overlay
        // goes.
        Intent sent = shadowOf(app).getNextStartedActivity();
        // idleFor moves the main looper's clock forward and runs delayed tasks due within 3.5
        // seconds, including hiding the overlay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals(View.GONE, overlay.getVisibility());
        return sent;
    }

    @Test
    public void shareLinksSendTheirIntentsAndTheOverlayHidesAfter() {
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        // With this package installed the chooser path is taken; the second test leaves it out and
        // gets the toast path.
        shadowOf(app.getPackageManager()).installPackage(whatsApp);

        Intent sent = share("https://www.facebook.com/sharer/sharer.php?u=https://www.example.com/post");
        // A Facebook share link goes straight to the SDK's FacebookActivity.
        assertEquals(FacebookActivity.class.getName(), sent.getComponent().getClassName());

        sent = share("https://twitter.com/intent/tweet?text=Hi%20%26%20bye&url=https://www.example.com/post");
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        // Trace: the text value "Hi%20%26%20bye" stays as it is, while the url value is
        // percent-encoded to "https%3A%2F%2Fwww.example.com%2Fpost".
        assertEquals("https://twitter.com/intent/tweet?text=Hi%20%26%20bye&url=https%3A%2F%2Fwww.example.com%2Fpost", sent.getDataString());

        sent = share("whatsapp://send?text=Hello");
        // The app intent is wrapped in a chooser and carried in EXTRA_INTENT, limited to the
        // com.whatsapp package.
        Intent toWhatsApp = sent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, sent.getAction());
        assertEquals("com.whatsapp", toWhatsApp.getPackage());
        assertEquals("Hello", toWhatsApp.getStringExtra(Intent.EXTRA_TEXT));

        // The mailto query is decoded into extras: "Read%20this" becomes "Read this".
        sent = share("mailto:info@example.com?subject=Hi&body=Read%20this");
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertArrayEquals(new String[]{"info@example.com"}, sent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hi", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Read this", sent.getStringExtra(Intent.EXTRA_TEXT));

        sent = share("tel:+15550100");
        // Phone links open the dialler with the number rather than calling it.
        assertEquals(Intent.ACTION_DIAL, sent.getAction());
        assertEquals("tel:+15550100", sent.getDataString());

        // A Redirect rule of type share shares the link in its url parameter, or else the link itself.
        sent = share(MAIN + "share-this?text=Look&url=https://www.example.com/post");
        Intent shared = sent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Look https://www.example.com/post", shared.getStringExtra(Intent.EXTRA_TEXT));
        sent = share(MAIN + "share-this?text=Look");
        assertEquals("Look " + MAIN + "share-this?text=Look", sent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void withoutWhatsAppTheUserIsToldAndTheOverlayHidesAtOnce() {
        assertTrue(AppRun.tapLink(page, "whatsapp://send?text=Hello"));
        // Checked with no looper time advanced, so the overlay hides immediately when no app can
        // take the intent.
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(app.getString(R.string.toast_no_application_found_for_action), ShadowToast.getTextOfLatestToast());
    }
}
