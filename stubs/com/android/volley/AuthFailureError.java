/*
 * Stand-in for Android Volley's com.android.volley.AuthFailureError. The request's credentials could not be supplied.
 */
package com.android.volley;

public class AuthFailureError extends VolleyError {
}
