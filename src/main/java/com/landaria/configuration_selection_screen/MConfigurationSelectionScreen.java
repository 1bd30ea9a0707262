/*
 * Keeps whether a configuration has been selected as one persistent boolean, read and written
 * through UPersistent under a single preferences key. The flag defaults to false when it was never
 * stored, so on a fresh install isModalEnabled returns true. configurationSelected sets the flag
 * and resetIsSelected clears it. Only isModalEnabled needs the lazily created singleton.
 */
package com.landaria.configuration_selection_screen;

import android.content.Context;

import com.landaria.ws.utils.UPersistent;

public class MConfigurationSelectionScreen {

    private static final String sharedPreferencesSubmittedKey = "configuration_selection_screen_is_submitted";

    private static MConfigurationSelectionScreen mInstance;

    public static MConfigurationSelectionScreen instance(){
        if(mInstance == null){
            mInstance = new MConfigurationSelectionScreen();
        }

        return mInstance;
    }

    private MConfigurationSelectionScreen() { }

    public boolean isModalEnabled(Context ctx){
        return !isSelected(ctx);
    }

    static void configurationSelected(Context ctx){
        UPersistent.setBoolean(ctx, true, sharedPreferencesSubmittedKey);
    }

    public static boolean isSelected(Context ctx){
        return UPersistent.getBoolean(ctx, sharedPreferencesSubmittedKey, false);
    }

    public static void resetIsSelected(Context ctx){
        UPersistent.setBoolean(ctx, false, sharedPreferencesSubmittedKey);
    }
}
