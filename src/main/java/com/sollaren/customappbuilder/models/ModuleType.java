package com.sollaren.customappbuilder.models;

/**
 * isTypeValid rejects GpsTracking, and needsModuleUpdate exempts Messaging and Dispatching.
 */
public enum ModuleType {
    Form, TimeKeeping, Messaging, GpsTracking, Dispatching, FormRouting, CrewTimekeeping
}
