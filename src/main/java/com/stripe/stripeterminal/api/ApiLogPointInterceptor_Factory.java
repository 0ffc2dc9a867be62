/*
 * Supplies ApiLogPointInterceptor objects, which need no inputs. create() returns one shared
 * factory kept in a holder class that is initialized on first access, while get() builds a new
 * interceptor on each call.
 */
package com.stripe.stripeterminal.api;

import inject.Provider;

public final class ApiLogPointInterceptor_Factory implements Provider {
  @Override
  public ApiLogPointInterceptor get() {
    return newInstance();
  }

  public static ApiLogPointInterceptor_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ApiLogPointInterceptor newInstance() {
    return new ApiLogPointInterceptor();
  }

  private static final class InstanceHolder {
    private static final ApiLogPointInterceptor_Factory INSTANCE = new ApiLogPointInterceptor_Factory();
  }
}
