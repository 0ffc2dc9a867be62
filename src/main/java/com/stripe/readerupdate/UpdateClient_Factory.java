/*
 * Builds UpdateClient instances from an ArmadaApi, an OkHttpClient, a DeviceInfoRepository and a
 * FeatureFlagsRepository. All four providers are called on every get(), and their values go to
 * newInstance in constructor order. The UpdateClient built here is the type that the
 * ArmadaIngester and ArmadaMonitor factories take, so a change to its constructor has to be
 * carried through newInstance, get() and create() here.
 */
package com.stripe.readerupdate;

import com.stripe.core.device.DeviceInfoRepository;
import com.stripe.core.featureflag.FeatureFlagsRepository;
import com.stripe.proto.api.armada.ArmadaApi;

import okhttp3.OkHttpClient;

import provider.Provider;

public final class UpdateClient_Factory implements Provider<UpdateClient> {
  private final Provider<ArmadaApi> armadaApiProvider;

  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<DeviceInfoRepository> deviceInfoRepositoryProvider;

  private final Provider<FeatureFlagsRepository> featureFlagRepositoryProvider;

  public UpdateClient_Factory(Provider<ArmadaApi> armadaApiProvider,
      Provider<OkHttpClient> okHttpClientProvider,
      Provider<DeviceInfoRepository> deviceInfoRepositoryProvider,
      Provider<FeatureFlagsRepository> featureFlagRepositoryProvider) {
    this.armadaApiProvider = armadaApiProvider;
    this.okHttpClientProvider = okHttpClientProvider;
    this.deviceInfoRepositoryProvider = deviceInfoRepositoryProvider;
    this.featureFlagRepositoryProvider = featureFlagRepositoryProvider;
  }

  @Override
  public UpdateClient get() {
    // Evaluation runs left to right, so the OkHttpClient is fetched after the ArmadaApi. If any
    // provider throws, the providers after it are not called and no client is built.
    return newInstance(armadaApiProvider.get(), okHttpClientProvider.get(), deviceInfoRepositoryProvider.get(), featureFlagRepositoryProvider.get());
  }

  public static UpdateClient_Factory create(Provider<ArmadaApi> armadaApiProvider,
      Provider<OkHttpClient> okHttpClientProvider,
      Provider<DeviceInfoRepository> deviceInfoRepositoryProvider,
      Provider<FeatureFlagsRepository> featureFlagRepositoryProvider) {
    return new UpdateClient_Factory(armadaApiProvider, okHttpClientProvider, deviceInfoRepositoryProvider, featureFlagRepositoryProvider);
  }

  /**
   * A static path for callers that already hold the four values; it does not touch any provider.
   */
  public static UpdateClient newInstance(ArmadaApi armadaApi, OkHttpClient okHttpClient,
      DeviceInfoRepository deviceInfoRepository, FeatureFlagsRepository featureFlagRepository) {
    return new UpdateClient(armadaApi, okHttpClient, deviceInfoRepository, featureFlagRepository);
  }
}
