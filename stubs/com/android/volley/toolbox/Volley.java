/*
 * Stand-in for Android Volley's com.android.volley.toolbox.Volley: a started request queue on the
 * given HTTP stack.
 */
package com.android.volley.toolbox;

import android.content.Context;

import com.android.volley.RequestQueue;

public class Volley {

    public static RequestQueue newRequestQueue(Context context, HurlStack stack) {
        RequestQueue queue = new RequestQueue(stack != null ? stack : new HurlStack());
        queue.start();
        return queue;
    }
}
