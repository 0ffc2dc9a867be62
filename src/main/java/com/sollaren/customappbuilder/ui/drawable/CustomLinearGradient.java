/*
 * Rectangle drawable filled with a vertical gradient that begins at the action bar height. The
 * colors are resolved once, and the shader factory rebuilds the gradient for each new size.
 */
package com.sollaren.customappbuilder.ui.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;

public class CustomLinearGradient extends PaintDrawable {

    public CustomLinearGradient(Context context, int startColorId, int centerColorId, int endColorId, final int actionBarSize, final int offset)
    {
        Resources resources = context.getResources();

        final int startColor = resources.getColor(startColorId);
        final int centerColor = resources.getColor(centerColorId);
        final int endColor = resources.getColor(endColorId);

        ShapeDrawable.ShaderFactory shaderFactory = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {

                // The stops hold the center color from 20% to 80% of the span. For example, with
                // height 1000 and actionBarSize 100, the start color is at y=100, the solid center
                // runs from y=280 to y=820, and the end color is at y=1000. REPEAT wraps y=0..100
                // to fractions of about 0.89..1.0, so that band blends from center to end.
                return new LinearGradient(0, actionBarSize, 0, height, new int[]{startColor, centerColor, centerColor, endColor}, new float[]{0.0f, 0.2f, 0.8f, 1.0f}, Shader.TileMode.REPEAT);
            }
        };

        this.setShape(new RectShape());
        this.setShaderFactory(shaderFactory);
    }

}
