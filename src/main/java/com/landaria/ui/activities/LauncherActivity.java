/*
 * Runs the launch screen: it prepares webview cookies, the user session and the rating counter,
 * then shows a splash fragment that loads the configuration. The fragment reports back through
 * onConfigSingletonSetupFinished, which marks the CONFIG_CONTINUE step ready in
 * continueFlowHelper. Once every registered step is ready, continueFlow picks the target screen. A
 * notification or app link launch starts the main page first when it has never been opened, then
 * the requested URL on top; a plain launch opens only the main page. Content opens in MainActivity
 * when tabs are configured, otherwise in LinkActivity, and the launcher finishes itself.
 */
package com.landaria.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.klaviyo.analytics.Klaviyo;
import com.onesignal.OneSignal;
import com.landaria.R;
import com.landaria.apprater.HAppRater;
import com.landaria.config.entities.AppConfig;
import com.landaria.config.entities.ConfTabItem;
import com.landaria.global.App;
import com.landaria.helpers.HAnalytics;
import com.landaria.helpers.HContinueFlow;
import com.landaria.helpers.HGeneralActions;
import com.landaria.helpers.HPush;
import com.landaria.loginregister.HUser;
import com.landaria.loginregister.MLogin;
import com.landaria.push.MainPageOpened;
import com.landaria.push.NotificationCommon;
import com.landaria.push.PushProvider;
import com.landaria.ui.fragments.SplashscreenFragment;
import com.landaria.ui.fragments.bases.BaseTabFragment;
import com.landaria.ui.fragments.interfaces.IMainCommunicator;
import com.landaria.ui.fragments.interfaces.ISplashscreenCommunicator;
import com.landaria.ui.tabbar.TabItemType;
import com.landaria.utils.UString;
import com.landaria.webview.IUrlNavigation;
import com.landaria.webview.TUrlNavigation;
import com.landaria.webview.URLInjector;
import com.landaria.webview.UrlNavigation;
import com.landaria.webview.WebviewSetup;
import com.landaria.webview.cookies.HCookies;
import com.landaria.webview.cookies.WebkitCookieManagerProxy;
import com.landaria.webview.download.FileDownloader;
import com.landaria.webview.interfaces.ISlideWebView;
import com.landaria.webview.interfaces.ISlideWebViewVerticalScrollListener;
import com.landaria.ws.utils.UPersistent;

import java.net.CookieHandler;

public class LauncherActivity extends BaseActivity implements ISplashscreenCommunicator, IMainCommunicator {

    private static final String TAG = UString.makeTag(LauncherActivity.class);

    private static final String BUNDLE_APPETIZE_REMOTE_URL = "Remote_Configuration_URL";
    private static final String APP_RUN_IN_APPETIZE = "isAppetize";

    /**
     * Set from the launch intent only when the isAppetize extra is present; being static, the
     * value survives later launches in the same process that lack the extra.
     */
    public static boolean isAppRunInAppetize = false;
    /**
     * Set only when the Remote_Configuration_URL extra is present and, like the flag above, kept
     * across later launches in the process; getConfigHost reduces it to scheme and host.
     */
    public static String remoteUrlOverride;

    public static WebView webViewPop;
    public static WebView webViewParent;
    public static AlertDialog alertDialog;
    public static ISlideWebViewVerticalScrollListener mVerticalScrollCallbackRefresh;

    public final static String APP_LINK_URL = "app_link_url";
    public final static String FROM_PUSH = "from_push";

    private SplashscreenFragment splashscreenFragment;
    /**
     * Gates continueFlow: init registers the CONFIG_CONTINUE step here and
     * onConfigSingletonSetupFinished marks it ready, so the hand-off waits for the configuration.
     */
    private final HContinueFlow continueFlowHelper = new HContinueFlow();

