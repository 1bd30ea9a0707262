/*
 * Holds the general app settings read from configuration. These include demo mode, the main and
 * remote URLs, caching and DOM storage flags, welcome and configuration-selection URLs, the
 * default tab, the contact email, and load-reporting and right-to-left flags. validateFields
 * normalises each one through AppConfig.checkAndConfigure. Some values depend on others already
 * processed, so the order of its assignments matters.
 */
package com.landaria.config.entities;

import android.view.View;

import androidx.core.text.TextUtilsCompat;

import com.google.gson.annotations.SerializedName;
import com.landaria.webview.URLInjector;

import java.util.Locale;

public class ConfGeneral extends ConfBase {

    @SerializedName("Demo_Mode_On")
    public Boolean isDemoModeOn;

    @SerializedName("Demo_Prompt")
    public Boolean isDemoPromptShown;

    @SerializedName("Development_Always_Download_New_Config")
    public Boolean bypassLocalConfigs;

    @SerializedName("Main_Page_URL")
    public String mainPageURL;

    @SerializedName("Remote_Configuration_URL")
    public String remoteConfigURL;

    @SerializedName("Powered_By_MobiLoud")
    public Boolean poweredByMobiLoud;

    @SerializedName("Preload_Main_Page_URL")
    public Boolean preloadMainPageUrl;

    @SerializedName("Remote_Server_Root_URL")
    public String remoteServerRootURL;

    @SerializedName("Allow_Local_Caching_For_Offline_Mode")
    public Boolean isCached;

    @SerializedName("Android_Caching")
    public Boolean isDefaultCacheEnabled;

    @SerializedName("DOM_Storage")
    public Boolean isDomStorage;

    @SerializedName("Welcome_Screen_URL")
    public String welcomeScreenURL;

    @SerializedName("Multi_Configuration_URL")
    public String configurationSelectionURL;

    @SerializedName("Configuration_Id")
    public String configurationId;

    @SerializedName("Remote_Server_Available")
    public Boolean isMlPluginAvailable;

    @SerializedName("Default_Tab")
    public Integer defaultShowingTab;

    @SerializedName("Contact_Email_Address")
    public String contactEmail;

    @SerializedName("Is_Webview_Load_Reporting_Disabled")
    public Boolean isWebviewLoadReportingDisabled;

    @SerializedName("RTL_Enabled")
    public Boolean isRTLEnabled;

    /**
     * Unlike the other flags this is a primitive boolean, so it can never be null, and
     * validateFields leaves it as deserialized.
     */
    @SerializedName("Dark_Mode")
    public boolean isDarkModePossible;

    @Override
    public void validateFields() {
        isDemoModeOn = AppConfig.checkAndConfigure(isDemoModeOn, false);
        isDemoPromptShown = AppConfig.checkAndConfigure(isDemoPromptShown, false);
        // The fallback passed here is null rather than true or false, so readers should not assume
        // this flag is non-null after validation.
        bypassLocalConfigs = AppConfig.checkAndConfigure(bypassLocalConfigs, null);
        // The main page URL goes through URLInjector.injectParameters after its own check. This
        // must stay before the remoteServerRootURL assignment, whose fallback reads the already
        // injected mainPageURL.
        mainPageURL = URLInjector.injectParameters(AppConfig.checkAndConfigure(mainPageURL));
        remoteConfigURL = AppConfig.checkAndConfigure(remoteConfigURL);
        poweredByMobiLoud = AppConfig.checkAndConfigure(poweredByMobiLoud, false);
        preloadMainPageUrl = AppConfig.checkAndConfigure(preloadMainPageUrl);
        remoteServerRootURL = AppConfig.checkAndConfigure(remoteServerRootURL, mainPageURL);
        isCached = AppConfig.checkAndConfigure(isCached, false);
        isDefaultCacheEnabled = AppConfig.checkAndConfigure(isDefaultCacheEnabled, true);
        isDomStorage = AppConfig.checkAndConfigure(isDomStorage, true);
        welcomeScreenURL = AppConfig.checkAndConfigure(welcomeScreenURL);
        configurationSelectionURL = AppConfig.checkAndConfigure(configurationSelectionURL);
        configurationId = AppConfig.checkAndConfigure(configurationId);
        isMlPluginAvailable = AppConfig.checkAndConfigure(isMlPluginAvailable, false);
        // The default tab falls back to 1 when not configured.
        defaultShowingTab = AppConfig.checkAndConfigure(defaultShowingTab, 1);
        contactEmail = AppConfig.checkAndConfigure(contactEmail, "support@appvendor.example");
        isRTLEnabled = AppConfig.checkAndConfigure(isRTLEnabled, false);
        isWebviewLoadReportingDisabled = AppConfig.checkAndConfigure(isWebviewLoadReportingDisabled, false);
        // Recomputes the flag set a few lines above from the device locale. When
        // Locale.getDefault() has a right-to-left layout direction, the flag becomes false
        // regardless of config; otherwise it takes the configured value with false as fallback.
        // For example, an Arabic default locale gives false even when RTL_Enabled is true.
        isRTLEnabled = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL ? false : AppConfig.checkAndConfigure(isRTLEnabled, false);
    }
}
