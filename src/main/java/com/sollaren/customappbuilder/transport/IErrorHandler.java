/*
 * A contract for a Volley request's errors: setParams hands over the context, TransportError
 * listener, Gson and request, and deliverError receives each VolleyError.
 */
package com.sollaren.customappbuilder.transport;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

public interface IErrorHandler {
	void deliverError(VolleyError error);
	void setParams(Context context, Response.Listener<TransportError> errorListener, Gson requestError, Request<?> request);
}
