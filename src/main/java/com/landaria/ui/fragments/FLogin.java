package com.landaria.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.landaria.R;
import com.landaria.config.entities.AppConfig;
import com.landaria.config.entities.ConfTabItem;
import com.landaria.webview.IUrlNavigation;
import com.landaria.webview.bridges.NativeFunctionsJsBridge;

/**
 * Login screen built on the link web view, with no top bar and a native-functions bridge for the
 * login page.
 */
public class FLogin extends FLinkWebview {

    private ConfTabItem mFakeTabItem; // used to make webview to update progress bar
    private NativeFunctionsJsBridge.NativeFunctionsListener mFunctionsListener;

    @Override
    protected Boolean showProgressBar() {
        // The login config, not the arguments, decides whether the spinner shows.
        return AppConfig.instance().login.isSpinnerShownOnLoginScreen;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.f_login, container, false);
    }

    /**
     * Must be called before init, as the bridge captures the listener at creation.
     */
    public void setNativeFunctionsListener(NativeFunctionsJsBridge.NativeFunctionsListener functionsListener) {
        mFunctionsListener = functionsListener;
    }

    public NativeFunctionsJsBridge.NativeFunctionsListener getNativeFunctionsListener() {
        return mFunctionsListener;
    }

    @Override protected void init(View v) {
        // Created before the parent setup starts loading the url, so progress finds it.
        mFakeTabItem = new ConfTabItem();
        mFakeTabItem.validateFields();
        mFakeTabItem.url = AppConfig.instance().login.loginUrl;

        // The parent setup exposes the native functions, with this listener, to the login page
        // before it starts loading the url.
        super.init(v);
        topBar.setVisibility(View.GONE);
    }

    @Override public void onWebViewPageProgressChanged(int progress) {
        super.onWebViewPageProgressChanged(progress);
        activityListener.onTabContentProgress(this, mFakeTabItem.url, mFakeTabItem, progress);
    }

    @Override public boolean canGoBack() {
        // First: go back in website
        if (web_view.canGoBack())
            return true;

        // Second: exit the fullscreen
        if (web_view.exitFullScreen())
            return true;

        return false;
    }

    @Override public void goBack() {
        web_view.goBack();
    }

    @Override public boolean hasTopbar() {
        return false;
    }

    @Override public void onLoginStateChanged(boolean isLoggedIn) {}

    public void loadLogoutUrl(String url) {
        // Reset before loading so the next page counts as the first loaded site.
        atLeastOneSiteLoaded = false;
        web_view.clearHistory();
        // History is cleared again once the logout page has loaded, so we do not go back to the
        // logged in site
        web_view.loadUrlCleaningHistory(url);
    }

    /**
     * Loads the url twice: history is cleared between, so only the second load remains in history.
     */
    public void loadRegisterUrl(String url) {
        web_view.loadUrl(url);
        atLeastOneSiteLoaded = false;
        web_view.clearHistory();
        web_view.loadUrl(url);
    }

    /**
     * True also deletes cached disk files, not only memory.
     */
    public void clearCache(boolean clearAlsoDiskFiles) {
        web_view.clearCache(clearAlsoDiskFiles);
    }

    public void loadUrlInThisModal(String url) {
        super.loadUrl(url);
    }

    @Override
    public boolean isUrlInAnotherTab(String url) {
        return false;
    }

    @Override public IUrlNavigation getUrlNavInterface() {
        return this;
    }
}
