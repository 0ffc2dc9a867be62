/*
 * Gives AttachmentsListActivity its injected dependencies. It lazily builds one
 * ActivityComponentManager per activity. Once the activity's context becomes available, it casts
 * that manager's component to AttachmentsListActivity_GeneratedInjector and passes itself in. The
 * constructor only registers the callback, because an activity has no context while it is being
 * constructed. The same component also backs the view-model factory handed to callers.
 */
package com.sollaren.customappbuilder.ui.activity;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;
import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

public abstract class Hilt_AttachmentsListActivity extends BaseActionBarActivity implements GeneratedComponentManagerHolder {
  /**
   * Volatile so the unlocked null test in getComponentManager sees a fully built manager written
   * by another thread.
   */
  private volatile ActivityComponentManager componentManager;

  private final Object componentManagerLock = new Object();

  private boolean injected = false;

  Hilt_AttachmentsListActivity() {
    _initHiltInternal();
  }

  private void _initHiltInternal() {
    this.addOnContextAvailableListener(new OnContextAvailableListener() {
      @Override
      public void onContextAvailable(Context context) {
        inject();
      }
    });
  }

  public GeneratedComponentManager<Object> componentManager() {
    return getComponentManager();
  }

  public final ActivityComponentManager getComponentManager() {
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
            componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  protected ActivityComponentManager createComponentManager() {
    return new ActivityComponentManager(this);
  }

  @Override
  public final Object generatedComponent() {
    return getComponentManager().generatedComponent();
  }

  protected void inject() {
    // Guard so repeated context callbacks or explicit calls inject only once.
    if (!injected) {
      injected = true;
      ((AttachmentsListActivity_GeneratedInjector) generatedComponent()).injectAttachmentsListActivity(UnsafeCasts.<AttachmentsListActivity>unsafeCast(this));
    }
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    // Wraps the inherited factory so view models can come from the Hilt component, with the
    // superclass factory passed along as the delegate.
    return DefaultViewModelFactories.getActivityFactory(
            this, super.getDefaultViewModelProviderFactory());
  }
}
