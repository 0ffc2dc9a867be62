/*
 * Which user attribute, if any, supplies a custom list's dynamic filter value.
 */
package com.sollaren.customappbuilder.models;

public enum CustomListDynamicFilter {
    None,
    UserEmployeeNumber,
    UserName
}
