/*
 * Builds Joda-Time formatters that follow the device locale and its 12/24-hour setting. The date
 * part comes from the pattern of java.text's default-locale SimpleDateFormat for a style. The time
 * part comes from Android's best-pattern lookup or from a fixed fallback. The public getters only
 * choose a style pair, and the private builders turn the joined pattern into a Joda formatter. The
 * pattern is fixed when the formatter is built, so later locale or clock-setting changes need a
 * fresh call.
 */
package com.sollaren.customappbuilder.utilities

import android.content.Context
import android.os.Build
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

object DateTimeFormatHelper {

    /**
     * These are this object's style codes. sdfStyle turns them into java.text.DateFormat
     * constants, and any other value falls back to SHORT.
     */
    const val SHORT = 0
    const val MEDIUM = 1
    const val LONG = 2
    const val FULL = 3

    private const val TIME_FORMAT_12 = "h:mm a"
    private const val TIME_FORMAT_24 = "HH:mm"


    fun getFullDateFormatter(context: Context): DateTimeFormatter {
        return getDateFormatter(context, FULL)
    }

    fun getShortDateFormatter(context: Context): DateTimeFormatter {
        return getDateFormatter(context, SHORT)
    }

    fun getShortTimeFormatter(context: Context): DateTimeFormatter {
        return getTimeFormatter(context, SHORT)
    }

    fun getShortDateTimeFormatter(context: Context): DateTimeFormatter {
        return getDateTimeFormatter(context, SHORT, SHORT)
    }

    fun getFullDateShortTimeFormatter(context: Context): DateTimeFormatter {
        return getDateTimeFormatter(context, FULL, SHORT)
    }

    fun getLongDateShortTimeFormatter(context: Context): DateTimeFormatter {
        return getDateTimeFormatter(context, LONG, SHORT)
    }

    private fun getDateFormatter(context: Context, style: Int): DateTimeFormatter {
        // The date pattern depends only on the default locale. The cast to SimpleDateFormat is
        // what allows toPattern() to read the pattern string.
        val simpleDateFormat = SimpleDateFormat.getDateInstance(sdfStyle(style))
        return DateTimeFormat.forPattern((simpleDateFormat as SimpleDateFormat).toPattern())
    }

    private fun getTimeFormatter(context: Context, style: Int): DateTimeFormatter {
        return DateTimeFormat.forPattern(getTimePattern(context, style))
    }

    private fun getDateTimeFormatter(context: Context, dateStyle: Int, timeStyle: Int): DateTimeFormatter {
        val sdf = SimpleDateFormat.getDateInstance(sdfStyle(dateStyle)) as SimpleDateFormat
        // A single space joins the two patterns. For example, a US SHORT date with a 12-hour SHORT
        // time gives "M/d/yy h:mm a".
        val pattern = sdf.toPattern() + " " + getTimePattern(context, timeStyle)
        return DateTimeFormat.forPattern(pattern)
    }

    private fun getTimePattern(context: Context, style: Int): String {
        val is24h = android.text.format.DateFormat.is24HourFormat(context)
        // From API 18, the platform builds a locale-appropriate pattern from a skeleton: SHORT
        // asks for hours and minutes, and every other style adds seconds. Older devices get a
        // fixed pattern without seconds, whatever the style.
        return if (Build.VERSION.SDK_INT >= 18) {
            android.text.format.DateFormat.getBestDateTimePattern(
                    Locale.getDefault(),
                    if (style == SHORT) if (is24h) "Hm" else "hm" else if (is24h) "Hms" else "hms")
        } else {
            if (is24h)
                TIME_FORMAT_24
            else
                TIME_FORMAT_12
        }
    }

    private fun sdfStyle(style: Int): Int {
        return when (style) {
            0 -> DateFormat.SHORT
            1 -> DateFormat.MEDIUM
            2 -> DateFormat.LONG
            3 -> DateFormat.FULL
            else -> DateFormat.SHORT
        }
    }
}
