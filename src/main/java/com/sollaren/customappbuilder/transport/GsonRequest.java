/*
 * Builds a Volley request that sends a UTF-8 body, compressed when that makes it smaller, and
 * turns a JSON response into an instance of a given class using a Gson set up with date and time
 * adapters. The constructor prepares everything up front: the Gson, the headers, the encoded body,
 * the retry policy and the error handler. Volley then reads the body, headers and content type
 * through the overridden getters and parses the reply in parseNetworkResponse. It hands the result
 * to deliverResponse, and every failure to the IErrorHandler, which shares this request's Gson and
 * error listener. Outside internal builds, logging hides the URL unless asked and drops PII
 * headers.
 */
package com.sollaren.customappbuilder.transport;

import android.content.Context;
import android.text.TextUtils;

import com.sollaren.customappbuilder.models.CustomDateTime;
import com.sollaren.customappbuilder.models.FormFieldDataTypeAdapterFactory;
import com.sollaren.customappbuilder.models.ISOCustomDateTimeTypeAdapter;
import com.sollaren.customappbuilder.models.ISODateTimeTypeAdapter;
import com.sollaren.customappbuilder.models.ISODateTypeAdapter;
import com.sollaren.customappbuilder.models.ISOLocalTimeTypeAdapter;
import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A request for getting a parsed <T> response into an object.
 */

public class GsonRequest<T> extends Request<T> {

    private static final Logger Log = LoggerFactory.getLogger(GsonRequest.class);
    /**
     * Longest stretch of response body that gets logged. A body of 5000 characters is logged as
     * its first 2048; one of 100 characters is logged whole.
     */
    private static final int MAX_LOG_RESPONSE_LENGTH = 2048;
    private final Gson gson;
    private final Class<T> responseClass;
    private final Response.Listener<T> responseListener;
    private final Response.Listener<TransportError> errorListener;
    /**
     * When the caller passes a map, this is that same map, so the Connection, Accept-Encoding,
     * Accept and possibly Content-Encoding entries added here also appear in the caller's map.
     */
    private final Map<String, String> headers;
    /**
     * Null for a null or empty body; otherwise the UTF-8 bytes, replaced by the compressed bytes
     * only when those are shorter.
     */
    private final byte[] requestBody;
    private IErrorHandler errorHandler;
    private String contentType;
    private boolean logRequestBody;
    private boolean logRequestUrl;

    /**
     * Delegates with skipCompression false, so request bodies are compressed whenever that shrinks
     * them.
     */
    public GsonRequest(Context context,
                       String url,
                       Map<String, String> headers,
                       String requestBody,
                       int method,
                       String contentType,
                       String tag,
                       boolean logRequestBody,
                       boolean logRequestUrl,
                       Class<T> responseClass,
                       IErrorHandler errorHandler,
                       Response.Listener<T> responseListener,
                       Response.Listener<TransportError> errorListener) throws IOException {
        this(context,
                url,
                headers,
                requestBody,
                method,
                contentType,
                tag,
                logRequestBody,
                logRequestUrl,
                false,       //   skipCompression
                responseClass,
                errorHandler,
                responseListener,
                errorListener);
    }

