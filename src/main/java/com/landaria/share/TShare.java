/*
 * Classifies a url as one of the share targets. Each constant holds a readable name and one or
 * more regexes, compiled when the enum loads. matches() is true when any of a constant's patterns
 * matches the whole url. getType checks FB, TWITTER, WHATSAPP, EMAIL and PHONE in that order and
 * returns the first hit. A Facebook url is accepted only when the Facebook SDK is initialized;
 * otherwise the checks go on.
 */
package com.landaria.share;

import com.facebook.FacebookSdk;
import com.landaria.utils.UString;

import java.util.ArrayList;
import java.util.regex.Pattern;

public enum TShare {
    FB("facebook", "https?://([-\\w]+\\.)*facebook\\.com/dialog/share.*", "https?://([-\\w]+\\.)*facebook\\.com/sharer/sharer.php.*", "https?://([-\\w]+\\.)*facebook\\.com/sharer.php.*", "https?://([-\\w]+\\.)*facebook\\.com/dialog/feed.*"),
    TWITTER("twitter", "https?://([-\\w]+\\.)*twitter\\.com/share.*", "https?://([-\\w]+\\.)*twitter\\.com/intent/tweet.*"),
    WHATSAPP("whatsapp", "whatsapp://send?.*"),
    PHONE("phone", "tel:?.*"),
    EMAIL("email", "mailto:?.*"),
    ;


    private String humanreadableName;

    TShare(String humanreadableName, String... regexs) {
        this.humanreadableName = humanreadableName;
        for (int i = 0; i < regexs.length; i++) {
            this.patterns.add(Pattern.compile(regexs[i]));
        }
    }

    /**
     * Instance field initializers run before the constructor body, so this list already exists
     * when the constructor adds patterns to it.
     */
    private ArrayList<Pattern> patterns = new ArrayList<>();

    /**
     * Empty input gives false without testing any pattern.
     */
    public boolean matches(String url) {
        if (UString.stringExists(url)) {
            for (Pattern pattern : this.patterns) {
                if (pattern.matcher(url).matches()) {
                    return true;
                }
            }
        }
        return false;
    }

    public static TShare getType(String url) {
        if (!UString.stringExists(url)) {
            return null;
        }
        // Checking the SDK here keeps FB out of the share flow until the SDK can show its dialog.
        if (TShare.FB.matches(url) && FacebookSdk.isInitialized()) {
            return TShare.FB;
        }
        if (TShare.TWITTER.matches(url)) {
            return TShare.TWITTER;
        }
        if (TShare.WHATSAPP.matches(url)) {
            return TShare.WHATSAPP;
        }
        if (TShare.EMAIL.matches(url)) {
            return TShare.EMAIL;
        }
        if (TShare.PHONE.matches(url)) {
            return TShare.PHONE;
        }
        return null;
    }

    public String getHumanreadableName() {
        return this.humanreadableName;
    }
}
