/*
 * Configures an ISlideWebView, which must be a SlideWebView, for the app's pages. It sets cache
 * mode, viewport, zoom, user agent, cookies, JavaScript, geolocation, storage and file-access
 * settings. It then registers JavaScript bridges and installs the web client, chrome client,
 * scroll listener and download listener. The seven-argument overload stores openLinkInNewTab and
 * the activity in fields before delegating, and those fields feed the client constructors. Calling
 * the six-argument version directly reuses whatever an earlier call left there (false and null on
 * a fresh instance).
 */
package com.landaria.webview;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.landaria.BuildConfig;
import com.landaria.config.entities.AppConfig;
import com.landaria.loginregister.ILoginStateChanged;
import com.landaria.loginregister.MLogin;
import com.landaria.ui.activities.BaseActivity;
import com.landaria.ui.fragments.FLogin;
import com.landaria.utils.UString;
import com.landaria.webview.bridges.BlobDownloadInterface;
import com.landaria.webview.bridges.DOMGatheringBridge;
import com.landaria.webview.bridges.FormSubmitJsBridge;
import com.landaria.webview.bridges.NativeFunctionsJsBridge;
import com.landaria.webview.download.FileDownloader;
import com.landaria.webview.interfaces.ISlideWebView;
import com.landaria.webview.interfaces.IWebViewToParentComm;
import com.landaria.webview.interfaces.IWebviewSetup;

import java.io.File;

public class WebviewSetup implements IWebviewSetup {
    /**
     * Persists across calls on the same instance and is passed to SlideWebviewClient.
     */
    private boolean openLinkInNewTab = false;
    /**
     * Set only by the seven-argument overload; passed to SlideWebChromeClient.
     */
    private Context contextPop;

    public void setupWebView(FragmentActivity activity,
                             ISlideWebView webview,
                             IWebViewToParentComm activityCommInterface,
                             File downloadDir,
                             Fragment fragment,
                             boolean openLinkInNewTab,
                             ILoginStateChanged loginStateChangedListener) {
        this.openLinkInNewTab = openLinkInNewTab;
        this.contextPop = activity;
        setupWebView(activity, webview, activityCommInterface, downloadDir, fragment, loginStateChangedListener);
    }

    @Override
    public void setupWebView(FragmentActivity activity,
                             ISlideWebView webview,
                             IWebViewToParentComm activityCommInterface,
                             File downloadDir,
                             Fragment fragment,
                             ILoginStateChanged loginStateChangedListener) {
        // Anything that is not a WebView fails fast with an IllegalArgumentException naming its
        // class.
        if (webview instanceof WebView) {
            //do nothing
        } else {
            throw new IllegalArgumentException("Webview expected to be of type SlideWebView. Found class type [" + webview.getClass().getName() + "]");
        }

        SlideWebView slideWebView = (SlideWebView) webview;

        // Webview Settings
        WebSettings settings;

        // Caching is up to App specific need
        final boolean isCached = AppConfig.instance().general.isCached;
        final boolean isDefaultCacheEnabled = AppConfig.instance().general.isDefaultCacheEnabled;
        final boolean isDomStorage = AppConfig.instance().general.isDomStorage;

        settings = slideWebView.getSettings();
        // Default caching wins over isCached. Both true gives LOAD_DEFAULT, only isCached gives
        // cache-else-network, and neither gives LOAD_NO_CACHE.
        if (isDefaultCacheEnabled) {
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else if (isCached) {
            settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        } else {
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        }
        settings.setSaveFormData(false);

        // Webview user settings
        settings.setLoadWithOverviewMode(true);

        settings.setSupportZoom(false);

        // Makes Entire page to fit screen width
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(false);

        //Set user agent
        if (UString.stringExists(BuildConfig.USER_AGENT_APPEND)) {
            String userAgent = settings.getUserAgentString();
            settings.setUserAgentString(userAgent.replace("; wv", "") + BuildConfig.USER_AGENT_APPEND);
        }

        settings.setDatabaseEnabled(true);
        // The later setMixedContentMode call below replaces this value, since the last call wins.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);


        // Set Cookie manager
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Cookie acceptance is a process-wide CookieManager setting, while third-party cookies are
        // enabled for this WebView specifically.
        cookieManager.setAcceptThirdPartyCookies(slideWebView, true);

        settings.setSavePassword(false);

        // Location capability
        boolean enableLocation = AppConfig.instance().appPermissions.enableLocation;
        // Geolocation follows the app's location permission config, not a runtime check here.
        settings.setGeolocationEnabled(enableLocation);

        settings.setJavaScriptEnabled(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);  // Enables JS to open windows
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setDisplayZoomControls(false);
        settings.setPluginState(WebSettings.PluginState.ON);

        // DOM storage comes from config, unlike the database setting above, which is always on.
        settings.setDomStorageEnabled(isDomStorage);

        // Enables target = __blank
        settings.setSupportMultipleWindows(true);

        // Default Format encoding
        settings.setDefaultTextEncodingName("utf-8");


        //for content from http to https url
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // File access stays allowed, but the two settings below stop file URLs from reading other
        // files or other origins via script.
        settings.setAllowFileAccess(true);

        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowFileAccessFromFileURLs(false);

        //JS Bridge
        if(MLogin.instance().isConnectEnabled()) {
            // The form-submit bridge exists only when MLogin's connect feature is enabled.
            slideWebView.addJavascriptInterface(new FormSubmitJsBridge(), FormSubmitJsBridge.BRIDGE_OBJECT_NAME);
        }
        // Page scripts reach each bridge under exactly the name given here, "HtmlViewer" for the
        // DOM bridge.
        slideWebView.addJavascriptInterface(new DOMGatheringBridge(activity, slideWebView, activityCommInterface.getUrlNavInterface(), fragment), "HtmlViewer");
        // The login modal's page gets the modal's listener, so it can close the modal.
        slideWebView.addJavascriptInterface(new NativeFunctionsJsBridge(fragment instanceof FLogin ? ((FLogin) fragment).getNativeFunctionsListener() : null, (BaseActivity) activity), NativeFunctionsJsBridge.BRIDGE_OBJECT_NAME);
        // The blob download bridge is exposed to pages as "Android".
        slideWebView.addJavascriptInterface(new BlobDownloadInterface(activity), "Android");

        // Webclient implementation
        slideWebView.setWebViewClient(new SlideWebviewClient(activity, activityCommInterface.getUrlNav(), activityCommInterface.getUrlNavInterface(), fragment, this.openLinkInNewTab, loginStateChangedListener));

        // Chromeclient implementation
        slideWebView.setWebChromeClient(new SlideWebChromeClient(activityCommInterface, fragment,contextPop));

        //setting scroll listener if interface is supported
        slideWebView.setVerticalScrollListener(activityCommInterface);

        // Disables the edge glow and overscroll effect.
        slideWebView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);

        //Scroll bar/Pane
        slideWebView.setScrollbarFadingEnabled(false); // Always show scroll bar

        // Hardware layer rendering for this view.
        slideWebView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);

        // Connect file download capability
        final FileDownloader fileDownloader = activityCommInterface.getFileDownloader(slideWebView);
        // A download listener is attached only when the parent interface supplies a downloader for
        // this view.
        if (fileDownloader != null) {
            slideWebView.setDownloadListener(fileDownloader);
        }
    }

    public static final void setupRightOnLaunch(Context ctx) {
    }
}
