package com.landaria.webview.cookies;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A java.net cookie handler backed by the web view's cookies, so that native connections
 * (HttpURLConnection, once installed with CookieHandler.setDefault) and the web view share one
 * session: cookies a response sets go into the web view's CookieManager, and requests carry the
 * web view's cookies for their URL. The cookies set this way are kept in this manager's own
 * store too, which getCookieStore gives.
 */
public class WebkitCookieManagerProxy extends CookieManager {

    /**
     * Created on first call and shared afterwards.
     */
    private static WebkitCookieManagerProxy mInstance;

    private final android.webkit.CookieManager webkitCookieManager;

    public static WebkitCookieManagerProxy instance() {
        if (mInstance == null) {
            mInstance = new WebkitCookieManagerProxy();
        }
        return mInstance;
    }

    private WebkitCookieManagerProxy() {
        // A null store gives java.net's default in-memory store. ACCEPT_ALL keeps cookies from any
        // domain in it.
        super(null, CookiePolicy.ACCEPT_ALL);
        // The process-wide cookie manager of the web view.
        webkitCookieManager = android.webkit.CookieManager.getInstance();
    }

    /**
     * Stores every Set-Cookie (and Set-Cookie2) header of the response in the web view's cookies
     * for the URI.
     */
    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
        if (uri == null || responseHeaders == null) {
            return;
        }
        String url = uri.toString();
        for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
            String headerKey = header.getKey();
            // Header names compare ignoring case, as HTTP names are case-insensitive. A null key,
            // as HttpURLConnection uses for the status line, is skipped.
            if (headerKey == null || header.getValue() == null
                    || !(headerKey.equalsIgnoreCase("Set-Cookie") || headerKey.equalsIgnoreCase("Set-Cookie2"))) {
                continue;
            }
            for (String headerValue : header.getValue()) {
                // Each header value is one cookie, set for the full request URL.
                webkitCookieManager.setCookie(url, headerValue);
            }
        }
        // The inherited store keeps the cookies too. That store is not read for requests.
        super.put(uri, responseHeaders);
    }

    /**
     * A "Cookie" request header with the web view's cookies for the URI; no header when it has
     * none.
     */
    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
        if (uri == null || requestHeaders == null) {
            // The CookieHandler contract asks for IllegalArgumentException on null arguments.
            throw new IllegalArgumentException("Argument is null");
        }
        Map<String, List<String>> cookieHeaders = new HashMap<>();
        String cookie = webkitCookieManager.getCookie(uri.toString());
        if (cookie != null && !cookie.isEmpty()) {
            // All the web view's cookies for the URI go in one header, as getCookie joins them.
            cookieHeaders.put("Cookie", Collections.singletonList(cookie));
        }
        return cookieHeaders;
    }
}
