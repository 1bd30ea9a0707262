/*
 * Common base for the app's activities. It styles the window, status bar and navigation bar from
 * AppConfig, sets up Facebook login callbacks, and follows login changes by observing MLogin
 * between onStart and onStop. HLoginState decides whether a change needs handling, and
 * onLoginStateChanged then shows a loader that a delayed runnable hides. On resume it can listen
 * for a shake gesture that opens a dialog to load a demo configuration and restart from
 * LauncherActivity. It also builds the floating back button from the floatingBackButton config
 * section. Subclasses opt out of the modals or opt into the shake prompt through the supports
 * hooks.
 */
package com.landaria.ui.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.landaria.R;
import com.landaria.apprater.HAppRater;
import com.landaria.config.entities.AppConfig;
import com.landaria.config.managers.MConfigSingletonBase;
import com.landaria.configuration_selection_screen.HConfigurationSelectionScreen;
import com.landaria.configuration_selection_screen.IConfigurationSelectionScreen;
import com.landaria.loginregister.HLoginModal;
import com.landaria.loginregister.HLoginState;
import com.landaria.loginregister.HUser;
import com.landaria.loginregister.ILoginModal;
import com.landaria.loginregister.ILoginStateChanged;
import com.landaria.loginregister.MLogin;
import com.landaria.push.PushProvider;
import com.landaria.shake.ShakeDetector;
import com.landaria.shake.ShakerListener;
import com.landaria.ui.config.managers.MConfigSingleton;
import com.landaria.ui.customviews.SlidingMessageBanner;
import com.landaria.ui.fonts.Font;
import com.landaria.ui.fonts.HFonts;
import com.landaria.utils.UDebug;
import com.landaria.utils.UNetwork;
import com.landaria.utils.UScreen;
import com.landaria.utils.UString;
import com.landaria.utils.UViews;
import com.landaria.welcome_screen.HWelcomeScreen;
import com.landaria.welcome_screen.IWelcomeScreen;
import com.landaria.ws.utils.UPersistent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base activity for all our activities.
 */
public class BaseActivity extends AppCompatActivity implements Observer, ILoginStateChanged, ShakerListener {

    /**
     * Log tag used when a status bar color or window background cannot be applied.
     */
    private static final String TAG = UString.makeTag(BaseActivity.class);
    /**
     * Request code passed with the notification permission request; results for it reach
     * onRequestPermissionsResult and are forwarded to visible fragments.
     */
    private static final int RC_NOTIFICATION = 99;
    public static String CONFIG_URL = "";
    private static int defaultStatusBarColor;

    private HAppRater mAppRater;
    private SlidingMessageBanner sliding_msg_banner;
    private MaterialDialog mLoader;
    /**
     * Receives activity results through onActivityResult so the Facebook callback registered in
     * onCreate can run.
     */
    CallbackManager callbackManager;
    /**
     * Created in onCreate from the current HUser login flag and consulted on resume and on MLogin
     * updates to decide if a state change must be handled.
     */
    protected HLoginState loginStateHandler;
    /**
     * Delay after which the loader shown by onLoginStateChanged is hidden by
     * mLoaderTimeoutRunnable.
     */
    private final int LOADER_TIMEOUT_MS = 4000;
    /**
     * Fragments are held weakly so this list does not keep detached fragments alive; collected
     * entries are skipped in getActiveFragments.
     */
    private List<WeakReference<Fragment>> fragList = new ArrayList<>();
    /**
     * Stays null until setContentView(int) runs, and onLoginStateChanged dereferences it, so a
     * layout must be set before login changes are delivered.
     */
    protected ILoginModal loginModal;
    protected IWelcomeScreen welcomeScreenModal;
    protected IConfigurationSelectionScreen configurationSelectionScreenModal;
    /**
     * Null until the Facebook login callback reports success; read through getFacebookAccessToken.
     */
    private String facebookAccessToken = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UScreen.removeTitleBar(this);

        // When config caching is on and the network is reachable, a throwaway WebView clears the
        // app's WebView cache, including disk files, so web content is fetched fresh.
        if (AppConfig.instance().general.isCached && UNetwork.isNetworkAvailable(getApplicationContext())) {
            WebView webView = new WebView(this);
            webView.clearCache(true);
        }

