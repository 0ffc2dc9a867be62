/*
 * Turns a reader tamper error message into one of five exception subtypes by reading the tamper
 * mode value out of the message text. fromErrorMessage searches the message with a regex and takes
 * the first captured group as the code. It maps known codes to specific subclasses and falls back
 * to Unknown. Each subclass keeps the full original message along with the extracted code.
 */
package com.stripe.core.hardware.status

sealed class BBPOSTamper(
    message: String,
) : ReaderException(message) {

    abstract val code: String

    data class KeyIntegrityCheck(
        override val message: String,
        override val code: String,
    ) : BBPOSTamper(message)

    data class FirmwareIntegrityCheck(
        override val message: String,
        override val code: String,
    ) : BBPOSTamper(message)

    data class ConfigIntegrityCheck(
        override val message: String,
        override val code: String,
    ) : BBPOSTamper(message)

    data class UnrecoverableTamper(
        override val message: String,
        override val code: String,
    ) : BBPOSTamper(message)

    data class Unknown(
        override val message: String,
        override val code: String,
    ) : BBPOSTamper(message)

    companion object {

        /**
         * find matches anywhere in the message, so surrounding text is allowed. Only the mode
         * group is used later; status and time must still match, and any field may be the literal
         * text null.
         */
        private val TAMPER_REGEX = Regex("Tamper Mode : (null|[0-9]+), Tamper Status : (null|[0-9]+), Tamper Time : (null|[0-9]+)")
        fun fromErrorMessage(errorMessage: String): BBPOSTamper {
            val match = TAMPER_REGEX.find(errorMessage)
            return if (match != null) {
                val code = match.groupValues[1]
                // Codes are compared as exact strings, so "2" does not equal "02" and becomes
                // Unknown; a mode of null gives the code "null", which is also Unknown.
                when (code) {
                    "02" -> KeyIntegrityCheck(errorMessage, code)
                    "04" -> FirmwareIntegrityCheck(errorMessage, code)
                    "03", "05", "07" -> ConfigIntegrityCheck(errorMessage, code)
                    "80" -> UnrecoverableTamper(errorMessage, code)
                    else -> Unknown(errorMessage, code)
                }
            } else {
                // When the pattern is absent, Unknown is returned with an empty code.
                Unknown(errorMessage, "")
            }
        }
    }
}
