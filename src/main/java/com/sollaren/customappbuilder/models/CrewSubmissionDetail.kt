/*
 * Holds one user's submission history id and mutable processing status id.
 */
package com.sollaren.customappbuilder.models

class CrewSubmissionDetail(
        var userId: Long,
        var submissionHistoryId: Long,
        var processingStatusId: String? = null

)
