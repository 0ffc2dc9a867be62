/*
 * Three instance kinds: SingleType, ArrayType and MultiInstancesType.
 */
package com.sollaren.customappbuilder.models;

public enum InstanceType {
    SingleType,
    ArrayType,
    MultiInstancesType
}
