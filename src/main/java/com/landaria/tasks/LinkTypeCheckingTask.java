/*
 * Checks in the background what a link points to, so files can be taken out of the web view.
 * doInBackground opens a connection and stores the user agent and the link's Content-Disposition,
 * content type and length in fields. It returns true only if no IOException occurs. onPostExecute
 * runs on the UI thread and reads those fields. For a file url or an octet-stream response whose
 * type the web view does not render, it closes the last web view screen and passes the data to
 * ILinkType.onFilePage.
 */
package com.landaria.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.webkit.URLUtil;
import android.webkit.WebSettings;

import com.landaria.BuildConfig;
import com.landaria.interfaces.ILinkType;
import com.landaria.webview.TUrlNavigation;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class LinkTypeCheckingTask extends AsyncTask<Void, Void, Boolean> {
    //region VARS

    private String mUrl;
    private String mUserAgent;
    private String mContentDisposition;
    private String mContentType;
    private long mContentLength;

    private TUrlNavigation mTUrlNavigation;
    private Context mContext;

    private ILinkType mLinkTypeHandler;
    //endregion

    //region PUBLIC
    public LinkTypeCheckingTask(String url, TUrlNavigation tUrlNavigation,
                                Context context, ILinkType iLinkType) {
        mUrl = url;
        mTUrlNavigation = tUrlNavigation;
        mContext = context;
        mLinkTypeHandler = iLinkType;
    }
    //endregion

    //region OVERRIDDEN
    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            URL url = new URL(mUrl);
            URLConnection connection = url.openConnection();
            // The user agent is the WebView default plus a build-time suffix and is only passed on
            // to onFilePage.
            mUserAgent = WebSettings.getDefaultUserAgent(mContext) + BuildConfig.USER_AGENT_APPEND;
            // Reading a header makes the connection connect, so the request is sent here.
            mContentDisposition = connection.getHeaderField("Content-Disposition");
            mContentType = connection.getContentType();
            // getContentLengthLong needs API 24. Older devices use the int version, and both give
            // -1 when the length is unknown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mContentLength = connection.getContentLengthLong();
            } else {
                mContentLength = connection.getContentLength();
            }
            // Only the headers are read: the connection is released.
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
            return true;
        } catch (IOException e) {
            // Don't consider this a problem, we handle the failure already
        }
        // On failure onPostExecute does nothing, and the link stays in the web view.
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            boolean handledByWebview = false;
            String[] handledContentTypes = {"application/xhtml+xml", "text/html", "text/plain"};
            // Uses substring checks, so "text/html; charset=utf-8" still counts as handled.
            handledByWebview = stringContainsItemFromList(mContentType, handledContentTypes);
            // The octet-stream check needs an exact match. For example, a file url served as
            // "text/plain" stays in the web view.
            if (URLUtil.isFileUrl(mUrl) ||
                    ((mContentType != null) && mContentType.equals("application/octet-stream"))) {
                if (!handledByWebview) {
                    mLinkTypeHandler.closeLastWebViewFragmentScreen();
                    mLinkTypeHandler.onFilePage(mUrl, mUserAgent, mContentDisposition,
                            mContentType, mContentLength);
                }
            }
        }
    }
    //endregion

    //region HELPERS
    private boolean stringContainsItemFromList(String inputStr, String[] items) {
        // A null content type throws inside contains(). The exception is caught, and the method
        // returns false.
        try {
            for (int i = 0; i < items.length; i++) {
                if (inputStr.contains(items[i])) {
                    return true;
                }
            }
        } catch (NullPointerException e)
        {}
        return false;
    }

    //endregion
}
