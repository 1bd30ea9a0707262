package com.landaria.loginregister;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.landaria.R;
import com.landaria.config.entities.AppConfig;
import com.landaria.config.entities.ConfLogin;
import com.landaria.injecting.HCodeInjecting;
import com.landaria.ui.activities.BaseActivity;
import com.landaria.ui.activities.LinkActivity;
import com.landaria.ui.activities.MainActivity;
import com.landaria.ui.fragments.FLogin;
import com.landaria.utils.UDebug;
import com.landaria.utils.UString;
import com.landaria.webview.TUrlNavigation;
import com.landaria.webview.UrlNavigation;
import com.landaria.webview.bridges.NativeFunctionsJsBridge;
import com.landaria.webview.cookies.HCookies;
import com.landaria.webview.interfaces.ISlideWebView;
import com.landaria.ws.utils.UPersistent;

import java.util.ArrayList;

/**
 * Controls the login and register modal: a FLogin fragment inside R.id.f_login_container that
 * watches URLs and HTML to detect login, signup and logout.
 */
public class HLoginModal implements ILoginModal {
    /**** The tag is needed for our logger to work *****/
    private static final String TAG = UString.makeTag(HLoginModal.class);
    /**** The modal is used to display the "login" forum ****/
    public static final int MODAL_TYPE_LOGIN = 0;
    /**** The modal is used to display the "register" forum ****/
    public static final int MODAL_TYPE_REGISTER = 1;
    /**
     * The type of the URL last loaded is tracked so that showing the same type again does not
     * reload it; MODAL_TYPE_LOGIN_URL never triggers a load.
     */
    public static final int MODAL_TYPE_LOGOUT = 2;
    public static final int MODAL_TYPE_LOGIN_URL = 3;

    private Context mCtx = null;
    /**
     * -1 means nothing has been loaded yet, and it matches the "no navigation" type that
     * showModal() passes.
     */
    private int mCurUrlTypeLoaded = -1;
    private boolean isLoginModalReady = false;


    private FrameLayout frag_container;
    private FLogin mFrag = null;
    public static final String KEY_IS_LOGIN = "isLogin";

    private static ILoginModal mDummyCallback = new ILoginModal() {
        @Override
        public boolean onBackPress() { return (false);}
        @Override
        public void showModal() {}
        @Override
        public void showModal(int modalType, String url) {}
        @Override
        public void hideModal() {}
        @Override
        public boolean isShowing() { return (false); }
        @Override
        public void onLoginStateChanged(boolean isNowLoggedIn) {}
        @Override
        public boolean handleCanLoadUrl(String url, TUrlNavigation urlType, Fragment mWebFrag) {return (false);}
        @Override
        public void loadingUrl(String url, TUrlNavigation urlType, Fragment mWebFrag) {}
        @Override
        public boolean onLoadUrlInNewFrag(String url, TUrlNavigation urlType, Bundle extras, Fragment frag) {return (false);}
        @Override
        public void onPageStartedLoading(ISlideWebView webView, String url, UrlNavigation urlType, Fragment mWebFrag) {}
        @Override
        public void onPageFinishedLoading(ISlideWebView webView, String url, UrlNavigation urlType, Fragment mWebFrag) {}
        @Override
        public void onHTMLObtained(ISlideWebView webView, String html, Fragment mWebFrag) {}

        @Override
        public boolean isLoginModalReady() {
            return false;
        }
    };

    /**********************************************************************************************
    *
    * Class initialization
    *
    **********************************************************************************************/
    private HLoginModal() {
        // Unused
    }
    /**
     * The context must be an AppCompatActivity because initFragment casts it right away.
     */
    private HLoginModal(Context ctx) {
        mCtx = ctx;
        initFragment();
    }

    /**** Initializes our login modal controller to the mainactivity ****/
    public static ILoginModal initialize(Context ctx, boolean connectBtnAvail) {
        MLogin login = MLogin.instance();

        if (!login.isConnectEnabled() || ctx == null || !connectBtnAvail){
            UDebug.log("Modal :: not supported");
            return (mDummyCallback);
        } else {
            UDebug.log("Modal :: returned real object");
            return (new HLoginModal(ctx));
        }
    }

    /**
     * False for empty HTML or an empty list; null entries are skipped and the first match ends the
     * search.
     */
    public static boolean htmlContainsAtLeastOneString(String html, ArrayList<String> strings) {
        if (!UString.stringExists(html) ||
                strings == null || strings.size() == 0) {
            return (false);
        }

        for (String s : strings) {
            if (s == null) {
                continue;
            }

            UDebug.log("HTML :: Looking for string::" + s + "::");

            if (html.contains(s)) {
                UDebug.log("HTML :: FOUND string::" + s + "::");
                return (true);
            }
        }

        return (false);
    }

