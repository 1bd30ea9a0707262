package com.landaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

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

/** J8: a push notification or an app link opens its URL above the main page. */
@RunWith(RobolectricTestRunner.class)
public class PushLinkTest {

    private static final String TABS = """
            {"General": {"Main_Page_URL": "https://www.example.com/"},
             "Tab_Menu": {"Show_Tab_Menu": true, "Tab_Items": [
               {"Type": "webview", "Label": {"en": "Home"}, "URL": "https://www.example.com/", "Icon_Font_Name": "fa-home"},
               {"Type": "webview", "Label": {"en": "Shop"}, "URL": "https://www.example.com/shop", "Icon_Font_Name": "fa-star"}]},
             "Notification_Sequence": {"Notifications": [
               {"Title": "Hi", "Content": "New in", "URL": "https://www.example.com/new", "Timer": "1"}]}}
            """;
    private static final String DEAL = "https://www.example.com/deal";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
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

    /** LauncherActivity started by the system for a notification tap (extras) or an app link (data). */
    static void launch(String configUrl, Intent intent) {
        Application app = ApplicationProvider.getApplicationContext();
        intent.setClass(app, LauncherActivity.class).putExtra("Remote_Configuration_URL", configUrl);
        Robolectric.buildActivity(LauncherActivity.class, intent).setup();
        assertTrue(AppRun.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null));
    }

    private static Intent push(String url) {
        return new Intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("fromNotification", true).putExtra("urlNotification", url);
    }

    private static WebView linkingWebView(MainActivity main) {
        return main.findViewById(R.id.tabbar_content_linking).findViewById(R.id.webview);
    }

    private static boolean showsInLinkingTab(MainActivity main, String url) {
        return main.getHTabs() != null && main.getHTabs().getCurrentSelectedTab() == TabItemType.LINKING
                && url.equals(shadowOf(linkingWebView(main)).getLastLoadedUrl());
    }

    @Test
    public void pushAndAppLinkOpenTheirUrlInTheLinkingTabOrTheirTab() throws Exception {
        String config = serve(TABS);
        launch(config, push(DEAL));
        Intent url = shadowOf(app).getNextStartedActivity(); // the newest first
        Intent mainPage = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), mainPage.getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), url.getComponent().getClassName());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, mainPage).setup();
        MainActivity main = controller.get();
        // the first tab's page loads, the splash screen gives way and the push URL opens
        assertTrue(AppRun.runUntil(() -> LinkRoutingTest.tabWebView(main, 0) != null));
        WebView home = LinkRoutingTest.tabWebView(main, 0);
        shadowOf(home).getWebChromeClient().onProgressChanged(home, 100);
        assertTrue(AppRun.runUntil(() -> showsInLinkingTab(main, DEAL)));

        // the app is running: MainActivity (singleTask) gets each new URL as a new intent
        controller.newIntent(url);
        shadowOf(app).clearNextStartedActivities();
        launch(config, new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.com/shop")));
        Intent appLink = shadowOf(app).getNextStartedActivity();
        assertNull(shadowOf(app).getNextStartedActivity());
        controller.newIntent(appLink);
        assertEquals(TabItemType.SECOND, main.getHTabs().getCurrentSelectedTab());

        launch(config, push("https://www.example.com/new").putExtra("notificationID", 0));
        controller.newIntent(shadowOf(app).getNextStartedActivity());
        assertTrue(AppRun.runUntil(() -> showsInLinkingTab(main, "https://www.example.com/new")));
    }

    @Test
    public void appLinkWithoutTabsOpensALinkScreenAboveTheMainPage() throws Exception {
        launch(serve("{\"General\": {\"Main_Page_URL\": \"https://www.example.com/\"}}"),
                new Intent(Intent.ACTION_VIEW, Uri.parse(DEAL)));
        Intent url = shadowOf(app).getNextStartedActivity(); // the newest first
        Intent mainPage = shadowOf(app).getNextStartedActivity();
        assertEquals(LinkActivity.class.getName(), mainPage.getComponent().getClassName());
        assertEquals("https://www.example.com/", mainPage.getStringExtra("url"));
        assertTrue(url.getBooleanExtra("topbar_force_show", false));

        LinkActivity link = Robolectric.buildActivity(LinkActivity.class, url).setup().get();
        assertTrue(AppRun.runUntil(() -> LinkScreenTest.webView(link) != null
                && DEAL.equals(shadowOf(LinkScreenTest.webView(link)).getLastLoadedUrl())));
        WebView web = LinkScreenTest.webView(link);
        LinkScreenTest.pageShown(web, DEAL);
        assertEquals(View.VISIBLE, link.getWebViewFragment().getView().findViewById(R.id.topbar).getVisibility());
    }
}
