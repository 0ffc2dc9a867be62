/*
 * Stand-in for Android Volley's com.android.volley.ParseError. The response could not be parsed.
 */
package com.android.volley;

public class ParseError extends VolleyError {
    public ParseError(NetworkResponse response) {
        super(response);
    }

    public ParseError(Throwable cause) {
        super(cause);
    }
}
