/*
 * Drives the launcher against configs from local servers and checks where startup ends: the tab
 * screen, the single-page screen, or the page-unavailable overlay with its email and retry
 * buttons. A fresh server over the shared configs is started before and closed after each test;
 * tests that need a broken or absent config build their own. startedActivity polls the app until
 * an activity start is pending and returns it without taking it off the queue.
 */
package com.landaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.landaria.config.managers.MConfigSingletonBase;
import com.landaria.ui.activities.LauncherActivity;
import com.landaria.ui.activities.LinkActivity;
import com.landaria.ui.activities.MainActivity;
import com.landaria.ui.customviews.PageUnavailableOverlayView;
import com.landaria.ws.utils.UPersistent;

import configserver.ConfigServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** J1 and J2: the launcher reads the bundled config, downloads the remote one and opens the content screen. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    private ConfigServer server;

    @Before
    public void startServer() throws Exception {
        server = new ConfigServer(ConfigServer.configs(), 0);
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * The one-slot array lets the lambda hand out the intent it peeked at. If the wait gives up
     * with nothing started, null comes back and the caller fails on getComponent.
     */
    private Intent startedActivity() {
        Application app = ApplicationProvider.getApplicationContext();
        Intent[] next = new Intent[1];
        AppRun.runUntil(() -> (next[0] = shadowOf(app).peekNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void tabsConfigOpensMainActivity() {
        AppRun.launch(server.url("tabs.json"));
        Intent next = startedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    /** J2: a config that can't be had shows the overlay; its retry loads the config again a second later. */
    @Test
    public void configFailureShowsOverlayAndRetryLoadsAgain() throws Exception {
        Path served = Files.createTempDirectory("configs");
        Path config = served.resolve("app.json");
        // An HTML body in place of JSON makes the served config unreadable.
        Files.write(config, "<html>not a config</html>".getBytes());
        try (ConfigServer badServer = new ConfigServer(served, 0)) {
            // the configuration chosen on the selection screen, stored as the app stores it
            Context context = ApplicationProvider.getApplicationContext();
            // Stored under the override key, this is the URL startup loads although launch is
            // given none; the value comes before the key in this call.
            UPersistent.setString(context, badServer.url("app.json"), MConfigSingletonBase.SHARED_PREF_REMOTE_OVERRIDDEN_URL_STRING);
            LauncherActivity launcher = AppRun.launch(null).get();
            PageUnavailableOverlayView overlay = launcher.findViewById(R.id.page_unavailable_overlay_content_view);
            assertTrue(AppRun.runUntil(overlay::isVisible));
            TextView label = overlay.findViewById(R.id.page_unavailable_overlay_label);
            assertEquals(context.getString(R.string.config_server_unavailable), label.getText().toString());

            overlay.findViewById(R.id.page_unavailable_overlay_try_send_email_card).performClick();
            // getNextStartedActivity takes the email intent off the queue, so the later peek sees
            // only what the retry starts.
            Intent email = shadowOf((Application) context).getNextStartedActivity();
            assertEquals("support@app-support.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

            // The bad file is swapped for a valid config before the retry, so the second load
            // succeeds.
            Files.copy(ConfigServer.configs().resolve("tabs.json"), config, StandardCopyOption.REPLACE_EXISTING);
            overlay.findViewById(R.id.page_unavailable_overlay_try_again_card).performClick();
            assertFalse(overlay.isVisible());
            // Work posted for the 1 s mark stays pending: idle() runs only what is due and does
            // not move the clock, so the null below shows the retry waits for its delay rather
            // than starting at once.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
            for (int i = 0; i < 25; i++) { // half a second of real time, the looper's clock held just short of 1 s
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertNull(shadowOf((Application) context).peekNextStartedActivity());
            // startedActivity's wait then lets the delayed load run on to the tab screen.
            assertEquals(MainActivity.class.getName(), startedActivity().getComponent().getClassName());
        }
    }

    /** J2: a bundled config without a main page, and no remote one to wait for, shows the overlay. */
    @Test
    public void bundledConfigWithoutMainPageShowsOverlay() throws Exception {
        // a build whose bundled assets/appConfig.json has neither: an asset path laid over the build's
        File apk = Files.createTempFile("bundle", ".apk").toFile();
        // The file is a zip holding one entry, an appConfig.json whose main page URL is empty.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/appConfig.json"));
            zip.write("{\"General\": {\"Main_Page_URL\": \"\"}}".getBytes(StandardCharsets.UTF_8));
        }
        Context context = ApplicationProvider.getApplicationContext();
        // addAssetPath is not public API, so it is reached by reflection, and it is called before
        // launch so the launcher reads this asset.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(context.getAssets(), apk.getPath());
        // No config URL is passed to launch here.
        LauncherActivity launcher = AppRun.launch(null).get();
        PageUnavailableOverlayView overlay = launcher.findViewById(R.id.page_unavailable_overlay_content_view);
        assertTrue(AppRun.runUntil(overlay::isVisible));
    }

    @Test
    public void configWithoutTabsOpensLinkActivityWithMainPage() {
        AppRun.launch(server.url("single.json"));
        Intent next = startedActivity();
        assertEquals(LinkActivity.class.getName(), next.getComponent().getClassName());
        // single.json has no tab items, so its main page goes to the single-page screen; the false
        // default makes a missing preload extra fail the check.
        assertEquals("https://www.example.com/", next.getStringExtra("url"));
        assertTrue(next.getBooleanExtra("need_to_preload", false));
    }
}
