package com.landaria.config.entities;

import com.google.gson.annotations.SerializedName;

/**
 * What a settings menu entry does. Gson leaves the type null for any other value, which the
 * settings screen treats like a link.
 */
public enum SettingsMenuType {
    /**
     * Matching is exact: "LINK" or "Logout" do not match and leave the type null.
     */
    @SerializedName("link")
    LINK,
    @SerializedName("logout")
    LOGOUT,
    /** Clears the configuration chosen on the selection screen and restarts the app. */
    @SerializedName("reset_multiconfig")
    RESET_MULTICONFIG
}
