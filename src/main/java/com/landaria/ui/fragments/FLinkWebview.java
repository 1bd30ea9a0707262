/*
 * Web-view fragment that shows a single link, set up through the BUNDLE_ argument keys. init reads
 * those arguments, hides the top bar when browser navigation is off, tracks the page open and
 * loads the url. canLoadUrl rules on each navigation. In new-tab mode it hands other urls to a
 * fresh LinkActivity. Otherwise it allows the original url and defers the rest to the activity
 * listener. History methods and reload act on the same web view, and reload always returns to the
 * original url.
 */
package com.landaria.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;

import androidx.fragment.app.Fragment;

import com.landaria.R;
import com.landaria.helpers.HAnalytics;
import com.landaria.helpers.LoadingIndicator;
import com.landaria.share.HShare;
import com.landaria.ui.activities.LinkActivity;
import com.landaria.ui.fragments.interfaces.ILinkCommunicator;
import com.landaria.utils.UDebug;
import com.landaria.utils.UString;
import com.landaria.utils.UUrl;
import com.landaria.webview.IUrlNavigation;
import com.landaria.webview.SlideWebView;
import com.landaria.webview.TUrlNavigation;
import com.landaria.webview.UrlNavigation;

public class FLinkWebview extends FWebViewAbstract {

    public final static String BUNDLE_URL = "url";
    public final static String BUNDLE_TYPE = "url_type"; // TUrlNavigation type
    public final static String BUNDLE_BROWSER_HAS_BACK = "browser_has_back";
    public final static String BUNDLE_BROWSER_HAS_FW = "browser_has_fw";
    public final static String BUNDLE_SHOW_BROWSER_NAV = "show_browser_nav";
    public final static String BUNDLE_FORCE_INHIBIT_SHARE_ICON = "inhibit_share_icon";
    public final static String BUNDLE_FORCE_INHIBIT_BACK_BTN = "inhibit_back_btn";
    public final static String BUNDLE_SHOW_BACK_BUTTON = "show_back_button";
    public static final String BUNDLE_FORCE_OPEN_LINK_NEW_TAB = "open_link_new_tab";
    public final static String BUNDLE_ENABLE_SWIPE_TO_REFRESH = "enable_swipe_to_refresh";
    public final static String BUNDLE_ENABLE_PROGRESS_BAR = "enable_progress_bar";

    /**
     * Assigned in onAttach only when new-tab mode is off.
     */
    protected ILinkCommunicator linkActivityListener;
    protected String mUrl;
    protected TUrlNavigation mUrlType;
    /**
     * These defaults are replaced by the argument values once init runs.
     */
    protected boolean mBrowserHasBack = true;
    protected boolean mBrowserHasFw = true;
    protected boolean mShowBrowserNav = true;
    protected boolean mInhibitShareIcon = true;
    protected boolean mInhibitBackBtn = true;

