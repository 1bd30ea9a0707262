/*
 * Hosts one web page in an FLinkWebview fragment, optionally behind a splash screen, a login modal
 * and a welcome modal. onCreate picks the startup path: at the task root with a network it either
 * shows the splash and waits for onCreateViewFragmentComplete, or fetches login headers with
 * OkHttp, or calls init at once; every path that gets that far ends in init. init reads the intent
 * extras, builds the UrlNavigation and either runs preloadingLogic or creates the webview
 * fragment. Webview callbacks pass URLs through the login modal, and a finished page calls
 * preloadingLogic, which closes the splash, shows the modals and asks for push permission. A
 * settings overlay, the modals and the webview history share the back handling in a fixed order.
 */
package com.landaria.ui.activities;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.onesignal.Continue;
import com.onesignal.OneSignal;
import com.landaria.BuildConfig;
import com.landaria.R;
import com.landaria.config.entities.AppConfig;
import com.landaria.config.entities.ConfLogin;
import com.landaria.config.entities.ConfTabItem;
import com.landaria.global.App;
import com.landaria.global.BaseHandler;
import com.landaria.helpers.HGeneralActions;
import com.landaria.helpers.HLibrariesWithPrivateData;
import com.landaria.helpers.HPush;
import com.landaria.helpers.LoadingIndicator;
import com.landaria.loginregister.HLoginModal;
import com.landaria.loginregister.HLoginState;
import com.landaria.loginregister.HUser;
import com.landaria.loginregister.MLogin;
import com.landaria.push.PushProvider;
import com.landaria.ui.compose.fragments.settings.SettingsContainer;
import com.landaria.ui.compose.fragments.settings.SettingsFragment;
import com.landaria.ui.fragments.FLinkWebview;
import com.landaria.ui.fragments.SplashscreenFragment;
import com.landaria.ui.fragments.bases.BaseTabFragment;
import com.landaria.ui.fragments.interfaces.ICreateViewFragmentListener;
import com.landaria.ui.fragments.interfaces.ILinkCommunicator;
import com.landaria.ui.fragments.interfaces.IMainCommunicator;
import com.landaria.ui.fragments.interfaces.ISplashscreenCommunicator;
import com.landaria.ui.tabbar.TabItemType;
import com.landaria.utils.UDebug;
import com.landaria.utils.UNetwork;
import com.landaria.utils.UString;
import com.landaria.utils.UUrl;
import com.landaria.utils.UViews;
import com.landaria.webview.IUrlNavigation;
import com.landaria.webview.SlideWebviewClient;
import com.landaria.webview.TUrlNavigation;
import com.landaria.webview.UrlNavigation;
import com.landaria.webview.cookies.HCookies;
import com.landaria.webview.download.FileDownloader;
import com.landaria.webview.interfaces.ISlideWebView;
import com.landaria.welcome_screen.MWelcomeScreen;
import com.landaria.ws.utils.UPersistent;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Activity hosting a FLinkWebview fragment.
 */
