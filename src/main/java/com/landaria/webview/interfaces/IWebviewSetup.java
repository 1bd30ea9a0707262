package com.landaria.webview.interfaces;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.landaria.loginregister.ILoginStateChanged;

import java.io.File;

/**
 * Set up the webview. The implementing class will decide what to be set.
 */
public interface IWebviewSetup {
    /**
     * Applies configuration to the given webview; the fragment is used for permission requests.
     */
    void setupWebView(FragmentActivity ctx, ISlideWebView webview, IWebViewToParentComm webViewtoParent, File cacheDir, Fragment currentFragmentForPermissions, ILoginStateChanged iLoginStateChanged);
}
