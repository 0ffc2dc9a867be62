/*
 * Callback for updating a form field from a calculation or a condition result, identified by its
 * control number.
 */
package com.sollaren.customappbuilder.ui.fragment;

import com.sollaren.customappbuilder.models.FormField;

public interface CalcCondFieldsUpdateListner {
	
		void updateCalculationFields(FormField field, int controlNumber);
		
		void updateConditionFields(FormField field, int controlNumber, boolean conditionResult);

}
