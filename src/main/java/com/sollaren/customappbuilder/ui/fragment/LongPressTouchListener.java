package com.sollaren.customappbuilder.ui.fragment;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.sollaren.customappbuilder.utilities.Utilities;

/**
 * Starts a 1000 ms timer when a press begins in the bottom-right corner of the layout; a release
 * or cancel anywhere removes it.
 */
class LongPressTouchListener implements View.OnTouchListener {
    final LoginFragment loginFragment;
    final ViewGroup layout;
    final Handler handler;
    final Runnable longPressed;

	LongPressTouchListener(LoginFragment loginFragment, ViewGroup layout, Handler handler, Runnable longPressed) {
        this.loginFragment = loginFragment;
        this.layout = layout;
        this.handler = handler;
        this.longPressed = longPressed;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The corner is a 40 dp square. For example, at density 3 it is 120 px, so with right =
        // 1080 the corner starts at x > 960.
        final int cornerSize = Utilities.convertDpToPixels(40.0f, loginFragment.getActivity());
        int bottom = layout.getBottom();
        int right = layout.getRight();
        int yPos = bottom - cornerSize;
        int xPos = right - cornerSize;

        // Only touches in the bottom-right corner start the long press; any release or cancel removes it
        if ((event.getX() > xPos && event.getY() > yPos) || event.getAction() != MotionEvent.ACTION_DOWN) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    handler.postDelayed(longPressed, 1000);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    handler.removeCallbacks(longPressed);
                    break;
            }
        }
        // Every touch is consumed, including touches outside the corner.
        return true;
    }
}
