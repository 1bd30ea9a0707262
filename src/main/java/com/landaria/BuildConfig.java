package com.landaria;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.example.storeapp";
    public static final String BUILD_TYPE = "release";
    public static final String CONFIG_FILE_ENDPOINT = "?key=YOUR_CONFIG_KEY";
    public static final String CONFIG_FILE_STARTPOINT = "https://config.example/api/config/";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "slideNormal";
    public static final String FLAVOR_app = "slide";
    public static final String FLAVOR_webview = "normal";
    public static final boolean IS_XWALK = false;
    public static final String NOTIFICATION_PROVIDER = "Klaviyo";
    public static final String USER_AGENT_APPEND = " Canvas-Android";
    public static final int VERSION_CODE = 20241001;
    public static final String VERSION_NAME = "5.0.13";
    public static final String klaviyo_public_api_key = "YOUR_KLAVIYO_PUBLIC_API_KEY";
    public static final String onesignal_app_id = "";
    public static final String status_bar_background_color = "#000000";
}
