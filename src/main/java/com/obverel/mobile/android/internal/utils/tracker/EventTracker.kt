package com.obverel.mobile.android.internal.utils.tracker

import com.obverel.mobile.android.external.OpeKey

/**
 * Builds events from the app's calls and hands them to the event queue.
 */
internal interface EventTracker {
    fun trackPageView(
        eventType: String,
        opePayload: Map<OpeKey, String> = mapOf(),
        customPayload: Map<String, Any> = mapOf(),
        sendImmediately: Boolean = true,
    )

    /**
     * Unlike trackPageView, custom values may be null here. Keys with a null value are left out of
     * the sent event.
     */
    fun trackEvent(
        eventType: String,
        opePayload: Map<OpeKey, String> = mapOf(),
        customPayload: Map<String, Any?> = mapOf(),
        sendImmediately: Boolean = true,
    )
}
