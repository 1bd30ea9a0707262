package com.landaria.config.entities;

import com.google.gson.annotations.SerializedName;

import java.util.regex.Pattern;

/**
 * One redirect rule: a URL that fully matches regexPattern is handled as the redirect named by
 * type (see TRedirect).
 */
public class ConfRedirectItem extends ConfBase {

    @SerializedName("Regex")
    public String regex;

    @SerializedName("Type")
    public String type;

    /**
     * This field has no SerializedName, so it is built from regex in validateFields rather than
     * read from JSON.
     */
    public Pattern regexPattern;

    @Override
    public void validateFields() {
        // regex is normalised before it is compiled below, so regexPattern always reflects the
        // stored text, never the raw JSON value.
        regex = AppConfig.checkAndConfigure(regex);
        type = AppConfig.checkAndConfigure(type);
        // A missing regex compiles to an empty pattern; a malformed regex throws
        // PatternSyntaxException here.
        regexPattern = Pattern.compile(regex == null ? "" : regex);
    }
}
