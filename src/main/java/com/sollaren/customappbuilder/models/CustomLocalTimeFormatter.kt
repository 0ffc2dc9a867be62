/*
 * Wraps a java.time DateTimeFormatter so CustomLocalTime values can be printed. Instances come
 * from forPattern or getLocalTimeFormatter, and both set the formatter before returning. On a
 * directly constructed instance, print throws UninitializedPropertyAccessException.
 */
package com.sollaren.customappbuilder.models

import java.time.format.DateTimeFormatter
import java.util.Locale

class CustomLocalTimeFormatter {
    lateinit var internalLocalTimeFormatter: DateTimeFormatter

    fun print(localTime: CustomLocalTime): String? {
        return internalLocalTimeFormatter.format(localTime.internalLocalTime)
    }

    companion object {
        const val LOCAL_TIME = 0
        /**
         * timeStyle is ignored: the pattern is always 24-hour "HH:mm" in the US locale, so 14:05
         * prints as "14:05".
         */
        private fun getLocalTimeFormatter(timeStyle: Int): CustomLocalTimeFormatter {
            val formatter = CustomLocalTimeFormatter()
            val dateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.US)
            formatter.internalLocalTimeFormatter = dateTimeFormatter
            return formatter
        }

        @JvmStatic
        fun forPattern(pattern: String): CustomLocalTimeFormatter {
            val formatter = CustomLocalTimeFormatter()
            // ofPattern throws IllegalArgumentException for an invalid pattern.
            val dateTimeFormatter = DateTimeFormatter.ofPattern(pattern).withLocale(Locale.US)
            formatter.internalLocalTimeFormatter = dateTimeFormatter
            return formatter
        }

        @JvmStatic
        fun getLocalTimeFormatter(): CustomLocalTimeFormatter {
            return getLocalTimeFormatter(LOCAL_TIME)
        }
    }
}
