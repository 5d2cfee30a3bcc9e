/*
 * Platform kinds with readable labels, from TV and car variants to plain Android and UNDEFINED.
 */
package com.obverel.mobile.android.internal.utils.tracker

enum class DevicePlatformInfo(val platform: String) {
    FIRE_TV(platform = "Fire TV"),
    ANDROID_TV(platform = "Android TV"),
    WATCH(platform = "Watch"),
    CAR(platform = "Car"),
    DESKTOP(platform = "Desktop"),
    VR_HEADSET(platform = "VR Headset"),
    NORMAL(platform = "Android"),
    UNDEFINED(platform = "Undefined")
}
