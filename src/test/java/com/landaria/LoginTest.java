package com.landaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;
import androidx.test.core.app.ApplicationProvider;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.internal.ProfileInformationCache;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;
import com.landaria.loginregister.HUser;
import com.landaria.ui.activities.LinkActivity;
import com.landaria.ui.activities.MainActivity;
import com.landaria.ui.fragments.FLinkWebview;
import com.landaria.webview.bridges.BlobDownloadInterface;
import com.landaria.webview.bridges.DOMGatheringBridge;
import com.landaria.webview.bridges.NativeFunctionsJsBridge;
import com.sun.net.httpserver.HttpServer;

import configserver.ConfigServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** J12 login modal, J13 server login check, J14 social login and pop-ups. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebFeaturesTest.RecordingWebView.class)
public class LoginTest {

    private static final String MAIN = "https://www.example.com/";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = ApplicationProvider.getApplicationContext();
    private ConfigServer server;

    @Before
    public void startServer() throws IOException {
        server = new ConfigServer(folder.getRoot().toPath(), 0);
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** The app launched with this config (' for "), followed into the screen it opens. */
    private LinkActivity open(String name, String json) throws IOException {
        // A null json keeps the file already written under that name, so the same config can be
        // launched again. Any ' in the config turns into ", so values cannot hold an apostrophe.
        if (json != null) Files.write(folder.getRoot().toPath().resolve(name), json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        // Empties Robolectric's queue of started activities, so whatever is queued afterwards
        // comes from this launch.
        while (shadowOf(app).getNextStartedActivity() != null) { } // earlier screens' requests
        AppRun.launch(server.url(name));
        LinkActivity activity = AppRun.<LinkActivity>follow().get();
        AppRun.runUntil(() -> true);
        return activity;
    }

    private static String loginConfig(String loginFields) {
        // loginFields goes inside the Login object, and the trailing "}}" closes it and the root.
        // A caller can end Login early with "}," and open another section, which the trailing
        // braces then close. For example, "'Login_Method':'default'},'Navigation':{'X':true" gives
        // {"Login":{…"Login_Method":"default"},"Navigation":{"X":true}}.
        return "{'General':{'Main_Page_URL':'" + MAIN + "'},'Login':{'Modal_Login_Enabled':true,'Login_URL':'"
                + MAIN + "login'," + loginFields + "}}";
    }

    private static WebView webView(FragmentActivity activity, int containerId) {
        return activity.getSupportFragmentManager().findFragmentById(containerId).requireView().findViewById(R.id.webview);
    }

    private static boolean loggedIn() {
        return HUser.instance().isLoggedIn();
    }

    /** The user submits the page's form with this user id in its input; the listener the app injected runs. */
    private static void submitForm(WebView web, String userId) {
        // Each page load can inject the listener again, so the reduce keeps the last script that
        // names the bridge. get() throws if none was injected.
        String listener = Shadow.<WebFeaturesTest.RecordingWebView>extract(web).scripts.stream()
                .filter(script -> script.contains("formSubmitSlideBridge")).reduce((first, last) -> last).get();
        // The input is defined before the listener's script runs, and the listeners are called
        // last with an empty event object.
        AppRun.runInPage(Map.of("formSubmitSlideBridge", shadowOf(web).getJavascriptInterface("formSubmitSlideBridge")),
                "inputs.user_login = {value: '" + userId + "'};", listener, "submitListeners.forEach(function (listener) { listener({}); });");
    }

    @Test
    public void loginModalShowsOnStartLogsInThroughTheFormAndFollowsJsCalls() throws Exception {
        LinkActivity activity = open("login.json", loginConfig("'Show_Login_On_Start':true,"
                + "'Login_Complete_Regex':'https://www[.]example[.]com/welcome.*',"
                + "'Signup_URL':'" + MAIN + "signup','Android_Signup_Form_InputId':'user_login'"));
        View modal = activity.findViewById(R.id.f_login_container);
        assertEquals(View.VISIBLE, modal.getVisibility());
        WebView login = webView(activity, R.id.f_login_container);
        assertEquals(MAIN + "login", shadowOf(login).getLastLoadedUrl());

        // The login form hands its user id to the bridge, then the page lands on the success URL.
        AppRun.loadPage(login);
        submitForm(login, "alice");
        AppRun.tapLink(login, MAIN + "welcome");
        assertTrue(AppRun.runUntil(() -> modal.getVisibility() == View.GONE));
        assertEquals("alice", HUser.instance().getUserId());
        assertTrue(loggedIn());
        WebView main = webView(activity, R.id.a_link_fragment_container);
        assertEquals(MAIN, shadowOf(main).getLastLoadedUrl());

        NativeFunctionsJsBridge page = js(activity, R.id.a_link_fragment_container, "nativeFunctions");
        assertTrue(page.isLoggedIn());
        page.logout();
        assertTrue(AppRun.runUntil(() -> modal.getVisibility() == View.VISIBLE));
        assertFalse(page.isLoggedIn());
        // The modal shows the sign-up page: its form hands its user id too, and the user is logged in
        // again when the page lands on the success URL.
        login = webView(activity, R.id.f_login_container);
        login.loadUrl(MAIN + "signup");
        AppRun.loadPage(login);
        submitForm(login, "bob");
        AppRun.tapLink(login, MAIN + "welcome");
        assertTrue(AppRun.runUntil(() -> modal.getVisibility() == View.GONE));
        assertEquals("bob", HUser.instance().getUserId());
        assertTrue(page.isLoggedIn());

        // The login page closes the modal itself, with the nativeFunctions it was loaded with.
        page.logout();
        assertTrue(AppRun.runUntil(() -> modal.getVisibility() == View.VISIBLE));
        login = webView(activity, R.id.f_login_container);
        ((NativeFunctionsJsBridge) Shadow.<WebFeaturesTest.RecordingWebView>extract(login).nativeFunctionsAtLoad.get(MAIN + "login")).closeModal();
        assertTrue(AppRun.runUntil(() -> modal.getVisibility() == View.GONE));
        page.login();
        assertTrue(page.isLoggedIn());
    }

    /** The page finished at progress 100, as the WebView reports it. */
    private static void finishAtFullProgress(WebView webView, String url) throws Exception {
        // The WebView's provider is swapped for a proxy that answers getProgress with 100 and
        // hands every other call to the old provider. WebViewProvider is a hidden interface, so it
        // is named by string. A second call wraps the first proxy, and getProgress still answers
        // 100.
        Object provider = ReflectionHelpers.getField(webView, "mProvider");
        ReflectionHelpers.setField(webView, "mProvider", Proxy.newProxyInstance(WebView.class.getClassLoader(),
                new Class<?>[]{Class.forName("android.webkit.WebViewProvider")},
                (proxy, method, args) -> method.getName().equals("getProgress") ? 100 : method.invoke(provider, args)));
        // The client's callback is called directly; the page itself does not finish.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
    }

    /** The JS interface object the app installed under that name on the web view of that container. */
    @SuppressWarnings("unchecked")
    private static <T> T js(FragmentActivity activity, int containerId, String name) {
        // Unchecked: a caller expecting the wrong bridge type fails with ClassCastException where
        // the result is assigned.
        return (T) shadowOf(webView(activity, containerId)).getJavascriptInterface(name);
    }

    private static void pageHtml(LinkActivity activity, String html) {
        LoginTest.<DOMGatheringBridge>js(activity, R.id.f_login_container, "HtmlViewer").showHTML(html);
    }

    private static void jsLogout(LinkActivity activity) {
        LoginTest.<NativeFunctionsJsBridge>js(activity, R.id.a_link_fragment_container, "nativeFunctions").logout();
    }

    @Test
    public void eachLoginMethodDetectsLoginSignupAndLogout() throws Exception {
        // default: URL rules (with links opening in new screens, every link passes the modal).
        LinkActivity activity = open("default.json", loginConfig("'Login_Method':'default',"
                + "'Login_Complete_Regex':'https://www[.]example[.]com/welcome.*',"
                + "'Signup_Complete_Regex':'https://www[.]example[.]com/registered.*',"
                + "'Logout_Complete_Regex':'https://www[.]example[.]com/bye.*'},"
                + "'Navigation':{'Android_Open_Internal_Links_In_A_New_Screen':true"));
        AppRun.tapLink(webView(activity, R.id.f_login_container), MAIN + "welcome");
        assertTrue("default login", loggedIn());
        AppRun.tapLink(webView(activity, R.id.a_link_fragment_container), MAIN + "bye");
        assertFalse("default logout", loggedIn());
        // This check passes at once.
        AppRun.runUntil(() -> true);
        AppRun.tapLink(webView(activity, R.id.f_login_container), MAIN + "registered");
        assertTrue("default signup", loggedIn());
        AppRun.tapLink(webView(activity, R.id.a_link_fragment_container), MAIN + "bye");

        // content: strings in the HTML of the modal's page.
        activity = open("content.json", loginConfig("'Login_Method':'content',"
                + "'Login_Complete_String_Messages':['Welcome back'],'Signup_Complete_String_Messages':['Thanks for joining']"));
        pageHtml(activity, "<p>Welcome back</p>");
        assertTrue("content login", loggedIn());
        jsLogout(activity);
        // Null json: content.json from the step above is launched again.
        activity = open("content.json", null);
        pageHtml(activity, "<p>Thanks for joining</p>");
        assertTrue("content signup", loggedIn());
        jsLogout(activity);

        // cookie_count: more cookies for the login URL once a page of the modal has loaded.
        CookieManager cookies = CookieManager.getInstance();
        activity = open("count.json", loginConfig("'Login_Method':'cookie_count'"));
        WebView login = webView(activity, R.id.f_login_container);
        // No cookie for the login URL yet, so a finished page must not log the user in.
        finishAtFullProgress(login, MAIN + "login");
        assertFalse(loggedIn());
        // The cookie count for the login URL goes from 0 to 1 between the two finishes.
        cookies.setCookie(MAIN + "login", "session=1");
        finishAtFullProgress(login, MAIN + "login");
        assertTrue("cookie_count login", loggedIn());
        jsLogout(activity);

        // cookie_name: a cookie matching the name and value rules, on the cookie URLs.
        activity = open("name.json", loginConfig("'Login_Method':'cookie_name',"
                + "'Regex_Cookie_URL':{'Rules':[{'Regex':'https://www[.]example[.]com/.*'}]},"
                + "'Regex_Cookie_Name':' ?logged_in=.*','Regex_Cookie_Value':'yes'"));
        WebView main = webView(activity, R.id.a_link_fragment_container);
        // Right name but wrong value: the value rule only accepts yes.
        cookies.setCookie(MAIN, "logged_in=no");
        AppRun.tapLink(main, MAIN + "account");
        assertFalse(loggedIn());
        cookies.setCookie(MAIN, "logged_in=yes");
        AppRun.tapLink(main, MAIN + "account");
        assertTrue("cookie_name login", loggedIn());
        // A null callback: no result is wanted, and the next tap checks that the user is logged
        // out.
        cookies.removeAllCookies(null);
        AppRun.tapLink(main, MAIN + "account");
        assertFalse("cookie_name logout", loggedIn());
    }

    /** Runs the app until the server answered that many checks and the app took the answer. */
    private static void answered(AtomicInteger checks, int count) {
        // First waits for the server's count. Then runs with a condition that never holds, for the
        // whole 500 bound, so the app has time to handle the last answer.
        AppRun.runUntil(() -> checks.get() >= count);
        AppRun.runUntil(() -> false, 500);
    }

    @Test
    public void serverCheckSendsTheWebViewCookiesAndItsHeaderSetsOrClearsTheUser() throws Exception {
        // One-element arrays so the handler lambda can write values the test reads.
        String[] user = {"alice"}, cookie = {null};
        AtomicInteger checks = new AtomicInteger();
        // Port 0 lets the system choose a free port, and backlog 0 takes the default. Loopback
        // keeps it off other interfaces.
        HttpServer site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        site.createContext("/", exchange -> {
            cookie[0] = exchange.getRequestHeaders().getFirst("Cookie");
            checks.incrementAndGet();
            // An empty ml_username is the answer without a user.
            exchange.getResponseHeaders().set("ml_username", user[0]);
            // -1: headers only, no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        site.start();
        try {
            String root = "http://127.0.0.1:" + site.getAddress().getPort() + "/";
            // Set for the check server's root, so the check request must carry it.
            CookieManager.getInstance().setCookie(root, "session=abc");
            LinkActivity activity = open("server.json", "{'General':{'Main_Page_URL':'" + MAIN + "','Remote_Server_Available':true,"
                    + "'Remote_Server_Root_URL':'" + root + "'},'Login':{'Modal_Login_Enabled':true,'Login_URL':'" + MAIN + "login'}}");
            assertTrue(AppRun.runUntil(LoginTest::loggedIn));
            assertEquals("alice", HUser.instance().getMlPluginUserId());
            assertTrue(cookie[0], cookie[0].contains("session=abc"));
            answered(checks, 1);
            assertEquals(1, checks.get()); // the screen checks once, behind its splash

            // Checks as pages become visible; the user goes on to another page meanwhile.
            WebView main = webView(activity, R.id.a_link_fragment_container);
            shadowOf(main).getWebViewClient().onPageCommitVisible(main, MAIN);
            // onPageCommitVisible gives check 2, and the reload after the reported login gives
            // check 3.
            answered(checks, 3); // reported as a login again: the screen reloads and checks once more
            main = webView(activity, R.id.a_link_fragment_container);
            AppRun.tapLink(main, MAIN + "shop");
            assertEquals(MAIN + "shop", shadowOf(main).getLastLoadedUrl());
            // An answer without a user logs out; the main page reloads for a guest.
            user[0] = "";
            shadowOf(main).getWebViewClient().onPageCommitVisible(main, MAIN);
            answered(checks, 4);
            assertFalse(loggedIn());
            assertEquals(MAIN, shadowOf(main).getLastLoadedUrl());
            // With the default true, this passes only if false was stored.
            assertFalse(app.getSharedPreferences("login_state_prefs", 0).getBoolean("login_state", true));

            // Without the splash the screen checks once too, and shows its page once.
            String general = "'General':{'Main_Page_URL':'" + MAIN + "','Remote_Server_Available':true,'Remote_Server_Root_URL':'" + root + "'}";
            LinkActivity shown = open("nowait.json", "{" + general + ",'Login':{'Modal_Login_Enabled':true,'Login_URL':'" + MAIN + "login'},"
                    + "'Navigation':{'Show_Splash_Loading_Progress':false}}");
            answered(checks, 5);
            // The four checks above plus exactly one for this screen.
            assertEquals(5, checks.get());
            assertEquals(1, shown.getSupportFragmentManager().getFragments().stream().filter(f -> f.getClass() == FLinkWebview.class).count());

            // A login method the check does not serve: the screen goes on without it, with tabs or without.
            String login = ",'Login':{'Modal_Login_Enabled':true,'Login_URL':'" + MAIN + "login','Login_Method':'cookie_count'}";
            LinkActivity single = open("method.json", "{" + general + login + "}");
            assertTrue(AppRun.runUntil(() -> single.getSupportFragmentManager().findFragmentById(R.id.a_link_fragment_container) != null));
            // Written and launched by hand because open() follows into a LinkActivity, and this
            // config opens a MainActivity.
            Files.write(folder.getRoot().toPath().resolve("tabs.json"), ("{" + general + login + ",'Tab_Menu':{'Tab_Items':[{'Type':'webview',"
                    + "'Label':{'en':'Home'},'URL':'" + MAIN + "'}]}}").replace('\'', '"').getBytes(StandardCharsets.UTF_8));
            AppRun.launch(server.url("tabs.json"));
            MainActivity tabs = AppRun.<MainActivity>follow().get();
            assertTrue(AppRun.runUntil(() -> tabs.getTab(0) != null));
            // Still 5: neither the cookie_count screen nor the tabbed one asked the server.
            assertEquals(5, checks.get());
        } finally {
            // 0: stop at once without waiting for open exchanges.
            site.stop(0);
        }
    }

    @Test
    public void socialLoginStartsFacebookLoginOrOpensThePopUpDialog() throws Exception {
        LinkActivity activity = open("social.json", "{'General':{'Main_Page_URL':'" + MAIN + "'},'Regex_Social_Login':{'Rules':["
                + "{'Regex':'https://www[.]facebook[.]com/.*'},{'Regex':'https://accounts[.]google[.]com/.*'}]}}");
        WebView main = webView(activity, R.id.a_link_fragment_container);
        shadowOf(main).getWebChromeClient().onProgressChanged(main, 100);

        // A Facebook login link starts the native login.
        assertTrue(AppRun.tapLink(main, "https://www.facebook.com/v16.0/dialog/oauth?client_id=1"));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
        // The login service's answer, handed to the SDK as FacebookActivity's result.
        LoginClient.Request request = started.intent.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
        // User id "42" matches the cached profile's id. The token and its data access both expire
        // an hour on (3_600_000 ms).
        AccessToken token = new AccessToken("fb-token", request.getApplicationId(), "42", request.getPermissions(), null, null,
                null, new Date(System.currentTimeMillis() + 3_600_000), new Date(), new Date(System.currentTimeMillis() + 3_600_000));
        // The profile the service gives with it, where the SDK looks before asking the service.
        ProfileInformationCache.putProfileInformation("fb-token", new JSONObject().put("id", "42").put("name", "Al"));
        // Delivered as the result for the exact intent started above, so the SDK's pending request
        // receives it.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, token)));
        assertTrue(AppRun.runUntil(() -> "fb-token".equals(activity.getFacebookAccessToken())));

        // The page's pop-up (window.open) gets a web view in a dialog.
        WebView popUp = openPopUp(main);
        // A Facebook page in the pop-up hands the token back to the page.
        shadowOf(popUp).getWebViewClient().shouldOverrideUrlLoading(popUp, "https://www.facebook.com/v16.0/dialog/oauth");
        assertTrue(shadowOf(main).getLastEvaluatedJavascript().contains("token: 'fb-token'"));

        // Another social login page shows the dialog, which closes when the page returns to the app.
        popUp = openPopUp(main);
        shadowOf(popUp).getWebViewClient().shouldOverrideUrlLoading(popUp, "https://accounts.google.com/o/oauth2/auth");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        shadowOf(popUp).getWebViewClient().shouldOverrideUrlLoading(popUp, MAIN);
        assertTrue(AppRun.runUntil(() -> !dialog.isShowing()));
        assertEquals(MAIN, shadowOf(main).getLastLoadedUrl());

        // A link to another site in the pop-up is not opened in the app; a blob link's download goes ahead.
        popUp = openPopUp(main);
        shadowOf(popUp).getWebViewClient().shouldOverrideUrlLoading(popUp, "https://elsewhere.example.net/");
        assertEquals(MAIN, shadowOf(main).getLastLoadedUrl());
        popUp = openPopUp(main);
        shadowOf(popUp).getWebViewClient().shouldOverrideUrlLoading(popUp, "blob:https://www.example.com/3f2a");
        // The blob link is not loaded in the pop-up; main loads the script BlobDownloadInterface
        // builds for that blob URL.
        assertEquals(BlobDownloadInterface.getBase64StringFromBlobUrl("blob:https://www.example.com/3f2a"), shadowOf(main).getLastLoadedUrl());

        // The pop-up's renderer crashes: the dead pop-up is destroyed.
        WebView crashed = openPopUp(main);
        // RenderProcessGoneDetail is abstract, so an anonymous subclass reports a crash (didCrash
        // true).
        shadowOf(crashed).getWebViewClient().onRenderProcessGone(crashed, new RenderProcessGoneDetail() {
            public boolean didCrash() { return true; }
            public int rendererPriorityAtExit() { return 0; }
        });
        assertTrue(shadowOf(crashed).wasDestroyCalled());
    }

    private static WebView openPopUp(WebView main) {
        // WebViewTransport is an inner class of WebView, so it is created through main.
        WebView.WebViewTransport transport = main.new WebViewTransport();
        // The message targets a main-looper handler but is never sent; the test reads the
        // transport directly.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        // isDialog false, isUserGesture true. The client must accept the window and place its new
        // web view in the transport.
        assertTrue(shadowOf(main).getWebChromeClient().onCreateWindow(main, false, true, message));
        assertNotNull(transport.getWebView());
        return transport.getWebView();
    }
}
