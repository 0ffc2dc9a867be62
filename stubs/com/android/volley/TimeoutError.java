/*
 * Stand-in for Android Volley's com.android.volley.TimeoutError. The connection or the read timed out.
 */
package com.android.volley;

public class TimeoutError extends VolleyError {
}
