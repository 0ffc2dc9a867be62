package com.sollaren.customappbuilder.utilities

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.MifareClassic
import android.nfc.tech.MifareUltralight
import android.nfc.tech.Ndef
import android.nfc.tech.NfcA
import com.sollaren.customappbuilder.models.NfcScan
import java.nio.charset.Charset
import java.util.Arrays
import kotlin.experimental.and
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class NfcManager {

    companion object {
        private val Log: Logger = LoggerFactory.getLogger(NfcManager::class.java)

        private const val NFC_INTENT_TYPE = "text/plain"

        private const val NFC_LANGUAGE_CODE_LENGTH_MASK: Byte = 0x3F.toByte()

        private const val NFC_TEXT_ENCODING_MASK: Byte = 0x80.toByte()

        @JvmStatic
        fun nfcEnabled(context: Context) : Boolean {
            val localAdapter = NfcAdapter.getDefaultAdapter(context.applicationContext)
            // A device without an NFC adapter reports false rather than throwing.
            return localAdapter?.isEnabled ?: false
        }

        @JvmStatic
        fun isNfcIntent(nfcIntent: Intent?) : Boolean {
            // A null intent yields false.
            return nfcIntent?.action == NfcAdapter.ACTION_NDEF_DISCOVERED
        }

        /**
         * Use this method to check if a device supports NFC
         *
         * @param context - The Activity's context
         * @return true if the device doesn't support NFC, false if it does support it
         */
        @JvmStatic
        fun nfcNotSupported(context: Context) : Boolean {
            return NfcAdapter.getDefaultAdapter(context.applicationContext) == null
        }
    }

    /**
     * Callers must first check nfcNotSupported, because a null adapter here throws.
     */
    fun disableNfc(activity: Activity) {
        val nfcAdapter = NfcAdapter.getDefaultAdapter(activity.applicationContext)
        nfcAdapter.disableForegroundDispatch(activity)
    }

    fun enableNfc(activity: Activity) {
        val nfcIntent = Intent(activity, activity.javaClass)
        // SINGLE_TOP delivers the tag intent to the running activity instead of stacking a new
        // instance.
        nfcIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val nfcPendingIntent =
            PendingIntent.getActivity(activity, 0, nfcIntent, PendingIntent.FLAG_MUTABLE)
        val ndefIntent = IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED)
        // Only NDEF tags whose record MIME type is text/plain are dispatched through this filter.
        ndefIntent.addDataType(NFC_INTENT_TYPE)

        val intentFilters = arrayOf(ndefIntent)
        // A tag matches a tech list only if it has every technology in one inner array, so each
        // inner array is one accepted combination.
        val techList = arrayOf<Array<String>>(
            arrayOf(
                NfcA::class.java.name,
                Ndef::class.java.name,
                MifareUltralight::class.java.name
            ),
            arrayOf(
                NfcA::class.java.name,
                Ndef::class.java.name,
                MifareClassic::class.java.name
            )
        )
        val nfcAdapter = NfcAdapter.getDefaultAdapter(activity.applicationContext)
        nfcAdapter.enableForegroundDispatch(activity, nfcPendingIntent, intentFilters, techList)
    }

    /**
     * Android Documentation on Ndef https://developer.android.com/reference/android/nfc/tech/Ndef.html
     * Android Documentation on NdefMessage https://developer.android.com/reference/android/nfc/NdefMessage.html
     * Android Documentation on NdefRecord https://developer.android.com/reference/android/nfc/NdefRecord.html
     * Android Example on creating an NdefMessage https://developer.android.com/guide/topics/connectivity/nfc/nfc.html#ndef
     *
     *
     * NDEF Messages are how we read data from the RFID tag. An NDEF Message is made up of one or more NDEF Records.
     * Each NDEF Record makes up part of a self contained piece of data that is on the RFID tag its self.
     * If there are more than 1 record on the RFID tag, when building the NdefMessage, the records will simply be concatenated and
     * the Ndef properties read from the different records will not change.
     *
     *
     * This is a DETAILED breakdown of an NdefRecord.
     * The detail only gets down into the fields we are reading in this app.
     * If you would like to learn more on how/when these properties are used go to https://developer.android.com/reference/android/nfc/NdefRecord.html
     *
     * NdefRecord
     *
     * byte
     * tnf             detects the type of data the RfidTag contains and how to parse it
     * >>                  Will return an Int constant like NdefRecord.TNF_XXXXX
     *
     *
     * __________________byte___________byte
     * byte[]
     * type            <constant to say how to parse id/value>  This is either a value like:
     * >>                          NdefRecord.RTD_TEXT   if this record exists, then this
     * >>                          NdefRecord is text, thus the value bytes of the record
     * >>                          are formatted as text records...  ie. | header_bytes | text_bytes |
     * >>
     *
     *
     *
     * __________________UTF-8 / UTF-16
     * __________________Language Code Length in Bytes
     * byte[]          RFID TAG TEXT. this is the data the RFID tag holds!!!
     * >>                  try value[0] to get what type of encoding the tag has for text
     * >>                  value[0] & 0x80 == 0 ? "UTF-8" : "UTF-16";
     * >>                  Where 128 or 10000000 is the bytes mask to test if value[0] is UTF-8 or UTF-16
     *
     * >>                  try value[0] & 0x3F to get the length of language code the tag has for text
     * >>                  !!!ie. This is used to get the starting byte of the text on the tag.
     * >>                  Where ox3F or 00111111 is the bytes mask.
     *
     * >>
     *
     *
     * byte[]
     * id                  ??? Have not found the use for this, might be a legacy field Android didn't take out
     * (2 x 8byte -> 16)
     * long
     * Value               ??? Have not found the use for this, might be a legacy field Android didn't take out
     */
    fun processNfcResult(nfcIntent: Intent): List<NfcScan> {
        Log.debug("processNfcResult(): Enter")

        // The type of data we are expecting from reading the RFID tag.
        // Depending on how the tags are setup, this might change.
        // If the constant used at the time of writing, does not match the constant used when reading. The read will simply fail

        val nfcEntries = mutableListOf<NfcScan>()

        if (!isNfcIntent(nfcIntent)) {
            Log.warn(
                "processNfcResult(): Unexpected intent action={}",
                nfcIntent.action
            )
        } else if (nfcIntent.type == NFC_INTENT_TYPE) {
            // Non-NDEF tags give a null Ndef, which leads to an empty result.
            val tag = nfcIntent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
            val ndef = Ndef.get(tag)

            if (ndef != null) {
                // This is the message read when the tag was discovered, so no further tag I/O
                // happens here.
                val ndefMessage = ndef.cachedNdefMessage
                if (ndefMessage != null) {
                    if (ndefMessage.records.isNotEmpty()) {
                        for (ndefRecord in ndefMessage.records) {
                            // Make sure we have the correct NDEF Record type TNF_WELL_KNOWN to read
                            // where we can get field TYPE to not be an empty byte array. which is
                            // just legacy data which is not used
                            if (ndefRecord.tnf == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(
                                    ndefRecord.type,
                                    NdefRecord.RTD_TEXT
                                )
                            ) {
                                val payload = ndefRecord.payload
                                if (payload.isEmpty()) {
                                    Log.warn("processNfcResult(): Empty text record payload")
                                    continue
                                }
                                // Bit 7 of the status byte selects the encoding. For example,
                                // status 0x02 means UTF-8 with a two-byte language code.
                                val textEncoding =
                                    if (payload[0] and NFC_TEXT_ENCODING_MASK == 0.toByte()) {
                                        "UTF-8"
                                    } else {
                                        "UTF-16"
                                    }
                                // The low six bits give the language code length, 0 to 63 bytes.
                                // The text starts after the status byte and the code.
                                val languageCodeLength =
                                    (payload[0] and NFC_LANGUAGE_CODE_LENGTH_MASK).toByte()
                                // If the length is exactly payload.size minus one, the record is
                                // still kept, with empty text. Only a code running past the end
                                // skips the record.
                                if (languageCodeLength + 1 > payload.size) {
                                    Log.warn(
                                        "processNfcResult(): Language code length={} exceeds payload size={}",
                                        languageCodeLength,
                                        payload.size
                                    )
                                    continue
                                }
                                // Example: a payload of 10 bytes with status 0x02 decodes bytes 3
                                // to 9, which is 7 bytes of text.
                                val value = String(
                                    payload,
                                    languageCodeLength + 1, payload.size - languageCodeLength - 1,
                                    Charset.forName(textEncoding)
                                )
                                //Filter only for digit characters
                                val idBytes = if (ndefRecord.id.toString(Charsets.UTF_8).isNotEmpty()) {
                                    ndefRecord.id.toString(Charsets.UTF_8).filter { it.isDigit() }
                                } else ""

                                // Each text record on the tag adds its own entry, in record order.
                                nfcEntries.add(NfcScan(
                                    1,
                                    ndefRecord.type.toString(Charsets.UTF_8),
                                    idBytes,
                                    value))
                            }
                        }
                    } else {
                        Log.warn("processNfcResult(): No records present")
                    }
                } else {
                    Log.warn("processNfcResult(): Message is null")
                }
            } else {
                Log.warn("processNfcResult(): Ndef is null")
            }
        } else {
            Log.warn(
                "processNfcResult(): Unexpected intent type={}",
                nfcIntent.type
            )
        }
        // Every rejected intent, tag or record is only logged, so the caller gets an empty or
        // partial list and never an exception from these checks.
        return nfcEntries
    }
}
