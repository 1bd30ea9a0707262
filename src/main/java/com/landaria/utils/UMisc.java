package com.landaria.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Miscellaneous static helpers.
 */
public class UMisc {

    private static final String TAG = UString.makeTag(UMisc.class);

    /**
     * MD5 of the string's UTF-8 bytes as 32 lowercase hex digits, e.g. "" gives
     * "d41d8cd98f00b204e9800998ecf8427e". A null string gives null.
     */
    public static String md5(String s) {
        if (s == null) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // UTF-8 bytes keep the hash independent of the platform's default charset.
            byte[] hash = digest.digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // %02x gives two digits per byte, 0x0a as "0a". A negative byte prints unsigned,
                // -1 as "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, e.getMessage());
            return null;
        }
    }

    /**
     * Determine if the color is "light" or "dark"
     *
     * @param color     Color to check brightness
     * @return boolean  If color provided is "light"
     */
    public static boolean isColorLight(int color) {
        // Perceived brightness with weights 0.299/0.587/0.114; a darkness of exactly 0.5 counts
        // as dark.
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        // White gives darkness 0 and black 1. Pure green (0,255,0) gives 0.413 and is light; pure
        // red gives 0.701 and is dark.
        return darkness < 0.5;
    }

    /**
     * Hides the soft keyboard of the activity the context belongs to; other contexts are ignored.
     */
    public static void hideSoftKeyboard(Context context) {
        if (!(context instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) context;
        View view = activity.getCurrentFocus();
        if (view == null) {
            // Without a focused view, the decor view's token still names the window whose keyboard
            // is hidden.
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
