/*
 * Callback for vertical scroll changes and stops, registered through setVerticalScrollListener.
 */
package com.landaria.webview.interfaces;

public interface ISlideWebViewVerticalScrollListener {
    void onWebViewScrolledVertically(int dy);
    void onWebViewStoppedScrolling();
}
