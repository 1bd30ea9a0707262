package com.landaria.config.entities;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped navigation bar visibility rules for the current URL. AppConfig gives an empty rule
 * array when the section is missing instead of validating it.
 */
public class ConfRegexTopBarVisibilityUsingCurrentURL {

    @SerializedName("Rules")
    public ConfRegexTopBarVisibilityUsingCurrentURLRule[] rules;

    /**
     * The array is kept as given; a null array leaves rules null.
     */
    public ConfRegexTopBarVisibilityUsingCurrentURL(ConfRegexTopBarVisibilityUsingCurrentURLRule[] rules) {
        this.rules = rules;
    }
}
