/*
 * Checked calc error whose message reports the path of a field that has no value.
 */
package com.sollaren.customappbuilder.calc;

import java.util.Locale;

public class CABCalcMissingValueException extends CABCalcException {
    public CABCalcMissingValueException(String path) {
        super(String.format(Locale.US, "Field value missing - path:%s", path));
    }
}
