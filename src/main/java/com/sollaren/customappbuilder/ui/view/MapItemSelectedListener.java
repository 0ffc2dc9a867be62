/*
 * Callback that receives a view and the string id of a selected map item.
 */
package com.sollaren.customappbuilder.ui.view;

import android.view.View;

public interface MapItemSelectedListener {
	void onMapItemSelected(View view, String itemId);
}
