package com.obverel.mobile.android.internal.utils.tracker

/**
 * Data structure for sending as a single event.
 *
 * @property endpoint url point for sending data
 * @property timeStamp date and time in timestamp from when the event was generated
 * @property eventType event type
 * @property payload data as json representation
 *
 */
data class Event(
    val endpoint: String,
    val timeStamp: Long = System.currentTimeMillis(),
    val eventType: String? = null,
    val payload: Map<String, Any>
)
