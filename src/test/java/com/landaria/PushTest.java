/*
 * Robolectric tests of push handling. Each test launches the tabbed screen from a config server
 * that is created before it and closed after it. Klaviyo messages go straight to the app's
 * messaging service, as Firebase would deliver them, and the tests check which ones become
 * notifications and that tapping one opens its URL through the launcher. Proxy objects stand in
 * for OneSignal's event and notification to drive the app's notification extension. The page's JS
 * bridge feeds a push token and a profile into Klaviyo and the app's stored preferences.
 */
package com.landaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.app.NotificationCompat;
import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.messaging.RemoteMessage;
import com.klaviyo.analytics.Klaviyo;
import com.landaria.loginregister.HUser;
import com.landaria.push.MyKlaviyoPushService;
import com.landaria.push.NotificationServiceExtension;
import com.landaria.ui.activities.LauncherActivity;
import com.landaria.ui.activities.MainActivity;
import com.landaria.ui.compose.fragments.settings.SettingsViewModel;
import com.landaria.ui.fragments.FWebViewAbstract;
import com.landaria.webview.bridges.NativeFunctionsJsBridge;
import com.landaria.ws.utils.UPersistent;
import com.onesignal.notifications.IDisplayableMutableNotification;
import com.onesignal.notifications.INotificationReceivedEvent;

import configserver.ConfigServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;

