/*
 * Holds mobilesdk_app_id, used as the Firebase application id, and android_client_info, which
 * selects the client.
 */
package com.sollaren.customappbuilder.models.firebase

import com.google.gson.annotations.SerializedName

data class ClientInfo(@SerializedName("mobilesdk_app_id") val mobileSdkAppId: String = "",
                      @SerializedName("android_client_info") val androidClientInfo: AndroidClientInfo = AndroidClientInfo()) {}
