package com.landaria.utils;

import android.net.Uri;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helpers for URL strings.
 */
public class UUrl {

    private static final String TAG = UString.makeTag(UUrl.class);

    /**
     * URLs that are not pages to return to when walking back through the history.
     */
    private static final List<String> EXCEPTION_LIST = Arrays.asList("about:blank");

    /**
     * Same as {@link #urlsMatchOnPathAndQuery(String, String, boolean)} without the strict flag.
     */
    public static boolean urlsMatchOnPathAndQuery(String url1, String url2) {
        return urlsMatchOnPathAndQuery(url1, url2, false);
    }

    /**
     * Two URLs match when both exist and they have the same host (case ignored), path and query.
     * A trailing "/" on the path is ignored, so "https://a.com" matches "https://a.com/". The scheme
     * and the fragment are not compared, unless strict is set: then both URLs must also have the
     * same scheme and fragment, i.e. be the very same page and not only the same path and query.
     * URLs without a hierarchical form (e.g. "mailto:...") match only when equal.
     */
    public static boolean urlsMatchOnPathAndQuery(String url1, String url2, boolean strict) {
        // A null or empty URL never matches, not even another empty one.
        if (!UString.stringsExist(url1, url2)) {
            return false;
        }
        // Equal strings match here even when opaque, and in strict mode too.
        if (url1.equals(url2)) {
            return true;
        }

        Uri uri1 = Uri.parse(url1);
        Uri uri2 = Uri.parse(url2);
        // Opaque URIs have no authority or path to compare, so only string equality above matches
        // them.
        if (uri1.isOpaque() || uri2.isOpaque()) {
            return false;
        }

        // Parts are compared in encoded form, so "%7E" and "~" differ. The authority includes user
        // info and port. Queries compare as whole strings, so "a=1&b=2" does not match "b=2&a=1".
        if (!equalsIgnoreCase(uri1.getEncodedAuthority(), uri2.getEncodedAuthority())
                || !trimTrailingSlash(uri1.getEncodedPath()).equals(trimTrailingSlash(uri2.getEncodedPath()))
                || !emptyIfNull(uri1.getEncodedQuery()).equals(emptyIfNull(uri2.getEncodedQuery()))) {
            return false;
        }

        if (strict) {
            // Scheme case is ignored, and a missing fragment equals an empty one.
            return equalsIgnoreCase(uri1.getScheme(), uri2.getScheme())
                    && emptyIfNull(uri1.getEncodedFragment()).equals(emptyIfNull(uri2.getEncodedFragment()));
        }
        return true;
    }

    /**
     * True for a missing URL and for the URLs of the exception list (about:blank).
     */
    public static boolean isUrlInExceptionList(String url) {
        if (!UString.stringExists(url)) {
            // A missing URL counts as an exception, so history walks skip it like about:blank. The
            // list comparison is exact and case-sensitive.
            return true;
        }
        return EXCEPTION_LIST.contains(url);
    }

    /**
     * The decoded query parameters of a URL, each name with its values in order of appearance,
     * e.g. "mailto:a@b.c?subject=Hi%20there&cc=x" gives {subject=[Hi there], cc=[x]}. A parameter
     * without "=" has the value "". The map is mutable; a URL without query gives an empty map,
     * a null URL or a malformed escape gives null.
     */
    public static Map<String, List<String>> getQueryParams(String url) {
        if (url == null) {
            return null;
        }

        Map<String, List<String>> params = new LinkedHashMap<>();
        // The first '?' starts the query, and the fragment is cut off after it.
        int queryStart = url.indexOf('?');
        if (queryStart < 0) {
            return params;
        }

        String query = url.substring(queryStart + 1);
        int fragmentStart = query.indexOf('#');
        if (fragmentStart >= 0) {
            query = query.substring(0, fragmentStart);
        }

        try {
            // split drops trailing empty pieces, and empty ones from "&&" are skipped. "a=1&&b"
            // gives {a=[1], b=[""]}.
            for (String param : query.split("&")) {
                if (param.isEmpty()) {
                    continue;
                }
                // Only the first '=' splits, so "a=b=c" gives a=[b=c].
                int equalsIndex = param.indexOf('=');
                // URLDecoder turns '+' into a space. A malformed escape like "%zz" throws
                // IllegalArgumentException, and the whole result is null.
                String name = URLDecoder.decode(equalsIndex < 0 ? param : param.substring(0, equalsIndex), "UTF-8");
                String value = equalsIndex < 0 ? "" : URLDecoder.decode(param.substring(equalsIndex + 1), "UTF-8");

                // Repeated names collect every value: "a=1&a=2" gives a=[1, 2]. Names keep the
                // order of their first appearance.
                List<String> values = params.get(name);
                if (values == null) {
                    values = new ArrayList<>();
                    params.put(name, values);
                }
                values.add(value);
            }
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            Log.e(TAG, "Unable to parse the query of " + url + " :: " + e.getMessage());
            return null;
        }
        return params;
    }

    private static boolean equalsIgnoreCase(String s1, String s2) {
        return s1 == null ? s2 == null : s1.equalsIgnoreCase(s2);
    }

    private static String emptyIfNull(String s) {
        return s == null ? "" : s;
    }

    private static String trimTrailingSlash(String path) {
        String trimmed = emptyIfNull(path);
        // Every trailing slash goes: "/a//" gives "/a", and "/" gives "", so a root path equals a
        // missing one.
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }
}
