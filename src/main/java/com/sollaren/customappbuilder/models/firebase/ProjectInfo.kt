/*
 * Project-wide fields shared by all clients: project_number becomes the GCM sender id and
 * firebase_url becomes the database URL.
 */
package com.sollaren.customappbuilder.models.firebase

import com.google.gson.annotations.SerializedName

data class ProjectInfo(@SerializedName("project_number") val projectNumber: String = "",
                       @SerializedName("firebase_url") val firebaseUrl: String = "",
                       @SerializedName("project_id") val projectId: String = "",
                       @SerializedName("storage_bucket") val storageBucket: String = "") {}
