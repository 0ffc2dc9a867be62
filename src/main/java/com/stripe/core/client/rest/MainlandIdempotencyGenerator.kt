/*
 * Builds idempotency keys by joining the clock's current milliseconds, the device serial number
 * and an eight-character random suffix, with no separators between the three parts.
 */
package com.stripe.core.client.rest

import com.stripe.core.device.DeviceInfoRepository
import com.stripe.core.restclient.IdempotencyGenerator
import com.stripe.core.time.Clock
import kotlin.random.Random

class MainlandIdempotencyGenerator(
    private val clock: Clock,
    private val deviceInfoRepository: DeviceInfoRepository,
    private val random: Random,
) : IdempotencyGenerator {

    override fun generateKey(): String {
        val id = List(LENGTH) { VALID_CHARS.random(random) }.joinToString("")

        return "${clock.currentTimeMillis()}${deviceInfoRepository.getSerialNumber()}$id"
    }

    internal companion object {
        private const val LENGTH = 8

        /**
         * 62 characters in all, so the suffix gives 62^8 possible values for each millisecond and
         * serial number.
         */
        private val VALID_CHARS = ('0'..'9') + ('A'..'Z') + ('a'..'z')
    }
}
