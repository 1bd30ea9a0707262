package com.landaria.config.entities;

import com.google.gson.annotations.SerializedName;
import com.landaria.utils.UString;

import java.util.regex.Pattern;

/**
 * One back bar visibility rule: when regex fully matches the page URL or its referrer, hidden
 * says whether the bar is hidden there.
 */
public class ConfRegexTopBarVisibilityRule {

    @SerializedName("Regex")
    public String regex;

    @SerializedName("Hidden")
    public Boolean hidden;

    /**
     * A rule without a regex, or a null URL, matches nothing. The section is not validated, so
     * the regex is compiled here; a malformed one throws PatternSyntaxException.
     */
    public boolean matches(String url) {
        if (url == null || !UString.stringExists(regex)) return false;
        return Pattern.compile(regex).matcher(url).matches();
    }
}
