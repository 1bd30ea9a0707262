/*
 * Root of the configuration tree, mapped from JSON section keys by Gson and kept as a single
 * static instance. instance() lazily builds an empty config, and setInstance installs a parsed
 * one; both run validateFields, which replaces every missing section with a default and asks each
 * section to validate itself. The static checkAndConfigure and validateColor helpers are shared by
 * the section classes to turn nulls into defaults, so readers can use fields without null checks.
 */
package com.landaria.config.entities;

import android.graphics.Color;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.landaria.utils.UString;

import java.util.ArrayList;

/**
 * Contains the section attributes offered by the configurator (such as general attributes,
 * attributes regarding the regular expressions, native features, styling, etc.)
 */

public class AppConfig extends ConfBase {

    /** ==================================================================
     * Public Variables
     * ================================================================**/
    @SerializedName("General")
    public ConfGeneral general;
    @SerializedName("Navigation")
    public ConfNav navigation;
    @SerializedName("Tab_Menu")
    public ConfTab tab;
    @SerializedName("Settings_Menu")
    public ConfSettingsMenu settingsMenu;
    @SerializedName("Regex_Internal_External")
    public ConfRegexIE regexIE;
    @SerializedName("Regex_Social_Login")
    public ConfRegexSocialLogin regexSocialLogin;
    @SerializedName("Styling")
    public ConfStyling styling;
    @SerializedName("App_Rater")
    public ConfAppRater appRater;
    @SerializedName("Redirect")
    public ConfRedirect redirect;
    @SerializedName("Code_Injecting")
    public ConfCodeInjecting codeInjecting;
    @SerializedName("Login")
    public ConfLogin login;
    @SerializedName("Push_Notifications")
    public ConfPushNotifications pushNotifications;
    @SerializedName("App_Permissions")
    public ConfPermissions appPermissions;
    @SerializedName("Analytics")
    public ConfAnalytics analytics;
    @SerializedName("Parameter_Injection")
    public ConfParameterInjection parameterInjection;
    @SerializedName("Notification_Sequence")
    public ConfNotificationSequence notificationSequence;

    @SerializedName("Regex_Navigation_Bar_Visibility")
    public ConfRegexTopBarVisibilityUsingCurrentURL regexTopBarVisibilityUsingCurrentURL;
    @SerializedName("Regex_Back_Bar_Visibility")
    public ConfRegexTopBarVisibility regexTopBarVisibility;

    @SerializedName("Deep_Links")
    public ArrayList<ConfSchemes> deepLinkSchemes;
    @SerializedName("Printing")
    public ConfPrinting printing;
    @SerializedName("Errors")
    public ConfErrors error;
    @SerializedName("Floating_Back_Button")
    public ConfFloatingBackButton floatingBackButton;

    /**
     * Shared instance, created lazily by instance() or replaced by setInstance.
     */
    @Expose
    private static AppConfig mInstance;


    /** ==================================================================
     * Public Methods
     * ================================================================**/
    public static AppConfig instance() {
        // The first call yields a config whose sections are all defaults, and it is validated
        // before it is returned.
        if (mInstance == null) {
            mInstance = new AppConfig();
            mInstance.validateFields();
        }
        return mInstance;
    }

    /**
     * WARNING: Setting a new AppConfig via this method will validate all of its values
     */
    public static void setInstance(AppConfig newAppConfig) {
        // Passing null keeps the current instance, creating a default one if none exists; it never
        // clears the config.
        if (newAppConfig == null)
            AppConfig.instance(); // No new instance passed
        else {
            mInstance = newAppConfig;
            // Validation fills in defaults on the passed object itself, so the caller's reference
            // sees the same values.
            mInstance.validateFields();
        }
    }

