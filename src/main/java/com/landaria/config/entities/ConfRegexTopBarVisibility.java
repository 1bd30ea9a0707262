package com.landaria.config.entities;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped rules that hide the back bar on some pages. AppConfig gives an empty rule array
 * when the section is missing instead of validating it.
 */
public class ConfRegexTopBarVisibility {

    @SerializedName("Rules")
    public ConfRegexTopBarVisibilityRule[] rules;

    /**
     * Gson does not need this constructor when reading JSON; AppConfig uses it to give the empty
     * default.
     */
    public ConfRegexTopBarVisibility(ConfRegexTopBarVisibilityRule[] rules) {
        this.rules = rules;
    }

    /**
     * Checks the url and the referrer (either may be null) against the rules marked hidden: true
     * as soon as one matches. With no rules nothing is hidden.
     */
    public boolean matchesAnyHidden(String url, String referrer) {
        if (rules == null) return false;

        for (ConfRegexTopBarVisibilityRule rule : rules) {
            // A rule with Hidden false or missing never hides the bar, even when it matches. A
            // JSON null entry in the array is skipped.
            if (rule == null || rule.hidden == null || !rule.hidden) continue;
            // The referrer counts as well, so a page reached from a matching page also hides the
            // bar.
            if (rule.matches(url) || rule.matches(referrer)) return true;
        }
        return false;
    }
}
