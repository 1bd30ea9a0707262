/*
 * Holds two public string constants, one named for CSS and one for JS.
 */
package com.landaria.injecting;

public class TOptimizationCode {
    public static final String CSS = "";
    public static final String JS = "";
}
