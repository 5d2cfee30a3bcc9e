/*
 * Describes a configuration whose fields are all nullable and default to null, so a partial source
 * leaves the missing settings unset.
 */
package com.obverel.mobile.android.external

import com.google.gson.annotations.SerializedName

/**
 * Gson reads cmpCheck and setFPIDWhenDNT under the hyphenated names in SerializedName; the other
 * fields use their property names.
 */
open class RemoteConfig(
    val consentType: String? = null,
    val customIdentifiersHashingConfig: Map<String, Boolean>? = null,
    val eventEndpointUrl: String? = null,
    val queueDispatchConfig: QueueDispatchConfig? = null,
    val shouldDisableSdk: Boolean? = null,
    val customIdentifierGeneratedUUID: String? = null,
    val shouldDispatchPendingEventsOnAppSuspend: Boolean? = null,
    @SerializedName("cmp-check") val cmpCheck: String? = null,
    @SerializedName("set-fpid-when-DNT") val setFPIDWhenDNT: Boolean? = null,
    @SerializedName("defaultIdentifierToUse") val defaultIdentifierToUse: String? = null,
    val profileAPIEndpoint: String? = null
)
