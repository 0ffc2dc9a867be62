/*
 * Volley retry policy for transport requests that retries only errors it judges transient. retry
 * lets network errors, timeouts, HTTP 500 and 503, and 400 responses whose body contains a
 * registered message try again, counting each retry in analytics. Any other error is rethrown at
 * once, which ends the request.
 */
package com.sollaren.customappbuilder.transport;

import com.sollaren.customappbuilder.analytics.Analytics;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class TransportRetryPolicy extends DefaultRetryPolicy {

  // This constructor sets the timeout to 30 seconds and retries to 3 times
  public TransportRetryPolicy() {
    super(TIMEOUT_MS, MAX_RETRIES, BACKOFF_MULT);
  }

  /**
   * True for Volley network and timeout errors and any IOException; false for null.
   */
  public static boolean isNetworkException(Exception e) {
    boolean returnValue = false;

    if (e != null) {
      if (e instanceof NetworkError || e instanceof TimeoutError || e instanceof IOException) {
        returnValue = true;
      }
    }

    return returnValue;
  }

  private boolean hasRetryableErrorMessage(int statusCode, VolleyError error) {
    boolean hasError = false;

    // Matches only 400 responses, and only once a message has been added; the body is decoded with
    // the charset from the response headers.
    if (statusCode == 400 && retryableErrorMessages != null) {
      NetworkResponse networkResponse = error.networkResponse;
      if (networkResponse.data != null) {
        String msg = null;
        try {
          msg = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers));
        } catch (UnsupportedEncodingException e) {
          return false;
        }

        for (String errmsg : retryableErrorMessages) {
          // An empty registered message matches only an empty body, since every string contains
          // the empty string.
          if (errmsg.length() == 0) {
            if (msg.length() == 0) {
              hasError = true;
              break;
            }
          } else if (msg.contains(errmsg)) {
            hasError = true;
            break;
          }
        }
      }
    }

    return hasError;
  }

  /**
   * Messages are matched as substrings of a 400 body; the list is created on the first add.
   */
  public void addRetryableErrorMessage(String msg) {
    if (retryableErrorMessages == null) {
      retryableErrorMessages = new ArrayList<>();
    }

    retryableErrorMessages.add(msg);
  }

  private List<String> retryableErrorMessages = null;

  private static final int TIMEOUT_MS = 30000;
  private static final int MAX_RETRIES = 3;
  private static final float BACKOFF_MULT = 1f;

  @Override
  public void retry(VolleyError error) throws VolleyError {
    NetworkResponse netResp = error.networkResponse;
    int statusCode = 0;

    if (netResp != null) {
      statusCode = netResp.statusCode;
    }

    if (isNetworkException(error) || statusCode == 500 || statusCode == 503 || hasRetryableErrorMessage(statusCode, error)) {
      // The count rises before the check, so with MAX_RETRIES 3 the third retry is still allowed
      // and the fourth failure is thrown.
      mCurrentRetryCount++;
      if (!hasAttemptRemaining()) {
        throw error;
      }

      // Send analytics
      Analytics.INSTANCE.httpRetry();

      if (isNetworkException(error)) {
        Analytics.INSTANCE.httpNetworkRetry();
      } else {
        Analytics.INSTANCE.httpWebapiRetry();
      }
    } else {
      // Other errors, such as a 400 without a matching message, fail without any retry.
      throw error;
    }
  }
}
