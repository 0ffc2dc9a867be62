/*
 * Holds a client's package_name, which createFirebaseOptions compares with appId.
 */
package com.sollaren.customappbuilder.models.firebase

import com.google.gson.annotations.SerializedName

data class AndroidClientInfo(@SerializedName("package_name") val packageName: String = "") {}
