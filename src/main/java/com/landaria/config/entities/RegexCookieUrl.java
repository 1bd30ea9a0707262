package com.landaria.config.entities;

import com.google.gson.annotations.SerializedName;
import com.landaria.utils.UString;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson-mapped list of URL regexes on which the login cookie is looked for.
 */
public class RegexCookieUrl {

    /**
     * Null when the section has no Rules; getAllRules handles that.
     */
    @SerializedName("Rules")
    public ArrayList<UrlRegex> rules;

    /**
     * The regex texts in config order; missing entries and empty regexes are left out.
     */
    public List<String> getAllRules() {
        // A new list is built on every call, so callers may change it freely.
        List<String> allRules = new ArrayList<>();
        if (rules == null) return allRules;

        for (UrlRegex rule : rules) {
            if (rule != null && UString.stringExists(rule.getRegex())) {
                allRules.add(rule.getRegex());
            }
        }
        return allRules;
    }
}
