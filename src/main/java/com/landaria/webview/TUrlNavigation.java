/*
 * Two-valued tag that separates internal from external URL navigation.
 */
package com.landaria.webview;

public enum TUrlNavigation {
    INTERNAL,
    EXTERNAL
}
