/*
 * Contract for two web-service calls; each takes an endpoint URL and delivers its outcome through
 * a ResponseListener typed to the expected response.
 */
package com.landaria.ws.interfaces;

import com.landaria.config.entities.AppConfig;
import com.landaria.ws.entities.userinfo.RUserInfoUpdate;

public interface WsInterface {

    void getRemoteConfigFile(ResponseListener<AppConfig> listener, String url);

    void updateUserInfo(ResponseListener<RUserInfoUpdate> listener,
                        String url,
                        String oneSignalID,
                        String deviceToken,
                        String userName,
                        boolean isDelete);

}
