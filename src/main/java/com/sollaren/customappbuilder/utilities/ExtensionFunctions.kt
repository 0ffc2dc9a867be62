/*
 * Provides small helpers: turning a locale into a language-country code, packing an Int into four
 * big-endian bytes and reading it back, and hiding or showing the support action bar when the
 * given activity is an AppCompatActivity.
 */
package com.sollaren.customappbuilder.utilities

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale

/**
 * For example, Locale.US gives "en-US", and a locale with no country gives "en-".
 */
fun Locale.getCultureCode(): String = String.format(Locale.US, "%s-%s", language, country)

fun Int.toByteArray() =
        byteArrayOf(
                (this ushr 24 and 0xFF).toByte(),
                (this ushr 16 and 0xFF).toByte(),
                (this ushr 8 and 0xFF).toByte(),
                (this ushr 0 and 0xFF).toByte())

/**
 * Reads the first four bytes, most significant first, reversing toByteArray. For example, bytes
 * 0,0,1,2 give 258. Masking with 0xFF stops negative bytes from sign-extending.
 */
fun ByteArray.toInt() = (this[0].toInt() and 0xFF).shl(24) + (this[1].toInt() and 0xFF).shl(16) + (this[2].toInt() and 0xFF).shl(8) + (this[3].toInt() and 0xFF)

fun Fragment.hideActionBar(activity: FragmentActivity?) {
    if (activity is AppCompatActivity) {
        activity.supportActionBar?.hide()
    }
}

fun Fragment.showActionBar(activity: FragmentActivity?) {
    if (activity is AppCompatActivity) {
        activity.supportActionBar?.show()
    }
}
