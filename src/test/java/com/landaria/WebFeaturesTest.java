package com.landaria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.print.*;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.*;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.core.app.ApplicationProvider;

import com.landaria.ui.activities.MainActivity;
import com.landaria.webview.bridges.NativeFunctionsJsBridge;

import configserver.ConfigServer;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowWebView;

/** J10, J11, J17-J20: a tab's web view clients and JS interfaces called as the WebView calls them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebFeaturesTest.RecordingWebView.class, WebFeaturesTest.RecordingPrintManager.class,
        WebFeaturesTest.PlatformFileChooserParams.class})
public class WebFeaturesTest {

    /**
     * The WebView, keeping every URL and script it is given (the stock shadow keeps the last), and
     * the nativeFunctions interface each URL's page gets.
     */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        final List<String> loads = new ArrayList<>();
        final List<String> scripts = new ArrayList<>();
        final Map<String, Object> nativeFunctionsAtLoad = new HashMap<>();

        @Implementation @Override
        protected void loadUrl(String url, Map<String, String> headers) {
            loads.add(url);
            nativeFunctionsAtLoad.put(url, getJavascriptInterface("nativeFunctions"));
            super.loadUrl(url, headers);
        }

        @Implementation @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        final List<String> jobs = new ArrayList<>();

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            jobs.add(name);
            return null;
        }
    }

    /** The WebView's reading of a chooser result, which Robolectric lacks. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class PlatformFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            return resultCode == Activity.RESULT_OK && data != null ? new Uri[]{data.getData()} : null;
        }
    }

    private static final String NEWS = "https://www.example.com/news";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = ApplicationProvider.getApplicationContext();
    private ConfigServer server;
    private MainActivity main;
    private WebView web;

    @After
    public void stopServer() {
        server.close();
    }

    /** MainActivity opened from the launcher with two web tabs and the given config sections; web is the first tab's. */
    private void open(String sections) throws Exception {
        String config = "{'General':{'Main_Page_URL':'https://www.example.com/'},'Navigation':{'Android_Pull_To_Refresh':true},"
                + "'Tab_Menu':{'Show_Tab_Menu':true,'Tab_Items':["
                + "{'Type':'webview','Label':{'en':'Home'},'URL':'https://www.example.com/','Icon_Font_Name':'fa-home'},"
                + "{'Type':'webview','Label':{'en':'Shop'},'URL':'https://www.example.com/shop','Icon_Font_Name':'fa-star'}]}"
                + sections + "}";
        Files.write(folder.getRoot().toPath().resolve("app.json"), config.replace('\'', '"').getBytes());
        server = new ConfigServer(folder.getRoot().toPath(), 0);
        AppRun.launch(server.url("app.json"));
        main = AppRun.<MainActivity>follow().get();
        assertTrue(AppRun.runUntil(() -> main.getTab(0) != null && main.getTab(0).getView() != null));
        web = main.getTab(0).getView().findViewById(R.id.webview);
    }

    private RecordingWebView recorded() {
        return Shadow.extract(web);
    }

    private NativeFunctionsJsBridge nativeFunctions() {
        return (NativeFunctionsJsBridge) shadowOf(web).getJavascriptInterface("nativeFunctions");
    }

    private static final String SEQUENCE = ",'Notification_Sequence':{'Enable_Notification_Sequence':true,'Notifications':["
            + "{'Title':'Welcome','Content':'Have a look','URL':'https://www.example.com/new','Timer':'0','Language_Regex':'en'},"
            + "{'Title':'Still there?','Content':'Come back','URL':'https://www.example.com/deals','Timer':'20','Language_Regex':'en'},"
            + "{'Title':'Bienvenue','Content':'Default','URL':'https://www.example.com/fr','Timer':'0','Language_Regex':'default'}]}";

    private List<ScheduledAlarm> alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    private void fire(ScheduledAlarm alarm) {
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm);
        AppRun.runUntil(() -> true);
    }

    private static String title(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent().getStringExtra("notificationTitle");
    }

    /** J10 */
    @Test
    public void localNotificationSequenceIsScheduledShownAndCancelled() throws Exception {
        open(SEQUENCE);
        nativeFunctions().scheduleLocalNotifications();
        assertEquals(1, alarms().size());
        ScheduledAlarm first = alarms().get(0);
        assertEquals("Welcome", title(first));

        // fired with the app in the background: the step is shown, the next set 20 minutes on
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
        fire(first);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notifications).size());
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Welcome", shadowOf(shown).getContentTitle().toString());
        ScheduledAlarm second = alarms().get(0);
        assertEquals("Still there?", title(second));
        assertEquals(20, Math.round((second.triggerAtTime - System.currentTimeMillis()) / 60_000.0));

        shown.contentIntent.send();
        AppRun.runUntil(() -> true);
        Intent tapped = shadowOf(app).getNextStartedActivity();
        assertEquals("com.landaria.ui.activities.LauncherActivity", tapped.getComponent().getClassName());
        assertEquals("https://www.example.com/new", tapped.getStringExtra("urlNotification"));

        // cancelled: the pending step shows nothing and sets no further alarm
        nativeFunctions().cancelLocalNotifications();
        fire(second);
        assertEquals(1, shadowOf(notifications).size());
        assertTrue(alarms().isEmpty());
    }

    /** J10: a device language no step names takes the "default" steps. */
    @Test
    public void notificationSequenceFallsBackToDefaultLanguage() throws Exception {
        Locale device = Locale.getDefault();
        try {
            Locale.setDefault(Locale.FRENCH);
            open(SEQUENCE);
            nativeFunctions().scheduleLocalNotifications();
            assertEquals("Bienvenue", title(alarms().get(0)));
        } finally {
            Locale.setDefault(device);
        }
    }

    /** J11 */
    @Test
    public void finishedPageGetsDeviceInfo() throws Exception {
        open("");
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://www.example.com/");
        String info = nativeFunctions().getDeviceInfo();
        assertTrue(recorded().scripts.stream().anyMatch(s -> s.endsWith(" = JSON.parse('" + info + "')")));
        JSONObject json = new JSONObject(info);
        assertEquals("com.example.shopapp", json.getString("appId"));
        assertEquals("android", json.getString("os"));
        assertEquals(Build.VERSION.RELEASE, json.getString("osVersion"));
    }

    /** A page's file input accepting these types. */
    private static WebChromeClient.FileChooserParams fileInput(String accept) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{accept}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    /** J17 */
    @Test
    public void fileInputOpensChooserAndGetsTheChosenFile() throws Exception {
        open("");
        List<Uri[]> answers = new ArrayList<>();
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, fileInput(".pdf, image/png")));
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertArrayEquals(new String[]{"application/pdf", "image/png"}, pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));

        Uri file = Uri.parse("content://com.android.providers.downloads.documents/document/12");
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, answers.get(0));
    }

    /** J17: for images, camera apps are offered a file of the app's to write the photo to. */
    @Test
    public void imageInputOffersTheCameraAFileOfTheApp() throws Exception {
        open("");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        List<Uri[]> answers = new ArrayList<>();
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, fileInput("image/*"));
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(Arrays.asList("content", "com.example.storeapp.fileprovider"), Arrays.asList(photo.getScheme(), photo.getAuthority()));
        assertEquals(Intent.FLAG_GRANT_WRITE_URI_PERMISSION, capture.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // the camera app reports success but wrote no photo: the page is answered with none
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(Collections.singletonList(null), answers);
    }

    private static class PageRequest extends PermissionRequest {
        final String[] resources;
        String[] granted;
        boolean denied;

        PageRequest(String... resources) { this.resources = resources; }
        public Uri getOrigin() { return Uri.parse("https://www.example.com/"); }
        public String[] getResources() { return resources; }
        public void grant(String[] resources) { granted = resources; }
        public void deny() { denied = true; }
    }

    /** J18 */
    @Test
    public void pagePermissionsFollowConfigAndRuntimePermissions() throws Exception {
        open(",'App_Permissions':{'Android_Enable_Location':true}");
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        boolean[] located = {false};
        chrome.onGeolocationPermissionsShowPrompt("https://www.example.com/", (origin, allow, retain) -> located[0] = allow);
        assertTrue(located[0]);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, shadowOf(main).getLastRequestedPermission().requestedPermissions);

        // camera allowed on the device, microphone not yet: the page gets the camera and the user is asked for the microphone
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PageRequest call = new PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(call);
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, call.granted);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        PageRequest microphone = new PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(microphone);
        assertTrue(microphone.denied);
    }

    /** J19 */
    @Test
    public void fullScreenPrintingAndInjections() throws Exception {
        open(",'Printing':{'Enable_Printing':true,'Regex':'/print/'}"
                + ",'Code_Injecting':{'Code_Injecting_Items':[{'Regex':'/shop','Code':'<style>body{font-family:\\u0027Noto Sans\\u0027}\\nh1{color:red}</style>'},"
                + "{'Regex':'/shop','Code':'<script>document.body.style.color=\\u0027red\\u0027</script>'},"
                + "{'Code_Url':'https://cdn.example.com/app.js','Type':'js'}]}"
                + ",'Parameter_Injection':{'Enabled':true,'Parameter':'app=1','Exclusion_Rules':[{'Regex':'.*/checkout.*'}]}");
        WebViewClient client = shadowOf(web).getWebViewClient();
        View video = new View(main);
        boolean[] left = {false};
        shadowOf(web).getWebChromeClient().onShowCustomView(video, () -> left[0] = true);
        View fullscreen = main.getTab(0).getView().findViewById(R.id.fullscreen);
        View tabBar = (View) main.findViewById(R.id.tab_bar_top_separator).getParent();
        assertSame(fullscreen, video.getParent());
        assertEquals(Arrays.asList(View.VISIBLE, View.GONE), Arrays.asList(fullscreen.getVisibility(), tabBar.getVisibility()));
        main.onBackPressed();
        assertTrue(left[0] && video.getParent() == null && tabBar.getVisibility() == View.VISIBLE && !main.isFinishing());

        RecordingPrintManager printer = Shadow.extract(main.getSystemService(Context.PRINT_SERVICE));
        client.onPageFinished(web, "https://www.example.com/print/order-7");
        client.onPageFinished(web, NEWS);
        assertEquals(Collections.singletonList("Print"), printer.jobs);

        List<String> scripts = recorded().scripts;
        client.onPageCommitVisible(web, "https://www.example.com/shop");
        // the style block, over two lines and with quotes, becomes the page's style; the script runs as given
        String style = scripts.stream().filter(script -> script.contains("createElement('style')")).findFirst().get();
        assertEquals("body{font-family:'Noto Sans'}\nh1{color:red}", AppRun.runInPage(Map.of(), style, "document.head.children[0].innerHTML"));
        assertTrue(scripts.contains("document.body.style.color='red'"));
        assertTrue(scripts.stream().anyMatch(s -> s.contains("script.setAttribute('src', 'https://cdn.example.com/app.js')")));
        scripts.clear();
        client.onPageCommitVisible(web, NEWS);
        assertFalse(scripts.stream().anyMatch(s -> s.contains("color:red") || s.contains("color='red'")));

        assertTrue(AppRun.tapLink(web, NEWS));
        assertEquals(NEWS + "?app=1", shadowOf(web).getLastLoadedUrl());
        assertTrue(AppRun.tapLink(web, "https://www.example.com/checkout"));
        assertEquals("https://www.example.com/checkout", shadowOf(web).getLastLoadedUrl());
    }

    /** J20 */
    @Test
    public void pullToRefreshOfflineBannerAndPageUnavailableRetry() throws Exception {
        open("");
        WebViewClient client = shadowOf(web).getWebViewClient();
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        View page = main.getTab(0).getView();
        SwipeRefreshLayout swipe = page.findViewById(R.id.swipe_to_refresh_container);
        int loads = recorded().loads.size();
        pull(swipe);
        assertEquals(Arrays.asList(loads + 1, "https://www.example.com/"), Arrays.asList(recorded().loads.size(), shadowOf(web).getLastLoadedUrl()));
        assertTrue(swipe.isRefreshing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(swipe.isRefreshing());

        // offline: the banner shows when a page starts, and the failed page shows the overlay
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        web.loadUrl(NEWS); // the WebView following a link in the page
        client.onPageStarted(web, NEWS, null);
        TextView banner = main.findViewById(R.id.message_banner_text);
        assertEquals(View.VISIBLE, main.findViewById(R.id.message_banner).getVisibility());
        assertEquals(app.getString(R.string.no_network_msg_banner), banner.getText().toString());
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_INTERNET_DISCONNECTED", NEWS);
        client.onPageFinished(web, NEWS);
        View overlay = page.findViewById(R.id.page_unavailable_overlay_content_view);
        assertEquals(View.VISIBLE, overlay.getVisibility());

        // retry, once the network is back, loads the page again
        loads = recorded().loads.size();
        shadowOf(connectivity).setActiveNetworkInfo(network);
        overlay.findViewById(R.id.page_unavailable_overlay_try_again_card).performClick();
        assertEquals(Arrays.asList(loads + 1, NEWS), Arrays.asList(recorded().loads.size(), shadowOf(web).getLastLoadedUrl()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, overlay.getVisibility());

        // the page's renderer is gone: the dead web view is destroyed
        client.onRenderProcessGone(web, new RenderProcessGoneDetail() {
            public boolean didCrash() { return false; }
            public int rendererPriorityAtExit() { return 0; }
        });
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    /** The user pulls the page down: what the pull gesture calls. */
    private static void pull(SwipeRefreshLayout swipe) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** J20: once refreshed, the tab's later loads report their progress: the splash shown on login gives way. */
    @Test
    public void refreshedTabStillReportsProgress() throws Exception {
        open(",'Login':{'Modal_Login_Enabled':true,'Login_URL':'https://www.example.com/login'}");
        AppRun.loadPage(web);
        pull(main.getTab(0).getView().findViewById(R.id.swipe_to_refresh_container));
        AppRun.loadPage(web);

        nativeFunctions().login();
        View splash = main.findViewById(R.id.splashscreen_frag_container);
        assertTrue(AppRun.runUntil(() -> splash.getVisibility() == View.VISIBLE));
        AppRun.loadPage(web);
        assertTrue(AppRun.runUntil(() -> splash.getVisibility() != View.VISIBLE));
    }
}
