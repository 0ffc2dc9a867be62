/*
 * One current_key entry; createFirebaseOptions uses only the first entry.
 */
package com.sollaren.customappbuilder.models.firebase

import com.google.gson.annotations.SerializedName

data class ApiKey(@SerializedName("current_key") val currentKey: String = "") {}
