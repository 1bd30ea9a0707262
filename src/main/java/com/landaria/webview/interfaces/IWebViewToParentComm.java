/*
 * Lets a web view call back into its host. It inherits the scroll callbacks and adds progress,
 * fullscreen, page-finish and JavaScript alert events. It also hands out host-owned helpers for
 * file upload, download and URL navigation.
 */
package com.landaria.webview.interfaces;

import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.landaria.helpers.HWebviewFileUpload;
import com.landaria.webview.IUrlNavigation;
import com.landaria.webview.UrlNavigation;
import com.landaria.webview.download.FileDownloader;

public interface IWebViewToParentComm extends ISlideWebViewVerticalScrollListener {
    void onWebViewPageProgressChanged(int progress);
    void onToggleFullScreen(boolean isFullScreen);
    RelativeLayout getFullScreenLayout();
    void onFullscreenToggled(final boolean isFullscreen);
    /**
     * Returns whether the host handled the alert. If it did, the host must confirm or cancel the
     * JsResult.
     */
    boolean onJsAlert(WebView view, String url, String message, final JsResult result);
    void chromeClientFirstTimeFullyLoaded();
    HWebviewFileUpload getFileUploadHelper();
    FileDownloader getFileDownloader(WebView webView);
    void onJsPageFinishDetected();
    UrlNavigation getUrlNav();
    IUrlNavigation getUrlNavInterface();
}
