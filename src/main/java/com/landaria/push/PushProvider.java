package com.landaria.push;

public enum PushProvider {
    OneSignal,
    Listrak,
    Klaviyo,
    None;

    /**
     * The provider name is fixed here, so this always returns Klaviyo. Any unknown name would fall
     * through to OneSignal.
     */
    public static PushProvider getPushProvider() {
        String pushProvider = "Klaviyo";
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
