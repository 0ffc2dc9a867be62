/*
 * Callback that supplies field values by path, either plain or under an aggregate function, plus
 * shared NullValue and EmptyArray constants.
 */
package com.sollaren.customappbuilder.calc;

import java.util.ArrayList;
import java.util.List;

public interface FieldValuesListener {

    CABCalcNullValue NullValue = new CABCalcNullValue();
    List EmptyArray = new ArrayList();

     Object getAggregateValue(CABCalcTokenType functionType, String fieldName, boolean keepZero);

     Object getFieldValue(String fieldName, boolean keepZero);
}
