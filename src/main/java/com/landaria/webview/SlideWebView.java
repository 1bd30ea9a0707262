/*
 * A WebView subclass that reports vertical scroll changes and the end of each touch gesture to an
 * optional listener, and handles the hardware back key by stepping through page history. Its
 * client setters keep the clients they are given, so reload, exitFullScreen and getReferrer can
 * check whether those clients are the app's own types. URLs loaded through loadUrlCleaningHistory
 * are registered with a shared helper, and the client clears this view's history when that URL
 * finishes loading. Every constructor attaches the back-key handling, and the keyboard options
 * chosen for text entry depend on the login configuration and the user's state.
 */
package com.landaria.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.landaria.config.entities.AppConfig;
import com.landaria.loginregister.HUser;
import com.landaria.ui.activities.LauncherActivity;
import com.landaria.utils.UMisc;
import com.landaria.utils.UString;
import com.landaria.webview.interfaces.ISlideWebView;
import com.landaria.webview.interfaces.ISlideWebViewVerticalScrollListener;

public class SlideWebView extends WebView implements ISlideWebView {

    private static final String TAG = UString.makeTag(SlideWebView.class);
    /**
     * Set through setVerticalScrollListener. While it is null, scroll and touch events pass
     * straight to WebView with no extra work.
     */
    private ISlideWebViewVerticalScrollListener mVerticalScrollCallback;
    /**
     * The overridden setters keep both clients, so later calls can check their types and cast
     * them.
     */
    private WebChromeClient mChromeClient;
    private WebViewClient mClient;

    public SlideWebView(Context context) {
        super(context);
        configureNavigatingBackInHistory();
    }

