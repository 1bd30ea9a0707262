package com.landaria.helpers;

import android.app.Activity;

import com.landaria.config.managers.MConfigSingletonBase;
import com.landaria.utils.UIntents;

/**
 * Actions started from a screen on the user's behalf.
 */
public class HActivityAction {

    /**
     * Opens an email app addressed to the contact email that the config loading stored
     * (MConfigSingletonBase.getContactEmail). A null activity does nothing.
     */
    public static void startSendEmail(Activity activity) {
        if (activity == null) {
            return;
        }
        // Only the recipient comes from config; the other fields are passed empty.
        UIntents.openEmail(activity, MConfigSingletonBase.getContactEmail(activity), "", "", "");
    }
}
