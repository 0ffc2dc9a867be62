/*
 * Checked calc error for a missing field value under an aggregate function; the message names the
 * function's enum constant and the path.
 */
package com.sollaren.customappbuilder.calc;

import java.util.Locale;

public class CABCalcMissingAggregateFunctionValueException extends CABCalcException {
    public CABCalcMissingAggregateFunctionValueException(CABCalcTokenType aggregateFunction, String path) {
        super(String.format(Locale.US, "Aggregate function field value missing - func: %s path:%s", aggregateFunction.name(), path));
    }
}
