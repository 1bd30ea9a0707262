/*
 * A WebViewClient that ties page events to the app's navigation, login, analytics, performance and
 * printing helpers. A clicked link passes in turn through cookie login/logout handling, optional
 * parameter injection, a redirect check, a social-login check and a reset for logout from an
 * account page, and then reaches the UrlNavigation object. When that object was not supplied, it
 * is fetched from the hosting activity. Page start, commit and finish drive timing, analytics, the
 * status-bar colour, device-info injection and history cleanup. Page commits and some login-page
 * navigations also send a background request whose response headers update the user's plugin
 * identifier, and the resulting login state is kept in static fields, saved in shared preferences
 * and reported to the activity when it changes.
 */
package com.landaria.webview;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.landaria.BuildConfig;
import com.landaria.config.entities.AppConfig;
import com.landaria.config.entities.ConfPrinting;
import com.landaria.config.entities.ConfRegexIEItem;
import com.landaria.helpers.HAnalytics;
import com.landaria.helpers.HDeviceInfo;
import com.landaria.helpers.HPerfomance;
import com.landaria.loginregister.HUser;
import com.landaria.loginregister.ILoginStateChanged;
import com.landaria.loginregister.MLogin;
import com.landaria.push.PushProvider;
import com.landaria.ui.activities.BaseActivity;
import com.landaria.ui.activities.LauncherActivity;
import com.landaria.ui.activities.MainActivity;
import com.landaria.ui.fragments.interfaces.IMainCommunicator;
import com.landaria.utils.UNetwork;
import com.landaria.utils.UUrl;
import com.landaria.webview.bridges.NativeFunctionsJsBridge;
import com.landaria.webview.cookies.HCookies;
import com.landaria.webview.interfaces.ISlideWebView;
import com.landaria.ws.utils.UPersistent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Slide Custom WebViewClient
 */
public class SlideWebviewClient extends WebViewClient {
    private final Context mCtx;
    private UrlNavigation mUrlNavigation;
    private final IUrlNavigation mUrlNavigationListener;
    private final Fragment mFrag;
    private final boolean mOpenLinkInNewTab;
    /**
     * Comes from the constructor argument and is used only for cookie-based login handling. The
     * field below is the activity itself and is used for logout and for header-driven state
     * changes.
     */
    private final ILoginStateChanged mLoginStateChangedListener;
    private final ILoginStateChanged mLoginStateListener;

    /**
     * Because this flag is static, at most one header request runs at a time across all client
     * instances. Both OkHttp callbacks clear it.
     */
    private static boolean isAuthStatusChecking = false;
    public static final Integer LOGIN_DATA_HEADER_REQUEST_TIMEOUT = 30;
    public static final String HEADER_FIELD_ML_IDENTIFIER = "ml_username";
    public static final String HEADER_FIELD_ML_AVAILABLE = "ml_available";
    public static final String FAKE_ONE_SIGNAL_USER_ID = "-1";
    /**
     * Shared across instances. Each constructor overwrites it from shared preferences, and the
     * header callback updates it and saves it.
     */
    private static boolean lastLoginState = false; // Store last known login state

    private static final String LOGIN_STATE_PREF = "login_state_prefs";
    private static final String LOGIN_STATE_BOOLEAN = "login_state";

    /**
     * Package-visible so SlideWebView.getReferrer can read it. It is set on each intercepted
     * navigation.
     */
    String referrer = "";

    public SlideWebviewClient(
            Context context,
            UrlNavigation urlNavigation,
            IUrlNavigation urlNavigationListener,
            Fragment frag,
            boolean openLinkInNewTab,
            ILoginStateChanged loginStateChanged) {
        mCtx = context;
        mUrlNavigation = urlNavigation;
        mUrlNavigationListener = urlNavigationListener;
        mFrag = frag;
        // The context must be a BaseActivity or this cast throws ClassCastException. Elsewhere it
        // is also cast to IMainCommunicator when the navigation object is missing.
        mLoginStateListener = (BaseActivity) context;
        // Each new client resets the shared static state to the value stored in preferences.
        lastLoginState = loadLastLoginState();
        mOpenLinkInNewTab = openLinkInNewTab;
        mLoginStateChangedListener = loginStateChanged;
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // The view whose renderer is gone is destroyed and dropped, whether the system killed
        // it or it crashed, and returning true keeps the app alive.
        if (view != null) {
            view.destroy();
        }
        // Below API 26 the crash check is skipped, so every loss of the renderer takes the crash
        // path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // didCrash false means the system reclaimed memory.
            if (!detail.didCrash()) {
                Log.e("MY_APP_TAG", "System killed the WebView rendering process to reclaim memory. Recreating...");
                return true; // The app continues executing.
            }
        }
        Log.e("MY_APP_TAG", "The WebView rendering process crashed!");
        //Reload the Launcher web popup view
        if (LauncherActivity.webViewPop != null) {
            // After a crash, only the launcher's static popup view is reloaded, and only when it
            // is set.
            LauncherActivity.webViewPop.reload();
        }
        return true; // The app continues executing.
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();

