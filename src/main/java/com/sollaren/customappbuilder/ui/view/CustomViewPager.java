/*
 * Lets a listener veto page swipes by direction: both touch interception and touch handling first
 * go through isSwipeAllowed, and a refused event returns false without reaching ViewPager.
 */
package com.sollaren.customappbuilder.ui.view;

import android.content.Context;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {
	private float initialXValue;
	
	public interface Listener{
		public boolean isSwipeAllowed(boolean swipeLeft);
	}
	
	private Listener listener;
	
	public CustomViewPager(Context context) {
		super(context);
	}
	
	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * ACTION_DOWN records the start x and each ACTION_MOVE compares against it, so x 300 then 250
	 * gives -50 and swipeLeft true. Other actions, or no listener, always pass.
	 */
	private boolean isSwipeAllowed(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			initialXValue = event.getX();
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			float xDiff =  event.getX() - initialXValue;
			if (listener != null) {
				return listener.isSwipeAllowed(xDiff < 0 ? true : false);
			}
		}

		return true;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (this.isSwipeAllowed(event)) {
			return super.onInterceptTouchEvent(event);
		}
		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (this.isSwipeAllowed(event)) {
			return super.onTouchEvent(event);
		}
		return false;
	}
}
