/*
 * Builds ApiRequestFactory objects from four providers: a Context, the application information, a
 * location handler and a status manager. The constructor and create() only store the providers.
 * get() asks each provider for a value and passes the values to newInstance, which calls the
 * ApiRequestFactory constructor. Nothing is cached here, so each get() yields a new
 * ApiRequestFactory holding whatever each provider returns at that moment.
 */
package com.stripe.stripeterminal.internal.common.api;

import android.content.Context;

import com.stripe.stripeterminal.internal.common.LocationHandler;
import com.stripe.stripeterminal.internal.common.TerminalStatusManager;
import com.stripe.stripeterminal.internal.models.ApplicationInformation;

import y1.Provider;

public final class ApiRequestFactory_Factory implements Provider<ApiRequestFactory> {
  private final Provider<Context> contextProvider;

  private final Provider<ApplicationInformation> appInfoProvider;

  private final Provider<LocationHandler> locationHandlerProvider;

  private final Provider<TerminalStatusManager> statusManagerProvider;

  public ApiRequestFactory_Factory(
      Provider<Context> contextProvider,
      Provider<ApplicationInformation> appInfoProvider,
      Provider<LocationHandler> locationHandlerProvider,
      Provider<TerminalStatusManager> statusManagerProvider) {
    this.contextProvider = contextProvider;
    this.appInfoProvider = appInfoProvider;
    this.locationHandlerProvider = locationHandlerProvider;
    this.statusManagerProvider = statusManagerProvider;
  }

  @Override
  public ApiRequestFactory get() {
    // Java evaluates arguments left to right, so the providers are queried in field order; if one
    // throws, the later ones are never asked and no object is built.
    return newInstance(contextProvider.get(), appInfoProvider.get(), locationHandlerProvider.get(), statusManagerProvider.get());
  }

  public static ApiRequestFactory_Factory create(
      Provider<Context> contextProvider,
      Provider<ApplicationInformation> appInfoProvider,
      Provider<LocationHandler> locationHandlerProvider,
      Provider<TerminalStatusManager> statusManagerProvider) {
    return new ApiRequestFactory_Factory(contextProvider, appInfoProvider, locationHandlerProvider, statusManagerProvider);
  }

  public static ApiRequestFactory newInstance(Context context, ApplicationInformation appInfo,
      LocationHandler locationHandler, TerminalStatusManager statusManager) {
    return new ApiRequestFactory(context, appInfo, locationHandler, statusManager);
  }
}
