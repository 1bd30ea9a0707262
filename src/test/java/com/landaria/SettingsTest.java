/*
 * Launches the app against ConfigServer's bundled configs, follows it into MainActivity, finds the
 * view whose text is "Settings", clicks its nearest clickable ancestor, then drives the Compose
 * settings screen. The empty ComposeTestRule starts no activity of its own; its finders read the
 * Compose content the app has put on screen. Switches are addressed by position among toggleable
 * nodes, so changing their order changes what each index refers to. Stored switch state is checked
 * by tearing the activity down and launching again within one test, and one test reaches the
 * settings screen through the JavaScript bridge on a single-page config instead.
 */
package com.landaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.compose.ui.test.ActionsKt;
import androidx.compose.ui.test.AssertionsKt;
import androidx.compose.ui.test.FiltersKt;
import androidx.compose.ui.test.FindersKt;
import androidx.compose.ui.test.SemanticsNodeInteraction;
import androidx.compose.ui.test.junit4.AndroidComposeTestRule_androidKt;
import androidx.compose.ui.test.junit4.ComposeTestRule;
import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import com.landaria.loginregister.HUser;
import com.landaria.ui.activities.LinkActivity;
import com.landaria.ui.activities.MainActivity;
import com.landaria.ui.fragments.FLinkWebview;
import com.landaria.webview.bridges.NativeFunctionsJsBridge;
import com.landaria.ws.utils.UPersistent;

import configserver.ConfigServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;