    /**********************************************************************************************
    *
    * ILoginModal Interface
    *
    **********************************************************************************************/
    /**** Determines when the "back" button from the OS is pressed on the login modal ****/
    @Override
    public boolean onBackPress() {
        if (!isShowing()) {
            return (false);
        }

        boolean didAction = false;
        // isShowing() being true means frag_container exists, yet mFrag may be null after
        // hideModal, and that would throw here.
        if (mFrag.canGoBack()) {
            mFrag.goBack();
            didAction = true;
        }

        return (didAction);
    }

    /**** Displays the Modal....if needed with a URL ******/
    @Override
    public void showModal(int modalType, String url) {
        UDebug.log("SHOWING MODAL :: " + modalType + " :: " + url);

        // Make sure the fragment is created
        if (mFrag == null) {
            initFragment();
        }

        // Performng page navigation if
        if (modalType != -1 && modalType != MODAL_TYPE_LOGIN_URL &&
                UString.stringExists(url) && mCurUrlTypeLoaded != modalType) {

            mCurUrlTypeLoaded = modalType;
            mFrag.loadUrlInThisModal(url);
        }

        // Displaying
        if (frag_container != null) {
            UDebug.log("Modal :: showing modal - intent");
            frag_container.setVisibility(View.VISIBLE);
            frag_container.bringToFront();
        } else {
            UDebug.log("Modal :: showing modal - intent - failed becasue container was null");
        }
    }
    @Override
    public void showModal() {
        // This is to check on first start
        showModal(-1, "");
    }
    @Override
    public void hideModal() {
        // The fragment is removed, so the next showModal builds a new one through initFragment.
        destroyFragment();
        frag_container.setVisibility(View.GONE);
    }
    @Override
    public boolean isShowing() {
        return frag_container != null && frag_container.getVisibility() == View.VISIBLE;
    }
    @Override
    public void onLoginStateChanged(boolean isNowLoggedIn) {
        // Perform showing of the login view
        if (!AppConfig.instance().login.showLoginOnStart) {
            hideModal();
            return;
        }
    }
    @Override
    public boolean isLoginModalReady(){
        return (isLoginModalReady);
    }

    @Override
    public boolean handleCanLoadUrl(String url, TUrlNavigation urlType, Fragment frag) {
        // Handle login urls
        if (MLogin.instance().isLoginUrl(url) && frag.getActivity() instanceof MainActivity) {
            showModal(MODAL_TYPE_LOGIN_URL, url);
            return (false);
        }

        // Logout url (forced)
        else if (MLogin.instance().isLogoutCompleteUrl(url)) {

            // Clear all cookies and fire out the onLoginStateChanged(false);
            // if true, the logout is natiev already
            if (!AppConfig.instance().general.isMlPluginAvailable) {
                UPersistent.setBoolean(mCtx.getApplicationContext(), false, HLoginModal.KEY_IS_LOGIN);
                HCookies.clearAll();
                HUser.instance().setMlPluginIdentifier(mCtx.getApplicationContext(), null);
                // The activity test is on frag, yet the cast is on mCtx; it relies on both being
                // the same LinkActivity.
                if (frag.getActivity() instanceof LinkActivity) {
                    ((LinkActivity)mCtx).onLoginStateChanged(false);
                }
            }

            // Show a logout screen/loading
            showModal(MODAL_TYPE_LOGOUT, url);

            return (true);
        }

        // Treat a fragment
        else if (frag != null && frag instanceof FLogin) {

            // Connect (successful when login or signup)
            if (isSuccessfulConnect(url) && !AppConfig.instance().general.isMlPluginAvailable &&
                    !UPersistent.getBoolean(mCtx.getApplicationContext(), KEY_IS_LOGIN, false)) {

                // Set the persistent flag that we've succefully logged in
                UPersistent.setBoolean(mCtx.getApplicationContext(), true, KEY_IS_LOGIN);

                // If this is true, we are succefully being logged in
                // Hide whatever we show so far first
                onSuccessfulConnect();

                // And stop the loading of html here
                return (true);
            }

            // Don't allow to go pass the login page
            else if (UPersistent.getBoolean(mCtx.getApplicationContext(), KEY_IS_LOGIN, false) &&
                    !AppConfig.instance().general.isMlPluginAvailable) {
                // Dismiss the login modal
                hideModal();
                return (true);
            }

            // Login situation
            else if (MLogin.instance().isLoginUrl(url)) {
                showModal(MODAL_TYPE_LOGIN, url);
                return (true);
            }

            // Register
            else if (MLogin.instance().isRegisterUrl(url)) {
                showModal(MODAL_TYPE_REGISTER, url);
                if (mFrag != null) {
                    mFrag.loadRegisterUrl(url);
                }

                return (true);
            }

            // In this scenerio we load this url within our webview
            else {
                // Load this url inside this modal, unless it was hidden and its fragment removed
                if (mFrag != null) {
                    mFrag.loadUrlInThisModal(url);
                }
                return (true);
            }
        }

        return (false);
    }

