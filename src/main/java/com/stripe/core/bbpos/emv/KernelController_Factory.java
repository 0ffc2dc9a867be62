/*
 * Supplies KernelController objects whose BBPOSDeviceController dependency arrives as a Lazy made
 * by Lazies.lazy from the stored provider; get() never calls that provider's get() itself, so when
 * the device controller is actually obtained is left to the Lazy.
 */
package com.stripe.core.bbpos.emv;

import com.stripe.core.bbpos.BBPOSDeviceController;

import inject.Provider;

import internal.Lazies;

import lazy.Lazy;

public final class KernelController_Factory implements Provider {
  private final Provider<BBPOSDeviceController> deviceControllerProvider;

  public KernelController_Factory(
      Provider<BBPOSDeviceController> deviceControllerProvider) {
    this.deviceControllerProvider = deviceControllerProvider;
  }

  @Override
  public KernelController get() {
    // Lazies.lazy is invoked on every get(), and newInstance constructs a new controller each
    // time.
    return newInstance(Lazies.lazy(deviceControllerProvider));
  }

  public static KernelController_Factory create(
      Provider<BBPOSDeviceController> deviceControllerProvider) {
    return new KernelController_Factory(deviceControllerProvider);
  }

  public static KernelController newInstance(
      Lazy<BBPOSDeviceController> deviceController) {
    return new KernelController(deviceController);
  }
}
