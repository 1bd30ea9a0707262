/*
 * Volley JSON object request that WsClient builds when a call asks for headers. Only the
 * five-argument constructor is public. It passes its arguments to JsonObjectRequest and also keeps
 * them in this class's own fields. The other constructors are private and only forward to the
 * matching superclass constructor.
 */
package com.landaria.ws;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

public class JsonObjectRequestWithHeaders extends JsonObjectRequest {

    /**
     * Set only by the public constructor. The private constructors leave these at their defaults.
     */
    private int mMethod;
    private String mUrl;
    private JSONObject mJsonRequest;
    private Response.Listener<JSONObject> mListener;
    private Response.ErrorListener mErrorListener;


    public JsonObjectRequestWithHeaders(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        this.mMethod = method;
        this.mUrl = url;
        this.mJsonRequest = jsonRequest;
        this.mListener = listener;
        this.mErrorListener = errorListener;
    }

    private JsonObjectRequestWithHeaders(int method, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    private JsonObjectRequestWithHeaders(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
    }

    private JsonObjectRequestWithHeaders(int method, String url, String requestBody, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, requestBody, listener, errorListener);
    }

    private JsonObjectRequestWithHeaders(String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(url, jsonRequest, listener, errorListener);
    }

    /**
     * Replaces the request's finish hook with an empty body.
     */
    @Override
    protected void onFinish() {
    }
}
