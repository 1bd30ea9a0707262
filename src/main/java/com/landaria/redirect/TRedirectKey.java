/*
 * Query parameter names that HRedirect.performNativeShare reads from a redirect url.
 */
package com.landaria.redirect;

public enum TRedirectKey {
    URL("url"),
    TEXT("text"),
    ;

    public String key;

    TRedirectKey(String key) {
        this.key = key;
    }
}
