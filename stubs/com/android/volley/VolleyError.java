/*
 * Stand-in for Android Volley's com.android.volley.VolleyError. In the variant the app was
 * written against it is unchecked: the app's requests override getHeaders() without a throws
 * clause while their callers still catch AuthFailureError around it.
 */
package com.android.volley;

public class VolleyError extends RuntimeException {
    public final NetworkResponse networkResponse;

    public VolleyError() {
        networkResponse = null;
    }

    public VolleyError(NetworkResponse response) {
        networkResponse = response;
    }

    public VolleyError(Throwable cause) {
        super(cause);
        networkResponse = null;
    }
}
