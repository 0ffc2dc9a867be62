/*
 * Rounded rectangle that is shaded while pressed and plain otherwise; the wildcard entry comes
 * last because the first matching state wins.
 */
package com.sollaren.customappbuilder.ui.drawable;

import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

public class StateListRoundRect extends StateListDrawable {
	
	public StateListRoundRect(int color, float shadeFactor, float radius) {
		addState(new int[] { android.R.attr.state_pressed }, new ShapeRoundRect(color, shadeFactor, radius));
		addState(StateSet.WILD_CARD, new ShapeRoundRect(color, 0, radius));
	}
}
