/*
 * Wraps a java.time DateTimeFormatter chosen by an Int style code, so callers format and parse
 * through one type. Each public companion getter routes to getDateFormatter, getDateTimeFormatter
 * or getTimeFormatter, which create a new instance and set internalDateTimeFormatter before
 * returning it. The styles SHORT to FULL pass through sdfStyle into localized formatters, while
 * the ISO codes pick fixed or builder-made formatters. The print overloads all funnel into
 * print(CustomDateTime), and both parse methods hand this formatter to CustomDateTime.parse. The
 * only shared mutable state is force24Hr, which is read when a time formatter is built.
 */
package com.sollaren.customappbuilder.models

import android.content.Context
import android.text.format.DateFormat
import java.time.chrono.IsoChronology
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.format.FormatStyle
import java.time.format.ResolverStyle
import java.time.temporal.ChronoField
import java.util.Locale
import org.joda.time.DateTime

class CustomDateTimeFormatter {
    companion object {
        /**
         * Codes 0 to 3 are localized styles mapped by sdfStyle. Codes 4 to 10 mean something only
         * to getDateTimeFormatter, and sdfStyle turns any of them into FormatStyle.SHORT.
         */
        const val SHORT: Int = 0
        const val MEDIUM: Int = 1
        const val LONG: Int = 2
        const val FULL: Int = 3
        const val ISO: Int = 4
        const val ISO_NO_MS: Int = 5
        const val ISO_LOCAL: Int = 6
        const val ISO_NO_MS_LOCAL: Int = 7
        const val ISO_TIME: Int = 8
        const val ISO_NO_MS_DATE_OPTIONAL_LOCAL: Int = 9
        const val ISO_NO_MS_TIME_OPTIONAL_LOCAL: Int = 10

        private const val TIME_FORMAT_12: String = "h:mm a"
        private const val TIME_FORMAT_24: String = "HH:mm"

        /**
         * Global switch ORed with the device 24-hour setting in getTimePattern; it is read only
         * when a time formatter is built, so changing it does not alter instances already
         * returned.
         */
        @JvmStatic
        var force24Hr: Boolean = false

        private fun getDateFormatter(dateStyle: Int): CustomDateTimeFormatter {
            var dateTimeFormatter = CustomDateTimeFormatter()
            // Passing an ISO code here yields a SHORT localized date, since sdfStyle falls back to
            // SHORT.
            dateTimeFormatter.apply {
                internalDateTimeFormatter = DateTimeFormatter.ofLocalizedDate(sdfStyle(dateStyle))
            }
            return dateTimeFormatter
        }

        // ISO styles use fixed formatters; any other style is localized.
        private fun getDateTimeFormatter(
            dateStyle: Int,
            timeStyle: Int = 0
        ): CustomDateTimeFormatter {
            var dateTimeFormatter = CustomDateTimeFormatter()
            dateTimeFormatter.apply {
                // timeStyle matters only in the else branch; for example
                // getDateTimeFormatter(LONG, SHORT) gives ofLocalizedDateTime(FormatStyle.LONG,
                // FormatStyle.SHORT).
                internalDateTimeFormatter = when (dateStyle) {
                    ISO_NO_MS -> buildIsoOffsetNoMsFormatter()
                    ISO_NO_MS_LOCAL -> buildIsoLocalNoMsFormatter()
                    ISO_NO_MS_TIME_OPTIONAL_LOCAL -> buildIsoLocalNoMsTimeOptionalFormatter()
                    ISO_NO_MS_DATE_OPTIONAL_LOCAL -> buildIsoLocalNoMsDateOptionalFormatter()
                    ISO_LOCAL -> DateTimeFormatter.ISO_LOCAL_DATE_TIME
                    ISO_TIME -> DateTimeFormatter.ISO_OFFSET_TIME
                    ISO -> DateTimeFormatter.ISO_OFFSET_DATE_TIME
                    else -> DateTimeFormatter.ofLocalizedDateTime(
                        sdfStyle(dateStyle),
                        sdfStyle(timeStyle)
                    )
                }
            }
            return dateTimeFormatter
        }

        private fun buildIsoOffsetNoMsFormatter(): DateTimeFormatter {
            // Parses and prints yyyy-MM-ddTHH:mm:ss followed by an offset such as +02:00 or Z,
            // with exactly two digits per time field and no fraction, so input with milliseconds
            // fails to parse. STRICT resolving rejects out-of-range values such as hour 24 or the
            // 31st of a 30-day month instead of adjusting them, and parseCaseInsensitive also
            // accepts a lower-case t or z.
            return DateTimeFormatterBuilder()
                .parseCaseInsensitive()
                .append(DateTimeFormatter.ISO_LOCAL_DATE)
                .appendLiteral('T')
                .appendValue(ChronoField.HOUR_OF_DAY, 2)
                .appendLiteral(':')
                .appendValue(ChronoField.MINUTE_OF_HOUR, 2)
                .appendLiteral(':')
                .appendValue(ChronoField.SECOND_OF_MINUTE, 2)
                .appendOffsetId()
                .toFormatter()
                .withResolverStyle(ResolverStyle.STRICT)
                .withChronology(IsoChronology.INSTANCE)
        }

        private fun buildIsoLocalNoMsFormatter(): DateTimeFormatter {
            // Same layout as buildIsoOffsetNoMsFormatter without the offset, so text with an
            // offset suffix leaves unparsed characters and fails.
            return DateTimeFormatterBuilder()
                .parseCaseInsensitive()
                .append(DateTimeFormatter.ISO_LOCAL_DATE)
                .appendLiteral('T')
                .appendValue(ChronoField.HOUR_OF_DAY, 2)
                .appendLiteral(':')
                .appendValue(ChronoField.MINUTE_OF_HOUR, 2)
                .appendLiteral(':')
                .appendValue(ChronoField.SECOND_OF_MINUTE, 2)
                .toFormatter()
                .withResolverStyle(ResolverStyle.STRICT)
                .withChronology(IsoChronology.INSTANCE)
        }

        private fun buildIsoLocalNoMsTimeOptionalFormatter(): DateTimeFormatter {
            // The whole T-time section is optional: parsing accepts a bare date, and printing
            // emits the time only when the value has time fields, so a date-only value prints as
            // yyyy-MM-dd.
            return DateTimeFormatterBuilder()
                .parseCaseInsensitive()
                .append(DateTimeFormatter.ISO_LOCAL_DATE)
                .optionalStart()
                .appendLiteral('T')
                .appendValue(ChronoField.HOUR_OF_DAY, 2)
                .appendLiteral(':')
                .appendValue(ChronoField.MINUTE_OF_HOUR, 2)
                .appendLiteral(':')
                .appendValue(ChronoField.SECOND_OF_MINUTE, 2)
                .optionalEnd()
                .toFormatter()
                .withResolverStyle(ResolverStyle.STRICT)
                .withChronology(IsoChronology.INSTANCE)
        }

        private fun buildIsoLocalNoMsDateOptionalFormatter(): DateTimeFormatter {
            // Here the date and its T are optional, so both HH:mm:ss and yyyy-MM-ddTHH:mm:ss
            // parse; the time itself stays required.
            return DateTimeFormatterBuilder()
                .parseCaseInsensitive()
                .optionalStart()
                .append(DateTimeFormatter.ISO_LOCAL_DATE)
                .appendLiteral('T')
                .optionalEnd()
                .appendValue(ChronoField.HOUR_OF_DAY, 2)
                .appendLiteral(':')
                .appendValue(ChronoField.MINUTE_OF_HOUR, 2)
                .appendLiteral(':')
                .appendValue(ChronoField.SECOND_OF_MINUTE, 2)
                .toFormatter()
                .withResolverStyle(ResolverStyle.STRICT)
                .withChronology(IsoChronology.INSTANCE)
        }

        private fun sdfStyle(style: Int): FormatStyle {
            // Unknown codes, including every ISO code, fall back to SHORT just like SHORT itself.
            return when (style) {
                MEDIUM -> FormatStyle.MEDIUM
                LONG -> FormatStyle.LONG
                FULL -> FormatStyle.FULL
                SHORT -> FormatStyle.SHORT
                else -> FormatStyle.SHORT
            }
        }

        @JvmStatic
        fun getShortTimeFormatter(context: Context): CustomDateTimeFormatter {
            return getTimeFormatter(context, SHORT)
        }

        private fun getTimeFormatter(
            context: Context,
            timeStyle: Int
        ): CustomDateTimeFormatter {
            var dateTimeFormatter = CustomDateTimeFormatter()
            dateTimeFormatter.apply {
                internalDateTimeFormatter =
                    DateTimeFormatter.ofPattern(getTimePattern(context, timeStyle))
            }
            return dateTimeFormatter
        }

        private fun getTimePattern(context: Context, timeStyle: Int): String {
            // Either source can force 24-hour output; force24Hr cannot force 12-hour output on a
            // device set to 24-hour.
            val is24Hr = DateFormat.is24HourFormat(context) || force24Hr
            val hSkeleton: String = if (is24Hr) "H" else "h"
            // SHORT gives the skeleton Hm or hm; any other style adds seconds, e.g. Hms.
            // getBestDateTimePattern then orders the fields and adds the am/pm marker as the
            // default locale expects.
            val timeSkeleton = if (timeStyle == SHORT) "${hSkeleton}m" else "${hSkeleton}ms"
            val locale = Locale.getDefault()
            return DateFormat.getBestDateTimePattern(locale, timeSkeleton)
        }

        @JvmStatic
        fun forPattern(pattern: String): CustomDateTimeFormatter {
            var dateTimeFormatter = CustomDateTimeFormatter()
            dateTimeFormatter.apply {
                // Locale.US keeps month names, day names and am/pm text fixed whatever the device
                // locale, so the same pattern prints and parses identically on every device.
                internalDateTimeFormatter = DateTimeFormatter.ofPattern(pattern).withLocale(Locale.US)
            }
            return dateTimeFormatter
        }

        @JvmStatic
        fun getIsoDateTimeFormatter(): CustomDateTimeFormatter {
            return getDateTimeFormatter(ISO)
        }

        @JvmStatic
        fun getIsoNoMsDateTimeFormatter(): CustomDateTimeFormatter {
            return getDateTimeFormatter(ISO_NO_MS)
        }

        @JvmStatic
        fun getIsoNoMsLocalDateTimeFormatter(): CustomDateTimeFormatter {
            return getDateTimeFormatter(ISO_NO_MS_LOCAL)
        }

        @JvmStatic
        fun getIsoNoMsTimeOptionalLocalDateTimeFormatter(): CustomDateTimeFormatter {
            return getDateTimeFormatter(ISO_NO_MS_TIME_OPTIONAL_LOCAL)
        }

        @JvmStatic
        fun getIsoNoMsDateOptionalLocalDateTimeFormatter(): CustomDateTimeFormatter {
            return getDateTimeFormatter(ISO_NO_MS_DATE_OPTIONAL_LOCAL)
        }

        @JvmStatic
        fun getIsoLocalDateTimeFormatter(): CustomDateTimeFormatter {
            return getDateTimeFormatter(ISO_LOCAL)
        }

        @JvmStatic
        fun getShortDateFormatter(): CustomDateTimeFormatter {
            return getDateFormatter(SHORT)
        }

        @JvmStatic
        fun getFullDateFormatter(): CustomDateTimeFormatter {
            return getDateFormatter(FULL)
        }

        @JvmStatic
        fun getFullDateShortTimeFormatter(): CustomDateTimeFormatter {
            return getDateTimeFormatter(FULL, SHORT)
        }

        @JvmStatic
        fun getShortDateTimeFormatter(): CustomDateTimeFormatter {
            return getDateTimeFormatter(SHORT, SHORT)
        }

        @JvmStatic
        fun getLongDateShortTimeFormatter(): CustomDateTimeFormatter {
            return getDateTimeFormatter(LONG, SHORT)
        }
    }

    /**
     * Every companion factory sets this before returning; an instance built with the bare
     * constructor and never assigned throws UninitializedPropertyAccessException on its first
     * print or parse.
     */
    lateinit var internalDateTimeFormatter: DateTimeFormatter

    fun print(dateTime: CustomDateTime): String {
        // A formatter that needs fields the wrapped value lacks, such as the offset for the ISO
        // styles, makes format throw DateTimeException.
        return internalDateTimeFormatter.format(dateTime.internalDateTime)
    }

    fun print(millis: Long): String {
        return print(CustomDateTime.fromMillis(millis))
    }

    /**
     * The Joda DateTime values of the timekeeping and order models print through their millis.
     */
    fun print(dateTime: DateTime): String {
        // Joda millis are epoch milliseconds, so the DateTime's own zone is not passed on.
        return print(dateTime.millis)
    }

    fun parseDateTime(dateTimeStr: String): CustomDateTime {
        return CustomDateTime.parse(dateTimeStr, this)
    }

    fun parseMillis(dateTimeStr: String): Long {
        // Parses like parseDateTime and returns only the millis of the result.
        return CustomDateTime.parse(dateTimeStr, this).millis
    }
}
