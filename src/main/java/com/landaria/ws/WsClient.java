/*
 * Sends JSON web service calls through a shared request manager. Each public method picks the HTTP
 * method and body. preWsCall then wraps them in a Volley request with an 8-second timeout, zero
 * retries and caching off. call hands the request to the manager, which is fetched lazily from
 * MRequest with the stored context. One ResponseListener receives both the parsed JSON on success
 * and any VolleyError.
 */
package com.landaria.ws;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.landaria.config.entities.AppConfig;
import com.landaria.utils.UString;
import com.landaria.ws.entities.userinfo.RUserInfoUpdate;
import com.landaria.ws.interfaces.ResponseListener;
import com.landaria.ws.interfaces.WsInterface;
import com.landaria.ws.managers.MRequest;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * The purpose of this class is to make web service calls.
 *
 * This class is responsible to build a JsonRequest with proper header and body.
 *
 * The response will be processed by {@link com.android.volley.toolbox.JsonObjectRequest}
 * */

public class WsClient implements WsInterface {

    private static final String TAG = UString.makeTag(WsClient.class);

    private Context mCtx;
    private static final int INITIAL_TIMEOUT_MS = 8000;
    /**
     * Fetched from MRequest on the first call and reused for later calls on this client.
     */
    private MRequest requestManager;

    public WsClient(Context ctx) {
        mCtx = ctx;
    }

    private WsClient() {
    }

    private void call(Context context, JsonObjectRequest request) {
        if (requestManager == null) {
            requestManager = MRequest.getInstance(context);
        }
        request.setShouldCache(false);
        requestManager.call(request);
    }

    private <T> void preWsCall(int method, String url, JSONObject params, final ResponseListener<T> responseListener, boolean useHeader) {
        JsonObjectRequest jsonRequest;
        // useHeader selects the header subclass. The four-argument overload always passes false,
        // so both public calls build a plain JsonObjectRequest.
        if (useHeader) {
            jsonRequest = new JsonObjectRequestWithHeaders(method, url, params, responseListener, responseListener);
        } else {
            jsonRequest = new JsonObjectRequest(method, url, params, responseListener, responseListener);
        }
        // no retries
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(INITIAL_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsonRequest.setShouldCache(false);
        call(mCtx, jsonRequest);
    }

    private <T> void preWsCall(int method, String url, JSONObject params, final ResponseListener<T> responseListener) {
        preWsCall(method, url, params, responseListener, false);
    }

    @Override
    public void getRemoteConfigFile(ResponseListener<AppConfig> responseListener, String url) {
        // GET with a null body, so Volley sends no request body.
        preWsCall(Request.Method.GET, url, null, responseListener);
    }

    @Override
    public void updateUserInfo(ResponseListener<RUserInfoUpdate> responseListener, String url, String oneSignalID, String deviceToken, String userName, boolean isDelete) {
        // A missing or empty url fails fast: the listener, if present, gets a VolleyError and no
        // request is sent.
        if (!UString.stringExists(url)) {
            if (responseListener != null)
                responseListener.onErrorResponse(new VolleyError("Url for user info is invalid."));
            return;
        }

        JSONObject params = new JSONObject();
        try {
            // Both IDs are always put. org.json removes a key whose value is null, so a null ID is
            // simply left out of the body.
            params.put("oneSignalID", oneSignalID);
            params.put("deviceToken", deviceToken);
            if(UString.stringExists(userName)) {
                params.put("userName", userName);
            }
        } catch (JSONException e) {
            // A JSON error is only logged, and the request still goes out with whatever params
            // were already set.
            Log.e(TAG, "OUPS :: failed to set params for update user info" + e.getMessage());
        }
        // isDelete true sends DELETE, otherwise POST; both carry the same body.
        preWsCall((isDelete ? Request.Method.DELETE : Request.Method.POST), url, params, responseListener);
    }
}
