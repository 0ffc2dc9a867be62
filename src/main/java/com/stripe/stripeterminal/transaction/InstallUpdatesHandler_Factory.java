/*
 * Creates InstallUpdatesHandler objects from an UpdateInstaller: the factory keeps a provider, and
 * each get() obtains an installer from it and builds a new handler through newInstance().
 */
package com.stripe.stripeterminal.transaction;

import com.stripe.readerupdate.UpdateInstaller;

import y1.Provider;

public final class InstallUpdatesHandler_Factory implements Provider<InstallUpdatesHandler> {
  private final Provider<UpdateInstaller> updateInstallerProvider;

  public InstallUpdatesHandler_Factory(Provider<UpdateInstaller> updateInstallerProvider) {
    this.updateInstallerProvider = updateInstallerProvider;
  }

  @Override
  public InstallUpdatesHandler get() {
    return newInstance(updateInstallerProvider.get());
  }

  public static InstallUpdatesHandler_Factory create(
      Provider<UpdateInstaller> updateInstallerProvider) {
    return new InstallUpdatesHandler_Factory(updateInstallerProvider);
  }

  /**
   * Needs no factory, so code that already holds an UpdateInstaller can build the handler
   * directly.
   */
  public static InstallUpdatesHandler newInstance(UpdateInstaller updateInstaller) {
    return new InstallUpdatesHandler(updateInstaller);
  }
}
