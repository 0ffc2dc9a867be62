/*
 * Tracks per-user submission details in a map keyed by userId and reconciles them with CrewStatus
 * results. Details are added first, process fills in their processingStatusId from statuses, and
 * entries are then found or dropped by that processing id.
 */
package com.sollaren.customappbuilder.models

class CrewSubmissionStatusCheck: BaseModel(){

    val crewSubmissionDetailList: HashMap<Long, CrewSubmissionDetail> = HashMap()

    val all
        get() = crewSubmissionDetailList

    /**
     * A second add for the same userId replaces the earlier detail.
     */
    fun add(crewSubmissionDetail: CrewSubmissionDetail) {
        crewSubmissionDetailList[crewSubmissionDetail.userId] = crewSubmissionDetail
    }

    operator fun get(userId: Long): CrewSubmissionDetail? {
        return crewSubmissionDetailList[userId]
    }

    /**
     * Linear scan that returns the first match in HashMap iteration order, which is unspecified
     * when several details share an id.
     */
    operator fun get(processingStatusId: String): CrewSubmissionDetail? {
        for((key, value) in crewSubmissionDetailList){

            if(processingStatusId == value.processingStatusId){

                return value
            }
        }
        return null
    }


    fun remove(processingStatusId: String){

        // remove through the iterator so the map is not modified while iterating
        val iterator = crewSubmissionDetailList.entries.iterator()
        while (iterator.hasNext()) {

            if(iterator.next().value.processingStatusId == processingStatusId){
                iterator.remove()
            }
        }

    }


    /**
     * Keys are collected first and removed afterwards, so the map is not changed during iteration;
     * a key listed twice is simply removed twice, with no harm.
     */
    fun remove(listOfProcessingStatusIds: List<String>){

        val keysToBeRemoved: MutableList<Long> = ArrayList()

        for(processingStatusId in listOfProcessingStatusIds){

            for((key,value) in crewSubmissionDetailList){

                // Empty ids are skipped, so they never remove anything.
                if(processingStatusId.isNotEmpty()) {
                    if (value.processingStatusId == processingStatusId) {

                        keysToBeRemoved.add(key)
                    }
                }
            }
        }

        for (key in keysToBeRemoved){
            crewSubmissionDetailList.remove(key);
        }

    }

    /**
     * A status with a null processingStatusId leaves the detail unchanged; if a user appears in
     * several statuses, the last non-null one wins.
     */
    fun process(crewStatusList: List<CrewStatus>){

        for(crewStatus in crewStatusList){

            for ((key, detail) in crewSubmissionDetailList){

                if(detail.userId == crewStatus.userId){

                    crewStatus.processingStatusId?.let {

                        detail.processingStatusId = it
                    }
                }
            }
        }
    }

    /**
     * Same matching as the List overload, for arrays.
     */
    fun process(crewStatusList: Array<CrewStatus>){

        for(crewStatus in crewStatusList){

            for ((key, detail) in crewSubmissionDetailList){

                if(detail.userId == crewStatus.userId){

                    crewStatus.processingStatusId?.let {

                        detail.processingStatusId = it
                    }
                }
            }
        }
    }
}
