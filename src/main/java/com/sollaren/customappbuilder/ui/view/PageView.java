/*
 * Builds one scrollable form page from a FieldsContainer and creates one FieldView per field. As
 * it builds, it makes sure FormData holds a value for the page and for every field on it,
 * appending any that are missing. The constructor stores the page settings and then calls
 * buildPage. buildPage lays out a vertical LinearLayout with an optional caption and accent
 * divider, then the field views, then optional transfer status and submission time. Listeners
 * reach each FieldView in a different subset depending on its control type. Callers can look up
 * the built views by field index through getFieldViews.
 */
package com.sollaren.customappbuilder.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sollaren.customappbuilder.data.DataAccess;
import com.sollaren.customappbuilder.models.FieldControlType;
import com.sollaren.customappbuilder.models.FieldPathUtils;
import com.sollaren.customappbuilder.models.FieldsContainer;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.FormField;
import com.sollaren.customappbuilder.models.FormFieldData;
import com.sollaren.customappbuilder.models.TransferSubmission;
import com.sollaren.customappbuilder.ui.fragment.CalcCondFieldsUpdateListner;
import com.sollaren.customappbuilder.ui.view.CustomListDropDown.CustomListItemSelectedListener;
import com.sollaren.customappbuilder.utilities.DateTimeFormatHelper;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.R;

import java.util.ArrayList;

import org.joda.time.format.DateTimeFormatter;

public class PageView extends ScrollView {

	private FieldsContainer page;
	private int pageNumber;
	private boolean readOnly;
	/**
	 * Keyed by each field's index, not by its position in the layout. SparseArray.put replaces an
	 * existing entry, so if two fields share an index, only the last view stays reachable here.
	 */
	private SparseArray<FieldView> fieldViews;
    private DateTimeFormatter dateTimeFormatter;
	
	/**
	 * Builds nothing. page, fieldViews and dateTimeFormatter stay null, so getFieldViews returns
	 * null for a PageView made this way.
	 */
	public PageView(Context context) {
		super(context);
	}

	public PageView(Context context, final FieldsContainer page, String formId, FormData formData, int pageNumber, boolean readOnly, boolean showTransferData, TransferSubmission submission, OnClickListener forumTableClickListener, OnLongClickListener formTableLongClickListener, OnClickListener formCameraClickListener, OnClickListener formMapClickListener,
                    OnClickListener formLocationClickListener, OnLongClickListener formGpsLongClickListener, OnFocusChangeListener formCustomListFocusChangeListener, StateChangeListener palListener, CalcCondFieldsUpdateListner calcCondFieldsUpdateListener, CustomListItemSelectedListener customListItemSelectedListener) {
		super(context);

		this.page = page;
		this.pageNumber = pageNumber;
		this.readOnly = readOnly;

		// Must exist before buildPage runs, because buildPage puts every field view into it.
		fieldViews = new SparseArray<>();

		// Lets the single child layout stretch to fill the viewport when the page content is
		// shorter than the screen.
		this.setFillViewport(true);

        // Must be set before buildPage, which uses it to print the submission time when transfer
        // data is shown.
        dateTimeFormatter = DateTimeFormatHelper.INSTANCE.getFullDateShortTimeFormatter(context);

		buildPage(context, formId, formData, readOnly, showTransferData, submission, forumTableClickListener, formTableLongClickListener, formCameraClickListener, formMapClickListener, formLocationClickListener, formGpsLongClickListener, formCustomListFocusChangeListener, palListener, calcCondFieldsUpdateListener, customListItemSelectedListener);

	}

