package com.obverel.mobile.android.internal.extensions

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build

import com.obverel.mobile.android.R
import com.obverel.mobile.android.internal.utils.tracker.DeviceInfoType
import com.obverel.mobile.android.internal.utils.tracker.DevicePlatformInfo

/**
 * This function returns PLATFORM of the device on which the SDK is running.
 * The function analyze the Build.MODEL attribute to detect when the platform is the Amazon's Fire TV.
 * The possible values are based on UiModeManager.currentModeType values.
 */
internal fun Context.getDevicePlatform(): String {
    // Both the platform and the category read the current UI mode on each call, so a docking or
    // mode change between calls can change the result.
    val uiManager: UiModeManager = getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
    return when (uiManager.currentModeType) {
        Configuration.UI_MODE_TYPE_NORMAL -> DevicePlatformInfo.NORMAL.platform
        Configuration.UI_MODE_TYPE_DESK -> DevicePlatformInfo.DESKTOP.platform
        Configuration.UI_MODE_TYPE_WATCH -> DevicePlatformInfo.WATCH.platform
        Configuration.UI_MODE_TYPE_CAR -> DevicePlatformInfo.CAR.platform
        Configuration.UI_MODE_TYPE_VR_HEADSET -> DevicePlatformInfo.VR_HEADSET.platform
        Configuration.UI_MODE_TYPE_TELEVISION -> {
            val deviceName = Build.MODEL
            // Within television mode only, a model name containing "AFT" in any case is reported
            // as Fire TV; every other TV is Android TV.
            if (deviceName.contains("AFT", ignoreCase = true)) {
                DevicePlatformInfo.FIRE_TV.platform
            } else {
                DevicePlatformInfo.ANDROID_TV.platform
            }
        }
        else -> DevicePlatformInfo.UNDEFINED.platform
    }
}

/**
 * This function returns DEVICE CATEGORY of the device: TV, tablet or mobile.
 */
internal fun Context.getDeviceCategory(): String {
    val uiManager: UiModeManager = getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
    return when {
        // Television mode wins over the tablet resource, so a TV is never reported as a tablet.
        uiManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION -> {
            DeviceInfoType.TV.type
        }
        resources.getBoolean(R.bool.ope_sdk_is_tablet) -> {
            DeviceInfoType.TABLET.type
        }
        else -> {
            DeviceInfoType.MOBILE.type
        }
    }
}

/**
 * This function returns OS_VERSION - Retrieves FireOS version if the platform is Fire TV.
 */
internal fun Context.getOSVersion(): String {
    // Fire TV reports the Fire OS version followed by the Android release in brackets, for example
    // "7 (9)".
    return if (getDevicePlatform() == DevicePlatformInfo.FIRE_TV.platform) {
        "${getFireOSVersion()} (${Build.VERSION.RELEASE})"
    } else {
        Build.VERSION.RELEASE
    }
}

private fun getFireOSVersion(): String {
    // The Fire OS number depends only on the API level: below P gives "6", P and above gives "7".
    return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
        "6"
    } else {
        "7"
    }
}

internal fun Context.getOpeUserAgent(): String {
    // trimIndent removes the surrounding blank lines and indentation, leaving a single line with
    // the OS full name embedded.
    return """
        1plusX_SDK/1.5.4 (com.obverel.mobile.android.release; ${getOSFullName()}) okhttp/4.12.0
    """.trimIndent()
}

internal fun Context.getOSFullName(): String {
    return if (getDevicePlatform() == DevicePlatformInfo.FIRE_TV.platform) {
        "Fire OS ${getFireOSVersion()} (Android ${Build.VERSION.RELEASE})"
    } else {
        "Android ${Build.VERSION.RELEASE}"
    }
}
