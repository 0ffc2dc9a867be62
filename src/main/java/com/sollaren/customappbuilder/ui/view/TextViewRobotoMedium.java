/*
 * TextView that sets the Roboto Medium face from TypeFaceProvider in each constructor, so the face
 * applies whether the view is created in code or inflated from a layout.
 */
package com.sollaren.customappbuilder.ui.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewRobotoMedium extends TextView {

	public TextViewRobotoMedium(final Context context) {
		super(context);

		init();
	}

	public TextViewRobotoMedium(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	public TextViewRobotoMedium(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init();
	}

	/**
	 * Typeface.NORMAL adds no synthetic bold or slant to the loaded face.
	 */
	public void init() {
		Typeface tf = TypeFaceProvider.getTypeFace(getContext(),
				"Roboto-Medium");
		setTypeface(tf, Typeface.NORMAL);
	}
}
