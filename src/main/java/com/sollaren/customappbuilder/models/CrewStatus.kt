/*
 * Gson-mapped submission status for one user. CrewSubmissionStatusCheck.process copies a non-null
 * processingStatusId from it onto that user's tracked detail; the id fields default to -1.
 */
package com.sollaren.customappbuilder.models

import com.google.gson.annotations.SerializedName

data class CrewStatus (

        @SerializedName("UserId")
        val userId: Long,

        @SerializedName("RootSubmittedStatusId")
        val rootSubmittedStatusId: Long = -1L,

        @SerializedName("SubmittedStatusId")
        val submittedStatusId: Long = -1L,

        @SerializedName("SubmittedStartUTCDateTime")
        val submittedStartUTCDateTime: CustomDateTime? = null,

        @SerializedName("ProcessingStatusId")
        val processingStatusId: String? = null
        ): BaseModel()
