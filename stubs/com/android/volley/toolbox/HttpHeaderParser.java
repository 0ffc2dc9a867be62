/*
 * Stand-in for Android Volley's com.android.volley.toolbox.HttpHeaderParser: the charset of a
 * Content-Type header and the cache entry of a response.
 */
package com.android.volley.toolbox;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;

import java.util.Map;

public class HttpHeaderParser {
    private static final String DEFAULT_CONTENT_CHARSET = "ISO-8859-1";

    /** The charset parameter of Content-Type, or ISO-8859-1 (HTTP's default) when there is none. */
    public static String parseCharset(Map<String, String> headers) {
        String contentType = (headers != null) ? headers.get("Content-Type") : null;
        if (contentType != null) {
            for (String param : contentType.split(";")) {
                String[] pair = param.trim().split("=", 2);
                if (pair.length == 2 && pair[0].trim().equalsIgnoreCase("charset")) {
                    return pair[1].trim();
                }
            }
        }
        return DEFAULT_CONTENT_CHARSET;
    }

    public static Cache.Entry parseCacheHeaders(NetworkResponse response) {
        Cache.Entry entry = new Cache.Entry();
        entry.data = response.data;
        entry.responseHeaders = response.headers;
        if (response.headers != null) {
            entry.etag = response.headers.get("ETag");
        }
        return entry;
    }
}
