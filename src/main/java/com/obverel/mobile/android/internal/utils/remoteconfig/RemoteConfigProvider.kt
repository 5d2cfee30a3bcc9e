/*
 * Declares the contract for loading the remote config, reading the current value, and notifying
 * listeners once a config is ready.
 */
package com.obverel.mobile.android.internal.utils.remoteconfig

import com.obverel.mobile.android.external.RemoteConfig

internal interface RemoteConfigProvider {
    fun fetchRemoteConfig(callback: (RemoteConfig) -> Unit)

    fun getRemoteConfig(): RemoteConfig?

    fun isConfigLoaded(): Boolean

    val listeners: MutableSet<ReadyListener>

    interface ReadyListener {
        fun onReady()
    }
}
