/*
 * Builds analytics event payloads and sends them to the event queue, holding events back until a
 * user id and the remote config are both available. trackEvent assembles a payload from standard
 * fields, consent strings, the caller's maps and custom properties. track then checks tracking
 * permission and readiness. Events that arrive too early wait in eventsToPostpone, and the
 * callbacks registered in init replay them once the user id fetch has finished and the config has
 * loaded.
 */
package com.obverel.mobile.android.internal.utils.tracker

import com.obverel.mobile.android.Config
import com.obverel.mobile.android.Config.Consent
import com.obverel.mobile.android.Config.Event.Params
import com.obverel.mobile.android.Ope
import com.obverel.mobile.android.external.ConsentType
import com.obverel.mobile.android.external.OpeKey
import com.obverel.mobile.android.internal.managers.OpePreferenceManager
import com.obverel.mobile.android.internal.utils.Logger
import com.obverel.mobile.android.internal.utils.customproperties.CustomPropertiesProvider
import com.obverel.mobile.android.internal.utils.eventqueue.EventQueue
import com.obverel.mobile.android.internal.utils.gdpr.ConsentManager
import com.obverel.mobile.android.internal.utils.remoteconfig.RemoteConfigProvider
import com.obverel.mobile.android.internal.utils.userid.UserIdProvider

