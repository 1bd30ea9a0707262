package com.landaria.ui.config.managers;

import android.content.Context;

import com.android.volley.VolleyError;
import com.landaria.config.entities.AppConfig;
import com.landaria.config.managers.MConfigSingletonBase;
import com.landaria.ws.WsBuilder;
import com.landaria.ws.interfaces.ResponseListener;

/**
 * Config singleton for the UI layer; adds a static download entry point on top of
 * MConfigSingletonBase.
 */
public class MConfigSingleton extends MConfigSingletonBase {

    public MConfigSingleton(Context appContext) {
        super(appContext);
    }

    /**
     * Fetches the remote config at configUrl. A null ctx makes this a no-op and the listener is
     * never called. Caching happens before the success callback, so the listener sees the cached
     * data.
     */
    public static void downloadConfigFile(final Context ctx, String configUrl, final boolean cacheData,
                                             final IConfigSingletonSetupListener listener) {
        if (ctx != null) {
            WsBuilder.build(ctx).getRemoteConfigFile(new ResponseListener<AppConfig>() {
                @Override
                public void onSuccess(AppConfig data) {
                    /* Cache the returned configuration data, if requested. */
                    if (cacheData)
                        cacheRemoteFileData(ctx, data);

                    /* Notify the listener with success. */
                    if (listener != null)
                        listener.onConfigSingletonSetupSuccess();
                }

                // Maps the Volley error's cause class to a ConfigErrorType. The listener is only
                // notified when it is non-null.
                @Override
                public void onFail(VolleyError error) {
                    /* the setup operation failed. */
                    if (listener != null) {
                        /* Determine error type, according to exception cause. */
                        ConfigErrorType configErrorType = ConfigErrorType.
                                getAssociatedConfigErrorType(error.getCause().getClass());

                        /* propagate error type to the listener. */
                        listener.onConfigSingletonSetupFailed(configErrorType);
                    }
                }
            }, configUrl);
        }
    }

}
