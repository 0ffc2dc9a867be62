/*
 * Builds FirebaseOptions from a google-services JSON file bundled in assets. The companion method
 * reads "<projectName>-google-services.json" and parses it with BaseModel.fromJson into this
 * GoogleServices tree. It then finds the client whose package name equals appId and copies that
 * client's first API key and app id, plus the project-wide fields, into FirebaseOptions. It
 * returns null when no client matches or when any step throws.
 */
package com.sollaren.customappbuilder.models.firebase

import android.content.res.AssetManager
import android.util.Log
import com.sollaren.customappbuilder.models.BaseModel
import com.sollaren.customappbuilder.utilities.Utilities
import com.google.firebase.FirebaseOptions
import com.google.gson.annotations.SerializedName

data class GoogleServices(
    @SerializedName("project_info") val projectInfo: ProjectInfo = ProjectInfo(),
    @SerializedName("client") val clients: MutableList<Client> = mutableListOf(),
    @SerializedName("configuration_version") val configurationVersion: String = "") : BaseModel()
{
    companion object {
        @JvmStatic
        fun createFirebaseOptions(assetManager: AssetManager, projectName: String, appId: String): FirebaseOptions? {
            try {
                val asset: String = Utilities.readStringAsset("$projectName-google-services.json", assetManager)

                val googleServices = BaseModel.fromJson(asset, GoogleServices::class.java)
                val projectInfo = googleServices.projectInfo
                // The first match wins: with appId "a.b", the first client whose package_name is
                // "a.b" is chosen.
                val client: Client? = googleServices.clients.firstOrNull { it.clientInfo.androidClientInfo.packageName == appId }

                if (client != null) {
                    return FirebaseOptions.Builder()
                        .setApiKey(client.apiKeys[0].currentKey)
                        .setApplicationId(client.clientInfo.mobileSdkAppId)
                        .setDatabaseUrl(projectInfo.firebaseUrl)
                        .setGcmSenderId(projectInfo.projectNumber)
                        .setProjectId(projectInfo.projectId)
                        .setStorageBucket(projectInfo.storageBucket)
                        .build()
                }
            }

            catch (ex: Exception)
            {
                // A missing asset, bad JSON or an empty key list ends up here; it is logged under
                // the tag FCM with an empty message.
                Log.d("FCM", "", ex)
            }

            return null
        }
    }
}
