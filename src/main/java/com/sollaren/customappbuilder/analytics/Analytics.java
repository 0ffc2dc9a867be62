package com.sollaren.customappbuilder.analytics;

/**
 * Single shared instance; the private constructor stops any other from being made.
 */
public final class Analytics extends AppCenterAnalyticsAdapter {
    public static final Analytics INSTANCE = new Analytics();

    private Analytics() {
    }
}
