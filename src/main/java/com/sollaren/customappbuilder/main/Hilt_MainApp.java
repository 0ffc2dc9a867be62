package com.sollaren.customappbuilder.main;

import android.app.Application;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.d_2;
import dagger.hilt.android.internal.managers.e_2;

import k1.a_2;

import l1.b;

abstract class Hilt_MainApp extends Application implements b {
  /**
   * The factory builds the singleton component, passing this Application into the context module.
   */
  private final d_2 componentManager = new d_2(new e_2() {
    @Override
    public Object get() {
      return DaggerMainApp_HiltComponents_SingletonC.builder()
          .applicationContextModule(new a_2(Hilt_MainApp.this)).build();
    }
  });

  private boolean injected = false;

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  @Override
  public final d_2 componentManager() {
    return componentManager;
  }

  /**
   * The injected flag makes injection run at most once per instance, however often this is called.
   */
  protected void hiltInternalInject() {
    if (!injected) {
      injected = true;
      ((MainApp_GeneratedInjector) generatedComponent()).injectMainApp((MainApp) l1.d_2.a(this));
    }
  }

  @CallSuper
  @Override
  public void onCreate() {
    // Injection runs before super.onCreate. A subclass calling super.onCreate first then sees its
    // members already injected.
    hiltInternalInject();
    super.onCreate();
  }
}
