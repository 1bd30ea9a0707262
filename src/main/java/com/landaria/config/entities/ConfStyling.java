package com.landaria.config.entities;

import com.google.gson.annotations.SerializedName;
import com.landaria.BuildConfig;
import com.landaria.utils.UString;

/**
 * Gson-mapped styling settings. Colours go through AppConfig.validateColor: the ones that callers
 * parse straight away get a real colour as default, the ones that callers check for emptiness
 * stay empty when not configured, so the layout or caller default applies.
 */
public class ConfStyling extends ConfBase {

    /**
     * Compare with TAndroidTheme.isOfType, which ignores case, rather than with equals.
     */
    @SerializedName("Android_Theme")
    public String androidTheme;

    /**
     * Also the fallback for externalLinksStatusBarColor, so validateFields handles it first.
     */
    @SerializedName("Status_Bar_Color")
    public String statusBarColor;

    /**
     * Falls back to the validated statusBarColor, not to the build default, when not configured.
     */
    @SerializedName("External_Links_Status_Bar_Color")
    public String externalLinksStatusBarColor;

    /**
     * Light mode falls back to white and dark mode to black when not configured.
     */
    @SerializedName("Navigation_Bar_Color_Light_Mode")
    public String navigationBarColorLightMode;

    @SerializedName("Navigation_Bar_Color_Dark_Mode")
    public String navigationBarColorDarkMode;

    @SerializedName("View_Background_Color")
    public String viewBackgroundColor;

    @SerializedName("Message_Banner_No_Network_Background_Color")
    public String msgBannerNoNetworkBckgndColor;

    @SerializedName("Message_Banner_No_Network_Text_Color")
    public String msgBannerNoNetworkTextColor;

    @SerializedName("Spinner_Showing_State")
    public Boolean spinnerShowingState;

    @SerializedName("Spinner_Color")
    public String spinnerColor;

    /**
     * "top_right" puts the spinner in the top bar; "top" and "bottom" place it in the page, any
     * other value centres it.
     */
    @SerializedName("Spinner_Position")
    public String spinnerPosition;

    @SerializedName("Spinner_Overlay_State")
    public Boolean spinnerOverlayState;

    /**
     * When this stays empty, TopBar uses topbarBackgroundColor for the overlay.
     */
    @SerializedName("Spinner_Overlay_Color")
    public String spinnerOverlayColor;

    /**
     * Kept as text and parsed as a float by the callers.
     */
    @SerializedName("Spinner_Overlay_Opacity")
    public String spinnerOverlayOpacity;

    @SerializedName("Splash_Screen_Loading_Progress_Color")
    public String splashScreenLoadingProgressColor;

    @SerializedName("Splash_Screen_Loading_Background_Color")
    public String splashScreenLoadingBackgroundColor;

    @SerializedName("Tab_Bar_Background_Color")
    public String tabBarBckgndColor;

    @SerializedName("Tab_Bar_Border_Enabled")
    public Boolean isTabBarBorderEnabled;

    @SerializedName("Tab_Bar_Border_Color")
    public String tabBarBorderColor;

    @SerializedName("Tab_Bar_Button_Default_Color")
    public String tabBarBtnDefaultColor;

    @SerializedName("Tab_Bar_Button_Selected_Color")
    public String tabBarBtnSelectedColor;

    @SerializedName("Tab_Bar_Click_Effect_Enabled")
    public Boolean isTabBarClickEffectEnabled;

    @SerializedName("Tab_Bar_Button_Animation_Color")
    public String tabBarBtnAnimationColor;

    @SerializedName("Topbar_Fixed")
    public Boolean isTopbarFixed;

    /**
     * Also serves as the spinner overlay colour when Spinner_Overlay_Color is empty.
     */
    @SerializedName("Topbar_Background_Color")
    public String topbarBackgroundColor;

    @SerializedName("Topbar_Logo_URL")
    public String topbarLogoUrl;

    @SerializedName("Topbar_Back_Button_Color")
    public String topbarBackButtonColor;

    @SerializedName("Topbar_Loading_Spinner_Color")
    public String topbarLoadingSpinnerColor;

    @SerializedName("Web_Page_Unavailable_Button_Color")
    public String webPageUnavailableBtnColor;

    @SerializedName("Toggle_Switch_Thumb_Color_On")
    public String toggleSwitchThumbColorOn;

    @SerializedName("Toggle_Switch_Thumb_Color_Off")
    public String toggleSwitchThumbColorOff;

    @SerializedName("Toggle_Switch_Background_Color_On")
    public String toggleSwitchBckgndColorOn;

    @SerializedName("Toggle_Switch_Background_Color_Off")
    public String toggleSwitchBckgndColorOff;

    /**
     * Only LIGHT exists, so any other theme value, or none, is treated as not light.
     */
    public enum TAndroidTheme {
        LIGHT ("light");

