/*
 * Describes how the app detects login, signup and logout in web content. It uses login, signup and
 * login-check URLs, lists of marker strings, regular expressions, cookie rules, form identifiers
 * and a login method name. validateFields replaces missing lists with empty ones, normalises
 * strings and flags, derives a default login method from isEnabled, and compiles three regexes
 * into Pattern fields. getLoginMethod then maps the stored method string onto LoginMethod, and
 * both it and the derived fields rely on validateFields having run first.
 */
package com.landaria.config.entities;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class ConfLogin extends ConfBase {


    @SerializedName("Modal_Login_Enabled")
    public Boolean isEnabled;

    @SerializedName("Exit_Login_Button_Enabled")
    public Boolean showConnectScreenBackBtn;

    @SerializedName("Show_Login_On_Start")
    public Boolean showLoginOnStart;

    @SerializedName("Login_URL")
    public String loginUrl;

    @SerializedName("Signup_URL")
    public String signUpUrl;

    @SerializedName("Login_Complete_String_Messages")
    public ArrayList<String> loginCompleteStringMessages;

    @SerializedName(value="Login_Complete_Regex")
    public String loginSuccessRegex;

    @SerializedName("Signup_Complete_String_Messages")
    public ArrayList<String> signUpCompleteStringMessages;

    @SerializedName("Signup_Complete_Regex")
    public String signUpSuccessRegex;

    @SerializedName("Logout_Complete_String_Messages")
    public ArrayList<String> logoutCompleteStringMessages;

    @SerializedName(value="Logout_Complete_Regex")
    public String logoutRegex;

    @SerializedName("Login_Check_URL")
    public String loginCheckURL;

    @SerializedName("Login_Check_String_Messages")
    public ArrayList<String> loginCheckStringMessages;

    @SerializedName("Android_Signup_Form_FormId")
    public String signUpFormFormId;

    @SerializedName("Android_Signup_Form_FormName")
    public String signUpFormFormName;

    @SerializedName("Android_Signup_Form_InputId")
    public String signUpFormInputId;

    @SerializedName("Signup_Form_InputName")
    public String signUpFormInputName;

    @SerializedName("Login_Success_Message")
    public String loginSuccessMessage;

    @SerializedName("Clear_Libraries_On_Logout")
    public Boolean clearLibrariesOnLogout;

    /**
     * Raw cookie URL rule object from the config; validateFields flattens it into regexCookieURLs
     * through getAllRules.
     */
    @SerializedName("Regex_Cookie_URL")
    public RegexCookieUrl _regexCookieURL;

    @SerializedName("Regex_Cookie_Name")
    public String regexCookieName;

    @SerializedName("Regex_Cookie_Value")
    public String regexCookieValue;

    @SerializedName("Login_Method")
    public String loginMethod;

    @SerializedName("Android_Login_Spinner")
    public Boolean isSpinnerShownOnLoginScreen;

    public Pattern loginSuccessPattern;
    public List<String> regexCookieURLs;
    public Pattern signUpSuccessPattern;
    public Pattern logoutPattern;

    @Override
    public void validateFields() {
        isEnabled = AppConfig.checkAndConfigure(isEnabled, false);
        showConnectScreenBackBtn = AppConfig.checkAndConfigure(showConnectScreenBackBtn, true);
        showLoginOnStart = AppConfig.checkAndConfigure(showLoginOnStart, false);
        loginUrl = AppConfig.checkAndConfigure(loginUrl);
        signUpUrl = AppConfig.checkAndConfigure(signUpUrl);
        // Missing message lists become new empty lists, so code iterating over them needs no null
        // check.
        loginCompleteStringMessages = loginCompleteStringMessages == null ? new ArrayList<>() : loginCompleteStringMessages;
        loginSuccessRegex = AppConfig.checkAndConfigure(loginSuccessRegex);
        signUpCompleteStringMessages = signUpCompleteStringMessages == null ? new ArrayList<>() : signUpCompleteStringMessages;
        logoutCompleteStringMessages = logoutCompleteStringMessages == null ? new ArrayList<>() : logoutCompleteStringMessages;
        logoutRegex = AppConfig.checkAndConfigure(logoutRegex);
        loginCheckURL = AppConfig.checkAndConfigure(loginCheckURL);
        loginCheckStringMessages = loginCheckStringMessages == null ? new ArrayList<>() : loginCheckStringMessages;
        signUpSuccessRegex = AppConfig.checkAndConfigure(signUpSuccessRegex);
        signUpFormFormId = AppConfig.checkAndConfigure(signUpFormFormId);
        signUpFormFormName = AppConfig.checkAndConfigure(signUpFormFormName);
        signUpFormInputId = AppConfig.checkAndConfigure(signUpFormInputId);
        signUpFormInputName = AppConfig.checkAndConfigure(signUpFormInputName);
        loginSuccessMessage = AppConfig.checkAndConfigure(loginSuccessMessage, "Login successful. Loading...");
        clearLibrariesOnLogout = AppConfig.checkAndConfigure(clearLibrariesOnLogout, false);
        regexCookieName = AppConfig.checkAndConfigure(regexCookieName);
        regexCookieValue = AppConfig.checkAndConfigure(regexCookieValue);

        // Reads isEnabled, so it must follow the isEnabled assignment at the top. With login
        // enabled the fallback method is "default", otherwise "disabled".
        loginMethod = AppConfig.checkAndConfigure(loginMethod, isEnabled ? LoginMethod.DEFAULT.method : LoginMethod.DISABLED.method);

        // A null regex compiles to the empty pattern, which find() matches at the start of any
        // input. A malformed regex makes Pattern.compile throw PatternSyntaxException out of
        // validateFields.
        loginSuccessPattern = Pattern.compile(loginSuccessRegex == null ? "" : loginSuccessRegex);
        signUpSuccessPattern = Pattern.compile(signUpSuccessRegex == null ? "" : signUpSuccessRegex);
        logoutPattern = Pattern.compile(logoutRegex == null ? "" : logoutRegex);
        isSpinnerShownOnLoginScreen = AppConfig.checkAndConfigure(isSpinnerShownOnLoginScreen);

        // With no cookie URL object in the config, the list is empty.
        regexCookieURLs = (_regexCookieURL != null) ? _regexCookieURL.getAllRules() : new ArrayList<>();
    }

    /**
     * The checks run in a fixed order: "content" is tested first, then a disabled login with an
     * empty method string gives DISABLED, and anything else goes through the enum lookup. For
     * example, isEnabled true with "" finds no match and gives DEFAULT, while "cookie_name" gives
     * COOKIE_NAME. Both loginMethod and isEnabled are dereferenced, so validateFields must have
     * set them first.
     */
    public LoginMethod getLoginMethod(){

        if(loginMethod.equals(LoginMethod.CONTENT.method)) return LoginMethod.CONTENT;
        if(!isEnabled && loginMethod.isEmpty()) return LoginMethod.DISABLED;

        return LoginMethod.getLoginMethodForValue(loginMethod);
    }

    public enum LoginMethod {

        COOKIE_COUNT("cookie_count"),
        COOKIE_NAME("cookie_name"),
        CONTENT("content"),
        DEFAULT("default"),
        DISABLED("disabled");

        public String method;

        LoginMethod(String method) {
            this.method = method;
        }

        /**
         * Matching uses equals, so it is case sensitive: "Cookie_Count" matches nothing and, like
         * null, falls back to DEFAULT.
         */
        public static LoginMethod getLoginMethodForValue(String value) {
            for (LoginMethod method : values()) {
                if (method.method.equals(value)) return method;
            }

            return DEFAULT;
        }
    }
}
