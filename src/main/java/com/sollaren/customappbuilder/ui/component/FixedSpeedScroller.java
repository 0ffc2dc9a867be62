/*
 * Scroller that makes every scroll last one set duration, 500 ms unless setDuration changes it,
 * with an accelerate-decelerate curve by default; both startScroll overloads call the
 * five-argument super method with that stored value.
 */
package com.sollaren.customappbuilder.ui.component;

import android.content.Context;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class FixedSpeedScroller extends Scroller
{
	private int duration=500;
	
	public FixedSpeedScroller(Context context)
	{
    	super(context, new AccelerateDecelerateInterpolator());
    }
	
	public FixedSpeedScroller(Context context, Interpolator interpolator)
	{
		super(context, interpolator);
	}
	
	public void setDuration(int duration)
	{
		this.duration=duration;
	}
	
	@Override
	public void startScroll(int startX, int startY, int dx, int dy)
	{
		// Without this, the four-argument form would use the base class's default duration.
		super.startScroll(startX, startY, dx, dy, duration);
	}
	
	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration)
	{
		// The requested duration is ignored in favour of the fixed one
		super.startScroll(startX, startY, dx, dy, this.duration);
	}
}
