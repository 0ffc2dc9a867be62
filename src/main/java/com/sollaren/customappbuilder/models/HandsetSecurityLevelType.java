/*
 * Two handset security levels: Regular and Elevated.
 */
package com.sollaren.customappbuilder.models;

public enum HandsetSecurityLevelType {
    Regular,
    Elevated
}
