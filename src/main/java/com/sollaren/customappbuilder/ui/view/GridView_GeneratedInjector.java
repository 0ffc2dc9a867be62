/*
 * Hilt_GridView.inject casts its component to this type and passes itself here.
 */
package com.sollaren.customappbuilder.ui.view;

public interface GridView_GeneratedInjector {
  void injectGridView(GridView gridView);
}
