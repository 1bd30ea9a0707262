/*
 * Connects WebView chrome events to a hosting fragment through the IWebViewToParentComm callback.
 * File chooser and JS alert events are forwarded to it, page progress triggers code injection and
 * loader dismissal, and fullscreen video is moved into a layout the callback supplies.
 * Geolocation, camera and microphone requests are matched against Android runtime permissions. A
 * page's window.open gets a new WebView shown inside an AlertDialog, and that popup's
 * WebViewClient decides per URL whether to keep it, load it in the parent view, open a new screen,
 * or end a login. Popup state is shared through LauncherActivity static fields, and webViewMain is
 * only set once onProgressChanged has run.
 */
package com.landaria.webview;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.landaria.R;
import com.landaria.config.entities.AppConfig;
import com.landaria.config.entities.ConfPrinting;
import com.landaria.config.entities.ConfRegexIEItem;
import com.landaria.helpers.HWebviewFileUpload;
import com.landaria.injecting.HCodeInjecting;
import com.landaria.loginregister.MLogin;
import com.landaria.ui.activities.BaseActivity;
import com.landaria.ui.activities.LauncherActivity;
import com.landaria.ui.activities.MainActivity;
import com.landaria.utils.UDebug;
import com.landaria.webview.bridges.BlobDownloadInterface;
import com.landaria.webview.interfaces.ISlideWebView;
import com.landaria.webview.interfaces.IWebViewToParentComm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Each instance keeps its own popup, dialog and login URLs, but alertDialogLoader is static, so
 * every instance sees the loader of the most recently created popup.
 */
class SlideWebChromeClient extends WebChromeClient {

    private IWebViewToParentComm mCallback;
    private Fragment mFrag;
    /**
     * Used to build the popup WebView and both dialogs in onCreateWindow.
     */
    private Context contextPop;
    /**
     * The most recent popup created by this instance, set back to null when its renderer dies.
     */
    private WebView webViewPop;
    private View mCustomView;
    /**
     * True from onShowCustomView until onHideCustomView; exitFullScreen reads it to decide whether
     * anything needs closing.
     */
    private boolean mIsFullScreen;
    private CustomViewCallback mCustomViewCallback;
    private AlertDialog alertDialog;
    private static AlertDialog alertDialogLoader;
    /**
     * Set when the popup reaches a login-complete URL, then loaded into webViewMain by the
     * dialog's cancel listener and by onCloseWindow; it stays null until then.
     */
    private String loginSuccessUrl;
    /**
     * Last social-login URL without "error" in it, reloaded into the popup when a later URL
     * reports an error.
     */
    private String socialLoginUrl;
    private String paymentLink;
    /**
     * Never reset once true, so the Facebook token is posted at most once per client instance.
     */
    private Boolean facebookTokenWasSend = false;
    /**
     * Captured from the progress callback, because the popup callbacks need the main view and
     * onCreateWindow only receives the parent.
     */
    private WebView webViewMain;

    public SlideWebChromeClient(IWebViewToParentComm callback, Fragment frag, Context context) {
        mCallback = callback;
        mFrag = frag;
        contextPop = context;
    }

    /**
     * The returned flag tells WebView whether filePathCallback will be answered, so the helper
     * must invoke it whenever it returns true.
     */
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // custom upload method
        return mCallback.getFileUploadHelper().onShowFileChooser(webView, filePathCallback, fileChooserParams);
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
        // Overwritten on every progress event, so it holds whichever view reported progress last.
        webViewMain = view;
        UDebug.log("SlideWebChromeClient progress :: "+progress+" | "+view.getUrl());
        super.onProgressChanged(view, progress);
        // Runs on every progress event between 31 and 100 for URLs accepted by checkURL, so a
        // single page load can receive the injections several times.
        if (progress > 30 && progress < 101 && view.getUrl() != null && HCodeInjecting.instance().checkURL(view.getUrl())) {
            if (view != null && view instanceof ISlideWebView) {
                if (view.getUrl() != null) {
                    performInjections((ISlideWebView) view, view.getUrl());
                }
            }
        }
        if (mCallback != null) {

            // Not a one-time event: each update at 80 or above dismisses the loader and calls
            // chromeClientFirstTimeFullyLoaded again, e.g. at 80, 95 and 100.
            if (progress >= 80) {
                if (alertDialogLoader != null) {
                    alertDialogLoader.dismiss();
                }
                mCallback.chromeClientFirstTimeFullyLoaded();
            }

            if (mCallback != null) {
                mCallback.onWebViewPageProgressChanged(progress);
            }
        }
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        return mCallback.onJsAlert(view, url, message, result);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Returning true marks the message as handled, so WebView does not log it again itself.
        UDebug.log("SlideWebChromeClient CONSOLE " + consoleMessage.message());
        return true;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        RelativeLayout fullscreenLayout = mCallback.getFullScreenLayout();
        // Without a fullscreen layout the view and its callback are not stored, so the custom view
        // is never shown and mIsFullScreen stays false.
        if (fullscreenLayout == null) {
            return;
        }
        mCustomView = view;
        mCustomViewCallback = callback;
        mIsFullScreen = true;

