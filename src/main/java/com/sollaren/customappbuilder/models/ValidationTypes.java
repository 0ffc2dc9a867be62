/*
 * Validation kinds: None, StartsWith, EndsWith and Contains.
 */
package com.sollaren.customappbuilder.models;

public enum ValidationTypes {
    None,
    StartsWith,
    EndsWith,
    Contains
}
