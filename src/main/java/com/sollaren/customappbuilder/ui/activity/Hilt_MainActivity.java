package com.sollaren.customappbuilder.ui.activity;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;
import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.managers.a_2;

import l1.b;
import l1.d_2;

abstract class Hilt_MainActivity extends BaseActionBarActivity implements b {
  /**
   * Volatile so that the double-checked creation below hands other threads a fully built instance.
   */
  private volatile a_2 componentManager;

  private final Object componentManagerLock = new Object();

  private boolean injected = false;

  Hilt_MainActivity() {
    _initHiltInternal();
  }

  private void _initHiltInternal() {
    // Injection is deferred until the activity has a context, not done in the constructor.
    this.addOnContextAvailableListener(new OnContextAvailableListener() {
      @Override
      public void onContextAvailable(Context context) {
        inject();
      }
    });
  }

  public b componentManager() {
    return getComponentManager();
  }

  public final a_2 getComponentManager() {
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        // The check is repeated under the lock so that only one racing thread creates the manager.
        if (componentManager == null) {
            componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  protected a_2 createComponentManager() {
    return new a_2(this);
  }

  @Override
  public final Object generatedComponent() {
    return getComponentManager().generatedComponent();
  }

  protected void inject() {
    // Guards against injecting the fields a second time.
    if (!injected) {
      injected = true;
      ((MainActivity_GeneratedInjector) generatedComponent()).injectMainActivity((MainActivity) d_2.a(this));
    }
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    return j1.a_2.a(
            this, super.getDefaultViewModelProviderFactory());
  }
}
