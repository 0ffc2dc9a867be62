/*
 * Colour picker made of a ring painted with a sweep gradient around a filled circle that shows the
 * chosen colour. Touching or dragging on the ring turns the touch angle into a position along the
 * gradient's colour list, interpolates a colour and fills the centre with it; the outer frame's
 * getColor returns that centre colour. A touch that starts inside the centre circle is tracked
 * apart from ring touches and draws a highlight ring around the centre until the finger lifts.
 */
package com.sollaren.customappbuilder.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.sollaren.customappbuilder.main.MainApp;
import com.sollaren.customappbuilder.utilities.Utilities;

public class ColorPickerView extends FrameLayout
{
	private ColorWheel colorWheel;

	public ColorPickerView(Context context, int currentColor)
	{
		super(context);

		colorWheel = new ColorWheel(context, currentColor);
		addView(colorWheel);
	}

	public int getColor()
	{
		return colorWheel.getColor();
	}

	public class ColorWheel extends View
	{
		/**
		 * Sizes in pixels; the view measures as a square of twice CENTER_X, and drawing and touch
		 * coordinates are taken relative to this centre.
		 */
		private final int CENTER_X = Utilities.convertDpToPixels(70, MainApp.getAppContext());
		private final int CENTER_Y = Utilities.convertDpToPixels(70, MainApp.getAppContext());
		private final int CENTER_RADIUS = Utilities.convertDpToPixels(20, MainApp.getAppContext());

		private static final float PI = 3.1415925f;

		private Paint mPaint;
		private Paint mCenterPaint;
		private RectF rectF;
		private int[] mColors;

		public ColorWheel(Context context, int currentColor)
		{
			super(context);

			mColors = new int[]{ 0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF000000,
					0xFF444444, 0xFFFFFFFF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000 };

			// The gradient is centred at the origin because onDraw translates the canvas to the
			// view centre before drawing.
			SweepGradient s = new SweepGradient(0, 0, mColors, null);

			mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mPaint.setShader(s);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(42);
			mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mCenterPaint.setColor(currentColor);
			mCenterPaint.setStrokeWidth(5);

			// Insets the ring's oval by half the stroke width so the stroke stays inside the
			// square view.
			float w = CENTER_X - mPaint.getStrokeWidth() * 0.5f;
			rectF = new RectF(-w, -w, w, w);
		}

		/**
		 * Linear blend of one channel, e.g. s=0, d=255, p=0.5 gives 128 after rounding.
		 */
		private int ave(int s, int d, float p)
		{
			return s + Math.round(p * (d - s));
		}

		private int interpColor(int colors[], float unit)
		{
			if (unit <= 0)
				return colors[0];

			if (unit >= 1)
				return colors[colors.length - 1];

			// With 10 colours, unit 0.25 gives p=2.25, so entries 2 and 3 are blended a quarter of
			// the way toward 3; the early returns for 0 and 1 keep i+1 within the array.
			float p = unit * (colors.length - 1);
			int i = (int)p;
			p -= i;

			// now p is just the fractional part [0...1) and i is the index
			int c0 = colors[i];
			int c1 = colors[i + 1];
			int a = ave(Color.alpha(c0), Color.alpha(c1), p);
			int r = ave(Color.red(c0), Color.red(c1), p);
			int g = ave(Color.green(c0), Color.green(c1), p);
			int b = ave(Color.blue(c0), Color.blue(c1), p);

			return Color.argb(a, r, g, b);
		}

		public int getColor()
		{
			return mCenterPaint.getColor();
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			canvas.translate(CENTER_X, CENTER_X);
			canvas.drawOval(rectF, mPaint);
			canvas.drawCircle(0, 0, CENTER_RADIUS, mCenterPaint);

			if (mTrackingCenter)
			{
				int color = mCenterPaint.getColor();
				mCenterPaint.setStyle(Paint.Style.STROKE);

				if (mHighlightCenter)
					mCenterPaint.setAlpha(0xFF);
				else
					mCenterPaint.setAlpha(0x80);

				canvas.drawCircle(0, 0, CENTER_RADIUS + mCenterPaint.getStrokeWidth(), mCenterPaint);
				mCenterPaint.setStyle(Paint.Style.FILL);
				// setAlpha changed the paint colour, so the saved colour is put back for the next
				// fill and for getColor.
				mCenterPaint.setColor(color);
			}
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			setMeasuredDimension(CENTER_X * 2, CENTER_Y * 2);
		}

		private boolean mTrackingCenter;
		private boolean mHighlightCenter;

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			float x = event.getX() - CENTER_X;
			float y = event.getY() - CENTER_Y;
			boolean inCenter = Math.sqrt(x * x + y * y) <= CENTER_RADIUS;

			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:

					mTrackingCenter = inCenter;

					if (inCenter)
					{
						mHighlightCenter = false;
						invalidate();
						break;
					}

					// Fall-through intended!
				case MotionEvent.ACTION_MOVE:

					if (mTrackingCenter)
					{
						if (mHighlightCenter != inCenter)
						{
							mHighlightCenter = inCenter;
							invalidate();
						}
					}
					else
					{
						// With screen y pointing down, atan2 grows clockwise, the same direction
						// the SweepGradient runs from the positive x axis.
						float angle = (float)Math.atan2(y, x);

						// need to turn angle [-PI ... PI] into unit [0....1]
						float unit = angle / (2 * PI);

						// Wraps negative angles, e.g. -PI/2 gives -0.25 and then 0.75.
						if (unit < 0)
							unit += 1;

						mCenterPaint.setColor(interpColor(mColors, unit));
						invalidate();
					}

					break;

				case MotionEvent.ACTION_UP:

					if (mTrackingCenter)
					{
						mTrackingCenter = false;
						invalidate();
					}

					break;
			}

			return true;
		}
	}
}
