/*
 * Rounded rectangle filled with one color, which can be shifted in saturation and brightness.
 * onDraw uses a private copy of the paint, so later changes to getPaint() don't show.
 */
package com.sollaren.customappbuilder.ui.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;

public class ShapeRoundRect extends ShapeDrawable {

	private Paint fillpaint;

	public ShapeRoundRect(int color, float shadeFactor, float radius) {
		super(new RoundRectShape(new float[] { radius, radius, radius, radius, radius, radius, radius, radius }, null, null));
		if (shadeFactor != 0) {
			float[] hsv = new float[3];
			Color.colorToHSV(color, hsv);
			if(shadeFactor > 0){
				// Saturation drops and brightness rises by the factor. For example, factor 0.2
				// turns s=0.8, v=0.6 into s=0.6, v=0.8, and a negative factor does the reverse.
				hsv[1] -= shadeFactor;
				hsv[2] += shadeFactor;
			} else if(shadeFactor < 0) {
				hsv[1] -= shadeFactor;
				hsv[2] += shadeFactor;
			}
			color = Color.HSVToColor(hsv);
		}
		fillpaint = new Paint(this.getPaint());
		fillpaint.setColor(color);
	}

	@Override
	protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
		shape.draw(canvas, fillpaint);
	}
}
