/*
 * Shows a form field as a tappable text box with a drop-down arrow that opens a search screen over
 * a custom list instead of an inline menu. A tap calls
 * CustomListSearchActivity.showCustomListSearchScreen with the list's module id, column index and
 * this view's broadcast receiver. When that screen broadcasts its result, the receiver writes the
 * chosen row's value for the configured column into this view and passes the field and row to the
 * registered CustomListItemSelectedListener. The view's tag holds the form field's index.
 */
package com.sollaren.customappbuilder.ui.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.sollaren.customappbuilder.models.CustomListDataRow;
import com.sollaren.customappbuilder.models.CustomListFormFieldData;
import com.sollaren.customappbuilder.models.FormField;
import com.sollaren.customappbuilder.ui.activity.CustomListSearchActivity;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomListDropDown extends AppCompatTextView {
	private static final Logger Log = LoggerFactory.getLogger(CustomListDropDown.class);
	
	public interface CustomListItemSelectedListener {
		void onCustomListItemSelected(FormField formField, CustomListDataRow selectedRow);
	}

	private CustomListItemSelectedListener customListItemSelectedListener;
	private FormField formField;
	
	private BroadcastReceiver customListBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the custom-list broadcast action is handled; any other intent is ignored and
			// leaves the receiver registered.
			if (Utilities.validateIntentAction(intent, "com.sollaren.customappbuilder.CUSTOM_LIST_BROADCAST", null)) {
				// The text is updated only when a listener has been set, so without
				// setItemSelectedListener a selection changes nothing on screen.
				if (!CustomListSearchActivity.isSearchClosed(intent) && customListItemSelectedListener != null) {
					final CustomListDataRow row = CustomListSearchActivity.getSelectedRow(intent);
					// The column index from the field's custom-list data picks which cell of the
					// selected row is displayed.
					final int index = formField.getCustomListFormFieldData().getColumnIndex();
					setText(row.getValueByIndex(index).getValue());
					customListItemSelectedListener.onCustomListItemSelected(formField, row);
				}
				
				// Unregisters after any matching broadcast, whether a row was picked or the search
				// was closed, so each opening of the search screen delivers at most one result
				// here.
				LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
			}
		}
	};
	
	public CustomListDropDown(Context context) {
		super(context);
	}

	public CustomListDropDown(Context context, FormField formField, String masterModuleName) {
		super(context);
		
		int background = R.drawable.edit_text_box;
		
		this.setBackgroundResource(R.drawable.edit_text_box);
		this.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.edittext_arrow, 0);
		
		final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER_VERTICAL;
		this.setLayoutParams(layoutParams);

		final int padding = Utilities.convertDpToPixels(10, context);
		this.setCompoundDrawablePadding(padding);
		this.setPadding(padding, padding, padding, padding);
		this.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.form_text_size_fields));
		this.setTextColor(context.getResources().getColor(R.color.black_90));

		// On devices without touch the view must be focusable and clickable to be reached and
		// activated by keys, and it gets a bordered selector background instead of the text-box
		// one.
		if (!Utilities.isTouchAvailable(context)) {
			setFocusable(true);
			setClickable(true);
			background = R.drawable.selector_feature_phone_button_border;
		}
		
		this.setBackgroundResource(background);
		
		// The search screen is wired up only when the context is an AppCompatActivity; otherwise
		// tapping does nothing.
		if (context != null && context instanceof AppCompatActivity) {
			this.setOnClickListener(view -> showCustomListSearchScreen(context, formField, masterModuleName));
		}
		
		this.formField = formField;
		this.setTag(this.formField.getIndex());
	}
	
	private void showCustomListSearchScreen(final Context context, final FormField formField, final String masterModuleName) {
		final CustomListFormFieldData customListFormFieldData = formField.getCustomListFormFieldData();
		
		// The master module name becomes the search screen title and the field caption its column
		// label.
		final String title = masterModuleName;
		final String column = formField.getCaption();
		
		CustomListSearchActivity.showCustomListSearchScreen(context, title, column, customListFormFieldData.getCompanyModuleId(), customListFormFieldData.getColumnIndex(), customListBroadcastReceiver);
	}
	
	public void setItemSelectedListener(final CustomListItemSelectedListener listener) {
		this.customListItemSelectedListener = listener;
	}

}
