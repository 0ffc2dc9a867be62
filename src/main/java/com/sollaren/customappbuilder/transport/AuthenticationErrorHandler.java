/*
 * Turns a failed Volley authentication call into a TransportError and passes it to the inherited
 * errorListener. If the response has a non-empty JSON body, that body is parsed as an
 * AuthenticationError, and the AuthenticationError builds the TransportError itself. Otherwise the
 * body text, or "Unknown Error", becomes the message, along with the HTTP status code. If there is
 * no network response, or the body uses an unsupported charset, the exception is wrapped instead.
 * context and errorListener come from ErrorHandler.setParams, so setParams must run before
 * deliverError.
 */
package com.sollaren.customappbuilder.transport;

import com.sollaren.customappbuilder.models.AuthenticationError;
import com.sollaren.customappbuilder.models.BaseModel;
import com.sollaren.customappbuilder.utilities.BuildConfigUtils;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonParseException;

import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to handle Authentication responses
 */

public class AuthenticationErrorHandler extends ErrorHandler
{
    private static final Logger Log = LoggerFactory.getLogger(AuthenticationErrorHandler.class);

    @Override
    public void deliverError(VolleyError error)
    {
        try
        {
            TransportError errorGenerated;

            if (error.networkResponse == null)
            {
                // Rethrowing sends the no-response case into the catch at the end, so it shares
                // the exception-wrapping path.
                throw error; // Reported below as a transport error
            }

            String errorStr = null;

            if (error.networkResponse.data != null)
            {
                // HttpHeaderParser reads the charset from the Content-Type header; an unknown
                // charset name makes this constructor throw UnsupportedEncodingException, which
                // the outer catch handles.
                errorStr = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));

                // Don't dump the response unless this build is CAB Internal
                if (BuildConfigUtils.isCabInternal())
                {
                    Log.debug("RX: {} {} {}", error.networkResponse.statusCode, error.networkResponse.headers != null ? error.networkResponse.headers.toString() : "", errorStr);
                }
                else
                {
                    Log.debug("RX: {} {}", error.networkResponse.statusCode, error.networkResponse.headers != null ? error.networkResponse.headers.toString() : "");
                }

                if (!Utilities.isNullOrEmpty(errorStr))
                {
                    try
                    {
                        // Only JSON bodies are parsed. A non-empty body of another type keeps its
                        // raw text as the message below.
                        if (HeaderUtils.isJsonContentType(error.networkResponse.headers))
                        {
                            AuthenticationError authError = BaseModel.fromJson(errorStr, AuthenticationError.class);
                            errorGenerated = authError.toTransportError(context, error);
                            errorListener.onResponse(errorGenerated, null);
                            // Returning here stops the generic path below from calling the
                            // listener a second time.
                            return;
                        }
                    }
                    catch (JsonParseException je)
                    {
                        // Just log, and fall through into a regular handler below
                        Log.error("Error parsing error content", je);
                    }
                }
            }
            else
            {
                Log.debug("RX: {} {}", error.networkResponse.statusCode, error.networkResponse.headers != null ? error.networkResponse.headers.toString() : "");
            }

            // Now we have to do our own error message to go back to the API caller
            if (Utilities.isNullOrEmpty(errorStr))
            {
                // A null body and an empty body both end up here.
                errorStr = "Unknown Error";
            }

            // A non-JSON body, or JSON that failed to parse, goes out as plain text with the
            // status code.
            errorGenerated = new TransportError(context, error.networkResponse.statusCode, "", errorStr);
            errorListener.onResponse(errorGenerated, null);
        }
        catch (VolleyError | UnsupportedEncodingException e)
        {
            TransportError errorGenerated;

            errorGenerated = new TransportError(context, e);
            errorListener.onResponse(errorGenerated, null);
            return;
        }
    }
}
