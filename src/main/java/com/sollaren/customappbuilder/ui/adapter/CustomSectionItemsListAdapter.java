/*
 * Lists the entries of a repeating form section, one row per FormData. Each row shows caption and
 * value pairs for the first numFieldsToDisplay non-label fields beside a trash icon. getView
 * inflates a row once and hands it to a ViewHolder, which builds the caption and value views in
 * code and stacks them. On each bind, setRowData finds each shown field's data and formats it
 * through one of two getDisplayValue overloads, one for single values and one for instance lists.
 * The trash icon only reports its position to the SectionItemDeleteListener; entries change
 * through removeItem or setItems.
 */
package com.sollaren.customappbuilder.ui.adapter;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollaren.customappbuilder.models.FieldControlType;
import com.sollaren.customappbuilder.models.FieldDataType;
import com.sollaren.customappbuilder.models.FormData;
import com.sollaren.customappbuilder.models.FormField;
import com.sollaren.customappbuilder.models.FormFieldBinaryData;
import com.sollaren.customappbuilder.models.FormFieldData;
import com.sollaren.customappbuilder.models.FormFieldScanData;
import com.sollaren.customappbuilder.models.PhoneFormat;
import com.sollaren.customappbuilder.ui.view.CustomCurrencyField;
import com.sollaren.customappbuilder.ui.view.TextViewRobotoBold;
import com.sollaren.customappbuilder.ui.view.TextViewRobotoRegular;
import com.sollaren.customappbuilder.utilities.DateTimeFormatHelper;
import com.sollaren.customappbuilder.utilities.Utilities;
import com.att.workforcemanager.R;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * List view adapter for presenting a  "List" of items for Section Control on Mobile Form
 *
 */

public class CustomSectionItemsListAdapter extends BaseAdapter {
    private final static Logger Log = LoggerFactory.getLogger(CustomSectionItemsListAdapter.class);
    private Context context;
    /**
     * Upper bound on caption and value pairs per row; fewer are shown when the section has fewer
     * non-label fields.
     */
    private int numFieldsToDisplay;
    private List<FormField> formFields;
    /**
     * Held as passed, so removeItem shrinks the caller's list too.
     */
    private List<FormData> formDataList;
    private SectionItemDeleteListener sectionItemDeleteListener;
    /**
     * When true, the trash icon is hidden and never gets a click listener.
     */
    private boolean readOnly;

    private DateTimeFormatter dateTimeFormatterISONoTz;
    private DateTimeFormatter dateTimeFormatterISO;

    /**
     * Output formatters, chosen per field by its DateTime format and taken from
     * DateTimeFormatHelper for this context.
     */
    private DateTimeFormatter dateFormatter;
    private DateTimeFormatter dateTimeFormatter;
    private DateTimeFormatter timeFormatter24;
    private DateTimeFormatter timeFormatter;

    public CustomSectionItemsListAdapter(Context context, List<FormField> formFields, List<FormData> formDataList, int numFieldsToDisplay, boolean readOnly, SectionItemDeleteListener sectionItemDeleteListener) {
        this.context = context;
        this.numFieldsToDisplay = numFieldsToDisplay;
        this.formFields = formFields;
        this.formDataList = formDataList;
        this.sectionItemDeleteListener = sectionItemDeleteListener;
        this.readOnly = readOnly;

        // Parsers for stored values: local date-time without an offset, ISO with an offset and no
        // milliseconds, and 24-hour time only.
        dateTimeFormatterISONoTz = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss");
        dateTimeFormatterISO = ISODateTimeFormat.dateTimeNoMillis();

        dateFormatter = DateTimeFormatHelper.INSTANCE.getShortDateFormatter(context);
        dateTimeFormatter = DateTimeFormatHelper.INSTANCE.getShortDateTimeFormatter(context);

        timeFormatter24 = DateTimeFormat.forPattern("HH:mm:ss");
        timeFormatter = DateTimeFormatHelper.INSTANCE.getShortTimeFormatter(context);
    }

    @Override
    public int getCount() {
        return formDataList.size();
    }

