/*
 * Declares an empty public class with no fields or methods.
 */
package com.landaria.webview;

public class ISlideWebviewScollListener {
}
