package com.landaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import com.landaria.ui.activities.LinkActivity;
import com.landaria.ui.activities.MainActivity;

import configserver.ConfigServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J1: the launcher reads the bundled config, downloads the remote one and opens the content screen. */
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

    @Test
    public void configWithoutTabsOpensLinkActivityWithMainPage() {
        AppRun.launch(server.url("single.json"));
        Intent next = startedActivity();
        assertEquals(LinkActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://www.example.com/", next.getStringExtra("url"));
        assertTrue(next.getBooleanExtra("need_to_preload", false));
    }
}
