/*
 * Declares a listener for app foreground and background changes; both callbacks default to doing
 * nothing.
 */
package com.obverel.mobile.android.internal.utils.appstate

interface ApplicationStateUtils {
    interface Listener {
        fun onMoveToForeground() {}
        fun onMoveToBackground() {}
    }

    fun addListeners(listener: Listener)
    fun removeListeners(listener: Listener)
}
