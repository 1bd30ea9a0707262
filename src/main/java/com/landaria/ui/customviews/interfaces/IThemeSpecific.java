/*
 * Views implementing this can switch between light and dark appearance.
 */
package com.landaria.ui.customviews.interfaces;

public interface IThemeSpecific {
    public void setLightTheme();
    public void setDarkTheme();
}
