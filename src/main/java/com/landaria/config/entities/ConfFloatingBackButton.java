/*
 * Maps the floating back button section of the configuration onto public fields through Gson
 * @SerializedName keys. validateFields then passes each field, together with a fallback value,
 * through AppConfig.checkAndConfigure and stores the result back. Callers read the object after
 * that step. The settings cover per-platform enablement, shape, screen position, spacing, padding,
 * light and dark colour pairs, drop shadow, click effect and an appearance animation flag.
 */
package com.landaria.config.entities;

import com.google.gson.annotations.SerializedName;

public class ConfFloatingBackButton extends ConfBase {

    /**
     * Boxed types leave an absent key as null rather than false or zero, so a missing setting
     * stays distinguishable from an explicit value until validateFields runs.
     */
    @SerializedName("Enabled_Android")
    public Boolean isEnabledOnAndroid;

    @SerializedName("Enabled_iOS")
    public Boolean isEnabledOnIOS;

    @SerializedName("Border_Radius")
    public Integer borderRadius;

    @SerializedName("Icon")
    public String icon;

    @SerializedName("Icon_Color")
    public String iconColor;

    @SerializedName("Dark_Mode_Icon_Color")
    public String darkModeIconColor;

    @SerializedName("Show_Button_With_Animation")
    public Boolean showButtonWithAnimation;

    @SerializedName("Click_Effect")
    public Boolean hasClickEffect;

    @SerializedName("Button_Background_Color")
    public String buttonBackgroundColor;

    @SerializedName("Dark_Mode_Button_Background_Color")
    public String darkModeButtonBackgroundColor;

    @SerializedName("Drop_Shadow")
    public Boolean hasDropShadow;

    @SerializedName("Drop_Shadow_Color")
    public String dropShadowColor;

    @SerializedName("Click_Effect_Color")
    public String clickEffectColor;

    @SerializedName("Dark_Mode_Click_Effect_Color")
    public String darkModeClickEffectColor;

    @SerializedName("Position_Vertical")
    public String positionVertical;

    @SerializedName("Position_Horizontal")
    public String positionHorizontal;

    @SerializedName("Spacing_Vertical")
    public Integer spacingVertical;

    @SerializedName("Spacing_Horizontal")
    public Integer spacingHorizontal;

    @SerializedName("Left_Padding")
    public Integer leftPadding;

    @SerializedName("Right_Padding")
    public Integer rightPadding;

    @SerializedName("Top_Padding")
    public Integer topPadding;

    @SerializedName("Bottom_Padding")
    public Integer bottomPadding;

    /**
     * Both platform flags fall back to false, so the button is off unless the config turns it on.
     * The default placement is top and left, with 15 for both spacing values and 10 for the border
     * radius.
     */
    @Override
    public void validateFields() {
        isEnabledOnIOS = AppConfig.checkAndConfigure(isEnabledOnIOS, false);
        isEnabledOnAndroid = AppConfig.checkAndConfigure(isEnabledOnAndroid, false);
        borderRadius = AppConfig.checkAndConfigure(borderRadius, 10);
        hasDropShadow = AppConfig.checkAndConfigure(hasDropShadow, true);
        // Position values are free strings, and nothing in this method checks them against a fixed
        // set of words.
        positionVertical = AppConfig.checkAndConfigure(positionVertical, "top");
        positionHorizontal = AppConfig.checkAndConfigure(positionHorizontal, "left");

        spacingVertical = AppConfig.checkAndConfigure(spacingVertical, 15);
        spacingHorizontal = AppConfig.checkAndConfigure(spacingHorizontal, 15);
        icon = AppConfig.checkAndConfigure(icon, "fachevronleft");
        // Each light-mode colour has a dark-mode counterpart with its own fallback. For example,
        // the icon falls back to "#FFFFFF" in light mode and "#d3d3d3" in dark mode. Colour
        // strings are not checked for format here.
        iconColor = AppConfig.checkAndConfigure(iconColor, "#FFFFFF");
        buttonBackgroundColor = AppConfig.checkAndConfigure(buttonBackgroundColor, "#000000");
        dropShadowColor = AppConfig.checkAndConfigure(dropShadowColor, "#000000");
        clickEffectColor = AppConfig.checkAndConfigure(clickEffectColor, "#F3F4F6");
        darkModeIconColor = AppConfig.checkAndConfigure(darkModeIconColor, "#d3d3d3");
        darkModeButtonBackgroundColor = AppConfig.checkAndConfigure(darkModeButtonBackgroundColor, "#7f7f7f");
        darkModeClickEffectColor = AppConfig.checkAndConfigure(darkModeClickEffectColor, "#d3d3d3");
        hasClickEffect = AppConfig.checkAndConfigure(hasClickEffect, true);
        showButtonWithAnimation = AppConfig.checkAndConfigure(showButtonWithAnimation, false);
        clickEffectColor = AppConfig.checkAndConfigure(clickEffectColor, "#F3F4F6");
        // The four paddings fall back to 0, separately from the spacing values that fall back to
        // 15.
        leftPadding = AppConfig.checkAndConfigure(leftPadding, 0);
        rightPadding = AppConfig.checkAndConfigure(rightPadding, 0);
        topPadding = AppConfig.checkAndConfigure(topPadding, 0);
        bottomPadding = AppConfig.checkAndConfigure(bottomPadding, 0);
    }
}