/** J23: the ALERTS tab ("Settings") of MainActivity shows the Compose settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public ComposeTestRule compose = AndroidComposeTestRule_androidKt.createEmptyComposeRule();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ConfigServer server;

    @Before
    public void startServer() throws Exception {
        // configs() is the folder of bundled config files; port 0 picks a free port.
        server = new ConfigServer(ConfigServer.configs(), 0);
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** The app started from the launcher with this config, and the tab labelled "Settings" tapped. */
    private ActivityController<MainActivity> openSettingsTab(String configUrl) {
        Application app = ApplicationProvider.getApplicationContext();
        AppRun.launch(configUrl);
        ActivityController<MainActivity> main = AppRun.follow();
        tapTab(main.get());
        return main;
    }

    private void tapTab(MainActivity main) {
        View tab = find(main.getWindow().getDecorView(), "Settings");
        // Climbs from the label to the first ancestor with a click listener; the label has to sit
        // inside a clickable view for this to end.
        while (!tab.hasOnClickListeners()) {
            tab = (View) tab.getParent();
        }
        tab.performClick();
        // Waits until Compose has settled after switching tabs, so finders see the settings
        // screen.
        compose.waitForIdle();
    }

    private static View find(View view, String text) {
        // contentEquals compares the CharSequence itself, so styled text matches too; the search
        // is depth-first and returns the first match in child order, or null.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private SemanticsNodeInteraction text(String text) {
        // The three false arguments ask for exact text, case-sensitive, in the merged tree.
        return FindersKt.onNodeWithText(compose, text, false, false, false);
    }

    private SemanticsNodeInteraction toggle(int index) {
        // false selects the merged tree; the index follows the order in which the nodes appear.
        return compose.onAllNodes(FiltersKt.isToggleable(), false).get(index);
    }

    @Test
    public void alertsTabShowsSettingsWhoseToggleStaysSwitchedAndWhoseLinkOpensInApp() {
        ActivityController<MainActivity> main = openSettingsTab(server.url("tabs.json"));
        text("Push notifications").assertExists(null);
        text("All notifications").assertExists(null);
        text("Version 5.0.13").assertExists(null);
        text("More").assertExists(null);
        // The first switch starts on, and one click turns it off.
        AssertionsKt.assertIsOn(toggle(0));
        ActionsKt.performClick(toggle(0));
        AssertionsKt.assertIsOff(toggle(0));

        ActionsKt.performClick(text("Privacy policy"));
        FLinkWebview page = null;
        // Keeps the last FLinkWebview in the fragment list, which the privacy link is expected to
        // have added.
        for (Fragment fragment : main.get().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FLinkWebview) {
                page = (FLinkWebview) fragment;
            }
        }
        WebView webView = page.getView().findViewById(R.id.webview);
        // The privacy policy opened inside the app rather than in an outside browser.
        assertEquals("https://www.example.com/privacy", shadowOf(webView).getLastLoadedUrl());

        // the next start of the app reads the stored switch
        main.pause().stop().destroy();
        openSettingsTab(server.url("tabs.json"));
        AssertionsKt.assertIsOff(toggle(0));
    }

    @Test
    public void logoutItemShowsOnlyWhenLoggedInAndLogsOut() {
        ActivityController<MainActivity> main = openSettingsTab(server.url("tabs.json"));
        text("Log out").assertDoesNotExist();

        // Calls the bridge's login the way the home tab's page would from JavaScript.
        WebView home = main.get().getTab(0).getView().findViewById(R.id.webview);
        ((NativeFunctionsJsBridge) shadowOf(home).getJavascriptInterface("nativeFunctions")).login();
        // Tapping the tab again brings the settings screen back after the login.
        tapTab(main.get());
        ActionsKt.performClick(text("Log out"));
        assertFalse(HUser.instance().isLoggedIn());
        text("Log out").assertDoesNotExist();
    }

    @Test
    public void jsSettingsOpenShowsSettingsOnTheSingleScreenUntilBack() {
        Application app = ApplicationProvider.getApplicationContext();
        AppRun.launch(server.url("single.json"));
        LinkActivity link = AppRun.<LinkActivity>follow().get();
        WebView page = link.findViewById(R.id.webview);
        ((NativeFunctionsJsBridge) shadowOf(page).getJavascriptInterface("nativeFunctions")).settingsOpen();
        text("Version 5.0.13").assertExists(null);
        // The back button is found by its content description "Go Back".
        ActionsKt.performClick(FindersKt.onNodeWithContentDescription(compose, "Go Back", false, false, false));
        // Back hides the settings container on LinkActivity again.
        assertEquals(View.GONE, link.findViewById(R.id.a_link_settings_container).getVisibility());
        text("Version 5.0.13").assertDoesNotExist();
    }

    /** Notification_Sequence adds its toggle, usable only while all notifications are on. */
    @Test
    public void sequenceToggleFollowsTheAllNotificationsToggle() throws Exception {
        // replaceFirst("\\{", ...) puts the Notification_Sequence section straight after the first
        // brace, which opens the top-level object as long as the file starts with it.
        String tabs = new String(Files.readAllBytes(ConfigServer.configs().resolve("tabs.json")));
        Files.write(folder.getRoot().toPath().resolve("app.json"), tabs.replaceFirst("\\{", "{\"Notification_Sequence\": "
                + "{\"Notification_Sequence_Toggle\": true, \"Notification_Sequence_Toggle_Label\": \"Reminders\"},").getBytes());
        // A second server on its own port serves the edited config; try-with-resources closes it,
        // and the @Before server keeps running.
        try (ConfigServer sequence = new ConfigServer(folder.getRoot().toPath(), 0)) {
            openSettingsTab(sequence.url("app.json"));
            text("Reminders").assertExists(null);
            // With the first switch off the sequence switch is disabled; turning it back on
            // enables it again.
            ActionsKt.performClick(toggle(0));
            AssertionsKt.assertIsNotEnabled(toggle(1));
            ActionsKt.performClick(toggle(0));
            AssertionsKt.assertIsEnabled(toggle(1));
            ActionsKt.performClick(toggle(1));
            AssertionsKt.assertIsOff(toggle(1));
            // Read with a default of true, so false can only come from the value stored by the
            // click above.
            assertFalse(UPersistent.getBoolean(ApplicationProvider.getApplicationContext(), "switchForLocalNotifications", true));
        }
    }
}
