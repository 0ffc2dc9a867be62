/*
 * Condition kinds that key the container condition maps; Hidden is the only one.
 */
package com.sollaren.customappbuilder.models;

public enum FormConditionType {
    Hidden;
}
