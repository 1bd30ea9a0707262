package com.landaria.config.entities;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Gson-mapped settings menu: a titled list of entries shown on the settings screen. The section
 * stays null when the config has none.
 */
public class ConfSettingsMenu extends ConfBase {

    /**
     * The initializers apply when Gson builds the section with its no-arg constructor, since
     * AppConfig does not validate it.
     */
    @SerializedName("Label")
    public String label = "";

    /**
     * The initializer covers a missing Links key. An explicit JSON null still sets the field to
     * null.
     */
    @SerializedName("Links")
    public ArrayList<ConfSettingsMenuItem> links = new ArrayList<>();

    @Override
    public void validateFields() {
        label = AppConfig.checkAndConfigure(label);
        // A missing list becomes empty; a present one is passed through AppConfig.configure.
        if (links == null) links = new ArrayList<>();
        else links = (ArrayList<ConfSettingsMenuItem>) AppConfig.configure(links);
    }
}
