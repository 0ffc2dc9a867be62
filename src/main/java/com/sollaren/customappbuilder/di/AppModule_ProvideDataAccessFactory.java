package com.sollaren.customappbuilder.di;

import com.sollaren.customappbuilder.data.IDataAccess;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Unscoped: each call asks AppModule again, which hands out the same DataAccess singleton.
 */
public final class AppModule_ProvideDataAccessFactory implements Factory<IDataAccess> {
  @Override
  public IDataAccess get() {
    return provideDataAccess();
  }

  public static IDataAccess provideDataAccess() {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideDataAccess());
  }
}
