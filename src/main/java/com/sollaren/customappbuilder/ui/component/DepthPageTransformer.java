package com.sollaren.customappbuilder.ui.component;

import android.annotation.TargetApi;
import androidx.viewpager.widget.ViewPager;
import android.view.View;

/**
 * Position is relative to the centred page: 0 is centred, -1 one page left, 1 one page right.
 */
@TargetApi(11)
public class DepthPageTransformer implements ViewPager.PageTransformer
{    
	private static float MIN_SCALE = 0.75f;
	
	@Override
	public void transformPage(View view, float position)
	{
		int pageWidth=view.getWidth();
		
		if (position < -1)
		{ // We're off screen to the left.
			view.setAlpha(0);
		}
		else if (position <= 0) // [-1,0]
		{ // This page is to the left of current page, or current page.
			// Use the default slide transition when moving to the left
			// page.
			view.setAlpha(1);
			// Reset what the right-hand branch changed, because the same view passes through both
			// ranges.
			view.setTranslationX(0);
			view.setScaleX(1);
			view.setScaleY(1);
		}
		else if (position <= 1)// (0, 1]
		{ // This page is to the right of the current page.
			// Fade out the page as it leaves this current page
			view.setAlpha(1 - position);
			// Counteract the default slide transition
			view.setTranslationX(pageWidth * -position);
			// Scale the page down (between MIN_SCALE and 1)
			float scaleFactor = MIN_SCALE+(1 - MIN_SCALE) * (1 - Math.abs(position));
			// At position 0.5: alpha 0.5, scale 0.75 + 0.25 * 0.5 = 0.875.
			view.setScaleX(scaleFactor);
			view.setScaleY(scaleFactor);
		}
		else
		{ // We're off screen to the right.
			view.setAlpha(0);
		}
	}

}
