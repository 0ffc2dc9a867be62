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
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonStringRequest extends Request<String> {
	private static final Logger Log = LoggerFactory.getLogger(JsonStringRequest.class);

	private static final String PROTOCOL_CHARSET = "utf-8";

	private final Response.Listener<String> responseListener;
	private final Response.Listener<TransportError> errorListener;

	private final Map<String, String> headers;
	private final byte[] requestBody;

	private final ErrorHandler errorHandler;

	/**
	 * Create a request that sends and receives JSON as raw UTF-8 text.
	 *
	 * This class intercepts the Volley request and response pipelines to compress and decompress
	 * requests and responses.
	 *
	 * @param context       Context passed to the error handler
	 * @param url           URL of the request
	 * @param headers       Map of headers for this request, can be set to null
	 * @param requestBody   request body in JSON format
	 * @param method        Type of request being sent
	 * @param callerId      callerId of sender
	 * @param listener      Listener to receive JSON response from server, in the form of a string that is
	 *                      easily parsed with a {@link com.google.gson.Gson} instance
	 * @param errorListener Error listener, must not be null
	 *
	 * @throws IOException on problems encoding or compressing the request body
	 */
	public JsonStringRequest(Context context, String url, Map<String, String> headers, String requestBody,
							 int method, String callerId, Response.Listener<String> listener,
							 Response.Listener<TransportError> errorListener) throws IOException {

		// Volley's own error listener is null; errors reach the caller only through the
		// deliverError override and the ErrorHandler.
		super(method, url, null);

		if (listener == null) {
			throw new IllegalArgumentException("Must specify a responseListener");
		}

		if (errorListener == null) {
			throw new IllegalArgumentException("Must specify a errorListener");
		}

		// Add headers needed.
		this.headers = HeaderUtils.addConnectionHeader(headers);
		// Later headers, including Content-Encoding, are written into the map returned above.
		HeaderUtils.addAcceptEncodingHeader(this.headers);
		HeaderUtils.addAcceptHeader(HeaderUtils.JSON_CONTENT_TYPE, this.headers);

		// The request body is passed to volley as null and compressed here instead,
		// adding the Content-Encoding header when compression is used.
		this.requestBody = encodeAndCompressBody(requestBody, this.headers);

		// Save variables needed.
		this.responseListener = listener;
		this.errorListener = errorListener;

		// Set some variables on this request that we know we want to use/have.
		this.setShouldCache(false);
		// Tagging with callerId lets cancelAll(callerId) reach this request.
		this.setTag(callerId);
		this.setRetryPolicy(new TransportRetryPolicy());

		// Set up the error handler for this request.
		errorHandler = new ErrorHandler();
		errorHandler.setParams(context, errorListener, null, this);

		// No PII info will be logged in regular release builds.
		if (BuildConfigUtils.isCabInternal()) {
			Log.debug("TX: {} {} {} {}", GsonRequest.methodToStr(method), url,
				(this.headers != null) ? this.headers.toString() : "",
				(requestBody == null) ? "" : requestBody);
		} else {
			Log.debug("TX: {} {} {}", GsonRequest.methodToStr(method), url,
				(this.headers != null) ? HeaderUtils.toStringWithoutPiiHeaders(headers) : "");
		}
	}

	/**
	 * Returns null for a null or empty body. Otherwise it returns the UTF-8 bytes, swapped for the
	 * compressed bytes only when those are strictly smaller; in that case Content-Encoding is
	 * added to headers. A 40-byte body that compresses to 60 bytes is sent as the plain 40 bytes.
	 */
	private byte[] encodeAndCompressBody(String requestBody, Map<String, String> headers) throws IOException {
		// There may be no request body, so check for null or empty.
		if (Utilities.isNullOrEmpty(requestBody)) {
			return null;
		}

		byte[] encodedBody;

		try {
			encodedBody = requestBody.getBytes(PROTOCOL_CHARSET);
		} catch (UnsupportedEncodingException uee) {
			VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
				requestBody, PROTOCOL_CHARSET);
			// Rethrown so the constructor fails instead of building a request with no body.
			throw uee;
		}

		byte[] result = encodedBody;
		byte[] compressedBody = Utilities.compress(result);

		// Use the compressed body if it is smaller than the original.
		if (compressedBody.length < encodedBody.length) {
			HeaderUtils.addContentEncodingHeader(headers);
			result = compressedBody;
		}

		return result;
	}

	@Override
	public void deliverError(VolleyError error) {
		errorHandler.deliverError(error);
	}

	@Override
	protected void deliverResponse(String response, Map<String, String> headers) {
		responseListener.onResponse(response, headers);
	}

	@Override
	public byte[] getBody() {
		return requestBody;
	}

	@Override
	public String getBodyContentType() {
		return HeaderUtils.TEXT_CONTENT_TYPE;
	}

	@Override
	public Map<String, String> getHeaders() {
		return this.headers == null ? super.getHeaders() : headers;
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		try {
			// 204 No Content / 304 Not Modified: return success with null data
			// and leave the error handling up to the user.
			if (response.statusCode == 204 || response.statusCode == 304) {
				// No PII info will be logged in regular release builds.
				Log.debug("RX: {} {}", response.statusCode,
					(response.headers != null) ? HeaderUtils.toStringWithoutPiiHeaders(response.headers) : "");

				// There is no cache entry, and the listener receives null as the response.
				return Response.success(null, null, response.headers);
			}

			// Validate the MIME type.
			if (!HeaderUtils.isJsonContentType(response.headers)) {
				// No PII info will be logged in regular release builds.
				Log.debug("RX: {} {}", response.statusCode,
					(response.headers != null) ? HeaderUtils.toStringWithoutPiiHeaders(response.headers) : "");

				// This check comes before decompression, so a body without a JSON content type is
				// never decoded.
				return Response.error(new ParseError(new ContentTypeException("Missing JSON Content-Type header")));
			}

			// Decompress the response data if the response is encoded using one of the compression schemes
			// we support.
			byte[] clearData = (HeaderUtils.isCompressedContentEncoding(response.headers)) ? Utilities.decompress(response.data) : response.data;
			// Volley's parseCharset falls back to ISO-8859-1 when Content-Type names no charset.
			String jsonString = new String(clearData, HttpHeaderParser.parseCharset(response.headers));

			// No PII info will be logged in regular release builds.
			if (BuildConfigUtils.isCabInternal()) {
				Log.debug("RX: {} {} {}", response.statusCode,
					(response.headers != null) ? response.headers.toString() : "", jsonString);
			} else {
				Log.debug("RX: {} {}", response.statusCode,
					(response.headers != null) ? HeaderUtils.toStringWithoutPiiHeaders(response.headers) : "");
			}

			return Response.success(jsonString, HttpHeaderParser.parseCacheHeaders(response), response.headers);
		} catch (UnsupportedEncodingException e) {
			// UnsupportedEncodingException is a subclass of IOException, so this catch must stay
			// ahead of the next one.
			return Response.error(new ParseError(e));
		} catch (IOException ie) {
			// Decompression failures become a ParseError and reach the caller through
			// deliverError.
			return Response.error(new ParseError(ie));
		}
	}
}
