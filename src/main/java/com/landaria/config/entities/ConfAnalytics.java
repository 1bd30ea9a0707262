/*
 * Analytics section holding a single identifier, and validation turns a missing id into an empty
 * string.
 */
package com.landaria.config.entities;

import com.google.gson.annotations.SerializedName;

public class ConfAnalytics extends ConfBase {

    @SerializedName("Facebook_Analytics_Id")
    public String facebookAnalyticsId;

    @Override
    public void validateFields() {
        facebookAnalyticsId = AppConfig.checkAndConfigure(facebookAnalyticsId);
    }
}
