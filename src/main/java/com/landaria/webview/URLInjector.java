/*
 * Adds configured query parameters to a URL unless the URL is excluded. The client calls this when
 * parameter injection is enabled.
 */
package com.landaria.webview;

import android.net.Uri;

import com.landaria.config.entities.AppConfig;
import com.landaria.config.entities.ConfRegexIEItem;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class URLInjector {

    public static String injectParameters(String url) {
        String parameterValue = AppConfig.instance().parameterInjection.parameter;

        // A null or empty URL yields an empty string even when injection is disabled.
        if (url == null || url.isEmpty()) {
            return "";
        }

        if (AppConfig.instance().parameterInjection.isEnabled && !isExcluded(url)) {

            //Prefix '?' if missing, so that parse() takes the parameter as a query
            String queryString = parameterValue;
            if (!queryString.startsWith("?"))
                queryString = "?" + queryString;

            Uri allParams = Uri.parse(queryString);
            Uri urlParams = Uri.parse(url.replaceAll("/$", ""));
            Uri.Builder newParams = urlParams.buildUpon();
            for (String param : allParams.getQuery().split("&")) {
                // split("=") breaks on every '=', so a pair such as k=a=b yields the value "a".
                String[] split = param.split("=");
                String name = split[0];
                String value = split.length > 1 ? split[1] : "";
                String paramValue = urlParams.getQueryParameter(name);
                if (paramValue == null) {
                    newParams.appendQueryParameter(name, value);
                }
            }
            url = newParams.build().toString();
        }
        return url;
    }

    /**
     * Blank pages, URLs that contain the full configured parameter string anywhere, and URLs fully
     * matched by any rule are excluded. The checks run in that order.
     */
    public static boolean isExcluded(String url) {
        ArrayList<ConfRegexIEItem> rules = AppConfig.instance().parameterInjection.rules;

        //Skip blank pages
        if (url.contains("about:blank"))
            return true;

        //Skip urls which already contain the parameter
        if (url.contains(AppConfig.instance().parameterInjection.parameter))
            return true;

        if (rules.size() > 0) {
            //Excluded if any rule matches the url
            for (int i = 0, size = rules.size(); i < size; i++) {
                ConfRegexIEItem rule = rules.get(i);
                Pattern p = rule.regexPattern;

                if (url != null && p != null) {
                    Matcher m = p.matcher(url);
                    if (m.matches()) {
                        return true;
                    }
                }

            }
        }

        return false;
    }

}