public class LinkActivity extends BaseActivity
		implements IMainCommunicator, ILinkCommunicator, ISplashscreenCommunicator, ICreateViewFragmentListener, SettingsContainer {

	/**
	 * Used both as the log tag and as the fragment tag of the hosted FLinkWebview.
	 */
	private static final String TAG = UString.makeTag(LinkActivity.class);

	private static final int MSG_COMMIT_FRAGMENT = BaseHandler.getMessageId();
	private static boolean isPageStillLoading = false;

	/**
	 * Intent extra keys; init reads some of them, and initWebViewFragment passes the whole extras
	 * bundle to FLinkWebview as its arguments, so the other keys reach the fragment that way.
	 */
	public static final String BUNDLE_URL = "url";
	public static final String BUNDLE_ROOT_LABEL = "root_label";
	public static final String BUNDLE_TYPE = "url_type";
	public static final String BUNDLE_NEED_TO_PRELOAD = "need_to_preload";
	public static final String BUNDLE_FORCE_TOPBAR_HIDE = "topbar_force_hide";
	public static final String BUNDLE_FORCE_TOPBAR_SHOW = "topbar_force_show";
	public static final String BUNDLE_FORCE_INHIBIT_SHARE_ON_FIRST = "inhibit_share_on_first";
	public static final String BUNDLE_FORCE_INHIBIT_SHARE_ON_ALL = "inhibit_share_on_all";

	private enum TFragAnimations {
		ANIMATE_IN_ANIMATE_OUT,
		INSTANT_IN_INSTANT_OUT
	}

	/**
	 * Read from BUNDLE_NEED_TO_PRELOAD in init; when true, init creates the webview fragment at
	 * once instead of running preloadingLogic.
	 */
	private Boolean isNeedToPreload = false;
	private boolean mInhibitShareIconOnFirstScreen = true;
	private boolean mInhibitShareIconOnAll = false;
	/**
	 * Guards the one-time block in preloadingLogic (closing the splash, login and welcome modals);
	 * onLoginStateChanged resets it after a login so the next finished main page runs that block
	 * again.
	 */
	private boolean isPreloadMainPage = false;
	private boolean isSpinnerShowed = false;

	/**
	 * Kept so onDestroy can cancel the header request; a canceled call reaches onFailure, which
	 * then skips init.
	 */
	private Call loginDataHeadersCall;
	private SplashscreenFragment splashscreenFragment;
	private FrameLayout frag_splashscreen_container;
	private View share_overlay;
	private FLinkWebview webViewFragment;
	FrameLayout settingsContainer;

	private String mInitialUrl;
	private String mInitialLabel;
	String linkingUrl = null;
	/**
	 * Null until init runs, so getUrlNav returns null during the splash or header-fetch phase.
	 */
	private UrlNavigation mUrlNav;

	/**
	 * Continues startup from the splash path of onCreate, at the task root only. With the ML
	 * plugin it needs a network to fetch headers; when the plugin is available but the device is
	 * offline, neither branch runs here.
	 */
	@Override
	public void onCreateViewFragmentComplete() {
		if (isOnlyMainPageCase() && AppConfig.instance().general.isMlPluginAvailable
				&& UNetwork.isNetworkAvailable(this)) {
			getLoginDataFromHeaders(this);
		} else if (isOnlyMainPageCase() && !AppConfig.instance().general.isMlPluginAvailable) {
			init();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_links);
		frag_splashscreen_container = findViewById(R.id.a_link_splashscreen_frag_container);
		App.timings.addSplit("Splash screen is shown ");
		// Hides the floating back button and writes false into the intent's
		// SHOULD_SHOW_BACK_BUTTON extra before anything else reads it.
		hideBackButton();
		settingsContainer = findViewById(R.id.a_link_settings_container);
		linkingUrl = getIntent().getStringExtra("linkingUrl");
		// At the task root with a network, the ML plugin fetches login headers, and its callback
		// calls init; without the plugin init runs right away. When the content is waited for,
		// the splash screen's onCreateViewFragmentComplete does either instead.
		if (isOnlyMainPageCase() && UNetwork.isNetworkAvailable(this)) {
			if (!AppConfig.instance().navigation.waitForContentToBeLoaded) {
				if (AppConfig.instance().general.isMlPluginAvailable) {
					getLoginDataFromHeaders(this);
				} else {
					init();
				}
			} else {
				showSplashscreen();
				App.timings.addSplit("If it is is available - show welcome screen ");
			}
		} else {
			// Not at the task root, or offline: no splash and no header fetch, init runs directly.
			init();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loginDataHeadersCall != null) {
			loginDataHeadersCall.cancel();
		}
	}

	/**
	 * The order sets priority: an open settings overlay takes the press first, then the welcome
	 * modal, then the login modal, then webview history. A modal consumes the press only when its
	 * own handler returns true. When nothing handles it, the button is hidden and the default back
	 * action runs.
	 */
	@Override
	public void onBackPressed() {
		if (closeSettings()) {
			return;
		}
		if (webViewFragment != null) {
			webViewFragment.hidePageUnavailable();
		}
		if (welcomeScreenModal != null && welcomeScreenModal.isShowing()) {
			if (welcomeScreenModal.onBackPressed(this)) {
				return;
			}
		}
		if (loginModal != null && loginModal.isShowing()) {
			if (loginModal.onBackPress()) {
				return;
			}
		}
		if (webViewFragment != null && webViewFragment.canGoBack()) {
			webViewFragment.goBack();
		} else {
			hideBackButton();
			super.onBackPressed();
		}
	}

	@Override
	public void finish() {
		super.finish();
		// The exit transition is overridden right after super.finish, only when webview transition
		// animation is enabled.
		if (AppConfig.instance().navigation.enableWebviewTransitionAnimation) {
			overridePendingTransition(R.anim.anim_still, R.anim.anim_exit);
		}
	}

	/**
	 * Splash progress only moves forward, and only for the main page URL: with the splash at 40, a
	 * report of 30 is ignored and 55 is applied. With no tabs and main-page preloading enabled,
	 * any URL updates the progress, as long as a splash exists.
	 */
	@Override
	public void onTabContentProgress(BaseTabFragment tab, String url, ConfTabItem confTabItem, int progress) {
		UDebug.log("onTabcontentProgress :: " + progress + " | " + url);

		if ((splashscreenFragment != null && splashscreenFragment.getProgress() < progress &&
				UUrl.urlsMatchOnPathAndQuery(url, AppConfig.instance().general.mainPageURL, true))
				|| (AppConfig.instance().tab.items.isEmpty() && AppConfig.instance().general.preloadMainPageUrl)) {
			if (splashscreenFragment != null) {
				splashscreenFragment.setProgress(progress);
			}
		}
	}

	@Override
	public UrlNavigation getUrlNav() {
		return mUrlNav;
	}

	@Override
	public FileDownloader getFileDownloader(WebView view) {
		// A new downloader is built for each call and bound to the given webview.
		return new FileDownloader(this).addWebView(view);
	}

	@Override
	public void onSplashscreenFlowFinished() {
	}

	/**
	 * The login modal may veto the URL first, in which case false is returned. Otherwise, without
	 * tabs an internal URL is loaded straight into the hosted webview, which relies on
	 * webViewFragment being set, and the result is whether a login or logout modal was opened.
	 */
	@Override
	public boolean canLoadUrl(String url, TUrlNavigation urlNavigationType, Fragment webViewFragment) {
		if(loginModal.handleCanLoadUrl(url, urlNavigationType, webViewFragment)) {
			return false;
		}
		boolean inAppLink = UrlNavigation.isInternalUri(Uri.parse(url));
		// without tabs, internal links are loaded directly in the hosted webview
		boolean isRootUrl = (AppConfig.instance().tab.items.size() == 0) && inAppLink;
		if (isRootUrl) {
			loadUrlInWebView(url);
		}
		return openLoginLogoutModalIfNeeded(url);
	}

	@Override
	public boolean loadingUrl(String url, TUrlNavigation urlNavigationType, Fragment webViewFragment) {
		if (this.webViewFragment == null) {
			initWebViewFragment();
		} else {
			this.webViewFragment.startUrlLoading(url);
		}
		return true;
	}

	@Override
	public void onPageStartedLoading(ISlideWebView view, String url, Fragment webViewFragment) {
		if(loginModal != null) {
			loginModal.onPageStartedLoading(view, url, getUrlNav(), webViewFragment);
		}
	}

	@Override
	public void onPageFinishedLoading(ISlideWebView view, String url, Fragment webViewFragment) {
		App.timings.addSplit("url finished loading");
		if (AppConfig.instance().general.preloadMainPageUrl && AppConfig.instance().tab.items.isEmpty()) {
			if (view.getProgress() > 89 && !url.equals("about:blank")) {
				preloadingLogic(url);
			}
		} else {
			preloadingLogic(url);
		}
		loginModal.onPageFinishedLoading(view, url, getUrlNav(), webViewFragment);
	}

	@Override
	public void onPageCommitVisible(ISlideWebView view, String url, Fragment webViewFragment) {
		// Hides the loading indicator once the page content becomes visible, only if the spinner
		// was flagged as shown.
		if (isSpinnerShowed) {
			LoadingIndicator.hideLoading(webViewFragment, true);
		}
	}

	@Override
	public void onReceivedError(ISlideWebView view, int errorCode, String description, String failingUrl, Fragment webViewFragment) {
	}

	@Override
	public void pageUnavailablePlaceholderDisplayed(IUrlNavigation.AvailabilityStatus availabilityStatus) {
	}

	@SuppressWarnings("ConstantConditions")
	private void preloadingLogic(String url) {
		if (isOnlyMainPageCase() && !isPreloadMainPage) {
			// A login-complete URL leaves the splash up and the flag false, so the next finished
			// page tries again.
			if (!MLogin.instance().isLoginCompleteUrl(url)) {
				if (splashscreenFragment != null) {
					splashscreenFragment.finishLoadingImmediately();
					releaseSplashscreen();
					App.timings.addSplit("close splash screen");
				}
				isPreloadMainPage = true;
				// The login modal opens on start only when login is enabled, configured to show on
				// start and the user is not logged in.
				if (isOnlyMainPageCase() && AppConfig.instance().login.isEnabled &&
						AppConfig.instance().login.showLoginOnStart && !HUser.instance().isLoggedIn()) {
					loginModal.showModal();
					App.timings.addSplit("show login if needed ");
				}
				// Private-data libraries are initialized here only when no welcome modal is shown.
				if (MWelcomeScreen.instance().isModalEnabled(this)) {
					welcomeScreenModal.showModal();
					App.timings.addSplit("welcome screen if it is available ");
				} else {
					HLibrariesWithPrivateData.initLibraries(this);
					App.timings.addSplit("welcome screen If it is not available ");
				}
			}
		}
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
	 * Shows the overlay and schedules mShareOverlayRunnable to hide it after 3500 ms; if
	 * share_overlay is null nothing is scheduled.
	 */
	@Override
	public void onShareStarted(String url) {
		if (share_overlay != null) {
			share_overlay.setVisibility(View.VISIBLE);
			mShareOverlayHandler.postDelayed(mShareOverlayRunnable, 3500);
		}
	}

	@Override
	public void onShareFinished(boolean completed) {
		// A completed share leaves the overlay visible until the 3500 ms timeout hides it.
		if (!completed
				&& mShareOverlayHandler != null) {
			// Hide the overlay immediately instead of waiting for the timeout
			mShareOverlayHandler.removeCallbacks(mShareOverlayRunnable);
			if (share_overlay != null) {
				share_overlay.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean isShareUndergoing() {
		// True from onShareStarted until the timeout runs or an incomplete share ends, since
		// visibility is the only share state kept.
		return (share_overlay != null && share_overlay.getVisibility() == View.VISIBLE);
	}

	@Override
	public boolean isLoginModalShowing() {
		return loginModal.isShowing();
	}

	@Override
	public boolean isExternalBrowserUrlOpeningAllowed(String url) {
		// The activity's own initial URL is never handed to an external browser; any other URL
		// goes out only when openExternalLinksInApp is off.
		if (UUrl.urlsMatchOnPathAndQuery(mInitialUrl, url)) {
			return false;
		}
		return !AppConfig.instance().navigation.openExternalLinksInApp;
	}

	@Override
	public void onHTMLObtained(ISlideWebView view, String html, Fragment webViewFragment) {
		loginModal.onHTMLObtained(view, html, webViewFragment);
	}

	@Override
	public void onConfigSingletonSetupFinished(final boolean configChanged) {
	}

	@Override
	public boolean canDisplayProgressBar() {
		return true;
	}

	@Override
	public void onProgressBarFinished() {
	}

	@Override
	public View.OnClickListener getTopbarBackClickListener() {
		return mTopbarBackClickListener;
	}

	@Override
	public View.OnClickListener getFooterBrowserBackClickListener() {
		return mFooterBrowserBackClickListener;
	}

	@Override
	public View.OnClickListener getFooterBrowserFwClickListener() {
		return mFooterBrowserFwClickListener;
	}

	@Override
	public View.OnClickListener getFooterShareClickListener() {
		return mFooterShareClickListener;
	}

	@Override
	public void bringToForeground() {
	}

	@Override
	public void sendToBackground() {
	}

	@Override
	public void onLoginStateChanged(boolean isLoggedIn) {
		if (!isOnlyMainPageCase()) {
			setResult(RESULT_OK);
			finish();
		}
		// During the splash phase no fragment exists yet, so one is created here before the main
		// page is loaded below.
		if (webViewFragment == null) {
			//splashscreen state
			initWebViewFragment();
		}
		// WebView.clearCache(true) clears the app-wide resource cache including disk files, so a
		// throwaway WebView is enough.
		new WebView(this).clearCache(true);
		if (isLoggedIn) {
			//start main page loading after successful login
			releaseSplashscreen();
			showSplashscreen();
			loginModal.hideModal();
			//next main page loading trigger onPageFinishedLoading callback
			isPreloadMainPage = false;
		} else {
			HLibrariesWithPrivateData.clearLibraries(this);
			// MODAL_TYPE_LOGIN shows the login page; openLoginLogoutModalIfNeeded uses the same type
			// for login URLs.
			loginModal.showModal(HLoginModal.MODAL_TYPE_LOGIN, AppConfig.instance().login.loginUrl);
			loginModal.onLoginStateChanged(false);
		}
		//start main page loading anyway
		webViewFragment.startUrlLoading(AppConfig.instance().general.mainPageURL);
	}

	/**
	 * Being the task root means this activity started the task instead of being opened over
	 * another activity; the startup path, splash handling and login reaction all depend on it.
	 */
	public boolean isOnlyMainPageCase() {
		return isTaskRoot();
	}

	@Override
	protected boolean supportsConfigurationSelectionScreenModal() {
		return false;
	}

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
	public void onMultiConfiguration(String configurationSelectionUrl) {
	}

	@Override
	public String getUrlForTabType(final TabItemType type) {
		return null;
	}

	@Override
	public String getHostOfLastInternalLink() {
		return null;
	}

	@Override
	public boolean canLoadSingleton() {
		return false;
	}

	@SuppressWarnings("ConstantConditions")
	private void init() {
		// A persisted login flag sets the ML plugin identifier to "-1" before the intent extras
		// are read.
		if (UPersistent.getBoolean(getApplicationContext(), HLoginModal.KEY_IS_LOGIN, false)) {
			HUser.instance().setMlPluginIdentifier(getApplicationContext(), "-1");
		}
		share_overlay = findViewById(R.id.share_overlay_content_view);
		mInitialUrl = getIntent().getStringExtra(BUNDLE_URL);
		mInitialLabel = getIntent().getStringExtra(BUNDLE_ROOT_LABEL);
		isNeedToPreload = getIntent().getBooleanExtra(BUNDLE_NEED_TO_PRELOAD, false);
		mInhibitShareIconOnFirstScreen = getIntent().getBooleanExtra(LinkActivity.BUNDLE_FORCE_INHIBIT_SHARE_ON_FIRST, false);
		mInhibitShareIconOnAll = getIntent().getBooleanExtra(LinkActivity.BUNDLE_FORCE_INHIBIT_SHARE_ON_ALL, false);
		mUrlNav = new UrlNavigation(this, this);
		// When no preload is requested the fragment is not created here; the first loadingUrl or
		// onLoginStateChanged creates it.
		if (!isNeedToPreload) {
			preloadingLogic(mInitialUrl);
		} else {
			//in that case we don't wait event of page loading we just create FLinkWebview fragment
			initWebViewFragment();
		}
	}

	@SuppressWarnings({"deprecation", "ConstantConditions"})
	private void initWebViewFragment() {
		webViewFragment = new FLinkWebview();
		webViewFragment.setArguments(getIntent().getExtras());
		getSupportFragmentManager().beginTransaction().add(R.id.a_link_fragment_container, webViewFragment, TAG).commit();
		setUpBackButton();
		setUpClickListenerForBackButton();
	}

	private void hideBackButton() {
		Button backButton = findViewById(R.id.backButton);
		// This writes into the activity's intent, so anything that reads SHOULD_SHOW_BACK_BUTTON
		// later sees false.
		getIntent().putExtra(HPush.SHOULD_SHOW_BACK_BUTTON, false);
		if (backButton != null) {
			// With animation enabled and the button visible, the hide animation plays; every other
			// case just sets the button gone.
			if (AppConfig.instance().floatingBackButton.showButtonWithAnimation &&
					backButton.getVisibility() == View.VISIBLE) {
				backButton.setVisibility(View.GONE);
				Animation hideAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_hide_button);
				backButton.startAnimation(hideAnimation);
			}
			backButton.setVisibility(View.GONE);
		}
	}

	@SuppressWarnings("ConstantConditions")
	private void showSplashscreen() {
		try {
			splashscreenFragment = new SplashscreenFragment();
			FragmentManager fragMan = getSupportFragmentManager();
			fragMan.beginTransaction().replace(R.id.a_link_splashscreen_frag_container, splashscreenFragment).commit();
			fragMan.executePendingTransactions();
			UViews.makeVisible(frag_splashscreen_container);
		} catch (RuntimeException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	@SuppressWarnings("ConstantConditions")
	private void releaseSplashscreen() {
		try {
			if (splashscreenFragment != null) {
				FragmentManager fragMan = getSupportFragmentManager();
				fragMan.beginTransaction().remove(splashscreenFragment).commit();
				splashscreenFragment = null;
				UViews.makeGone(frag_splashscreen_container);
				setUpBackButton();
				setUpClickListenerForBackButton();
			}
		} catch (RuntimeException e) {
			Log.e(TAG, e.getMessage());
		}
		// restore status bar
		super.setStatusBarVisibility(true);
	}

	private void getLoginDataFromHeaders(Context context) {
		// Header login data is fetched only for the DEFAULT and CONTENT login methods. Any other
		// method goes on with init at once.
		if (AppConfig.instance().login.getLoginMethod() != ConfLogin.LoginMethod.DEFAULT &&
				AppConfig.instance().login.getLoginMethod() != ConfLogin.LoginMethod.CONTENT) {
			init();
			return;
		}

		OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
		clientBuilder.readTimeout(SlideWebviewClient.LOGIN_DATA_HEADER_REQUEST_TIMEOUT, TimeUnit.SECONDS);
		clientBuilder.connectTimeout(SlideWebviewClient.LOGIN_DATA_HEADER_REQUEST_TIMEOUT, TimeUnit.SECONDS);
		Request request = new Request.Builder()
				.url(AppConfig.instance().general.remoteServerRootURL)
				.get()
				.header("User-Agent", BuildConfig.USER_AGENT_APPEND)
				.build();
		clientBuilder.cookieJar(new HCookies());
		loginDataHeadersCall = clientBuilder.build().newCall(request);
		loginDataHeadersCall.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				if (!call.isCanceled()) {
					//we ignore a network error here and proceed loading main url.
					continueInitOnUiThread();
					e.printStackTrace();
				}
			}

			@Override
			public void onResponse(Call call, Response response) {
				App.timings.addSplit("If it is available -  get login data headers, continue ");
				// Only the status and headers are read: the body is closed at once.
				response.close();
				// A non-success status continues startup without storing an identifier.
				if (!response.isSuccessful()) {
					continueInitOnUiThread();
					return;
				}
				// A missing header yields null, which is stored as the identifier as is.
				String username = response.header(SlideWebviewClient.HEADER_FIELD_ML_IDENTIFIER, null);
				HUser.instance().setMlPluginIdentifier(context.getApplicationContext(), username);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						synchronized (this) {
							// The stored identifier decides isLoggedIn here; a logged-in user
							// marks the last login state as true for the webview client and the
							// login state helper.
							if (HUser.instance().isLoggedIn()) {
								SlideWebviewClient.setLastLoginState(true);
								HLoginState.setLastKnownStateOfLogin(true);
							}
						}
					}
				});
				continueInitOnUiThread();
			}

			@SuppressWarnings("ConstantConditions")
			private void continueInitOnUiThread() {
				try {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							synchronized (this) {
								init();
							}
						}
					});

				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		});
	}

	/**
	 * Show login/logout modal if needed.
	 *
	 * @param url String
	 * @return boolean
	 */
	protected boolean openLoginLogoutModalIfNeeded(final String url) {
		// A logout-complete URL opens the logout modal. A connect URL opens the modal only for a
		// logged-out user: the login modal for login URLs and the register one otherwise. While
		// the modal is showing, nothing changes.
		if (!isLoginModalShowing() && MLogin.instance().isLogoutCompleteUrl(url)) {
			loginModal.showModal(HLoginModal.MODAL_TYPE_LOGOUT, url);
			return true;
		}
		if (!isLoginModalShowing() && MLogin.instance().isConnectUrl(url) && !HUser.instance().isLoggedIn()) {
			loginModal.showModal(MLogin.instance().isLoginUrl(url) ? HLoginModal.MODAL_TYPE_LOGIN : HLoginModal.MODAL_TYPE_REGISTER, url);
			return true;
		}
		return false;
	}

	/**
	 * Requires webViewFragment to be created already; callers are expected to reach this only
	 * after init or loadingUrl has set it.
	 */
	protected void loadUrlInWebView(final String url) {
		webViewFragment.startUrlLoading(url);
	}

	@Override
	public boolean openUrlFromPushOrLinking(String url) {
		closeSettings();
		loadUrlInWebView(url);
		return true;
	}

	@Override
	public void openSettings() {
		// replace swaps out any settings fragment already in the container instead of stacking
		// another.
		SettingsFragment settingsFragment = new SettingsFragment();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.a_link_settings_container, settingsFragment)
				.commit();
		settingsContainer.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean closeSettings() {
		settingsContainer.setVisibility(View.GONE);
		Fragment settingsFragment = getSupportFragmentManager().findFragmentById(R.id.a_link_settings_container);
		if (settingsFragment != null) {
			getSupportFragmentManager().beginTransaction().remove(settingsFragment).commit();
			return true;
		}
		return false;
	}

	@Override
	public boolean openUrlFromSettings(String url) {
		return openUrlFromPushOrLinking(url);
	}

	@Override
	public void onConfigurationChangedSettings() {
		onConfigurationReset();
	}

	@Override
	public boolean shouldShowSettingsBackButton() {
		return true;
	}

	@Override
	public boolean onSettingsBackPressed() {
		return closeSettings();
	}

	@Override
	public boolean isUrlInAnotherTab(String url) {
		return false;
	}

	// Container for back/forward events
	private final View.OnClickListener mTopbarBackClickListener = new View.OnClickListener() {

		@SuppressWarnings("ConstantConditions")
		@Override
		public void onClick(View v) {
			// An open login modal is closed first. Otherwise the listener walks back from the
			// previous entry to the closest internal URL outside the exception list and jumps
			// there in one step.
			if(loginModal.isShowing()) {
				loginModal.hideModal();
			} else {
				webViewFragment.hidePageUnavailable();
				WebBackForwardList webBackForwardList = webViewFragment.getWebBackForwardList();
				int i = webBackForwardList.getCurrentIndex() - 1;
				// find the closest previous internal entry that is not in the exception list
				for (; i > 0; i--) {
					String url = webBackForwardList.getItemAtIndex(i).getUrl();
					if (UrlNavigation.isInternalUri(Uri.parse(url)) && !UUrl.isUrlInExceptionList(url)) {
						break;
					}
				}
				// At the first history entry, or when the found entry is excepted, the activity
				// finishes instead.
				if (i >= 0 && webBackForwardList.getCurrentIndex() != 0 &&
						!UUrl.isUrlInExceptionList(webBackForwardList.getItemAtIndex(i).getUrl())) {
					int steps = webBackForwardList.getCurrentIndex() - i;
					webViewFragment.goBackOrForwardWebViewHistory(-steps);
				} else {
					finish();
				}
			}
		}
	};

	private final View.OnClickListener mFooterShareClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
		}
	};

	/**
	 * The footer back button goes through the full onBackPressed order, settings and modals
	 * included.
	 */
	private final View.OnClickListener mFooterBrowserBackClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			LinkActivity.this.onBackPressed();
		}
	};
	private final View.OnClickListener mFooterBrowserFwClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Forward is taken only when the webview has a forward entry; otherwise the click does
			// nothing.
			if(webViewFragment.canGoForward()) {
				webViewFragment.goForward();
			}
		}
	};


	// Hides the share overlay after a delay if the share flow doesn't end it
	private final Handler mShareOverlayHandler = new Handler();
	/**
	 * Runs on the handler posted by onShareStarted; onShareFinished removes it when a share ends
	 * without completing.
	 */
	private final Runnable mShareOverlayRunnable = new Runnable() {
		@Override
		public void run() {
			if (share_overlay != null) {
				share_overlay.setVisibility(View.GONE);
			}
		}
	};

	@Override
	public void onFullscreenToggled(boolean hideSystemBars) {
	}

	@Override
	public void onToggleFullScreen(boolean fullscreen) {
	}

	@Override
	public void onWebViewStoppedScrolling() {
	}

	@Override
	public void onWebViewVerticalScrolled(int dy) {
	}

	public FLinkWebview getWebViewFragment() {
		return webViewFragment;
	}

	@Override
	public void onConfirmButtonClicked() {
		// Confirming the welcome screen closes its modal.
		welcomeScreenModal.hideModal();
	}

	@SuppressWarnings("ConstantConditions")
	private void setUpClickListenerForBackButton() {
		Button backButton = findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	public void onConfigurationSelected(String configurationId) {
		// Configuration selection and reset are delegated to HGeneralActions with this activity;
		// settings changes reach onConfigurationReset through onConfigurationChangedSettings.
		HGeneralActions.onConfigurationSelected(this, configurationId);
	}

	@Override
	public void onConfigurationReset() {
		HGeneralActions.onConfigurationReset(this);
	}

	@Override
	public void onPageChanged(String originalUrl, String newUrl) {
	}
}
