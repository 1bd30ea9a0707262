/*
 * Holds a printing switch and a regex. validateFields compiles the regex into regexPattern, using
 * an empty pattern when none is configured, so regexPattern is set only after that call.
 */
package com.landaria.config.entities;

import com.google.gson.annotations.SerializedName;

import java.util.regex.Pattern;

public class ConfPrinting extends ConfBase {

    @SerializedName("Enable_Printing")
    public Boolean isEnabled;

    @SerializedName("Regex")
    public String regex;

    public Pattern regexPattern;

    @Override
    public void validateFields() {
        isEnabled = AppConfig.checkAndConfigure(isEnabled, false);
        regex = AppConfig.checkAndConfigure(regex);
        regexPattern = Pattern.compile(regex == null ? "" : regex);
    }
}