    public SlideWebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        configureNavigatingBackInHistory();
    }

    public SlideWebView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        configureNavigatingBackInHistory();
    }

    @Override
    public void clearCache(boolean includeDiskFiles) {
        super.clearCache(includeDiskFiles);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (mVerticalScrollCallback != null) {
            // Passes the signed change in vertical offset. For example, scrolling from 120 to 150
            // reports 30, and scrolling back to 100 reports -50.
            mVerticalScrollCallback.onWebViewScrolledVertically(t - oldt);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mVerticalScrollCallback != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // A page resting at the top is shifted down one pixel when a touch starts. The
                    // up/cancel branch returns it to 0 if it is still at offset 0 or 1.
                    if (getScrollY() <= 0) {
                        scrollTo(0, 1);
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    if (getScrollY() <= 1) {
                        scrollTo(0, 0);
                    }
                    // The listener hears about the end of every gesture, including cancelled ones.
                    mVerticalScrollCallback.onWebViewStoppedScrolling();
                    break;
                }
            }
        }

        // The touch is always forwarded to WebView, so the listener bookkeeping never consumes an
        // event.
        return super.onTouchEvent(event);
    }

    @Override
    public void setWebChromeClient(WebChromeClient webChromeClient) {
        mChromeClient = webChromeClient;
        super.setWebChromeClient(webChromeClient);
    }

    @Override
    public void setWebViewClient(WebViewClient webViewClient) {
        mClient = webViewClient;
        super.setWebViewClient(webViewClient);
    }

    @Override
    public void reload() {
        // With the app's own client, reload first asks its navigation logic whether to take over
        // the current URL as a reload. WebView reloads itself only if that logic declines.
        if (mClient != null && mClient instanceof SlideWebviewClient) {
            SlideWebviewClient slideWebviewClient = (SlideWebviewClient) mClient;
            boolean isOverridden = slideWebviewClient.shouldOverrideUrlLoading(this, getUrl(), true);
            if (!isOverridden)
                super.reload();
        } else {
            super.reload();
        }
    }

    @Override
    public void loadUrlCleaningHistory(String url) {
        // The URL is registered before it is loaded because the client's onPageFinished checks the
        // registered list and clears history once this URL's page finishes.
        WebviewHistoryCleanHelper.INSTANCE.addUrlToClean(url);
        loadUrl(url);
    }

    @Override
    public void runJavascript(String script) {
        evaluateJavascript(script, null);
    }

    @Override
    public void setVerticalScrollListener(ISlideWebViewVerticalScrollListener scrollListener) {
        // The same listener is also shared through a static field of the launcher activity.
        LauncherActivity.mVerticalScrollCallbackRefresh = scrollListener;
        mVerticalScrollCallback = scrollListener;
    }

    @Override
    public void bringToForeground() {
    }

    @Override
    public void sendToBackground() {
    }

    @Override
    public void loadUrl(String url) {
        // A null URL is dropped silently instead of being handed to WebView.
        if (url == null)
            return;

        super.loadUrl(url);
    }

    @Override
    public String getUrl() {
        return super.getUrl();
    }

    @Override
    public String getReferrer() {
        // Returns the original URL the client recorded on its last intercepted navigation. The
        // value starts as an empty string.
        return ((SlideWebviewClient) mClient).referrer;
    }

    @Override
    public boolean exitFullScreen() {
        // Only the app's own chrome client can exit full screen. Any other client reports false.
        if (mChromeClient != null && mChromeClient instanceof SlideWebChromeClient) {
            SlideWebChromeClient chromeClient = (SlideWebChromeClient) mChromeClient;
            return chromeClient.exitFullScreen();
        } else {
            return false;
        }
    }

    @Override
    public boolean isPreviousPageBlank() {
        // At index 0 there is no earlier entry, and this is treated the same as a blank previous
        // page.
        if (copyBackForwardList().getCurrentIndex() == 0)
            return true;

        String previousItemUrl = copyBackForwardList().getItemAtIndex(copyBackForwardList().getCurrentIndex() - 1).getUrl();
        // An entry with an empty URL or with about:blank counts as blank.
        return previousItemUrl.isEmpty() || previousItemUrl.equals("about:blank");
    }

    @Override
    public void goBack() {
        // The guard makes goBack a no-op when there is no history.
        if (canGoBack())
            super.goBack();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void configureNavigatingBackInHistory() {
        // Only back-key presses are handled. Returning false hands the key to the activity, and
        // returning true consumes it.
        this.setOnKeyListener((view, keyCode, keyEvent) -> {
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {

                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (canGoBack()) {
                        // A blank previous page is never navigated to; the activity handles back
                        // instead.
                        if (isPreviousPageBlank())
                            return false;

                        // Whether the current URL is internal decides which new-screen setting
                        // applies below.
                        boolean isInternalLink = getUrl() != null && UrlNavigation.isInternalUri(Uri.parse(getUrl()));
                        // With new-screen navigation on, an empty or null current URL lets the
                        // activity handle back.
                        if (AppConfig.instance().navigation.isOpenLinkInNewScreen(isInternalLink) && (getUrl() == null || getUrl().isEmpty()))
                            return false;

                        goBack();
                        return true;
                    }
                }
            }
            return false;
        });
    }

    //WebView handling for text entry.
    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        // The editor gets no label and no input type, and full-screen editing is turned off. The
        // keyboard action is Done only while login-on-start is configured and the user is logged
        // out; otherwise it is None.
        editorInfo.actionLabel = null;
        editorInfo.inputType = InputType.TYPE_NULL;
        if (AppConfig.instance().login.showLoginOnStart && !HUser.instance().isLoggedIn()) {
            editorInfo.imeOptions = EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_FULLSCREEN;
        } else {
            editorInfo.imeOptions = EditorInfo.IME_ACTION_NONE | EditorInfo.IME_FLAG_NO_FULLSCREEN;
        }

        return super.onCreateInputConnection(editorInfo);
    }

    /**
     * Every key event is still dispatched normally. The keyboard is hidden only when the flags
     * equal exactly soft-keyboard, keep-touch-mode and editor-action together, so an event with
     * any extra flag bit does not match.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Hide the keyboard on an editor action sent from the soft keyboard
        if (event.getFlags() == (KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE | KeyEvent.FLAG_EDITOR_ACTION))
            UMisc.hideSoftKeyboard(getContext());
        return super.dispatchKeyEvent(event);
    }
}
