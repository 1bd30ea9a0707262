/*
 * Factory returning a new WsClient for the given context on each call.
 */
package com.landaria.ws;

import android.content.Context;

import com.landaria.ws.interfaces.WsInterface;

public class WsBuilder {
    private static final boolean USE_SIMULATOR = false;

    public static final WsInterface build(Context ctx) {
        return new WsClient(ctx);
    }
}
