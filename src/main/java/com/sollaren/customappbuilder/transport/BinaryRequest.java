/*
 * A Volley request that sends an optional raw byte body and returns the response as raw bytes, or
 * as a decoded Bitmap when clazz is Bitmap. The constructor checks both listeners, fixes the
 * headers, content type, tag and retry policy, and turns caching off. It also binds a plain
 * ErrorHandler to errorListener, and deliverError forwards every failure to it. Volley calls
 * getHeaders, getBody and getBodyContentType to send the request. It then calls
 * parseNetworkResponse off the main thread, and deliverResponse with the parsed value.
 */
package com.sollaren.customappbuilder.transport;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BinaryRequest<T> extends Request<T>
{
    private static final Logger Log = LoggerFactory.getLogger(BinaryRequest.class);

    private final byte[] requestBody;
    private final Map<String, String> headers;
    private final Response.Listener<T> responseListener;
    private final Response.Listener<TransportError> errorListener;
    private final String contentTypeHeader;
    private final Class<T> responseClass;
    private final ErrorHandler errorHandler;

    public BinaryRequest(Context context, String url, Map<String, String> requestHeaders, String contentType, byte[] body, int method, String tag, Class<T> clazz, Response.Listener<T> responseListener, Response.Listener<TransportError> errorListener)
    {
        // The Volley error listener is null because failures reach errorListener only through the
        // deliverError override.
        super(method, url, null); // Request errors are not handled here

        if (responseListener == null)
        {
            throw new IllegalArgumentException("Must specify a responseListener");
        }

        if (errorListener == null)
        {
            throw new IllegalArgumentException("Must specify a errorListener");
        }

        responseClass = clazz;

        // We have to deal with the case for headers being null - OK for no-header requests
        headers = HeaderUtils.addConnectionHeader(requestHeaders);
        contentTypeHeader = contentType;

        HeaderUtils.addAcceptHeader("application/octet-stream", headers);

        requestBody = body;
        this.responseListener = responseListener;
        this.errorListener = errorListener;

        // Caching is off, so every call goes to the network.
        setShouldCache(false);

        setTag(tag);
        setRetryPolicy(new TransportRetryPolicy());

        errorHandler = new ErrorHandler();
        // Passing null for Gson makes setParams build a default one. Passing this lets JSON error
        // replies carry the request.
        errorHandler.setParams(context, errorListener, null, this);

        Log.debug("TX: {} {} {}", GsonRequest.methodToStr(method), url, headers != null ? headers.toString() : "");
    }

    /**
     * Just get the bytes from the response
     *
     * @param response NetworkResponse
     *
     * @return Response
     */
    @SuppressWarnings("unchecked")
    private Response<T> doParse(NetworkResponse response)
    {
        // Nothing is returned for requests that sent a body
        if (requestBody != null)
        {
            // For uploads the success value is null whatever responseClass is, so listeners must
            // accept null.
            return Response.success(null, HttpHeaderParser.parseCacheHeaders(response), null);
        }

        byte[] bytes = response.data;

        // Bitmaps are decoded from the response bytes
        if (responseClass == Bitmap.class)
        {
            // decodeByteArray returns null for bytes it cannot decode as an image, and that case
            // is reported as a ParseError.
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

            if (bitmap == null)
            {
                return Response.error(new ParseError(response));
            }
            else
            {
                return Response.success((T) bitmap, HttpHeaderParser.parseCacheHeaders(response), null);
            }
        }
        else
        {
            // The cast is unchecked, so for any class other than Bitmap, T must be byte[].
            // Otherwise the mismatch only shows up where the listener uses the value.
            return Response.success((T) bytes, HttpHeaderParser.parseCacheHeaders(response), null);
        }
    }

    @Override
    public void deliverError(VolleyError error)
    {
        errorHandler.deliverError(error);
    }

    @Override
    protected void deliverResponse(T response, Map<String, String> headers)
    {
        responseListener.onResponse(response, headers);
    }

    @Override
    public byte[] getBody()
    {
        return requestBody;
    }

    @Override
    public String getBodyContentType()
    {
        // Falls back to octet-stream when the constructor was given no content type.
        return contentTypeHeader != null ? contentTypeHeader : "application/octet-stream";
    }

    @Override
    public Map<String, String> getHeaders()
    {
        // When headers is null, Volley's default request headers are used.
        return headers == null ? super.getHeaders() : headers;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response)
    {
        try
        {
            Log.debug("RX: {} {}", response.statusCode, response.headers != null ? response.headers.toString() : "");

            return doParse(response);
        }
        catch (OutOfMemoryError e)
        {
            // Catching OutOfMemoryError turns an oversized image into a ParseError delivered
            // through deliverError, rather than an error thrown on Volley's network thread.
            VolleyLog.e("Caught OOM for %d byte image, url=%s", response.data.length, getUrl());

            return Response.error(new ParseError(e));
        }
    }
}
