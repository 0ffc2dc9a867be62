/*
 * Wraps a single java.time value that is either a ZonedDateTime or a LocalDateTime, and exposes
 * calendar fields, arithmetic, comparison, formatting and Android parcelling over it. Every
 * accessor checks which of the two kinds is held and casts to it. Factories and the arithmetic
 * methods build a fresh instance with the no-arg constructor, which reads the clock, and then
 * overwrite its value. The shared forceZeroTime flag changes what every clock-based creation
 * returns. Formatting and parsing go through CustomDateTimeFormatter, and the parcel form is an
 * int kind flag followed by a formatted string.
 */
package com.sollaren.customappbuilder.models

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAccessor

class CustomDateTime : Comparable<CustomDateTime>, Parcelable, Serializable {
    companion object {
        /**
         * Day numbers follow the ISO order, so they match the values returned by dayOfWeek.
         */
        const val MONDAY = 1
        const val TUESDAY = 2
        const val WEDNESDAY = 3
        const val THURSDAY = 4
        const val FRIDAY = 5
        const val SATURDAY = 6
        const val SUNDAY = 7

        private val serialVersionUID = 1L

        @JvmStatic
        var forceZeroTime = false

        @JvmStatic
        fun daysBetween(startDateTime: CustomDateTime?, endDateTime: CustomDateTime?): Int {
            return if (startDateTime != null && endDateTime != null) {
                val startDate = if (startDateTime.isLocal) {
                    (startDateTime.internalDateTime as LocalDateTime).toLocalDate()
                } else {
                    (startDateTime.internalDateTime as ZonedDateTime).toLocalDate()
                }
                val endDate = if (endDateTime.isLocal) {
                    (endDateTime.internalDateTime as LocalDateTime).toLocalDate()
                } else {
                    (endDateTime.internalDateTime as ZonedDateTime).toLocalDate()
                }
                ChronoUnit.DAYS.between(startDate, endDate).toInt()
            } else {
                0
            }
        }

        @JvmStatic
        fun fromLocalMillis(millis: Long): CustomDateTime {
            val customDateTime = CustomDateTime()
            // Reads epoch millis as a UTC wall clock and stores it as a LocalDateTime. The
            // remainder below one second is dropped, so 1500 gives second 1 and nano 0.
            customDateTime.internalDateTime = LocalDateTime.ofEpochSecond(millis / 1000, 0, ZoneOffset.UTC)
            return customDateTime
        }

        @JvmStatic
        fun nowUtc(): CustomDateTime {
            val customDateTime = CustomDateTime()
            if (forceZeroTime) {
                // Under forceZeroTime this is the epoch in UTC, while the no-arg constructor uses
                // the system default zone.
                customDateTime.internalDateTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(0), ZoneId.of("UTC"))
            } else {
                customDateTime.internalDateTime = ZonedDateTime.now(ZoneId.of("UTC"))
            }
            return customDateTime
        }

        @JvmStatic
        fun parse(dateTime: String, formatter: CustomDateTimeFormatter = CustomDateTimeFormatter.getIsoDateTimeFormatter()): CustomDateTime {
            val customDateTime = CustomDateTime()
            // parseBest tries the queries in order, so a text with zone information becomes a
            // ZonedDateTime before any local form is tried.
            customDateTime.internalDateTime = formatter.internalDateTimeFormatter.parseBest(
                dateTime,
                { temporal -> ZonedDateTime.from(temporal) },
                { temporal -> LocalDateTime.from(temporal) },
                { temporal -> LocalDate.from(temporal) },
                { temporal -> LocalTime.from(temporal) }
            )
            // Date-only and time-only results are widened to a LocalDateTime
            when (customDateTime.internalDateTime) {
                is LocalDate -> {
                    // A date-only text becomes midnight of that date.
                    customDateTime.internalDateTime = LocalDateTime.of(customDateTime.internalDateTime as LocalDate, LocalTime.of(0, 0, 0))
                }
                is LocalTime -> {
                    // A time-only text is placed on a fixed date, so its year and day fields carry
                    // no meaning.
                    customDateTime.internalDateTime = LocalDateTime.of(LocalDate.of(2022, 1, 1), customDateTime.internalDateTime as LocalTime)
                }
            }
            return customDateTime
        }

