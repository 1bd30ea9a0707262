/*
 * Hosts one app tab's web page inside a fragment and ties the web view to the fragment lifecycle,
 * the login observer, the top bar, pull-to-refresh and the loading indicator. init runs from
 * onViewCreated and creates the web view, top bar, overlay and upload helper, so methods that use
 * them without a null check assume the view exists. A page load runs from onPageStartedLoading,
 * which shows the indicator and starts polling document.readyState. The poll or
 * onPageCommitVisible then calls onJsPageFinishDetected, which stops polling, hides the indicator
 * and refreshes the top bar. Most web view callbacks are passed on to activityListener, which lets
 * the host activity decide on navigation, sharing and fullscreen.
 */
package com.landaria.ui.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.landaria.R;
import com.landaria.config.entities.AppConfig;
import com.landaria.config.entities.ConfTabItem;
import com.landaria.helpers.HActivityAction;
import com.landaria.helpers.HPush;
import com.landaria.helpers.HWebviewFileUpload;
import com.landaria.helpers.LoadingIndicator;
import com.landaria.loginregister.HLoginState;
import com.landaria.loginregister.HUser;
import com.landaria.loginregister.ILoginStateChanged;
import com.landaria.loginregister.MLogin;
import com.landaria.ui.activities.BaseActivity;
import com.landaria.ui.activities.LinkActivity;
import com.landaria.ui.activities.MainActivity;
import com.landaria.ui.customviews.PageUnavailableOverlayView;
import com.landaria.ui.customviews.SwipeToRefreshView;
import com.landaria.ui.customviews.interfaces.SendEmailButtonListener;
import com.landaria.ui.fragments.bases.BaseTabFragment;
import com.landaria.ui.tabbar.TabItemType;
import com.landaria.ui.topbar.ITopBarCommunicator;
import com.landaria.ui.topbar.TopBar;
import com.landaria.utils.UNetwork;
import com.landaria.utils.UString;
import com.landaria.utils.UUrl;
import com.landaria.webview.IUrlNavigation;
import com.landaria.webview.SlideWebView;
import com.landaria.webview.TUrlNavigation;
import com.landaria.webview.UrlNavigation;
import com.landaria.webview.WebviewSetup;
import com.landaria.webview.download.FileDownloader;
import com.landaria.webview.interfaces.ISlideWebView;
import com.landaria.webview.interfaces.ISlideWebViewVerticalScrollListener;
import com.landaria.webview.interfaces.IWebViewToParentComm;
import com.landaria.ws.utils.UFile;

import java.io.File;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Subclasses tune behaviour through the protected flags: openLinkInNewTab and enableSwipeToRefresh
 * are read during init, so they must be set before onViewCreated, while enableProgressBar is read
 * on each load.
 */
