package com.sollaren.customappbuilder.models;

/**
 * Identifies the state the device's physical activity state.
 */
public enum ActivityStateType
{
    /**
     * It has not been determined if the device is moving or it the determination could not be made.
     */
    Unknown,

    /**
     * The device is not considered to be moving.
     */
    Still,

    /**
     * The device is considered to be moving.
     */
    Moving
}
