/*
 * Builds an email entry row: a contacts icon on the left and a single-line email EditText to its
 * right, both tagged with the caller's index. The typed text is checked on every change and shown
 * green when Utilities.isEmailValid accepts it, red otherwise, while an input filter refuses any
 * insertion that contains whitespace. The icon forwards clicks to the listener passed in, and the
 * shared tag lets one listener serve many rows and tell which row was clicked. Callers read the
 * result through getEmail, isEmpty and isValid.
 */
package com.sollaren.customappbuilder.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.R;

public class CustomEmailField extends RelativeLayout {
	private Context	context;
	private int	index;
	private	EditText editText;
	private	ImageView imageView;
	private View.OnClickListener onButtonClickListener;
	
	/**
	 * Rejects a whole inserted chunk if any character in it is whitespace: returning "" replaces
	 * the chunk with nothing, so pasting "a b" adds no text at all, while returning null keeps the
	 * chunk exactly as typed.
	 */
	private InputFilter spaceFilter = new InputFilter(){
	    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) 
	    {
	        for (int i = start; i < end; i++) 
	        { 
	            if (Character.isWhitespace(source.charAt(i))) 
	            { 
	                return ""; 
	            }
	        }
	        return null; 
	    }
	};
	
	private final TextWatcher emailFilter = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs after each edit, so the color always reflects the current full text, including
            // the empty string left by clearField.
            editText.setTextColor(Utilities.isEmailValid(s.toString()) ? context.getResources().getColor(R.color.android_green) : Color.RED);
        }
	};
	
	public CustomEmailField(Context context) {
		super(context);
	}

	/**
	 * Only this constructor stores the context, index and listener and builds the children;
	 * buildField depends on all three being set first.
	 */
	public CustomEmailField(Context context, int index, View.OnClickListener onButtonClickListener) {
		super(context);
		
		this.context = context;
		this.index = index;
		this.onButtonClickListener = onButtonClickListener;
		
		this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		buildField();
	}
	
	private void buildField() {
		final int height = Utilities.convertDpToPixels(36, context);
		
		editText = new EditText(context);
		editText.setTag(this.index);

		imageView = new ImageView(context);
		// The icon is as wide as the 36dp row height and 2dp taller, giving a 36dp by 38dp box
		// converted to pixels.
		RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(height, height+Utilities.convertDpToPixels(2, context));
		imageView.setAdjustViewBounds(true);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// The icon needs its id before the RIGHT_OF rule below uses it as the anchor for the text
		// box.
		imageView.setId(Utilities.generateViewId());
		imageView.setLayoutParams(imageParams);
		imageView.setOnClickListener(onButtonClickListener);
		imageView.setImageResource(R.drawable.contacts);
		imageView.setPadding(Utilities.convertDpToPixels(3, context), Utilities.convertDpToPixels(3, context), Utilities.convertDpToPixels(3, context), Utilities.convertDpToPixels(3, context));
		imageView.setBackgroundResource(R.drawable.edit_text_box);
		imageView.setTag(index);
		
		RelativeLayout.LayoutParams editTextParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		editText.setId(Utilities.generateViewId());
		editText.setBackgroundResource(R.drawable.edit_text_box);
	    editTextParams.addRule(RelativeLayout.RIGHT_OF, imageView.getId());
	    editTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
	    editTextParams.setMargins(Utilities.convertDpToPixels(10, context), 0, 0, 0);
	    editText.setLayoutParams(editTextParams);
	    editText.addTextChangedListener(emailFilter);
	    editText.setSingleLine();
	    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
	    editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
	    
	    // setFilters replaces the whole filter array, so spaceFilter is the only filter on this
	    // text box.
	    editText.setFilters(new InputFilter[] { spaceFilter });
	    
	    addView(imageView);
	    addView(editText);
	}
	
	public void clearField() {
		editText.setText("");
	}
	
	public	EditText getEditText() {
		return	editText;
	}
	
	public	String getEmail() {
		return	editText.getText().toString();
	}
	
	public boolean isEmpty() {
		return TextUtils.isEmpty(editText.getText().toString());
	}
	
	/**
	 * Uses the same check as the live coloring, so a field currently shown green reports true
	 * here.
	 */
	public boolean isValid() {
		return Utilities.isEmailValid(editText.getText().toString());
	}
	
	public void setEditText(final EditText editText) {
		this.editText = editText;
	}	
}
