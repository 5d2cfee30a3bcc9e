/*
 * Follows events from Ope's tracking calls through the event queue to the TrackingServer. It
 * covers the config merge and initSdk, payload fields, events held before the user id exists,
 * pending and failed events, dropped answers, the queue file, size and timer flushing, and sending
 * on backgrounding. queue reads the live queue from the service locator on each access, so it
 * follows the instance that a reset and restart create. start sets the server's config, starts the
 * SDK and waits for initSdk, so later tracking calls happen on a started SDK.
 */
package com.obverel.mobile.android

import android.content.Context
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import androidx.startup.InitializationProvider
import com.obverel.mobile.android.external.OpeKey
import com.obverel.mobile.android.external.RemoteConfigDefaults
import com.obverel.mobile.android.internal.di.OpeServiceLocator
import com.obverel.mobile.android.internal.managers.OpePreferenceManager
import com.obverel.mobile.android.internal.utils.eventqueue.EventQueue
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EventPipelineTest {
    private lateinit var server: TrackingServer
    private val context: Context = RuntimeEnvironment.getApplication()
    private val queue get() = OpeServiceLocator.provideEventQueue().queue

    @Before
    fun setUp() {
        resetSdk()
        server = TrackingServer()
    }

    @After
    fun tearDown() = server.close()

    private fun start(config: String = "{}", defaults: RemoteConfigDefaults = RemoteConfigDefaults()): JSONObject {
        // put replaces any cmp-check value in the given JSON, so every config sets it to backend.
        server.config = JSONObject(config).put("cmp-check", "backend").toString()
        Ope.start(context, "acme", true, defaults, server.configUrl)
        return server.nextEvent("initSdk")!!
    }

    @Test
    fun startFetchesTheConfigMergesItOverTheDefaultsAndSendsInitSdkOnce() {
        val init = start("""{"customIdentifierGeneratedUUID":"ope"}""", RemoteConfigDefaults(consentType = "usp"))

        // The config's customIdentifierGeneratedUUID becomes the prefix, as in
        // ope:123e4567-e89b-12d3-a456-426614174000.
        assertTrue(init.getString("ope_user_id").matches(Regex("ope:[0-9a-f-]{36}")))
        val config = OpeServiceLocator.provideRemoteConfigProvider().getRemoteConfig()!!
        assertEquals(server.eventUrl, config.eventEndpointUrl)
        // The config carries no consentType, so the value from the defaults survives the merge.
        assertEquals("usp", config.consentType)
        assertTrue(OpePreferenceManager.remoteConfig!!.contains(server.eventUrl))

        // A second start with other arguments is ignored: the client id stays the same and the
        // config is fetched only once.
        Ope.start(context, "other", false, RemoteConfigDefaults(), server.configUrl)
        assertEquals("acme", Ope.clientId)
        assertEquals(1, server.configRequests)
    }

    @Test
    fun trackedEventCarriesTheUserConsentAppAndGivenPayload() {
        context.getSharedPreferences(context.packageName + "_preferences", 0).edit()
            .putInt("IABTCF_gdprApplies", 1).putString("IABTCF_TCString", "CPtc").commit()
        // The package's versionName is set through its shadow, and the test expects it back as
        // ope_app_version.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).versionName = "2.1"
        val userId = start("""{"consentType":"tcf2"}""").getString("ope_user_id")

        Ope.trackEvent("purchase", mapOf(OpeKey.ITEM_URI to "app://cart"), mapOf("amount" to 3, "note" to null))
        val event = server.nextEvent("purchase")!!

        assertEquals(userId, event.getString("ope_user_id"))
        assertEquals(1, event.getInt("gdpr"))
        assertEquals("CPtc", event.getString("gdpr_consent"))
        assertEquals(context.packageName, event.getString("ope_android_app_id"))
        assertEquals("2.1", event.getString("ope_app_version"))
        assertEquals("app://cart", event.getString("ope_item_uri"))
        assertEquals(3, event.getInt("amount"))
        // The null-valued entry is left out of the event. Events sent right away carry no
        // ope_event_time_ms; the queued event in the next test does.
        assertFalse(event.has("note") || event.has("ope_event_time_ms"))
    }

    @Test
    fun eventsTrackedBeforeTheUserIdIsInAreHeldThenSentWithIt() {
        // The test does not wait for initSdk here, so the page view is tracked before a user id
        // exists.
        Ope.start(context, "acme", true, RemoteConfigDefaults(cmpCheckSide = "backend"), server.configUrl)
        Ope.trackPageView("pageview")

        val userId = server.nextEvent("initSdk")!!.getString("ope_user_id")
        assertEquals(userId, server.nextEvent("pageview")!!.getString("ope_user_id"))
    }

    @Test
    fun queuedEventWaitsForSendPendingEvents() {
        start()
        Ope.trackEvent("later", sendImmediately = false)
        // Draining the worker makes sure any send would already have happened before the check
        // that nothing arrived.
        drainWorker()
        assertTrue(server.events.isEmpty())
        assertEquals(EventQueue.State.PENDING, queue.values.single().state)

        Ope.sendPendingEvents()
        // Only events that waited in the queue carry ope_event_time_ms.
        assertTrue(server.nextEvent("later")!!.has("ope_event_time_ms"))
        assertTrue(awaitTrue { queue.isEmpty() })
    }

    @Test
    fun failedSendIsKeptAndRetriedWithTheNextImmediateEvent() {
        start()
        // While the server is down the send fails, and the event is kept and marked FAILED.
        server.down = true
        Ope.trackEvent("first")
        assertTrue(awaitTrue { queue.values.any { it.state == EventQueue.State.FAILED } })

        server.down = false
        Ope.trackEvent("second")
        // The retried event and the new one may arrive in either order, so they are compared as
        // sets.
        val sent = setOf(server.nextEvent()!!, server.nextEvent()!!).map { it.getString("ope_event_type") }
        assertEquals(setOf("first", "second"), sent.toSet())
        assertTrue(awaitTrue { queue.isEmpty() })
    }

    @Test
    fun errorAnswerDropsTheEvent() {
        start()
        // A 503 answer means the event reached the server, yet the test expects it removed rather
        // than retried.
        server.eventStatus = 503
        Ope.trackEvent("rejected")
        server.nextEvent("rejected")!!
        assertTrue(awaitTrue { queue.isEmpty() })

        server.eventStatus = 200
        Ope.trackEvent("next")
        // Counting from 0, the config is request 0, initSdk 1, rejected 2 and next 3.
        assertEquals("next", server.nextEvent()!!.getString("ope_event_type"))
        // Every answer was closed, so the config, initSdk, rejected and next shared one connection.
        assertEquals(3, server.lastSequenceNumber)
    }

    @Test
    fun emptyOrRefusedConfigAnswerStartsOnTheDefaults() {
        // The two cases are an empty 200 body and a 500 whose body would set consentType. Both
        // should leave the defaults in place.
        for ((status, body) in listOf(200 to "", 500 to """{"consentType":"usp"}""")) {
            server.configStatus = status
            server.config = body
            // No usable config comes back, so the event endpoint has to come from the defaults.
            Ope.start(context, "acme", true, RemoteConfigDefaults(eventEndpoint = server.eventUrl, cmpCheckSide = "backend"), server.configUrl)
            server.nextEvent("initSdk")!!
            assertEquals(null, OpeServiceLocator.provideRemoteConfigProvider().getRemoteConfig()!!.consentType)
            // The config answer was closed, so initSdk went over its connection.
            assertEquals(1, server.lastSequenceNumber)
            // Resetting lets the next round's start run instead of being ignored.
            resetSdk()
        }
    }

    @Test
    fun queueFileIsReloadedByTheNextStart() {
        start()
        Ope.trackEvent("kept", sendImmediately = false)
        val file = File(context.filesDir, "OnePlusX_event_cache/event_queue")
        // The wait lasts until the pending event has been written to the queue file.
        assertTrue(awaitTrue { file.exists() && file.readText().contains("kept") })

        resetSdk()
        // After the reset, the restart reloads the file into a new queue.
        start()
        assertTrue(awaitTrue { queue.isNotEmpty() })
        Ope.sendPendingEvents()
        server.nextEvent("kept")!!
    }

    @Test
    fun overFullQueueIsFlushed() {
        // With maxSize 1 the test expects both held events to be sent without a call to
        // sendPendingEvents.
        start("""{"queueDispatchConfig":{"maxSize":1}}""")
        Ope.trackEvent("a", sendImmediately = false)
        Ope.trackEvent("b", sendImmediately = false)

        server.nextEvent("a")!!
        server.nextEvent("b")!!
    }

    @Test
    fun timerSendsQueuedEventsWhileTheAppIsInTheForeground() {
        // InitializationProvider starts the process lifecycle observer, and the resumed activity
        // puts the app in the foreground, where the one-second timer runs.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        start("""{"queueDispatchConfig":{"seconds":1}}""")

        Ope.trackEvent("timed", sendImmediately = false)
        server.nextEvent("timed")!!
        activity.pause().stop().destroy()
    }

    @Test
    fun goingToTheBackgroundSendsPendingEventsUnlessTheConfigSaysNo() {
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        for (dispatch in listOf(true, false)) {
            val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup()
            start("""{"shouldDispatchPendingEventsOnAppSuspend":$dispatch}""")
            Ope.trackEvent("pending", sendImmediately = false)
            drainWorker()

            activity.pause().stop()
            // The process lifecycle reports a stop only after a short delay, so one second of
            // idling lets the background event run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            drainWorker()
            assertEquals(dispatch, server.events.any { it.getString("ope_event_type") == "pending" })
            activity.destroy()
            resetSdk()
            // The provider is set up again after the reset, and the events are cleared so the next
            // round counts only its own.
            Robolectric.setupContentProvider(InitializationProvider::class.java)
            server.events.clear()
        }
    }
}
