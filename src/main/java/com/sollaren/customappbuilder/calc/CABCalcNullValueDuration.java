/*
 * Declares an empty public class in the calc package with no fields or methods.
 */
package com.sollaren.customappbuilder.calc;

public class CABCalcNullValueDuration {
}
