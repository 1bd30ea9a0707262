package com.landaria.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Static helpers for screen sizes and the window's bars.
 */
public class UScreen {

    /**
     * Converts dp to px with the device density, e.g. 25dp is 50px at 320dpi.
     */
    public static float convertDpToPixel(float dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // DENSITY_DEFAULT is 160, so the factor is densityDpi / 160, e.g. 2 at 320dpi. The result
        // is not rounded.
        return dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Height of the display in px.
     */
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Height of the status bar in px, 0 when the system defines none.
     */
    public static int getStatusBarHeight(Context context) {
        return getSystemDimension(context, "status_bar_height");
    }

    /**
     * Height of the bottom navigation bar in px, 0 when the system defines none.
     */
    public static int getNavBarHeight(Context context) {
        return getSystemDimension(context, "navigation_bar_height");
    }

    /**
     * Removes the title bar; call before setContentView.
     */
    public static void removeTitleBar(Activity activity) {
        // AppCompat activities take the feature through their support call, so it reaches their
        // own bar. Either way it must come before setContentView.
        if (activity instanceof AppCompatActivity) {
            ((AppCompatActivity) activity).supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
    }

    /**
     * Hides the status (notification) bar by making the window full screen.
     */
    public static void removeNotificationBar(Activity activity) {
        // The flag stays on the window until reEnableNotificationBar clears it.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Shows the status (notification) bar again after {@link #removeNotificationBar(Activity)}.
     */
    public static void reEnableNotificationBar(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private static int getSystemDimension(Context context, String name) {
        Resources resources = context.getResources();
        // The platform's own dimen is looked up by name. getIdentifier gives 0 when the name is
        // unknown, which maps to 0 px.
        int resourceId = resources.getIdentifier(name, "dimen", "android");
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }
}
