/*
 * Holds two fixed integer version constants named after features.
 */
package com.sollaren.customappbuilder.utilities

class FeatureInfo {
    companion object {
        const val CUSTOM_LISTS_APP_VERSION = 690
        const val MODULE_UPDATE_PUSH_APP_VERSION = 552
    }
}