    /**
     * The scheme and host of the Remote_Configuration_URL override when one is given, else
     * defaultHost: configurations chosen by id are fetched from there.
     */
    public static String getConfigHost(String defaultHost) {
        return UString.stringExists(remoteUrlOverride) ? remoteUrlOverride.replaceFirst("^(\\w+://[^/?#]+).*", "$1") : defaultHost;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the URL, title and message extras are all present, the launch is tracked as a click
        // on a local notification.
        String urlNotification = getIntent().getStringExtra(NotificationCommon.PARAM_URL);
        String title = getIntent().getStringExtra("title");
        String message = getIntent().getStringExtra("message");

        if (UString.stringExists(title) && UString.stringExists(message) && UString.stringExists(urlNotification)) {
            // Clears the persisted isScheduledFirstNotifications flag before reporting the click.
            UPersistent.setBoolean(getApplicationContext(), false, "isScheduledFirstNotifications");
            String externalUserId = UPersistent.getString(getApplicationContext(), HUser.SHARED_PREF_EXTERNAL_USER_ID, "");
            // The OneSignal id is read only when OneSignal is the active push provider; otherwise
            // an empty string is sent in its place.
            String pushId = PushProvider.getPushProvider() == PushProvider.OneSignal ? OneSignal.getUser().getOnesignalId() : null;
            HAnalytics.instance().trackLocalNotificationClicked(urlNotification,title,message,externalUserId,pushId==null?"":pushId);
        }

        // The intent is rewritten before anything reads it, so app link data sits under
        // APP_LINK_URL for continueFlow and openUrl.
        setIntent(handleAppLinksData(getIntent()));
        setContentView(R.layout.a_launcher);

        // Both overrides are read before init runs, so they are already set when the splash flow
        // starts.
        if (getIntent().hasExtra(APP_RUN_IN_APPETIZE))
            isAppRunInAppetize = getIntent().getBooleanExtra(APP_RUN_IN_APPETIZE, false);

        if (getIntent().hasExtra(BUNDLE_APPETIZE_REMOTE_URL))
            remoteUrlOverride = getIntent().getStringExtra(BUNDLE_APPETIZE_REMOTE_URL);

        init();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // If the activity is paused while the splash fragment shows its configuration-unavailable
        // state, the base back handling runs directly, skipping the configuration-selection check
        // in this class's onBackPressed.
        if (splashscreenFragment != null && splashscreenFragment.isConfigUnavailableVisible()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Klaviyo gets the new intent only when it is the active push provider.
        if (PushProvider.getPushProvider() == PushProvider.Klaviyo) {
            Klaviyo.INSTANCE.handlePush(intent);
        }

        // Same app link rewrite as in onCreate, then the configuration is loaded again so the flow
        // continues with the new intent; splashscreenFragment was set by init during onCreate.
        setIntent(handleAppLinksData(intent));
        splashscreenFragment.loadConfig();
    }

    /**
     * Verifies whether the intent is from a deep link using app links, and if so, moves the data from the link to the bundle under the "APP_LINK_URL" key
     */
    Intent handleAppLinksData(Intent intent) {
        // Works on a copy of the intent; callers store the returned intent with setIntent.
        Intent myIntent = new Intent(intent);
        // remove old app links data from the bundle
        myIntent.removeExtra(APP_LINK_URL);

        // An intent whose data is an app link gets that URI string under APP_LINK_URL; an intent
        // without data leaves the key absent, since the removal above drops any earlier value.
        Uri appLinkURI = intent.getData();
        if (appLinkURI != null) {
            myIntent.putExtra(APP_LINK_URL, appLinkURI.toString());
        }

        return myIntent;
    }

    @Override
    public void onBackPressed() {
        // When the configuration selection modal handles back, it consumes the event; only
        // otherwise does the normal back handling run.
        if (configurationSelectionScreenModal.onBackPressed(this))
            return;

        super.onBackPressed();
    }

    @Override
    public void onConfigSingletonSetupFinished(boolean configurationWasRead) {
        // A false result leaves the step unready, so continueFlow is not reached from here.
        if (configurationWasRead) {
            continueFlowHelper.setReadyInitialization(HContinueFlow.ContinueInitialization.CONFIG_CONTINUE, null);

            if (continueFlowHelper.isAllInitializationsReady()) {
                continueFlow();
            }
        }
    }

    @Override
    public void onMultiConfiguration(String configurationSelectionUrl) {
        configurationSelectionScreenModal.showModal(configurationSelectionUrl);
    }

    @Override
    public boolean isExternalBrowserUrlOpeningAllowed(String url) {
        // External URLs may open in a browser only when the configuration does not ask for
        // external links to stay in the app.
        return !AppConfig.instance().navigation.openExternalLinksInApp;
    }

    /**
     * Picks the target from the current intent. With a notification or app link, the main page is
     * started first when MainPageOpened reports it has never been opened, and the requested URL is
     * started after it, so it lands on top. Each openUrl call also finishes this activity.
     */
    protected void continueFlow() {
        // opening url from push notification or deep link
        if (getIntent().hasExtra(HPush.EXTRA_FROM_NOTIFICATION) || getIntent().hasExtra(APP_LINK_URL)) {
            // main page not opened yet, so open it below the requested url
            if (!MainPageOpened.isOpened(getApplicationContext())) {
                openMainPage(getIntent());
            }
            // The notification URL wins over the app link URL when both are present; with neither,
            // this activity just finishes.
            if (getIntent().hasExtra(NotificationCommon.PARAM_URL))
                openUrl(getIntent(), getIntent().getStringExtra(NotificationCommon.PARAM_URL), false);
            else if (getIntent().hasExtra(APP_LINK_URL))
                openUrl(getIntent(), getIntent().getStringExtra(APP_LINK_URL), false);
            else
                finish();
        }

        // opening main page since the app is opened by click on app icon
        else
            openMainPage(getIntent());
    }

    /**
     * Opens the configured main page URL and records it in MainPageOpened, so later notification
     * or link launches skip reopening it.
     */
    private void openMainPage(Intent intentFromNotification) {
        openUrl(intentFromNotification, AppConfig.instance().general.mainPageURL, true);
        MainPageOpened.opened(getApplicationContext());
    }

    // region openUrl
    private void openUrl(Intent intentFromNotification, String url, Boolean isMainPage) {
        // there are tabs; passing intent to the main activity
        Intent i;
        // With any tab configured, the url argument is not used: MainActivity gets only FROM_PUSH
        // plus the incoming extras copied in below.
        if (AppConfig.instance().tab.items.size() != 0) {
            i = new Intent(this, MainActivity.class);
            boolean fromPush = getIntent().getBooleanExtra(FROM_PUSH, false);
            i.putExtra(FROM_PUSH, fromPush);
        }

        // no tabs; opening in a link activity
        else {
            i = new Intent(this, LinkActivity.class);
            // Parameters are injected into the URL before it is handed to LinkActivity as an
            // internal navigation.
            i.putExtra("url", URLInjector.injectParameters(url));
            i.putExtra("url_type", TUrlNavigation.INTERNAL);
            i.putExtra("inhibit_share_on_first", true);

            // For an app link launch, or a notification launch that is not opening the main page,
            // exactly one force flag is true, chosen by isTopbarEnabledForDeepLinks. A
            // notification launch opening the main page with no link gives false and false, which
            // leaves the default top bar.
            Boolean isAppLinkIntent = getIntent().getStringExtra(APP_LINK_URL) != null;
            Boolean isPushTopBarVisible = getIntent().getBooleanExtra(HPush.EXTRA_FROM_NOTIFICATION, false);
            if (isMainPage) {
                isPushTopBarVisible = false;
            }
            i.putExtra("topbar_force_show", (isAppLinkIntent || isPushTopBarVisible) && AppConfig.instance().navigation.isTopbarEnabledForDeepLinks);
            i.putExtra("topbar_force_hide", (isAppLinkIntent || isPushTopBarVisible) && !AppConfig.instance().navigation.isTopbarEnabledForDeepLinks);
            // Preloading is requested when the user is already logged in or when no login screen
            // is shown at start.
            i.putExtra("need_to_preload", HUser.instance().isLoggedIn() || !AppConfig.instance().login.showLoginOnStart);
        }

        // no transition animation
        i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        // The incoming extras are copied after the ones set above, so any incoming extra with the
        // same key replaces them.
        if (intentFromNotification != null) {
            i.putExtras(intentFromNotification);
        }

        startActivity(i);
        // Finishing right after starting the target, with the pending transition set to none,
        // removes the launcher from the back stack without a visible animation.
        this.finish();
        overridePendingTransition(0, 0);

        App.timings.addSplit("content screen (with or without tabs) is opened ");
    }
    // endregion

    private void init() {
        // Cookies are enabled and the webkit proxy becomes the process-wide java.net
        // CookieHandler, so connections made through java.net go through the proxy for cookies.
        HCookies.enable();
        // make sure webview cookies are enabled
        CookieHandler.setDefault(WebkitCookieManagerProxy.instance());
        App.timings.addSplit("Webview cookies preparations ");

        // Intentions for webview, namely cookies and user agent, have been set up prior to instantiating the webview itself
        WebviewSetup.setupRightOnLaunch(this);

        // persistent data
        HUser.instance().syncWithPersist(this);
        // The user is restored from persisted storage before the login manager is initialized.
        MLogin.instance().initialize(this);

        // Counts this launch for the app rater.
        new HAppRater(this).onFreshLaunch();
        App.timings.addSplit("App rating updates launches count ");

        // adding splash screen fragment
        splashscreenFragment = new SplashscreenFragment();
        // The step is registered before the fragment is added, so a later
        // onConfigSingletonSetupFinished finds it registered.
        continueFlowHelper.addInitialization(HContinueFlow.ContinueInitialization.CONFIG_CONTINUE);
        try {
            // A RuntimeException from the commit is only logged.
            this.getSupportFragmentManager().beginTransaction().replace(R.id.a_launcher_frag_container, splashscreenFragment).commit();
        } catch (RuntimeException e) {
            Log.e(TAG, e.getMessage());
        }

        App.timings.addSplit("splash screen is shown ");
    }

    @Override
    public void onSplashscreenFlowFinished() {
    }


    @Override
    public FileDownloader getFileDownloader(WebView webView) {
        // presently not used
        return null;
    }

    @Override
    public void pageUnavailablePlaceholderDisplayed(IUrlNavigation.AvailabilityStatus status) {
        // presently not used
    }


    // region on* implementations don't need anything since we're not running webview from here
    @Override
    public void onPageStartedLoading(ISlideWebView view, String url, Fragment fragment) {
    }

    @Override
    public void onPageFinishedLoading(ISlideWebView view, String url, Fragment fragment) {
    }

    @Override
    public void onPageCommitVisible(ISlideWebView view, String url, Fragment fragment) {
    }

    @Override
    public void onFullscreenToggled(boolean wasEnteredFullscreen) {
    }

    @Override
    public void onReceivedError(ISlideWebView view, int errorCode, String description, String failingUrl, Fragment fragment) {
    }

    @Override
    public void onHTMLObtained(ISlideWebView view, String html, Fragment fragment) {
    }
    // endregion


    // region on tab changed
    @Override
    public void onPageChanged(String originalUrl, String newUrl) {
    }

    @Override
    public String getUrlForTabType(TabItemType tabType) {
        // presently not used
        return null;
    }

    @Override
    public boolean isUrlInAnotherTab(String url) {
        // presently not used
        return false;
    }

    @Override
    public boolean canLoadUrl(String url, TUrlNavigation urlType, Fragment fragment) {
        // presently not used
        return false;
    }
    // endregion


    // region unsupported UIComm methods
    @Override
    public boolean loadingUrl(String url, TUrlNavigation urlType, Fragment fragment) {
        // presently not used
        return false;
    }

    @Override
    public void onProgressBarFinished() {
        // presently not used
    }

    @Override
    public boolean isLoginModalShowing() {
        // presently not used
        return false;
    }

    @Override
    public boolean canDisplayProgressBar() {
        // presently not used
        return false;
    }

    @Override
    public void sendToBackground() {
        // presently not used
    }

    @Override
    public void bringToForeground() {
        // presently not used
    }

    @Override
    public boolean openUrlFromPushOrLinking(String url) {
        // presently not used
        return false;
    }

    /**
     * Returns true unconditionally, so the singleton may be loaded from this screen.
     */
    @Override
    public boolean canLoadSingleton() {
        return true;
    }

    @Override
    public void onShareStarted(String url) {
        // presently not used
    }

    @Override
    public void onShareFinished(boolean success) {
        // presently not used
    }

    @Override
    public boolean isShareUndergoing() {
        // presently not used
        return false;
    }
    // endregion

    // region base activity
    @Override
    protected boolean shouldCheckLogin() {
        // launcher screen shouldn't note the login state since its the very first screen
        return false;
    }

    @Override
    protected boolean supportsConfigurationSelectionScreenModal() {
        // Enabled because onMultiConfiguration, onBackPressed and the configuration callbacks
        // below all use configurationSelectionScreenModal.
        return true;
    }

    @Override
    protected boolean supportsLoginModal() {
        return false;
    }

    @Override
    protected boolean supportsWelcomeScreenModal() {
        return false;
    }
    // endregion

    // region on tab pos changes
    @Override
    public void onWebViewVerticalScrolled(int dy) {
        // not used here
    }

    @Override
    public void onWebViewStoppedScrolling() {
        // not used here
    }

    @Override
    public void onTabContentProgress(BaseTabFragment fragment, String url, ConfTabItem tabItem, int progress) {

    }

    @Override
    public void onToggleFullScreen(boolean enableFullScreen) {

    }

    @Override
    public UrlNavigation getUrlNav() {
        // presently not used here
        return null;
    }
    // endregion

    // region setup process
    @Override
    public void onConfigurationSelected(String configurationId) {
        // The modal is hidden before HGeneralActions applies the selection.
        configurationSelectionScreenModal.hideModal();
        HGeneralActions.onConfigurationSelected(this, configurationId);
    }

    @Override
    public void onConfigurationReset() {
        // Same order for a reset: the modal is hidden, then the reset is applied.
        configurationSelectionScreenModal.hideModal();
        HGeneralActions.onConfigurationReset(this);
    }
    // endregion

    @Override
    public void onConfirmButtonClicked() {
    }

}