    @Override
    public Object getItem(int position) {
        return formDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    /**
     * Our inner class (Viewholder design pattern) to disect a single view in our
     * list
     */
    private class ViewHolder {
        /**
         * These four lists run in parallel: index i of each belongs to the same shown field, and
         * setRowData pairs displayedFormFields with valueFields by that index.
         */
        private List<FormField> displayedFormFields = new ArrayList<>();
        private List<LinearLayout> fieldContainers = new ArrayList<>();
        private List<TextView> captionFields = new ArrayList<>();
        private List<TextView> valueFields = new ArrayList<>();

        private View trashIcon;

        /**
         * Views are built once per inflated row from the fields and count given here; rebinding
         * only changes the value texts.
         */
        public ViewHolder(List<FormField> formFields, int numFieldsToDisplay, View rowLayout, View trashIcon) {
            this.trashIcon = trashIcon;
            createFields(formFields, numFieldsToDisplay, rowLayout, trashIcon);
        }

        private LinearLayout createField(String caption, LinearLayout alignRuleElement, View rightElement, int maxCaptionWidth) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The first container pins to the row's top and each later one sits below the
            // previous, stacking pairs vertically; all stay left of the trash icon so text never
            // runs under it.
            if (alignRuleElement == null) {
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            } else {
                params.addRule(RelativeLayout.BELOW, alignRuleElement.getId());
            }
            params.addRule(RelativeLayout.LEFT_OF, rightElement.getId());

            LinearLayout container = new LinearLayout(context);
            // A generated id is required because the next container's BELOW rule refers to this
            // one by id.
            container.setId(Utilities.generateViewId());
            container.setOrientation(LinearLayout.HORIZONTAL);

            container.setLayoutParams(params);
            fieldContainers.add(container);

            LinearLayout.LayoutParams paramsCaption = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            TextView textViewCaption = new TextViewRobotoBold(context);
            textViewCaption.setLayoutParams(paramsCaption);
            textViewCaption.setFocusable(false);
            textViewCaption.setEllipsize(TextUtils.TruncateAt.END);
            textViewCaption.setLines(1);
            textViewCaption.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            textViewCaption.setText(caption);
            captionFields.add(textViewCaption);
            container.addView(textViewCaption);
            // limit the caption to the given maximum width
            textViewCaption.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Caps a caption wider than the limit at that width so the END ellipsis trims it and
            // leaves space for the value beside it.
            if (textViewCaption.getMeasuredWidth() > maxCaptionWidth) {
                paramsCaption.width = maxCaptionWidth;
            }

            LinearLayout.LayoutParams paramsValue = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            TextView textViewValue = new TextViewRobotoRegular(context);
            textViewValue.setLayoutParams(paramsValue);
            textViewValue.setFocusable(false);
            textViewValue.setEllipsize(TextUtils.TruncateAt.END);
            textViewValue.setLines(1);
            textViewValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            textViewValue.setTextColor(context.getResources().getColor(R.color.black_50));
            valueFields.add(textViewValue);
            container.addView(textViewValue);

            return container;
        }

        private void createFields(List<FormField> formFields, int numFields, View rowLayout, View trashIcon) {
            trashIcon.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            int trashWidth = trashIcon.getMeasuredWidth();

            // Caption cap is half the screen width left after the trash icon; a 1080 px screen
            // with a 120 px icon gives (1080 - 120) / 2 = 480 px.
            int maxCaptionWidth = (Utilities.getScreenWidth(context) - trashWidth) / 2;

            int formFieldsSize = formFields.size();
            int fieldsCreatedCount = 0;
            LinearLayout rowLayoutContainer = null;
            // Stops after numFields pairs or at the end of the list, skipping Label fields; fields
            // Label, Text, Label, Number, Date with numFields 2 show only Text and Number.
            for (int i = 0; fieldsCreatedCount < numFields && i < formFieldsSize; i++) {
                FormField formField = formFields.get(i);

                if (formField.getControlType() != FieldControlType.Label) {
                    // The returned container becomes the anchor for the next container's BELOW
                    // rule.
                    rowLayoutContainer = createField(formField.getCaption(), rowLayoutContainer, trashIcon, maxCaptionWidth);

                    ((ViewGroup) rowLayout).addView(rowLayoutContainer);
                    displayedFormFields.add(formField);

                    fieldsCreatedCount++;
                }
            }
        }

        private String getDisplayValue(FormField field, FormFieldData formFieldData) {
            String displayValue = null;
            // Hidden data yields null, which setRowData shows as a bare colon.
            if (formFieldData.isHidden()) {
                return null;
            }

            // Raw single value as text, kept as the fallback display at the end.
            String fieldValue = formFieldData.getValue() != null ? formFieldData.getValue().toString() : null;

            switch (field.getControlType()) {
                case RadioButton:
                    if (field.getLookupValues() != null && fieldValue != null) {
                        displayValue = field.getLookupValues().get(fieldValue);
                    }
                    break;
                case CheckBox:
                    // Each selected value is replaced by its lookup label when one exists, else
                    // shown raw; a null entry adds no text but still gets a comma, so values a,
                    // null, b with a mapped to Apple give Apple,,b.
                    if (formFieldData.getValues() != null) {
                        StringBuilder sb = new StringBuilder();
                        for (Object value : formFieldData.getValues()) {
                            if (value != null) {
                                String mapped = field.getLookupValues() != null
                                        ? field.getLookupValues().get(value) : null;
                                sb.append(mapped != null ? mapped : value.toString());
                            }
                            sb.append(',');
                        }

                        // Drops the trailing comma; an empty value list gives an empty string,
                        // shown as a bare colon.
                        if (sb.length() > 0) {
                            sb.setLength(sb.length() - 1);
                        }

                        displayValue = sb.toString();
                    }
                    break;
                case Email:
                    if (formFieldData.getValues() != null) {
                        StringBuilder sb = new StringBuilder();
                        List<String> values = (List<String>) (List) formFieldData.getValues();
                        if (values != null) {
                            for (String value : values) {
                                sb.append(value);
                                sb.append(",");
                            }

                            if (sb.length() > 0) {
                                sb.setLength(sb.length() - 1);
                            }

                            displayValue = sb.toString();
                        }
                    }
                    break;
                case Phone:
                    // Only US-format numbers are reformatted; other formats fall through to the
                    // raw value.
                    if (field.getPhoneFormat() == PhoneFormat.US) {
                        displayValue = fieldValue != null ? PhoneNumberUtils.formatNumber(fieldValue) : null;
                    }
                    break;
                case DateTime:
                    if (fieldValue != null) {
                        DateTimeFormatter formatter;
                        // Date settings show only the date and Time settings only the time; any
                        // other setting gets the short date and time.
                        switch (field.getDateTimeFormat()) {
                            case Date:
                                formatter = dateFormatter;
                                break;
                            case Time:
                                formatter = timeFormatter;
                                break;
                            default:
                                formatter = dateTimeFormatter;
                                break;
                        }

                        // Values are tried as local date-time, then ISO with an offset, then
                        // 24-hour time only. If all three fail, the raw value is shown.
                        try {
                            DateTime dateTime = dateTimeFormatterISONoTz.parseDateTime(fieldValue);
                            // print(long) renders the parsed instant in the formatter's zone, or
                            // the default zone if the formatter has none.
                            displayValue = formatter.print(dateTime.getMillis());
                        } catch (IllegalArgumentException e) {
                            try {
                                DateTime dateTime = dateTimeFormatterISO.parseDateTime(fieldValue);
                                displayValue = formatter.print(dateTime.getMillis());
                            } catch (IllegalArgumentException e2) {
                                try {
                                    DateTime dateTime = timeFormatter24.parseDateTime(fieldValue);
                                    displayValue = formatter.print(dateTime.getMillis());
                                } catch (IllegalArgumentException e3) {
                                    Log.debug("Unrecognised date-time value format", e3);
                                }
                            }
                        }
                    }
                    break;
                case StaticDropDown:
                case DynamicDropDown:
                    if (fieldValue != null && field.getLookupValues() != null) {
                        // The stored value is the lookup key; an unknown key gives null, so the
                        // key itself is shown through the fallback.
                        displayValue = field.getLookupValues().get(fieldValue);
                    }
                    break;
                case Number:
                    // Only currency numbers are formatted here; plain numbers show their raw text
                    // through the fallback.
                    if (field.getDataType() == FieldDataType.Currency && formFieldData.getValue() != null) {
                        displayValue = CustomCurrencyField.formatCurrency(formFieldData.getValue(), field, null);
                    }
                    break;
                default:
                    displayValue = null;
                    break;
            }

            // Any case that produced no text falls back to the raw value when there is one, e.g. a
            // RadioButton whose key is missing from the lookups shows the key.
            return (displayValue != null || fieldValue == null) ? displayValue : fieldValue;
        }

        private String getDisplayValue(FormField field, List<FormFieldData> formFieldDataList) {
            Integer numImages;
            String displayValue = null;

            // Hidden state is read from the first instance only, and an empty list skips the
            // check.
            if (formFieldDataList.size() > 0 && formFieldDataList.get(0).isHidden()) {
                return null;
            }

            switch (field.getControlType()) {
                case Camera:
                    // Camera and Signature always produce a count string, even for an empty list,
                    // where the count is 0.
                    numImages = formFieldDataList.size();
                    displayValue = context.getString(R.string.pictures_count, numImages);
                    break;
                case Signature:
                    numImages = formFieldDataList.size();
                    displayValue = context.getString(R.string.signature_count, numImages);
                    break;
                case Audio:
                    if (formFieldDataList.size() > 0) {
                        // Only the first recording's duration is shown; 125 seconds gives minutes
                        // 2 and seconds 5, printed as Audio duration 02:05.
                        FormFieldBinaryData audioFormFieldBinaryData = (FormFieldBinaryData) formFieldDataList.get(0).getValue();

                        int durationSeconds = audioFormFieldBinaryData.getDurationSeconds();
                        int minutes = durationSeconds / 60;
                        int seconds = durationSeconds % 60;

                        displayValue = String.format("Audio duration %02d:%02d", minutes, seconds);
                    }
                    break;
                case Scan:
                    int scanCount = formFieldDataList.size();
                    // A single scan shows its scanned value; zero or several scans show a count
                    // string instead.
                    if (scanCount == 1) {
                        FormFieldScanData barcode = (FormFieldScanData) formFieldDataList.get(0).getValue();
                        displayValue = barcode.getScanValue();
                    } else {
                        displayValue = context.getString(R.string.banner_scans, scanCount);
                    }
                    break;
            }

            // Control types without a case here yield null, so their rows show a bare colon.
            return displayValue;
        }

        private void setRowData(int position, FormData formData) {
            // The trash click handler reads this tag to learn which entry the recycled row now
            // shows.
            trashIcon.setTag(position);

            int viewsCount = displayedFormFields.size();
            TextView textView;
            FormField displayedFormField;

            for (int i = 0; i < viewsCount; i++) {
                textView = valueFields.get(i);
                displayedFormField = displayedFormFields.get(i);

                String value = null;
                // A single value is looked up first; only when none exists are the instance values
                // fetched and passed to the list overload.
                FormFieldData formFieldData = formData.findFieldValue(1, displayedFormField.getIndex());
                List<FormFieldData> formFieldDataList;
                if (formFieldData == null) {
                    formFieldDataList = formData.findInstanceFieldValues(1, displayedFormField.getIndex());
                    if (formFieldDataList != null) {
                        value = getDisplayValue(displayedFormField, formFieldDataList);
                    }
                } else {
                    value = getDisplayValue(displayedFormField, formFieldData);
                }

                // Empty or null values still print the colon, so every caption keeps its
                // separator.
                textView.setText(!TextUtils.isEmpty(value) ? ": " + value : ":");
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Rows are inflated only when no recycled view is offered; recycled rows keep their
            // ViewHolder and its built views.
            convertView = inflater.inflate(R.layout.list_row_section_items_list, null);

            View trashIcon = convertView.findViewById(R.id.list_row_section_items_delete);

            // In read-only mode the icon is removed from layout, so no delete can be triggered.
            if (readOnly) {
                trashIcon.setVisibility(View.GONE);
            } else {
                trashIcon.setOnClickListener(trashIconClickListener);
            }

            // formFields and numFieldsToDisplay are read only at this point, so rows already
            // inflated keep their field layout.
            holder = new ViewHolder(formFields, numFieldsToDisplay, convertView, trashIcon);
            convertView.setTag(holder);
        } else {
            // view already defined, retrieve view holder
            holder = (ViewHolder) convertView.getTag();
        }

        FormData formData = (FormData) getItem(position);
        if (formData != null) {
            holder.setRowData(position, formData);
        }

        return convertView;
    }

    private View.OnClickListener trashIconClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The position comes from the tag set in setRowData; this adapter removes nothing
            // itself and leaves the action to the listener.
            int position = (Integer) v.getTag();
            if (sectionItemDeleteListener != null) {
                sectionItemDeleteListener.onItemDeleted(position);
            }
        }
    };

    public void removeItem(int position) {
        // Removes from the list held since the constructor or setItems, so entries after it shift
        // down by one position.
        formDataList.remove(position);
        notifyDataSetChanged();
    }

    public void setItems(List<FormData> formDataList) {
        // Adopts the new list as is; existing rows keep their field layout and only rebind their
        // values.
        this.formDataList = formDataList;
        notifyDataSetChanged();
    }
}