        // App Rater - init
        mAppRater = new HAppRater(this);

        // LoginState
        loginStateHandler = new HLoginState(HUser.instance().isLoggedIn());

        // StatusBar
        if (this instanceof LauncherActivity) setStatusBarColor("#000000");

        // Paints the decor view with the configured background color; an empty value is ignored by
        // setWindowBackground.
        setWindowBackground(AppConfig.instance().styling.viewBackgroundColor);

        // Masks uiMode down to its night bits so the switch can pick the light or dark navigation
        // bar color; an undefined night mode falls to the light color.
        int currentNightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

        switch (currentNightMode) {
            case Configuration.UI_MODE_NIGHT_NO: {  // Night mode is not active, use day mode
                getWindow().setNavigationBarColor(Color.parseColor(AppConfig.instance().styling.navigationBarColorLightMode));
                break;
            }
            case Configuration.UI_MODE_NIGHT_YES: {
                getWindow().setNavigationBarColor(Color.parseColor(AppConfig.instance().styling.navigationBarColorDarkMode));
                break;
            }
            default: {
                getWindow().setNavigationBarColor(Color.parseColor(AppConfig.instance().styling.navigationBarColorLightMode));
                break;
            }
        }

        //fb login
        callbackManager = CallbackManager.Factory.create();
        // Registers once per activity instance; the callback fires only after onActivityResult
        // passes the login result to callbackManager.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // Stores the SDK's current token string rather than reading it from
                        // loginResult; cancel and error leave the stored value unchanged.
                        BaseActivity.this.facebookAccessToken = AccessToken.getCurrentAccessToken().getToken();
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException e) {
                    }
                });
    }


    @Override
    public void onAttachFragment(Fragment fragment) {
        // weak list to avoid memory leaks
        fragList.add(new WeakReference<Fragment>(fragment));
    }

    /**
     * Lets the superclass handle the result first, then forwards it to each attached fragment that
     * is still alive and visible.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Pass down to active fragments
        for (Fragment fragment : getActiveFragments()) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Only asks when the push provider matches the one checked here and the device is at API level
     * TIRAMISU or later, where posting notifications needs a runtime grant.
     */
    public void promptPushNotifications() {
        if (PushProvider.getPushProvider() == PushProvider.Klaviyo && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, RC_NOTIFICATION);
        }
    }

    public String getUrlFromDeepLinking() {
        MConfigSingleton.removeCachedFile(this);
        String deepLinkUrl = getIntent().getData().toString();
        if (deepLinkUrl.contains("&")) {
            //the & and following parameters should be ignored
            deepLinkUrl = deepLinkUrl.substring(0, deepLinkUrl.indexOf("&"));
        } else if (getIntent().getData().getQuery() == null) {
            //there is no query, but some part of the URL (such as token) may be hidden in the "Path" part the Data
            deepLinkUrl = getIntent().getData().getScheme() + "://" + getIntent().getData().getAuthority() + getIntent().getData().getPath();
        }
        return deepLinkUrl;
    }

    /**
     * Creates the three modal helpers each time a layout resource is set, passing whether the
     * subclass opts in through its supports hook.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        loginModal = HLoginModal.initialize(this, supportsLoginModal());
        welcomeScreenModal = HWelcomeScreen.initialize(this, supportsWelcomeScreenModal());
        configurationSelectionScreenModal = HConfigurationSelectionScreen.initialize(this, supportsConfigurationSelectionScreenModal());
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reapplies black for the launcher on every start, since onCreate only runs once per
        // instance.
        if (this instanceof LauncherActivity) setStatusBarColor("#000000");

        // Paired with the deleteObserver call in onStop so this activity gets MLogin updates only
        // while started.
        if (MLogin.instance().isConnectEnabled()) {
            MLogin.instance().addObserver(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // App Rater
        if (mAppRater != null) mAppRater.onResume();

        // Handle login changes
        if (loginStateHandler != null)
            loginStateHandler.handleStateChangeWithHUserIfNecessary(this, this);

        // Detect shake gesture for demo only config prompt
        boolean isLaunchedWithDemoMode = UPersistent.getBoolean(this, ShakeDetector.IS_LAUNCHED_WITH_DEMO_MODE, false);
        // Listening starts when the flag is set, or when the subclass supports the shaker and
        // config asks for the prompt. The first time, the dialog opens at once without a shake,
        // and the flag is saved so later resumes only listen.
        if (isLaunchedWithDemoMode || (supportsDemoShaker() && AppConfig.instance().general.isDemoPromptShown)) {
            ShakeDetector.INSTANCE.addCallbackAndStartListening(this);
            if (!isLaunchedWithDemoMode) { // prompt for the first time
                onShakeDetected();
                UPersistent.setBoolean(this, true, ShakeDetector.IS_LAUNCHED_WITH_DEMO_MODE);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // App Rater
        if (mAppRater != null) mAppRater.onPause();

        // remove listener
        boolean isLaunchedWithDemoMode = UPersistent.getBoolean(this, ShakeDetector.IS_LAUNCHED_WITH_DEMO_MODE, false);
        if (isLaunchedWithDemoMode ||
                (supportsDemoShaker() && AppConfig.instance().general.isDemoPromptShown)) {
            // Detect shake gesture for demo only config prompt
            ShakeDetector.INSTANCE.removeCallbackAndStopListening(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (MLogin.instance().isConnectEnabled()) {
            MLogin.instance().deleteObserver(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // App Rater
        if (mAppRater != null) mAppRater.onDestroy();
    }

    /**
     * When config disables back-button exit, the press is consumed and the activity stays open.
     */
    public void onBackPressed() {
        if (AppConfig.instance().navigation.exitAppWithBackButton) {
            super.onBackPressed();
        }
    }

    /**
     * Guards against stacking dialogs from repeated shakes; each error or cancel path resets it,
     * while success finishes the activity instead.
     */
    private boolean isShakeDialogShown = false;

    @Override
    public void onShakeDetected() {
        if (isShakeDialogShown) return;
        isShakeDialogShown = true;
        // Open dialog
        View dialogContent = getLayoutInflater().inflate(R.layout.demo_config_input, null);
        EditText input_field = dialogContent.findViewById(R.id.demo_config_input_edittext);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder
                .setTitle(R.string.demo_popup_title)
                .setMessage(R.string.demo_popup_message)
                .setCancelable(false)
                .setView(dialogContent)
                .setPositiveButton(R.string.demo_popup_ok_button, (dialog, id) -> {
                    // An empty entry shows a toast and lets the user shake again.
                    String configId = input_field.getText().toString();
                    if (configId.isEmpty()) {
                        Toast.makeText(this, R.string.demo_popup_error_config_empty, Toast.LENGTH_SHORT).show();
                        isShakeDialogShown = false;
                        return;
                    }

                    // Accepts a bare six-character alphanumeric id or a full config URL, with
                    // optional scheme, path prefix and key. Because find is used, any
                    // six-character alphanumeric run in the text matches; "abc123xyz" yields
                    // "abc123".
                    Pattern pattern = Pattern.compile("(?:https://|http://)?(?:config\\.appmaker\\.example/api/config/)?([a-zA-Z0-9]{6})(?:\\?key=[a-z0-9]+)?");
                    Matcher matcher = pattern.matcher(configId);

                    if (!matcher.find()) {
                        Toast.makeText(this, R.string.demo_popup_error_config_invalid, Toast.LENGTH_SHORT).show();
                        isShakeDialogShown = false;
                        return;
                    }

                    // Group 1 is the six-character id, which is all that is kept from the input.
                    configId = matcher.group(1);

                    if (configId == null || configId.isEmpty()) {
                        Toast.makeText(this, R.string.demo_popup_error_config_invalid, Toast.LENGTH_SHORT).show();
                        isShakeDialogShown = false;
                        return;
                    }

                    // The rebuilt URL always carries the fixed key, whatever key the user typed. The
                    // launcher's Remote_Configuration_URL override, when given, names the host too.
                    String configUrl = LauncherActivity.getConfigHost("https://config.appmaker.example") + "/api/config/" + configId + "?key=YOUR_CONFIG_KEY";

                    // Downloads the config at the rebuilt URL; the listener runs when the download
                    // and setup finish or fail.
                    MConfigSingleton.downloadConfigFile(this, configUrl, true, new MConfigSingletonBase.IConfigSingletonSetupListener() {
                        @Override
                        public void onConfigSingletonSetupSuccess() {
                            Toast.makeText(BaseActivity.this, R.string.demo_popup_successfully_applied_new_config, Toast.LENGTH_SHORT).show();
                            // Saves the URL as the remote override so the next launch loads this
                            // config instead of the bundled one.
                            UPersistent.setString(BaseActivity.this, configUrl, MConfigSingletonBase.SHARED_PREF_REMOTE_OVERRIDDEN_URL_STRING);
                            Intent intent = new Intent(BaseActivity.this, LauncherActivity.class);
                            // NEW_TASK with CLEAR_TASK drops every activity in the task so the app
                            // restarts from LauncherActivity under the new config.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                            // Stops shake listening for this finishing activity, since the restart
                            // replaces it.
                            ShakeDetector.INSTANCE.removeCallbackAndStopListening(BaseActivity.this);
                        }

                        @Override
                        public void onConfigSingletonSetupFailed(MConfigSingletonBase.ConfigErrorType errorType) {
                            // On failure the dialog is already closed, so resetting the flag lets
                            // another shake reopen it.
                            Toast.makeText(BaseActivity.this, R.string.demo_popup_error_downloading_config, Toast.LENGTH_SHORT).show();
                            isShakeDialogShown = false;
                        }

                        @Override
                        public void onMultiConfiguration(String configurationSelectionUrl) {

                        }
                    });

                })
                .setNegativeButton(R.string.cancel,
                        (dialog, id) -> {
                            // Cancel closes the dialog and allows the next shake to open a new
                            // one.
                            dialog.cancel();
                            isShakeDialogShown = false;
                        })
                .show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Puts a fixed entry into the bundle before the superclass saves its state, so the saved
        // bundle is never empty.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes the result to the Facebook callback manager before the superclass, so a Facebook
        // login result reaches the callback registered in onCreate.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Any restore of saved state restarts the app from LauncherActivity in a cleared task and
     * finishes this activity, so it does not continue from its restored state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        UDebug.isDebuggable();

        //Relaunch main activity
        Intent intent = new Intent(this, LauncherActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * For reacting to change of login state.
     *
     * @param o   The login object.
     * @param arg Either true or false, representing the current login state.
     */
    @Override
    public void update(Observable o, Object arg) {
        // Ignores notifications from other observables or without a Boolean argument; the Boolean
        // is the new logged-in state.
        if (o instanceof MLogin && arg instanceof Boolean) {
            if (loginStateHandler != null) {
                loginStateHandler.handleStateChangeIfNecessary(this, (Boolean) arg, this);
            }
        }
    }

    /**
     * Informs the login modal and MLogin, then shows the loader and schedules its hiding after
     * LOADER_TIMEOUT_MS. A failure while showing the loader is caught so the state change is still
     * logged.
     */
    @Override
    public void onLoginStateChanged(boolean isLoggedIn) {
        loginModal.onLoginStateChanged(isLoggedIn);
        MLogin.instance().onLoginStateChanged(this, isLoggedIn);

        try {
            showLoader();

            if (mLoaderTimeoutHandler != null)
                mLoaderTimeoutHandler.postDelayed(mLoaderTimeoutRunnable, LOADER_TIMEOUT_MS); //safety  fix to hide loader
        } catch (Exception e) {
            e.printStackTrace();
        }

        UDebug.log("Login state changed to [" + isLoggedIn + "]");
    }

    /**
     * Reuses the current dialog unless none exists or it was cancelled, so repeated calls do not
     * stack loaders. It is not cancelable by the user, so hideLoader or the timeout must dismiss
     * it.
     */
    protected void showLoader() {
        if (mLoader == null || mLoader.isCancelled()) {
            mLoader = new MaterialDialog.Builder(this)
                    .progress(true, 0)
                    .content(getString(R.string.dialog_loading))
                    .cancelable(false)
                    .show();
        }
    }

    /**
     * Cancelling marks the dialog cancelled, which lets the next showLoader build a fresh one.
     */
    protected void hideLoader() {
        if (mLoader != null && !mLoader.isCancelled()) {
            mLoader.cancel();
        }
    }

    /**
     * The flag lets the window draw the system bar background, which setStatusBarColor needs in
     * order to take effect. Light colors get dark status bar icons through
     * SYSTEM_UI_FLAG_LIGHT_STATUS_BAR. Dark colors reset all system UI flags to zero.
     */
    protected void setStatusBarColor(int androidColor) {
        Window window = this.getWindow();

        // add flag to re-draw every pixel
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        window.setStatusBarColor(androidColor);

        // Check if theme is light/dark
        boolean isLightColor = isColorLight(androidColor);

        if (isLightColor) {
            setTheme(R.style.StatusBarTextDark);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            setTheme(R.style.StatusBarTextLight);
            window.getDecorView().setSystemUiVisibility(0);
        }
    }

    /**
     * Empty or missing strings are skipped; parse failures are logged and leave the status bar as
     * it was.
     */
    protected void setStatusBarColor(String hexColor) {
        if (UString.stringExists(hexColor)) {
            try {
                int androidColor = Color.parseColor(hexColor);
                setStatusBarColor(androidColor);
            } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
                Log.e(TAG, "Could not parse status bar hex color: " + hexColor
                        + "  " + e.getMessage());
                UDebug.printExceptionStackTrace(e);
            }
        }
    }

    /**
     * Sets the color on the decor view, behind every layout, and only logs when the string cannot
     * be applied.
     */
    protected void setWindowBackground(String hexColor) {
        if (UString.stringExists(hexColor)) {
            View bgHolder = getWindow().getDecorView();
            boolean success = UViews.parseAndSetBackgroundColor(bgHolder, hexColor);
            if (!success) {
                Log.e(TAG, "Unable to set the window background :: ");
            }
        }
    }

    /**
     * Returns false when the rater was not created; otherwise the rater decides and reports
     * whether its dialog was shown.
     */
    protected boolean showRaterDialogIfPossible() {
        if (mAppRater != null) {
            return mAppRater.showDialogIfPossible();
        } else {
            return false;
        }
    }

    protected void setStatusBarVisibility(boolean visible) {
        if (!visible) {
            UScreen.removeNotificationBar(this);
        } else {
            UScreen.reEnableNotificationBar(this);
        }
    }

    /**
     * Login checks apply only when the ML plugin is not available in config.
     */
    protected boolean shouldCheckLogin() {
        return !AppConfig.instance().general.isMlPluginAvailable;
    }

    /**
     * Created with the activity, so the delayed hide runs on the thread that built this activity.
     */
    private Handler mLoaderTimeoutHandler = new Handler();
    private Runnable mLoaderTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                hideLoader();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Layouts without a message_banner view are left untouched; otherwise the banner shows the
     * no-network message or hides.
     */
    public void checkNetworkConnectivity() {
        sliding_msg_banner = findViewById(R.id.message_banner);
        if (sliding_msg_banner != null) {
            if (!UNetwork.isNetworkAvailable(this)) {
                sliding_msg_banner.showNoNetworkMessage();
            } else {
                sliding_msg_banner.hide();
            }
        }
    }

    /**
     * Returns null until a Facebook login in this activity has succeeded.
     */
    public String getFacebookAccessToken() {
        return facebookAccessToken;
    }

    /**
     * Determine if the color is "light" or "dark"
     *
     * @param color     Color to check brightness
     * @return boolean  If color provided is "light"
     */
    private boolean isColorLight(int color) {
        // Weights red, green and blue by perceived brightness; the weights add up to 1. For
        // example, #808080 gives 1 - 128/255 = 0.498, below 0.5, so it counts as light. Black
        // gives 1.0 and counts as dark.
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return !(darkness >= 0.5);
    }

    /**
     * The layout must contain a backButton view. The button is styled, sized and positioned, then
     * left invisible but still laid out, so callers must make it visible themselves.
     */
    void setUpBackButton() {
        Button floatingBackButton = findViewById(R.id.backButton);
        setUpBackgroundForBackButton(floatingBackButton);
        setUpIconForBackButton(floatingBackButton);
        setUpMarginAndAlignForBackButton(floatingBackButton);
        floatingBackButton.setVisibility(View.INVISIBLE);
        setUpShadowForBackButton(floatingBackButton);
    }

    /**
     * Normalizes the icon name, then looks for a string resource with that exact name. A found id
     * sets the resource text, the glyph, on the view. An id of 0 means no such resource, so false
     * is returned and the text is left unchanged.
     */
    private boolean setIconFontToTV(TextView textView, String iconName) {
        // Trying to normalize icon names...
        String normIconName = Font.Companion.normalizePrefix(iconName);
        // Retrieving the Unicode by icon name from the string resources
        int resId = getApplicationContext().getResources().getIdentifier(normIconName, "string", getApplicationContext().getPackageName());
        if (resId != 0) {
            // If resolved successfully...
            textView.setText(resId);
            return true;
        }
        return false;
    }

    private void setUpBackgroundForBackButton(Button floatingBackButton) {
        String buttonBackgroundColor = AppConfig.instance().floatingBackButton.buttonBackgroundColor;
        String clickEffectColor = AppConfig.instance().floatingBackButton.clickEffectColor;
        // Starts from the light-mode colors so an undefined night mode keeps them; only explicit
        // night mode switches to the dark-mode pair.
        switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_NO:
                buttonBackgroundColor = AppConfig.instance().floatingBackButton.buttonBackgroundColor;
                clickEffectColor = AppConfig.instance().floatingBackButton.clickEffectColor;
                break;
            case Configuration.UI_MODE_NIGHT_YES:
                buttonBackgroundColor = AppConfig.instance().floatingBackButton.darkModeButtonBackgroundColor;
                clickEffectColor = AppConfig.instance().floatingBackButton.darkModeClickEffectColor;
                break;
        }
        GradientDrawable baseShape = new GradientDrawable();
        baseShape.setShape(GradientDrawable.RECTANGLE);
        baseShape.setColor(Color.parseColor(buttonBackgroundColor));
        // The configured radius is in dp and is scaled by screen density; 8 at density 2.0 gives
        // 16 px.
        float borderRadius = AppConfig.instance().floatingBackButton.borderRadius * getResources().getDisplayMetrics().density;
        baseShape.setCornerRadius(borderRadius);
        if (AppConfig.instance().floatingBackButton.hasClickEffect) {

            RippleDrawable rippleDrawable = (RippleDrawable) getResources().getDrawable(R.drawable.ripple_effect, null);
            if (rippleDrawable != null) {
                // Layer 0 of the ripple resource is cast to a GradientDrawable and given the same
                // radius and fill, so the ripple's shape matches the base shape.
                GradientDrawable baseShapeRipple = (GradientDrawable) rippleDrawable.getDrawable(0);
                baseShapeRipple.setCornerRadius(borderRadius);
                baseShapeRipple.setColor(Color.parseColor(buttonBackgroundColor));
                ColorStateList colorStateList = ColorStateList.valueOf(Color.parseColor(clickEffectColor));
                rippleDrawable.setColor(colorStateList);
            }

            Drawable[] layers = new Drawable[2];
            layers[0] = baseShape;
            layers[1] = rippleDrawable;
            // Stacks the ripple above the plain rounded shape so the click effect draws over the
            // background color.
            LayerDrawable layerDrawable = new LayerDrawable(layers);
            floatingBackButton.setBackground(layerDrawable);
        } else {
            floatingBackButton.setBackground(baseShape);
        }
    }

    private void setUpIconForBackButton(Button floatingBackButton) {
        String icon = AppConfig.instance().floatingBackButton.icon;
        // Applies the icon font first so the glyph text set next renders as an icon.
        HFonts.setFont(floatingBackButton, icon);
        setIconFontToTV(floatingBackButton, icon);
        String iconColor = AppConfig.instance().floatingBackButton.iconColor;
        // Same night-mode rule as the background: light color by default, dark color only in
        // explicit night mode.
        switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_NO:
                iconColor = AppConfig.instance().floatingBackButton.iconColor;
                break;
            case Configuration.UI_MODE_NIGHT_YES:
                iconColor = AppConfig.instance().floatingBackButton.darkModeIconColor;
                break;
        }
        floatingBackButton.setTextColor(Color.parseColor(iconColor));
        Integer paddingLeft = AppConfig.instance().floatingBackButton.leftPadding;
        Integer paddingRight = AppConfig.instance().floatingBackButton.rightPadding;
        Integer paddingTop = AppConfig.instance().floatingBackButton.topPadding;
        Integer paddingBottom = AppConfig.instance().floatingBackButton.bottomPadding;
        // setPadding takes pixels, so these config values are applied unscaled, unlike the
        // margins, which go through dpToPx.
        floatingBackButton.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    private void setUpMarginAndAlignForBackButton(Button floatingBackButton) {
        // A fixed 50 dp square; at density 3.0 that is 150 px on each side.
        Integer buttonDimensions = (int) (getResources().getDisplayMetrics().density * 50); // hardcoded 50 dp
        RelativeLayout.LayoutParams backButtonLayoutParams = new RelativeLayout.LayoutParams(buttonDimensions, buttonDimensions);
        Integer marginHorizontal = dpToPx(AppConfig.instance().floatingBackButton.spacingHorizontal);
        Integer marginVertical = dpToPx(AppConfig.instance().floatingBackButton.spacingVertical);
        // The same margin is used on both horizontal sides and both vertical sides, so only the
        // aligned edges matter in practice.
        backButtonLayoutParams.setMargins(marginHorizontal, marginVertical, marginHorizontal, marginVertical);

        // Case-sensitive checks: anything other than "bottom" aligns to the top, and anything
        // other than "right" aligns to the left.
        if (AppConfig.instance().floatingBackButton.positionVertical.equals("bottom")) {
            backButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        } else {
            backButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        }

        if (AppConfig.instance().floatingBackButton.positionHorizontal.equals("right")) {
            backButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
            backButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }
        floatingBackButton.setLayoutParams(backButtonLayoutParams);
    }

    /**
     * Truncates toward zero, so 5 dp at density 1.5 gives 7 px.
     */
    private int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

   private void setUpShadowForBackButton(Button floatingBackButton) {
        boolean hasDropShadow = AppConfig.instance().floatingBackButton.hasDropShadow;
        if (hasDropShadow) {
            // Removing the state list animator stops the button's press animation from overriding
            // the fixed elevation set next.
            floatingBackButton.setStateListAnimator(null);
            float elevation = 15.0f;
            // setElevation takes pixels, so this shadow depth does not scale with screen density.
            floatingBackButton.setElevation(elevation);
        }
    }

    /**
     * Opens the Facebook login flow; its result comes back through onActivityResult to the
     * callback, which stores the token.
     */
    public void implementFacebookSocialLogin() {
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
    }

    /**
     * Returns only fragments that are still referenced and visible, in attachment order.
     */
    private List<Fragment> getActiveFragments() {
        ArrayList<Fragment> ret = new ArrayList<Fragment>();
        for (WeakReference<Fragment> ref : fragList) {
            Fragment f = ref.get();
            if (f != null) {
                if (f.isVisible()) {
                    ret.add(f);
                }
            }
        }
        return ret;
    }

    /**
     * Subclasses override these hooks to opt out of a modal; setContentView passes each answer to
     * the matching helper.
     */
    protected boolean supportsLoginModal() {
        return true;
    }

    protected boolean supportsWelcomeScreenModal() {
        return true;
    }

    protected boolean supportsConfigurationSelectionScreenModal() {
        return true;
    }

    /**
     * Off by default; a subclass returns true so that onResume can start shake listening when
     * config enables the demo prompt.
     */
    protected boolean supportsDemoShaker() {
        return false;
    }

}
