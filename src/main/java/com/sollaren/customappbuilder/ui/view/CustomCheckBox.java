/*
 * Vertical list of check boxes built from a form field's lookup map or, when that is null, its
 * plain value list. Each box's tag is the stored value and its text the shown caption; boxes whose
 * tag is in the given checked list start checked. Once construction ends, each check change
 * collects the tags of all checked children and passes them to the listener.
 */
package com.sollaren.customappbuilder.ui.view;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.sollaren.customappbuilder.models.FormField;
import com.att.workforcemanager.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CustomCheckBox extends LinearLayout implements CompoundButton.OnCheckedChangeListener
{
	private Context context;
	private CheckChangedListener checkChangedListener;
	private List<Object> checkedValues;
	private int checkBoxColor;
	/**
	 * True while init builds the boxes, so pre-checking them does not fire the listener.
	 */
	private boolean disableOnCheckedChange;

	public interface CheckChangedListener
	{
		void onCheckedChange(CompoundButton compoundButton, List<Object> checkedValuesTags);
	}

	public CustomCheckBox(Context context)
	{
		super(context);
	}

	public CustomCheckBox(Context context, FormField formField, CheckChangedListener checkChangedListener, List<Object> checkedValues)
	{
		super(context);
		this.context = context;
		this.checkChangedListener = checkChangedListener;
		this.checkedValues = checkedValues;

		init(formField);
	}

	private void addCheckboxesFromLookupValues(Map<String, String> lookupValues)
	{
		// Box order follows the map's iteration order.
		for (Map.Entry<String, String> entry : lookupValues.entrySet())
		{
			createCheckbox(entry.getKey(), entry.getValue());
		}
	}

	private void addCheckboxesFromValues(List<String> values) {
		for (String value : values) {
			createCheckbox(value, value);
		}
	}

	/**
	 * The tag, not the caption, is matched against checkedValues and reported to the listener;
	 * lookup entries use the key as tag and the value as caption.
	 */
	private void createCheckbox(String textAndTag, String caption) {
		CheckBox cb = new CheckBox(context);
		cb.setOnCheckedChangeListener(this);
		cb.setTextColor(checkBoxColor);
		cb.setText(caption);
		cb.setTag(textAndTag);

		if (checkedValues != null && checkedValues.contains(textAndTag))
			cb.setChecked(true);

		addView(cb);
	}

	private void init(FormField formField)
	{
		disableOnCheckedChange = true;
		this.setOrientation(LinearLayout.VERTICAL);
		this.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		checkBoxColor = context.getResources().getColor(R.color.black_80);

		if (formField.getLookupValues() != null)
			addCheckboxesFromLookupValues(formField.getLookupValues());
		else if (formField.getValues() != null)
			addCheckboxesFromValues(formField.getValues());

		disableOnCheckedChange = false;
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean b)
	{
		if (!disableOnCheckedChange)
		{
			List<Object> checkboxValues = new ArrayList<>();

			// The checked list is rebuilt from scratch in child order on every change, not updated
			// from the one box that changed.
			for (int i = 0; i < getChildCount(); i++)
			{
				CheckBox cb = (CheckBox)getChildAt(i);

				if (cb.isChecked())
					checkboxValues.add(cb.getTag());
			}

			if (checkChangedListener != null)
				checkChangedListener.onCheckedChange(compoundButton, checkboxValues);
		}
	}
}
