/*
 * Lists the redirect kinds, each holding the lowercase string that config and urls use for it.
 * isType and getType both ignore case, so "Share" and "SHARE" both select SHARE. Both treat an
 * empty input as no match.
 */
package com.landaria.redirect;

import com.landaria.utils.UString;

public enum TRedirect {
    SHARE("share"),
    ALERTS_SETTINGS("alerts_settings"),
    ALERTS_INTERESTS("alerts_interests"),
    ALERTS_PUSHES("alerts_pushes"),
    TAB("tab"),
    URL("url");

    public String type;

    TRedirect(String type) {
        this.type = type;
    }

    /**
     * Lowercases both sides before comparing; returns false for an empty input instead of
     * comparing.
     */
    public boolean isType(String type) {
        if (!UString.stringExists(type)) {
            return false;
        }
        return this.type.toLowerCase().equals(type.toLowerCase());
    }

    /**
     * Compares the input with SHARE through TAB in declaration order and returns the first equal
     * one. It returns null for an empty string or for any other value.
     */
    public static TRedirect getType(String redirectType) {
        if (!UString.stringExists(redirectType)) {
            return null;
        }
        if (TRedirect.SHARE.type.equalsIgnoreCase(redirectType)) {
            return TRedirect.SHARE;
        }
        if (TRedirect.ALERTS_SETTINGS.type.equalsIgnoreCase(redirectType)) {
            return TRedirect.ALERTS_SETTINGS;
        }
        if (TRedirect.ALERTS_INTERESTS.type.equalsIgnoreCase(redirectType)) {
            return TRedirect.ALERTS_INTERESTS;
        }
        if (TRedirect.ALERTS_PUSHES.type.equalsIgnoreCase(redirectType)) {
            return TRedirect.ALERTS_PUSHES;
        }
        if (TRedirect.TAB.type.equalsIgnoreCase(redirectType)) {
            return TRedirect.TAB;
        }
        return null;
    }
}
