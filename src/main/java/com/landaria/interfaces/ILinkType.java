/*
 * Callbacks for a link opening an HTML page or a file, and for closing the last web-view fragment
 * screen.
 */
package com.landaria.interfaces;

import com.landaria.webview.TUrlNavigation;

public interface ILinkType {
    void onHtmlPage(String url, TUrlNavigation type);
    void onFilePage(String url, String userAgent, String contentDisposition, String mimeType, long contentLength);
    void closeLastWebViewFragmentScreen();
}
