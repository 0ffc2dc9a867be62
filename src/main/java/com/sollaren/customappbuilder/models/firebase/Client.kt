/*
 * One client entry: its client_info plus its api_key list, whose first key createFirebaseOptions
 * reads.
 */
package com.sollaren.customappbuilder.models.firebase

import com.google.gson.annotations.SerializedName

data class Client(@SerializedName("client_info") val clientInfo: ClientInfo = ClientInfo(),
                  @SerializedName("api_key") val apiKeys: MutableList<ApiKey> = mutableListOf()) { }
