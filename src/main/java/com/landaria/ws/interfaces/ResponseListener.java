/*
 * Adapts Volley's JSON callbacks into typed results. onResponse parses the JSONObject into T with
 * UGson and passes it to onSuccess. Parse failures and network errors both end in onFail.
 */
package com.landaria.ws.interfaces;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.landaria.config.managers.MConfigSingletonBase;
import com.landaria.ws.utils.UGson;

import java.lang.reflect.ParameterizedType;

import org.json.JSONObject;

/**
 * Specific listener for making a response into a well defined class
 */
public abstract class ResponseListener<T> implements Response.Listener<JSONObject>, Response.ErrorListener {

    @Override
    public void onResponse(JSONObject data) {
        try {
            T result = UGson.fromJson(data.toString(), findClassParameterType());
            onSuccess(result);
        } catch (Exception e) {
            e.printStackTrace();
            onFail(new VolleyError("JSON parse err " + e.getMessage(), e));
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // initCause can be set only once, so only an error without a cause gets the wrong-app-key
        // exception attached.
        if (error.getCause() == null) {
            error.initCause(MConfigSingletonBase.ConfigErrorType.WRONG_APP_KEY.createAssociatedException("Wrong app key passed"));
        }
        onFail(error);
    }

    public abstract void onSuccess(T result);

    public abstract void onFail(VolleyError error);

    /**
     * Reads T from the direct generic superclass, so subclasses must name a concrete type, e.g.
     * new ResponseListener<AppConfig>(){...}; otherwise the cast throws and onResponse reports
     * onFail.
     */
    private Class<T> findClassParameterType() {
        return (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

}
