/*
 * Error texts for startup failure and missing connectivity. validateFields turns missing texts
 * into empty strings, and writeValuesToPermanentStorage stores the non-empty ones through
 * UPersistent under fixed names.
 */
package com.landaria.config.entities;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.landaria.ws.utils.UPersistent;

public class ConfErrors extends ConfBase {

    @SerializedName("Unable_To_Start_Message")
    public String unableToStartMessage;
    @SerializedName("Unable_To_Start_Button")
    public String unableToStartButton;
    @SerializedName("No_Connection")
    public String noConnection;

    @Override
    public void validateFields() {
        unableToStartMessage = AppConfig.checkAndConfigure(unableToStartMessage);
        unableToStartButton = AppConfig.checkAndConfigure(unableToStartButton);
        noConnection = AppConfig.checkAndConfigure(noConnection);
    }

    /** Call when the values have been validated already **/
    public void writeValuesToPermanentStorage(Context context) {
        // This call needs validateFields first, because isEmpty on a null field would throw. Empty
        // texts are skipped, so any value stored earlier under that name is left in place.
        if (!unableToStartMessage.isEmpty())
            UPersistent.setString(context, unableToStartMessage, "UnableToStartMessage");

        if (!unableToStartButton.isEmpty())
            UPersistent.setString(context, unableToStartButton, "UnableToStartButton");

        if (!noConnection.isEmpty())
            UPersistent.setString(context, noConnection, "NoConnectionMessage");
    }
}
