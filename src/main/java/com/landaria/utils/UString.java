package com.landaria.utils;

/**
 * Static helpers for strings; every check is null-safe.
 */
public class UString {

    /**
     * Log tag for a class: its simple name.
     */
    public static String makeTag(Class<?> cls) {
        // Anonymous classes have an empty simple name, which gives an empty tag.
        return cls.getSimpleName();
    }

    /**
     * True when the string is neither null nor empty.
     */
    public static boolean stringExists(String string) {
        return string != null && !string.isEmpty();
    }

    /**
     * True when every given string exists; a null or empty argument list gives false.
     */
    public static boolean stringsExist(String... strings) {
        // An empty argument list gives false, so stringsExist() never means "all of none".
        if (strings == null || strings.length == 0) {
            return false;
        }
        for (String string : strings) {
            if (!stringExists(string)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when at least one of the given strings exists.
     */
    public static boolean atLeastOneStringExists(String... strings) {
        // An empty argument list falls through the loop to false.
        if (strings == null) {
            return false;
        }
        for (String string : strings) {
            if (stringExists(string)) {
                return true;
            }
        }
        return false;
    }
}
