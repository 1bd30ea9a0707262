package com.landaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.test.core.app.ApplicationProvider;

import com.landaria.ui.activities.LinkActivity;
import com.landaria.ui.topbar.TopBar;

import configserver.ConfigServer;

import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J6: the single-page shell (config without tabs). */
@RunWith(RobolectricTestRunner.class)
public class LinkScreenTest {

    private ConfigServer server;

    @Before
    public void startServer() throws Exception {
        server = new ConfigServer(ConfigServer.configs(), 0);
    }

    @After
    public void stopServer() {
        server.close();
    }

    static LinkActivity openLinkActivity(String configUrl) {
        Application app = ApplicationProvider.getApplicationContext();
        AppRun.launch(configUrl);
        assertTrue(AppRun.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null));
        LinkActivity activity = AppRun.<LinkActivity>follow().get();
        assertTrue(AppRun.runUntil(() -> webView(activity) != null && shadowOf(webView(activity)).getLastLoadedUrl() != null));
        return activity;
    }

    static WebView webView(LinkActivity activity) {
        if (activity.getWebViewFragment() == null || activity.getWebViewFragment().getView() == null) {
            return null;
        }
        return activity.getWebViewFragment().getView().findViewById(R.id.webview);
    }

    /** The web view shows a page: it enters the history and the client hears it committed. */
    static void pageShown(WebView web, String url) {
        shadowOf(web).pushEntryToHistory(url);
        shadowOf(web).getWebViewClient().onPageCommitVisible(web, url);
        AppRun.runUntil(() -> true);
    }

    /** A main-frame navigation the web view asks its client about (a link tapped in the page). */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void pageLoadsTopBarFollowsHistoryAndBackLeavesAfterHistory() {
        LinkActivity activity = openLinkActivity(server.url("single.json"));
        WebView web = webView(activity);
        assertEquals("https://www.example.com/", shadowOf(web).getLastLoadedUrl());
        TopBar topBar = activity.getWebViewFragment().getView().findViewById(R.id.topbar);

        pageShown(web, "https://www.example.com/");
        assertEquals(View.GONE, topBar.getVisibility());

        WebViewClient client = shadowOf(web).getWebViewClient();
        System.out.println("override -> " + client.shouldOverrideUrlLoading(web, request("https://www.example.com/news")));
        assertEquals("https://www.example.com/news", shadowOf(web).getLastLoadedUrl());
        pageShown(web, "https://www.example.com/news");
        assertEquals(View.VISIBLE, topBar.getVisibility());
        assertNotNull(topBar.getNavigationIcon());

        activity.onBackPressed();
        assertEquals("https://www.example.com/", web.getUrl());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
