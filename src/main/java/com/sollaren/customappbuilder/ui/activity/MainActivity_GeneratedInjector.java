/*
 * Hilt_MainActivity.inject casts its component to this type to hand over a MainActivity.
 */
package com.sollaren.customappbuilder.ui.activity;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