        public String type;

        TAndroidTheme(String type){
            this.type = type;
        }

        /**
         * Compares names ignoring case, so "Light" matches LIGHT; a value for which stringExists
         * fails returns false.
         */
        public boolean isOfType(String type) {
            if(!UString.stringExists(type))return false;
            return this.type.toLowerCase().equals(type.toLowerCase());
        }
    }

    @Override
    public void validateFields() {
        // No theme given means the callers' non-light branch.
        androidTheme = AppConfig.checkAndConfigure(androidTheme);

        // Parsed without checks by the callers, so these always hold a colour. External links
        // keep the app's status bar colour unless they have their own.
        statusBarColor = AppConfig.validateColor(statusBarColor, BuildConfig.status_bar_background_color);
        // Must run after statusBarColor is validated: the fallback is then always a colour, never
        // the missing or raw value.
        externalLinksStatusBarColor = AppConfig.validateColor(externalLinksStatusBarColor, statusBarColor);
        navigationBarColorLightMode = AppConfig.validateColor(navigationBarColorLightMode, "#FFFFFF");
        navigationBarColorDarkMode = AppConfig.validateColor(navigationBarColorDarkMode, "#000000");
        spinnerColor = AppConfig.validateColor(spinnerColor);
        // Light grey when not configured.
        tabBarBtnAnimationColor = AppConfig.validateColor(tabBarBtnAnimationColor, "#d3d3d3");
        // White when not configured, as for the light navigation bar.
        webPageUnavailableBtnColor = AppConfig.validateColor(webPageUnavailableBtnColor, "#FFFFFF");
        // Same default as the top bar's own fallback for the back arrow.
        topbarBackButtonColor = AppConfig.validateColor(topbarBackButtonColor, "#000000");

        // Checked for emptiness by the callers, which then keep their own defaults. An empty
        // overlay colour falls back to the top bar background in TopBar.
        viewBackgroundColor = AppConfig.validateColor(viewBackgroundColor, "");
        // Each of these stays empty unless configured, so callers can tell "not set" apart and
        // keep their own defaults.
        msgBannerNoNetworkBckgndColor = AppConfig.validateColor(msgBannerNoNetworkBckgndColor, "");
        msgBannerNoNetworkTextColor = AppConfig.validateColor(msgBannerNoNetworkTextColor, "");
        spinnerOverlayColor = AppConfig.validateColor(spinnerOverlayColor, "");
        splashScreenLoadingProgressColor = AppConfig.validateColor(splashScreenLoadingProgressColor, "");
        splashScreenLoadingBackgroundColor = AppConfig.validateColor(splashScreenLoadingBackgroundColor, "");
        tabBarBckgndColor = AppConfig.validateColor(tabBarBckgndColor, "");
        tabBarBorderColor = AppConfig.validateColor(tabBarBorderColor, "");
        tabBarBtnDefaultColor = AppConfig.validateColor(tabBarBtnDefaultColor, "");
        tabBarBtnSelectedColor = AppConfig.validateColor(tabBarBtnSelectedColor, "");
        topbarBackgroundColor = AppConfig.validateColor(topbarBackgroundColor, "");
        topbarLoadingSpinnerColor = AppConfig.validateColor(topbarLoadingSpinnerColor, "");
        toggleSwitchThumbColorOn = AppConfig.validateColor(toggleSwitchThumbColorOn, "");
        toggleSwitchThumbColorOff = AppConfig.validateColor(toggleSwitchThumbColorOff, "");
        toggleSwitchBckgndColorOn = AppConfig.validateColor(toggleSwitchBckgndColorOn, "");
        toggleSwitchBckgndColorOff = AppConfig.validateColor(toggleSwitchBckgndColorOff, "");

        // Kept as text; an empty value means no logo is configured.
        topbarLogoUrl = AppConfig.checkAndConfigure(topbarLogoUrl);
        spinnerPosition = AppConfig.checkAndConfigure(spinnerPosition);
        // An empty opacity means fully opaque to TopBar.
        spinnerOverlayOpacity = AppConfig.checkAndConfigure(spinnerOverlayOpacity);

        // The spinner shows unless turned off; the overlay is opt-in.
        spinnerShowingState = AppConfig.checkAndConfigure(spinnerShowingState, true);
        spinnerOverlayState = AppConfig.checkAndConfigure(spinnerOverlayState, false);
        // Tab bar border and click effect are on by default; a fixed top bar is opt-in.
        isTabBarBorderEnabled = AppConfig.checkAndConfigure(isTabBarBorderEnabled, true);
        isTabBarClickEffectEnabled = AppConfig.checkAndConfigure(isTabBarClickEffectEnabled, true);
        isTopbarFixed = AppConfig.checkAndConfigure(isTopbarFixed, false);
    }
}
