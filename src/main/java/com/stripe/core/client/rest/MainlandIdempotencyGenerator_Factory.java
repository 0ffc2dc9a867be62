/*
 * Builds MainlandIdempotencyGenerator objects from three provider fields that hold a Clock, a
 * DeviceInfoRepository and a Kotlin Random. get reads one value from each provider, in that order,
 * and passes them to newInstance, so every call to get returns a new generator. create and the
 * constructor only store the providers, and newInstance builds a generator from values the caller
 * already holds.
 */
package com.stripe.core.client.rest;

import com.stripe.core.device.DeviceInfoRepository;
import com.stripe.core.time.Clock;

import kotlin.random.Random;

import y1.a_2;

public final class MainlandIdempotencyGenerator_Factory implements a_2<MainlandIdempotencyGenerator> {
  private final a_2<Clock> clockProvider;

  private final a_2<DeviceInfoRepository> deviceInfoRepositoryProvider;

  private final a_2<Random> randomProvider;

  public MainlandIdempotencyGenerator_Factory(a_2<Clock> clockProvider,
      a_2<DeviceInfoRepository> deviceInfoRepositoryProvider,
      a_2<Random> randomProvider) {
    this.clockProvider = clockProvider;
    this.deviceInfoRepositoryProvider = deviceInfoRepositoryProvider;
    this.randomProvider = randomProvider;
  }

  @Override
  public MainlandIdempotencyGenerator get() {
    // The providers are read when get runs, not in the constructor. If a provider hands out a
    // fresh object on each call, each generator gets its own clock, repository or random source.
    return newInstance(clockProvider.get(), deviceInfoRepositoryProvider.get(), randomProvider.get());
  }

  public static MainlandIdempotencyGenerator_Factory create(a_2<Clock> clockProvider,
      a_2<DeviceInfoRepository> deviceInfoRepositoryProvider,
      a_2<Random> randomProvider) {
    return new MainlandIdempotencyGenerator_Factory(clockProvider, deviceInfoRepositoryProvider, randomProvider);
  }

  public static MainlandIdempotencyGenerator newInstance(Clock clock,
      DeviceInfoRepository deviceInfoRepository, Random random) {
    return new MainlandIdempotencyGenerator(clock, deviceInfoRepository, random);
  }
}
