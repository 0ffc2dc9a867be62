/*
 * Base Application for MainApp that owns the singleton Dagger component and injects the app during
 * onCreate. The component manager receives a supplier that builds
 * DaggerMainApp_HiltComponents_SingletonC with this application wrapped in an
 * ApplicationContextModule. generatedComponent reads through that manager. hiltInternalInject sets
 * the injected flag before injecting, so later calls do nothing.
 */
package com.sollaren.customappbuilder.main;

import android.app.Application;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

abstract class Hilt_MainApp extends Application implements GeneratedComponentManagerHolder {
  private final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
    @Override
    public Object get() {
      return DaggerMainApp_HiltComponents_SingletonC.builder()
          .applicationContextModule(new ApplicationContextModule(Hilt_MainApp.this)).build();
    }
  });

  private boolean injected = false;

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  @Override
  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  protected void hiltInternalInject() {
    if (!injected) {
      injected = true;
      ((MainApp_GeneratedInjector) generatedComponent()).injectMainApp(UnsafeCasts.<MainApp>unsafeCast(this));
    }
  }

  @CallSuper
  @Override
  public void onCreate() {
    // Injection runs before Application.onCreate, so code in a subclass's onCreate after
    // super.onCreate() sees an injected app.
    hiltInternalInject();
    super.onCreate();
  }
}