        // This is recorded before any branch can return, so the referrer is the page the click
        // came from even when a later step takes over.
        referrer = view.getOriginalUrl();
        //Cookie based login/logout handling
        if (MLogin.handleCookieLoginLogoutForUrl(mCtx, url, (ISlideWebView) view, mLoginStateChangedListener)) {
            // When the cookie helper has handled the URL, WebView loads it itself.
            return false;
        }

        // With injection on, every later step is skipped. New-screen links go straight to the
        // navigation object with the injected URL. Other links are reloaded in this view with the
        // injected URL, and the original load is cancelled.
        if (AppConfig.instance().parameterInjection.isEnabled) {
            boolean isInternalUrl = UrlNavigationBase.isInternalUri(Uri.parse(url));
            if (AppConfig.instance().navigation.isOpenLinkInNewScreen(isInternalUrl)) {
                url = URLInjector.injectParameters(url);

                return mUrlNavigation.shouldOverrideUrlLoading((ISlideWebView) view, url, mUrlNavigationListener, mFrag, mOpenLinkInNewTab);

            } else {
                String newUrl = URLInjector.injectParameters(url);
                view.loadUrl(newUrl);
                return true;
            }
        }
        // When internal links open in new screens, a redirect is left to WebView, so the redirect
        // target loads in place instead of reaching the navigation object.
        if (request.isRedirect()) {
            if (AppConfig.instance().navigation.isOpenLinkInNewScreen(true)) {
                return false;
            }
        }

        // Do not touch this code block (Social Login Start)
        if (isSocialLoginUrl(url)) {
            // Only social-login URLs containing "facebook" are taken over, and only when the
            // context is a BaseActivity. Any other match continues down this method.
            if (url.contains("facebook")) {
                if (mCtx instanceof BaseActivity) {
                    ((BaseActivity) mCtx).implementFacebookSocialLogin();
                    return true;
                }
            }
        }
        // Do not touch this code block (Social Login End)

        if (mUrlNavigation == null) {
            // If the activity has no navigation object either, WebView loads the URL itself.
            mUrlNavigation = ((IMainCommunicator) mCtx).getUrlNav();

            if (mUrlNavigation == null) //safety
            {
                return false;
            }
        }

        // Measure url's loading speed
        HPerfomance.instance().startUrlTracking(url);

        // getLoginData during url navigation
        if (MLogin.instance().isLoginUrl(view.getUrl())
                && !UUrl.urlsMatchOnPathAndQuery(view.getUrl(), url)) {
            // Leaving a login page for a different path or query triggers a header check of the
            // login state, but only when the network and the plugin are available.
            if (UNetwork.isNetworkAvailable(mCtx) && AppConfig.instance().general.isMlPluginAvailable) {
                getLoginDataFromHeaders(view);
            }
        }