	private void buildPage(final Context contxt, String formId, FormData formData, boolean readOnly, boolean showTransferData, TransferSubmission transferSubmission, final OnClickListener formTableClickListener, final OnLongClickListener formTableLongClickListener, OnClickListener formCameraClickListener, OnClickListener formMapClickListener, OnClickListener formLocationClickListener, OnLongClickListener formGpsLongClickListener, OnFocusChangeListener formCustomListFocusChangeListener, StateChangeListener palListener, CalcCondFieldsUpdateListner calcCondFieldsUpdateListner, CustomListItemSelectedListener customListItemSelectedListener) {

		// If the page has no value yet, one is created from the page index and appended. After a
		// build, formData therefore holds an entry for this page even if the user never edited it.
		FormFieldData pageValue = formData.findPageValue(page.getIndex());

		if (pageValue == null) {
			pageValue = new FormFieldData(page.getIndex());
			pageValue.setReadOnly(readOnly);
			formData.getFieldValues().add(pageValue);

		}

		// The cast assumes getFields returns an ArrayList. Any other List implementation throws
		// ClassCastException here.
		ArrayList<FormField> fields = (ArrayList<FormField>) page.getFields();


		int spacing = Utilities.convertDpToPixels(10, contxt);
		int marginSides = Utilities.convertDpToPixels(10, contxt);

		final LinearLayout layout = new LinearLayout(contxt);
		layout.setOrientation(LinearLayout.VERTICAL);
		// Together with FOCUS_BEFORE_DESCENDANTS below, this lets the container itself take focus
		// ahead of its field views.
		layout.setFocusable(true);
		layout.setFocusableInTouchMode(true);
		layout.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
		layout.setId(Utilities.generateViewId());

		// The top padding is 0 because the caption sits at the top. When there is no caption, the
		// else branch adds top spacing instead.
		layout.setPadding(marginSides, 0, marginSides, spacing);


		if (!Utilities.isNullOrEmpty(page.getCaption())) {

			TextView textView = new TextViewRobotoBold(contxt);
			textView.setTextColor(contxt.getResources().getColor(R.color.black_60));
			float textSize = getResources().getDimension(R.dimen.form_text_size_page);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			textView.setText(page.getCaption());

			layout.addView(textView);

			FrameLayout view = new FrameLayout(contxt);
			// The accent colour string is parsed at build time. Color.parseColor throws
			// IllegalArgumentException if the string is not a colour it recognises.
			view.setBackgroundColor(Color.parseColor(DataAccess.getInstance().getAccentColor()));

			int height = Utilities.convertDpToPixels(2, contxt);

			// The divider is 2dp tall. Its margins put 2dp above it and 10dp of spacing below it,
			// separating it from the first field.
			LinearLayout.LayoutParams params =  new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
			params.setMargins(0, height, 0, spacing);
			view.setLayoutParams(params);

			layout.addView(view);
		} else {

			layout.setPadding(marginSides, spacing, marginSides, spacing);

		}

		for (int fieldIndex = 0; fieldIndex < fields.size(); ++fieldIndex) {

			FormField field = fields.get(fieldIndex);

			// A field with no stored value gets a new entry, built from the page and field
			// indexes, appended to formData. Label controls are flagged as labels.
			FormFieldData value = formData.findFieldValue(page.getIndex(), field.getIndex());

			if (value == null) {
				value = new FormFieldData(page.getIndex(), field.getIndex());

				if (field.getControlType() == FieldControlType.Label) {
					value.setLabel(true);
				}

				formData.getFieldValues().add(value);
			}

			// The page's readOnly flag is applied to every value on each build and overrides
			// whatever flag was stored.
			value.setReadOnly(readOnly);
			String headerId = String.valueOf(formData.getFormHeaderId());
			FieldView fieldView = null;

			// Table and Repeatable fields get the table click, camera click and custom-list focus
			// listeners. They get no long-click, map, location or GPS listener.
			if (field.getControlType() == FieldControlType.Repeatable || field.getControlType() == FieldControlType.Table) {

			    fieldView = new FieldView(contxt, formId, field, value, null, headerId, formTableClickListener, null, formCameraClickListener, null, null, null, formCustomListFocusChangeListener, palListener, calcCondFieldsUpdateListner, customListItemSelectedListener, this, readOnly);
			} else if (field.getControlType() == FieldControlType.Camera
					|| field.getControlType() == FieldControlType.Signature
					|| field.getControlType() == FieldControlType.Drawing
					|| field.getControlType() == FieldControlType.Audio
					|| field.getControlType() == FieldControlType.Scan) {

			    // Media fields store several instance values in addition to the main value. The
			    // cast assumes an ArrayList. The instances are only set read-only here and are
			    // never switched back to editable.
			    ArrayList<FormFieldData> values = (ArrayList<FormFieldData>) formData.findInstanceFieldValues(page.getIndex(), field.getIndex());

                if (readOnly) {
                    for (FormFieldData v : values) {
                        v.setReadOnly(true);
                    }
                }

				// Media fields get the table click, long-click, camera, map and location
				// listeners, but no GPS long-click or custom-list focus listener.
				fieldView = new FieldView(contxt, formId, field, value, values, headerId, formTableClickListener, formTableLongClickListener, formCameraClickListener, formMapClickListener, formLocationClickListener, null, null, palListener, calcCondFieldsUpdateListner, customListItemSelectedListener, this, readOnly);

			} else {
			    // All remaining control types get the GPS long-click and custom-list focus
			    // listeners, but no camera, map or location listener.
			    fieldView = new FieldView(contxt, formId, field, value, null, headerId, formTableClickListener, null, null, null, null, formGpsLongClickListener, formCustomListFocusChangeListener, palListener, calcCondFieldsUpdateListner, customListItemSelectedListener, this, readOnly);
				enableCustomListNoValueInListLabel(fieldView, field, value, formData);
			}

			fieldViews.put(field.getIndex(), fieldView);

			layout.addView(fieldView);
		}

		// The status and time lines go below the fields. transferSubmission must be non-null
		// whenever showTransferData is true, otherwise the calls below throw NullPointerException.
		if (showTransferData) {
            TextView textView = new TextViewRobotoLight(contxt);
            float textSize = getResources().getDimension(R.dimen.form_text_size_fields);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            textView.setTextColor(contxt.getResources().getColor(R.color.black_50));
            textView.setText(transferSubmission.getTransferStatusLabel(contxt));
            layout.addView(textView);
            textView = new TextViewRobotoLight(contxt);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            textView.setTextColor(contxt.getResources().getColor(R.color.black_50));
            textView.setText(dateTimeFormatter.print(transferSubmission.getSubmitted()));
            layout.addView(textView);
		}

		// The layout is the ScrollView's single child and holds the whole page.
		this.addView(layout);
	}

