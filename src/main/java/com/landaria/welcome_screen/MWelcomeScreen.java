/*
 * Stores in a private SharedPreferences file whether the welcome screen was confirmed, and decides
 * whether it should show. One lazily created instance is shared. isModalEnabled is true only when
 * a welcome URL is configured and confirmPressed has not yet stored true; the stored flag defaults
 * to false.
 */
package com.landaria.welcome_screen;

import android.content.Context;
import android.content.SharedPreferences;

import com.landaria.config.entities.AppConfig;
import com.landaria.utils.UString;

public class MWelcomeScreen {

    private static final String sharedPreferencesSubmittedKey = "welcome_screen_is_submitted";
    private static final String sharedPreferencesName = "welcome_screen";

    private static MWelcomeScreen mInstance;

    public static MWelcomeScreen instance() {
        if (mInstance == null) {
            mInstance = new MWelcomeScreen();
        }
        return mInstance;
    }

    private MWelcomeScreen() {
    }

    public boolean isModalEnabled(Context ctx) {
        return UString.stringExists(AppConfig.instance().general.welcomeScreenURL) && !isConfirmed(ctx);
    }

    void confirmPressed(Context ctx) {
        SharedPreferences sharedPref = getSharedPreferences(ctx);
        // apply writes to disk asynchronously, but the in-memory preferences change at once, so
        // isConfirmed sees true right away.
        sharedPref.edit().putBoolean(sharedPreferencesSubmittedKey, true).apply();
    }

    public boolean isConfirmed(Context ctx) {
        SharedPreferences sharedPref = getSharedPreferences(ctx);
        return sharedPref.getBoolean(sharedPreferencesSubmittedKey, false);
    }

    private SharedPreferences getSharedPreferences(Context ctx) {
        return ctx.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
    }

}
