/*
 * Stand-in for Android Volley's com.android.volley.NetworkError. The connection failed (no HTTP response).
 */
package com.android.volley;

public class NetworkError extends VolleyError {
    public NetworkError(Throwable cause) {
        super(cause);
    }
}
