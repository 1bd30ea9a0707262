/*
 * Declares the operations shared by every web view in the app: loading and navigation, history,
 * lifecycle, scrolling and JavaScript bridging. Callers can drive any implementing web view
 * through this one type.
 */
package com.landaria.webview.interfaces;

import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;

/**
 * All common method used for all webviews should go here.
 */
public interface ISlideWebView {
    void stopLoading();
    void setBackgroundColor(int color);
    boolean exitFullScreen();
    void goBack();
    void clearHistory();
    void goForward();
    void reload();
    void destroy();
    void loadUrlCleaningHistory(String url);
    void loadUrl(String urlStr);
    void sendToBackground();
    void bringToForeground();
    String getUrl();
    int getProgress();
    /**
     * Registers the listener that gets the vertical scroll changes and scroll-stop events.
     */
    void setVerticalScrollListener(ISlideWebViewVerticalScrollListener listener);
    int getContentHeight();
    int getScrollY();
    boolean canGoBack();
    boolean canGoForward();
    String getReferrer();
    WebBackForwardList copyBackForwardList();
    boolean isPreviousPageBlank();
    void addJavascriptInterface(Object obj, String interfaceName);
    void onPause();
    void onResume();
    /**
     * Fire-and-forget form; evaluateJavascript below hands the script's result string back through
     * the ValueCallback.
     */
    void runJavascript(String js);
    void evaluateJavascript(String js, ValueCallback<String> callback);
    void clearCache(boolean includeDiskFiles);
}
