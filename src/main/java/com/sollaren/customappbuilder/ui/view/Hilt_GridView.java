/*
 * Makes GridView injectable: every constructor calls inject right after the LinearLayout
 * constructor. inject builds a ViewComponentManager on first use, casts its component to
 * GridView_GeneratedInjector and passes this view to injectGridView. Because this runs inside the
 * superclass constructor, GridView's injected fields are set before its own constructor body runs.
 */
package com.sollaren.customappbuilder.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import dagger.hilt.android.internal.managers.ViewComponentManager;

import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

public abstract class Hilt_GridView extends LinearLayout implements GeneratedComponentManagerHolder {
  /**
   * Created lazily on first access without any locking, unlike the activity managers.
   */
  private ViewComponentManager componentManager;

  private boolean injected;

  Hilt_GridView(Context context) {
    super(context);
    inject();
  }

  Hilt_GridView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    inject();
  }

  Hilt_GridView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    inject();
  }

  /**
   * The four-argument LinearLayout constructor exists only from API 21.
   */
  @TargetApi(21)
  Hilt_GridView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    inject();
  }

  public GeneratedComponentManager<Object> componentManager() {
    return getComponentManager();
  }

  public final ViewComponentManager getComponentManager() {
    if (componentManager == null) {
      componentManager = createComponentManager();
    }
    return componentManager;
  }

  protected ViewComponentManager createComponentManager() {
    return new ViewComponentManager(this, false);
  }

  @Override
  public final Object generatedComponent() {
    return getComponentManager().generatedComponent();
  }

  protected void inject() {
    // Each constructor calls inject, but this flag limits injection to one pass per view.
    if (!injected) {
      injected = true;
      ((GridView_GeneratedInjector) generatedComponent()).injectGridView(UnsafeCasts.<GridView>unsafeCast(this));
    }
  }
}
