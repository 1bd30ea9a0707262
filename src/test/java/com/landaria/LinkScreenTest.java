package com.landaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.test.core.app.ApplicationProvider;

import com.landaria.ui.activities.LinkActivity;
import com.landaria.ui.topbar.TopBar;

import configserver.ConfigServer;

import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J6: the single-page shell (config without tabs). */
@RunWith(RobolectricTestRunner.class)
public class LinkScreenTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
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

    static TopBar topBar(LinkActivity activity) {
        return activity.getWebViewFragment().getView().findViewById(R.id.topbar);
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
        TopBar topBar = topBar(activity);

        pageShown(web, "https://www.example.com/");
        assertEquals(View.GONE, topBar.getVisibility());

        WebViewClient client = shadowOf(web).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://www.example.com/news")));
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

    @Test
    public void topBarFollowsFixedAndHiddenRulesAndIsForcedHiddenForAppLinks() throws Exception {
        Files.writeString(folder.getRoot().toPath().resolve("app.json"), """
                {"General": {"Main_Page_URL": "https://www.example.com/"},
                 "Navigation": {"Android_Back_Button_Bar": true, "Android_Back_Button_Bar_Deep_Links": false},
                 "Styling": {"Topbar_Fixed": true},
                 "Regex_Back_Bar_Visibility": {"Rules": [{"Regex": ".*/checkout", "Hidden": true}]}}
                """);
        try (ConfigServer own = new ConfigServer(folder.getRoot().toPath(), 0)) {
            LinkActivity activity = openLinkActivity(own.url("app.json"));
            WebView web = webView(activity);
            pageShown(web, "https://www.example.com/");
            assertEquals(View.VISIBLE, topBar(activity).getVisibility());
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("https://www.example.com/checkout"));
            pageShown(web, "https://www.example.com/checkout");
            assertEquals(View.GONE, topBar(activity).getVisibility());

            // an app link, with the back bar off for deep links, opens its page with the bar forced hidden
            PushLinkTest.launch(own.url("app.json"), new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.com/promo")));
            LinkActivity promo = AppRun.<LinkActivity>follow().get();
            assertTrue(AppRun.runUntil(() -> webView(promo) != null));
            pageShown(webView(promo), "https://www.example.com/promo");
            assertEquals(View.GONE, topBar(promo).getVisibility());
        }
    }
}
