/*
 * Holds device, system, screen, storage, advertising and app attributes as one immutable value,
 * with equality, hashing and copy generated from its constructor properties.
 */
package com.obverel.mobile.android.internal.model

/**
 * Most properties are nullable and default to null, so an instance can be built from only the
 * known values; rooted defaults to false, isLimitAdTrackingEnabled to true, and sdkVersion to a
 * fixed string.
 */
internal data class DeviceInfoModel(
    val appPackageName: String? = null,
    val kernel: String? = null,
    val timeZone: String? = null,
    val locale: String? = null,
    val phoneCarriers: String? = null,
    val platform: String? = null,
    val model: String? = null,
    val hardwareModel: String? = null,
    val systemVersion: String? = null,
    val systemFullName: String? = null,
    val systemFullVersion: String? = null,
    val deviceCategory: String? = null,
    val batteryLevel: Float? = null,
    val screenWidthPx: Int? = null,
    val screenHeightPx: Int? = null,
    val density: Float? = null,
    val cores: Int? = null,
    val storageTotal: Long? = null,
    val storageFree: Long? = null,
    val ringtones: String? = null,
    val defaultRingtone: String? = null,
    val rooted: Boolean = false,
    val isLimitAdTrackingEnabled: Boolean = true,
    val aaid: String? = null,
    val appShortVersion: String? = null,
    val appBuildVersion: Long? = null,
    val sdkVersion: String = "1.5.4"
)
