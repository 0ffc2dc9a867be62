/*
 * Stand-in for Android Volley's com.android.volley.Cache: only the entry that
 * HttpHeaderParser.parseCacheHeaders builds. The app turns caching off, so nothing stores entries.
 */
package com.android.volley;

import java.util.Map;

public interface Cache {

    class Entry {
        public byte[] data;
        public String etag;
        public Map<String, String> responseHeaders;
    }
}
