package com.calririo.calririo.volley;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one Volley request queue of the app. It is built on the application context, so any
 * context may be passed, and the queue outlives the screen that first asked for it.
 */
public class VolleySingleton {
  private static VolleySingleton instance;
  private final RequestQueue requestQueue;

  private VolleySingleton(Context context) {
    requestQueue = Volley.newRequestQueue(context.getApplicationContext());
  }

  /**
   * synchronized, so two first calls on different threads cannot build two queues. The context
   * given in later calls is ignored.
   */
  public static synchronized VolleySingleton getInstance(Context context) {
    if (instance == null) {
      instance = new VolleySingleton(context);
    }
    return instance;
  }

  public <T> void addToRequest(Request<T> request) {
    requestQueue.add(request);
  }
}
