/*
 * Builds CheckForUpdateHandler objects from three dependencies: the constructor or create() stores
 * their providers, and each get() pulls one value from each provider and passes them to
 * newInstance(), which constructs the handler.
 */
package com.stripe.stripeterminal.transaction;

import com.stripe.core.bbpos.BBPOSReaderUpdateController;
import com.stripe.core.featureflag.FeatureFlagsRepository;
import com.stripe.core.hardware.updates.ReaderConfigurationUpdateController;

import y1.Provider;

public final class CheckForUpdateHandler_Factory implements Provider<CheckForUpdateHandler> {
  private final Provider<ReaderConfigurationUpdateController> readerConfigurationUpdateControllerProvider;

  private final Provider<BBPOSReaderUpdateController> readerUpdateControllerProvider;

  private final Provider<FeatureFlagsRepository> featureFlagsRepositoryProvider;

  /**
   * Only keeps the providers and calls none of them, so dependencies are resolved once per handler
   * in get() rather than when the factory is made.
   */
  public CheckForUpdateHandler_Factory(
      Provider<ReaderConfigurationUpdateController> readerConfigurationUpdateControllerProvider,
      Provider<BBPOSReaderUpdateController> readerUpdateControllerProvider,
      Provider<FeatureFlagsRepository> featureFlagsRepositoryProvider) {
    this.readerConfigurationUpdateControllerProvider = readerConfigurationUpdateControllerProvider;
    this.readerUpdateControllerProvider = readerUpdateControllerProvider;
    this.featureFlagsRepositoryProvider = featureFlagsRepositoryProvider;
  }

  @Override
  public CheckForUpdateHandler get() {
    // Java evaluates these three get() calls left to right, so if one provider throws, the
    // providers after it are not asked and no handler is built.
    return newInstance(readerConfigurationUpdateControllerProvider.get(), readerUpdateControllerProvider.get(), featureFlagsRepositoryProvider.get());
  }

  public static CheckForUpdateHandler_Factory create(
      Provider<ReaderConfigurationUpdateController> readerConfigurationUpdateControllerProvider,
      Provider<BBPOSReaderUpdateController> readerUpdateControllerProvider,
      Provider<FeatureFlagsRepository> featureFlagsRepositoryProvider) {
    return new CheckForUpdateHandler_Factory(readerConfigurationUpdateControllerProvider, readerUpdateControllerProvider, featureFlagsRepositoryProvider);
  }

  /**
   * Lets callers that already hold the three dependencies build a handler directly, without going
   * through the providers.
   */
  public static CheckForUpdateHandler newInstance(
      ReaderConfigurationUpdateController readerConfigurationUpdateController,
      BBPOSReaderUpdateController readerUpdateController,
      FeatureFlagsRepository featureFlagsRepository) {
    return new CheckForUpdateHandler(readerConfigurationUpdateController, readerUpdateController, featureFlagsRepository);
  }
}