/** J9: Klaviyo push messages, token and the page's profile calls. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The push URL carried in the message, then expected as the tap intent's data and as the URL a
     * web view finally loads.
     */
    private static final String SALE = "https://www.example.com/sale";

    private final Application app = ApplicationProvider.getApplicationContext();
    private ConfigServer server;

    @Before
    public void startServer() throws Exception {
        server = new ConfigServer(ConfigServer.configs(), 0);
    }

    @After
    public void stopServer() {
        server.close();
    }

    private MainActivity openMain() {
        // followToMain casts what the launcher opens to MainActivity, so this config must lead to
        // the tabbed screen.
        AppRun.launch(server.url("tabs.json"));
        return followToMain();
    }

    /** The tabbed screen the launcher opened, once its first tab's page has loaded. */
    static MainActivity followToMain() {
        Application app = ApplicationProvider.getApplicationContext();
        MainActivity main = AppRun.<MainActivity>follow().get();
        AppRun.loadPage(firstTabWebView(main));
        AppRun.runUntil(() -> true);
        return main;
    }

    static WebView firstTabWebView(MainActivity main) {
        // The cast throws ClassCastException if the first tab is not a web view fragment.
        return ((FWebViewAbstract) main.getTab(0)).getView().findViewById(R.id.webview);
    }

    /** A Klaviyo push message handed to the app's messaging service, as Firebase does. */
    private static void deliver(RemoteMessage message) {
        // A new service instance is built and created for every delivery, so nothing carries over
        // between messages through a service object.
        Robolectric.buildService(MyKlaviyoPushService.class).create().get().onMessageReceived(message);
    }

    private static RemoteMessage klaviyoMessage() {
        // The "_k" entry is what separates this from the plain message in the drop test, which has
        // no "_k" and shows nothing.
        return new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("_k", "{\"Push Platform\": \"android\"}")
                .addData("title", "Sale").addData("body", "Up to 50% off").addData("url", SALE)
                .build();
    }

    private NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    private static WebView webViewWith(View view, String url) {
        // Depth-first search of the view tree, returning the first WebView whose last loaded URL
        // equals url. For example, a decor view holding a layout holding the SALE web view yields
        // that web view two levels down.
        if (view instanceof WebView && url.equals(shadowOf((WebView) view).getLastLoadedUrl())) {
            return (WebView) view;
        }
        // For a view that is not a ViewGroup the loop condition is false at once, so leaves that
        // do not match return null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webViewWith(((ViewGroup) view).getChildAt(i), url);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void pushIsShownAndItsTapOpensTheUrl() throws Exception {
        openMain();
        deliver(klaviyoMessage());

        // get(0) throws IndexOutOfBoundsException if delivery posted no notification.
        Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Sale", shadowOf(shown).getContentTitle().toString());
        // Firing the PendingIntent records the activity start that the next line reads.
        shown.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(SALE, tap.getDataString());

        // The launcher is started with the tap's intent, and followToMain picks up the
        // MainActivity it opens from there.
        Robolectric.buildActivity(LauncherActivity.class, tap).setup();
        MainActivity opened = followToMain();
        assertTrue(AppRun.runUntil(() -> webViewWith(opened.getWindow().getDecorView(), SALE) != null));
    }

    @Test
    public void pushIsDroppedWhenSwitchedOffOrNotFromKlaviyo() {
        openMain();
        // Turns off all notifications, so the Klaviyo message that follows must not be shown.
        new SettingsViewModel(app).onSwitchChanged(app, false, SettingsViewModel.TOGGLE_ALL_NOTIFICATIONS);
        deliver(klaviyoMessage());
        assertEquals(0, shadowOf(notifications()).size());

        // Turns notifications back on, so the second drop comes from the missing "_k" and not from
        // the switch.
        new SettingsViewModel(app).onSwitchChanged(app, true, SettingsViewModel.TOGGLE_ALL_NOTIFICATIONS);
        deliver(new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("title", "Other").build());
        assertEquals(0, shadowOf(notifications()).size());
    }

    /** OneSignal hands the app's extension a notification without a title: it is still built. */
    @Test
    public void oneSignalNotificationWithoutTitleIsBuilt() {
        NotificationCompat.Extender[] extender = new NotificationCompat.Extender[1];
        // Only setExtender and getBody are served: the extender is captured for later use, and
        // every other call, including the title getter, returns null.
        Object notification = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IDisplayableMutableNotification.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("setExtender")) extender[0] = (NotificationCompat.Extender) args[0];
                    return method.getName().equals("getBody") ? "Up to 50% off" : null;
                });
        // This event proxy returns the same notification proxy from every method called on it.
        new NotificationServiceExtension().onNotificationReceived((INotificationReceivedEvent) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{INotificationReceivedEvent.class}, (proxy, method, args) -> notification));
        // Applying the captured extender to a fresh builder shows what the app set up without a
        // real OneSignal display.
        Notification built = extender[0].extend(new NotificationCompat.Builder(app, "push")).build();
        assertEquals("", shadowOf(built).getContentTitle().toString());
        assertEquals("Up to 50% off", shadowOf(built).getContentText().toString());
    }

    @Test
    public void newTokenAndProfileFromThePageAreKept() throws Exception {
        MainActivity main = openMain();
        Robolectric.buildService(MyKlaviyoPushService.class).create().get().onNewToken("token-1");
        assertEquals("token-1", Klaviyo.INSTANCE.getPushToken());

        WebView web = firstTabWebView(main);
        NativeFunctionsJsBridge page = (NativeFunctionsJsBridge) shadowOf(web).getJavascriptInterface("nativeFunctions");
        page.klaviyoSetExternalUserId("user-7");
        page.klaviyoSetEmail("user7@example.com");
        page.klaviyoSetAttributes("{\"news\": true, \"sales\": false}");
        // After news is set true and then deleted, and sales is set false, both flags must be
        // stored as false, because the default of true makes an absent key fail.
        page.klaviyolDeleteAttributes(new String[] {"news"});
        assertEquals("user-7", Klaviyo.INSTANCE.getExternalId());
        assertEquals("user-7", new JSONObject(page.getDeviceInfo()).getString("pushExternalId"));
        assertFalse(UPersistent.getBoolean(app, "tag_news", true));
        assertFalse(UPersistent.getBoolean(app, "tag_sales", true));

        page.klaviyoResetProfile();
        assertEquals("", UPersistent.getString(app, HUser.SHARED_PREF_EXTERNAL_USER_ID_KLAVIYO, ""));
    }
}
