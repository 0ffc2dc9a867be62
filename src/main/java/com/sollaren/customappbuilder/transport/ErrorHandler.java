/*
 * Default IErrorHandler that turns a Volley failure into a TransportError for the errorListener
 * given to setParams, which must be called first. When there is a network response, a non-empty
 * body is decoded with the response charset. Depending on Content-Type, it is then parsed as a
 * JSON or XML TransportError, which receives the context and status code. Any other body, or one
 * that fails to parse, becomes the message text of a new TransportError. With no network response,
 * or an unsupported charset, the exception itself is wrapped. Subclasses reuse context,
 * errorListener and request.
 */
package com.sollaren.customappbuilder.transport;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonParseException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sollaren.customappbuilder.utilities.BuildConfigUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Class to handle errors for this API
 */

public class ErrorHandler implements IErrorHandler
{
    private static final Logger Log = LoggerFactory.getLogger(ErrorHandler.class);

    protected Context context;
    protected Response.Listener<TransportError> errorListener;
    protected Gson gson;
    /**
     * Stays null until setParams runs.
     */
    protected Request<?> request = null;

    @Override
    public void deliverError(VolleyError error)
    {
        TransportError errorGenerated;

        try
        {
            if (error.networkResponse == null)
            {
                // Rethrowing routes failures with no HTTP response into the wrapping catch at the
                // end.
                throw error; // Reported below as a transport error
            }

            String errorStr = null;

            if (error.networkResponse.data != null)
            {
                // The charset comes from Content-Type; an unknown charset name throws
                // UnsupportedEncodingException, which the outer catch handles.
                errorStr = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
                // No PII info will be logged in regular release builds.
                Log.debug("RX: {} {} {}", error.networkResponse.statusCode, error.networkResponse.headers != null ? error.networkResponse.headers.toString() : "", BuildConfigUtils.isCabInternal() ? errorStr : "");

                if (!TextUtils.isEmpty(errorStr))
                {
                    try
                    {
                        // JSON is checked before XML. A body of any other type skips both branches
                        // and is sent as plain text.
                        if (HeaderUtils.isJsonContentType(error.networkResponse.headers))
                        {
                            errorGenerated = TransportError.fromJson(errorStr);
                            errorGenerated.setContext(context);
                            errorGenerated.setResponseCode(error.networkResponse.statusCode);
                            // Only the JSON branch attaches the originating request to the error.
                            errorGenerated.setRequest(request);
                            errorListener.onResponse(errorGenerated, null);
                            return;
                        }
                        else if (HeaderUtils.isXmlContentType(error.networkResponse.headers))
                        {
                            errorGenerated = TransportError.fromXml(errorStr);
                            errorGenerated.setContext(context);
                            errorGenerated.setResponseCode(error.networkResponse.statusCode);
                            errorListener.onResponse(errorGenerated, null);
                            // Returning prevents the fallback below from calling the listener a
                            // second time.
                            return;
                        }
                    }
                    catch (JsonParseException | IllegalArgumentException | XmlPullParserException | IOException ex)
                    {
                        // Just log, and fall through into a regular handler below
                        Log.error("Error parsing error content", ex);
                    }
                }
            }
            else
            {
                Log.debug("RX: {} {}", error.networkResponse.statusCode, error.networkResponse.headers != null ? error.networkResponse.headers.toString() : "");
            }

            // Now we have to do our own error message to go back to the API caller
            if (TextUtils.isEmpty(errorStr))
            {
                // For example, a 500 with an empty body reaches the listener as status 500 with
                // the message "Unknown Error".
                errorStr = "Unknown Error";
            }

            errorGenerated = new TransportError(context, error.networkResponse.statusCode, "", errorStr);
            errorListener.onResponse(errorGenerated, null);
        }
        catch (VolleyError | UnsupportedEncodingException e)
        {
            // This path covers failures with no HTTP response and unsupported charsets, so no
            // status code is set here.
            errorGenerated = new TransportError(context, e);
            errorListener.onResponse(errorGenerated, null);
        }
    }

    @Override
    public void setParams(Context context, Response.Listener<TransportError> errorListener, Gson gson, Request<?> request)
    {
        this.context = context;
        this.errorListener = errorListener;
        // A null gson is replaced by a default instance, so after this call the field is never
        // null.
        this.gson = gson != null ? gson : new GsonBuilder().create();
        this.request = request;
    }
}
