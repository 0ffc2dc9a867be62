/*
 * Checked base exception for calc errors, carrying only a message string.
 */
package com.sollaren.customappbuilder.calc;

public class CABCalcException extends Exception {
    public CABCalcException(String message) {
        super(message);
    }
}
