package com.landaria.config.entities;

import java.util.HashMap;
import java.util.Locale;

/**
 * A text per language code, e.g. {"en": "Home", "de": "Start"}. As a Map, Gson reads the JSON
 * object straight into it through put.
 */
public class LocalizableLabel extends HashMap<String, String> {

    private static final String FALLBACK_LANGUAGE = "en";

    public LocalizableLabel() {
        super();
    }

    /**
     * The text for the device language; otherwise the English text, otherwise any text there
     * is; an empty label gives "".
     */
    public String getLocalizedLabel() {
        // Only the language part is used, so "de-AT" and "de-DE" devices both read the "de" entry.
        String text = get(Locale.getDefault().getLanguage());
        if (text != null) return text;

        text = get(FALLBACK_LANGUAGE);
        if (text != null) return text;

        // HashMap order is unspecified, so with several other languages the text picked here does
        // not follow JSON order.
        for (String value : values()) {
            // A JSON null value is skipped.
            if (value != null) return value;
        }
        return "";
    }
}