        @JvmStatic
        fun with(year: Int, month: Int, day: Int, hour: Int, minute: Int): CustomDateTime {
            val customDateTime = CustomDateTime()
            // Seconds and nanos are always zero, and the result is local with no zone.
            customDateTime.internalDateTime = LocalDateTime.of(year, month, day, hour, minute, 0, 0)
            return customDateTime
        }

        @JvmStatic
        fun fromMillis(millis: Long): CustomDateTime {
            return CustomDateTime(millis)
        }

        @JvmStatic
        fun now(): CustomDateTime {
            return CustomDateTime()
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<CustomDateTime> {
            override fun createFromParcel(parcel: Parcel): CustomDateTime {
                return CustomDateTime(parcel)
            }

            override fun newArray(size: Int): Array<CustomDateTime?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Holds only ZonedDateTime or LocalDateTime once construction or parse finishes. Every
     * accessor casts to one of these two types, so assigning any other type makes them throw
     * ClassCastException.
     */
    var internalDateTime: TemporalAccessor

    constructor() {
        internalDateTime = if (forceZeroTime) {
            ZonedDateTime.ofInstant(
                Instant.ofEpochMilli(0),
                ZoneId.systemDefault()
            )
        } else {
            ZonedDateTime.now()
        }
    }

    // Negative values keep the current time set by the default constructor
    constructor(millisIn: Long = 0L) : this() {
        // Zero counts as a valid input and gives the epoch in the system default zone.
        if (millisIn >= 0) {
            internalDateTime = ZonedDateTime.ofInstant(
                Instant.ofEpochMilli(millisIn),
                ZoneId.systemDefault()
            )
        }
    }

    /**
     * Reads in the same order writeToParcel writes: the kind flag first, then the string. If the
     * string is null, the current time set by this() stays.
     */
    constructor(parcel: Parcel) : this() {
        val isLocal = parcel.readInt() == 1
        parcel.readString()?.let { dateTime ->
            internalDateTime = if (isLocal)
                CustomDateTimeFormatter.getIsoNoMsLocalDateTimeFormatter().parseDateTime(dateTime).internalDateTime
            else CustomDateTimeFormatter.getIsoNoMsDateTimeFormatter().parseDateTime(dateTime).internalDateTime
        }
    }

    val isZoned: Boolean
        get() = internalDateTime is ZonedDateTime

    val isLocal: Boolean
        get() = internalDateTime is LocalDateTime

    /**
     * Only a zone whose id is exactly "UTC" qualifies. The values from nowUtc() and toUtc() pass,
     * but ZoneOffset.UTC has the id "Z" and does not.
     */
    val isUtc: Boolean
        get() = isZoned && (internalDateTime as ZonedDateTime).zone.id == "UTC"

    val year: Int
        get() = if (isZoned) (internalDateTime as ZonedDateTime).year
        else (internalDateTime as LocalDateTime).year

    val monthOfYear: Int
        get() = if (isZoned) (internalDateTime as ZonedDateTime).monthValue
        else (internalDateTime as LocalDateTime).monthValue

    /**
     * Ranges from 1 for Monday to 7 for Sunday, matching the companion constants.
     */
    val dayOfWeek: Int
        get() = if (isZoned) (internalDateTime as ZonedDateTime).dayOfWeek.value
        else (internalDateTime as LocalDateTime).dayOfWeek.value

    val dayOfMonth: Int
        get() = if (isZoned) (internalDateTime as ZonedDateTime).dayOfMonth
        else (internalDateTime as LocalDateTime).dayOfMonth

    val dayOfYear: Int
        get() = if (isZoned) (internalDateTime as ZonedDateTime).dayOfYear
        else (internalDateTime as LocalDateTime).dayOfYear

    val hourOfDay: Int
        get() = if (isZoned) (internalDateTime as ZonedDateTime).hour
        else (internalDateTime as LocalDateTime).hour

    val minuteOfHour: Int
        get() = if (isZoned) (internalDateTime as ZonedDateTime).minute
        else (internalDateTime as LocalDateTime).minute

    val secondsOfMinute: Int
        get() = if (isZoned) (internalDateTime as ZonedDateTime).second
        else (internalDateTime as LocalDateTime).second

    /**
     * Integer division turns 123,456,789 nanos into 123.
     */
    val millisOfSecond: Int
        get() = if (isZoned) (internalDateTime as ZonedDateTime).nano / 1000000
        else (internalDateTime as LocalDateTime).nano / 1000000

    val millis: Long
        get() = toMillis()

    fun toMillis(): Long {
        // Local values are read as if they were UTC wall clock, which mirrors fromLocalMillis.
        return if (isZoned) (internalDateTime as ZonedDateTime).toInstant()
            .toEpochMilli()
        else (internalDateTime as LocalDateTime).toInstant(
            ZoneOffset.UTC
        )
            .toEpochMilli()
    }

    fun toDateTimeISO(): String {
        return CustomDateTimeFormatter.getIsoDateTimeFormatter().print(this.toUtc())
    }

    val time: Long
        get() = toMillis()

    fun toString(pattern: String): String {
        return CustomDateTimeFormatter.forPattern(pattern).print(this)
    }

    fun toUtc(): CustomDateTime {
        // Only zoned values have an instant to convert, so local values are rejected.
        if (!isZoned) throw IllegalArgumentException("LocalDateTime cannot convert to UTC")
        val customDateTime = CustomDateTime()
        customDateTime.internalDateTime = (this.internalDateTime as ZonedDateTime).withZoneSameInstant(
            ZoneId.of("UTC")
        )
        return customDateTime
    }

    fun truncateToMinutes(): CustomDateTime {
        val customDateTime = CustomDateTime()
        customDateTime.internalDateTime = if (isZoned) {
            (this.internalDateTime as ZonedDateTime).truncatedTo(ChronoUnit.MINUTES)
        } else {
            (this.internalDateTime as LocalDateTime).truncatedTo(ChronoUnit.MINUTES)
        }
        return customDateTime
    }

    /**
     * Each result is a new instance, and this one is left unchanged. On a zoned value, plusNanos
     * and minusNanos move along the instant timeline. Because of that, a day here is always 24
     * hours, and the wall clock can shift by an hour across a daylight-saving change.
     */
    private fun minusNanos(nanos: Long): CustomDateTime {
        val customDateTime = CustomDateTime()
        if (isZoned) {
            customDateTime.internalDateTime = (this.internalDateTime as ZonedDateTime).minusNanos(nanos)
        } else {
            customDateTime.internalDateTime = (this.internalDateTime as LocalDateTime).minusNanos(nanos)
        }
        return customDateTime
    }

    private fun plusNanos(nanos: Long): CustomDateTime {
        val customDateTime = CustomDateTime()
        if (isZoned) {
            customDateTime.internalDateTime = (this.internalDateTime as ZonedDateTime).plusNanos(nanos)
        } else {
            customDateTime.internalDateTime = (this.internalDateTime as LocalDateTime).plusNanos(nanos)
        }
        return customDateTime
    }

    fun minusMillis(seconds: Int): CustomDateTime {
        // One unit is one million nanos, so 5 gives 5,000,000.
        return minusNanos(seconds * 1000000L)
    }

    fun minusSeconds(seconds: Int): CustomDateTime {
        return minusNanos(seconds * 1000000000L)
    }

    fun minusHours(hours: Int): CustomDateTime {
        return minusNanos(hours * 60L * 60 * 1000000000L)
    }

    fun minusDays(days: Int): CustomDateTime {
        // The Long literal makes the product Long before it can overflow Int. For example, 1 day
        // is 86,400,000,000,000 nanos.
        return minusNanos(days * 24L * 60 * 60 * 1000000000L)
    }

    fun plusMillis(millis: Int): CustomDateTime {
        return plusNanos(millis * 1000000L)
    }

    fun plusSeconds(seconds: Int): CustomDateTime {
        return plusNanos(seconds * 1000000000L)
    }

    fun plusMinutes(minutes: Int): CustomDateTime {
        return plusNanos(minutes * 60L * 1000000000L)
    }

    fun plusHours(hours: Int): CustomDateTime {
        return plusNanos(hours * 60L * 60 * 1000000000L)
    }

    fun plusDays(days: Int): CustomDateTime {
        return plusNanos(days * 24L * 60 * 60 * 1000000000L)
    }

    fun isAfter(dt: CustomDateTime): Boolean {
        // These three helpers carry over the exception compareTo throws when a zoned value meets a
        // local one.
        return (this.compareTo(dt) > 0)
    }

    fun isBefore(dt: CustomDateTime): Boolean {
        return (this.compareTo(dt) < 0)
    }

    fun isEqual(dt: CustomDateTime): Boolean {
        return (this.compareTo(dt) == 0)
    }

    fun toLocalTime(): CustomLocalTime {
        return if (isLocal) {
            val customLocalTime = CustomLocalTime()
            customLocalTime.internalLocalTime = (this.internalDateTime as LocalDateTime).toLocalTime()
            customLocalTime
        } else {
            val customLocalTime = CustomLocalTime()
            customLocalTime.internalLocalTime = (this.internalDateTime as ZonedDateTime).toLocalTime()
            customLocalTime
        }
    }

    override fun compareTo(other: CustomDateTime): Int {
        // Zoned values are ordered by instant first, and then by local date-time and zone. So the
        // same instant in two different zones does not compare as 0, even though equals treats the
        // two as equal.
        return if (this.isZoned == other.isZoned) {
            if (this.isZoned) {
                (this.internalDateTime as ZonedDateTime).compareTo(other.internalDateTime as ZonedDateTime)
            } else {
                (this.internalDateTime as LocalDateTime).compareTo(other.internalDateTime as LocalDateTime)
            }
        } else {
            // Mixing the two kinds is an error here, not an ordering.
            throw IllegalArgumentException("Zoned date time not equal to local date time")
        }
    }

    override fun equals(other: Any?): Boolean {
        return if (other is CustomDateTime) {
            if (this.isZoned == other.isZoned) {
                if (this.isZoned) {
                    (this.internalDateTime as ZonedDateTime).toEpochSecond() == (other.internalDateTime as ZonedDateTime).toEpochSecond()
                } else {
                    // Both sides use the same current offset, so the result matches comparing the
                    // wall clocks to the second. Sub-second parts are ignored in both branches.
                    val offset = ZoneId.systemDefault().rules.getOffset(Instant.now())
                    (this.internalDateTime as LocalDateTime).toEpochSecond(offset) == (other.internalDateTime as LocalDateTime).toEpochSecond(offset)
                }
            } else {
                // Unlike the usual equals contract, a zoned value against a local one throws
                // instead of returning false.
                throw IllegalArgumentException("Zoned date time not equal to local date time")
            }
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        // Both branches hash whole seconds, which agrees with equals ignoring sub-second parts.
        return if (isZoned) (internalDateTime as ZonedDateTime).toEpochSecond().hashCode()
        else (internalDateTime as LocalDateTime).toEpochSecond(ZoneOffset.UTC).hashCode()
    }

    fun toString(formatter: CustomDateTimeFormatter): String {
        return formatter.print(this)
    }

    override fun toString(): String {
        // Local values are printed as they are. Zoned values are converted to UTC first, so the
        // zone they were created in does not show in the text.
        return if (isLocal) CustomDateTimeFormatter.getIsoLocalDateTimeFormatter().print(
            this
        ) else toDateTimeISO()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The flag tells the reading side which formatter pair to use. Both sides must keep the
        // same flag value and the same order of writes.
        parcel.writeInt(if (isLocal) 1 else 0)
        if (isLocal)
            parcel.writeString(CustomDateTimeFormatter.getIsoNoMsLocalDateTimeFormatter().print(this))
        else parcel.writeString(CustomDateTimeFormatter.getIsoNoMsDateTimeFormatter().print(this))
    }
}
