package com.obverel.mobile.android.internal.utils.gdpr

/**
 * Tells whether the user's consent allows the SDK to track.
 */
internal interface ConsentManager {
    /**
     * This is the one question the tracking code asks. What counts as consent is left to each
     * implementation.
     */
    fun hasConsent(): Boolean
}
