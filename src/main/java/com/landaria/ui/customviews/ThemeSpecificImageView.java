/*
 * Switches the image between light and dark looks once, at construction, based on the app config's
 * Android theme. The activated state is off for light and on for dark. State-list drawables with
 * an activated state can then pick their dark variant.
 */
package com.landaria.ui.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.landaria.config.entities.AppConfig;
import com.landaria.config.entities.ConfStyling;
import com.landaria.ui.customviews.interfaces.IThemeSpecific;

public class ThemeSpecificImageView extends ImageView implements IThemeSpecific {

    public ThemeSpecificImageView(Context context) {
        super(context);
        init();
    }

    public ThemeSpecificImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ThemeSpecificImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Any theme value other than LIGHT, including an unrecognised one, takes the dark branch.
        if (ConfStyling.TAndroidTheme.LIGHT.isOfType(AppConfig.instance().styling.androidTheme)) setLightTheme();
        else setDarkTheme();
    }

    @Override public void setLightTheme() {
        setActivated(false);
    }

    @Override public void setDarkTheme() {
        setActivated(true);
    }
}
