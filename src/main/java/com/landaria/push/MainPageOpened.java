/*
 * Keeps one persisted flag saying whether the main page has been opened, as a boolean in an
 * app-private preferences file. opened and clear write true or false through the shared setter,
 * and isOpened reads it back.
 */
package com.landaria.push;

import android.content.Context;
import android.content.SharedPreferences;

public class MainPageOpened {
    private static String sharedPreferencesName = "mainPageOpenedPreferences";
    private static String mainPageOpenedKey = "mainPageOpenedKey";

    public static void opened(Context context) {
        setMainPageOpened(context, true);
    }

    public static boolean isOpened(Context context) {
        // Going through the application context means any Context reaches the same file; a flag
        // never written reads as false.
        SharedPreferences sharedPreferences =  context.getApplicationContext().getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(mainPageOpenedKey, false);
    }
    public static void clear(Context context) {
        setMainPageOpened(context, false);
    }

    private static void setMainPageOpened(Context context, boolean opened) {
        SharedPreferences sharedPreferences =  context.getApplicationContext().getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(mainPageOpenedKey, opened);
        editor.apply();
    }
}
