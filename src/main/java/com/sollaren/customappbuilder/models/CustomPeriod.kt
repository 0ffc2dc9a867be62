/*
 * Splits a millisecond span into days, hours, minutes and seconds, dropping any leftover
 * milliseconds. Example: 90,061,500 ms is 90,061 seconds, which gives 1 day, 1 hour, 1 minute and
 * 1 second.
 */
package com.sollaren.customappbuilder.models

class CustomPeriod {
    var seconds = 0
    var minutes = 0
    var hours = 0
    var days = 0

    constructor(millis: Long = 0) {
        extractTimeFields(millis)
    }

    /**
     * Delegating to this() first leaves every field at zero when either end is null.
     */
    constructor(start: CustomDateTime?, end: CustomDateTime?) : this() {
        if (start != null && end != null) {
            extractTimeFields(end.toMillis() - start.toMillis())
        }
    }

    private fun extractTimeFields(millis: Long) {
        var secondsBetween = millis / 1000
        days = (secondsBetween / (24 * 3600)).toInt()
        secondsBetween -= days * 24 * 3600
        hours = (secondsBetween / 3600).toInt()
        secondsBetween -= hours * 3600
        minutes = (secondsBetween / 60).toInt()
        seconds = (secondsBetween - minutes * 60).toInt()
    }
}
