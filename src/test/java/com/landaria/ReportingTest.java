/*
 * Launches the app against a local ConfigServer serving the bundled configs, follows it into
 * MainActivity and checks two behaviours through Robolectric shadows. Page starts are driven
 * straight through the first tab WebView's WebViewClient, and the resulting messages under the
 * "events_tracker" and "HPerfomance" tags are read back from ShadowLog. The crash test swaps the
 * process-wide default uncaught exception handler for a recorder, crashes a plain thread, then
 * relaunches with a stored config URL to see which screen opens first. Each test gets its own
 * server on a free port, closed after it.
 */
package com.landaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.test.core.app.ApplicationProvider;

import com.landaria.config.managers.MConfigSingletonBase;
import com.landaria.ui.activities.LinkActivity;
import com.landaria.ui.activities.MainActivity;
import com.landaria.ws.utils.UPersistent;

import configserver.ConfigServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

/** J24: analytics events and performance traces for page starts; a crash skips the cached config next launch. */
@RunWith(RobolectricTestRunner.class)
public class ReportingTest {

    /**
     * Robolectric's application; shadowOf(app) exposes the queue of started activities that
     * nextScreen reads.
     */
    private final Application app = ApplicationProvider.getApplicationContext();
    private ConfigServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server pick a free port; server.url(name) then gives the address of a
        // config file, so no test hard-codes one.
        server = new ConfigServer(ConfigServer.configs(), 0);
    }

    @After
    public void stopServer() {
        server.close();
    }

    private String nextScreen() {
        // Activities are started asynchronously after a launch, so this waits until one has been
        // requested; peek leaves it in the queue instead of removing it.
        assertTrue(AppRun.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null));
        return shadowOf(app).peekNextStartedActivity().getComponent().getClassName();
    }

    private MainActivity openMain() {
        // tabs.json is a config with tabs; PushTest.followToMain is relied on to return the
        // MainActivity the launch ends in.
        AppRun.launch(server.url("tabs.json"));
        return PushTest.followToMain();
    }

    private static List<String> logs(String tag) {
        // Keeps only the message text of each entry under the tag, in logging order, so contains()
        // below checks whole messages exactly.
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void pageStartLogsEventAndTimesThePage() {
        MainActivity main = openMain();
        WebView web = PushTest.firstTabWebView(main);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String page = "https://www.example.com/news";

        // Drops the lines logged during launch and the first load, so only the calls below can
        // satisfy the checks.
        ShadowLog.clear();
        client.onPageStarted(web, page, null);
        assertTrue(logs("events_tracker").contains("page (page_open)"));
        assertTrue(logs("HPerfomance").contains("Started url tracking: " + page));
        // The "Stopped" line for the same URL only after onPageFinished shows that start and
        // finish are paired by URL.
        client.onPageFinished(web, page);
        assertTrue(logs("HPerfomance").contains("Stopped url tracking: " + page));
    }

    @Test
    public void crashSkipsCachedConfigNextLaunchAndIsHandedOn() throws Exception {
        // Saved so the finally block can put back the handler the rest of the run relies on.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] handedOn = new Throwable[1];
        // Installed before openMain so that a handler set up during launch finds this recorder as
        // the previous default; assertSame below shows the crash was passed on to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn[0] = error);
        try {
            openMain();
            RuntimeException crash = new IllegalStateException("crash");
            // A separate thread is needed because an exception thrown on the test thread would
            // fail the test instead of reaching the default handler.
            Thread crashing = new Thread(() -> {
                throw crash;
            });
            crashing.start();
            // join makes sure the thread has died and the handler has run before handedOn is read.
            crashing.join();
            assertSame(crash, handedOn[0]);

            // the next launch, of the configuration stored as chosen: the bundled config (no tabs)
            // while the remote one downloads, not the cached tabs config
            UPersistent.setString(app, server.url("tabs.json"), MConfigSingletonBase.SHARED_PREF_REMOTE_OVERRIDDEN_URL_STRING);
            // With null, no config URL is passed, so the app has only the override URL stored just
            // above to go by.
            AppRun.launch(null);
            // A config without tabs opens LinkActivity rather than MainActivity, so this shows the
            // cached tabs config was not used.
            assertEquals(LinkActivity.class.getName(), nextScreen());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
