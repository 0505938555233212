/*
 * Shared constants: an age threshold, a one-year limit and user action names.
 */
package de.braretix.searchltr

object Constants {
    const val MIN_AGE_IN_SECONDS = 3600L // 1 hour
    /**
     * 3600 × 1000 × 24 × 365 = 31,536,000,000, one year in milliseconds.
     */
    const val MAX_TRACKING_MESSAGE_AGE = MIN_AGE_IN_SECONDS * 1000 * 24 * 365 // 365 days

    const val ACTION_USER_PERFORM_SEARCH = "USER_PERFORM_SEARCH"
    const val ACTION_USER_OPEN_RESULT = "USER_OPEN_RESULT"
}
