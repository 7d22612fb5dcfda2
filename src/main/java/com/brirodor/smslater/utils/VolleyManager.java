/*
 * Holds one Volley RequestQueue for the process, built lazily. getInstance keeps the first Context
 * passed to it and ignores later ones.
 */
package com.brirodor.smslater.utils;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class VolleyManager {
    private static VolleyManager instance;
    private static Context appContext;
    private RequestQueue requestQueue;

    private VolleyManager(Context context) {
        appContext = context;
        requestQueue = getRequestQueue();
    }

    // 单例模式，避免多处定义
    public static synchronized VolleyManager getInstance(Context context) {
        // getInstance is synchronized, so concurrent first calls still create only one instance.
        if (instance == null) {
            instance = new VolleyManager(context);
        }
        return instance;
    }

    public void addToRequestQueue(Request request) {
        getRequestQueue().add(request);
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Building the queue from the application context keeps it from holding an Activity.
            requestQueue = Volley.newRequestQueue(appContext.getApplicationContext());
        }
        return requestQueue;
    }
}
