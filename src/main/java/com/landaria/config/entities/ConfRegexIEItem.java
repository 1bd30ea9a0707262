package com.landaria.config.entities;

import com.google.gson.annotations.SerializedName;

import java.util.regex.Pattern;

/**
 * One regex rule: a URL that fully matches regexPattern is internal or external as isInternal
 * says. Social login and parameter injection exclusion rules use the same shape.
 */
public class ConfRegexIEItem extends ConfBase {

    @SerializedName("Regex")
    public String regex;

    /**
     * Boxed, so a missing Internal key stays null rather than false until validateFields handles
     * it.
     */
    @SerializedName("Internal")
    public Boolean isInternal;

    /**
     * This field has no SerializedName, so it is built from regex in validateFields rather than
     * read from JSON.
     */
    public Pattern regexPattern;

    @Override
    public void validateFields() {
        // regex is normalised first so that the pattern compiled below follows the stored text.
        regex = AppConfig.checkAndConfigure(regex);
        isInternal = AppConfig.checkAndConfigure(isInternal);
        // A missing regex compiles to an empty pattern, which matches() only accepts for an empty
        // URL; a malformed regex throws PatternSyntaxException here.
        regexPattern = Pattern.compile(regex == null ? "" : regex);
    }
}
