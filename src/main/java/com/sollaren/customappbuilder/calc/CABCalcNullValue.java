package com.sollaren.customappbuilder.calc;

/**
 * Sentinel type used by the calc engine to mark non-existent values.
 */

public class CABCalcNullValue {
}
