/*
 * Holds two permission flags, for push notifications and for location. validateFields gives
 * location a false fallback and checks push notifications with the one-argument form.
 */
package com.landaria.config.entities;

import com.google.gson.annotations.SerializedName;

public class ConfPermissions extends ConfBase {

    @SerializedName("iOS_Enable_Push_Notifications")
    public Boolean enablePushNotifications;

    @SerializedName("Android_Enable_Location")
    public Boolean enableLocation;

    @Override
    public void validateFields() {
        this.enableLocation = AppConfig.checkAndConfigure(this.enableLocation, false);
        this.enablePushNotifications = AppConfig.checkAndConfigure(this.enablePushNotifications);
    }

}
