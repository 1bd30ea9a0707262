package com.landaria.push;

import com.landaria.BuildConfig;

public enum PushProvider {
    OneSignal,
    Listrak,
    Klaviyo,
    None;

    /**
     * The provider name is the build's NOTIFICATION_PROVIDER, Klaviyo in this build. Any unknown
     * name would fall through to OneSignal.
     */
    public static PushProvider getPushProvider() {
        String pushProvider = BuildConfig.NOTIFICATION_PROVIDER;
        switch (pushProvider.toLowerCase()) {
            default:
            case "onesignal":
                return OneSignal;
            case "listrak":
                return Listrak;
            case "klaviyo":
                return Klaviyo;
            case "none":
                return None;
        }
    }
}