    /**
     * WARNING: Validates all of its values
     */
    @Override
    public void validateFields() {
        // For each section, null becomes a fresh default object, and then that section's own
        // validateFields fills its fields.
        parameterInjection = (ConfParameterInjection) checkAndConfigure(parameterInjection,new ConfParameterInjection());
        general = (ConfGeneral) checkAndConfigure(general, new ConfGeneral());
        navigation = (ConfNav) checkAndConfigure(navigation, new ConfNav());
        tab = (ConfTab) checkAndConfigure(tab, new ConfTab());
        regexIE = (ConfRegexIE) checkAndConfigure(regexIE,new ConfRegexIE());
        regexSocialLogin = (ConfRegexSocialLogin) checkAndConfigure(regexSocialLogin, new ConfRegexSocialLogin());
        styling = (ConfStyling) checkAndConfigure(styling,new ConfStyling());
        appRater = (ConfAppRater) checkAndConfigure(appRater, new ConfAppRater());
        redirect = (ConfRedirect) checkAndConfigure(redirect, new ConfRedirect());
        codeInjecting = (ConfCodeInjecting) checkAndConfigure(codeInjecting, new ConfCodeInjecting());
        login = (ConfLogin) checkAndConfigure(login, new ConfLogin());
        pushNotifications = (ConfPushNotifications) checkAndConfigure(pushNotifications, new ConfPushNotifications());
        appPermissions = (ConfPermissions) checkAndConfigure(appPermissions, new ConfPermissions());
        analytics = (ConfAnalytics) checkAndConfigure(analytics, new ConfAnalytics());
        notificationSequence = (ConfNotificationSequence) checkAndConfigure(notificationSequence, new ConfNotificationSequence());

        // The two top-bar visibility sections get empty rule arrays when missing and are not
        // validated further here.
        regexTopBarVisibilityUsingCurrentURL = regexTopBarVisibilityUsingCurrentURL == null ? new ConfRegexTopBarVisibilityUsingCurrentURL(new ConfRegexTopBarVisibilityUsingCurrentURLRule[0]) : regexTopBarVisibilityUsingCurrentURL;
        regexTopBarVisibility = regexTopBarVisibility == null ? new ConfRegexTopBarVisibility(new ConfRegexTopBarVisibilityRule[0]) : regexTopBarVisibility;

        // A missing deep-link list becomes empty; otherwise each non-null entry is validated, and
        // null entries stay in place.
        if (deepLinkSchemes == null) {
            deepLinkSchemes = new ArrayList<>();
        } else {
            deepLinkSchemes = (ArrayList<ConfSchemes>) configure(deepLinkSchemes);
        }

        printing = (ConfPrinting) checkAndConfigure(printing, new ConfPrinting());
        error = (ConfErrors) checkAndConfigure(error, new ConfErrors());
        floatingBackButton = (ConfFloatingBackButton) checkAndConfigure(floatingBackButton,  new ConfFloatingBackButton());
    }

    /** ==================================================================
     * Private Methods
     * ================================================================**/
    static String validateColor(final String value, final String defaultValue) {
        // A null or empty value falls back to the default unchanged, without any color check.
        if(!UString.stringExists(value)) {
            return defaultValue;
        } else {

            String s = value;

            // Color parsing requires that hex color values start with #
            if(!s.contains("#")) {
                s = "#".concat(s);
            }

            // Check if the value is an actual hex color
            try {
                // Color.parseColor throws IllegalArgumentException for an unknown format, and the
                // default is returned then; for example, "zz" becomes "#zz", fails, and yields the
                // default.
                Color.parseColor(s);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return defaultValue;
            }

            // The value s is non-null here, so the validated string with its "#" is returned.
            return checkAndConfigure(s, defaultValue);
        }
    }

    static String validateColor(final String value) {
        return validateColor(value, "#000000");
    }

    /**
     * Each overload swaps null for a default: an empty array, an empty string, -1 for Integer,
     * false for Boolean, or the value passed in.
     */
    static String[] checkAndConfigure(String[] obj) {
        return obj == null ? new String[0] : obj;
    }

    static String checkAndConfigure(String value) {
        return checkAndConfigure(value, "");
    }

    static Integer checkAndConfigure(Integer value) {
        return checkAndConfigure(value, -1);
    }

    static Float checkAndConfigure(Float value, Float defaultValue) {
        return value == null ? defaultValue : value;
    }

    static Boolean checkAndConfigure(Boolean value) {
        return checkAndConfigure(value, false);
    }

    /**
     * Whichever object is chosen gets validated in place and returned, so the default object is
     * validated too.
     */
    static ConfBase checkAndConfigure(ConfBase conf, ConfBase defaultConf) {
        if(conf == null) {
            conf = defaultConf;
        }
        conf.validateFields();
        return conf;
    }

    static String checkAndConfigure(String value, String defaultValue) {
        return value == null ? defaultValue : value;
    }

    static LocalizableLabel checkAndConfigure(LocalizableLabel value) {
        return value == null ? new LocalizableLabel() : value;
    }

    static Integer checkAndConfigure(Integer value, Integer defaultValue) {
        return value == null ? defaultValue : value;
    }

    static Boolean checkAndConfigure(Boolean value, Boolean defaultValue) {
        return value == null ? defaultValue : value;
    }

    /**
     * A null or empty list is returned as is. Otherwise each non-null entry is validated in place
     * and the same list is returned.
     */
    static ArrayList<?> configure(ArrayList<? extends IConfBase> value) {
        if(value == null || value.size() == 0) {
            return value;
        }
        for(IConfBase entry : value) {
            if(entry != null) {
                entry.validateFields();
            }
        }
        return value;
    }

}
