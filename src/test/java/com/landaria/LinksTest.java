/*
 * Robolectric tests for how the app routes links: the single-page shell, link rules, redirects,
 * deep links, push notifications and app links. serve writes app.json and starts the server each
 * test uses, and stopServer closes it. launch mimics the system starting LauncherActivity, while
 * next consumes the activities the app started, one per call. openLink builds a LinkActivity from
 * such an intent and waits for its first load, and tap and pageShown feed web view events by hand.
 * Each test then checks what the app loaded, which tab is selected, top bar visibility, or the
 * intent it sent.
 */
package com.landaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;
import androidx.test.core.app.ApplicationProvider;

import com.landaria.ui.activities.LauncherActivity;
import com.landaria.ui.activities.LinkActivity;
import com.landaria.ui.activities.MainActivity;
import com.landaria.ui.tabbar.TabItemType;

import configserver.ConfigServer;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J6 single-page shell, J7 link routing, J8 push and app-link URLs. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {

    private static final String HOME = "https://www.example.com/";
    private static final String TABS = """
            {"General": {"Main_Page_URL": "https://www.example.com/"},
             "Navigation": {"Android_Open_Internal_Links_In_A_New_Screen": %s},
             "Tab_Menu": {"Show_Tab_Menu": true, "Tab_Items": [
               {"Type": "webview", "Label": {"en": "Home"}, "URL": "https://www.example.com/", "Icon_Font_Name": "fa-home"},
               {"Type": "webview", "Label": {"en": "Shop"}, "URL": "https://www.example.com/shop", "Icon_Font_Name": "fa-star"},
               {"Type": "alerts", "Label": {"en": "Settings"}, "Icon_Font_Name": "fa-cog"}]},
             "Regex_Internal_External": {"Rules": [
               {"Regex": "https?://(www\\\\.)?example\\\\.com/out/.*", "Internal": false},
               {"Regex": "https?://(partner\\\\.example\\\\.org|127\\\\.0\\\\.0\\\\.1(:\\\\d+)?)/.*", "Internal": true}]},
             "Deep_Links": [{"Scheme": "myshop"}],
             "Redirect": {"Redirect_Items": [
               {"Regex": ".*/share-this.*", "Type": "share"}, {"Regex": ".*/push-settings", "Type": "alerts_settings"}]},
             "Notification_Sequence": {"Notifications": [{"Title": "Hi", "URL": "https://www.example.com/new", "Timer": "1"}]}}
            """;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Set by serve or directly by a test; every test creates one, since stopServer closes it
     * unconditionally.
     */
    private ConfigServer server;
    private final Application app = ApplicationProvider.getApplicationContext();

    @After
    public void stopServer() {
        server.close();
    }

    private String serve(String json) throws Exception {
        Files.writeString(folder.getRoot().toPath().resolve("app.json"), json);
        server = new ConfigServer(folder.getRoot().toPath(), 0);
        return server.url("app.json");
    }

    /** LauncherActivity started by the system: launcher, notification tap (extras) or app link (data). */
    private void launch(String configUrl, Intent intent) {
        // setClass keeps the intent's action, data and extras, and the config URL rides along as
        // the "Remote_Configuration_URL" extra.
        intent.setClass(app, LauncherActivity.class).putExtra("Remote_Configuration_URL", configUrl);
        Robolectric.buildActivity(LauncherActivity.class, intent).setup();
        // Returns only once the launcher has started something, so next() has an intent to read.
        assertTrue(AppRun.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null));
    }

    private Intent next() {
        // Returns null when nothing more was started, which the assertNull(next()) checks rely on.
        return shadowOf(app).getNextStartedActivity(); // the newest first
    }

    /**
     * Null-safe because the fragment and its view appear after setup; the helper is polled inside
     * runUntil.
     */
    private static WebView webView(LinkActivity link) {
        return link.getWebViewFragment() == null || link.getWebViewFragment().getView() == null ? null
                : link.getWebViewFragment().getView().findViewById(R.id.webview);
    }

    private static WebView tabWebView(MainActivity main, int tab) {
        return main.getTab(tab) == null || main.getTab(tab).getView() == null ? null
                : main.getTab(tab).getView().findViewById(R.id.webview);
    }

    private static Toolbar topBar(LinkActivity link) {
        return link.getWebViewFragment().getView().findViewById(R.id.topbar);
    }

    private LinkActivity openLink(Intent intent) {
        LinkActivity link = Robolectric.buildActivity(LinkActivity.class, intent).setup().get();
        // Waits until the web view exists and has loaded some URL, so tests can read
        // getLastLoadedUrl straight away.
        assertTrue(AppRun.runUntil(() -> webView(link) != null && shadowOf(webView(link)).getLastLoadedUrl() != null));
        return link;
    }

    private MainActivity openTabs(boolean newScreen) throws Exception {
        AppRun.launch(serve(String.format(TABS, newScreen)));
        MainActivity main = AppRun.<MainActivity>follow().get();
        assertTrue(AppRun.runUntil(() -> tabWebView(main, 0) != null));
        return main;
    }

    /** A link tapped in the page: the web view asks its client whether to load it itself (false) or not (true). */
    private static boolean tap(WebView web, String url) {
        // runUntil with a condition already true is called only to let work queued by the tap run;
        // its result is ignored.
        boolean overridden = AppRun.tapLink(web, url);
        AppRun.runUntil(() -> true);
        return overridden;
    }

    /** The web view shows a page: it enters the history and the client hears it committed. */
    private static void pageShown(WebView web, String url) {
        // History is updated before the client is told, so whatever the client reads from the
        // history already includes the new page.
        shadowOf(web).pushEntryToHistory(url);
        shadowOf(web).getWebViewClient().onPageCommitVisible(web, url);
        AppRun.runUntil(() -> true);
    }

    private void assertViewIntent(String uri) {
        Intent sent = next();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals(uri, sent.getDataString());
    }

    @Test
    public void singlePageLoadsTopBarFollowsHistoryAndBackLeavesAfterHistory() throws Exception {
        server = new ConfigServer(ConfigServer.configs(), 0);
        AppRun.launch(server.url("single.json"));
        assertTrue(AppRun.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null));
        LinkActivity link = openLink(next());
        WebView web = webView(link);
        // The first page has nothing to go back to, so the top bar stays hidden.
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
        pageShown(web, HOME);
        assertEquals(View.GONE, topBar(link).getVisibility());

        // The tap is overridden (true), yet the URL is still loaded into this same web view, so
        // the app loads internal links itself.
        assertTrue(tap(web, HOME + "news"));
        assertEquals(HOME + "news", shadowOf(web).getLastLoadedUrl());
        pageShown(web, HOME + "news");
        assertEquals(View.VISIBLE, topBar(link).getVisibility());
        assertNotNull(topBar(link).getNavigationIcon());

        // The first back press returns to HOME through the history, and the second leaves the
        // screen.
        link.onBackPressed();
        assertEquals(HOME, web.getUrl());
        assertFalse(link.isFinishing());
        link.onBackPressed();
        assertTrue(link.isFinishing());
    }

    @Test
    public void topBarFollowsFixedAndHiddenRulesAndIsForcedHiddenForAppLinks() throws Exception {
        // Topbar_Fixed keeps the bar shown, while the rule for paths ending in /checkout hides it.
        // Android_Back_Button_Bar_Deep_Links false applies to app links.
        String config = serve("""
                {"General": {"Main_Page_URL": "https://www.example.com/"},
                 "Navigation": {"Android_Back_Button_Bar": true, "Android_Back_Button_Bar_Deep_Links": false},
                 "Styling": {"Topbar_Fixed": true},
                 "Regex_Back_Bar_Visibility": {"Rules": [{"Regex": ".*/checkout", "Hidden": true}]}}
                """);
        AppRun.launch(config);
        assertTrue(AppRun.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null));
        LinkActivity link = openLink(next());
        pageShown(webView(link), HOME);
        assertEquals(View.VISIBLE, topBar(link).getVisibility());
        assertNull(topBar(link).getNavigationIcon()); // the first page: nothing to go back to
        // The override result is not needed here, only the page change that follows.
        tap(webView(link), HOME + "checkout");
        pageShown(webView(link), HOME + "checkout");
        assertEquals(View.GONE, topBar(link).getVisibility());

        // an app link, with the back bar off for deep links, opens its page with the bar forced hidden
        launch(config, new Intent(Intent.ACTION_VIEW, Uri.parse(HOME + "promo")));
        LinkActivity promo = openLink(next());
        pageShown(webView(promo), HOME + "promo");
        assertEquals(View.GONE, topBar(promo).getVisibility());
    }

    @Test
    public void linksStayLeaveSwitchTabFollowRedirectRulesOrGoToTheirApp() throws Exception {
        MainActivity main = openTabs(false);
        WebView home = tabWebView(main, 0);

        // Both URLs stay in the web view (false): the first is on the main host, and the second
        // matches the internal rule. Neither starts an activity.
        assertFalse(tap(home, HOME + "article"));
        assertFalse(tap(home, "https://partner.example.org/offer"));
        assertNull(next());
        // The /out/ rule makes this URL external even though it is on the main host, so it goes
        // out as a VIEW intent.
        assertTrue(tap(home, HOME + "out/deal"));
        assertViewIntent(HOME + "out/deal");
        // A host that matches no rule goes out as a VIEW intent.
        assertTrue(tap(home, "https://elsewhere.example.net/"));
        assertViewIntent("https://elsewhere.example.net/");
        // The myshop scheme is listed in Deep_Links, so it is handed to whatever app opens it.
        assertTrue(tap(home, "myshop://product/7"));
        assertViewIntent("myshop://product/7");

        assertTrue(tap(home, HOME + "share-this?text=Look"));
        // The share redirect starts a chooser whose EXTRA_INTENT carries the text. For
        // share-this?text=Look, that text is "Look" plus a space and the full URL.
        Intent share = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Look " + HOME + "share-this?text=Look", share.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(tap(home, "twitter://user?screen_name=shop"));
        assertViewIntent("market://details?id=com.twitter.android");
        assertTrue(tap(home, "intent://tracks:42#Intent;scheme=soundcloud;end"));
        assertViewIntent("market://details?id=com.soundcloud.android");
        ResolveInfo twitterApp = new ResolveInfo();
        twitterApp.activityInfo = new ActivityInfo();
        twitterApp.activityInfo.packageName = "com.twitter.android";
        twitterApp.activityInfo.name = "Main";
        // Registers an app that resolves this exact intent; the same URL then goes straight to it
        // instead of to the market.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=shop")), twitterApp);
        assertTrue(tap(home, "twitter://user?screen_name=shop"));
        assertViewIntent("twitter://user?screen_name=shop");

        // The URL of the second tab selects that tab instead of loading in the first, and the
        // alerts_settings redirect selects the alerts tab. Neither starts an activity.
        assertTrue(tap(home, HOME + "shop"));
        assertEquals(TabItemType.SECOND, main.getHTabs().getCurrentSelectedTab());
        assertTrue(tap(home, HOME + "push-settings"));
        assertEquals(TabItemType.ALERTS, main.getHTabs().getCurrentSelectedTab());
        assertNull(next());
    }

    @Test
    public void newScreenModeStacksALinkScreen() throws Exception {
        MainActivity main = openTabs(true);
        String page = server.url("page.html"); // internal, and on this machine for the app's link type check

        // In new-screen mode an internal link pushes one fragment onto webViewFragments with the
        // URL loaded, and back pops it off again.
        assertTrue(tap(tabWebView(main, 0), page));
        assertEquals(1, main.webViewFragments.size());
        WebView stacked = main.webViewFragments.get(0).getView().findViewById(R.id.webview);
        assertEquals(page, shadowOf(stacked).getLastLoadedUrl());
        main.onBackPressed();
        assertTrue(main.webViewFragments.isEmpty());
    }

    private static Intent push(String url) {
        // Extras a notification tap puts on the launcher intent: fromNotification and the URL to
        // open.
        return new Intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("fromNotification", true).putExtra("urlNotification", url);
    }

    /**
     * True only when the linking tab is selected and its web view last loaded url.
     */
    private static boolean showsInLinkingTab(MainActivity main, String url) {
        WebView linking = main.findViewById(R.id.tabbar_content_linking).findViewById(R.id.webview);
        return main.getHTabs().getCurrentSelectedTab() == TabItemType.LINKING
                && url.equals(shadowOf(linking).getLastLoadedUrl());
    }

    @Test
    public void pushAndAppLinkOpenTheirUrlInTheLinkingTabOrTheirTab() throws Exception {
        String config = serve(String.format(TABS, false));
        // For a push, the launcher starts both the MainActivity page and a separate intent
        // carrying the URL, and next() hands them back one per call.
        launch(config, push(HOME + "deal"));
        Intent url = next();
        Intent mainPage = next();
        assertEquals(MainActivity.class.getName(), mainPage.getComponent().getClassName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, mainPage).setup();
        MainActivity main = controller.get();
        // the first tab's page loads, the splash screen gives way and the push URL opens
        assertTrue(AppRun.runUntil(() -> tabWebView(main, 0) != null));
        WebView home = tabWebView(main, 0);
        // Reporting 100% progress on the first tab's page is what lets the splash screen give way.
        shadowOf(home).getWebChromeClient().onProgressChanged(home, 100);
        assertTrue(AppRun.runUntil(() -> showsInLinkingTab(main, HOME + "deal")));
        controller.newIntent(url); // MainActivity is singleTask: later starts come as new intents

        // while the app runs, an app link to a tab's URL switches to that tab
        shadowOf(app).clearNextStartedActivities();
        launch(config, new Intent(Intent.ACTION_VIEW, Uri.parse(HOME + "shop")));
        controller.newIntent(next());
        // While the app runs, the app link starts exactly one activity.
        assertNull(next());
        assertEquals(TabItemType.SECOND, main.getHTabs().getCurrentSelectedTab());

        // and a tapped local notification opens its step's URL in the linking tab
        launch(config, push(HOME + "new").putExtra("notificationID", 0));
        controller.newIntent(next());
        assertTrue(AppRun.runUntil(() -> showsInLinkingTab(main, HOME + "new")));
    }

    @Test
    public void appLinkWithoutTabsOpensALinkScreenAboveTheMainPage() throws Exception {
        // This config has no Tab_Menu, so the main page itself is a LinkActivity with "url" HOME,
        // and the app link gets a second LinkActivity.
        launch(serve("{\"General\": {\"Main_Page_URL\": \"https://www.example.com/\"}}"),
                new Intent(Intent.ACTION_VIEW, Uri.parse(HOME + "deal")));
        Intent url = next();
        Intent mainPage = next();
        assertEquals(LinkActivity.class.getName(), mainPage.getComponent().getClassName());
        assertEquals(HOME, mainPage.getStringExtra("url"));

        LinkActivity link = openLink(url);
        assertEquals(HOME + "deal", shadowOf(webView(link)).getLastLoadedUrl());
        pageShown(webView(link), HOME + "deal");
        assertEquals(View.VISIBLE, topBar(link).getVisibility()); // forced shown for the link
    }
}
