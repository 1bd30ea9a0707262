/*
 * Keeps one static Volley RequestQueue behind a lazily created singleton. call enqueues requests,
 * onDestroy cancels those with a tag, and getRequestQueue exposes the queue.
 */
package com.landaria.ws.managers;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

public class MRequest {

  private static MRequest instance;
  private static RequestQueue queue;

  private MRequest(Context context) {
    queue = Volley.newRequestQueue(context);
  }

  public static MRequest getInstance(Context context) {
    if(instance == null) {
      instance = new MRequest(context);
    }
    return instance;
  }

  public void call(JsonObjectRequest request) {
    queue.add(request);
  }

  public void call(StringRequest request) {
    queue.add(request);
  }

  public void onDestroy(Object tag) {
    queue.cancelAll(tag);
  }

  /**
   * Replaces the static queue without touching instance, so an existing instance then sends to the
   * new queue.
   */
  public static void init(Context context) {
    queue = Volley.newRequestQueue(context);
  }

  /**
   * Throws until getInstance or init has run once.
   */
  public static RequestQueue getRequestQueue() throws IllegalStateException {
    if (queue != null) {
      return queue;
    } else {
      throw new IllegalStateException("Not initialized");
    }
  }

}
