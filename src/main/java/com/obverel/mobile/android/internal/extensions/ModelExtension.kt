/*
 * Flattens a DeviceInfoModel into an ordered key-value payload for an event, leaving out every
 * field that is null so that an absent value produces no key instead of a null entry. putIfNotNull
 * does the filtering and is generic, so any mutable map can use it.
 */
package com.obverel.mobile.android.internal.extensions

import com.obverel.mobile.android.Config.Event.Params
import com.obverel.mobile.android.internal.model.DeviceInfoModel

import java.util.LinkedHashMap

/**
 * A LinkedHashMap keeps insertion order, so iterating or serializing the result yields the keys in
 * the order they are written below.
 */
internal fun DeviceInfoModel.toEventPayload(): Map<String, Any?> = LinkedHashMap<String, Any?>().apply {
    putIfNotNull(Params.OPE_ANDROID_APP_ID, appPackageName)
    putIfNotNull("kernel", kernel)
    putIfNotNull("time_zone", timeZone)
    putIfNotNull("locale", locale)
    putIfNotNull("phone_carriers", phoneCarriers)
    putIfNotNull("platform", platform)
    putIfNotNull("brand_name", model)
    putIfNotNull("device_model", hardwareModel)
    putIfNotNull("system_version", systemVersion)
    putIfNotNull("system_full_name", systemFullName)
    putIfNotNull("system_full_version", systemFullVersion)
    putIfNotNull("device_category", deviceCategory)
    putIfNotNull("battery_level", batteryLevel)
    putIfNotNull("screen_width_px", screenWidthPx)
    putIfNotNull("screen_height_px", screenHeightPx)
    putIfNotNull("density", density)
    putIfNotNull("cores", cores)
    putIfNotNull("storage_total", storageTotal)
    putIfNotNull("storage_free", storageFree)
    putIfNotNull("rooted", rooted)
    putIfNotNull("aaid", aaid)
    putIfNotNull("is_limit_ad_tracking_enabled", isLimitAdTrackingEnabled)
    // This value is a constant and never null, so system_name appears in every payload.
    putIfNotNull("system_name", "Android")
    putIfNotNull(Params.OPE_APP_VERSION, appShortVersion)
    putIfNotNull("app_build_version", appBuildVersion)
    putIfNotNull("sdk_version", sdkVersion)
}

/**
 * A null value leaves any entry already stored under the key unchanged; it does not remove it.
 */
internal fun <K, V> MutableMap<K, V>.putIfNotNull(key: K, value: V?) {
    if (value != null) put(key, value)
}