    @Override
    public void loadingUrl(String url, TUrlNavigation urlType, Fragment mWebFrag) {
        if (mWebFrag != null) {
            // It's a fragment of the login modal
            if (mWebFrag instanceof FLogin) {

            }
        }
    }

    @Override
    public boolean onLoadUrlInNewFrag(String url, TUrlNavigation urlType, Bundle extras, Fragment frag) {
        if (frag != null && frag instanceof FLogin) {
            if (isSuccessfulConnect(url) && !AppConfig.instance().general.isMlPluginAvailable) {
                onSuccessfulConnect();
                return (true);
            }

            if (extras == null) {
                extras = new Bundle();
            }

            // Inhibit the share Icon
            extras.putBoolean("inhibit_share_icon", true);

            // Add our "should show backbtn
            if (!AppConfig.instance().login.showConnectScreenBackBtn) {
                extras.putBoolean("inhibit_back_btn", true);
            }
        }

        return (false);
    }

    @Override
    public void onPageStartedLoading(ISlideWebView webView, String url, UrlNavigation urlType, Fragment mWebFrag) {
        if (mWebFrag != null) {
            // It's a fragment of the login modal
            if (mWebFrag instanceof FLogin) {
                // Inject bridges
                if (urlType.canInjectCodeOnPageStart()) {
                    injectBridgesIfNeeded(webView, url);
                }

                // See if we logged out by the URL
                if (isSuccessfulLogout(url)) {
                    onSuccessfulLogout(mWebFrag.getActivity());
                }

                // Sync our java cookie manager
                HCookies.sync();
            }
        }
    }


    /**
     * Cookie-count login applies only when the config asks for it and the user has not been logged
     * in by an external method.
     */
    private boolean shouldCheckCookieCount(final Context ctx) {
        boolean isCookieCountLogin = AppConfig.instance().login.getLoginMethod() == ConfLogin.LoginMethod.COOKIE_COUNT;
        boolean hasBeenLoggedInExternally = UPersistent.getBoolean(ctx, HUser.SHARED_PREF_IS_LOGGED_IN_VIA_EXTERNAL_METHOD, false);
        return isCookieCountLogin && !hasBeenLoggedInExternally;
    }

    private void handleCookieCountLogin(Context context) {
        if(!shouldCheckCookieCount(context)) return;

        if(HCookies.hasCookieNumberIncreasedForUrl(context, AppConfig.instance().login.loginUrl)) {
            MLogin.performOverrideLogin(context, (ILoginStateChanged) mCtx);
        }
    }

    @Override
    public void onPageFinishedLoading(ISlideWebView webView, String url, UrlNavigation urlType, Fragment mWebFrag) {
        // Loading complete. This is used so calling classes can figure out whether
        // successfulLogin is triggered, even if the modal is not showing.
        isLoginModalReady = true;

        if (mWebFrag != null) {
            // It's a fragment of the login modal
            if (mWebFrag instanceof FLogin) {

                // Inject the SlideBridgeListener
                if (urlType.canInjectCodeOnPageFinished() && url != null && !url.isEmpty()) {
                    injectBridgesIfNeeded(webView, url);
                }

                // If we have any check string lets clear the cache
                ConfLogin loginConf = AppConfig.instance().login;
                // When completion strings are configured, success is found by parsing HTML, so the
                // cache is cleared to keep stale pages from giving a false match.
                if ((loginConf.loginCompleteStringMessages != null && loginConf.loginCompleteStringMessages.size() > 0) ||
                        (loginConf.signUpCompleteStringMessages != null && loginConf.signUpCompleteStringMessages.size() > 0)) {
                    mFrag.clearCache(true);
                }

                // Sync the java cookie stores & check for success logins (just in case)
                HCookies.sync();

                // Finally, login if we can
                if (webView.getProgress() == 100) {
                    handleCookieCountLogin(mCtx);
                }
            }
        }
    }

