/*
 * Key listener for a text field that lets only digits and a minus sign through, and drops a typed
 * minus when the field already holds one; callers share one instance from getInstance.
 */
package com.sollaren.customappbuilder.ui.view;

import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.NumberKeyListener;

public class SignedCurrencyKeyListener extends NumberKeyListener {
	/**
	 * No decimal separator is listed, so only whole signed numbers can be entered.
	 */
	private static final char[] CHARACTERS = new char[] { '-', '0', '1', '2',
			'3', '4', '5', '6', '7', '8', '9' };

	private static SignedCurrencyKeyListener sInstance;
	private char[] mAccepted;

	private SignedCurrencyKeyListener() {
		mAccepted = CHARACTERS;
	}

	public static SignedCurrencyKeyListener getInstance() {
		if (sInstance != null)
			return sInstance;

		sInstance = new SignedCurrencyKeyListener();
		return sInstance;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		// The superclass removes characters missing from getAcceptedChars and returns null when it
		// kept everything.
		CharSequence out = super.filter(source, start, end, dest, dstart, dend);

		// if changed, replace the source
		if (out != null) {
			source = out;
			start = 0;
			end = out.length();
		}
		// only one minus sign is allowed
		if(source.equals("-")){
			if(dest.toString().contains("-")){
				// An empty result replaces the inserted minus, so typing a second minus leaves the
				// field unchanged.
				SpannableStringBuilder builder = new SpannableStringBuilder(source, start, end);
				builder.delete(start, end);
				return builder;
			}
		}
		// if we have valid data, simply return it.
		if (out != null) {

			return out;
		}

		// Null tells the framework to insert the source text as typed.
		return null;
	}

	@Override
	protected char[] getAcceptedChars() {
		return mAccepted;
	}

	@Override
	public int getInputType() {
		return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
	}
}
