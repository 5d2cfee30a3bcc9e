/*
 * Device form-factor categories, each carrying its display label.
 */
package com.obverel.mobile.android.internal.utils.tracker

enum class DeviceInfoType(val type: String) {
    TABLET(type = "Tablet"),
    MOBILE(type = "Mobile"),
    TV(type = "TV")
}
