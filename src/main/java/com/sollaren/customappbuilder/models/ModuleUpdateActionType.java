package com.sollaren.customappbuilder.models;

/**
 * Update action kinds for a module, including None.
 */
public enum ModuleUpdateActionType {
    Modified, Removed, Refresh, None
}
