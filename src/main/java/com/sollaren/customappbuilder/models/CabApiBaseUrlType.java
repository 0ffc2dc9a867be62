package com.sollaren.customappbuilder.models;

/**
 * Identifies the types of CAB API base URLs that can be used.
 */
public enum CabApiBaseUrlType
{
    /**
     * The production URL.
     */
    Production,

    /**
     * The QA URL.
     */
    QA,

    /**
     * The BELL URL.
     */
    Bell,

    /**
     * A custom URL.
     */
    Custom
}
