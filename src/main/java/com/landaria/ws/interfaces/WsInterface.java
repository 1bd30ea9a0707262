package com.landaria.ws.interfaces;

import com.landaria.config.entities.AppConfig;
import com.landaria.ws.entities.userinfo.RUserInfoUpdate;

public interface WsInterface {

    /**
     * The listener receives the parsed AppConfig or the failure.
     */
    void getRemoteConfigFile(ResponseListener<AppConfig> listener, String api_secret);

    /**
     * The listener receives an RUserInfoUpdate, which carries no fields.
     */
    void updateUserInfo(ResponseListener<RUserInfoUpdate> listener,
                        String userId,
                        String wename,
                        String email,
                        String phone,
                        boolean markerValue);

}
