/*
 * Plain view that reads the app config's Android theme once, at construction. It sets the
 * activated state off for light and on for any other theme. Backgrounds with an activated state
 * can then swap to their dark variant.
 */
package com.landaria.ui.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.landaria.config.entities.AppConfig;
import com.landaria.config.entities.ConfStyling;
import com.landaria.ui.customviews.interfaces.IThemeSpecific;

public class ThemeSpecificView extends View implements IThemeSpecific {

    public ThemeSpecificView(Context context) {
        super(context);
        init();
    }

    public ThemeSpecificView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ThemeSpecificView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        if (ConfStyling.TAndroidTheme.LIGHT.isOfType(AppConfig.instance().styling.androidTheme)) setLightTheme();
        else setDarkTheme();
    }

    @Override public void setLightTheme() {
        // Being activated stands for dark and not activated for light, the same as the image
        // variant.
        setActivated(false);
    }

    @Override public void setDarkTheme() {
        setActivated(true);
    }
}
