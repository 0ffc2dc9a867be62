/*
 * Draws a horizontal level bar whose filled length tracks an amplitude between 0 and 32767.
 * onSizeChanged stores the size and puts colour boundaries at 50% and 80% of the width.
 * setAmplitude turns each reading into a pixel width and requests a redraw, and onDraw paints that
 * width green, then yellow, then red past each boundary.
 */
package com.sollaren.customappbuilder.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class AudioAmplitudeMeter extends View
{
	private static final int MAX_AMPLITUDE = 32767;

	private Paint paint;

	private float threshold1;
	private float threshold2;

	private float scaledWidth;

	private int width;
	private int height;

	public AudioAmplitudeMeter(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		paint = new Paint();
		paint.setColor(Color.GREEN);
		paint.setStrokeWidth(1.0f);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		paint.setColor(Color.GREEN);
		float left = 0f;

		if (scaledWidth < threshold1)
		{
			canvas.drawRect(left, 0f, scaledWidth, height, paint);
		}
		else
		{
			canvas.drawRect(0f, 0f, threshold1, height, paint);
			paint.setColor(Color.YELLOW);

			if (scaledWidth < threshold2)
			{
				canvas.drawRect(threshold1, 0f, scaledWidth, height, paint);
			}
			else
			{
				canvas.drawRect(threshold1, 0f, threshold2, height, paint);
				paint.setColor(Color.RED);
				canvas.drawRect(threshold2, 0f, scaledWidth, height, paint);
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		width = w;
		height = h;

		threshold1 = width * 0.50f;
		threshold2 = width * 0.80f;
	}

	public void setAmplitude(int amplitude)
	{
		invalidate();

		// Scales linearly to the view width, e.g. 8192 on a 200 px view gives about 50 px, all in
		// the green zone; before onSizeChanged has run the width is 0 and so is the bar.
		scaledWidth = ((float)amplitude / MAX_AMPLITUDE) * width;

		if (scaledWidth > width)
			scaledWidth = width;
	}
}
