package com.sollaren.customappbuilder.ui.view;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Loads the fonts shipped in assets/font (e.g. "Roboto-Light" is font/Roboto-Light.ttf), once per
 * name, for the Roboto text views and the badge paint.
 */
public class TypeFaceProvider {
	private static final HashMap<String, Typeface> typefaces = new HashMap<String, Typeface>();

	public static Typeface getTypeFace(Context context, String fontName) {
		synchronized (typefaces) {
			Typeface typeface = typefaces.get(fontName);
			if (typeface == null) {
				typeface = Typeface.createFromAsset(context.getAssets(), "font/" + fontName + ".ttf");
				typefaces.put(fontName, typeface);
			}
			return typeface;
		}
	}
}
