/*
 * Radial gradient from centerColor out to outerColor, centered horizontally and 4% down from the
 * top, with the given radius.
 */
package com.sollaren.customappbuilder.ui.drawable;

import android.graphics.drawable.GradientDrawable;

public class RadialGradient extends GradientDrawable {

    public RadialGradient(int centerColor, int outerColor, float radius) {
        super(Orientation.TOP_BOTTOM, new int[]{centerColor, outerColor});
        this.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        this.setGradientCenter(0.5f, .04f);
        this.setGradientRadius(radius);
    }
}
