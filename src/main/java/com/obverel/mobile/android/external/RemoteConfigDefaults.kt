/*
 * Builds a RemoteConfig from named defaults, passing each argument by position to the parent
 * constructor.
 */
package com.obverel.mobile.android.external

/**
 * Some parameter names differ from the parent's (eventEndpoint feeds eventEndpointUrl,
 * cmpCheckSide feeds cmpCheck), and setFPIDWhenDNT defaults to false instead of null, so the
 * argument order must match RemoteConfig.
 */
class RemoteConfigDefaults(
    consentType: String? = null,
    customIdentifiersHashingConfig: Map<String, Boolean>? = null,
    eventEndpoint: String? = null,
    queueDispatchConfig: QueueDispatchConfig? = null,
    shouldDisableSdk: Boolean? = null,
    customIdentifierGeneratedUUID: String? = null,
    shouldDispatchPendingEventsOnAppSuspend: Boolean? = null,
    cmpCheckSide: String? = null,
    setFPIDWhenDNT: Boolean = false,
    defaultIdentifierToUse: String? = null,
    profileAPIEndpoint: String? = null
) : RemoteConfig(
    consentType,
    customIdentifiersHashingConfig,
    eventEndpoint,
    queueDispatchConfig,
    shouldDisableSdk,
    customIdentifierGeneratedUUID,
    shouldDispatchPendingEventsOnAppSuspend,
    cmpCheckSide,
    setFPIDWhenDNT,
    defaultIdentifierToUse,
    profileAPIEndpoint
)
