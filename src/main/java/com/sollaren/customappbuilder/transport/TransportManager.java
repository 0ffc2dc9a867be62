/*
 * Singleton that owns the app's Volley request queue and the ICabApiClient built on it. init must
 * run before getCabApiClient or cancelRequest are used, because both fields stay null until then.
 * init first asks Google Play services to update the security provider, then builds an HurlStack
 * with TlsSocketFactory, and falls back to a default HurlStack when that factory cannot be
 * created.
 */
package com.sollaren.customappbuilder.transport;

import android.content.Context;

import com.sollaren.customappbuilder.data.DataAccess;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransportManager {
  private static Logger Log = LoggerFactory.getLogger(TransportManager.class);
  private static TransportManager instance;
  private RequestQueue requestQueue;
  private ICabApiClient cabApiClient;
  private Context context;

  private TransportManager() {
  }

  /**
   * Each call builds a new queue and client, replacing any held before.
   */
  public void init(Context context) {
    this.context = context.getApplicationContext();
    requestQueue = createVolleyRequestQueue(this.context);
    cabApiClient = new CabApiClient(this.context, requestQueue, DataAccess.getInstance());
  }

  public static synchronized TransportManager getInstance() {
    if (instance == null) {
      instance = new TransportManager();
    }

    return instance;
  }

  private RequestQueue createVolleyRequestQueue(Context context) {
    // Use a socket factory that disables TLS 1.0 and enables TLS 1.1/1.2
    Log.debug("createVolleyRequestQueue(): Disabling TLS 1.0 - enabling TLS 1.1/1.2");

    // Runs before the socket factory is built so the stack picks up the updated provider; its
    // failures are only logged and setup goes on.
    updateAndroidSecurityProvider(context);

    HurlStack hurlStack;

    try {
      TlsSocketFactory tlsSocketFactory = new TlsSocketFactory();
      hurlStack = new HurlStack(null, tlsSocketFactory);
    } catch (KeyManagementException e) {
      // The default stack is used when the TLS factory cannot be set up, so requests can still be
      // made.
      Log.error("createVolleyRequestQueue(): ", e);
      hurlStack = new HurlStack();
    }
    catch (NoSuchAlgorithmException e) {
      Log.error("createVolleyRequestQueue(): ", e);
      hurlStack = new HurlStack();
    }

    requestQueue = Volley.newRequestQueue(context, hurlStack);
    return requestQueue;
  }

  private void updateAndroidSecurityProvider(Context context) {
    try {
      Log.debug("updateAndroidSecurityProvider(): Start");
      ProviderInstaller.installIfNeeded(context);
      Log.debug("updateAndroidSecurityProvider(): End");
    } catch (GooglePlayServicesRepairableException e) {
      Log.error("updateAndroidSecurityProvider(): ", e);

    } catch (GooglePlayServicesNotAvailableException e) {
      Log.error("updateAndroidSecurityProvider(): ", e);
    }
  }

  /**
   * Cancels queued and in-flight requests carrying this tag; TransportJobWork calls it with its
   * TAG when its job was cancelled.
   */
  public void cancelRequest(String tag){
    requestQueue.cancelAll(tag);
  }

  public ICabApiClient getCabApiClient() {
    return cabApiClient;
  }
}
