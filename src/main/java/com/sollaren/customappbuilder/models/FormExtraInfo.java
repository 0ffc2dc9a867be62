/*
 * Extracts a summary string from a form: the value of the second entry in its field value list,
 * converted to text with toString.
 */
package com.sollaren.customappbuilder.models;

public class FormExtraInfo extends BaseModel {
    private String firstFieldValue;

    public static FormExtraInfo fromForm(FormData formData) {
        FormExtraInfo formExtraInfo = null;
        // Needs at least three values. With fewer values, or with a null second value, the result
        // is null.
        if (formData.getFieldValues() != null && formData.getFieldValues().size() > 2) {
            FormFieldData textFieldData = formData.getFieldValues().get(1);
            Object fieldValue = textFieldData.getValue();
            if (fieldValue != null) {
                formExtraInfo = new FormExtraInfo();
                formExtraInfo.firstFieldValue = fieldValue.toString();
            }
        }

        return formExtraInfo;
    }

    public String getFirstFieldValue() {
        return firstFieldValue;
    }
}
