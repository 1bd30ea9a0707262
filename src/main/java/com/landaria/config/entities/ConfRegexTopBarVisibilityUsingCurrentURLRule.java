package com.landaria.config.entities;

import com.google.gson.annotations.SerializedName;

/**
 * One navigation bar visibility rule for the current URL; read and kept with the config, not
 * evaluated by the app.
 */
public class ConfRegexTopBarVisibilityUsingCurrentURLRule {

    @SerializedName("Regex")
    public String regex;

    /**
     * Boxed, so a missing Hidden key stays null rather than false.
     */
    @SerializedName("Hidden")
    public Boolean hidden;
}
