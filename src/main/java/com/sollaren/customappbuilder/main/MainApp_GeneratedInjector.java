/*
 * Hilt_MainApp casts its singleton component to this interface and calls injectMainApp once.
 */
package com.sollaren.customappbuilder.main;

public interface MainApp_GeneratedInjector {
  void injectMainApp(MainApp mainApp);
}
