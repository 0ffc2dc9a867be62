/*
 * Holds a signed duration as whole seconds, with a noResult flag marking an absent value.
 * Factories turn hours, minutes, milliseconds or numeric strings into seconds. Arithmetic and
 * rounding return new instances and pass a noResult receiver through unchanged. Values are read
 * back through toSeconds, toMinutes, toHours or an h:mm string, because every inherited Number
 * conversion throws.
 */
package com.sollaren.customappbuilder.models

import kotlin.math.abs
import kotlin.math.roundToLong

data class FormFieldDuration(
	private val durationSec: Long = 0L,
	val noResult: Boolean = false
) : Number() {

	/* =================================================================================
	   STATIC FACTORY METHODS
	   ================================================================================= */

	companion object {
		const val SECONDS_IN_HOUR = 3600
		const val SECONDS_IN_MINUTE = 60
		const val MILLIS_IN_SECONDS = 1000

		// --- Creation Methods ---
		@JvmStatic
		fun zero(): FormFieldDuration = FormFieldDuration(0L, false)

		@JvmStatic
		fun noResult(): FormFieldDuration = FormFieldDuration(0L, true)

		@JvmStatic
		fun fromHours(hours: Double, roundToMinute: Boolean = false): FormFieldDuration {
			// Fractional seconds round to the nearest whole second, so 1.5 hours gives 5400
			// seconds; with roundToMinute the result then goes through mRound().
			val duration = FormFieldDuration((hours * SECONDS_IN_HOUR).roundToLong())
			return if (roundToMinute) duration.mRound() else duration
		}

		@JvmStatic
		fun fromMinutes(minutes: Long): FormFieldDuration =
			FormFieldDuration(minutes * SECONDS_IN_MINUTE)

		@JvmStatic
		fun fromSeconds(seconds: Long): FormFieldDuration = FormFieldDuration(seconds)

		/** From a string representing seconds. */
		@JvmStatic
		fun fromSecondsStr(seconds: String): FormFieldDuration =
			FormFieldDuration(seconds.toLong())

		@JvmStatic
		fun fromMillis(millis: Long, roundToMinute: Boolean = false): FormFieldDuration {
			// Integer division truncates toward zero, so 1999 ms gives 1 second and -1999 ms gives
			// -1.
			val duration = FormFieldDuration(millis / MILLIS_IN_SECONDS)
			return if (roundToMinute) duration.mRound() else duration
		}
	}

	/* =================================================================================
	   INSTANCE METHODS
	   ================================================================================= */

	// --- Operations ---

	fun add(duration: FormFieldDuration): FormFieldDuration {
		// Only the receiver's flag is checked; the argument's seconds are used as stored, and the
		// new instance always has noResult false.
		if (noResult) return this
		return FormFieldDuration(durationSec + duration.durationSec)
	}

	fun subtract(duration: FormFieldDuration): FormFieldDuration {
		if (noResult) return this
		return FormFieldDuration(durationSec - duration.durationSec)
	}

	fun multiply(operand: Long): FormFieldDuration {
		if (noResult) return this
		return FormFieldDuration(durationSec * operand)
	}

	fun divide(operand: Long): FormFieldDuration = divide(operand.toDouble())

	// --- Rounding ---

	fun mRound(): FormFieldDuration {
		if (noResult) return this
		// Dividing by a minute of the same sign keeps the quotient positive, so halves round away
		// from zero on both sides: 90 s gives 120, -90 s gives -120.
		val minuteInSec = if (durationSec >= 0) SECONDS_IN_MINUTE else -SECONDS_IN_MINUTE
		val rounded = (durationSec.toDouble() / minuteInSec).roundToLong()
		return fromSeconds(rounded * minuteInSec)
	}

	fun mRound(roundMinutes: Int): FormFieldDuration {
		if (roundMinutes == 1) return mRound()
		if (noResult) return this
		val roundMin = if (durationSec >= 0) roundMinutes else -roundMinutes
		// toMinutes drops leftover seconds, and subtracting 1/60 makes exact halves round toward
		// zero. At a 10-minute step, 15 minutes gives 1.483, which rounds to 1, so 10 minutes. At
		// a 15-minute step, 23 minutes gives 1.517, so 30 minutes.
		val duration = (toMinutes().toDouble() / roundMin - (1.0 / SECONDS_IN_MINUTE)).roundToLong()
		return fromMinutes(duration * roundMin)
	}

	// --- Conversion to primitives ---

	fun toSeconds(): Long = durationSec
	fun toSecondsStr(): String = durationSec.toString()
	/**
	 * Truncates toward zero: 119 s gives 1, and -119 s gives -1.
	 */
	fun toMinutes(): Int = (durationSec / SECONDS_IN_MINUTE).toInt()
	fun toHours(): Double = durationSec.toDouble() / SECONDS_IN_HOUR

	fun toFormattedStr(): String {
		if (noResult) return ""

		val sign = if (durationSec < 0) "-" else ""
		val absDuration = abs(durationSec)

		// Leftover seconds are dropped and hours are not wrapped at 24, so -3725 s formats as
		// "-1:02".
		val minutes = absDuration % SECONDS_IN_HOUR / SECONDS_IN_MINUTE
		val hours = absDuration / SECONDS_IN_HOUR

		return "$sign$hours:${String.format("%02d", minutes)}"
	}

	// --- Overrides for primitive conversions (toInt, toLong, etc.) ---

	override fun toByte(): Byte {
		// Code that takes a generic Number cannot read this value.
		throw IllegalStateException("Not supported")
	}

	override fun toChar(): Char {
		throw IllegalStateException("Not supported")
	}

	override fun toDouble(): Double {
		throw IllegalStateException("Not supported")
	}

	override fun toFloat(): Float {
		throw IllegalStateException("Not supported")
	}

	override fun toInt(): Int {
		throw IllegalStateException("Not supported")
	}

	override fun toLong(): Long {
		throw IllegalStateException("Not supported")
	}

	override fun toShort(): Short {
		throw IllegalStateException("Not supported")
	}

	// --- Arithmetic with Double operand ---

	fun divide(operand: Double): FormFieldDuration {
		if (noResult) return this
		// Converting to Long truncates toward zero, so 7 s divided by 2.0 gives 3 s.
		return FormFieldDuration((durationSec / operand).toLong())
	}

	fun multiply(operand: Double): FormFieldDuration {
		if (noResult) return this
		return FormFieldDuration((durationSec * operand).toLong())
	}
}
