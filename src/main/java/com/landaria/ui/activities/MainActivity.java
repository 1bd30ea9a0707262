/*
 * Hosts the main tabbed screen. It shows a splash screen, optionally reads a login identifier
 * header from the remote server root, then builds the tab bar and its fragments. The splash is
 * released when a tab page reports it has loaded, or at once when there is nothing to track. Tab
 * fragments sit in a fixed array indexed by tab position, with a separate fragment for the linking
 * tab. Links opened from tabs are pushed as FLinkWebview fragments onto webViewFragments, a stack
 * that the back key, tab selection and the settings screen all unwind. Push notifications and app
 * links arrive through the launch intent or onNewIntent and are routed to a matching tab or to the
 * linking tab; login state changes rebuild the checklist, reshow the splash and restart tab
 * loading.
 */
package com.landaria.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.klaviyo.analytics.Klaviyo;
import com.onesignal.Continue;
import com.onesignal.OneSignal;
import com.landaria.BuildConfig;
import com.landaria.R;
import com.landaria.cache.HRemoteImageCache;
import com.landaria.caching.checklist.Checklist;
import com.landaria.caching.checklist.IChecklistListener;
import com.landaria.caching.checklist.TChecklistState;
import com.landaria.config.entities.AppConfig;
import com.landaria.config.entities.ConfLogin;
import com.landaria.config.entities.ConfNotificationSequence;
import com.landaria.config.entities.ConfRegexIEItem;
import com.landaria.config.entities.ConfTabItem;
import com.landaria.global.App;
import com.landaria.global.BaseHandler;
import com.landaria.helpers.HAnalytics;
import com.landaria.helpers.HGeneralActions;
import com.landaria.helpers.HLibrariesWithPrivateData;
import com.landaria.helpers.HPush;
import com.landaria.helpers.LoadingIndicator;
import com.landaria.interfaces.ILinkType;
import com.landaria.loginregister.HLoginModal;
import com.landaria.loginregister.HLoginState;
import com.landaria.loginregister.HUser;
import com.landaria.loginregister.MLogin;
import com.landaria.preloading.FPreloadingWebview;
import com.landaria.push.NotificationCommon;
import com.landaria.push.PushProvider;
import com.landaria.redirect.IRedirect;
import com.landaria.redirect.TRedirect;
import com.landaria.redirect.TRedirectKey;
import com.landaria.shake.ShakerListener;
import com.landaria.tasks.LinkTypeCheckingTask;
import com.landaria.ui.compose.fragments.settings.SettingsContainer;
import com.landaria.ui.compose.fragments.settings.SettingsFragment;
import com.landaria.ui.config.managers.MConfigSingleton;
import com.landaria.ui.fragments.FLinkWebview;
import com.landaria.ui.fragments.FTabWebview;
import com.landaria.ui.fragments.FWebViewAbstract;
import com.landaria.ui.fragments.SplashscreenFragment;
import com.landaria.ui.fragments.bases.BaseTabFragment;
import com.landaria.ui.fragments.interfaces.ICreateViewFragmentListener;
import com.landaria.ui.fragments.interfaces.ILinkCommunicator;
import com.landaria.ui.fragments.interfaces.IMainCommunicator;
import com.landaria.ui.fragments.interfaces.ISplashscreenCommunicator;
import com.landaria.ui.tabbar.HTabs;
import com.landaria.ui.tabbar.ITabBarListener;
import com.landaria.ui.tabbar.TabItemType;
import com.landaria.utils.UDebug;
import com.landaria.utils.UMisc;
import com.landaria.utils.UNetwork;
import com.landaria.utils.UString;
import com.landaria.utils.UUrl;
import com.landaria.utils.UViews;
import com.landaria.webview.IUrlNavigation;
import com.landaria.webview.SlideWebviewClient;
import com.landaria.webview.TUrlNavigation;
import com.landaria.webview.URLInjector;
import com.landaria.webview.UrlNavigation;
import com.landaria.webview.cookies.HCookies;
import com.landaria.webview.download.FileDownloader;
import com.landaria.webview.interfaces.ISlideWebView;
import com.landaria.welcome_screen.MWelcomeScreen;
import com.landaria.ws.utils.UPersistent;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Most of the listener interfaces are answered by forwarding to mTabs, the tab fragments or the
 * login modal; several callbacks near the end are deliberately empty.
 */
