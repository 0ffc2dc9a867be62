/*
 * Stand-in for Android Volley's com.android.volley.Response, in the variant the app was written
 * against: a success carries the response headers, and listeners receive them.
 */
package com.android.volley;

import java.util.Map;

public class Response<T> {

    /** Receives a parsed response together with the response headers (null where none apply). */
    public interface Listener<T> {
        void onResponse(T response, Map<String, String> headers);
    }

    /** Receives the error of a request that was built with one. */
    public interface ErrorListener {
        void onErrorResponse(VolleyError error);
    }

    public final T result;
    public final Cache.Entry cacheEntry;
    public final Map<String, String> headers;
    public final VolleyError error;

    private Response(T result, Cache.Entry cacheEntry, Map<String, String> headers, VolleyError error) {
        this.result = result;
        this.cacheEntry = cacheEntry;
        this.headers = headers;
        this.error = error;
    }

    public static <T> Response<T> success(T result, Cache.Entry cacheEntry, Map<String, String> headers) {
        return new Response<>(result, cacheEntry, headers, null);
    }

    public static <T> Response<T> error(VolleyError error) {
        return new Response<>(null, null, null, error);
    }

    public boolean isSuccess() {
        return error == null;
    }
}
