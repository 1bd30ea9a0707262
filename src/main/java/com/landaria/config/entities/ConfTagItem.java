package com.landaria.config.entities;

import com.google.gson.annotations.SerializedName;

/**
 * One push notification tag.
 */
public class ConfTagItem extends ConfBase {

    @SerializedName("Id")
    public String id;

    /**
     * Tags that require login are switched off when the user is logged out.
     */
    @SerializedName("Requires_Login")
    public Boolean requiresLogin;

    @Override
    public void validateFields() {
        id = AppConfig.checkAndConfigure(id);
        // Missing means the tag stays on whether or not the user is logged in.
        requiresLogin = AppConfig.checkAndConfigure(requiresLogin, false);
    }
}
