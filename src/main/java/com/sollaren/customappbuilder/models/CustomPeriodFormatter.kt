/*
 * Renders a CustomPeriod as text. The days part appears only when it is positive, giving for
 * example "1 days,1 hrs,1 mins,1 secs".
 */
package com.sollaren.customappbuilder.models

class CustomPeriodFormatter {
    fun print(period: CustomPeriod): String {
        val time = StringBuilder()

        if (period.days > 0) {
            time.append(period.days)
            time.append(" days,")
        }

        time.append("${period.hours} hrs,${period.minutes} mins,${period.seconds} secs");

        return time.toString()
    }
}
