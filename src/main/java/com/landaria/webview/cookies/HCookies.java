/*
 * Bridges cookies between the Android WebView cookie store and OkHttp, so both share one store. As
 * a CookieJar, it writes each cookie from an OkHttp response into CookieManager and builds request
 * cookies back from the CookieManager header string. Static helpers turn cookie acceptance on,
 * flush the store to disk, clear it, find a cookie segment by regex and read a segment's value. A
 * per-URL cookie count, kept through UPersistent under a key built from host and path, lets
 * callers tell when the WebView has gained cookies for a page since the last check.
 */
package com.landaria.webview.cookies;

import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;

import com.landaria.config.entities.AppConfig;
import com.landaria.utils.UDebug;
import com.landaria.ws.utils.UPersistent;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public class HCookies implements CookieJar {

    /**
     * Prefix for the UPersistent keys that hold the saved cookie count of one host and path.
     */
    private static final String COOKIE_COUNT_PERSISTENT_PREFIX = "cookie_count_for_";

    /**
     * Only the CookieManager lookup is guarded, so a device without WebView logs an error and goes
     * on; the file-scheme setting below is applied either way.
     */
    public static void enable() {
        try {
            CookieManager.getInstance().setAcceptCookie(true);
        } catch (Exception e) {
            Log.e("ContentValues", "WebView is not available on your device. Some features may not work");
        }
        CookieManager.setAcceptFileSchemeCookies(true);
    }

    public static void sync() {

        UDebug.log("COOKIE:SYNC");

        // necessary for keeping the cookies created by WebView saved even after the app process turns off
        CookieManager.getInstance().flush();
    }

    // This only clears the webview cookies
    public static void clearAll(){

        System.out.println("CLEAR ALL COOKIES");

        // Passing null means no callback is told when the removal finishes; the flush then writes
        // the store's current state to disk.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
    }

    private static String generateKeyForUrlString(String urlString){
        try {
            URL url = new URL(urlString);
            return COOKIE_COUNT_PERSISTENT_PREFIX + url.getHost() + url.getPath();
        } catch (MalformedURLException e) {
            return null;
        }
    }

    private static void saveCookieCountForUrl(Context context, String urlString, int count){
        UPersistent.setInt(context, count, generateKeyForUrlString(urlString));
    }

    /**
     * A negative value is read as "nothing saved yet" by hasCookieNumberIncreasedForUrl.
     */
    private static int getCookieCountForUrl(Context context, String urlString){
        return UPersistent.getInt(context, generateKeyForUrlString(urlString));
    }

    /**
     * The first call only stores a baseline and returns false. Later calls return true and store
     * the new count only when it grew: saved 3, now 5 gives true and saves 5; saved 3, now 2 gives
     * false and leaves 3 saved, so a later rise to 4 is not reported.
     */
    public static boolean hasCookieNumberIncreasedForUrl(Context context, String urlString){
        int countCookiesForKey = getCookieCountForUrl(context, urlString);
        if(countCookiesForKey < 0){ // no cookie number saved yet
            saveCookieCountForUrl(context, urlString, countCookiesForUrl(urlString));
            return false;
        }
        else{
            int newCount = countCookiesForUrl(urlString);
            if(countCookiesForKey < newCount){
                saveCookieCountForUrl(context, urlString, newCount);
                return true;
            }
        }
        return false;
    }

    /**
     * Counts the semicolon-separated segments of the WebView cookie header, e.g. "a=1; b=2" gives
     * 2; no cookies gives 0.
     */
    private static int countCookiesForUrl(String urlString){
        String cookiesString = CookieManager.getInstance().getCookie(urlString);
        if(cookiesString == null){
            return 0;
        }
        return cookiesString.split(";").length;
    }

    /**
     * Splits at the first "=" only, so "token=a=b" gives "a=b" and "name=" gives an empty string;
     * input without "=" gives null.
     */
    public static String getCookieValue(String cookieString) {
        if(cookieString == null || !cookieString.contains("=")) return null;
        String[] nameAndValue = cookieString.split("=", 2);
        return nameAndValue.length > 1 ? nameAndValue[1] : null;
    }

    // catching malformed Url
    private static String getUrlHost(String urlString) {
        try {
            URL url = new URL(urlString);
            return url.getHost();
        } catch (MalformedURLException e) {
            System.out.println("Malformed URL: " + e.getMessage());
            // This placeholder stands for the host when the main page URL cannot be parsed, so the
            // contains check in findCookieByRegex compares against it.
            return "noHost";
        }

    }

    //returns either a cookieValue, or null, or string "noCookies"
    @Nullable
    public static String findCookieByRegex(String url, String regex) {
        String cookies = CookieManager.getInstance().getCookie(url);

        // When there are no cookies, URLs outside the main page host get "noCookies" and URLs
        // containing that host get null, so callers can tell "not set yet" from "not applicable".
        if(cookies == null && !url.contains(getUrlHost(AppConfig.instance().general.mainPageURL))) {
            // no cookies for a url outside the main page host
            return "noCookies";
        } else if(cookies == null) {
            //when the cookie is not found yet
            return null;
        }

        // String.matches must match the whole segment, and segments after the first keep the space
        // that CookieManager puts after each semicolon, so a regex must allow for it.
        for (String cookieString : cookies.split(";")) {
            if (cookieString.matches(regex)) {
                return cookieString;
            }
        }
        return null;
    }

    /**
     * Each okhttp3.Cookie is turned back into Set-Cookie text and stored against the full response
     * URL, which puts it in the same store the WebView reads.
     */
    @Override
    public void saveFromResponse(HttpUrl url, List<okhttp3.Cookie> cookies) {
        CookieManager cookieManager = CookieManager.getInstance();
        String urlString = url.toString();
        for (okhttp3.Cookie cookie : cookies) {
            cookieManager.setCookie(urlString, cookie.toString());
        }
    }

    /**
     * Rebuilds OkHttp cookies from the "name=value; ..." header that CookieManager returns for the
     * request URL.
     */
    @Override
    public List<okhttp3.Cookie> loadForRequest(HttpUrl url) {
        CookieManager cookieManager = CookieManager.getInstance();
        String cookiesString = cookieManager.getCookie(url.toString());
        if (cookiesString != null && !cookiesString.isEmpty()) {
            //Multiple cookies are separated by semicolons
            String[] cookieHeaders = cookiesString.split(";");
            List<okhttp3.Cookie> cookies = new ArrayList<>(cookieHeaders.length);
            for (String header : cookieHeaders) {
                // Parsing against the request URL gives each rebuilt cookie that URL's host as its
                // domain, since the header string carries only names and values.
                cookies.add(okhttp3.Cookie.parse(url, header));
            }
            return cookies;
        }
        return Collections.emptyList();
    }
}
