/*
 * Stand-in for Android Volley's com.android.volley.Request, in the variant the app was written
 * against: responses are delivered together with their headers (deliverResponse(T, Map)) and a
 * request can be reset() and queued again. Only the members the app calls.
 */
package com.android.volley;

import java.util.Collections;
import java.util.Map;

public abstract class Request<T> {

    /** HTTP methods the app sends. */
    public interface Method {
        int GET = 0;
        int POST = 1;
        int PUT = 2;
        int DELETE = 3;
    }

    private final int method;
    private final String url;
    private final Response.ErrorListener errorListener;
    private Object tag;
    private boolean shouldCache = true;
    private DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy();
    private volatile boolean canceled;

    public Request(int method, String url, Response.ErrorListener errorListener) {
        this.method = method;
        this.url = url;
        this.errorListener = errorListener;
    }

    public int getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public Request<?> setTag(Object tag) {
        this.tag = tag;
        return this;
    }

    public Object getTag() {
        return tag;
    }

    public final Request<?> setShouldCache(boolean shouldCache) {
        this.shouldCache = shouldCache;
        return this;
    }

    public Request<?> setRetryPolicy(DefaultRetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
        return this;
    }

    public DefaultRetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Makes a request that was sent (or cancelled) ready to be added to a queue again: the cancel
     * flag and the retry count start over.
     */
    public void reset() {
        canceled = false;
        retryPolicy.reset();
    }

    public Map<String, String> getHeaders() throws AuthFailureError {
        return Collections.emptyMap();
    }

    public String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }

    public byte[] getBody() throws AuthFailureError {
        return null;
    }

    protected abstract Response<T> parseNetworkResponse(NetworkResponse response);

    protected abstract void deliverResponse(T response, Map<String, String> headers);

    public void deliverError(VolleyError error) {
        if (errorListener != null) {
            errorListener.onErrorResponse(error);
        }
    }
}