    /**
     * Turns on the field's no-value-in-list label only in one case: the field filters a custom
     * list by another field, it is still empty, and the referenced field already has a value. If
     * the referenced value is missing or empty, the label is left unchanged.
     */
    private void enableCustomListNoValueInListLabel(FieldView fieldView, FormField field, FormFieldData value, FormData formData) {

        if (field.getCustomListFormFieldReference() != null && value.isEmpty()) {

            String filterReferenceFieldPath = field.getCustomListFormFieldReference().getFieldPath();
            // Before the lookup, a section field path is rewritten with
            // FieldPathUtils.buildPath(1, path), so formData is searched with the built path
            // rather than the raw section path.
            if (FieldPathUtils.isSectionFieldPath(filterReferenceFieldPath)) {
                filterReferenceFieldPath = FieldPathUtils.buildPath(1, filterReferenceFieldPath);
            }

            FormFieldData filterReferenceValue = formData.findFieldValue(filterReferenceFieldPath);

            if (filterReferenceValue != null && !filterReferenceValue.isEmpty()) {
                fieldView.enableNoValueInListLabel(true);
            }

        }

    }

	public SparseArray<FieldView> getFieldViews() {
		return fieldViews;
	}

	public FieldsContainer getPage() {
		return page;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

    /**
     * Only swaps the stored container. The built layout and the entries in fieldViews stay as they
     * were created from the previous page.
     */
    public void setPage(FieldsContainer page) {
        this.page = page;
    }
}