    @Override
    public void onHTMLObtained(ISlideWebView webView, String html, Fragment mWebFrag) {
        if (mWebFrag != null) {
            // It's a fragment of the login modal
            if (mWebFrag instanceof FLogin) {
                // Get an instance of our config
                final ConfLogin loginConf = AppConfig.instance().login;

                // Check for login
                if (!HUser.instance().isLoggedIn() && loginConf.loginCompleteStringMessages != null &&
                        loginConf.loginCompleteStringMessages.size() > 0) {

                    UDebug.log("HTML :: PARSING LOGIN :: checking login");

                    // Proceed
                    if (htmlContainsAtLeastOneString(html, loginConf.loginCompleteStringMessages)) {
                        if (UDebug.isDebuggable()) UDebug.log("HTML :: PARSING LOGIN :: login success");
                        onSuccessfulConnect();
                    }
                }

                // Check for signup
                if (!HUser.instance().isLoggedIn() && loginConf.signUpCompleteStringMessages != null &&
                        loginConf.signUpCompleteStringMessages.size() > 0) {

                    UDebug.log("HTML :: PARSING LOGIN :: checking signup");

                    // Proceed
                    if (htmlContainsAtLeastOneString(html, loginConf.signUpCompleteStringMessages)) {
                        if (UDebug.isDebuggable()) UDebug.log("HTML :: PARSING LOGIN :: signup success");
                        onSuccessfulConnect();
                    }
                }

                // Check for logout
                if (HUser.instance().isLoggedIn() && loginConf.logoutCompleteStringMessages != null
                        && loginConf.logoutCompleteStringMessages.size() > 0) {

                    UDebug.log("HTML :: PARSING LOGIN :: checking logout");

                    // Proceed
                    if (htmlContainsAtLeastOneString(html, loginConf.logoutCompleteStringMessages)) {
                        if (UDebug.isDebuggable()) UDebug.log("HTML :: PARSING LOGIN :: logout success");
                        onSuccessfulLogout(mWebFrag.getActivity());
                    }
                }
            }
        }
    }

