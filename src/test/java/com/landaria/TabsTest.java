/*
 * Writes a config into a temporary folder served by a local server, launches the app on it,
 * follows to the tab screen and reads the tab bar's views to check labels, icons, the active item,
 * which tab pages have loaded and what the page's JS bridge does to tabs. Helpers list bar items
 * in shown order, tap one by its label and idle the main looper so the click's posted work runs. A
 * tab's web view is reached by its index in the config, which can differ from the shown order.
 */
package com.landaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.WebView;
import android.widget.TextView;


import com.landaria.cache.HRemoteImageCache;
import com.landaria.ui.activities.MainActivity;
import com.landaria.ui.fonts.Font;
import com.landaria.ui.tabbar.TabItemType;
import com.landaria.utils.UMisc;
import com.landaria.webview.bridges.NativeFunctionsJsBridge;

import configserver.ConfigServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;

/** J5: the tab bar built from Tab_Menu, its tabs' pages, taps, icons, RTL order and the JS tab calls. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ConfigServer server;

    @Before
    public void startServer() throws Exception {
        // The server reads from the temporary folder, so files a test writes there afterwards, the
        // config and the icon, are served.
        server = new ConfigServer(folder.getRoot().toPath(), 0);
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * Label and path go in unescaped, so they must hold no quote or backslash, and extra must
     * start with a comma or be empty; item("Shop", "shop", "") gives a webview tab whose URL ends
     * in /shop.
     */
    private static String item(String label, String path, String extra) {
        return "{\"Type\": \"webview\", \"Label\": {\"en\": \"" + label + "\"}, \"URL\": \"https://www.example.com/" + path + "\"" + extra + "}";
    }

    private MainActivity start(String general, String... items) throws Exception {
        return startWith(general, "", items);
    }

    /** The app started with these General fields, other config sections and tab items. */
    private MainActivity startWith(String general, String sections, String... items) throws Exception {
        // The general fields follow Main_Page_URL inside General and the sections follow Tab_Menu
        // at the top level, so each must start with a comma or be empty.
        Files.writeString(folder.getRoot().toPath().resolve("app.json"), "{\"General\": {\"Main_Page_URL\": \"https://www.example.com/\""
                + general + "}, \"Tab_Menu\": {\"Tab_Items\": [" + String.join(",", items) + "]}" + sections + "}");
        AppRun.launch(server.url("app.json"));
        MainActivity main = AppRun.<MainActivity>follow().get();
        // Idling lets the work the screen posted while being created run before any view is read.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The tab bar's items, as shown left to right. */
    private static List<View> items(MainActivity main) {
        ViewGroup bar = main.findViewById(R.id.tab_bar_inner_container);
        return IntStream.range(0, bar.getChildCount()).mapToObj(bar::getChildAt).filter(v -> !(v instanceof ViewStub)).collect(Collectors.toList());
    }

    private static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    private static List<String> labels(MainActivity main) {
        return items(main).stream().map(item -> text(item, R.id.tab_bar_item_label)).collect(Collectors.toList());
    }

    private static View tap(MainActivity main, String label) {
        // An unknown label gives index -1 and get throws; with repeated labels the first is
        // tapped. The linking tab's label is empty.
        View item = items(main).get(labels(main).indexOf(label));
        item.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return item;
    }

    private static ShadowWebView web(MainActivity main, int position) {
        // position is the tab's index in the config, not its place in the bar.
        return shadowOf((WebView) main.getTab(position).getView().findViewById(R.id.webview));
    }

    @Test
    public void tabsLoadSwitchAndReloadWithTheirIcons() throws Exception {
        // An 8 by 8 blank PNG, written where the server can serve it as the third tab's icon.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB), "png", folder.newFile("icon.png"));
        String iconUrl = server.url("icon.png");
        // Default_Tab counts from 1: the value 2 selects the second item, Shop, as asserted below.
        // Six items are given, but only five of them show a label.
        MainActivity main = start(", \"Default_Tab\": 2",
                item("Home", "", ", \"Icon_Font_Name\": \"fa-umbrella\""),
                item("Shop", "shop", ", \"Icon_Font\": \"\\uf005\""),
                item("News", "news", ", \"Icon_URL\": \"" + iconUrl + "\", \"Reload_On_Click\": true"),
                item("Blog", "blog", ""), item("Help", "help", ""), item("More", "more", ""));

        // five tabs, then the linking tab, which takes no width
        assertEquals(List.of("Home", "Shop", "News", "Blog", "Help", ""), labels(main));
        assertEquals(0, items(main).get(5).getWidth());
        List<View> items = items(main);
        // any Font Awesome 4.7 name resolves to its glyph; a literal glyph draws with that font too
        assertEquals("\uf0e9", text(items.get(0), R.id.tab_bar_item_icon_tv));
        assertEquals("\uf005", text(items.get(1), R.id.tab_bar_item_icon_tv));
        // assertSame requires the very Typeface object the font gives, not merely an equal one.
        assertSame(Font.ICON_FONT_AWESOME_OLD.getTypeface(main), ((TextView) items.get(1).findViewById(R.id.tab_bar_item_icon_tv)).getTypeface());
        assertEquals(View.VISIBLE, items.get(2).findViewById(R.id.tab_bar_item_icon_iv).getVisibility());
        // The icon arrives later, so this waits for the cache file named by the MD5 of the icon
        // URL.
        assertTrue(AppRun.runUntil(() -> HRemoteImageCache.getIconFilePath(main, UMisc.md5(iconUrl)).exists()));

        // the default tab is shown with its page; the first tab is loaded as well, the others not yet
        assertTrue(items.get(1).isActivated());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tabbar_content_second).getVisibility());
        assertEquals("https://www.example.com/shop", web(main, 1).getLastLoadedUrl());
        assertEquals("https://www.example.com/", web(main, 0).getLastLoadedUrl());
        assertNull(web(main, 2).getLastLoadedUrl());

        View news = tap(main, "News");
        assertTrue(news.isActivated() && !items.get(1).isActivated());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tabbar_content_third).getVisibility());
        assertEquals("https://www.example.com/news", web(main, 2).getLastLoadedUrl());

        // tapped again, a tab with Reload_On_Click reloads; one without it does not
        int reloads = web(main, 2).getReloadInvocations();
        tap(main, "News");
        assertTrue(web(main, 2).getReloadInvocations() > reloads);
        // The first tap on Shop only switches back to it; the baseline is taken after it, so just
        // the repeated tap is measured.
        tap(main, "Shop");
        reloads = web(main, 1).getReloadInvocations();
        tap(main, "Shop");
        assertEquals(reloads, web(main, 1).getReloadInvocations());
    }

    /** The alerts tab, wherever it stands, opens by a redirect rule, also from the linking tab in full screen. */
    @Test
    public void alertsTabOpensByRedirectFromAnyTab() throws Exception {
        MainActivity main = startWith("", ", \"Redirect\": {\"Redirect_Items\": [{\"Regex\": \".*/push-settings\", \"Type\": \"alerts_settings\"}]}",
                item("Home", "", ""), "{\"Type\": \"alerts\", \"Label\": {\"en\": \"Settings\"}}",
                item("Shop", "shop", ", \"URL_Regex\": \"https://www[.]example[.]com/shop.*\""));
        // a tab whose page is matched by its URL regex loads it when first shown
        tap(main, "Shop");
        assertEquals("https://www.example.com/shop", web(main, 2).getLastLoadedUrl());

        // Following the matching link in Shop's page selects the alerts tab, the second item in
        // the bar.
        AppRun.tapLink((WebView) main.getTab(2).getView().findViewById(R.id.webview), "https://www.example.com/push-settings");
        assertEquals(TabItemType.ALERTS, main.getHTabs().getCurrentSelectedTab());
        assertTrue(items(main).get(1).isActivated());

        main.getHTabs().jumpToLinkingTab();
        shadowOf(Looper.getMainLooper()).idle();
        WebView linking = main.findViewById(R.id.tabbar_content_linking).findViewById(R.id.webview);
        // A dummy view and a no-op callback put the linking tab's page in full screen before the
        // same link is followed there.
        shadowOf(linking).getWebChromeClient().onShowCustomView(new View(main), () -> { });
        AppRun.tapLink(linking, "https://www.example.com/push-settings");
        assertEquals(TabItemType.ALERTS, main.getHTabs().getCurrentSelectedTab());
    }

    @Test
    public void rightToLeftTabsTakeBadgesAndReloadsFromThePage() throws Exception {
        MainActivity main = start(", \"RTL_Enabled\": true",
                item("Home", "", ""), item("Shop", "shop", ""), item("News", "news", ""), item("Blog", "blog", ""));
        assertEquals(List.of("", "Blog", "News", "Shop", "Home"), labels(main));

        // the page's nativeFunctions: tab numbers are the config's, whatever the order shown
        NativeFunctionsJsBridge page = (NativeFunctionsJsBridge) web(main, 0).getJavascriptInterface("nativeFunctions");
        // The shown order is "", Blog, News, Shop, Home, so index 3 is Shop; updateBadge(2, 7)
        // names Shop by its config number counted from 1, and a count of 0 hides the badge.
        TextView badge = items(main).get(3).findViewById(R.id.badge);
        page.updateBadge(2, 7);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("7", badge.getText().toString());
        page.updateBadge(2, 0);
        assertEquals(View.GONE, badge.getVisibility());

        int homeReloads = web(main, 0).getReloadInvocations();
        // Tab number 3 is News, the web view at index 2; only that tab is loaded, and Blog stays
        // unloaded until updateTabs.
        page.updateTab(new int[]{3});
        assertEquals("https://www.example.com/news", web(main, 2).getLastLoadedUrl());
        assertNull(web(main, 3).getLastLoadedUrl());
        page.updateTabs();
        assertEquals("https://www.example.com/blog", web(main, 3).getLastLoadedUrl());
        // Neither call added a reload to the first tab, whose page made them.
        assertEquals(homeReloads, web(main, 0).getReloadInvocations());
    }
}
