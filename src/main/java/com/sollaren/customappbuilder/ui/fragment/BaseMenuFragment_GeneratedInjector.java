/*
 * Declares one method that takes the BaseMenuFragment instance to inject.
 */
package com.sollaren.customappbuilder.ui.fragment;

public interface BaseMenuFragment_GeneratedInjector {
  void injectBaseMenuFragment(BaseMenuFragment baseMenuFragment);
}
