/*
 * Drives a login or register page shown in a webview, as a subclass of LinkActivity. canLoadUrl
 * returns false for every URL, and loadUrlInNewFrag checks each URL too. A URL matching the
 * login-complete rule or the sign-up success pattern promotes the pending user id to the signed-in
 * user and closes the screen. On login and register pages, a JavaScript submit listener is
 * injected at page start or finish, whichever getUrlNav allows, so the submitted user id reaches
 * the form submit bridge. Back works only when configured, and logging out closes the screen.
 */
package com.landaria.ui.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.landaria.config.entities.AppConfig;
import com.landaria.config.entities.ConfLogin;
import com.landaria.injecting.HCodeInjecting;
import com.landaria.loginregister.HUser;
import com.landaria.loginregister.MLogin;
import com.landaria.utils.UDebug;
import com.landaria.utils.UString;
import com.landaria.webview.TUrlNavigation;
import com.landaria.webview.interfaces.ISlideWebView;

/**
 * This class will only be used when the login screen is shown in a webview. It captures internal navigation events and more importantly snags onto events that signify successful connect
 */
@Deprecated
public class LoginActivity extends LinkActivity {

    @Override
    public void onBackPressed() {
        // back is ignored unless the connect screen back button is enabled
        if (!AppConfig.instance().login.showConnectScreenBackBtn)
            return;

        super.onBackPressed();
    }

    // logging out closes the login screen
    @Override
    public void onLoginStateChanged(boolean isLoggedIn) {
        if (!isLoggedIn)
            this.finish();
    }

    @Override
    public boolean canLoadUrl(String url, TUrlNavigation urlType, Fragment fragment) {
        // A success URL also triggers the connect handling, which finishes the screen; false is
        // returned in both cases.
        if (isSuccessfulConnect(url)) {
            onSuccessfulConnect();
            return false;
        }

        return false;
    }

    protected void loadUrlInNewFrag(String url, TUrlNavigation urlType, Bundle args, Fragment fragment) {
        System.out.println("LoginActivity.loadUrlInNewFrag | " + url);
        // A success URL ends the flow here instead of being loaded.
        if (isSuccessfulConnect(url)) {
            onSuccessfulConnect();
            return;
        }

        // A null bundle is replaced so that the flags below can be set.
        if (args == null)
            args = new Bundle();

        // always inhibiting the share icon since it doesn't make any sense
        args.putBoolean("inhibit_share_icon", true);
        if (!AppConfig.instance().login.showConnectScreenBackBtn)
            args.putBoolean("inhibit_back_btn", true);

        super.loadUrlInWebView(url);
    }


    // region bridges injection
    @Override
    public void onPageStartedLoading(ISlideWebView webView, String url, Fragment fragment) {
        super.onPageStartedLoading(webView, url, fragment);
        // Injection follows page loads, so it repeats on every navigation for which the
        // UrlNavigation allows it.
        if (getUrlNav().canInjectCodeOnPageStart())
            injectBridgesIfNeeded(webView, url);
    }

    @Override
    public void onPageFinishedLoading(ISlideWebView webView, String url, Fragment fragment) {
        super.onPageFinishedLoading(webView, url, fragment);
        if (getUrlNav().canInjectCodeOnPageFinished())
            injectBridgesIfNeeded(webView, url);
    }

    private void injectBridgesIfNeeded(ISlideWebView webView, String url) {
        // The login check runs first, so a URL matching both rules gets only the login listener; a
        // URL matching neither gets none.
        if (MLogin.instance().isLoginUrl(url))
            setupLoginFormSubmitListener(webView);
        else if (MLogin.instance().isRegisterUrl(url))
            setupRegisterFormSubmitListener(webView);
    }
    // endregion

    private boolean isSuccessfulConnect(String url) {
        return MLogin.isLoginCompleteUrl(url) || isSuccessfulRegister(url);
    }

    private boolean isSuccessfulLogout(String url) {
        ConfLogin login = AppConfig.instance().login;
        return UString.stringExists(url) && login.logoutPattern != null && login.logoutPattern.matcher(url).matches();
    }

    private boolean isSuccessfulRegister(String url) {
        // A null sign-up pattern counts as no match; matches() requires the whole URL to fit the
        // pattern, not just a part of it.
        return AppConfig.instance().login.signUpSuccessPattern != null && AppConfig.instance().login.signUpSuccessPattern.matcher(url).matches();
    }

    private void onSuccessfulConnect() {
        UDebug.log("LoginActivity | Successful connect");

        HUser user = HUser.instance();
        // The pending id is promoted only when present, and cleared afterwards so a later connect
        // cannot reuse it; the screen finishes either way.
        if (UString.stringExists(user.tmpUserId)) {
            HUser.instance().setUserId(this, user.tmpUserId);
            MLogin.instance().onUserManuallyLoggedIn(this);
            user.tmpUserId = null;
        }

        finish();
    }

    private void onSuccessfulLogout() {
        UDebug.log("LoginActivity | Successful logout");
        MLogin.instance().onUserManuallyLoggedOut(this);
    }

    /**
     * Injects the JS that reports the submitted login user id to the form submit bridge
     */
    private void setupLoginFormSubmitListener(ISlideWebView webView) {
        if (webView != null) {
            System.out.println("LoginActivity | injected form submit callback thing LOGIN");
            ConfLogin login = AppConfig.instance().login;

            // Listens for submit events bubbling up to the document, reads the value of the
            // element whose id is the configured signUpFormInputId, and passes it to
            // formSubmitSlideBridge.onLoginFormSubmitted; a null webView skips the injection.
            String jsCode =
                    "document.addEventListener('submit', function() {"
                            + "var userId = document.getElementById('" + login.signUpFormInputId + "').value;"
                            + "window.console.log('BUBU 1 | '+userId);"
                            + "formSubmitSlideBridge.onLoginFormSubmitted(userId);"
                            + "window.console.log('BUBU 2 | '+userId);"
                            + "});";

            HCodeInjecting.instance().injectRawJS(webView, jsCode);
        }
    }

    /**
     * Injects the JS that reports the register form's user id to the form submit bridge
     */
    private void setupRegisterFormSubmitListener(ISlideWebView webView) {
        if (webView != null) {
            System.out.println("LoginActivity | injected form submit callback thing REGISTER");

            // Same listener as the login one; only its console log text differs.
            String jsCode =
                    "document.addEventListener('submit', function() {"
                            + "var userId = document.getElementById('" + AppConfig.instance().login.signUpFormInputId + "').value;"
                            + "window.console.log('BUBU 1 REGISTER | '+userId);"
                            + "formSubmitSlideBridge.onLoginFormSubmitted(userId);"
                            + "window.console.log('BUBU 2 REGISTER | '+userId);"
                            + "});";

            HCodeInjecting.instance().injectRawJS(webView, jsCode);
        }
    }

    // we're the login screen, we're always showing the modal
    @Override
    public boolean isLoginModalShowing() {
        return true;
    }
}
