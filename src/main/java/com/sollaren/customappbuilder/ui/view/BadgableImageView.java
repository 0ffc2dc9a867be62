/*
 * Image view that can paint a small badge with text in its top-right corner, inside the right and
 * top padding. Badge text comes from setBadgeText or setBadgeCount, and each setter stores its
 * value and calls invalidate. onDraw draws the image first, then an outline shape, then a slightly
 * smaller filled shape in the badge colour on top, and finally the text; a single character gets a
 * circle, longer text a pill-shaped rounded rectangle.
 */
package com.sollaren.customappbuilder.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.att.workforcemanager.R;
import com.sollaren.customappbuilder.utilities.Utilities;

public class BadgableImageView extends ImageView
{
	private final int BADGE_TEXT_PADDING = 6;
	private final float BADGE_SIZE_SCALE = 0.2f;
	private final int BADGE_OUTLINE_WIDTH = 1;

	private final int BADGE_COLOR_DEFAULT = Color.parseColor("#3290CD");
	private final int BADGE_OUTLINE_COLOR_DEFAULT = Color.WHITE;
	private final int BADGE_TEXT_COLOR_DEFAULT = Color.WHITE;

	private Paint paint;

	private int badgeColor = BADGE_COLOR_DEFAULT;
	private int badgeOutlineColor = BADGE_OUTLINE_COLOR_DEFAULT;
	private int badgeTextColor = BADGE_TEXT_COLOR_DEFAULT;

	private String badgeText;

	public BadgableImageView(Context context)
	{
		super(context);
		init(context);
	}

	public BadgableImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// This constructor reads the badgeColor, badgeOutlineColor and badgeTextColor XML
		// attributes, which the other two constructors do not; recycle in finally releases the
		// TypedArray even if a lookup throws.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BadgableImageView, 0, 0);

		try
		{
			badgeColor = typedArray.getColor(R.styleable.BadgableImageView_badgeColor, BADGE_COLOR_DEFAULT);
			badgeOutlineColor = typedArray.getColor(R.styleable.BadgableImageView_badgeOutlineColor, BADGE_OUTLINE_COLOR_DEFAULT);
			badgeTextColor = typedArray.getColor(R.styleable.BadgableImageView_badgeTextColor, BADGE_TEXT_COLOR_DEFAULT);
		}
		finally
		{
			typedArray.recycle();
		}

		init(context);
	}

	public BadgableImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context)
	{
		paint = new Paint();
		paint.setAntiAlias(true);
		// One paint serves every shape and the text in onDraw, so its colour is set again before
		// each draw call.
		paint.setTypeface(TypeFaceProvider.getTypeFace(getContext(), "Roboto-Light"));
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		if (!TextUtils.isEmpty(badgeText))
		{
			final int paddingH = Utilities.convertDpToPixels(BADGE_TEXT_PADDING, getContext());
			final int paddingV = paddingH;

			int outlineWidth = Utilities.convertDpToPixels(BADGE_OUTLINE_WIDTH, getContext());
			int width = canvas.getWidth();
			int height = canvas.getHeight();

			// Text size scales with the canvas: a 100 px tall canvas gives 20 px text.
			int textSize = (int)(height * BADGE_SIZE_SCALE);

			float xTextPos;
			float yTextPos;

			// Get the Text Bounds
			paint.setTextSize(textSize);

			float textWidth = paint.measureText(badgeText);

			Rect textBounds = new Rect();
			paint.getTextBounds(badgeText, 0, badgeText.length(), textBounds);

			// Uses the measured glyph bounds rather than font metrics, so the badge height follows
			// the actual characters.
			int textHeight = textBounds.height();

			float badgeWidth = textWidth + paddingH * 2;
			int badgeHeight = textHeight + paddingV * 2;

			if (badgeText.length() == 1)
			{
				// Taking the larger side keeps a narrow digit inside a true circle, e.g. text 10
				// px wide and 14 px high with 6 px padding per side gives 22 by 26 and a 26 px
				// circle.
				float circleSize = Math.max(badgeHeight, badgeWidth);
				float circleRadius = circleSize / 2f;

				float circleCenterX = (width - getPaddingRight()) - circleRadius;
				float circleCenterY = getPaddingTop() + circleRadius;

				xTextPos = circleCenterX - (textWidth / 2f);
				// The baseline sits half the text height below the centre, which vertically
				// centres glyphs that have no descenders.
				yTextPos = textHeight / 2 + circleCenterY;

				// Draw the outline - we do this by drawing a solid colored circle that's slightly larger
				// than the normal one, then at the end we just overwrite the inside with the actual
				// badge circle
				paint.setColor(badgeOutlineColor);
				canvas.drawCircle(circleCenterX, circleCenterY, circleRadius, paint);

				paint.setColor(badgeColor);
				canvas.drawCircle(circleCenterX, circleCenterY, circleRadius - outlineWidth, paint);
			}
			else
			{
				// A radius of half the height turns the ends into semicircles; integer division
				// drops a half pixel when the height is odd.
				float radius = badgeHeight / 2;

				float leftBounds = (width - getPaddingRight()) - badgeWidth;
				float topBounds = getPaddingTop();
				float rightBounds = (width - getPaddingRight());
				float bottomBounds =  topBounds + badgeHeight;

				xTextPos = leftBounds + paddingH;
				// The baseline sits one padding above the bottom edge, mirroring the padding added
				// to the text bounds height.
				yTextPos = bottomBounds - paddingV;

				paint.setColor(badgeOutlineColor);
				canvas.drawRoundRect(new RectF(leftBounds, topBounds, rightBounds, bottomBounds), radius, radius, paint);
				paint.setColor(badgeColor);
				// The inner rectangle is inset by the outline width on every side, so only a ring
				// of the outline colour stays visible.
				canvas.drawRoundRect(new RectF(leftBounds + outlineWidth, topBounds + outlineWidth, rightBounds - outlineWidth, bottomBounds - outlineWidth), radius, radius, paint);
			}

			// Draw the text
			paint.setColor(badgeTextColor);
			canvas.drawText(badgeText, xTextPos, yTextPos, paint);
		}
	}

	public void setBadgeColor(int color)
	{
		badgeColor = color;
		invalidate();
	}

	/**
	 * Maps a count to badge text: 0 clears the badge, counts up to the cap show as digits, and
	 * larger counts show the cap with a plus, e.g. 150 with cap 99 gives "99+".
	 */
	public void setBadgeCount(int badgeCount, int badgeCap)
	{
		String text = null;

		if (badgeCount == 0)
		{
			text = null;
		}
		else if (badgeCount <= badgeCap)
		{
			text = String.valueOf(badgeCount);
		}
		else
		{
			text = String.valueOf(badgeCap) + "+";
		}

		setBadgeText(text);
	}

	public void setBadgeOutlineColor(int color)
	{
		badgeOutlineColor = color;
		invalidate();
	}

	public void setBadgeText(String text)
	{
		badgeText = text;
		invalidate();
	}

	public void setBadgeTextColor(int color)
	{
		badgeTextColor = color;
		invalidate();
	}
}
