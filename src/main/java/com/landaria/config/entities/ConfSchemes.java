package com.landaria.config.entities;

import com.google.gson.annotations.SerializedName;

/**
 * One deep link scheme; URLs starting with "scheme://" leave the app.
 */
public class ConfSchemes extends ConfBase {

    @SerializedName("Scheme")
    public String scheme;

    @Override
    public void validateFields() {
        scheme = AppConfig.checkAndConfigure(scheme);
    }
}
