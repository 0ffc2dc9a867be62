/*
 * Hands out BuildWrapper objects through one shared factory object, building a new BuildWrapper on
 * each call to get.
 */
package com.stripe.core.device;

import y1.a_2;

public final class BuildWrapper_Factory implements a_2<BuildWrapper> {
  @Override
  public BuildWrapper get() {
    return newInstance();
  }

  public static BuildWrapper_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static BuildWrapper newInstance() {
    return new BuildWrapper();
  }

  /**
   * The JVM initialises this holder class only when create first reads INSTANCE, and it does so
   * once.
   */
  private static final class InstanceHolder {
    private static final BuildWrapper_Factory INSTANCE = new BuildWrapper_Factory();
  }
}