internal class EventTrackerImpl(
    private val remoteConfigProvider: RemoteConfigProvider,
    private val eventQueue: EventQueue,
    private val userIdProvider: UserIdProvider,
    private val deviceInfoRetriever: DeviceInfoRetriever,
    private val customPropertiesProvider: CustomPropertiesProvider,
    private val consentManager: ConsentManager,
) : EventTracker {

    /**
     * Holds events that track set aside while the user id or remote config was missing; only
     * trackPostponedEventsIfNeeded drains or clears this list.
     */
    private val eventsToPostpone = mutableListOf<Event>()

    /**
     * Both readiness signals lead to the same replay check, so whichever finishes last, the user
     * id fetch or the config load, releases the postponed events.
     */
    init {
        userIdProvider.callbacks.add { _, _ ->
            trackPostponedEventsIfNeeded()
        }
        remoteConfigProvider.listeners.add(object : RemoteConfigProvider.ReadyListener {
            override fun onReady() {
                trackPostponedEventsIfNeeded()
            }
        })
    }

    private fun getUrl(): String {
        // The endpoint from the remote config is used when the config is loaded and provides one;
        // otherwise the built-in endpoint is used.
        return remoteConfigProvider.getRemoteConfig()?.eventEndpointUrl ?: eventEndpoint
    }

    /**
     * Recomputed on every access by putting Ope.clientId in place of each occurrence of
     * Config.Api.CUSTOMER in the template.
     */
    private val eventEndpoint: String
        get() = "https://CUSTOMER.tracker.example/CUSTOMER/v2/native/event".replace(Config.Api.CUSTOMER, Ope.clientId)

    override fun trackPageView(
        eventType: String,
        opePayload: Map<OpeKey, String>,
        customPayload: Map<String, Any>,
        sendImmediately: Boolean,
    ) {
        // Page views follow the same path as any other event and get no extra fields.
        trackEvent(eventType, opePayload, customPayload, sendImmediately)
    }

    override fun trackEvent(
        eventType: String,
        opePayload: Map<OpeKey, String>,
        customPayload: Map<String, Any?>,
        sendImmediately: Boolean,
    ) {
        val payload = createInternalPayload(eventType, opePayload, customPayload, sendImmediately)
        // The endpoint is resolved when the event is created; postponed events have it resolved
        // again when they are replayed.
        val event = Event(endpoint = getUrl(), eventType = eventType, payload = payload)
        track(event, sendImmediately)
    }

    private fun createInternalPayload(
        eventType: String,
        opePayload: Map<OpeKey, String> = mapOf(),
        customPayload: Map<String, Any?> = mapOf(),
        sendImmediately: Boolean,
    ): MutableMap<String, Any> {

        // check customPayload keys for conflict with defined opePayload keys
        customPayload.forEach {
            // Collisions are only logged; the custom value still overwrites the reserved one
            // further down.
            if (opePayload.keys.any { key -> key.value == it.key })
                Logger.e("key '${it.key}' uses reserved prefix. Please change that. Value '${it.value}'")
        }

        // The write order sets precedence: event type, standard fields, opePayload, timestamp,
        // customPayload, then enrichment, and a later step overwrites an earlier one on the same
        // key. Example: if opePayload sets key k to "a" and customPayload sets k to "b", the
        // payload keeps "b".
        val payload = mutableMapOf<String, Any>()
        payload[Params.OPE_EVENT_TYPE] = eventType
        putStandardEventFields(payload)
        opePayload.forEach {
            it.value?.let { value ->
                payload[it.key.value] = value
            }
        }
        // Only events that are not sent immediately get a client-side timestamp.
        if (!sendImmediately) {
            payload[Params.OPE_EVENT_TIME_MS] = System.currentTimeMillis()
        }
        // Null custom values are dropped, because the payload map holds only non-null values.
        customPayload.forEach { (key, value) -> if (value != null) payload[key] = value }
        customPropertiesProvider.enrichPayload(payload)
        return payload
    }

    private fun track(event: Event, sendImmediately: Boolean) {
        if (!Ope.canTrack()) {
            Logger.i("${if(!Ope.isEnabled()) "SDK disabled" else ""}${if(!consentManager.hasConsent() && !Ope.isEnabled())" and "else ""}${if(!consentManager.hasConsent())"User consent missing."else "."} Ignore tracking event: ${event.eventType}")
            return
        }
        // isEmpty() != false is true for a null id and for an empty id, so either case postpones
        // the event, and so does a config that has not loaded.
        if (userIdProvider.userId?.isEmpty() != false || !remoteConfigProvider.isConfigLoaded()) {
            Logger.i("event tracking skipped due to retrieving aaid or fetching config")
            eventsToPostpone.add(event)
            return
        }
        // A null event type is logged as an empty string.
        Logger.logEventPayload(event.eventType ?: "", event.payload)
        eventQueue.add(event, sendImmediately)
    }

    private fun putStandardEventFields(payload: MutableMap<String, Any>) {
        // user id
        payload[Params.OPE_USER_ID] = userIdProvider.userId ?: ""

        // consents
        putConsentInfo(payload)


        // app information
        val deviceInfo = deviceInfoRetriever.deviceInfoModel
        deviceInfo.appShortVersion?.let { payload[Params.OPE_APP_VERSION] = it }
        deviceInfo.appPackageName?.let { payload[Params.OPE_ANDROID_APP_ID] = it }

        // An empty list of alternative ids joins to an empty string, and the field is then left
        // out.
        val alternativeIDs = userIdProvider.alternativeUserIDs.joinToString(",")
        if (alternativeIDs.isNotEmpty()) {
            payload[Params.OPE_ALT_USER_IDS] = alternativeIDs
        }

    }

    private fun putConsentInfo(payload: MutableMap<String, Any>) {
        val consentType = remoteConfigProvider.getRemoteConfig()?.consentType
        // Only TCF_2 and USP add fields, and each adds only the values present in preferences;
        // IMPLIED, an unrecognised type or a missing config adds nothing.
        when {
            consentType == ConsentType.TCF_2.typeString -> {
                if (OpePreferenceManager.contains(Consent.IABTCF_GDPR_APPLIES)) {
                    payload[Params.GDPR] = OpePreferenceManager.IABTCFGDPRApplies
                }
                if (OpePreferenceManager.contains(Consent.IABTCF_TC_STRING)) {
                    payload[Params.GDPR_CONSENT] = OpePreferenceManager.IABTCFTCString
                }
            }
            consentType == ConsentType.IMPLIED.typeString -> {
                // do nothing
            }
            consentType == ConsentType.USP.typeString -> {
                if (OpePreferenceManager.contains(Consent.IABUSP_PRIVACY_STRING)) {
                    payload[Params.OPE_USP_STRING] = OpePreferenceManager.IABUSPPrivacyString
                }
            }
        }
    }

    private fun trackPostponedEventsIfNeeded() {

        // Proceeds only after the id fetch has finished and the config has loaded; a callback that
        // fires earlier leaves the list untouched.
        if (userIdProvider.isFetched && remoteConfigProvider.isConfigLoaded()) {

            // If the fetch finished with no usable id, every postponed event is discarded instead
            // of being sent without one.
            if (userIdProvider.userId?.isEmpty() != false) {
                eventsToPostpone.clear()
                return
            }

            eventsToPostpone.run {
                val iterator = iterator()
                while (iterator.hasNext()) {
                    val currentEvent = iterator.next()
                    // Each event is removed before it is re-tracked, so no event is replayed
                    // twice.
                    iterator.remove()
                    // The stored payload was built while the id was missing, so a copy gets the
                    // now-known user id and an endpoint re-resolved from the loaded config;
                    // replayed events are always sent immediately.
                    val payload = mutableMapOf<String, Any>()
                    payload.putAll(currentEvent.payload)
                    payload[Params.OPE_USER_ID] = userIdProvider.userId ?: ""
                    val newEvent = currentEvent.copy(endpoint = getUrl(), payload = payload)
                    track(newEvent, true)
                }
            }
        }
    }

}