    private SlideWebView webView;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.f_link_webview, container, false);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init(view);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // In new-tab mode no link listener is needed. Otherwise the host must implement
        // ILinkCommunicator, or attaching fails.
        if (openLinkInNewTab) return;
        if (context instanceof ILinkCommunicator) {
            linkActivityListener = (ILinkCommunicator) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement ILinkCommunicator");
        }
    }

    @Override public boolean canLoadUrl(String url, TUrlNavigation urlType, Fragment requestingFragment) {
        // Example: in new-tab mode, a link to another page starts LinkActivity with that url, its
        // type and a back button. It returns false, so this page stays put. Reloading the current
        // url is not diverted.
        if (openLinkInNewTab && !url.equals(webView.getUrl())) {
            Intent i = new Intent(requestingFragment.getContext(), LinkActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.putExtra(BUNDLE_URL, url);
            i.putExtra(BUNDLE_TYPE, urlType);
            // The root_label extra is set to a fixed key.
            i.putExtra("root_label", "web_alerts_label");
            i.putExtra(BUNDLE_SHOW_BACK_BUTTON, true);
            startActivity(i);
            return false;
        } else if (UUrl.urlsMatchOnPathAndQuery(url, mUrl)) return true;
        return activityListener.canLoadUrl(url, urlType, requestingFragment);
    }

    @Override protected void showPageUnavailable(IUrlNavigation.AvailabilityStatus status) {
        LoadingIndicator.hideLoading(this,false);
        if(mUrl != null) {
            page_unavailable_overlay.show(getActivity(), mUrl, status, UrlNavigation.isInternalUri(Uri.parse(mUrl)) ?
                TUrlNavigation.INTERNAL : TUrlNavigation.EXTERNAL);
        }
    }

    public void goBackOrForwardWebViewHistory(int stepsBackOrForward) {
        // Negative steps go back and positive steps go forward. Example: -2 goes back two pages.
        // If history is too short, nothing happens.
        if (webView.canGoBackOrForward(stepsBackOrForward))
            webView.goBackOrForward(stepsBackOrForward);
    }

    public void startUrlLoading(String url) {
        // Sets itself up lazily, which needs the fragment's view to exist already.
        if (webView == null) init(getView());
        webView.loadUrl(url);
    }

    public boolean canGoForward() {
        return webView.canGoForward();
    }

    public void goForward() {
        webView.goForward();
    }

    public boolean canGoBack() {
        return webView.canGoBack();
    }

    public void goBack() {
        webView.goBack();
    }

    @Override
    public int getHistorySize() {
        // Counts the entries in a copy of the history, both back and forward.
        return webView.copyBackForwardList().getSize();
    }

    public WebBackForwardList getWebBackForwardList() {
        return webView.copyBackForwardList();
    }

    private View.OnClickListener mFooterShareClickCallback = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Shares the page currently shown, which may differ from the original url.
            HShare.shareLink(getActivity(), webView.getUrl());
        }
    };

    @Override
    protected void reloadWebView() {
        UDebug.log("REFRESHING PAGE :: FLinkWebview :: Original url :: " + mUrl);
        web_view.loadUrl(mUrl);
    }

    @Override protected void init(View v) {
        super.validateTabInfo();
        super.init(v);
        // The layout's web view must be a SlideWebView, or this cast fails.
        webView = (SlideWebView) web_view;

        // Arguments must have been set, since they are read without a null check.
        Bundle args = getArguments();
        mUrl = args.getString(BUNDLE_URL);
        mUrlType = (TUrlNavigation) args.getSerializable(BUNDLE_TYPE);
        mBrowserHasBack = args.getBoolean(BUNDLE_BROWSER_HAS_BACK, true);
        mBrowserHasFw = args.getBoolean(BUNDLE_BROWSER_HAS_FW, true);
        mShowBrowserNav = args.getBoolean(BUNDLE_SHOW_BROWSER_NAV, true);
        mInhibitShareIcon = args.getBoolean(BUNDLE_FORCE_INHIBIT_SHARE_ICON, false);
        mInhibitBackBtn = args.getBoolean(BUNDLE_FORCE_INHIBIT_BACK_BTN, false);

        overrideTopbarShowing = args.getBoolean("topbar_force_show", false);
        overrideTopbarHide = args.getBoolean("topbar_force_hide", false);
        args.getBoolean(BUNDLE_SHOW_BACK_BUTTON, false);
        openLinkInNewTab = args.getBoolean(BUNDLE_FORCE_OPEN_LINK_NEW_TAB, false);

        // Swipe-to-refresh and the progress bar are on unless the arguments turn them off.
        this.enableSwipeToRefresh = args.getBoolean(BUNDLE_ENABLE_SWIPE_TO_REFRESH, true);
        this.enableProgressBar = args.getBoolean(BUNDLE_ENABLE_PROGRESS_BAR, true);

        if(!mShowBrowserNav){
            topBar.setVisibility(View.GONE);
        }

        // Only a non-empty url is tracked, but loading is attempted either way.
        if(UString.stringExists(mUrl)){
            HAnalytics.instance().trackPageOpen(mUrl);
        }

        super.loadUrl(mUrl);
    }
}
