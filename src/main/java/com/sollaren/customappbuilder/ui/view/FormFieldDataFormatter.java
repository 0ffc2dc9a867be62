/*
 * Turns a stored form field value into display text according to the field's control type.
 * getFormattedValue maps lookup codes to labels, joins multi-value checkbox and email entries with
 * commas, formats US phone numbers and currency numbers, and reparses date-time strings into short
 * display formats. When no type-specific text is produced it falls back to the raw value as a
 * string, then to notFoundValue. One lazily created shared instance holds the date and time
 * formatters.
 */
package com.sollaren.customappbuilder.ui.view;

import android.content.Context;
import android.telephony.PhoneNumberUtils;

import com.sollaren.customappbuilder.models.FieldDataType;
import com.sollaren.customappbuilder.models.FormField;
import com.sollaren.customappbuilder.models.FormFieldData;
import com.sollaren.customappbuilder.models.PhoneFormat;
import com.sollaren.customappbuilder.utilities.DateTimeFormatHelper;

import java.util.List;

import org.joda.time.base.BaseDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class FormFieldDataFormatter {

	private static FormFieldDataFormatter instance;
	private DateTimeFormatter dateFormatter;
	private DateTimeFormatter dateTimeFormatter;
	private DateTimeFormatter timeFormatter;
	private DateTimeFormatter timeFormatter24;
	private DateTimeFormatter dateTimeFormatterISONoTz = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss");
	private DateTimeFormatter dateTimeFormatterISO = ISODateTimeFormat.dateTimeNoMillis();
	
	/**
	 * The short formatters come from DateTimeFormatHelper for the context of the first getInstance
	 * call; later calls reuse them whatever context they pass.
	 */
	private FormFieldDataFormatter(Context context) {
		dateFormatter = DateTimeFormatHelper.INSTANCE.getShortDateFormatter(context);
		dateTimeFormatter = DateTimeFormatHelper.INSTANCE.getShortDateTimeFormatter(context);
		timeFormatter24 = DateTimeFormat.forPattern("HH:mm:ss");
		timeFormatter = DateTimeFormatHelper.INSTANCE.getShortTimeFormatter(context);
	}

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized FormFieldDataFormatter getInstance(Context context) {
		if (instance == null) {
			instance = new FormFieldDataFormatter(context);
		}
		
		return instance;
	}
	
	@SuppressWarnings("unchecked")
	public String getFormattedValue(final FormField formField, FormFieldData formFieldData, String notFoundValue) {
		String value = null;
		// stringValue also serves as the fallback at the end, so any type whose branch leaves
		// value null shows the raw text.
		String stringValue = formFieldData.getValue() != null ? formFieldData.getValue().toString() : null;
		
		switch (formField.getControlType()) {
		case Phone:
			// Non-US formats keep value null and so show the raw number.
			if (stringValue != null && formField.getPhoneFormat() == PhoneFormat.US) {
				value = PhoneNumberUtils.formatNumber(stringValue);
			}
			break;
		case DynamicDropDown:
		case StaticDropDown:
			if (stringValue != null && formField.getLookupValues() != null) {
				value = formField.getLookupValues().get(stringValue);
			}
			break;
		case CheckBox:
			if (formFieldData.getValues() != null) {
				StringBuilder builder = new StringBuilder();
				for (Object lookupCode : formFieldData.getValues()) {
					// A null code appends nothing but still gets a comma, so codes [A, null, B]
					// with A mapped to "Red" and B unmapped give "Red,,B".
					if (lookupCode != null) {
						String label = formField.getLookupValues() != null ? formField.getLookupValues().get(lookupCode) : null;
						builder.append(label != null ? label : lookupCode.toString());
					}
					
					builder.append(',');
				}
				
				// Drops the trailing comma; an empty list leaves an empty string rather than null,
				// so neither fallback applies and "" is returned.
				if (builder.length() > 0) {
					builder.setLength(builder.length() - 1);
				}
				
				value = builder.toString();
			}
			break;
		case Email:
			if (formFieldData.getValues() != null) {
				StringBuilder builder = new StringBuilder();
				
				if (formFieldData.getValues() != null) {
					for (String email : (List<String>) (List) formFieldData.getValues()) {
						builder.append(email);
						builder.append(",");
					}
					if (builder.length() > 0) {
						builder.setLength(builder.length() - 1);
					}
					
					value = builder.toString();
				}
			}
			break;
		case Number:
			if (formFieldData.getValue() != null) {
                // Non-currency numbers leave value null and fall back to the raw string.
                if (formField.getDataType() == FieldDataType.Currency){
                    value = CustomCurrencyField.formatCurrency(formFieldData.getValue(),formField,null);
                }
			}
			
			break;
		case DateTime:
			if (stringValue != null) {
				DateTimeFormatter formatter;
				// The field's date-time format picks the output formatter; any value other than
				// Date or Time uses the combined date-time form.
				switch (formField.getDateTimeFormat()) {
				case Date:
					formatter = dateFormatter;
					break;
				case Time:
					formatter = timeFormatter;
					break;
				case DateTime:
				default:
					formatter = dateTimeFormatter;
					break;
				}
				
				BaseDateTime dateTime;
				// Tries "yyyy-MM-dd'T'HH:mm:ss" first, then ISO with an offset, then a bare
				// "HH:mm:ss". If all three fail, the raw string is shown.
				try {
					dateTime = dateTimeFormatterISONoTz.parseDateTime(stringValue);
				} catch (IllegalArgumentException error) {
					try {
						dateTime = dateTimeFormatterISO.parseDateTime(stringValue);
					} catch (IllegalArgumentException iae) {
						try {
							// A bare time parses with the date defaulting to 1970-01-01, so
							// printing it with a date formatter shows that date.
							dateTime = timeFormatter24.parseDateTime(stringValue);
						} catch (IllegalArgumentException iae2) {
							break; // value stays null, so the raw string is shown
						}
					}
				}
				
				// Printing from getMillis shows the instant in the chosen formatter's zone, not in
				// any offset carried by the parsed string.
				value = formatter.print(dateTime.getMillis());
			}
			
			break;
		case RadioButton:
			if (stringValue != null && formField.getLookupValues() != null) {
				value = formField.getLookupValues().get(stringValue);
			}
			break;
		}
		
		// With a null stored value and a null notFoundValue the method returns null.
		if (value == null && stringValue != null) {
			value = stringValue;
		}
		
		if (value == null && notFoundValue != null) {
			value = notFoundValue;
		}
		
		return value;
	}
}
