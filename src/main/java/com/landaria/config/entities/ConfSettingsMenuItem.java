package com.landaria.config.entities;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of the settings menu: a link to open, the logout entry, or the entry that resets the
 * configuration chosen on the selection screen.
 */
public class ConfSettingsMenuItem extends ConfBase {

    /**
     * The initializers apply when Gson builds the item with its no-arg constructor, since
     * AppConfig does not validate the settings menu.
     */
    @SerializedName("Label")
    public String label = "";

    /**
     * No initializer: a missing or unknown Type stays null, and the settings screen treats the
     * entry as a link.
     */
    @SerializedName("Type")
    public SettingsMenuType type;

    /**
     * Used only by link entries; logout and reset entries ignore it.
     */
    @SerializedName("URL")
    public String url = "";

    @Override
    public void validateFields() {
        label = AppConfig.checkAndConfigure(label);
        url = AppConfig.checkAndConfigure(url);
    }
}