public class MainActivity extends BaseActivity implements
    ISplashscreenCommunicator,
    IMainCommunicator,
    ITabBarListener,
    IRedirect,
    ILinkCommunicator,
    ICreateViewFragmentListener,
    IChecklistListener,
    ILinkType, ShakerListener, SettingsContainer {

    /**
     * Request code checked in onActivityResult; a RESULT_OK result carrying this code re-runs
     * onLoginStateChanged with the user's current login state.
     */
    private static final int ACTIVITY_RESULT_LOGIN_CODE = 8989;
    /**
     * Static, so it keeps its value across activity instances. It starts true and is set false by
     * onLoginStateChanged, by a stored login flag in continueInit, or by a logged-in header
     * response. While it is true and the config demands login on start, only the login URL is
     * tracked and tab preloading is held back.
     */
    private static boolean isFirstPreloading = true;
    /**
     * Used both as the log tag and as the fragment tag for link web view screens.
     */
    private static final String TAG = UString.makeTag(MainActivity.class);
    private static final int MSG_COMMIT_FRAGMENT = BaseHandler.getMessageId();


    private final int REMOTE_DOWNLOAD_SUCCESS_SET_FLAG_MS = 3000;

    /**
     * Non-null only while a splash fragment is attached; several callbacks use this to tell that
     * startup is still running and end it through onInitialLoadingFinished.
     */
    private SplashscreenFragment mFragSplashscreen;
    private FrameLayout frag_container;
    /**
     * Set on the first root-level back press and not reset anywhere in this class, so any later
     * root-level back press exits.
     */
    private boolean exitMessageShowed = false;
    /**
     * Stays null until setUpTabs runs from continueInit, openUrlInNewScreen or the settings
     * methods; most callers guard against null before using it.
     */
    private HTabs mTabs;

    private UrlNavigation mUrlNav;
    private FileDownloader mFileDownloader;
    private View share_overlay;
    /**
     * Slot index is TabItemType.position; the LINKING tab is kept in mLinkingContent instead, and
     * empty slots stay null.
     */
    private final BaseTabFragment[] mTabContents = new BaseTabFragment[HTabs.MAX_TAB_ITEMS_COUNT];
    private BaseTabFragment mLinkingContent;
    /**
     * Stack of link screens layered over the tabs, with the last element on top; entries are
     * removed here whenever their fragment is removed.
     */
    public List<FLinkWebview> webViewFragments;
    /**
     * Guards onInitialLoadingFinished so the login modal is opened from there at most once per
     * activity instance.
     */
    private boolean isLoginShowed = false;
    /**
     * Replaced by a fresh Checklist on every login state change; set to null in onDestroy, which
     * the async icon callbacks check before touching it.
     */
    private Checklist mChecklist;
    /**
     * Picasso holds its targets weakly, so this list keeps in-flight icon targets strongly
     * reachable until their onFinished callback releases them.
     */
    private ArrayList<Target> mTargets;

    /**
     * Hides the share overlay 3500 ms after onShareStarted shows it, unless onShareFinished
     * cancels the callback first.
     */
    private Handler mShareOverlayHandler = new Handler();
    private Runnable mShareOverlayRunnable = new Runnable() {
        @Override
        public void run() {
            if (share_overlay != null) {
                share_overlay.setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected boolean supportsLoginModal() {
        return true;
    }

    @Override
    protected boolean supportsWelcomeScreenModal() {
        return true;
    }

    @Override
    protected boolean supportsDemoShaker() {
        return true;
    }

    @Override
    protected boolean supportsConfigurationSelectionScreenModal() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // webViewFragments must exist before init, because the splash and tab callbacks started
        // from init can reach the back and link stack code.
        super.onCreate(savedInstanceState);

        // Setup.
        webViewFragments = new ArrayList<>();
        setContentView(R.layout.a_main);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On return to the screen, the tab bar is not forced fully visible on scroll and is told
        // the content view changed, if tabs exist yet.
        if (mTabs != null) {
            mTabs.fullyShowTabBarOnScroll(false);
            mTabs.contentViewChanged(true);
        }

        super.showRaterDialogIfPossible();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the header request makes its onFailure see isCanceled and skip continueInit
        // on a destroyed activity.
        super.onDestroy();

        if (loginDataHeadersCall != null) {
            loginDataHeadersCall.cancel();
        }

        mChecklist = null;
        if (mTargets != null) {
            mTargets.clear();
            mTargets = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Klaviyo pushes are passed to its SDK first; the routing below runs for every provider.
        if (PushProvider.getPushProvider() == PushProvider.Klaviyo) {
            Klaviyo.INSTANCE.handlePush(intent);
        }

        if (intent.hasExtra(HPush.EXTRA_FROM_NOTIFICATION)) {
            // The notification id is an index into the configured notification sequence.
            if (intent.hasExtra("notificationID")) {
                ConfNotificationSequence notificationSequence = AppConfig.instance().notificationSequence;
                int notificationID = intent.getIntExtra("notificationID", 0);
                // size >= id + 1 means the id is a valid index: with 3 notifications, id 2 opens
                // the third entry's URL, while id 3 falls back to the intent's URL extra if
                // present.
                if (notificationSequence.notifications.size() >= notificationID + 1) {
                    openUrlFromPushOrLinking(notificationSequence.notifications.get(notificationID).url);
                } else if (intent.hasExtra(NotificationCommon.PARAM_URL)) {
                    openUrlFromPushOrLinking(intent.getStringExtra(NotificationCommon.PARAM_URL));
                }

            } else if (intent.hasExtra(NotificationCommon.PARAM_URL)) {
                openUrlFromPushOrLinking(intent.getStringExtra(NotificationCommon.PARAM_URL));
            } else {
                // A notification with neither an id nor a URL opens the alerts tab, once the tabs
                // are set up.
                if (mTabs != null) {
                    mTabs.jumpToAlertsTab();
                }
            }
        } else if (intent.hasExtra(LauncherActivity.APP_LINK_URL)) {
            openUrlFromPushOrLinking(intent.getStringExtra(LauncherActivity.APP_LINK_URL));
        }
    }

    @Override
    public void onBackPressed() {
        // A showing welcome screen gets the first chance to consume the back key.
        if (welcomeScreenModal.isShowing()) {
            if (welcomeScreenModal.onBackPressed(MainActivity.this)) {
                return;
            }
        }
        // The topmost link screen first walks back its own web history; only when that is
        // exhausted is the screen removed with a slide-out animation and popped from the stack.
        if (!webViewFragments.isEmpty() && webViewFragments.size() >= 1) {
            FLinkWebview fragment = webViewFragments.get(webViewFragments.size() - 1);
            if (fragment.canGoBack()) {
                fragment.goBack();
            } else {
                getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right).remove(fragment).commit();
                webViewFragments.remove(webViewFragments.size() - 1);
                if (webViewFragments.isEmpty()) {
                    // The floating back button stays visible on the linking tab even after the
                    // last link screen is gone.
                    if (mTabs.getCurrentSelectedTab() != TabItemType.LINKING) {
                        hideBackButton();
                    }
                }
            }
            return;
        }
        // Reaching here means no link screens are open, so the floating back button is hidden.
        hideBackButton();

        // A login modal that is optional at start is closed by back; a mandatory one instead gets
        // onBackPress below, which may consume the key.
        if (loginModal.isShowing() && !AppConfig.instance().login.showLoginOnStart) {
            loginModal.hideModal();
            return;
        }
        if (loginModal.onBackPress()) {
            return;
        }
        BaseTabFragment fCurrentTab;

        // The selected tab's fragment is looked up like elsewhere: the linking tab from
        // mLinkingContent, others from mTabContents by position.
        if (mTabs != null) {
            if (mTabs.getCurrentSelectedTab() == TabItemType.LINKING) {
                fCurrentTab = mLinkingContent;
            } else {
                fCurrentTab = mTabContents[mTabs.getCurrentSelectedTab().position];
            }
        } else {
            fCurrentTab = null;
        }

        if (fCurrentTab != null) {
            if (fCurrentTab.onBackPress()) {
                // Handled, if needed.
                return;
            }
        }

        // With tabs, the tab bar may consume back; without tabs, the first back only shows a toast
        // and the second exits.
        if (mTabs != null) {
            if (mTabs.onBackPress()) {
                // Handled, if needed.
                return;
            }
        } else {
            // Show a toast for double-backing out
            if (exitMessageShowed) {
                super.onBackPressed();
            } else {
                // Set the message showed flag.
                exitMessageShowed = true;
                // Show message.
                Toast.makeText(this, R.string.please_tap_back, Toast.LENGTH_LONG).show();
            }
            return;
        }

        // Jump to the Home tab, if not there (double-backing also enabled).
        if (mTabs != null) {
            if (mTabs.getCurrentSelectedTab() != TabItemType.FIRST) {
                mTabs.jumpToFirstTab();
                return;
            }
        }

        // Show a toast for double-backing out
        if (exitMessageShowed) {
            super.onBackPressed();
        } else {
            // Set the message showed flag.
            exitMessageShowed = true;
            // Show message.
            Toast.makeText(this, R.string.please_tap_back, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Also records in the activity's intent that the back button should not be shown, so later
     * reads of that extra see false.
     */
    private void hideBackButton() {

        Button backButton = findViewById(R.id.backButton);
        getIntent().putExtra(HPush.SHOULD_SHOW_BACK_BUTTON, false);
        if (backButton != null) {
            // The hide animation runs only when the button was visible; the final line hides it in
            // every case.
            if (AppConfig.instance().floatingBackButton.showButtonWithAnimation) {
                if (backButton.getVisibility() == View.VISIBLE) {
                    backButton.setVisibility(View.GONE);
                    backButton.startAnimation(AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.anim_hide_button));
                }
            }
            backButton.setVisibility(View.GONE);
        }
    }

    /**
     * Before setUpTabs has run mTabs is null; the resulting NullPointerException is caught and
     * logged, so the call does nothing.
     */
    public void navigateToPreviousTab() {
        try {
            mTabs.jumpToPreviousTab();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }


    public void navigateToFirstTab() {
        try {
            mTabs.jumpToFirstTab();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /*
     *
     * Communication
     *
     */

    @Override
    public void onChecklistCompleted() {
        // Only records a timing split; the splash is released by other callbacks.
        App.timings.addSplit("network If is available ");
    }

    /*
     *
     * ILinkCommunicator
     *
     */

    @Override
    public UrlNavigation getUrlNav() {
        return mUrlNav;
    }


    @Override
    public FileDownloader getFileDownloader(WebView webView) {
        // Each call builds a new downloader bound to the given web view, separate from the
        // activity's own mFileDownloader.
        return new FileDownloader(this).addWebView(webView);
    }

    /**
     * Returns false before tabs exist, true when a tab already owns the URL and was switched to,
     * otherwise the result of loading the URL in the linking tab.
     */
    @Override
    public boolean openUrlFromPushOrLinking(String url) {
        if (mTabs == null) {
            return false;
        } else if (isUrlInAnotherTab(url)) {
            return true;
        }
        return openLinkInLinkingTab(url);
    }

    @Override
    public void onFullscreenToggled(boolean fullscreen) {
        if (mTabs != null) {
            mTabs.onFullscreenToggled(fullscreen);
        }
    }

    @Override
    public void onConfirmButtonClicked() {
        welcomeScreenModal.hideModal();
    }

    /**
     * Does nothing without tabs or when the first tab is already selected.
     */
    private void jumpToFirstTab() {
        if (mTabs == null) {
            return;
        } else if (mTabs.getCurrentSelectedTab() == TabItemType.FIRST) {
            return;
        }
        mTabs.jumpToFirstTab();
    }

    @Override
    public void onConfigurationSelected(String configurationId) {
        HGeneralActions.onConfigurationSelected(this, configurationId);
    }

    @Override
    public void onConfigurationReset() {
        // The cached configuration file is removed before the general reset runs, so the reset
        // cannot pick up the old file.
        MConfigSingleton.removeCachedFile(this);
        HGeneralActions.onConfigurationReset(this);
    }

    @Override
    public void onCreateViewFragmentComplete() {
        // Fired once the splash fragment has created its view; startup continues only from that
        // point, so the splash can show progress.
        continueSplashScreenCreate();
    }

    @Override
    public void onProgressBarFinished() {
        // When the config waits for content, the first finished progress bar ends startup;
        // otherwise onPageChanged does it.
        if (AppConfig.instance().navigation.waitForContentToBeLoaded) {
            onInitialLoadingFinished();
        }
    }

    @Override
    public void onWebViewVerticalScrolled(int dy) {
        if (mTabs != null) {
            mTabs.onWebViewVerticalScrolled(dy);
        }
    }

    @Override
    public void onWebViewStoppedScrolling() {
        if (mTabs != null) {
            mTabs.onWebViewStoppedScrolling();
        }
    }

    /**
     * Returns an empty string, not null, while tabs are not yet created.
     */
    @Override
    public String getUrlForTabType(TabItemType type) {
        String url = "";
        if (mTabs != null) {
            url = mTabs.getUrlForTabType(type);
        }
        return url;
    }

    @Override
    public void onTabContentProgress(BaseTabFragment fTab, String url, ConfTabItem tabItem, int progress) {
        UDebug.log("onTabcontentProgress :: " + progress + " | " + url);
        if (mChecklist != null && mFragSplashscreen != null && UString.stringExists(url)) {
            if (!tabItem.urlRegexPattern.pattern().isEmpty() && tabItem.urlRegexPattern.matcher(url).matches()) {
                mFragSplashscreen.setProgress(mChecklist.set(tabItem.url, TChecklistState.PROCESSING, progress));
            } else {
                if (mChecklist.contains(url)) {
                    mFragSplashscreen.setProgress(mChecklist.set(url, TChecklistState.PROCESSING, progress));
                }
            }
        }
    }

    @Override
    public void onToggleFullScreen(boolean isFullScreen) {
        if (mTabs != null) {
            if (AppConfig.instance().tab.showTabMenu) {
                mTabs.onFullscreenToggled(isFullScreen);
            }
        }
    }

    @Override
    public void setTabContentForTabType(TabItemType tabType, ConfTabItem tabItem, boolean preload) {
        if (tabType != null) {
            BaseTabFragment fTab = null;
            switch (tabType) {
                case FIRST:
                case SECOND:
                case THIRD:
                case FOURTH:
                case FIFTH:
                case LINKING:
                    fTab = new FTabWebview(tabType, tabItem);
                    break;
                case ALERTS:
                    fTab = new SettingsFragment();


                    break;
                default:
                    break;
            }
            if (fTab != null) {

                // If preloading is on, load the first screen.
                if (isFirstPreloading
                        && !AppConfig.instance().login.showConnectScreenBackBtn
                        && AppConfig.instance().login.isEnabled
                        && !HUser.instance().isLoggedIn()
                        && AppConfig.instance().login.showLoginOnStart
                ) {
                    /* do nothing as the first page will be loading the login page which is started in onLoginStateChanged */
                } else if (tabType == TabItemType.ALERTS ||
                        tabType == TabItemType.LINKING) {
                        /* alerts and linking tabs are not preloaded */
                } else if (tabItem.preload || TabItemType.FIRST == tabType
                        || tabType.position == AppConfig.instance().general.defaultShowingTab - 1) {
                    // Preload startup tabs, and the default tab, which is shown before its view exists
                    fTab.shouldStartUrlLoadingOnInit();
                }

                // A push launch with a URL makes the tab load at once when the stored login flag
                // is true, even if one of the branches above held it back.
                SharedPreferences loginState = getSharedPreferences("login_state_prefs", Context.MODE_PRIVATE);
                boolean isLoggedIn = loginState.getBoolean("login_state", false);
                if (getIntent().hasExtra(NotificationCommon.PARAM_URL) && isLoggedIn) {
                    fTab.shouldStartUrlLoadingOnInit();
                }


                // The stored reference is what onTabSelected, the back key and
                // openLinkInLinkingTab use later.
                if (tabType == TabItemType.LINKING) {
                    mLinkingContent = fTab;
                } else {
                    mTabContents[tabType.position] = fTab;
                }
                // A commit after the activity's state is saved throws IllegalStateException; it is
                // logged and the fragment is not attached.
                try {
                    getSupportFragmentManager().beginTransaction().replace(tabType.tabContentFrameLayoutId, fTab).commit();
                } catch (IllegalStateException exception) {
                    Log.e(TAG, "Probably Activity has been destroyed :: " + exception.getMessage());
                }
            }
        }
    }


    //region WebView Fragment stack

    /**
     * Removes the topmost link webview screen.
     */
    @Override
    public void closeLastWebViewFragmentScreen() {
        // Same removal as the back key, without first trying the screen's own web history.
        if (!webViewFragments.isEmpty()) {
            FLinkWebview fragment = webViewFragments.get(webViewFragments.size() - 1);
            getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right).remove(fragment).commit();
            webViewFragments.remove(webViewFragments.size() - 1);
            if (webViewFragments.isEmpty() && mTabs.getCurrentSelectedTab() != TabItemType.LINKING) {
                hideBackButton();
            }
        }
    }

    @Override
    public void onCurrentTabSelected() {
        // Tapping the already-selected tab drops every link screen layered over it.
        clearWebViewFragments();
    }


    /**
     * Each link screen is removed in its own transaction, then the stack is emptied and the back
     * button hidden.
     */
    private void clearWebViewFragments() {
        if (!webViewFragments.isEmpty()) {
            for (FLinkWebview fragment : webViewFragments) {
                getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right).remove(fragment).commit();
            }
            webViewFragments.clear();
            if (webViewFragments.isEmpty() ) {
                hideBackButton();
            }
        }
    }


    //endregion


    @Override
    public void onTabSelected(TabItemType tabType) {
        // Switching tabs: informs all tabs, closes link screens and settings, then decides whether
        // the newly selected tab's web view should reload.
        if (mTabContents != null && mTabContents.length > 0) {
            BaseTabFragment fCurrentTab;
            if (tabType == TabItemType.LINKING) {
                fCurrentTab = mLinkingContent;
            } else {
                fCurrentTab = mTabContents[tabType.position];
            }

            // Notify all tabs of change
            for (BaseTabFragment fTab : mTabContents) {
                if (fTab != null) {
                    fTab.onNewTabContentSelected(fCurrentTab);
                }
            }
            // Remove all fLinkContent views
            clearWebViewFragments();
            hideBackButton();
            // Close the settings screen
            closeSettingFragment();

            // The linking tab is cleared to a blank page whenever it is selected, so its old page
            // never shows before the next linked URL loads.
            if (tabType == TabItemType.LINKING) {
                if (mLinkingContent != null) {
                    ((FTabWebview) mLinkingContent).loadUrlInWebview("about:blank");
                }
            }

            ConfTabItem tabItem;
            ArrayList<ConfTabItem> tabItems = AppConfig.instance().tab.items;
            // Only tab types whose position indexes a configured tab item can use that item's
            // reload-on-click setting.
            if (tabType.position < tabItems.size()) {
                tabItem = tabItems.get(tabType.position);
                // If item is set to reload on click, do that.
                if (tabItem.reloadOnClick) {
                    if (fCurrentTab instanceof FWebViewAbstract) {
                        // The overlay indicator is used when the top bar is enabled in config but
                        // hidden on this web view.
                        LoadingIndicator.displayLoading(fCurrentTab, !((FWebViewAbstract) fCurrentTab).isTopbarShowing() && AppConfig.instance().navigation.isTopbarEnabled);
                    } else {
                        LoadingIndicator.displayLoading(fCurrentTab, false);
                    }
                    if (fCurrentTab != null) {
                        fCurrentTab.reloadTab();
                    }
                }
            }
            // Other tabs that have left their home URL are restarted once and marked; a marked tab
            // is unmarked when its home URL matches the selected tab's home URL, so it can be
            // restarted again later.
            if (fCurrentTab instanceof FWebViewAbstract) {

                for (BaseTabFragment otherTabs : this.mTabContents) {
                    if (otherTabs != null && otherTabs.getUrlForWebView() != null) {
                        FWebViewAbstract webViewFragment = (FWebViewAbstract) otherTabs;
                        String urlForTab = webViewFragment.getUrlForTab();
                        String urlForWebView = webViewFragment.getUrlForWebView();
                        if (!otherTabs.isTabReloadedStatus() && !UUrl.urlsMatchOnPathAndQuery(urlForTab, urlForWebView)) {
                            webViewFragment.startUrlLoading();
                            otherTabs.setTabReloadedStatus(true);
                        }
                        if (otherTabs.isTabReloadedStatus() && UUrl.urlsMatchOnPathAndQuery(urlForTab, ((FWebViewAbstract) fCurrentTab).getUrlForTab())) {
                            otherTabs.setTabReloadedStatus(false);
                        }
                    }
                }
                FWebViewAbstract webViewFragment = (FWebViewAbstract) fCurrentTab;
                webViewFragment.checkShouldReloadTab();

                String compareUrl = webViewFragment.getUrlForTab();
                // The linking tab always counts as internal; other tabs check their home URL.
                boolean isInternalUrl = tabType == TabItemType.LINKING || UrlNavigation.isInternalUri(Uri.parse(compareUrl));
                String currentUrl = webViewFragment.getUrlForWebView();
                // When such links open in new screens, a tab that has already loaded something is
                // left on its current page.
                if (currentUrl != null && AppConfig.instance().navigation.isOpenLinkInNewScreen(isInternalUrl)) {
                    /* Do not reload current page if it should be open in link screen. */
                } else {
                    // The linking tab gets an empty pattern, so it always takes the path and query
                    // comparison below.
                    Pattern pattern = tabType == TabItemType.LINKING ?
                            Pattern.compile("") : AppConfig.instance().tab.items.get(tabType.position).urlRegexPattern;
                    // With a pattern, the tab reloads only when its current URL does not match it.
                    if (!pattern.pattern().isEmpty()) {
                        // A web view that has loaded nothing yet loads the tab's page.
                        if (currentUrl == null || !pattern.matcher(currentUrl).matches()) {
                            webViewFragment.startUrlLoading();
                        }
                    } else {
                        // compare paths
                        if (currentUrl != null && UUrl.urlsMatchOnPathAndQuery(currentUrl, compareUrl)) {

                        } else {
                            webViewFragment.startUrlLoading();
                        }
                    }
                }
            }
        }


        // Selecting an alerts tab that has no alerts URL clears OneSignal's shown notifications.
        if (tabType.equals(TabItemType.ALERTS) && AppConfig.instance().tab.items.get(tabType.position).tabAlertsUrl.isEmpty() && PushProvider.getPushProvider() == PushProvider.OneSignal) {
            OneSignal.getNotifications().clearAllNotifications();
        }
    }


    private boolean isSocialLoginUrl(String originalUrl) {
        Boolean isSocialLoginUrl = false;
        ArrayList<ConfRegexIEItem> domains = AppConfig.instance().regexSocialLogin.rules;
        String url = originalUrl.split("\\?")[0];
        if (domains.size() > 0) {
            for (ConfRegexIEItem rule : domains) {
                if (rule.regexPattern != null) {
                    if (rule.regexPattern.matcher(url).matches()) {
                        isSocialLoginUrl = true;
                    }
                }
            }
        }
        return isSocialLoginUrl;
    }

    /**
     * Values in num are 1-based tab numbers. With num {1, 3} while position 0 is selected, only
     * slot 2 reloads; out-of-range numbers, empty slots and the selected tab are skipped. Work
     * runs on the UI thread, so this is callable from any thread.
     */
    public void updateTab(final int[] num) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (num != null) {
                    for (int i = 0; i < num.length; i++) {
                        if (num[i] > 0 && num[i] <= mTabContents.length) {
                            if ((num[i] - 1) != mTabs.getCurrentSelectedTab().position
                                    && mTabContents[num[i] - 1] != null) {
                                mTabContents[num[i] - 1].reloadTab();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Reloads every existing tab fragment except the selected one, on the UI thread.
     */
    public void updateTabs() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < mTabContents.length; i++) {
                    if (i != mTabs.getCurrentSelectedTab().position && mTabContents[i] != null) {
                        mTabContents[i].reloadTab();
                    }
                }
            }
        });
    }

    /**
     * num is a 1-based tab number. A badge of 0 is hidden, though its text is still set; above 99
     * the text shrinks to 9 and above 999 to 7, the later call winning, so 1500 is shown as "1500"
     * at size 7.
     */
    public void updateBadge(final int num, final int badgeNumber) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (num > 0 && num <= mTabs.mTabs.length) {
                    TextView badge = mTabs.mTabs[num - 1].tab_item.findViewById(R.id.badge);
                    badge.setVisibility(View.VISIBLE);
                    if (badgeNumber == 0) {
                        badge.setVisibility(View.GONE);
                    }
                    if (badgeNumber > 99) {
                        badge.setTextSize(9);
                    }
                    if (badgeNumber > 999) {
                        badge.setTextSize(7);
                    }
                    badge.setText(String.valueOf(badgeNumber));
                }
            }
        });
    }

    /**
     * Returns false until tabs and the linking fragment exist. The URL passes through URLInjector
     * before loading, and earlier linking-tab history is cleared.
     */
    public boolean openLinkInLinkingTab(String url) {
        if (mTabContents == null || mTabContents.length <= 0 || mTabs == null || mLinkingContent == null) {
            return false;
        }

        mTabs.jumpToLinkingTab();
        ((FTabWebview) mLinkingContent).loadUrlInWebviewCleaningHistory(URLInjector.injectParameters(url));

        return true;
    }

    /**
     * @param hexColor a string representing a color in hex format
     */
    @Override
    public void setStatusBarColorForTab(String hexColor) {
        setStatusBarColor(hexColor);
        super.setStatusBarVisibility(true);
    }

    @Override
    public void onTabBarStateChanged(int scrollingState, int topMargin, int tabBarHeightWithoutShadow, int shadowHeight, boolean fullShow) {
        TabItemType selectedTab = mTabs.getCurrentSelectedTab();
        if (selectedTab == TabItemType.LINKING) {
            mLinkingContent.onTabBarStateChanged(scrollingState, topMargin, tabBarHeightWithoutShadow, shadowHeight, fullShow);
        } else {
            mTabContents[selectedTab.position].onTabBarStateChanged(scrollingState, topMargin, tabBarHeightWithoutShadow, shadowHeight, fullShow);
        }
    }

    @Override
    public boolean canLoadUrl(String url, TUrlNavigation urlType, Fragment whichFragment) {

        if (loginModal.handleCanLoadUrl(url, urlType, whichFragment)) {
            return false;
        }
        boolean isInternal = UrlNavigation.isInternalUri(Uri.parse(url));
        if (AppConfig.instance().navigation.isOpenLinkInNewScreen(isInternal)) {
            openUrlInNewScreen(url, urlType);
        }
        return false;
    }


    @Override
    public void onPageStartedLoading(ISlideWebView webView, String url, Fragment whichFragment) {
        loginModal.onPageStartedLoading(webView, url, getUrlNav(), whichFragment);
    }

    @Override
    public void onPageFinishedLoading(ISlideWebView webView, String url, Fragment whichFragment) {
        loginModal.onPageFinishedLoading(webView, url, getUrlNav(), whichFragment);
    }

    @Override
    public void onPageChanged(String originalUrl, String newUrl) {
        if (!newUrl.matches("about:blank") && !AppConfig.instance().navigation.waitForContentToBeLoaded && mFragSplashscreen != null) {
            onInitialLoadingFinished();
        }
        if (mTabs != null && mTabs.isInitialized()) {
            String tabUrl = getUrlForTabType(mTabs.getCurrentSelectedTab());
            // if current selected tab's webview url is equal to the url that page changed from, then next tab should be updated
            if (UUrl.urlsMatchOnPathAndQuery(tabUrl, originalUrl)) {
                // When the selected tab's web view leaves its home URL, the tab bar is told
                // whether the new URL still matches the tab under the stricter comparison.
                boolean isValidTab = UUrl.urlsMatchOnPathAndQuery(tabUrl, newUrl, true);
                mTabs.changeTabState(isValidTab, originalUrl);
            }
        }
    }

    @Override
    public boolean isExternalBrowserUrlOpeningAllowed(String url) {
        // On the linking tab with empty history, external URLs are never handed to a browser;
        // elsewhere the openExternalLinksInApp setting decides.
        boolean isOnLinkTab = mTabs != null && mTabs.getCurrentSelectedTab() == TabItemType.LINKING;
        boolean isOnLinkTabWithoutHistory = isOnLinkTab && mLinkingContent != null && mLinkingContent.getHistorySize() == 0;
        if (isOnLinkTabWithoutHistory) {
            // linking tab has no webview history
            return false;
        }
        return !AppConfig.instance().navigation.openExternalLinksInApp;
    }

    @Override
    public boolean isUrlInAnotherTab(String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        /* Try login first. */
        if (MLogin.instance().isLoginUrl(url)) {
            return false;
        }
        /* Try Tabs. */
        if (mTabs != null) {
            if (mTabs.switchToTabWithUrl(url)) {
                return true;
            }
        }
        /* URL is not in another tab. */
        return false;
    }


    @Override
    public void onHTMLObtained(ISlideWebView webView, String html, Fragment whichFragment) {
        // Page HTML is handed to the login modal, which uses it in its login handling.
        loginModal.onHTMLObtained(webView, html, whichFragment); /* Assist with the login logic. */
    }

    @Override
    public void onShareStarted(String url) {
        if (share_overlay != null) {
            share_overlay.setVisibility(View.VISIBLE);
            mShareOverlayHandler.postDelayed(mShareOverlayRunnable, 3500);
        }
    }

    @Override
    public void onShareFinished(boolean completed) {
        // When completed is true, the overlay is left for the delayed runnable to hide.
        if (!completed) {
            if (mShareOverlayHandler != null) {
                mShareOverlayHandler.removeCallbacks(mShareOverlayRunnable);
                if (share_overlay != null) {
                    share_overlay.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public boolean isShareUndergoing() {
        return share_overlay != null && share_overlay.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean isLoginModalShowing() {
        return loginModal.isShowing();
    }

    //region Initialization

    private void init() {
        share_overlay = findViewById(R.id.share_overlay_content_view);
        frag_container = findViewById(R.id.splashscreen_frag_container);
        mUrlNav = new UrlNavigation(this, this);
        mFileDownloader = new FileDownloader(this);
        mChecklist = new Checklist();
        mChecklist.setListener(this);

        showSplashscreen();
        App.timings.addSplit("splash screen is shown ");
    }

    @Override
    public void onRedirectRequired(TRedirect redirectPattern, Map<String, String> matches) {
        if (redirectPattern != null) {
            String url = "";
            switch (redirectPattern) {
                case URL:
                    if (matches.containsKey(TRedirectKey.URL.key)) {
                        url = matches.get(TRedirectKey.URL.key);
                    }
                    if (url != null) {
                        openUrlInNewScreen(url, UrlNavigation.isInternalUri(Uri.parse(url)) ? TUrlNavigation.INTERNAL : TUrlNavigation.EXTERNAL);
                    }
                    break;
                default:
                    break;
            }
        }
    }


    @Override
    public void onLoginStateChanged(boolean isLoggedIn) {
        isFirstPreloading = false;
        runOnUiThread(() -> {
            WebView webView = new WebView(MainActivity.this);
            webView.clearCache(true);
            // Logged in: a fresh checklist is filled, the old splash is released and a new one
            // shown, then tabs restart loading so the splash tracks the new content.
            if (isLoggedIn) {
                this.jumpToFirstTab();
                mChecklist = new Checklist();
                mChecklist.setListener(MainActivity.this);
                addWebsitesToChecklist();
                continueReleaseSplashscreen();
                showSplashscreen();
                loginModal.hideModal();
                for (int i = 0; i < mTabContents.length; i++) {
                    BaseTabFragment fragment = mTabContents[i];
                    // This reads as (FTabWebview and preload) or slot 0, so slot 0 starts whatever
                    // fragment it holds, if any.
                    if (fragment instanceof FTabWebview && ((FTabWebview) fragment).isTabPreload() || i == 0 && fragment != null) {
                        fragment.startUrlLoading();
                    } else if (fragment instanceof SettingsFragment) {
                        // The settings tab is replaced with a fresh instance committed into the
                        // alerts frame, so it reflects the new login state.
                        BaseTabFragment fSettings = new SettingsFragment();
                        mTabContents[i] = fSettings;
                        getSupportFragmentManager().beginTransaction()
                                .replace(TabItemType.ALERTS.tabContentFrameLayoutId, fSettings)
                                .commit();
                    }
                }
                // With nothing to track, startup ends at once instead of waiting for page progress
                // that will not come.
                if (mChecklist == null || mChecklist.getCount() == 0) {
                    onInitialLoadingFinished();
                    return;
                }
            } else {
                // Logged out: the login modal opens on the configured login URL and libraries
                // holding private data are cleared.
                loginModal.showModal(HLoginModal.MODAL_TYPE_LOGIN, AppConfig.instance().login.loginUrl);
                loginModal.onLoginStateChanged(false /* isLoggedIn */);
                HLibrariesWithPrivateData.clearLibraries(MainActivity.this);

                // With login fully disabled, the splash cycle runs again as it does after a login.
                if (!AppConfig.instance().login.showLoginOnStart && !AppConfig.instance().login.isEnabled) {
                    mChecklist = new Checklist();
                    mChecklist.setListener(MainActivity.this);
                    addWebsitesToChecklist();
                    this.jumpToFirstTab();
                    continueReleaseSplashscreen();
                    showSplashscreen();
                }


                // Every web view tab restarts loading, unlike the logged-in path which restarts
                // only preload tabs and slot 0.
                for (int i = 0; i < mTabContents.length; i++) {
                    BaseTabFragment fragment = mTabContents[i];
                    if (fragment instanceof FTabWebview) {
                        fragment.startUrlLoading();
                    } else if (fragment instanceof SettingsFragment) {
                        BaseTabFragment fSettings = new SettingsFragment();
                        mTabContents[i] = fSettings;
                        getSupportFragmentManager().beginTransaction()
                                .replace(TabItemType.ALERTS.tabContentFrameLayoutId, fSettings)
                                .commit();
                    }
                }
            }
        });
    }

    private void continueSplashScreenCreate() {
        // The header request is made only when the plugin is available and the network is up;
        // otherwise startup continues at once.
        if (AppConfig.instance().general.isMlPluginAvailable && UNetwork.isNetworkAvailable(this)) {
            getLoginDataFromHeaders(this);
        } else {
            App.timings.addSplit("remote login method. If is not available ");
            continueInit();
        }
    }

    /**
     * Kept so onDestroy can cancel a request that is still in flight.
     */
    private Call loginDataHeadersCall;

    private void getLoginDataFromHeaders(Context context) {
        // Only the DEFAULT and CONTENT login methods make the header request; any other method
        // goes on with the initialization at once.
        if (AppConfig.instance().login.getLoginMethod() != ConfLogin.LoginMethod.DEFAULT && AppConfig.instance().login.getLoginMethod() != ConfLogin.LoginMethod.CONTENT) {
            continueInit();
            return;
        }
        // Both timeouts use the same value, in seconds.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.readTimeout(SlideWebviewClient.LOGIN_DATA_HEADER_REQUEST_TIMEOUT, TimeUnit.SECONDS);
        builder.connectTimeout(SlideWebviewClient.LOGIN_DATA_HEADER_REQUEST_TIMEOUT, TimeUnit.SECONDS);
        // A GET to the configured server root whose response headers, not body, carry the
        // identifier.
        Request request = new Request.Builder()
                .url(AppConfig.instance().general.remoteServerRootURL)
                .get()
                .header("User-Agent", BuildConfig.USER_AGENT_APPEND)
                .build();


        loginDataHeadersCall = builder
                .cookieJar(new HCookies())
                .build()
                .newCall(request);

        loginDataHeadersCall.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                if (!call.isCanceled()) {
                    continueInitOnUiThread();
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                App.timings.addSplit("remote login method. If is available ");
                // Only the status and headers are read: the body is closed at once.
                response.close();
                if (!response.isSuccessful()) {
                    continueInitOnUiThread();
                    return;
                }
                // A missing header yields null, which is stored as the identifier as is.
                String username = response.header(SlideWebviewClient.HEADER_FIELD_ML_IDENTIFIER, null);
                HUser.instance().setMlPluginIdentifier(context.getApplicationContext(), username);
                // Posted before continueInitOnUiThread, so isFirstPreloading is already false when
                // continueInit builds the checklist for a logged-in user.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (this) {
                            if (HUser.instance().isLoggedIn()) {
                                SlideWebviewClient.setLastLoginState(true);
                                HLoginState.setLastKnownStateOfLogin(true);
                                isFirstPreloading = false;
                            }
                        }
                    }
                });
                continueInitOnUiThread();
            }

            // Both outcomes of the request end here, so continueInit runs on the UI thread exactly
            // once per request.
            private void continueInitOnUiThread() {
                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (this) {
                                continueInit();
                            }
                        }
                    });
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        });

    }

    private void continueInit() {
        // A stored login flag counts as a prior login: startup preloading proceeds and the plugin
        // identifier is set to "-1".
        if (UPersistent.getBoolean(getApplicationContext(), HLoginModal.KEY_IS_LOGIN, false)) {
            isFirstPreloading = false;
            HUser.instance().setMlPluginIdentifier(getApplicationContext(), "-1");
        }
        // Add checklist entries
        if (UNetwork.isNetworkAvailable(this)) {
            setupChecklist();
        } else {
            // Offline, the checklist stays empty, so the final condition below ends startup right
            // away.
            mFragSplashscreen.finishLoadingImmediately();
            App.timings.addSplit("network If is not available ");
        }

        // Tab setup
        if (mTabs == null) {
            setUpTabs();
            App.timings.addSplit("setUpTabs ");
        }

        boolean soloPageExists;
        ArrayList<ConfTabItem> tabItems = AppConfig.instance().tab.items;
        // A single configured tab that is the alerts tab counts as a solo page with no web content
        // to wait for.
        soloPageExists = tabItems.size() == 1 && ConfTabItem.JsonTabItemType.ALERTS.isType(tabItems.get(0).tabType);

        // Startup ends at once when there is nothing to wait for; otherwise a page callback ends
        // it later.
        if (tabItems.size() == 0 || soloPageExists || mChecklist == null || mChecklist.getCount() == 0) {
            onInitialLoadingFinished();
        }
    }

    /**
     * May run more than once (page change, progress finish, link screen); the isLoginShowed flag
     * and the splash null check keep repeated runs mostly harmless.
     */
    private void onInitialLoadingFinished() {
        Log.d(TAG, "Finished initial setup");

        App.timings.addSplit("finish loading tabs that need to be preloaded ");

        continueReleaseSplashscreen();

        App.timings.addSplit("close splash screen ");

        SharedPreferences loginState = this.getSharedPreferences("login_state_prefs", Context.MODE_PRIVATE);
        boolean isLoggedIn = loginState.getBoolean("login_state", false);

        // The login modal is skipped for a push launch with a URL when the stored login flag is
        // true.
        if (MLogin.instance().isModalEnabled() && !HUser.instance().isLoggedIn() && (!getIntent().hasExtra(NotificationCommon.PARAM_URL) || !isLoggedIn) && !isLoginShowed) {
            isLoginShowed = true;
            loginModal.showModal();
            App.timings.addSplit("show login if needed ");
        }

        // Libraries with private data start only when no welcome screen is shown.
        if (MWelcomeScreen.instance().isModalEnabled(this)) {
            welcomeScreenModal.showModal();
            App.timings.addSplit("welcome screen if it is available ");
        } else {
            HLibrariesWithPrivateData.initLibraries(this);
        }
        if (mTabs != null) {
            mTabs.contentViewChanged();
            mTabs.onInitialLoadingFinished();
        }

        // A notification launch that still needs login opens nothing; otherwise its URL is routed,
        // or the alerts tab is selected when it has none.
        if (getIntent().hasExtra(HPush.EXTRA_FROM_NOTIFICATION) && AppConfig.instance().login.isEnabled && AppConfig.instance().login.showLoginOnStart && !HUser.instance().isLoggedIn()) {

        } else if (getIntent().hasExtra(HPush.EXTRA_FROM_NOTIFICATION)) {
            if (getIntent().hasExtra(NotificationCommon.PARAM_URL)) {
                openUrlFromPushOrLinking(getIntent().getStringExtra(NotificationCommon.PARAM_URL));
            } else {
                mTabs.jumpToAlertsTab();
            }
        }

        if (getIntent().hasExtra(LauncherActivity.APP_LINK_URL)) {
            openUrlFromPushOrLinking(getIntent().getStringExtra(LauncherActivity.APP_LINK_URL));
        }

        // Preload tabs held back while the startup login page was pending start now.
        loadTabsWhichWereNotLoadedPreviously();

        if (shouldCheckLogin()) {

            MLogin.instance().checkLoginStateIfNotAlreadyChecking();
        }

        // Other providers use promptPushNotifications; OneSignal asks for permission only when the
        // notification sequence is enabled.
        if (PushProvider.getPushProvider() != PushProvider.OneSignal) {
            promptPushNotifications();
        }

        if (!AppConfig.instance().notificationSequence.enableNotificationSequence) {
            return;
        }
        if (PushProvider.getPushProvider() == PushProvider.OneSignal) {
            OneSignal.getNotifications().requestPermission(true, Continue.none());
        }

    }

    /**
     * Starts at index 1 because slot 0 is started by setTabContentForTabType or
     * onLoginStateChanged; only web view tabs marked preload are started.
     */
    private void loadTabsWhichWereNotLoadedPreviously() {
        if (isFirstPreloading
                && !AppConfig.instance().login.showConnectScreenBackBtn
                && AppConfig.instance().login.isEnabled
                && AppConfig.instance().login.showLoginOnStart
        ) {
            return;
        }
        for (int i = 1; i < mTabContents.length; i++) {
            BaseTabFragment fragment = mTabContents[i];
            if (fragment instanceof FTabWebview) {
                FTabWebview tabWebview = (FTabWebview) fragment;
                if (tabWebview.isTabPreload()) {
                    System.out.println("Preloading tab: " + tabWebview.isTabPreload());
                    fragment.startUrlLoading();
                }
            }
        }
    }

    /**
     * executePendingTransactions attaches the splash right away, so setProgress calls that follow
     * reach a live fragment; runtime errors from a saved state are logged, not thrown.
     */
    private void showSplashscreen() {
        try {
            mFragSplashscreen = new SplashscreenFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.splashscreen_frag_container, mFragSplashscreen).commit();
            getSupportFragmentManager().executePendingTransactions();
            UViews.makeVisible(this.frag_container);
        } catch (RuntimeException exception) {
            Log.e(TAG, exception.getMessage());
        }
    }

    /**
     * The back button setup runs even when no splash is up, so each call re-binds its click
     * listener.
     */
    private void continueReleaseSplashscreen() {
        if (mFragSplashscreen != null) {
            try {
                mFragSplashscreen.finishLoadingImmediately();
                getSupportFragmentManager().beginTransaction().remove(mFragSplashscreen).commit();
                mFragSplashscreen = null;
                UViews.makeGone(this.frag_container);
            } catch (IllegalStateException exception) {
                Log.e(TAG, Objects.requireNonNull(exception.getMessage()));
            }
        }
        setUpBackButton();
        setUpClickListenerForBackButton();
    }

    private void setupChecklist() {
        addWebsitesToChecklist();

        cacheTabBarIcons();
    }

    /**
     * Each icon URL is added to the checklist before its download starts, so the splash waits for
     * it.
     */
    private void cacheTabBarIcons() {
        // If there are tab items, try to cache their icons.
        if (AppConfig.instance().tab.items.size() > 0) {

            for (ConfTabItem tabItem : AppConfig.instance().tab.items) {
                if (tabItem != null) {
                    if (UString.stringExists(tabItem.iconURL)) {
                        mChecklist.set(tabItem.iconURL);
                        downloadAndCachedTabIcon(tabItem.iconURL);
                    }
                }
            }
        }
    }

    /**
     * Clicking the floating back button forwards to the selected web view tab's top-bar back
     * handling; it relies on the button view and mTabs existing.
     */
    private void setUpClickListenerForBackButton() {
        Button backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(v -> {
            BaseTabFragment fCurrentTab;
            if (mTabs.getCurrentSelectedTab() == TabItemType.LINKING) {
                fCurrentTab = mLinkingContent;
            } else {
                fCurrentTab = mTabContents[mTabs.getCurrentSelectedTab().position];
            }
            if (fCurrentTab instanceof FWebViewAbstract) {
                FWebViewAbstract webViewFragment = (FWebViewAbstract) fCurrentTab;
                webViewFragment.onTopBarBackButtonClicked(webViewFragment.getView());
            }
        });
    }

    private void preloadTabs() {
        mChecklist.set(FPreloadingWebview.PRELOADING_KEY);
        FPreloadingWebview.initialSetup(getSupportFragmentManager(), findViewById(R.id.preloading_viewstub), mChecklist, mFragSplashscreen);
    }

    /**
     * Fills the checklist with the URLs the splash waits for.
     */
    private void addWebsitesToChecklist() {
        if (isFirstPreloading
                && !AppConfig.instance().login.showConnectScreenBackBtn
                && AppConfig.instance().login.isEnabled
                && AppConfig.instance().login.showLoginOnStart
        )/* only the login page is tracked when just displaying login */ {
            mChecklist.set(AppConfig.instance().login.loginUrl);
        } else {
            ArrayList<ConfTabItem> tabItems = AppConfig.instance().tab.items;

            // If there are no tabs in this file or the alerts tab is the only tab, cancel preloading.
            boolean soloPageExists = tabItems.size() == 0 || tabItems.size() == 1 && ConfTabItem.JsonTabItemType.ALERTS.isType(tabItems.get(0).tabType);
            if (!soloPageExists) {
                // The first tab item is always tracked, the others only when preloaded
                boolean firstTimeLoadingTabs = true;
                for (ConfTabItem tabItem : tabItems) {
                    if (tabItem != null) {
                        if (!ConfTabItem.JsonTabItemType.ALERTS.isType(tabItem.tabType)) {
                            if (UString.stringExists(tabItem.url) && (tabItem.preload || firstTimeLoadingTabs)) {
                                mChecklist.set(tabItem.url);
                            }
                        }
                    }
                    firstTimeLoadingTabs = false;
                }
            }
        }
    }

    /**
     * Request download of icon from url.
     *
     * @param iconUrl url of the tab icon
     */
    private void downloadAndCachedTabIcon(final String iconUrl) {
        if (UString.stringExists(iconUrl)) {
            // Update checklist
            final File file_tab_icon = HRemoteImageCache.getIconFilePath(this, UMisc.md5(iconUrl));

            if (mChecklist != null) {
                mChecklist.set(iconUrl);
            }

            // An icon already on disk is marked done at 100 percent at once; otherwise the
            // download result marks it success or failure at 100 percent.
            if (file_tab_icon != null && file_tab_icon.exists()) {
                // Update manually in checklist
                if (mChecklist != null && mFragSplashscreen != null) {
                    mFragSplashscreen.setProgress(mChecklist.set(iconUrl, TChecklistState.DONE_SUCCESS, 100));
                    Log.d(TAG, "Icon already cached :: " + iconUrl);
                }
            } else {
                keepTargetReference(HRemoteImageCache.downloadAndCachedIcon(this, iconUrl, file_tab_icon, new HRemoteImageCache.IRemoteImageCacheListener() {
                    @Override
                    public void onFinished(Target target, File file_at_path, String data_url, boolean succeeded) {
                        releaseTargetReference(target);
                        if (mChecklist != null && mFragSplashscreen != null) {
                            mFragSplashscreen.setProgress(mChecklist.set(
                                    iconUrl, succeeded ? TChecklistState.DONE_SUCCESS : TChecklistState.DONE_FAIL, 100));
                        }
                    }
                }));
            }
        }
    }


    /**
     * Null targets are ignored; the list is created on first use.
     */
    private void keepTargetReference(Target target) {
        Log.d(TAG, "Target added :: " + target);
        if (target != null) {
            if (mTargets == null) {
                mTargets = new ArrayList<>();
            }
            mTargets.add(target);
        }
    }

    /**
     * Called from the download callback; a no-op after onDestroy has nulled the list.
     */
    private void releaseTargetReference(Target target) {
        Log.d(TAG, "Target removed :: " + target);
        if (target != null) {
            if (mTargets != null) {
                mTargets.remove(target);
            }
        }
    }

    private boolean soloPageExists() {
        // Check for # of tabs
        ArrayList<ConfTabItem> tabItems = AppConfig.instance().tab.items;
        return tabItems.size() == 0 || tabItems.size() == 1 && ConfTabItem.JsonTabItemType.ALERTS.isType(tabItems.get(0).tabType);
    }

    @Override
    public View.OnClickListener getTopbarBackClickListener() {
        return mTopbarBackClickListener;
    }

    @Override
    public View.OnClickListener getFooterBrowserBackClickListener() {
        return null;
    }

    @Override
    public View.OnClickListener getFooterBrowserFwClickListener() {
        return null;
    }

    @Override
    public View.OnClickListener getFooterShareClickListener() {
        return null;
    }

    private View.OnClickListener mTopbarBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loginModal.hideModal();
        }
    };

    /**
     * HTabs must be constructed before setupTabs, which uses this activity as both context and
     * listener.
     */
    private void setUpTabs() {

        // Create the Tabs object.
        mTabs = new HTabs(this, this);
        // Actual setup now.
        mTabs.setupTabs(this);
    }

    /**
     * Holds the settings screen opened by openSettings when there is no alerts tab.
     */
    BaseTabFragment settingsFragmentForMainActivity;

    /**
     * Called on every tab change, so an open standalone settings screen closes when the user
     * switches tabs.
     */
    private void closeSettingFragment() {

        if (settingsFragmentForMainActivity != null)
            getSupportFragmentManager().beginTransaction().remove(settingsFragmentForMainActivity).commit();

    }

    /**
     * The callbacks from here on are intentionally empty or return fixed values for this screen.
     */
    @Override
    public void bringToForeground() {
    }

    @Override
    public void sendToBackground() {
    }

    @Override
    public boolean canDisplayProgressBar() {
        return true;
    }

    @Override
    public boolean canLoadSingleton() {
        return false;
    }

    @Override
    public void onSplashscreenFlowFinished() {

    }

    @Override
    public boolean loadingUrl(String url, TUrlNavigation urlType, Fragment whichFragment) { /* Not applicable */
        return false;
    }

    @Override
    public void pageUnavailablePlaceholderDisplayed(IUrlNavigation.AvailabilityStatus status) { /* Not applicable */
    }

    @Override
    public void onReceivedError(ISlideWebView webView, int errorCode, String description, String failingUrl, Fragment whichFragment) { /* Not applicable */
    }

    @Override
    public void onPageCommitVisible(ISlideWebView webView, String url, Fragment whichFragment) { /* Not applicable */
    }

    // MARK: Link Communicator

    public void openUrlInNewScreen(String url, TUrlNavigation urlType) {
        if (mTabs == null) {
            setUpTabs();
        }
        // Any URL containing "redirect" is loaded into the topmost link screen, if one exists,
        // instead of opening a new one.
        if (url.contains("redirect")) {
            if (!webViewFragments.isEmpty()) {
                webViewFragments.get(webViewFragments.size() - 1).startUrlLoading(url);
                return;
            }
        }
        // Social login URLs that contain "error" are dropped without opening anything.
        if (isSocialLoginUrl(url)) {
            if (url.contains("error")) {
                return;
            }
        }
        BaseTabFragment fCurrentTab;
        // A selected position beyond the tab array means the linking tab.
        if (mTabs.getCurrentSelectedTab().position < mTabContents.length) {
            fCurrentTab = mTabContents[mTabs.getCurrentSelectedTab().position];
        } else {
            fCurrentTab = mLinkingContent;
        }
        try {
            StringBuilder tabs = new StringBuilder();
            for (BaseTabFragment mTabContent : mTabContents) {
                tabs.append(mTabContent).append(" ");
            }
            // Builds a debug line listing every tab slot, null slots included; any failure while
            // logging is swallowed.
            HAnalytics.instance().safeLog("openUrlInNewScreen :: fCurrentTab = [" + fCurrentTab + "] tabs = [" + tabs + "] type = [" + urlType + "] url = [" + url + "]");

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Logout pages either log out directly for cookie-based login methods or show the logout
        // modal; connect pages open the login or register modal.
        if (MLogin.instance().isLogoutCompleteUrl(url)) {
            if (AppConfig.instance().login.getLoginMethod() == ConfLogin.LoginMethod.COOKIE_COUNT || AppConfig.instance().login.getLoginMethod() == ConfLogin.LoginMethod.COOKIE_NAME) {
                MLogin.performOverrideLogout(this,this);
            } else {
                loginModal.showModal(HLoginModal.MODAL_TYPE_LOGOUT, url /* what user sees during logout */);
            }
        } else if (MLogin.instance().isConnectUrl(url)) {
            // The login page opens the login modal; the other connect page opens the register one.
            loginModal.showModal(MLogin.instance().isLoginUrl(url) ? HLoginModal.MODAL_TYPE_LOGIN : HLoginModal.MODAL_TYPE_REGISTER, url);
        } else {
            // The link-type check runs on the thread pool while the page screen opens right away,
            // without waiting for its result.
            new LinkTypeCheckingTask(url, urlType, getApplicationContext(), this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            onHtmlPage(url, urlType);
        }
    }

    @Override
    public void onHtmlPage(String url, TUrlNavigation urlType) {
        String rootLabel;
        try {
            // Falls back to the label "root_label" when tabs are not ready.
            rootLabel = this.mTabs.getCurSelectedTabLabel();
        } catch (Exception e) {
            e.printStackTrace();
            rootLabel = "root_label";
        }
        // The Intent is never started; it only collects extras that become the fragment's
        // arguments.
        Intent intent = new Intent(getApplicationContext(), LinkActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("url", url);
        intent.putExtra("url_type", urlType);
        intent.putExtra("need_to_preload", true);
        intent.putExtra("root_label", rootLabel);
        boolean appLink = getIntent().hasExtra(LauncherActivity.APP_LINK_URL) && getIntent().getStringExtra(LauncherActivity.APP_LINK_URL) != null && !getIntent().getStringExtra(LauncherActivity.APP_LINK_URL).isEmpty();
        boolean fromNotification = getIntent().hasExtra(HPush.EXTRA_FROM_NOTIFICATION);
        // For an app-link or push launch with app-link top bar on and deep-link top bar off, both
        // force_show and force_hide are true; the fragment decides which wins.
        intent.putExtra("topbar_force_show", (appLink || fromNotification) && (AppConfig.instance().navigation.isTopbarEnabledForAppLinks || AppConfig.instance().navigation.isTopbarEnabledForDeepLinks));
        intent.putExtra("topbar_force_hide", (appLink || fromNotification) && !AppConfig.instance().navigation.isTopbarEnabledForDeepLinks);
        FLinkWebview webview = new FLinkWebview();

        webview.setArguments(intent.getExtras()); // This should be before replace to avoid onCreateView when arguments are null
        // commitNow plus executePendingTransactions give the fragment its view before
        // startUrlLoading runs.
        getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right).add(R.id.a_link_fragment_container2, webview, TAG).commitNow();
        getSupportFragmentManager().executePendingTransactions();
        webview.startUrlLoading(url);
        // Pushed on the stack only after it is attached, so the back key can remove it.
        webViewFragments.add(webview);
        webview.isFromMainActivity = true;

        // Display loading indicator
        LoadingIndicator.displayLoading(webview, false);


        if (AppConfig.instance().navigation.enableWebviewTransitionAnimation)
            overridePendingTransition(R.anim.anim_enter, R.anim.anim_still);

        // A link screen opened during the splash ends startup.
        if (mFragSplashscreen != null) {
            onInitialLoadingFinished();
        }
    }

    @Override
    public void onFilePage(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        mFileDownloader.onDownloadStart(url, userAgent, contentDisposition, mimeType, contentLength);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == ACTIVITY_RESULT_LOGIN_CODE) {
            // The login state might have changed.
            this.onLoginStateChanged(HUser.instance().isLoggedIn());
        }
    }

    /**
     * Returns null for indexes at or past the array length; a slot inside the range may also be
     * null.
     */
    public BaseTabFragment getTab(int i) {
        if (i >= mTabContents.length) {
            return null;
        }
        return mTabContents[i];
    }

    public HTabs getHTabs() {
        return mTabs;
    }


    @Override
    public void openSettings() {
        if (mTabs == null) {
            setUpTabs();
        }
        if (mTabs.hasAlertTab()) {
            mTabs.jumpToAlertsTab();
        } else {
            settingsFragmentForMainActivity = new SettingsFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.a_main_settings_container, settingsFragmentForMainActivity).commit();
        }
    }

    @Override
    public void onConfigurationChangedSettings() {
        onConfigurationReset();
    }

    @Override
    public String getHostOfLastInternalLink() {
        return null;
    }

    @Override
    public boolean closeSettings() {
        if (mTabs == null) {
            setUpTabs();
        }
        if (settingsFragmentForMainActivity != null) {
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right)
                    .remove(settingsFragmentForMainActivity).commit();
        } else {
            navigateToPreviousTab();
        }
        return true;
    }

    @Override
    public boolean onSettingsBackPressed() {
        return closeSettings();
    }

    @Override
    public boolean shouldShowSettingsBackButton() {
        return mTabs != null && !mTabs.hasAlertTab();
    }

    @Override
    public boolean openUrlFromSettings(String url) {
        Intent intent = new Intent(getApplicationContext(), LinkActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("url", url);
        intent.putExtra("url_type", TUrlNavigation.INTERNAL);
        intent.putExtra("need_to_preload", true);
        intent.putExtra("topbar_force_show", true);
        FLinkWebview webview = new FLinkWebview();

        webview.setArguments(intent.getExtras()); // This should be before replace to avoid onCreateView when arguments are null
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right)
                .add(R.id.a_link_fragment_container2, webview, TAG)
                .commitNow();
        getSupportFragmentManager().executePendingTransactions();
        webview.startUrlLoading(url);
        webViewFragments.add(webview);
        webview.isFromMainActivity = true;

        // Display loading indicator
        LoadingIndicator.displayLoading(webview, false);
        return true;
    }

    @Override
    public void onMultiConfiguration(String configurationSelectionUrl) {
    }

    @Override
    public void onConfigSingletonSetupFinished(boolean succeeded) {

    }

    @Override
    public void onTabBarHeightChanged(int height) {

    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }


}
