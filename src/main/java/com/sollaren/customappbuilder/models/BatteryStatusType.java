package com.sollaren.customappbuilder.models;

/**
 * Identifies the state the device battery.
 */
public enum BatteryStatusType
{
    /**
     * The device is not charging battery.
     */
    NotCharging,

    /**
     * The device is charging its battery.
     */
    Charging
}
