package com.sollaren.customappbuilder.analytics

/**
 * Single shared instance: Kotlin callers use Analytics.x(), Java callers Analytics.INSTANCE.x().
 */
object Analytics : AppCenterAnalyticsAdapter()