    public GsonRequest(Context context,
                       String url,
                       Map<String, String> headers,
                       String requestBody,
                       int method,
                       String contentType,
                       String tag,
                       boolean logRequestBody,
                       boolean logRequestUrl,
                       boolean skipCompression,     //   when true, the request body is sent uncompressed
                       Class<T> responseClass,
                       IErrorHandler errorHandler,
                       Response.Listener<T> responseListener,
                       Response.Listener<TransportError> errorListener) throws IOException {
        // Volley's own error listener is left null because deliverError is overridden to route
        // every error through the IErrorHandler.
        super(method, url, null);           //   null sets the error listener on super to null, as we are using our own

        // Both listeners are required: a null one fails construction with
        // IllegalArgumentException.
        if (responseListener == null) {
            throw new IllegalArgumentException("Must specify a responseListener");
        }

        if (errorListener == null) {
            throw new IllegalArgumentException("Must specify a errorListener");
        }

        //	create gson object
        GsonBuilder gsonBuilder = new GsonBuilder();
        // TransportError also acts as the exclusion strategy that decides which fields Gson skips.
        gsonBuilder.setExclusionStrategies(new TransportError());
        gsonBuilder.registerTypeAdapter(Date.class, new ISODateTypeAdapter());                  //	for date fields
        gsonBuilder.registerTypeAdapter(DateTime.class, new ISODateTimeTypeAdapter());          //	for datetime fields
        gsonBuilder.registerTypeAdapter(LocalTime.class, new ISOLocalTimeTypeAdapter());        //  for time fields
        gsonBuilder.registerTypeAdapter(CustomDateTime.class, new ISOCustomDateTimeTypeAdapter()); //  for CustomDateTime fields
        gsonBuilder.registerTypeAdapterFactory(new FormFieldDataTypeAdapterFactory(false));     //  for typeless fields
        this.gson = gsonBuilder.create();

        //	set fields
        this.responseClass = responseClass;
        // A null map becomes a new HashMap here, so later header steps always have a map to write
        // into.
        this.headers = HeaderUtils.addConnectionHeader(headers);
        HeaderUtils.addAcceptEncodingHeader(this.headers);
        HeaderUtils.addAcceptHeader(HeaderUtils.JSON_CONTENT_TYPE, this.headers);
        // Must run after the header map exists, because a shrinking compression adds the
        // Content-Encoding header to it.
        this.requestBody = encodeAndCompressBody(requestBody, this.headers, skipCompression);
        this.responseListener = responseListener;
        this.errorListener = errorListener;
        this.setShouldCache(false);     //  disable Volley cache
        this.setTag(tag);

        //  retry on server errors, temporary unavailability and errors without a message
        TransportRetryPolicy retryPolicy = new TransportRetryPolicy();
        // The empty string makes errors that carry no message retryable too.
        retryPolicy.addRetryableErrorMessage("server_error");
        retryPolicy.addRetryableErrorMessage("temporarily_unavailable");
        retryPolicy.addRetryableErrorMessage("");
        this.setRetryPolicy(retryPolicy);

        //  create an error handler
        this.errorHandler = (errorHandler == null) ? new ErrorHandler() : errorHandler;
        // Placed after gson and errorListener are assigned, since the handler receives both
        // together with the context and this request.
        this.errorHandler.setParams(context, this.errorListener, this.gson, this);

        //	if the content type is passed in and it overrides the default, change it
        this.contentType = (Utilities.isNullOrEmpty(contentType)) ? HeaderUtils.JSON_CONTENT_TYPE : contentType;

        //  whether we log the request body
        this.logRequestBody = logRequestBody;

        this.logRequestUrl = logRequestUrl;

        //  log the request before it is sent
        if (BuildConfigUtils.isCabInternal()) {
            // Internal builds log the full URL and every header, plus the original uncompressed
            // body string when logRequestBody is set.
            Log.debug("TX: {} {} {} {}",
                    methodToStr(method),
                    url,
                    (this.headers != null) ? this.headers.toString() : "",
                    (requestBody != null && logRequestBody) ? requestBody : "");
        } else {
            // Other builds show the URL only when logRequestUrl is set and pass the headers
            // through the PII filter.
            Log.debug("TX: {} {} {}",
                    methodToStr(method),
                    (logRequestUrl) ? url : "URL HIDDEN",
                    (this.headers != null) ? HeaderUtils.toStringWithoutPiiHeaders(this.headers) : "");
        }
    }

    /**
     * For example, a 12-byte body whose compressed form is 30 bytes is sent raw with no
     * Content-Encoding header, while a 4000-byte body that compresses to 900 bytes is sent
     * compressed.
     */
    private byte[] encodeAndCompressBody(String requestBody, Map<String, String> headers, boolean skipCompression) throws IOException {
        // With no body, getBody returns null and no Content-Encoding header is ever added.
        if (Utilities.isNullOrEmpty(requestBody)) {
            return null;
        }
        byte[] bytesToReturn = null;
        try {
            bytesToReturn = requestBody.getBytes(HeaderUtils.PROTOCOL_CHARSET);
        } catch (UnsupportedEncodingException uee) {
            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody,
                    HeaderUtils.PROTOCOL_CHARSET);
            // Rethrown so that construction fails instead of sending a request without a body.
            throw uee;
        }

