package com.stripe.core.scheduling

import android.util.Log

import java.io.IOException

import kotlinx.coroutines.delay

internal class IoExecutor {
  /**
   * Strategy for calculating retry backoff delay.
   */
  enum class RetryScheme {
    /**
     * Pause for the same time in between each retry, with no delay added to the initial time.
     */
    CONSTANT,

    /**
     * Increase the time pause by a linear fixed amount (factor) in between each retry.
     */
    LINEAR,

    /**
     * Increase the time pause based on a factor (a common value is a factor of 2).
     */
    EXPONENTIAL
  }

  companion object {
    val TAG = "IoExecutor"

    /**
     * Calculate the next delay value for retries. The next delay value depends on
     * [RetryScheme], [maxDelay], and current delay.
     *
     * - [RetryScheme.CONSTANT]: Current delay.
     * - [RetryScheme.LINEAR]: Current delay + factor, capped at [maxDelay].
     * - [RetryScheme.EXPONENTIAL]: Current delay * factor, capped at [maxDelay].
     *
     * @return The next delay time
     */
    fun calculateNextRetryDelay(
      retryScheme: RetryScheme,
      maxDelay: Long,
      currentDelay: Long,
      factor: Long
    ): Long {
      return when (retryScheme) {
        RetryScheme.CONSTANT -> currentDelay
        // With 250 ms start and factor 250, the waits are 250, 500, 750 ms.
        RetryScheme.LINEAR -> (currentDelay + factor).coerceAtMost(maxDelay)
        // With 250 ms start and factor 2, the waits are 250, 500, 1000 ms.
        RetryScheme.EXPONENTIAL -> (currentDelay * factor).coerceAtMost(maxDelay)
      }
    }

    /**
     * Runs [block] and retries if encountering an exception.
     *
     * @param retryScheme Used in conjunction with [factor] to calculate time between retries.
     * @param retryAttempts Number of times an action (block) should be retried before giving up
     * @param initialDelayMs The delay to wait before the first retry.
     * @param maxDelayMs Maximum delay time between retry attempts. By default there is no cap.
     * @param factor Multiplier used to wait longer between each retry attempt. Only applies to
     * [RetryScheme.LINEAR] and [RetryScheme.EXPONENTIAL]. A common value is 2.
     * @param retryIf Predicate used to determine if the result of [block] should trigger a retry.
     *   By default no filtering is applied.
     * @param block Some action to run that may be retried
     * @return Result from running [block], or throws an Exception if all retry attempts failed
     */
    suspend fun <T> tryWithBackoff(
      retryScheme: RetryScheme = RetryScheme.CONSTANT,
      retryAttempts: Int = 10,
      initialDelayMs: Long = 250,
      maxDelayMs: Long = Long.MAX_VALUE,
      factor: Long =
        when (retryScheme) {
          RetryScheme.CONSTANT -> 0
          RetryScheme.LINEAR -> 250
          RetryScheme.EXPONENTIAL -> 2
        },
      retryIf: (T) -> T? = { it }, // don't filter by default
      block: () -> T
    ): T {
      var currentDelay = initialDelayMs
      var lastResult: T? = null

      // One less than retryAttempts because by default we try one time when this function is
      // invoked.
      repeat(retryAttempts - 1) { attempt ->
        try {
          // A null from retryIf counts as a failure. It is thrown, caught below, and the block is
          // retried.
          return retryIf(block.invoke().also { lastResult = it })
            ?: throw IOException("Result validation failed")
        } catch (e: Exception) {
          // Failed retry attempt, log and retry
          Log.w(TAG, e)
        }

        // The wait comes only after a failed attempt, so the first attempt starts at once. With
        // defaults the waits stay 250, 250, 250 ms.
        delay(currentDelay)
        currentDelay =
          calculateNextRetryDelay(
            retryScheme = retryScheme,
            maxDelay = maxDelayMs,
            currentDelay = currentDelay,
            factor = factor
          )
      }

      // The last attempt is outside the try and skips retryIf. Its exceptions reach the caller,
      // and its result is returned unchecked. With retryAttempts of 1 or less, this is the only
      // attempt.
      return block.invoke()
    }
  }
}