    /**********************************************************************************************
    *
    * Fragment functions
    *
    **********************************************************************************************/
    /**** Initializes the login modal...passing the URL if needed ****/
    private void initFragment() {
        // Find the modal container
        frag_container = ((AppCompatActivity)mCtx).findViewById(R.id.f_login_container);

        System.out.println("Modal :: container immediately after findViewByID :: " + frag_container);

        // Our modal fragment and extras
        Bundle extras = new Bundle();

        // Add url for easy access
        ConfLogin loginConf = AppConfig.instance().login;
        extras.putString("url", loginConf.loginUrl);
        extras.putSerializable("url_type", TUrlNavigation.INTERNAL);

        // Inhibit the share Icon
        extras.putBoolean("inhibit_share_icon", true);

        // Add our "should show backbtn
        if (!AppConfig.instance().login.showConnectScreenBackBtn) {
            extras.putBoolean("inhibit_back_btn", true);
        }

        // Inhibit the share Icon
        extras.putBoolean("inhibit_share_icon", true);

        // Creating callback to the fragment so that we may hide the modal
        NativeFunctionsJsBridge.NativeFunctionsListener callback = () -> {
            // Posted to the container's view so that hiding happens on the UI thread, whatever
            // thread the bridge calls from.
            frag_container.post(() -> {
                if (isShowing()) {
                    hideModal();
                }
            });
        };

        // Create our fragment object and add to the layout
        mFrag = new FLogin();
        mFrag.setNativeFunctionsListener(callback);
        mFrag.setArguments(extras);
        // commit() can throw after the activity's state is saved; the error is logged and the
        // modal simply has no fragment.
        try {
            ((AppCompatActivity)mCtx).getSupportFragmentManager().beginTransaction().replace(R.id.f_login_container, mFrag, TAG).commit();
        } catch (RuntimeException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**** Removes the login modal fragment ****/
    private void destroyFragment() {
        // Remove the fragment
        if (mFrag != null) {
            try {
                ((AppCompatActivity)mCtx).getSupportFragmentManager().beginTransaction().remove(mFrag).commit();
            } catch (RuntimeException e) {
                Log.e(TAG, e.getMessage());
            }
            mFrag = null;
        }
    }

    // Returns true if it's a successfull connect
    private boolean isSuccessfulConnect(String url) {
        return (MLogin.isLoginCompleteUrl(url) || isSuccessfulRegister(url));
    }
    private boolean isSuccessfulLogout(String url) {
        ConfLogin login = AppConfig.instance().login;
        return (UString.stringExists(url) && login.logoutPattern != null && login.logoutPattern.matcher(url).matches());
    }

    private boolean isSuccessfulRegister(String url) {
        return AppConfig.instance().login.signUpSuccessPattern != null && AppConfig.instance().login.signUpSuccessPattern.matcher(url).matches();
    }

    private void onSuccessfulConnect() {
        // Check the flag here going to do something
        if (!AppConfig.instance().general.isMlPluginAvailable) {
            UDebug.log("Modal :: Successful connect");
        } else {
            return;
        }


        ConfLogin loginConf = AppConfig.instance().login;
        // When no completion strings are configured, clear the cache
        if ((loginConf.loginCompleteStringMessages == null || loginConf.loginCompleteStringMessages.size() == 0)
                && (loginConf.signUpCompleteStringMessages == null || loginConf.signUpCompleteStringMessages.size() == 0)) {
            mFrag.clearCache(true);
        }

        HUser user = HUser.instance();

        if (!UString.stringExists(user.tmpUserId)) {
            // A fallback id from the current time, for example "user_1700000000000", when no id
            // was captured from the form.
            user.tmpUserId = "user_"+System.currentTimeMillis();
        }

        // Automatically authentify this "new" userId
        HUser.instance().setUserId(mCtx, user.tmpUserId);

        // Sets default identifier for sdk usage
        HUser.instance().setMlPluginIdentifier(mCtx, "-1");

        // Nullify any tmp userID work
        ((BaseActivity) mCtx).onLoginStateChanged(true);
        user.tmpUserId = null;

        // Hide our dialog when logging in
        hideModal();
    }


    private void onSuccessfulLogout(Context context) {
        UDebug.log("Modal :: Successful logout");

        // Clear the cache for logout
        ConfLogin loginConf = AppConfig.instance().login;
        // This can run from onPageStartedLoading while mFrag is null after hideModal.
        if ((loginConf.logoutCompleteStringMessages == null || loginConf.logoutCompleteStringMessages.size() == 0) && mFrag != null) {
            mFrag.clearCache(true);

        }

        // Time to log user out internally if needed
        if (UPersistent.getBoolean(context, HUser.SHARED_PREF_IS_LOGGED_IN_VIA_EXTERNAL_METHOD)) {
            MLogin.performOverrideLogout(context, null);
        }

        ((BaseActivity) mCtx).onLoginStateChanged(false);
    }

    /**** Injects the login or register form listener depending on the url ****/
    private void injectBridgesIfNeeded(ISlideWebView myWebView, String url) {
        if (MLogin.instance().isLoginUrl(url)) {
            setupLoginFormSubmitListener(myWebView);
        } else if (MLogin.instance().isRegisterUrl(url)) {
            setupRegisterFormSubmitListener(myWebView);
        }
    }

    /**** Injects the slidebridge listener into the login form whenever available ****/
    private void setupLoginFormSubmitListener(ISlideWebView myWebView) {
        if (myWebView != null) {
            System.out.println("Modal :: injected form submit callback thing LOGIN");
            ConfLogin conf = AppConfig.instance().login;

            // On submit, the form's user id (the configured input) is read; the "});" at the end
            // closes this listener.
            String formSubmitListener = "document.addEventListener('submit', function() {";
            formSubmitListener += "var userId = document.getElementById('" + conf.signUpFormInputId + "').value;";
            // Pass the user id to the bridge and log it
            formSubmitListener += "window.console.log('BUBU 1 | '+userId);";
            formSubmitListener += "formSubmitSlideBridge.onLoginFormSubmitted(userId);";

            // Keep going with the logger
            formSubmitListener += "window.console.log('BUBU 2 | '+userId);";

            formSubmitListener += "});";

            HCodeInjecting.instance().injectRawJS(myWebView, formSubmitListener);
        }
    }
    private void setupRegisterFormSubmitListener(ISlideWebView myWebView) {
        if (myWebView != null) {
            System.out.println("Modal :: injected form submit callback thing REGISTER");
            ConfLogin conf = AppConfig.instance().login;
            // The input id from the config is placed into a quoted selector as it is; a missing
            // element makes .value throw in the page.
            String formSubmitListener = "document.addEventListener('submit', function() {";
            formSubmitListener += "var userId = document.getElementById('" + conf.signUpFormInputId + "').value;";
            formSubmitListener += "window.console.log('BUBU 1 REGISTER | '+userId);";
            formSubmitListener += "formSubmitSlideBridge.onLoginFormSubmitted(userId);";

            formSubmitListener += "window.console.log('BUBU 2 REGISTER | '+userId);";
            // Close
            formSubmitListener += "});";

            HCodeInjecting.instance().injectRawJS(myWebView, formSubmitListener);
        }
    }
}
