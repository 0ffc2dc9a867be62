/*
 * Wraps a java.time LocalTime for comparison, parsing and reading milliseconds since midnight. A
 * new instance holds the clock time at the moment it is built, and parse then replaces that time.
 */
package com.sollaren.customappbuilder.models

import java.time.LocalTime
import java.time.temporal.ChronoField

class CustomLocalTime : Comparable<CustomLocalTime> {
    var internalLocalTime: LocalTime = LocalTime.now()

    override fun equals(other: Any?): Boolean {
        return if (other is CustomLocalTime) {
            internalLocalTime.equals(other.internalLocalTime)
        } else {
            false
        }
    }

    override fun compareTo(other: CustomLocalTime): Int {
        return internalLocalTime.compareTo(other.internalLocalTime)
    }

    fun getMillisOfDay(): Int {
        // For example, 01:00 gives 3,600,000.
        return internalLocalTime[ChronoField.MILLI_OF_DAY]
    }

    fun isAfter(lt: CustomLocalTime): Boolean {
        // This checks for a compareTo result of exactly 1, not just any positive value.
        return compareTo(lt) == 1
    }

    fun isBefore(lt: CustomLocalTime): Boolean {
        return compareTo(lt) == -1
    }

    fun isEqual(lt: CustomLocalTime): Boolean {
        return compareTo(lt) == 0
    }

    companion object {
        @JvmStatic
        fun parse(localTime: String, formatter: CustomLocalTimeFormatter): CustomLocalTime {
            val time = CustomLocalTime()
            // Throws DateTimeParseException when the text does not fit the formatter's pattern.
            time.internalLocalTime = formatter.internalLocalTimeFormatter.parse(localTime, LocalTime::from)
            return time
        }

        @JvmStatic
        fun now(): CustomLocalTime {
            return CustomLocalTime()
        }
    }
}
