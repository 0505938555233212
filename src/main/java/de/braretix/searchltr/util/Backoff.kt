package de.braretix.searchltr.util

import java.time.Duration

/**
 * Retry 6 gives 1 shl 6 = 64 s, cut to 60. Capping the shift at 6 keeps large counts from
 * wrapping.
 */
private const val MAX_BACKOFF_SECONDS = 60L

/**
 * Exponential back-off for the [retryCount]th retry: 2, 4, 8, ... seconds, at most [MAX_BACKOFF_SECONDS].
 */
fun nextExponentialBackoff(retryCount: Int): Duration =
    Duration.ofSeconds(minOf(1L shl minOf(retryCount, 6), MAX_BACKOFF_SECONDS))