public abstract class FWebViewAbstract extends BaseTabFragment implements ISlideWebViewVerticalScrollListener,
        SwipeRefreshLayout.OnRefreshListener,
        IWebViewToParentComm,
        IUrlNavigation,
        ILoginStateChanged, Observer, SendEmailButtonListener, ITopBarCommunicator {

    private static final String TAG = UString.makeTag(FWebViewAbstract.class);

    /**
     * Time after which the pull-to-refresh spinner is turned off, whether or not the page has
     * finished.
     */
    private final int SWIPE_TO_REFRESH_DELAY_HIDE_MS = 2000;

    /**
     * When true, shouldShowBackButton returns true whatever the history state.
     */
    public boolean isFromMainActivity = false;

    /**
     * While false, canLoadUrl allows every URL and isExternalBrowserUrlOpeningAllowed refuses.
     * onPageFinishedLoading sets it true on each finished load.
     */
    protected boolean atLeastOneSiteLoaded = true;

    /**
     * Read only inside init, so shouldStartUrlLoadingOnInit takes effect only if called before the
     * view is created; after that, startUrlLoading is the way to load.
     */
    private boolean loadUrlOnInit = false;
    protected boolean openLinkInNewTab = false;
    private HWebviewFileUpload mFileUploadHelper;
    protected boolean enableSwipeToRefresh = true;
    protected boolean enableProgressBar = true;

    protected ISlideWebView web_view;
    private SwipeToRefreshView swipe_to_refresh;
    /**
     * Set by onRefresh; once the first full load has happened, it stays set until a progress
     * report of 100 clears it.
     */
    private boolean updateByPullToRefreshLoading = false;
    private boolean firstTimeFullyLoaded = false;
    private RelativeLayout fullscreen_container;
    /**
     * Once the configured main page has finished loading, later loads of that URL may show the
     * loading indicator in onPageStartedLoading.
     */
    private boolean isMainPageLoaded = false;
    /**
     * Set when the readyState poll first sees "loading"; cleared whenever a finish is detected.
     * onPageCommitVisible only runs its finish handling while it is set.
     */
    private boolean mStartedLoading = false;
    /**
     * True until the first onPageCommitVisible; until then showProgressBar returns true even if
     * enableProgressBar is false.
     */
    private boolean firstTimeLoading = true;
    protected PageUnavailableOverlayView page_unavailable_overlay;
    /**
     * When true, the back button is always shown and a tap on it goes through onBackPress instead
     * of the web history.
     */
    private boolean overrideTopbarBackButton = false;
    /**
     * Both override flags are passed to TopBar.update, and overrideTopbarShowing also makes
     * hasTopbar true when the config disables the top bar.
     */
    protected boolean overrideTopbarShowing;
    protected boolean overrideTopbarHide;

    // Top bar
    protected TopBar topBar;

    // Polls document.readyState every 100 ms while a page is loading
    private Handler mProgressObtainHandler = new Handler();
    /**
     * Each run re-posts itself, so polling continues until stopCheckReadyStatus removes the
     * pending post.
     */
    private Runnable mProgressObtainRunnable = new Runnable() {
        public void run() {
            checkReadyStatus();
            mProgressObtainHandler.postDelayed(mProgressObtainRunnable, 100);
        }
    };

    /**
     * Never null once a constructor has run, because validateTabInfo substitutes a default item,
     * so the url reads elsewhere find an object.
     */
    private ConfTabItem mTabInfo;
    protected HLoginState loginStateHandler;

    public FWebViewAbstract() {
        super();
        // A fragment the system recreates has no tab config: it gets the default item.
        validateTabInfo();
    }

    /**
     * Stores the tab anchor and config; a null config is replaced by the default item.
     */
    public FWebViewAbstract(TabItemType tabItemAnchor, ConfTabItem pTabInfo) {
        this.tabItemAnchor = tabItemAnchor;
        mTabInfo = pTabInfo;
        validateTabInfo();

    }


    public String getUrlForTab() {
        return mTabInfo.url;
    }

    public boolean isTabPreload() {
        return mTabInfo.preload;
    }

    @Override
    public void shouldStartUrlLoadingOnInit() {
        loadUrlOnInit = true;
    }

    @Override
    public void startUrlLoading() {
        // Clears back history as it loads, so going back cannot return to pages seen earlier in
        // this tab.
        loadUrlInWebviewCleaningHistory(getUrlForTab());
    }

    @Override
    public boolean onBackPress() {
        // A web view in fullscreen consumes the first back press to leave fullscreen; otherwise
        // the base class handles it.
        if (web_view.exitFullScreen()) {
            return true;
        }
        return super.onBackPress();
    }

    @Override
    public void onHTMLObtained(ISlideWebView webview, String htmlContent, Fragment callingFragment) {
        activityListener.onHTMLObtained(webview, htmlContent, callingFragment);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The upload helper gets the result first; only results it does not claim reach the base
        // class.
        if (mFileUploadHelper.onActivityResult(requestCode, resultCode, intent)) return;
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_content_webview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init(view);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // The file-upload permission goes to the upload helper. Camera and audio reload the
            // page whatever was granted.
            case HWebviewFileUpload.REQ_CODE_WEBVIEW_FILE_UPLOAD_WRITE_EXTERNAL_STORAGE:
                boolean permissionGranted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                mFileUploadHelper.onPermissionReturned(permissionGranted);
                break;
            case HWebviewFileUpload.REQ_CODE_WEBVIEW_CAMERA:
            case HWebviewFileUpload.REQ_CODE_WEBVIEW_AUDIO_RECORD:
                reloadWebView();
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration depends on the same flag as removal in onStop, so add and delete stay
        // paired.
        if (MLogin.instance().isConnectEnabled()) {
            MLogin.instance().addObserver(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Assumes init has run, since web_view is assigned there.
        web_view.onResume();
        if (null != loginStateHandler) {
            // Changes that happened while the observer was removed (between onStop and onStart)
            // are caught here by comparing against the current user.
            loginStateHandler.handleStateChangeWithHUserIfNecessary(getActivity(), this);
        }
    }

    @Override
    public void reloadTab() {
        // Navigates back to the configured tab URL and then asks the web view to reload.
        web_view.loadUrl(mTabInfo.url);
        web_view.reload();
    }


    /**
     * Null-guarded variant that can be called before the view exists or after onDestroy.
     */
    public void onResumeWebView() {

        if (null == web_view)
            return;
        web_view.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
        web_view.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (MLogin.instance().isConnectEnabled()) {
            MLogin.instance().deleteObserver(this);
        }
    }

    @Override
    public void onDestroy() {
        // The readyState polling stops with the fragment.
        stopCheckReadyStatus();
        if (null != web_view) {
            web_view.destroy();
        }
        // Cleared so that the null-guarded methods, such as loadUrlInWebview and getUrlForWebView,
        // become no-ops after destruction.
        web_view = null;
        super.onDestroy();
    }

    @Override
    public void onLoginStateChanged(boolean isAuthenticated) {
        // Reloads the current URL so the page is fetched again under the new login state.
        reloadWebView();
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only MLogin notifications carrying a Boolean reach the login handler; anything else is
        // ignored.
        if (observable instanceof MLogin) {
            if (data instanceof Boolean && (null != loginStateHandler)) {
                loginStateHandler.handleStateChangeIfNecessary(getActivity(), (Boolean) data, this);
            }
        }
    }

    @Override
    public String getUrlForWebView() {
        return (null != web_view) ? this.web_view.getUrl() : "";
    }

    public void loadUrlInWebview(String url) {
        // A no-op for a missing URL or a missing web view; unlike loadUrl, it does no connectivity
        // check.
        if (UString.stringExists(url) && (null != web_view)) {
            web_view.loadUrl(url);
        }
    }

    @Override
    public void bringToForeground() {
        // nothing to do
    }

    @Override
    public void sendToBackground() {
        web_view.sendToBackground();
    }

    @Override
    public void onSendEmailButtonClicked() {
        HActivityAction.startSendEmail(getActivity());
    }

    /**
     * Order matters: the top bar must exist before updateTopbar, the web view before setupWebView,
     * and both setups before the initial load at the end.
     */
    protected void init(View layout) {

        topBar = layout.findViewById(R.id.topbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(topBar);

        // Traced: the top bar is updated when a tab config exists and either its URL is non-empty
        // or the floating back button is off on Android; an empty-URL tab with the floating button
        // on skips it.
        if (null == mTabInfo || !mTabInfo.url.isEmpty() || !AppConfig.instance().floatingBackButton.isEnabledOnAndroid) {
            if (null != mTabInfo) {
                updateTopbar(mTabInfo.url, "");
            }
        }

        this.web_view = layout.findViewById(R.id.webview);
        ((SlideWebView) web_view).getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        swipe_to_refresh = layout.findViewById(R.id.swipe_to_refresh_container);
        fullscreen_container = layout.findViewById(R.id.fullscreen);
        page_unavailable_overlay = layout.findViewById(R.id.page_unavailable_overlay_content_view);
        // getFileUploadHelper, onActivityResult and onRequestPermissionsResult all use this
        // helper, so they depend on init having run.
        mFileUploadHelper = new HWebviewFileUpload(getActivity(), this);

        if (MLogin.instance().isConnectEnabled()) {
            // Seeded with the current login state so later notifications can be compared against
            // it.
            loginStateHandler = new HLoginState(HUser.instance().isLoggedIn());
        }

        page_unavailable_overlay.setRefreshListener(this);
        page_unavailable_overlay.setSendEmailButtonListener(this);

        setupWebView();
        setupPullToRefresh();

        if (null != mTabInfo) {
            if (loadUrlOnInit) {
                if (null != mTabInfo) {
                    loadUrl(mTabInfo.url);
                }
            }
            // A color string that Color.parseColor rejects is only logged, and the web view keeps
            // its current background.
            if (UString.stringExists(mTabInfo.backgroundColor)) {
                try {
                    web_view.setBackgroundColor(Color.parseColor(mTabInfo.backgroundColor));
                } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
                    Log.e(TAG, e.getMessage());
                }

            }
        }
    }

    void updateTopbar(String url, String referrer) {
        // Passes this fragment as the top bar's communicator together with the two override flags.
        topBar.update(url, referrer, this, overrideTopbarShowing, overrideTopbarHide);
    }

    @Override
    public boolean shouldShowBackButton() {
        // The ternary binds after the && chain, so this returns false only when all four hold: no
        // override, no back history (or no web view), no push extra asking for the button, and not
        // opened from the main activity. Example: web_view.canGoBack() true gives true.
        return !overrideTopbarBackButton && (web_view == null || !web_view.canGoBack()) && (getActivity() == null || !getActivity().getIntent().getBooleanExtra(HPush.SHOULD_SHOW_BACK_BUTTON, false)) && !isFromMainActivity ? false : true;
    }

    @Override
    public void onTopBarBackButtonClicked(View view) {
        // Back priority: override handler, then web history, then the host activity's own back
        // handling for LinkActivity or MainActivity.
        if (overrideTopbarBackButton) {
            onBackPress();
        } else if (null != web_view && web_view.canGoBack()) {
            web_view.goBack();
        } else if (getActivity() instanceof LinkActivity) {
            ((LinkActivity) getActivity()).onBackPressed();
        } else if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).onBackPressed();
        }
    }

    @Override
    public boolean hasTopbar() {
        // Shown if the config enables the top bar or a subclass forces it.
        return AppConfig.instance().navigation.isTopbarEnabled || overrideTopbarShowing;
    }

    @Override
    public boolean hasBackButtonOnTopbar() {
        return true;
    }

    @Override
    public void chromeClientFirstTimeFullyLoaded() {
        // Called by the chrome client; from then on onRefresh actually reloads, and progress
        // during pull-to-refresh is suppressed.
        firstTimeFullyLoaded = true;
    }

    @Override
    public void onWebViewPageProgressChanged(int newProgress) {
        // While a pull-to-refresh reload runs after the first full load, progress is not
        // forwarded, so the swipe spinner is the only indicator shown; once it has loaded, later
        // loads report their progress again.
        if (!updateByPullToRefreshLoading || !firstTimeFullyLoaded) {
            // Forwarded when a listener exists and either the web view exists or this fragment is
            // not an FLogin.
            if (null != activityListener && (null != web_view || !(this instanceof FLogin))) {
                activityListener.onTabContentProgress(this, mTabInfo.url, mTabInfo, newProgress);
            }
        } else if (newProgress == 100) {
            updateByPullToRefreshLoading = false;
        }
    }

    /**
     * True during the first load regardless of enableProgressBar.
     */
    protected Boolean showProgressBar() {
        return firstTimeLoading || enableProgressBar;
    }

    @Override
    public HWebviewFileUpload getFileUploadHelper() {
        return mFileUploadHelper;
    }

    @Override
    public void onToggleFullScreen(boolean makeFullScreen) {
        if (null != activityListener) {
            activityListener.onToggleFullScreen(makeFullScreen);
        }
    }

    @Override
    public RelativeLayout getFullScreenLayout() {
        return fullscreen_container;
    }

    @Override
    public UrlNavigation getUrlNav() {
        return activityListener.getUrlNav();
    }

    @Override
    public IUrlNavigation getUrlNavInterface() {
        return this;
    }

    @Override
    public FileDownloader getFileDownloader(WebView webView) {
        return activityListener.getFileDownloader(webView);
    }

    @Override
    public void onFullscreenToggled(boolean fullscreen) {
        activityListener.onFullscreenToggled(fullscreen);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // Shows a JS alert as a native dialog with one OK button. result.cancel is called right
        // away, not when OK is tapped, so the script continues at once; returning true tells the
        // WebView the alert was handled here.
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setNeutralButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .show();
        result.cancel();
        return true;
    }

    @Override
    public void onRefresh() {
        // Set before anything else so progress reports during this refresh are already suppressed.
        updateByPullToRefreshLoading = true;
        // Offline: the indicator flashes for a random 250 to 549 ms (the upper bound of nextInt is
        // exclusive), the spinner stops, and nothing is reloaded.
        if (!UNetwork.isNetworkAvailable(getActivity())) {
            LoadingIndicator.showAndHideLoading(this, ThreadLocalRandom.current().nextInt(250,550));
            swipe_to_refresh.setRefreshing(false);
            return;
        }
        if (!swipe_to_refresh.isRefreshing()) {
            swipe_to_refresh.setRefreshing(true);
        }
        // Before the first full load nothing is reloaded; the spinner shows and the overlay is
        // hidden.
        if (firstTimeFullyLoaded) {
            // Clearing the cache makes the reload go to the network despite the
            // LOAD_CACHE_ELSE_NETWORK mode.
            web_view.clearCache(true);
            // Falls back to the tab's URL when the web view has no current URL.
            String url = web_view.getUrl() == null ? mTabInfo.url : web_view.getUrl();
            if (url != null) {
                loadUrl(url);
            }
        }
        page_unavailable_overlay.hide();
        // Stops the spinner after the fixed 2000 ms delay, whatever state the load is in.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (null != swipe_to_refresh) {
                    swipe_to_refresh.setRefreshing(false);
                }
            }
        }, SWIPE_TO_REFRESH_DELAY_HIDE_MS);
    }

    @Override
    public void onWebViewScrolledVertically(int dy) {
        activityListener.onWebViewVerticalScrolled(dy);
    }

    @Override
    public void onWebViewStoppedScrolling() {
        activityListener.onWebViewStoppedScrolling();
    }

    @Override
    public boolean canLoadUrl(String url, TUrlNavigation type, Fragment f) {
        // In new-tab mode, no URL is loaded in place.
        if (openLinkInNewTab) {
            return false;
        }
        // Until a page has finished loading, every URL is accepted.
        if (!atLeastOneSiteLoaded) {
            return true;
        }
        // The tab's own URL is accepted here; any other URL is left to the activity.
        return UUrl.urlsMatchOnPathAndQuery(url, mTabInfo.url) || activityListener.canLoadUrl(url, type, f);
    }

    @Override
    public boolean loadingUrl(String url, TUrlNavigation type, Fragment f) {
        // Returns false for the tab's own URL without showing the indicator; other URLs show it
        // and then defer to the activity.
        if (UUrl.urlsMatchOnPathAndQuery(url, mTabInfo.url)) {
            return false;
        }
        if (showProgressBar()) {
            // The flag passed is true only when the config enables the top bar but it is not
            // currently showing.
            LoadingIndicator.displayLoading(this, !topBar.isTopbarShowing() && AppConfig.instance().navigation.isTopbarEnabled);
        }
        return activityListener.loadingUrl(url, type, f);
    }

    @Override
    public void onPageStartedLoading(ISlideWebView webview, String url, Fragment f) {
        // Requires the host activity to be a BaseActivity.
        if (getActivity() != null) ((BaseActivity) getActivity()).checkNetworkConnectivity();
        activityListener.onPageStartedLoading(webview, url, f);
        activityListener.onPageChanged(mTabInfo.url, url);
        // The indicator shows only when online, the view exists, showProgressBar is true, the
        // swipe spinner is not running, and either the main page has loaded before or this URL is
        // not the main page. So the very first main-page load shows none here.
        if (UNetwork.isNetworkAvailable(getActivity()) && getView() != null && (showProgressBar() && !swipe_to_refresh.isRefreshing() && (isMainPageLoaded || !UUrl.urlsMatchOnPathAndQuery(url, AppConfig.instance().general.mainPageURL)))) {
            LoadingIndicator.displayLoading(this, !topBar.isTopbarShowing() && AppConfig.instance().navigation.isTopbarEnabled);
        }
        // The first readyState check runs synchronously; later checks follow every 100 ms.
        startCheckReadyStatus();
    }

    @Override
    public void onPageCommitVisible(ISlideWebView webview, String url, Fragment f) {
        // After the first visible commit, showProgressBar depends on enableProgressBar alone.
        firstTimeLoading = false;
        updateTopbar(webview.getUrl(), webview.getReferrer());
        // If the poll saw "loading", the finish is handled now. For content taller than 200, a
        // second finish call 3000 ms later hides the indicator and refreshes the top bar again.
        if (mStartedLoading) {
            mStartedLoading = false;
            onJsPageFinishDetected();
            if (webview.getContentHeight() > 200) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        mStartedLoading = false;
                        onJsPageFinishDetected();
                    }
                }, 3000);
            }
        }
        activityListener.onPageCommitVisible(webview, url, f);
    }

    @Override
    public void onPageFinishedLoading(ISlideWebView webview, String url, Fragment f) {
        System.out.println("PAGE FINISHED LOADING :: " + url);
        // Hidden on every finish, including after errors that still reach this callback.
        LoadingIndicator.hideLoading(this, true);
        // Offline at finish: the overlay is shown for the finished URL, marked internal or
        // external by UrlNavigation.isInternalUri.
        if (!UNetwork.isNetworkAvailable(getContext())) {
            TUrlNavigation urlType = UrlNavigation.isInternalUri(Uri.parse(url)) ? TUrlNavigation.INTERNAL : TUrlNavigation.EXTERNAL;
            page_unavailable_overlay.show(getActivity(), url, IUrlNavigation.AvailabilityStatus.UNAVAILABLE_NO_CONNECTION, urlType);
        }
        atLeastOneSiteLoaded = true;
        // Records the main page so onPageStartedLoading may show the indicator for it later.
        if (UUrl.urlsMatchOnPathAndQuery(url, AppConfig.instance().general.mainPageURL)) {
            isMainPageLoaded = true;
        }
        // Polling stops here too, in case the readyState poll never saw a finish.
        stopCheckReadyStatus();
        activityListener.onPageFinishedLoading(webview, url, f);
    }

    @Override
    public void onReceivedError(ISlideWebView webview, int errorCode, String description, String failingUrl, Fragment f) {
        // need to hide when error happen
        LoadingIndicator.hideLoading(this, true);
    }

    @Override
    public void pageUnavailablePlaceholderDisplayed(IUrlNavigation.AvailabilityStatus status) {
        System.out.println("FWebViewAbstract.pageUnavailablePlaceholderDisplayed");

        // getActivity() must be non-null here; the overlay work runs on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                showPageUnavailable(status);
            }
        });
    }

    @Override
    public boolean isExternalBrowserUrlOpeningAllowed(String url) {
        // External opening needs a finished page, no new-tab mode, and the activity's consent.
        return atLeastOneSiteLoaded && !openLinkInNewTab && activityListener.isExternalBrowserUrlOpeningAllowed(url);
    }

    @Override
    public boolean isUrlInAnotherTab(String url) {
        // The tab's own URL is never treated as belonging to another tab, nor is any URL in
        // new-tab mode.
        return !UUrl.urlsMatchOnPathAndQuery(url, mTabInfo.url) && !openLinkInNewTab && activityListener.isUrlInAnotherTab(url);
    }

    @Override
    public void onJsPageFinishDetected() {
        // Skipped when detached. Inside, the hide flag passed is true only when the web view has
        // no back history.
        if (null != getActivity()) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    stopCheckReadyStatus();
                    LoadingIndicator.hideLoading(FWebViewAbstract.this, !web_view.canGoBack());
                    updateTopbar(web_view.getUrl(), web_view.getReferrer());
                }
            });
        }
    }

    @Override
    public void onShareStarted(String url) {
        activityListener.onShareStarted(url);
    }

    @Override
    public void onShareFinished(boolean success) {
        activityListener.onShareFinished(success);
    }

    @Override
    public boolean isShareUndergoing() {
        return activityListener.isShareUndergoing();
    }

    @Override
    public boolean isLoginModalShowing() {
        return activityListener.isLoginModalShowing();
    }

    /////////////////////// PROTECTED ///////////////////////////////

    protected void validateTabInfo() {
        // Gives the fragment a default tab item whose fields are validated before use.
        if (null == mTabInfo) {
            mTabInfo = new ConfTabItem();
            mTabInfo.validateFields();
        }
    }

    protected void startCheckReadyStatus() {
        // Runs the first check directly; the runnable then keeps re-posting itself every 100 ms.
        mProgressObtainRunnable.run();
    }

    protected void stopCheckReadyStatus() {
        // Removes every pending post of the runnable, which ends the polling loop.
        mProgressObtainHandler.removeCallbacks(mProgressObtainRunnable);
    }

    protected void showPageUnavailable(IUrlNavigation.AvailabilityStatus status) {
        // The overlay always uses the tab's configured URL, not the page that failed.
        LoadingIndicator.hideLoading(this, false);
        if (null != mTabInfo) {
            TUrlNavigation urlType = UrlNavigation.isInternalUri(Uri.parse(mTabInfo.url)) ? TUrlNavigation.INTERNAL : TUrlNavigation.EXTERNAL;
            page_unavailable_overlay.show(getActivity(), mTabInfo.url, status, urlType);
        }
    }

    public void hidePageUnavailable() {
        page_unavailable_overlay.hide();
    }

    public void checkShouldReloadTab() {
        // Reloads only tabs configured to reload when clicked.
        if (mTabInfo.reloadOnClick) {
            reloadWebView();
        }
    }

    @Override
    public int getHistorySize(){
        // Counts the entries in the back/forward list.
        return web_view.copyBackForwardList().getSize();
    }

    @Override
    protected void reloadWebView() {
        // Stops any load in progress, then loads the current URL again; does nothing without a web
        // view.
        if (null != web_view) {
            System.out.println("Refreshing page on login state changed :: " + web_view.getUrl());
            String currUrl = web_view.getUrl();
            web_view.stopLoading();
            web_view.loadUrl(currUrl);
        }
    }

    ///////////////////////// PRIVATE ////////////////////////////////////

    private void checkReadyStatus() {
        injectProgressObtainBridge(web_view);
        if (null != web_view) {
            web_view.evaluateJavascript("document.readyState", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    // evaluateJavascript returns a JSON string, so the quotes are stripped:
                    // "\"loading\"" becomes loading.
                    s = s.replaceAll("\"", "");

                    // The first "loading" marks the start and shows the indicator.
                    if (!mStartedLoading) {
                        if (s.equals("loading")) {
                            mStartedLoading = true;
                            if (showProgressBar() && null != web_view) {
                                LoadingIndicator.displayLoading(FWebViewAbstract.this, !topBar.isTopbarShowing() && AppConfig.instance().navigation.isTopbarEnabled);
                            }
                        }
                    }
                    // Any "complete" hides the indicator 200 ms later.
                    if (s.equals("complete")) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                LoadingIndicator.hideLoading(FWebViewAbstract.this, true);
                            }
                        }, 200);
                    }
                    // "interactive" counts as a finish even if "loading" was never seen;
                    // "complete" counts only after a seen start. Example: polls loading, then
                    // interactive: the start is marked, then the finish fires.
                    if (s.equals("interactive") || (mStartedLoading && s.equals("complete"))) {
                        mStartedLoading = false;
                        onJsPageFinishDetected();
                    }
                }
            });
        }
    }

    private void injectProgressObtainBridge(final ISlideWebView view) {
    }

    private void setupWebView() {
        // The cache folder lives in the app storage; mkdir creates only the final directory level.
        File file = new File(UFile.getStorage(getActivity()) + File.separator + "webviewCache");
        if (!file.exists()) {
            file.mkdir();
        }
        // The host activity is cast to ILoginStateChanged, so it must implement that interface.
        new WebviewSetup().setupWebView(getActivity(), web_view, this, file, this, openLinkInNewTab, (ILoginStateChanged) getActivity());
    }

    public boolean isTopbarShowing() {
        return topBar.isTopbarShowing();
    }

    private void setupPullToRefresh() {
        // Pull-to-refresh needs both the config switch and the subclass flag.
        if (AppConfig.instance().navigation.androidPullToRefresh && enableSwipeToRefresh) {
            swipe_to_refresh.setEnabled(true);
            swipe_to_refresh.setCanChildScrollUpCallback(new SwipeToRefreshView.CanChildScrollUpCallback() {
                @Override
                public boolean canSwipeRefreshChildScrollUp() {
                    // Reports that the page can scroll up whenever scrollY is above 0, so a pull
                    // only starts a refresh at the top of the page.
                    boolean canScrollUp = false;
                    if (null != web_view) {
                        int scrollY = web_view.getScrollY();
                        System.out.println("SCROLL Y :: " + scrollY);
                        if (scrollY > 0) {
                            canScrollUp = true;
                        }
                    }
                    return canScrollUp;
                }
            });
            swipe_to_refresh.setOnRefreshListener(this);
        } else {
            swipe_to_refresh.setEnabled(false);
        }
    }
    public void loadUrlInWebviewCleaningHistory(String url) {
        // When the app is not configured as cached and the device is offline, the overlay shows,
        // but the load is still attempted.
        if (null != getActivity() && !AppConfig.instance().general.isCached) {
            if (!UNetwork.isNetworkAvailable(getActivity())) {
                showPageUnavailable(IUrlNavigation.AvailabilityStatus.UNAVAILABLE_NO_CONNECTION);
            }
        }
        if (UString.stringExists(url) && (null != web_view)) {
            web_view.loadUrlCleaningHistory(url);
        }
    }
    /**
     * Same connectivity handling as loadUrlInWebviewCleaningHistory, but the history is kept.
     */
    protected void loadUrl(String url) {
        if (null != getActivity() && !AppConfig.instance().general.isCached) {
            if (!UNetwork.isNetworkAvailable(getActivity())) {
                showPageUnavailable(IUrlNavigation.AvailabilityStatus.UNAVAILABLE_NO_CONNECTION);
            }
        }
        if (UString.stringExists(url) && (null != web_view)) {
            web_view.loadUrl(url);
        }
    }

}
