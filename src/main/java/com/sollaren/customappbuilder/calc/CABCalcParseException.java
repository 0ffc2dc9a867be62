/*
 * Checked error the parser throws; the message joins a reason, the scan index and the offending
 * text, which may be null.
 */
package com.sollaren.customappbuilder.calc;

import java.util.Locale;

public class CABCalcParseException extends CABCalcException {
    public CABCalcParseException(String message, int currIndex, String token) {
        super(String.format(Locale.US, "Parse exception: %s  Position:%d  Value:%s", message, currIndex, token));
    }
}
