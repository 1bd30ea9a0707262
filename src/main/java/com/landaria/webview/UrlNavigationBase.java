/*
 * Decides, for each URL a WebView is about to load, whether the app takes it over or lets the
 * WebView load it. It also relays page lifecycle events to an IUrlNavigation parent. Both
 * shouldOverrideUrlLoading overloads funnel into shouldOverrideUrlLoadingNoIntercept, which tries
 * its handlers in a fixed order and returns at the first one that claims the URL; true means the
 * app handled it. Those handlers are share links, redirects, deep links, intents, other tabs, the
 * external browser and new screens. Page-start and commit-visible events may inject CSS/JS
 * depending on the subclass hooks, while page-finish checks for logout URLs and syncs cookies.
 */
package com.landaria.webview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.landaria.config.entities.AppConfig;
import com.landaria.config.entities.ConfLogin;
import com.landaria.config.entities.ConfRegexIEItem;
import com.landaria.helpers.HAnalytics;
import com.landaria.helpers.HIntentLink;
import com.landaria.injecting.HCodeInjecting;
import com.landaria.loginregister.ILoginStateChanged;
import com.landaria.loginregister.MLogin;
import com.landaria.redirect.HRedirect;
import com.landaria.redirect.TRedirect;
import com.landaria.share.HShare;
import com.landaria.share.IShare;
import com.landaria.share.TShare;
import com.landaria.ui.activities.LauncherActivity;
import com.landaria.ui.fragments.FLogin;
import com.landaria.utils.UIntents;
import com.landaria.utils.UString;
import com.landaria.webview.cookies.HCookies;
import com.landaria.webview.interfaces.ISlideWebView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class UrlNavigationBase {

    //region INSTANCE VARS
    private final String TAG = UString.makeTag(UrlNavigationBase.class);
    /**
     * Used as the context for every share, alert, intent, browser launch and activity start, and
     * for the logout calls.
     */
    private final Context mCtx;

    /**
     * Handed to MLogin.performOverrideLogout when a logout URL is seen for a user logged in
     * through an external method.
     */
    private final ILoginStateChanged loginStateChangedListener;
    //endregion

    //region CONSTRUCTOR
    public UrlNavigationBase(Context ctx, ILoginStateChanged listener) {
        mCtx = ctx;
        this.loginStateChangedListener = listener;
    }
    //endregion

    //region OVERRIDES
    //region UrlLoading
    public boolean shouldOverrideUrlLoadingNoIntercept(final ISlideWebView webView,
                                                       final String url,
                                                       boolean htmlInterceptedUrl,
                                                       final IUrlNavigation parent,
                                                       final Fragment parentFragment,
                                                       final boolean shouldOpenInNewTab) {
        // Returning false leaves the URL to the WebView itself.
        if (url == null) {
            return false;
        }

        // Bundled asset pages and about: URLs go to the WebView before any share, redirect or
        // navigation rule is consulted.
        if (url.startsWith("file:///android_asset/") || url.startsWith("about:")) {
            return false;
        }

        final Uri uri = Uri.parse(url);

        // Share links are always claimed (true), even when a share is already running; that second
        // link is swallowed, so the parent never gets overlapping onShareStarted calls.
        if (HShare.canShareLink(url)) {
            if (parent.isShareUndergoing()) {
                //already sharing link, ignore
            } else {
                parent.onShareStarted(url);

                Log.d(TAG, "shouldOverrideUrl :: Loading SHARE EVENT [" + url + "]");
                HShare.parseUrlAndPerformNativeShare(mCtx, url, new IShare() {
                    @Override
                    public void shareSuccess(TShare type) {
                        // Analytics is tracked only on success, but both outcomes report back
                        // through onShareFinished, with true only on success.
                        HAnalytics.instance().trackShare(type.getHumanreadableName(), url);
                        parent.onShareFinished(true);
                    }

                    @Override
                    public void shareFailed(TShare type) {
                        parent.onShareFinished(false);
                    }
                });
            }
            return true;
        }

        // Any non-null redirect type claims the URL. SHARE launches the native share and then
        // tells the parent a share started; every other type shows a native alert.
        TRedirect redirectType = HRedirect.getType(url);
        if (redirectType != null) {
            if (redirectType == TRedirect.SHARE) {
                HRedirect.performNativeShare(mCtx, url);
                parent.onShareStarted(url);
            } else {
                HRedirect.performNativeAlerts(mCtx, redirectType);
            }
            return true;
        }

        // Handle custom deeplinks
        boolean handled = HIntentLink.handleDeepLink(mCtx, url);
        // A URL that handleDeepLink accepts is also opened in the external browser and then
        // claimed.
        if (handled) {
            //send user to browser
            UIntents.openLinkInBrowser(mCtx, uri);
            return true;
        }

        // Try handling intents for non-http(s) links
        if (HIntentLink.handle(mCtx, url)) {
            return true;
        }

        // For URLs which are open in other Tab
        if (parentFragment != null && !(parentFragment instanceof FLogin) && parent.isUrlInAnotherTab(url)) {
            return true;
        }

        // Internal if it is a connect or logout-complete URL, if the login modal is showing (any
        // URL then), or if isInternalUri says so. This flag picks INTERNAL or EXTERNAL for the
        // parent and gates the external-browser branch.
        final boolean isInternal = MLogin.instance().isConnectUrl(url) ||
                MLogin.instance().isLogoutCompleteUrl(url) ||
                parent.isLoginModalShowing() || isInternalUri(uri);
        // If user came back to app after social login, redirect to single page app.
        if (url.equals(getUrlAfterReloadApp()) && webView.getReferrer() != null && isSocialLoginUrl(webView.getReferrer())) {
            // NEW_TASK with CLEAR_TASK restarts the app from the launcher with a fresh task. No
            // return follows, so the URL still goes through the checks below.
            Intent i = new Intent(mCtx, LauncherActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            ContextCompat.startActivity(mCtx, i, null);
        }
        // Open external URL in browser only
        if (!isInternal && parent.isExternalBrowserUrlOpeningAllowed(url)) {
            UIntents.openLinkInBrowser(mCtx, uri);
            Log.d(TAG, "shouldOverrideUrl :: Loading url in EXTERNAL BROWSER [" + url + "]");
            return true;
        }

        // In new-tab mode the URL is claimed whatever canLoadUrl returns.
        if (shouldOpenInNewTab) {
            parent.canLoadUrl(uri.toString(), isInternal ? TUrlNavigation.INTERNAL : TUrlNavigation.EXTERNAL, parentFragment);
            return true;
        }

        // Covers a first load in an app with no tabs (no referrer yet) or config asking for this
        // kind of link in a new screen. A false from canLoadUrl means another screen took it, so
        // the URL is claimed; true falls through to the checks below.
        if ((AppConfig.instance().tab.items.size() == 0 && webView.getReferrer() == null) || AppConfig.instance().navigation.isOpenLinkInNewScreen(isInternal)) {
            if (!parent.canLoadUrl(uri.toString(), isInternal ? TUrlNavigation.INTERNAL : TUrlNavigation.EXTERNAL, parentFragment)) {
                Log.d(TAG, "shouldOverrideUrl :: Loading url in ANOTHER SCREEN [" + url + "]");
                return true;
            }
        }

        // For URLs which are open in other screen
        if (MLogin.isLoginCompleteUrl(url)) {
            if (!parent.canLoadUrl(uri.toString(), isInternal ? TUrlNavigation.INTERNAL : TUrlNavigation.EXTERNAL, parentFragment)) {
                Log.d(TAG, "shouldOverrideUrl :: Loading url in ANOTHER SCREEN [" + url + "]");
                return true;
            }
        }

        // Login Url should never be cancelled
        if (MLogin.instance().isLoginUrl(url)) {
            return false;
        }

        Log.d(TAG, "shouldOverrideUrl :: Loading url in HERE [" + url + "]");
        // The parent's loadingUrl result becomes the override result.
        return parent.loadingUrl(url, isInternal ? TUrlNavigation.INTERNAL : TUrlNavigation.EXTERNAL, parentFragment);
    }

    public boolean shouldOverrideUrlLoading(ISlideWebView view,
                                            String url,
                                            final boolean isReload,
                                            final IUrlNavigation parent,
                                            final Fragment parentFragment,
                                            final boolean shouldOpenInNewTab) {
        // Unlike shouldOverrideUrlLoadingNoIntercept, an empty URL is rejected here too;
        // delegation always passes htmlInterceptedUrl as false.
        if (url == null || url.isEmpty()) {
            return false;
        }
        return shouldOverrideUrlLoadingNoIntercept(view, url, false, parent, parentFragment, shouldOpenInNewTab);
    }

    public boolean shouldOverrideUrlLoading(ISlideWebView view,
                                            String url,
                                            final IUrlNavigation parent,
                                            final Fragment parentFragment,
                                            final boolean shouldOpenInNewTab) {
        // Same as the overload above with isReload false.
        return shouldOverrideUrlLoading(view, url, false, parent, parentFragment, shouldOpenInNewTab);
    }

    public void onPageStarted(ISlideWebView view, String url, final IUrlNavigation parent, final Fragment parentFragment) {
        // With no parent, neither the start notification nor the start-time injection happens.
        if (parent != null) {
            parent.onPageStartedLoading(view, url, parentFragment);

            //code injection
            if (canInjectCodeOnPageStart()) {
                performInjections(view, url);
            }
        }
    }
    //endregion

    private boolean isSocialLoginUrl(String url) {
        // The query is cut off before matching and matches() needs the whole string, so "a/b?x=1"
        // is tested as "a/b". The first non-null rule pattern that matches returns true; no rules
        // means false.
        Boolean isMatched = false;
        ArrayList<ConfRegexIEItem> regexPatterns = AppConfig.instance().regexSocialLogin.rules;
        String cutUrl = url.split("\\?")[0];
        if (regexPatterns.size() > 0) {
            for (int i = 0, count = regexPatterns.size(); i < count; i++) {
                ConfRegexIEItem regexInfo = regexPatterns.get(i);
                Pattern regexPattern = regexInfo.regexPattern;
                if (regexPattern != null) {
                    if (regexPattern.matcher(cutUrl).matches()) {
                        isMatched = true;
                        break;
                    }
                }
            }
        }
        return isMatched;
    }

    private String getUrlAfterReloadApp() {
        // First tab's URL when any tabs exist, else the main page URL. The caller compares with
        // equals, so query and trailing slash must match exactly.
        return AppConfig.instance().tab.items.size() > 0 ? AppConfig.instance().tab.items.get(0).url : AppConfig.instance().general.mainPageURL;
    }

    private void handleLogoutForUrl(String url) {
        ConfLogin confLogin = AppConfig.instance().login;
        // Needs login enabled and a logout pattern. The URL triggers logout on a full pattern
        // match or an exact entry in logoutCompleteStringMessages. External-method users get the
        // override logout with the listener; others a manual logout.
        if (confLogin.isEnabled && confLogin.logoutPattern != null) {
            Matcher logoutUrlMatcher = confLogin.logoutPattern.matcher(url);
            if (logoutUrlMatcher.matches() || confLogin.logoutCompleteStringMessages.contains(url)) {
                if (MLogin.isUserLoggedInViaExternalMethod(mCtx)) {
                    MLogin.performOverrideLogout(mCtx, loginStateChangedListener);
                } else {
                    MLogin.instance().onUserManuallyLoggedOut(mCtx);
                }
            }
        }
    }

    public void onPageFinished(ISlideWebView view, String url, final IUrlNavigation parent, final Fragment parentFragment) {
        // Logout handling runs before the parent is notified and before cookies sync.
        handleLogoutForUrl(url);

        if (parent != null) {
            parent.onPageFinishedLoading(view, url, parentFragment);
        }

        // Cookies sync even when there is no parent.
        HCookies.sync();
    }

    public void onPageCommitVisible(ISlideWebView view, String url, final IUrlNavigation parent, final Fragment parentFragment) {
        if (parent != null) {
            parent.onPageCommitVisible(view, url, parentFragment);
        }

        // Code injection
        if (canInjectCodeOnPageFinished()) {
            // Unlike the page-start hook, this injection does not depend on a parent being
            // present.
            performInjections(view, url);
        }
    }

    public void onReceivedError(ISlideWebView view,
                                int errorCode, String description, String failingUrl,
                                final IUrlNavigation parent,
                                final Fragment parentFragment) {
        //webpage load error url
        if (parent != null) {
            parent.onReceivedError(view, errorCode, description, failingUrl, parentFragment);
        }
    }
    //endregion

    //region CODE INJECTION
    protected void performInjections(ISlideWebView webView, final String url) {
        //always clear any previous CSS/JS injected for previous pages
        HCodeInjecting.instance().injectRawCSS(webView, "");
        HCodeInjecting.instance().injectRawJS(webView, "");

        //perform/inject CSS/JS code for this webpage
        HCodeInjecting.instance().injectCodeForURL(webView, url);
    }
    //endregion

    //region PUBLIC HELPERS
    public abstract boolean canInjectCodeOnPageStart();

    /**
     * Subclasses choose injection at page start, at commit-visible, both or neither; both hooks
     * true injects twice per page.
     */
    public abstract boolean canInjectCodeOnPageFinished();

    /**
     * Non-http(s) or schemeless URIs are never internal. For http(s), the query is stripped and
     * the first matching regexIE rule decides through its isInternal flag, which can also force
     * external. With no match, the host is compared with the main page host H: "H" and "m.H" are
     * internal, "xH" is not, because of the leading dot.
     */
    public static boolean isInternalUri(Uri uri) {
        boolean isInternal = false;
        Boolean useDefaultIE = true;

        String scheme = uri.getScheme();
        // Only http(s) urls can be internal
        if (scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
            ArrayList<ConfRegexIEItem> regExList = AppConfig.instance().regexIE.rules;
            useDefaultIE = true;
            String cutUrl = uri.toString().split("\\?")[0];
            if (regExList.size() > 0) {
                for (int i = 0, count = regExList.size(); i < count; i++) {
                    ConfRegexIEItem regexInfo = regExList.get(i);
                    Pattern regexPattern = regexInfo.regexPattern;
                    if (regexPattern != null) {
                        if (regexPattern.matcher(cutUrl).matches()) {
                            isInternal = regExList.get(i).isInternal;
                            useDefaultIE = false;
                            break;
                        }
                    }
                }
            }

            if (useDefaultIE) {
                String host = uri.getHost();
                String baseHost = Uri.parse(AppConfig.instance().general.mainPageURL).getHost();

                // A null host leaves the result false.
                if (host != null) {
                    if (host.equals(baseHost) || host.endsWith("." + baseHost)) {
                        isInternal = true;
                    } else {
                        isInternal = false;
                    }
                }
            }
        }

        return isInternal;
    }
    //endregion
}
