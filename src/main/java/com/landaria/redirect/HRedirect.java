/*
 * Maps an incoming url to a redirect action. getType tests the url against the regex of each
 * configured redirect item from the AppConfig singleton, in list order, and returns the kind of
 * the first item that matches. performNativeShare reads the "url" and "text" query values and
 * passes them to the platform share sheet. performNativeAlerts asks the main activity's tab holder
 * to show the alert tabs for a redirect.
 */
package com.landaria.redirect;

import android.content.Context;

import com.landaria.config.entities.AppConfig;
import com.landaria.config.entities.ConfRedirect;
import com.landaria.config.entities.ConfRedirectItem;
import com.landaria.ui.activities.MainActivity;
import com.landaria.utils.UIntents;
import com.landaria.utils.UString;
import com.landaria.utils.UUrl;

import java.util.List;
import java.util.Map;

public class HRedirect {

    // Checks if the given url is from one of the certain types.
    public static TRedirect getType(String url) {
        // Returns null for an empty url, for an empty item list, or when no item matches.
        if (!UString.stringExists(url)) {
            return null;
        }
        ConfRedirect conf = AppConfig.instance().redirect;
        if (conf.items.size() == 0) {
            return null;
        }
        for (ConfRedirectItem item : conf.items) {
            // Null items and items without a compiled pattern are skipped. matches() must cover
            // the whole url, not just part of it. The item's type string is then resolved by
            // TRedirect.getType, which gives null for a string it does not know.
            if (item != null && item.regexPattern != null && item.regexPattern.matcher(url).matches()) {
                return TRedirect.getType(item.type);
            }
        }
        return null;
    }

    public static void performNativeShare(Context context, String url) {
        if (!UString.stringExists(url)) {
            return;
        }

        String textToShare = "";
        String redirectLink = null;

        // If the query can't be parsed, nothing is shared.
        Map<String, List<String>> redirectParams = UUrl.getQueryParams(url);
        if (redirectParams == null) {
            return;
        }

        List<String> items;
        // For a repeated key only the first value is used, e.g. "?url=a&url=b" shares "a".
        if ((items = redirectParams.get(TRedirectKey.URL.key)) != null && items.size() != 0) {
            redirectLink = items.get(0);
        }


        if ((items = redirectParams.get(TRedirectKey.TEXT.key)) != null && items.size() != 0) {
            textToShare = items.get(0);
        }

        // The "url" query value is the link to share; without one the given url is shared.
        UIntents.shareLinkWithText(context, redirectLink != null ? redirectLink : url, textToShare);
    }

    public static void performNativeAlerts(Context context, TRedirect redirect) {
        // The context must be a MainActivity; any other context throws ClassCastException here.
        MainActivity activity = (MainActivity) context;
        activity.getHTabs().showAlertTabs(redirect);
    }
}
