/*
 * Full-screen web page where the user picks a configuration. The page calls the
 * selectConfigurationButton bridge with an id, and that id is passed to the activity listener on
 * the UI thread. Pages open through loadUrlInThisModal, which records the url that the
 * page-unavailable overlay shows. Load progress goes to the listener under a placeholder tab item
 * that holds the configured selection url. Any url may load in this web view.
 */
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

public class FConfigurationSelectionScreen extends FWebViewAbstract {

    public static final String BUNDLE_URL = "url";

    /**
     * Holds no real tab. It only carries the configured url that progress reports are filed under.
     */
    private ConfTabItem mFakeTabItem; // used to make webview to update progress bar
    /**
     * Set only by loadUrlInThisModal. It stays null until the first load.
     */
    private String mUrl;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_content_webview, container, false);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init(view);
    }

    @Override protected void showPageUnavailable(IUrlNavigation.AvailabilityStatus status) {
        LoadingIndicator.hideLoading(this,false);
        // Before any load, mUrl is null and the overlay is skipped. Otherwise the overlay's
        // internal or external mode follows the url that was asked for.
        if(mUrl != null) {
            page_unavailable_overlay.show(getActivity(), mUrl, status, UrlNavigation.isInternalUri(Uri.parse(mUrl)) ?
                    TUrlNavigation.INTERNAL : TUrlNavigation.EXTERNAL);
        }
    }

    @Override protected void init(View v) {
        super.validateTabInfo();
        super.init(v);
        // Bridge methods are called off the main thread, so the selection is posted to the UI
        // thread before the listener is told.
        web_view.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void performClick(final String configurationId) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activityListener.onConfigurationSelected(configurationId);
                    }
                });
            }
        }, "selectConfigurationButton");
        // validateFields runs before the url is set, so the configured url is the one reported
        // with progress.
        mFakeTabItem = new ConfTabItem();
        mFakeTabItem.validateFields();
        mFakeTabItem.url = AppConfig.instance().general.configurationSelectionURL;
    }

    @Override public void onWebViewPageProgressChanged(int progress) {
        super.onWebViewPageProgressChanged(progress);
        // Progress is reported under the placeholder's configured url, not the page actually
        // loaded.
        activityListener.onTabContentProgress(this, mFakeTabItem.url, mFakeTabItem, progress);
    }

    public void loadUrlInThisModal(String url) {
        // Stored before loading so the unavailable overlay can show it if this load fails.
        mUrl = url;
        if(UString.stringExists(mUrl)) {
            HAnalytics.instance().trackPageOpen(mUrl);
        }
        super.loadUrl(mUrl);
    }

    /**
     * Every navigation stays inside this screen. None is handed to the activity.
     */
    @Override public boolean canLoadUrl(String url, TUrlNavigation urlType, Fragment requestingFragment) {
        return true;
    }

    @Override public void onLoginStateChanged(boolean isLoggedIn) {

    }

    /**
     * Querying is not side-effect free: when there is no page history, an open fullscreen view is
     * exited here, and true is returned for that step.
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

    /**
     * Goes back in page history only. An earlier fullscreen exit was already done by canGoBack.
     */
    public void goBack() {
        web_view.goBack();
    }

    @Override public IUrlNavigation getUrlNavInterface() {
        return this;
    }

    @Override
    public boolean hasTopbar() {
        return false;
    }

    @Override
    public boolean hasBackButtonOnTopbar() {
        return false;
    }
}
