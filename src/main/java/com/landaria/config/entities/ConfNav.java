/*
 * Groups navigation behaviour flags: pull to refresh per platform, and the back button bar for
 * normal, deep and app links. It also covers in-app opening of external links, new screens for
 * internal links, the progress view, the share button, the transition animation, exiting with the
 * back button, and waiting for splash loading. validateFields normalises each flag through
 * AppConfig.checkAndConfigure. isOpenLinkInNewScreen combines one of these flags with the link
 * type supplied by the caller.
 */
package com.landaria.config.entities;

import com.google.gson.annotations.SerializedName;

public class ConfNav extends ConfBase {

    @SerializedName("iOS_Pull_To_Refresh")
    public Boolean iOsPullToRefresh;

    @SerializedName("Android_Pull_To_Refresh")
    public Boolean androidPullToRefresh;

    @SerializedName("Android_Back_Button_Bar")
    public Boolean isTopbarEnabled;

    @SerializedName("Android_Back_Button_Bar_Deep_Links")
    public Boolean isTopbarEnabledForDeepLinks;

    @SerializedName("Open_External_Links_In_App")
    public Boolean openExternalLinksInApp;

    @SerializedName("Android_Open_Internal_Links_In_A_New_Screen")
    public Boolean openInternalLinksInANewScreen;

    @SerializedName("Enable_Progress_View")
    public Boolean enableProgressView;

    @SerializedName("Share_Button")
    public Boolean shareButton;

    @SerializedName("Enable_Webview_Transition_Animation")
    public Boolean enableWebviewTransitionAnimation;

    /**
     * Starts as true when the object is constructed, before validateFields processes it.
     */
    @SerializedName("Exit_App_With_Back_Button")
    public Boolean exitAppWithBackButton = true;

    @SerializedName("Show_Splash_Loading_Progress")
    public Boolean waitForContentToBeLoaded;

    @SerializedName("Android_Back_Button_Bar_App_Links")
    public Boolean isTopbarEnabledForAppLinks;

    @Override
    public void validateFields() {
        iOsPullToRefresh = AppConfig.checkAndConfigure(iOsPullToRefresh);
        androidPullToRefresh = AppConfig.checkAndConfigure(androidPullToRefresh);
        isTopbarEnabled = AppConfig.checkAndConfigure(isTopbarEnabled);
        enableProgressView = AppConfig.checkAndConfigure(enableProgressView);
        openExternalLinksInApp = AppConfig.checkAndConfigure(openExternalLinksInApp);
        shareButton = AppConfig.checkAndConfigure(shareButton);
        enableWebviewTransitionAnimation = AppConfig.checkAndConfigure(enableWebviewTransitionAnimation);
        exitAppWithBackButton = AppConfig.checkAndConfigure(exitAppWithBackButton);
        // This line and the deep-link and internal-link lines below are the only ones with an
        // explicit fallback (true, true and false); the rest use the one-argument form.
        waitForContentToBeLoaded = AppConfig.checkAndConfigure(waitForContentToBeLoaded, true);
        isTopbarEnabledForAppLinks = AppConfig.checkAndConfigure(isTopbarEnabledForAppLinks);
        isTopbarEnabledForDeepLinks = AppConfig.checkAndConfigure(isTopbarEnabledForDeepLinks, true);
        openInternalLinksInANewScreen = AppConfig.checkAndConfigure(openInternalLinksInANewScreen, false);
    }

    /**
     * Returns true only for an internal link while openInternalLinksInANewScreen is true; an
     * external link always gives false. The && short-circuits, so the flag is unboxed only for
     * internal links, and validateFields should have run before.
     */
    public boolean isOpenLinkInNewScreen(boolean isInternalLink){
        return (isInternalLink && openInternalLinksInANewScreen);

    }
}
