package com.sollaren.customappbuilder.ui.activity;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;
import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.managers.a_2;

import l1.b;
import l1.d_2;

public abstract class Hilt_AttachmentsListActivity extends BaseActionBarActivity implements b {
  /**
   * Volatile so that the double-checked lazy creation in getComponentManager hands other threads a
   * fully built instance.
   */
  private volatile a_2 componentManager;

  private final Object componentManagerLock = new Object();

  private boolean injected = false;

  Hilt_AttachmentsListActivity() {
    _initHiltInternal();
  }

  private void _initHiltInternal() {
    // Injection waits for the context-available callback instead of running in the constructor.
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
        // The second null check inside the lock stops two racing threads from each creating a
        // manager.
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
    // The flag makes repeat calls do nothing, so fields are injected at most once.
    if (!injected) {
      injected = true;
      ((AttachmentsListActivity_GeneratedInjector) generatedComponent()).injectAttachmentsListActivity((AttachmentsListActivity) d_2.a(this));
    }
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    return j1.a_2.a(
            this, super.getDefaultViewModelProviderFactory());
  }
}
