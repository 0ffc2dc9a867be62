/*
 * Volley request that sends an optional text body and hands the reply back as a String. The
 * constructor builds the header map, encodes and maybe compresses the body, and sets up an
 * ErrorHandler. Volley then calls getHeaders and getBody when sending, parseNetworkResponse with
 * the raw reply, and finally deliverResponse or deliverError with the outcome. The header map is
 * shared between construction and sending, because compressing the body adds a Content-Encoding
 * entry that getHeaders later returns.
 */
package com.sollaren.customappbuilder.transport;

import android.content.Context;

import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringRequest extends Request<String> {
    private static final Logger Log = LoggerFactory.getLogger(StringRequest.class);

    private final Map<String, String> headers;
    private final byte[] requestBody;
    private final Response.Listener<String> responseListener;
    private final Response.Listener<TransportError> errorListener;
    private final ErrorHandler errorHandler;

    public StringRequest(Context context, String url,
                         Map<String, String> headers,
                         String requestBody,
                         int method,
                         String tag,
                         Response.Listener<String> responseListener,
                         Response.Listener<TransportError> errorListener)
            throws IOException {
        // The error listener given to Volley is null; failures reach errorListener through
        // errorHandler, which deliverError calls instead.
        super(method, url, null);

        if (responseListener == null) {
            throw new IllegalArgumentException("Must specify a responseListener");
        }
        if (errorListener == null) {
            throw new IllegalArgumentException("Must specify a errorListener");
        }

        // Headers must be assembled before the body is encoded, because encodeAndCompressBody may
        // add Content-Encoding to this same map.
        this.headers = HeaderUtils.addConnectionHeader(headers);
        HeaderUtils.addAcceptEncodingHeader(this.headers);
        HeaderUtils.addAcceptHeader(HeaderUtils.TEXT_CONTENT_TYPE, this.headers);

        this.requestBody = encodeAndCompressBody(requestBody, this.headers);
        this.responseListener = responseListener;
        this.errorListener = errorListener;

        // Caching is off, so each call goes to the network; the tag lets a caller cancel by tag
        // through the request queue.
        setShouldCache(false);
        setTag(tag);
        setRetryPolicy(new TransportRetryPolicy());

        errorHandler = new ErrorHandler();
        errorHandler.setParams(context, errorListener, null, this);

        // Internal builds log the full headers and the plain request body; other builds log
        // headers through toStringWithoutPiiHeaders and never log the body.
        if (BuildConfigUtils.isCabInternal()) {
            Log.debug("TX: {} {} {} {}", GsonRequest.methodToStr(method), url,
                    (this.headers != null) ? this.headers.toString() : "",
                    (requestBody != null) ? requestBody : "");
        } else {
            Log.debug("TX: {} {} {}", GsonRequest.methodToStr(method), url,
                    (this.headers != null) ? HeaderUtils.toStringWithoutPiiHeaders(this.headers) : "");
        }
    }

    /**
     * Returns null for a null or empty body, so getBody sends nothing. Otherwise the UTF-8 bytes
     * are compressed and the compressed form is kept only if strictly shorter. For example, a
     * 40-byte body that compresses to 52 bytes goes out as the 40 plain bytes with no
     * Content-Encoding header.
     */
    private byte[] encodeAndCompressBody(String body, Map<String, String> headers) throws IOException {
        if (Utilities.isNullOrEmpty(body)) {
            return null;
        }

        byte[] docBytes;
        try {
            docBytes = body.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                    body, "utf-8");
            // Rethrown so the constructor fails instead of building a request with no body.
            throw e;
        }

        // compress request body if it reduce the length
        byte[] compressedDocBytes = Utilities.compress(docBytes);
        if (compressedDocBytes.length < docBytes.length) {
            // update headers with Content-Encoding info
            HeaderUtils.addContentEncodingHeader(headers);
            docBytes = compressedDocBytes;
        }

        return docBytes;
    }

    @Override
    public void deliverError(VolleyError error) {
        errorHandler.deliverError(error);
    }

    @Override
    protected void deliverResponse(String response, Map<String, String> responseHeaders) {
        responseListener.onResponse(response, responseHeaders);
    }

    @Override
    public byte[] getBody() {
        return requestBody;
    }

    @Override
    public String getBodyContentType() {
        // The same text type is declared whether or not the body was compressed; compression shows
        // only in the Content-Encoding header.
        return HeaderUtils.TEXT_CONTENT_TYPE;
    }

    @Override
    public Map<String, String> getHeaders() {
        // headers comes from addConnectionHeader in the constructor, so Volley's default headers
        // are used only if that call returned null.
        if (headers != null) {
            return headers;
        } else {
            return super.getHeaders();
        }
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            // No Content and Not Modified replies have no body, so they succeed with a null string
            // and no cache entry; listeners must accept a null response.
            if (response.statusCode == HttpURLConnection.HTTP_NO_CONTENT ||
                    response.statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                Log.debug("RX: {} {}", response.statusCode,
                        (response.headers != null) ?
                                HeaderUtils.toStringWithoutPiiHeaders(response.headers) : "");
                return Response.success(null, null, response.headers);
            }

            // Any other reply must carry a text content type; otherwise it becomes a ParseError
            // wrapping ContentTypeException and goes out through deliverError.
            if (!HeaderUtils.isTextContentType(response.headers)) {
                Log.debug("RX: {} {}", response.statusCode,
                        (response.headers != null) ?
                                HeaderUtils.toStringWithoutPiiHeaders(response.headers) : "");
                return Response.error(new ParseError(new ContentTypeException(
                        "Missing TEXT Content-Type header")));
            }

            byte[] responseData;
            // Compressed replies are inflated before decoding, mirroring the compression applied
            // to the request body.
            if (HeaderUtils.isCompressedContentEncoding(response.headers)) {
                responseData = Utilities.decompress(response.data);
            } else {
                responseData = response.data;
            }

            // The charset is read from the reply's Content-Type header by Volley's
            // HttpHeaderParser.
            String parsed = new String(responseData,
                    HttpHeaderParser.parseCharset(response.headers));
            // The decoded body is logged only in internal builds.
            Log.debug("RX: {} {} {}", response.statusCode,
                    (response.headers != null) ?
                            HeaderUtils.toStringWithoutPiiHeaders(response.headers) : "",
                    BuildConfigUtils.isCabInternal() ? parsed : "");
            return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response), response.headers);

        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (IOException e) {
            return Response.error(new ParseError(e));
        }
    }

}
