/*
 * Turns Kronos protobuf date-times into epoch milliseconds and maps Kronos time zone enum names to
 * Olson tz identifiers. The conversion fills a Calendar with the proto's wall-clock fields and
 * switches the Calendar's zone to the mapped Olson id, unless the zone is listed as unsupported.
 * It then replaces the sub-second part with the proto's own milliseconds. Olson ids come from a
 * fixed exceptions table first, and otherwise from a rule-based rewrite of the enum name. Every
 * member is a stateless companion function.
 */
package com.stripe.core.time

import com.stripe.proto.model.common.DateTimePb
import com.stripe.proto.model.common.TimeZone
import unnamed.capitalized
import java.util.Calendar
import java.util.Locale

class DateTimeUtils {
    companion object {
        /**
         * Olson tz codes don't map 1-to-1 with Kronos TimeZones, so some TimeZone codes need
         * to be manually maintained.
         */
        private val EXCEPTIONS_MAP = mapOf(
            "UTC" to "UTC",
            "ETC__GMT" to "Etc/GMT",
            "ETC__GMT0" to "Etc/GMT0",
            "ETC__UCT" to "Etc/UCT",
            "ETC__UTC" to "Etc/UTC",
            "ETC__GMT_PLUS_0" to "Etc/GMT+0",
            "ETC__GMT_PLUS_1" to "Etc/GMT+1",
            "ETC__GMT_PLUS_2" to "Etc/GMT+2",
            "ETC__GMT_PLUS_3" to "Etc/GMT+3",
            "ETC__GMT_PLUS_4" to "Etc/GMT+4",
            "ETC__GMT_PLUS_5" to "Etc/GMT+5",
            "ETC__GMT_PLUS_6" to "Etc/GMT+6",
            "ETC__GMT_PLUS_7" to "Etc/GMT+7",
            "ETC__GMT_PLUS_8" to "Etc/GMT+8",
            "ETC__GMT_PLUS_9" to "Etc/GMT+9",
            "ETC__GMT_PLUS_10" to "Etc/GMT+10",
            "ETC__GMT_PLUS_11" to "Etc/GMT+11",
            "ETC__GMT_PLUS_12" to "Etc/GMT+12",
            "ETC__GMT_MINUS_0" to "Etc/GMT-0",
            "ETC__GMT_MINUS_1" to "Etc/GMT-1",
            "ETC__GMT_MINUS_2" to "Etc/GMT-2",
            "ETC__GMT_MINUS_3" to "Etc/GMT-3",
            "ETC__GMT_MINUS_4" to "Etc/GMT-4",
            "ETC__GMT_MINUS_5" to "Etc/GMT-5",
            "ETC__GMT_MINUS_6" to "Etc/GMT-6",
            "ETC__GMT_MINUS_7" to "Etc/GMT-7",
            "ETC__GMT_MINUS_8" to "Etc/GMT-8",
            "ETC__GMT_MINUS_9" to "Etc/GMT-9",
            "ETC__GMT_MINUS_10" to "Etc/GMT-10",
            "ETC__GMT_MINUS_11" to "Etc/GMT-11",
            "ETC__GMT_MINUS_12" to "Etc/GMT-12",
            "ETC__GMT_MINUS_13" to "Etc/GMT-13",
            "ETC__GMT_MINUS_14" to "Etc/GMT-14",
            "AMERICA__ARGENTINA__COMODRIVADAVIA" to "America/Argentina/ComodRivadavia",
            "AMERICA__BLANC_SABLON" to "America/Blanc-Sablon",
            "AMERICA__KNOX_IN" to "America/Knox_IN",
            "AMERICA__PORT_AU_PRINCE" to "America/Port-au-Prince",
            "AMERICA__PORT_OF_SPAIN" to "America/Port_of_Spain",
            "ANTARCTICA__DUMONTDURVILLE" to "Antarctica/DumontDUrville",
            "ANTARCTICA__MCMURDO" to "Antarctica/McMurdo",
            "AFRICA__DAR_ES_SALAAM" to "Africa/Dar_es_Salaam",
            "AFRICA__PORTO_NOVO" to "Africa/Porto-Novo",
            "ASIA__UST_NERA" to "Asia/Ust-Nera",
            "AUSTRALIA__ACT" to "Australia/ACT",
            "AUSTRALIA__LHI" to "Australia/LHI",
            "AUSTRALIA__NSW" to "Australia/NSW",
            "BRAZIL__DENORONHA" to "Brazil/DeNoronha",
            "CAT" to "CAT",
            "CET" to "CET",
            "CNT" to "CNT",
            "CST" to "CST",
            "CST6CDT" to "CST6CDT",
            "CTT" to "CTT",
            "CHILE__EASTERISLAND" to "Chile/EasterIsland",
            "EAT" to "EAT",
            "ECT" to "ECT",
            "EET" to "EET",
            "EST" to "EST",
            "EST5EDT" to "EST5EDT",
            "EUROPE__ISLE_OF_MAN" to "Europe/Isle_of_Man",
            "GB" to "GB",
            "GB_EIRE" to "GB-Eire",
            "GMT" to "GMT",
            "GMT0" to "GMT0",
            "HST" to "HST",
            "MET" to "MET",
            "MST" to "MST",
            "MST7MDT" to "MST7MDT",
            "MEXICO__BAJANORTE" to "Mexico/BajaNorte",
            "MEXICO__BAJASUR" to "Mexico/BajaSur",
            "NZ" to "NZ",
            "NZ_CHAT" to "NZ-CHAT",
            "PRC" to "PRC",
            "PST8PDT" to "PST8PDT",
            "ROK" to "ROK",
            "UCT" to "UCT",
            "US__ALASKA" to "US/Alaska",
            "US__ALEUTIAN" to "US/Aleutian",
            "US__ARIZONA" to "US/Arizona",
            "US__CENTRAL" to "US/Central",
            "US__EAST_INDIANA" to "US/East-Indiana",
            "US__EASTERN" to "US/Eastern",
            "US__HAWAII" to "US/Hawaii",
            "US__INDIANA_STARKE" to "US/Indiana-Starke",
            "US__MICHIGAN" to "US/Michigan",
            "US__MOUNTAIN" to "US/Mountain",
            "US__PACIFIC" to "US/Pacific",
            "US__SAMOA" to "US/Samoa",
            "W_SU" to "W-SU",
            "WET" to "WET"
        )

        /**
         * These TimeZone codes are not supported by tzdb; dates in them keep the calendar's
         * default time zone.
         */
        val UNSUPPORTED_TIMEZONES = listOf(
            TimeZone.TIME_ZONE_INVALID,
            TimeZone.AMERICA__NUUK,
            TimeZone.GMT_PLUS_0,
            TimeZone.GMT_MINUS_0,
            TimeZone.ROC,
            TimeZone.US__PACIFIC_NEW
        )

        /**
         * Returns epoch milliseconds for the proto's wall-clock fields, read in its own time zone,
         * or in the JVM default zone when that zone is in UNSUPPORTED_TIMEZONES.
         */
        @JvmStatic
        fun convertKronosDateTimeToMillis(dateTime: DateTimePb): Long {
            // getInstance starts from the current moment, and set() does not touch the millisecond
            // field, so that field still holds the current time's milliseconds until the return
            // truncates them away.
            val instance = Calendar.getInstance()
            // Calendar months are zero-based, so month_of_year 1 (January) becomes 0. Because a
            // default Calendar is lenient, out-of-range values roll over instead of failing; for
            // example, January 32 becomes February 1.
            instance.set(
                dateTime.year,
                dateTime.month_of_year - 1,
                dateTime.day_of_month,
                dateTime.hour_of_day,
                dateTime.minute_of_hour,
                dateTime.second_of_minute
            )
            // Setting the zone after set() keeps the wall-clock fields as given, so they are read
            // in the new zone when timeInMillis is computed. Unsupported codes, TIME_ZONE_INVALID
            // among them, leave the default zone in place.
            if (!UNSUPPORTED_TIMEZONES.contains(dateTime.time_zone)) {
                instance.timeZone =
                    java.util.TimeZone.getTimeZone(
                        getOlsenIdFromKronosTimezone(dateTime.time_zone)
                    )
            }
            // Truncates to whole seconds and adds the proto's milliseconds. For example, a
            // computed time of 1,700,000,000,437 with millis_of_second 250 gives 1,700,000,000,000
            // + 250 = 1,700,000,000,250.
            return instance.timeInMillis / 1000 * 1000 + dateTime.millis_of_second
        }

        /**
         * This function will deterministically take a Kronos time zone code and output a Olson's
         * tz-data code. This is required because the tz-data Olson's codes don't map 1-to-1 with
         * Kronos time zones, so some exceptions are not covered in this function, see
         * EXCEPTIONS_MAP.
         */
        @JvmStatic
        fun getOlsenIdFromKronosTimezone(timezone: com.stripe.proto.model.common.TimeZone): String {
            // A match in the exceptions table wins. Otherwise each "__" becomes "/", and each
            // single-underscore word is lowercased, passed through capitalized(Locale.ROOT) and
            // rejoined with "_". For example, AMERICA__NEW_YORK splits into AMERICA and NEW_YORK,
            // then NEW_YORK into NEW and YORK. The rewrite can only emit "/" and "_" as
            // separators, so ids containing "-" or "+", such as Etc/GMT+1 or Africa/Porto-Novo,
            // must come from the table.
            return EXCEPTIONS_MAP[timezone.name] ?: timezone.name.split("__").joinToString("/") {
                // A segment without underscores, such as a whole name with no "__", passes through
                // as a single word, and the result then has no "/".
                it.split("_").joinToString("_") { word ->
                    word.lowercase().capitalized(Locale.ROOT)
                }
            }
        }

        /**
         * This function will deterministically take a Kronos wire time zone code and output a Olson's
         * tz-data code. This is required because the tz-data Olson's codes don't map 1-to-1 with
         * Kronos time zones, so some exceptions are not covered in this function, see EXCEPTIONS_MAP
         * in [DateTimeUtils].
         */
        @JvmStatic
        fun getOlsenIdFromWireKronosTimezone(timezone: TimeZone): String {
            // Applies the same table lookup and rewrite as getOlsenIdFromKronosTimezone to the
            // same TimeZone enum type, so both functions return the same string for any code.
            return EXCEPTIONS_MAP[timezone.name]
                ?: timezone.name.split("__").joinToString("/") {
                    it.split("_").joinToString("_") { word ->
                        word.lowercase().capitalized(Locale.ROOT)
                    }
                }
        }
    }
}