        fullscreenLayout.setVisibility(View.VISIBLE);
        fullscreenLayout.addView(view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        mCallback.onToggleFullScreen(mIsFullScreen);
    }

    @Override
    public void onHideCustomView() {
        mCustomView = null;
        mIsFullScreen = false;

        RelativeLayout fullscreenLayout = mCallback.getFullScreenLayout();
        if (fullscreenLayout != null) {
            fullscreenLayout.setVisibility(View.INVISIBLE);
            fullscreenLayout.removeAllViews();
        }

        // Tells WebView the custom view is gone so the page can leave its fullscreen state.
        if (mCustomViewCallback != null) {
            mCustomViewCallback.onCustomViewHidden();
        }

        mCallback.onToggleFullScreen(mIsFullScreen);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // The origin is answered right away from the config flag, with retain false so the answer
        // is not remembered; the GPS check and OS permission request that follow do not change
        // this answer.
        callback.invoke(origin, AppConfig.instance().appPermissions.enableLocation, false);
        final LocationManager manager = (LocationManager) mFrag.getActivity().getSystemService(Context.LOCATION_SERVICE);
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ) {
            buildAlertMessageNoGps();
        }
        getGeoLocationPermission();
    }

    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mFrag.getActivity());
        builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        mFrag.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Requests fine location only when neither fine nor coarse is granted and no rationale is due;
     * when a rationale is due, nothing is requested or shown.
     */
    private void getGeoLocationPermission(){
        if ( !(ActivityCompat.checkSelfPermission(mFrag.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(mFrag.getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) ) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(mFrag.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                mFrag.getActivity().requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, HWebviewFileUpload.REQ_CODE_WEBVIEW_LOCATION);
            }
        }
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // Each OS permission request is asynchronous, so only permissions already held at this
        // moment are granted; a first request from the page is denied while the system dialog is
        // still open.
        final List<String> grantedPermissions = new ArrayList<>();

        for(String permission: request.getResources()) {
            // Resource types other than video and audio capture are skipped, e.g. {VIDEO_CAPTURE,
            // MIDI_SYSEX} with camera granted grants only VIDEO_CAPTURE.
            switch(permission) {
                case PermissionRequest
                        .RESOURCE_VIDEO_CAPTURE:
                    getCameraPermission();
                    if (ContextCompat.checkSelfPermission(mFrag.getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        grantedPermissions.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
                    }
                    break;
                case PermissionRequest
                        .RESOURCE_AUDIO_CAPTURE:
                    getAudioPermission();
                    if (ContextCompat.checkSelfPermission(mFrag.getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                        grantedPermissions.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
                    }
                    break;
            }
        }

        // An empty list, for example when no requested permission is held, denies the whole
        // request.
        if (grantedPermissions.size() > 0) {
            request.grant(grantedPermissions.toArray(new String[0]));
        }
        else request.deny();
    }

    private void getCameraPermission(){
        if (ContextCompat.checkSelfPermission(mFrag.getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
          mFrag.getActivity().requestPermissions(new String[] {Manifest.permission.CAMERA}, HWebviewFileUpload.REQ_CODE_WEBVIEW_CAMERA) ;
        }
    }

    private void getAudioPermission(){
        if (ContextCompat.checkSelfPermission(mFrag.getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            mFrag.getActivity().requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, HWebviewFileUpload.REQ_CODE_WEBVIEW_AUDIO_RECORD) ;
        }
    }

    /**
     * Lets a caller learn whether fullscreen was open and has now been closed, returning false
     * when there was nothing to close.
     */
    public boolean exitFullScreen() {
        if (mIsFullScreen) {
            onHideCustomView();
            return true;
        }

        return false;
    }

    /**
     * Returning true after sending resultMsg tells WebView the new window is webViewPop; the popup
     * lives in an AlertDialog rather than the view hierarchy.
     */
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

        UDebug.log("SlideWebChromeClient :: "+view.getUrl());

        // Stored statically so onCloseWindow and other screens can reach the parent, popup and
        // dialog of the latest popup.
        LauncherActivity.webViewParent = view;

        LauncherActivity.webViewPop = webViewPop = new WebView(contextPop.getApplicationContext());

        webViewPop.setWebViewClient(new WebViewClient() {

            // The parent view that opened the popup, used below to redirect navigation away from
            // the popup.
            WebView viewOutside = view;

            @Override
            public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
                // The dead popup is destroyed and its dialog closed. On API 26+ a renderer killed
                // by the system (not a crash) only costs the popup; in every other case the main
                // view is reloaded.
                if (webViewPop != null) {
                    webViewPop.destroy();
                    webViewPop = null;
                    // Dismisses the dialog of this popup so no dead WebView stays on screen.
                    alertDialog.dismiss();
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !detail.didCrash()) {
                    return true;
                } else {
                    webViewMain.reload();
                }
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Boolean urlSourceIsFromSocialLogin = false;
                List<ConfRegexIEItem> listSocialRules = AppConfig.instance().regexSocialLogin.rules;
                String cleanUrl = url.split("\\?")[0];

                if (listSocialRules.size() > 0) {
                    for (int counter=0, ruleSize=listSocialRules.size(); counter<ruleSize; counter++) {
                        Pattern pattern = listSocialRules.get(counter).regexPattern;
                        if (pattern != null) {
                            if (pattern.matcher(cleanUrl).matches()){
                                urlSourceIsFromSocialLogin = true;
                            }
                        }
                    }
                }

                if(urlSourceIsFromSocialLogin && !url.contains("error")) {
                    socialLoginUrl = url;
                }

                // Account sign-in pages and payment request URLs are not recorded, so paymentLink
                // keeps the last other social URL to return to.
                if(urlSourceIsFromSocialLogin && !url.contains("https://accounts.google") && !url.matches("https://pay\\.google\\.com/gp/p/ui/pay.*#request.*")) {
                    paymentLink = url;
                }

                // Goes back to the last social login URL on an error or a Google sign-in redirect
                if (urlSourceIsFromSocialLogin && (url.contains("error") || (url.matches("https://accounts\\.google.*") && url.matches(".*/accounts/SetSID.*") && AppConfig.instance().general.mainPageURL.contains("ventureout")))) {
                    if(socialLoginUrl != null) {
                        // Reassigned so the login-complete check below tests the URL now being
                        // loaded rather than the rejected one.
                        url = socialLoginUrl;
                        view.loadUrl(socialLoginUrl);
                    }
                }

                // Goes back to the last payment link on a Google Pay request
                if(urlSourceIsFromSocialLogin && url.matches("https://pay\\.google\\.com/gp/p/ui/pay.*#request.*")) {
                    if (paymentLink != null) {
                        url = paymentLink;
                        view.loadUrl(paymentLink);
                    }
                }

                // A login-complete URL, or the first tab URL (the main page URL when there are no
                // tabs), ends the popup: cancel() fires the cancel listener, which destroys the
                // popup and loads loginSuccessUrl in webViewMain.
                if (MLogin.isLoginCompleteUrl(url) || url.equals(getUrlAfterReloadApp())) {
                    loginSuccessUrl = url;
                    alertDialog.cancel();
                    return false;
                }

                // A non-social URL closes the popup and is handled in the parent view instead.
                if (!urlSourceIsFromSocialLogin) {
                    alertDialog.dismiss();
                    // Read before anything is loaded into the parent, so it is the page the parent
                    // returns to for a blocked external link.
                    String lastURL = viewOutside.getUrl();

                    // Blob URLs skip the internal and external checks and go to the base64
                    // conversion below.
                    if (!url.contains("blob:")) {
                        if (!AppConfig.instance().navigation.openExternalLinksInApp) {
                            Uri uri = Uri.parse(url);

                            // Checks if printing is enabled and the URL matches the printing regex
                            ConfPrinting confPrinting = AppConfig.instance().printing;
                            boolean urlIsFromPrinting = confPrinting.isEnabled && (Pattern.compile(confPrinting.regex).matcher(url).find()) ;

                            // checks connect, logout or internal(~ appURL)
                            boolean urlIsFromInternal = MLogin.instance().isConnectUrl(url) || MLogin.instance().isLogoutCompleteUrl(url) || isInternalUri(uri);

                            // Reloads the view and loads the last URL when the link is an external link and is not from the printing
                            if (!urlIsFromInternal && !urlIsFromPrinting) {
                                // An external link that is neither internal nor a print page is
                                // not opened: the parent is reloaded on its earlier URL.
                                viewOutside.reload();
                                viewOutside.loadUrl(lastURL);
                                return true;
                            }
                        }
                        // A new screen is opened only when the config asks for it and the host
                        // activity is a MainActivity; otherwise the URL loads in the parent view.
                        if (AppConfig.instance().navigation.isOpenLinkInNewScreen(true)) {
                            if (mFrag.getActivity() instanceof MainActivity) {
                                ((MainActivity) mFrag.getActivity()).openUrlInNewScreen(url, TUrlNavigation.INTERNAL);
                                return true;
                            }
                        }
                        viewOutside.loadUrl(url);
                        return true; // stops loading page
                    }

                    // The blob URL is turned into a base64 string by BlobDownloadInterface and
                    // loaded in the parent view, and control then reaches the final return false.
                    viewOutside.loadUrl(BlobDownloadInterface.getBase64StringFromBlobUrl(url));
                } else {
                    // With the "webview" opening method, social URLs are handled like internal
                    // links: the dialog closes and the URL goes to a new screen or the parent
                    // view.
                    if (AppConfig.instance().regexSocialLogin.regexSocialLoginOpeningMethod.equals("webview")) {
                        alertDialog.dismiss();
                        if (AppConfig.instance().navigation.isOpenLinkInNewScreen(true)) {
                            if (mFrag.getActivity() instanceof MainActivity) {
                                ((MainActivity) mFrag.getActivity()).openUrlInNewScreen(url, TUrlNavigation.INTERNAL);
                                return true;
                            }
                        }
                        viewOutside.loadUrl(url);
                        return true; // stops loading page
                    }

                    // For Facebook URLs the popup keeps loading, and the parent page may receive
                    // the stored access token once.
                    if (url.contains("facebook")) {
                        if (mFrag.getActivity() instanceof BaseActivity) {
                            String facebookAuthToken =  ((BaseActivity) mFrag.getActivity()).getFacebookAccessToken();

                            String mainPageOrigin = getMainPageOrigin();

                            if (facebookAuthToken != null && !facebookTokenWasSend && mainPageOrigin != null) {
                                facebookTokenWasSend = true;
                                // The second postMessage argument limits delivery to documents
                                // from the main page origin.
                                String jsAndroidCallString = "window.postMessage({ token: '" + (facebookAuthToken == null ? "" : facebookAuthToken) + "' }, '" + mainPageOrigin + "');";
                                viewOutside.evaluateJavascript(jsAndroidCallString, null);
                            }
                        }
                    } else {
                        // Other social URLs stay in the popup, and clearing these flags lets the
                        // dialog's inputs take focus and bring up the soft keyboard.
                        alertDialog.show();
                        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    }
                }

                return false;
            }

        });

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are enabled only for the popup WebView here, which matters for
        // sign-in pages served from other domains.
        cookieManager.setAcceptThirdPartyCookies(webViewPop, true);

        WebSettings webViewSettings = webViewPop.getSettings();
        webViewPop.setVerticalScrollBarEnabled(false);
        webViewPop.setHorizontalScrollBarEnabled(false);
        webViewSettings.setDomStorageEnabled(true);
        webViewSettings.setJavaScriptEnabled(true);
        webViewSettings.setSaveFormData(true);
        webViewSettings.setEnableSmoothTransition(true);
        // A fixed user agent string replaces the WebView default for every page loaded in the
        // popup.
        webViewSettings.setUserAgentString("Mozilla/5.0 (Linux; Android 13; Pixel 4 (5G) Build/TQ2A.230505.002) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/16.5 Mobile/15E148 Safari/604.1");

        // TEXT_AUTOSIZING lets WebView enlarge small text in the popup for readability.
        webViewSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);

        // Each popup gets its own chrome client sharing the same callback and fragment, so a popup
        // that opens another popup repeats this whole setup one level deeper. Its window.close
        // is handled here, where the main view and the login result are.
        webViewPop.setWebChromeClient(new SlideWebChromeClient(mCallback, mFrag, contextPop) {
            @Override
            public void onCloseWindow(WebView window) {
                SlideWebChromeClient.this.onCloseWindow(window);
            }
        });

        // Both dialogs are recreated for each popup, replacing the static loader that other
        // instances may still dismiss.
        alertDialog = new AlertDialog.Builder(contextPop, R.style.CustomAlertDialog).create();
        alertDialogLoader = new AlertDialog.Builder(contextPop, R.style.CustomAlertDialog).create();
        alertDialog.setView(webViewPop);
        LauncherActivity.alertDialog = alertDialog;
        // Runs for cancel() at login completion, for a user cancel, and for a cancel forwarded
        // from the loader dialog.
        alertDialog.setOnCancelListener(
            dialog -> {
                webViewPop.destroy();
                dialog.dismiss();
                webViewMain.loadUrl(loginSuccessUrl);
            }
        );

        // The transport in resultMsg is filled with the popup, and sending the message lets
        // WebView attach the new window to it.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(webViewPop);
        resultMsg.sendToTarget();

        return true;
    }

    /**
     * Only http and https URLs can be internal, so "mailto:x" gives false. The first regex rule
     * matching the query-free URL decides; otherwise the host must equal the main page host or be
     * a subdomain of it, e.g. with main host "shop.example.com", "m.shop.example.com" is internal
     * and "example.com" is not.
     */
    public static boolean isInternalUri(Uri uri) {
        boolean externalHost = true;
        String scheme = uri.getScheme();
        if (scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {

            List<ConfRegexIEItem> listRules = AppConfig.instance().regexIE.rules;

            String cleanUrl = uri.toString().split("\\?")[0];

            if (listRules.size() > 0) {
                for (int counter=0, ruleSize=listRules.size(); counter<ruleSize; counter++) {
                    Pattern pattern = listRules.get(counter).regexPattern;
                    if (pattern != null) {
                        if (pattern.matcher(cleanUrl).matches()){
                            return listRules.get(counter).isInternal;
                        }
                    }
                }
            }

            String host = uri.getHost();
            String mainHost = Uri.parse(AppConfig.instance().general.mainPageURL).getHost();

            externalHost = host == null || !(host.equals(mainHost) || host.endsWith("." + mainHost));
        }
        return !externalHost;
    }

    private String getMainPageOrigin() {
        String mainPageURL = AppConfig.instance().general.mainPageURL;
        if (mainPageURL == null) {
            return null;
        }
        Uri mainUri = Uri.parse(mainPageURL);
        String scheme = mainUri.getScheme();
        String host = mainUri.getHost();
        if (scheme == null || host == null) {
            return null;
        }
        int port = mainUri.getPort();
        return scheme.toLowerCase() + "://" + host.toLowerCase() + (port != -1 ? ":" + port : "");
    }

    /**
     * The first tab URL when tabs are configured, otherwise the main page URL; used as a second
     * signal that login has finished.
     */
    private String getUrlAfterReloadApp() {
        return AppConfig.instance().tab.items.size() > 0 ? AppConfig.instance().tab.items.get(0).url : AppConfig.instance().general.mainPageURL;
    }

    /**
     * Runs the injector's raw CSS step, then its raw JS step, then the code configured for this
     * URL, in that order.
     */
    protected void performInjections(ISlideWebView view, String url) {
        HCodeInjecting.instance().injectRawCSS(view, "");
        HCodeInjecting.instance().injectRawJS(view, "");
        HCodeInjecting.instance().injectCodeForURL(view, url);
    }

    /**
     * Uses the static alertDialogLoader, so a popup must have been created first; cancelling the
     * loader also cancels the popup dialog.
     */
    public void showAlertLoading(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.loading_dialog, null);
        ProgressBar pb = dialogView.findViewById(R.id.progressBar);

        // mutate() gives this ProgressBar its own drawable state, so the tint does not spread to
        // other bars sharing the drawable.
        Drawable drawable = pb.getIndeterminateDrawable().mutate();
        // Color.parseColor throws IllegalArgumentException when the configured spinnerColor is not
        // a valid color string.
        drawable.setColorFilter(Color.parseColor(AppConfig.instance().styling.spinnerColor), PorterDuff.Mode.SRC_IN);
        pb.setProgressDrawable(drawable);
        alertDialogLoader.setView(dialogView);
        alertDialogLoader.setOnCancelListener(
                dialog -> {
                    dialog.dismiss();
                    alertDialog.cancel();
                }
        );

        alertDialogLoader.show();
    }

    /**
     * Each step has its own try block, so a failure while loading or destroying the popup still
     * lets the stored dialog be dismissed.
     */
    @Override
    public void onCloseWindow(WebView window) {
        try {
            webViewMain.loadUrl(loginSuccessUrl);
            LauncherActivity.webViewPop.destroy();
        } catch (Exception e) {
            UDebug.log("Webview Destroy Error: " + Arrays.toString(e.getStackTrace()));
        }

        try {
            LauncherActivity.alertDialog.dismiss();
        } catch (Exception e) {
            UDebug.log("Alert Dismiss Error: " + e.getStackTrace().toString());
        }
    }

}
