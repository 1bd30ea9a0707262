package com.landaria.ui.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import androidx.fragment.app.Fragment;

import com.landaria.R;
import com.landaria.config.entities.AppConfig;
import com.landaria.config.entities.ConfTabItem;
import com.landaria.helpers.HAnalytics;
import com.landaria.helpers.LoadingIndicator;
import com.landaria.utils.UString;
import com.landaria.webview.IUrlNavigation;
import com.landaria.webview.TUrlNavigation;
import com.landaria.webview.UrlNavigation;
import com.landaria.welcome_screen.MWelcomeScreen;

/**
 * Welcome screen shown to the user.
 *
 * This fragment is a WebView which shows a welcome page and a button to click to confirm it.
 */
public class FWelcomeScreen extends FWebViewAbstract {

    public static final String BUNDLE_URL = "url";

    private ConfTabItem mFakeTabItem; // used to make webview to update progress bar
    private String mUrl;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_content_webview, container, false);
    }

    @Override protected void showPageUnavailable(IUrlNavigation.AvailabilityStatus status) {
        LoadingIndicator.hideLoading(this,false);
        if(mUrl != null) {
            page_unavailable_overlay.show(getActivity(), mUrl, status, UrlNavigation.isInternalUri(Uri.parse(mUrl)) ?
                    TUrlNavigation.INTERNAL : TUrlNavigation.EXTERNAL);
        }
    }

    /**
     * Reads the url, adds the confirm bridge, then loads only if not yet confirmed.
     */
    @Override protected void init(View v) {
        super.validateTabInfo();
        super.init(v);

        mUrl = getArguments().getString(BUNDLE_URL);

        if(UString.stringExists(mUrl)){
            HAnalytics.instance().trackPageOpen(mUrl);
        }

        // Add the JsBridge so the welcome page can trigger the button event
        web_view.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void performClick() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override public void run() {
                        activityListener.onConfirmButtonClicked();
                    }
                });
            }
        }, "mlConfirmButton");

        // Created before the load starts, so progress callbacks find it.
        mFakeTabItem = new ConfTabItem();
        mFakeTabItem.validateFields();
        mFakeTabItem.url = AppConfig.instance().general.welcomeScreenURL;

        // Load the page only if the welcome screen has not been confirmed yet
        if(!MWelcomeScreen.instance().isConfirmed(getContext())) web_view.loadUrl(mUrl);
    }

    @Override public void onWebViewPageProgressChanged(int progress) {
        super.onWebViewPageProgressChanged(progress);
        activityListener.onTabContentProgress(this, mFakeTabItem.url, mFakeTabItem, progress);
    }

    public void loadUrlInThisModal(String url) {
        super.loadUrl(url);
    }

    @Override public boolean canLoadUrl(String url, TUrlNavigation urlType, Fragment requestingFragment) {
        // Every url stays in this screen.
        return true;
    }

    /**
     * Side effect: may leave fullscreen while answering.
     */
    public boolean canGoBack() {
        // First: go back in website
        if (web_view.canGoBack())
            return true;

        // Second: exit the fullscreen
        if (web_view.exitFullScreen())
            return true;

        return false;
    }

    public void goBack() {
        web_view.goBack();
    }

    @Override public IUrlNavigation getUrlNavInterface() {
        return this;
    }

    @Override public boolean hasTopbar() {
        return false;
    }

    @Override public void onLoginStateChanged(boolean isLoggedIn) {}
}
