package com.obverel.mobile.android

import android.os.Looper
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/**
 * A local tracking server for the tests: serves [config] at /mobile-sdk/config.json (with the
 * event endpoint pointing back here; an empty [config] is an empty body) with [configStatus], and
 * records the events posted to it, answering [eventStatus] with a body or dropping the connection
 * while [down] is set. [lastSequenceNumber] is the last request's index on its connection.
 */
internal class TrackingServer(var config: String = "{}") : Dispatcher() {
    /**
     * This object is the dispatcher, so every request, config or event, goes through dispatch.
     */
    val server = MockWebServer().apply { dispatcher = this@TrackingServer; start() }
    val events = LinkedBlockingQueue<JSONObject>()
    val configUrl = server.url("/mobile-sdk/config.json").toString()
    val eventUrl = server.url("/acme/v2/native/event").toString()
    var configRequests = 0
    var configStatus = 200
    /**
     * These are set by dispatch on the server's threads and read or changed by the test thread.
     */
    @Volatile var lastSequenceNumber = -1
    @Volatile var eventStatus = 200
    @Volatile var down = false

    override fun dispatch(request: RecordedRequest): MockResponse {
        lastSequenceNumber = request.sequenceNumber
        return when {
            request.path == "/mobile-sdk/config.json" -> {
                configRequests++
                val body = if (config.isEmpty()) "" else JSONObject(config).run {
                    // A config that names its own event endpoint keeps it.
                    if (!has("eventEndpointUrl")) put("eventEndpointUrl", eventUrl)
                    toString()
                }
                MockResponse().setResponseCode(configStatus).setBody(body)
            }
            // The config path is matched first, so [down] drops event requests only and config
            // still loads.
            down -> MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
            else -> {
                // A request cut short by the test ending is not an event.
                runCatching { JSONObject(request.body.readUtf8()) }.onSuccess { events.add(it) }
                MockResponse().setResponseCode(eventStatus).setBody("{}")
            }
        }
    }

    /** The next event of [type], idling the main looper while waiting; null after [timeoutMs]. */
    fun nextEvent(type: String? = null, timeoutMs: Long = 10_000): JSONObject? {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // A short poll, so the main looper is idled between waits; a polled event of another
            // type is discarded, not put back.
            val event = events.poll(20, TimeUnit.MILLISECONDS) ?: continue
            if (type == null || event.optString("ope_event_type") == type) return event
        }
        return null
    }

    /** Lets the SDK finish what it is sending, then stops. */
    fun close() {
        // Draining first lets sends already handed to the worker reach a live server rather than
        // fail.
        drainWorker()
        server.shutdown()
    }
}

/** Polls [condition], idling the main looper, until it holds or [timeoutMs] pass. */
internal fun awaitTrue(timeoutMs: Long = 10_000, condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return true
        Thread.sleep(10)
    }
    return false
}

/** Waits until the SDK's worker thread has run what was handed to it so far. */
internal fun drainWorker() = repeat(3) {
    val done = java.util.concurrent.CountDownLatch(1)
    com.obverel.mobile.android.internal.di.OpeServiceLocator.provideAsyncManager().runAsync { done.countDown() }
    // The result is ignored: after 10 s the drain goes on anyway.
    awaitTrue { done.count == 0L }
}
