/*
 * Builds a vertical radio group for a form field, one button per option, and preselects the button
 * whose tag equals the given checked value compared as a string. Options come from the field's
 * lookup map (code as tag, label as text) when present, else from its plain value list (value as
 * both); with neither, the group stays empty.
 */
package com.sollaren.customappbuilder.ui.view;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.sollaren.customappbuilder.models.FormField;
import com.att.workforcemanager.R;

import java.util.List;
import java.util.Map;

public class CustomRadioGroup extends RadioGroup {
	private Context context;
	private FormField field;
	private OnCheckedChangeListener	oncheckedChangeListener;
	private String checked;
	
	public CustomRadioGroup(Context context) {
		super(context);
	}

	public CustomRadioGroup(Context context, final FormField field, final OnCheckedChangeListener listener, final Object checkedValue) {
		super(context);
		
		this.context = context;
		this.field = field;
		this.oncheckedChangeListener = listener;
		this.checked = checkedValue != null ? checkedValue.toString() : null;
		init();
	}

	private void addRadioButtonsFromLookupValues(final Map<String, String> lookupValues) {
		for (Map.Entry<String, String> value : lookupValues.entrySet()) {
			RadioButton button = new RadioButton(this.context);
			button.setTextColor(context.getResources().getColor(R.color.black_80));
			button.setText(value.getValue());
			
			// The lookup code, not the label, is what gets matched against the checked value and
			// stored as the tag.
			String lookupCode = value.getKey();
			button.setTag(lookupCode);
			
			// The button must be added before check, because RadioGroup gives a generated id to a
			// child that has none when it is added.
			addView(button);
			if (this.checked != null && this.checked.equals(lookupCode)) {
				check(button.getId());
			}
		}
	}
	
	private void addRadioButtonsFromValues(final List<String> values) {
		for (String value : values) {
			RadioButton button = new RadioButton(this.context);
			button.setTextColor(context.getResources().getColor(R.color.black_80));
			button.setText(value);
			button.setTag(value);
			this.addView(button);

			if (this.checked != null && value.equals(this.checked)) {
				check(button.getId());
			}
		}
	}
	
	private void init() {
		this.setOrientation(LinearLayout.VERTICAL);
		// Set before any buttons are added, so preselecting a button during construction already
		// calls this listener.
		this.setOnCheckedChangeListener(oncheckedChangeListener);
		
		if (this.field.getLookupValues() != null) {
			addRadioButtonsFromLookupValues(this.field.getLookupValues());
		} else if (this.field.getValues() != null) {
			addRadioButtonsFromValues(this.field.getValues());
		}
		
	}
}