        if (!skipCompression) {    //  compress only if it makes the body smaller
            byte[] compressedBody = Utilities.compress(bytesToReturn);
            // The comparison is strict: a compressed result of equal length keeps the raw bytes.
            if (compressedBody.length < bytesToReturn.length) {
                bytesToReturn = compressedBody;
                HeaderUtils.addContentEncodingHeader(headers);
            }
        }
        return bytesToReturn;
    }

    /**
     * Only the four methods listed get a name; any other Volley method code logs as UNKNOWN.
     */
    public static String methodToStr(int method) {
        switch (method) {
            case Method.GET:
                return "GET";

            case Method.POST:
                return "POST";

            case Method.PUT:
                return "PUT";

            case Method.DELETE:
                return "DELETE";

            default:
                return "UNKNOWN";
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        // Receives network errors and the ParseErrors built in parseNetworkResponse alike.
        this.errorHandler.deliverError(error);
    }

    @Override
    protected void deliverResponse(T result, Map<String, String> response) {
        // The result may be null after a 204 or 304 or when the body is empty; the response
        // headers are passed along with it.
        this.responseListener.onResponse(result, response);
    }

    @Override
    public byte[] getBody() {
        return this.requestBody;
    }

    @Override
    public String getBodyContentType() {
        return this.contentType;
    }

    @Override
    public Map<String, String> getHeaders() {
        // In practice returns the map built in the constructor, including any Content-Encoding
        // entry added by the body encoding.
        return (this.headers != null) ? this.headers : super.getHeaders();
    }

    /*
        A non-empty body is only accepted when the Content-Type header matches JSON_CONTENT_TYPE (spaces and case ignored)
     */
    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        // Stays null unless a non-empty body is parsed, so callers must handle a null result on
        // success.
        T parsed = null;
        try {
            //	no body for 204 No Content and 304 Not Modified
            if ((response.statusCode == 204) ||
                    (response.statusCode == 304)) {
                Log.debug("RX: {} {}", response.statusCode, (response.headers != null) ? HeaderUtils.toStringWithoutPiiHeaders(response.headers) : "");
                // Succeeds with a null result and no cache entry, and skips the content-type check
                // and decoding.
                return Response.success(parsed, null, response.headers);
            }

            //  make sure the response had the content type we expected
            if ((response.data != null) &&
                    (response.data.length > 0) &&
                    (!HeaderUtils.isJsonContentType(response.headers))) {
                Log.debug("RX: {} {}", response.statusCode, (response.headers != null) ? HeaderUtils.toStringWithoutPiiHeaders(response.headers) : "");
                // The check ignores spaces and case: "application/json; charset=UTF-8" matches,
                // but "application/json" without a charset does not. An empty body skips the check
                // entirely.
                return Response.error(new ParseError(new ContentTypeException("Missing JSON Content-Type header")));
            }

            //  check to see if the body was compressed
            byte[] responseData = response.data;
            // This runs after the content-type check, so that check always sees the headers of the
            // raw response, whether or not the body is compressed.
            if (HeaderUtils.isCompressedContentEncoding(response.headers)) {
                // A decompression IOException falls through to the catch below and becomes a
                // ParseError.
                responseData = Utilities.decompress(response.data);
            }

            //	to handle weird characters, use the charset explicitly indicated in the add'l parameters.
            String body = new String(responseData, HttpHeaderParser.parseCharset(response.headers));

            try {
                // The response body is logged only when the request was built with logRequestBody
                // set, and then truncated to MAX_LOG_RESPONSE_LENGTH.
                if (BuildConfigUtils.isCabInternal()) {
                    Log.debug("RX: {} {} {}",
                            response.statusCode,
                            (response.headers != null) ? response.headers.toString() : "",
                            (logRequestBody) ? ((body.length() < MAX_LOG_RESPONSE_LENGTH) ? body : body.substring(0, MAX_LOG_RESPONSE_LENGTH)) : "");
                } else {
                    Log.debug("RX: {} {}", response.statusCode, (response.headers != null) ? HeaderUtils.toStringWithoutPiiHeaders(response.headers) : "");
                }
            } catch (OutOfMemoryError oom) {
                // If building the log text runs out of memory, only the status and filtered
                // headers are logged and parsing still goes ahead.
                Log.debug("RX: {} {} OOM!", response.statusCode, (response.headers != null) ? HeaderUtils.toStringWithoutPiiHeaders(response.headers) : "");
            }

            //	if there is a body, parse the json into an object
            if (!TextUtils.isEmpty(body)) {
                // Malformed JSON throws JsonSyntaxException here, which is caught below.
                parsed = gson.fromJson(body, this.responseClass);
            }

            //	return
            return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response), response.headers);

        } catch (JsonSyntaxException | IOException | OutOfMemoryError e) {
            // Malformed JSON, decompression failures and out-of-memory errors all become a
            // ParseError, which Volley passes to deliverError and so to the IErrorHandler.
            return Response.error(new ParseError(e));
        }
    }
}