        // Following a logout link from an account page purges the user, cookies and cache, then
        // restarts at the launcher. The click still goes through the navigation object afterwards.
        if (referrer != null && referrer.contains("my-account") && url.contains("action=logout")) {
            MLogin.performOverrideLogout(mCtx,mLoginStateListener);
            HUser.instance().purge(mCtx);
            HCookies.clearAll();
            view.clearCache(true);
            Intent intent = new Intent(mCtx, LauncherActivity.class);
            // NEW_TASK together with CLEAR_TASK drops the existing back stack, so the launcher
            // starts in a fresh task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // start the LauncherActivity with the above set flags
            ContextCompat.startActivity(mCtx, intent, null);
            // finish the current activity
            if (mCtx instanceof MainActivity) {
                ((MainActivity) mCtx).finish();
            }
        }
        // The navigation object decides whether WebView loads the URL (false) or the app handles
        // it (true).
        return mUrlNavigation.shouldOverrideUrlLoading((ISlideWebView) view, url, mUrlNavigationListener, mFrag, mOpenLinkInNewTab);
    }

    @SuppressWarnings("deprecation")
    public boolean shouldOverrideUrlLoading(WebView view, String url, boolean isReload) {
        if (mUrlNavigation == null) {
            mUrlNavigation = ((IMainCommunicator) mCtx).getUrlNav();
        }

        // Measure url's loading speed
        HPerfomance.instance().startUrlTracking(url);

        return mUrlNavigation.shouldOverrideUrlLoading((ISlideWebView) view, url, isReload, mUrlNavigationListener, mFrag, mOpenLinkInNewTab);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The status bar is coloured before the page renders, based on whether the new URL is
        // internal.
        setStatusBarColor(url);

        super.onPageStarted(view, url, favicon);
        // Analytics
        HAnalytics.instance().trackPageOpen(url);

        // Measure url's loading speed
        HPerfomance.instance().startUrlTracking(url);

        // Unlike onPageFinished, this method does not fetch a missing navigation object, so it
        // skips navigation callbacks until one is set or fetched.
        if (mUrlNavigation != null) {
            mUrlNavigation.onPageStarted((ISlideWebView) view, url, mUrlNavigationListener, mFrag);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Stop measure url's loading speed
        HPerfomance.instance().stopUrlTracking(url);

        if (mUrlNavigation == null) {
            mUrlNavigation = ((IMainCommunicator) mCtx).getUrlNav();
        }
        if (mUrlNavigation != null) {
            mUrlNavigation.onPageFinished((ISlideWebView) view, url, mUrlNavigationListener, mFrag);
        }

        // Printing
        ConfPrinting confPrinting = AppConfig.instance().printing;
        // The regex is compiled for each finished page. A match anywhere in the URL starts a
        // system print job for the current page.
        if (confPrinting.isEnabled && Pattern.compile(confPrinting.regex).matcher(url).find()) {
            PrintManager printManager = (PrintManager) mCtx.getSystemService(Context.PRINT_SERVICE);
            String jobName = "Print";
            printManager.print(jobName, view.createPrintDocumentAdapter(), new PrintAttributes.Builder().build());

        }

        // Device info is serialised to JSON, and the page parses it into a window variable for
        // later scripts.
        HDeviceInfo.DeviceInfo deviceInfo = HDeviceInfo.DeviceInfo.getDeviceInfo();
        // The push subscription flag is set for only one push provider. Its value comes from the
        // stored all-notifications switch and defaults to true.
        if (PushProvider.getPushProvider() == PushProvider.Klaviyo) {
            deviceInfo.setPushSubscribed(UPersistent.getBoolean(mCtx, "switchForAllNotifications", true));
        }

        //Set device info as JS variable to be reused later
        view.evaluateJavascript("window.mobiloudAppInfo = JSON.parse('" + deviceInfo.toJsonString() + "')", null);

        // Clearing the history of page if the page was loaded via loadUrlCleaningHistory(String url)
        for (String urlToClean : WebviewHistoryCleanHelper.INSTANCE.getUrlsToClean()) {
            // The first registered URL that matches the finished one clears this view's history
            // and is removed from the list, so each registration triggers one cleanup.
            if (UUrl.urlsMatchOnPathAndQuery(urlToClean, url)) {
                view.clearHistory();
                WebviewHistoryCleanHelper.INSTANCE.removeUrlToClean(urlToClean);
                break;
            }
        }

        // Report the load unless disabled in config
        if (!AppConfig.instance().general.isWebviewLoadReportingDisabled) {
            NativeFunctionsJsBridge.postNativeFunctionsLoadedMessage(view);
        }
        super.onPageFinished(view, url);
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        // Every committed page with network and the plugin available asks for header login data.
        // The static busy flag drops requests that overlap one already running.
        if (UNetwork.isNetworkAvailable(mCtx) && AppConfig.instance().general.isMlPluginAvailable) {
            getLoginDataFromHeaders(view);
        }

        if (mUrlNavigation != null) {
            mUrlNavigation.onPageCommitVisible((ISlideWebView) view, url, mUrlNavigationListener, mFrag);
        }

        super.onPageCommitVisible(view, url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        //Any intercept logic. If null is returned, the request is allowed.
        String requestMethod = request.getMethod();
        // Only GET requests whose scheme starts with "http" reach the default handler. Everything
        // else returns null directly, so in every case WebView loads the resource itself.
        if (requestMethod != null && requestMethod.equalsIgnoreCase("GET")) {
            Uri requestUri = request.getUrl();

            if (requestUri != null && requestUri.getScheme().startsWith("http")) {
                return super.shouldInterceptRequest(view, request);
            }
        }

        return null;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Errors are forwarded only once a navigation object exists. The request-based overload
        // below converts its arguments into this form.
        if (mUrlNavigation != null) {
            mUrlNavigation.onReceivedError((ISlideWebView) view, errorCode, description, failingUrl, mUrlNavigationListener, mFrag);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        //Api level 23 and above
        onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        //Api level 23 and above
        super.onReceivedHttpError(view, request, errorResponse);
    }

    private void setStatusBarColor(String url) {
        // A URL containing "about:" leaves the status bar untouched.
        if (url.contains("about:"))
            return;

        if (mCtx instanceof AppCompatActivity) {
            // Colouring applies only when tabs are configured. Only external URLs change the
            // window's status bar, so the applied colour is always the external-link colour and
            // internal pages keep the current one.
            if (AppConfig.instance().tab.items != null && AppConfig.instance().tab.items.size() > 0) {
                boolean isInternalUrl = UrlNavigationBase.isInternalUri(Uri.parse(url));

                int newColor = isInternalUrl ?
                        Color.parseColor(AppConfig.instance().styling.statusBarColor) :
                        Color.parseColor(AppConfig.instance().styling.externalLinksStatusBarColor);

                if (!isInternalUrl) {
                    Window window = ((AppCompatActivity) mCtx).getWindow();
                    // Translucent status has to be cleared and system-bar background drawing
                    // enabled for the status bar colour to take effect.
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(newColor);
                }
            }
        }
    }

    private void getLoginDataFromHeaders(WebView view) {
        // While a request is in flight, later calls return at once.
        if (isAuthStatusChecking) {
            return;
        }

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.readTimeout(LOGIN_DATA_HEADER_REQUEST_TIMEOUT, TimeUnit.SECONDS);
        clientBuilder.connectTimeout(LOGIN_DATA_HEADER_REQUEST_TIMEOUT, TimeUnit.SECONDS);
        // The flag is set before the call is enqueued, so a call made while this request is
        // pending returns early.
        isAuthStatusChecking = true;

        Request request = new Request.Builder()
                .url(AppConfig.instance().general.remoteServerRootURL)
                .get()
                .header("User-Agent", BuildConfig.USER_AGENT_APPEND)
                .build();

        // The request uses HCookies as its cookie jar and carries the app's user agent, and it
        // targets the configured remote root URL.
        OkHttpClient okHttpClient = clientBuilder.cookieJar(new HCookies()).build();

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                isAuthStatusChecking = false;
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Both callbacks reset the flag, so a later page can check again.
                isAuthStatusChecking = false;
                // Only the status and headers are read: the body is closed at once.
                response.close();
                if (!response.isSuccessful()) {
                    return;
                }

                // A missing header stores an empty identifier.
                String mlIdentifier = response.header(HEADER_FIELD_ML_IDENTIFIER, "");
                HUser.instance().setMlPluginIdentifier(view.getContext().getApplicationContext(), mlIdentifier);

                try {
                    // This callback runs on an OkHttp thread, so the state comparison and listener
                    // call are posted to the view's UI thread.
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (this) {
                                // The listener fires only when the logged-in state differs from
                                // the last known one. The new state is saved before the listener
                                // is notified.
                                if (lastLoginState != HUser.instance().isLoggedIn()) {
                                    lastLoginState = HUser.instance().isLoggedIn();
                                    saveLastLoginState(lastLoginState);
                                    mLoginStateListener.onLoginStateChanged(lastLoginState);
                                }
                            }

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        super.doUpdateVisitedHistory(view, url, isReload);
        // When the listener reports that the URL belongs to another tab, this view drops its
        // history and stops loading.
        if (mUrlNavigationListener.isUrlInAnotherTab(url)) {
            view.clearHistory();
            view.stopLoading();
        }
    }

    /**
     * Sets the shared static state without writing it to preferences.
     */
    public static void setLastLoginState(boolean lastLoginState) {
        SlideWebviewClient.lastLoginState = lastLoginState;
    }

    public static boolean getLastLoginState() {
        return lastLoginState;
    }

    private boolean isSocialLoginUrl(String url) {
        Boolean isSocialLogin = false;

        ArrayList<ConfRegexIEItem> rules = AppConfig.instance().regexSocialLogin.rules;

        String cleanUrl = url.split("\\?")[0];

        if (rules.size() > 0) {
            // Check the url without its query against every rule
            for (int i = 0, size = rules.size(); i < size; i++) {
                ConfRegexIEItem rule = rules.get(i);
                Pattern p = rule.regexPattern;
                if (p != null) {
                    Matcher m = p.matcher(cleanUrl);
                    // Rules need a full match. The loop keeps going after a hit, but the result
                    // does not change.
                    if (m.matches()) {
                        isSocialLogin = true;
                    }
                }

            }
        }
        return isSocialLogin;
    }

    private void saveLastLoginState(boolean loginState) {
        // apply writes asynchronously. The static field already holds the new value by the time
        // this is called.
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(LOGIN_STATE_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(LOGIN_STATE_BOOLEAN, loginState);
        editor.apply();
    }

    private boolean loadLastLoginState() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(LOGIN_STATE_PREF, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(LOGIN_STATE_BOOLEAN, false); // default is false
    }


}
