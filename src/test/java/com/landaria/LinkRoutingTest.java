package com.landaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;

import androidx.test.core.app.ApplicationProvider;

import com.landaria.ui.activities.MainActivity;
import com.landaria.ui.tabbar.TabItemType;

import configserver.ConfigServer;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J7: where a link the web view is asked to load goes. */
@RunWith(RobolectricTestRunner.class)
public class LinkRoutingTest {

    private static final String CONFIG = """
            {"General": {"Main_Page_URL": "https://www.example.com/"},
             "Navigation": {"Android_Back_Button_Bar": true, "Android_Open_Internal_Links_In_A_New_Screen": %s},
             "Tab_Menu": {"Show_Tab_Menu": true, "Tab_Items": [
               {"Type": "webview", "Label": {"en": "Home"}, "URL": "https://www.example.com/", "Icon_Font_Name": "fa-home"},
               {"Type": "webview", "Label": {"en": "Shop"}, "URL": "https://www.example.com/shop", "Icon_Font_Name": "fa-star"},
               {"Type": "alerts", "Label": {"en": "Settings"}, "Icon_Font_Name": "fa-cog"}]},
             "Regex_Internal_External": {"Rules": [
               {"Regex": "https?://(www\\\\.)?example\\\\.com/out/.*", "Internal": false},
               {"Regex": "https?://(partner\\\\.example\\\\.org|127\\\\.0\\\\.0\\\\.1(:\\\\d+)?)/.*", "Internal": true}]},
             "Deep_Links": [{"Scheme": "myshop"}],
             "Redirect": {"Redirect_Items": [
               {"Regex": ".*/share-this.*", "Type": "share"},
               {"Regex": ".*/push-settings", "Type": "alerts_settings"}]}}
            """;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ConfigServer server;
    private final Application app = ApplicationProvider.getApplicationContext();

    @After
    public void stopServer() {
        server.close();
    }

    private MainActivity openTabs(boolean newScreen) throws Exception {
        Files.writeString(folder.getRoot().toPath().resolve("app.json"), String.format(CONFIG, newScreen));
        server = new ConfigServer(folder.getRoot().toPath(), 0);
        AppRun.launch(server.url("app.json"));
        assertTrue(AppRun.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null));
        MainActivity main = AppRun.<MainActivity>follow().get();
        assertTrue(AppRun.runUntil(() -> tabWebView(main, 0) != null && shadowOf(tabWebView(main, 0)).getLastLoadedUrl() != null));
        return main;
    }

    static WebView tabWebView(MainActivity main, int tab) {
        return main.getTab(tab) == null || main.getTab(tab).getView() == null ? null
                : main.getTab(tab).getView().findViewById(R.id.webview);
    }

    /** The web view asks its client whether to load the link itself (false) or not (true). */
    private boolean tap(WebView web, String url) {
        boolean overridden = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, LinkScreenTest.request(url));
        AppRun.runUntil(() -> true);
        return overridden;
    }

    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    private void assertViewIntent(String uri) {
        Intent sent = started();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals(uri, sent.getDataString());
    }

    @Test
    public void internalLinksStayExternalAndDeepLinksLeaveTabUrlsSwitchTab() throws Exception {
        MainActivity main = openTabs(false);
        WebView home = tabWebView(main, 0);

        assertFalse(tap(home, "https://www.example.com/article"));
        assertFalse(tap(home, "https://partner.example.org/offer"));
        assertNull(started());

        assertTrue(tap(home, "https://www.example.com/out/deal"));
        assertViewIntent("https://www.example.com/out/deal");
        assertTrue(tap(home, "https://elsewhere.example.net/"));
        assertViewIntent("https://elsewhere.example.net/");
        assertTrue(tap(home, "myshop://product/7"));
        assertViewIntent("myshop://product/7");

        assertTrue(tap(home, "https://www.example.com/shop"));
        assertEquals(TabItemType.SECOND, main.getHTabs().getCurrentSelectedTab());
        assertNull(started());
    }

    @Test
    public void redirectRulesShareOrOpenSettings() throws Exception {
        MainActivity main = openTabs(false);
        WebView home = tabWebView(main, 0);

        assertTrue(tap(home, "https://www.example.com/share-this?text=Look"));
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Look https://www.example.com/share-this?text=Look", share.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(tap(home, "https://www.example.com/push-settings"));
        assertEquals(TabItemType.ALERTS, main.getHTabs().getCurrentSelectedTab());
    }

    @Test
    public void twitterAndIntentLinksGoToTheirAppOrTheStore() throws Exception {
        MainActivity main = openTabs(false);
        WebView home = tabWebView(main, 0);

        assertTrue(tap(home, "twitter://user?screen_name=shop"));
        assertViewIntent("market://details?id=com.twitter.android");
        assertTrue(tap(home, "intent://tracks:42#Intent;scheme=soundcloud;end"));
        assertViewIntent("market://details?id=com.soundcloud.android");

        ResolveInfo twitterApp = new ResolveInfo();
        twitterApp.activityInfo = new ActivityInfo();
        twitterApp.activityInfo.packageName = "com.twitter.android";
        twitterApp.activityInfo.name = "Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=shop")), twitterApp);
        assertTrue(tap(home, "twitter://user?screen_name=shop"));
        assertViewIntent("twitter://user?screen_name=shop");
    }

    @Test
    public void newScreenModeStacksALinkScreen() throws Exception {
        MainActivity main = openTabs(true);
        String page = server.url("page.html");

        assertTrue(tap(tabWebView(main, 0), page));
        assertEquals(1, main.webViewFragments.size());
        WebView stacked = main.webViewFragments.get(0).getView().findViewById(R.id.webview);
        assertEquals(page, shadowOf(stacked).getLastLoadedUrl());

        main.onBackPressed();
        assertTrue(main.webViewFragments.isEmpty());
    }
}
