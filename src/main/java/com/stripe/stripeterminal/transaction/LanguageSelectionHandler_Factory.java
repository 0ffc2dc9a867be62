/*
 * Supplies LanguageSelectionHandler objects with no dependencies; create() reuses one factory, and
 * get() builds a new handler per call.
 */
package com.stripe.stripeterminal.transaction;

import y1.Provider;

public final class LanguageSelectionHandler_Factory implements Provider<LanguageSelectionHandler> {
  @Override
  public LanguageSelectionHandler get() {
    return newInstance();
  }

  public static LanguageSelectionHandler_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static LanguageSelectionHandler newInstance() {
    return new LanguageSelectionHandler();
  }

  /**
   * Created by the JVM on first access from create(), so the shared factory is made lazily.
   */
  private static final class InstanceHolder {
    private static final LanguageSelectionHandler_Factory INSTANCE = new LanguageSelectionHandler_Factory();
  }
}
