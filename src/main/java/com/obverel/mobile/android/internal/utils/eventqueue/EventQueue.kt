/*
 * Describes a queue of events keyed by string. Each event is wrapped with a delivery state. Events
 * can be added for immediate or deferred sending, and pending ones can be flushed, optionally
 * bypassing cache checks.
 */
package com.obverel.mobile.android.internal.utils.eventqueue

import com.obverel.mobile.android.internal.utils.tracker.Event

internal interface EventQueue {

    val queue: Map<String, EventWrapper>

    fun add(event: Event, sendImmediately: Boolean)

    fun sendPendingEvents(skipCacheChecks: Boolean = false)

    data class EventWrapper(val event: Event, val state: State)

    /**
     * Each state carries a lowercase string value alongside the enum constant.
     */
    enum class State(val value: String) {
        PENDING("pending"), FAILED("failed"), IN_PROGRESS("in_progress");
    }
}
