package com.landaria.config.entities;

import com.google.gson.annotations.SerializedName;
import com.landaria.utils.UString;

import java.util.regex.Pattern;

/**
 * One tab of the tab menu. Fragments without a tab of their own build one with the no-arg
 * constructor and validateFields, so every field has its default.
 */
public class ConfTabItem extends ConfBase {

    @SerializedName("Type")
    public String tabType;

    /**
     * Keyed by language code; read the text with getLocalizedLabel.
     */
    @SerializedName("Label")
    public LocalizableLabel label;

    @SerializedName("URL")
    public String url;

    @SerializedName("URL_Regex")
    public String urlRegex;

    /**
     * This field has no SerializedName, so it is built from urlRegex in validateFields rather
     * than read from JSON.
     */
    public Pattern urlRegexPattern;

    @SerializedName("Icon_URL")
    public String iconURL;

    @SerializedName("Icon_Font")
    public String iconFont;

    @SerializedName("Icon_Font_Name")
    public String iconFontName;

    @SerializedName("Status_Bar_Color")
    public String statusBarColor;

    @SerializedName("Background_Color")
    public String backgroundColor;

    @SerializedName("Alerts_URL")
    public String tabAlertsUrl;

    @SerializedName("Preload")
    public Boolean preload;

    @SerializedName("Reload_On_Click")
    public Boolean reloadOnClick;

    /**
     * Gson uses this no-arg constructor too, so any default set here would apply both to tabs read
     * from JSON and to tabs built in code.
     */
    public ConfTabItem() {
        super();
    }

    @Override
    public void validateFields() {
        // tabType stays plain text; compare it with JsonTabItemType.isType, since equals would be
        // case sensitive.
        tabType = AppConfig.checkAndConfigure(tabType);
        label = AppConfig.checkAndConfigure(label);
        url = AppConfig.checkAndConfigure(url);
        urlRegex = AppConfig.checkAndConfigure(urlRegex);
        iconURL = AppConfig.checkAndConfigure(iconURL);
        iconFont = AppConfig.checkAndConfigure(iconFont);
        iconFontName = AppConfig.checkAndConfigure(iconFontName);
        // The tab colours stay empty when not configured (or not parseable), so the styling
        // colours apply instead.
        statusBarColor = AppConfig.validateColor(statusBarColor, "");
        backgroundColor = AppConfig.validateColor(backgroundColor, "");
        tabAlertsUrl = AppConfig.checkAndConfigure(tabAlertsUrl);
        // Both are opt-in: a missing key means false.
        preload = AppConfig.checkAndConfigure(preload, false);
        reloadOnClick = AppConfig.checkAndConfigure(reloadOnClick, false);

        // An empty regex gives an empty pattern, which callers take as "compare by path and
        // query" instead. An invalid regex throws PatternSyntaxException out of validation.
        urlRegexPattern = Pattern.compile(urlRegex != null ? urlRegex : "");
    }

    /**
     * The tab types the code recognises; a tab with any other Type matches neither constant.
     */
    public enum JsonTabItemType {
        ALERTS("alerts"),
        WEBVIEW("webview");

        public String type;

        JsonTabItemType(String type) {
            this.type = type;
        }

        /**
         * Compares ignoring case, so the constant's name ("WEBVIEW") matches as well; a value for
         * which stringExists fails returns false.
         */
        public boolean isType(String typeToCheck) {
            if (!UString.stringExists(typeToCheck))
                return false;

            // Example: ALERTS.isType("Alerts") and ALERTS.isType("ALERTS") are both true.
            return type.toLowerCase().equals(typeToCheck.toLowerCase());
        }
    }
}
