/*
 * Supplies the SDK's remote config, built from the constructor defaults, the JSON cached in
 * OpePreferenceManager, and an optional HTTP download. The constructor fills the config without a
 * network call: it uses the defaults when there is no URL, and otherwise merges the cache with the
 * defaults. fetchRemoteConfig either reports the current config at once or issues an OkHttp GET. A
 * successful download is written to the cache, and every network outcome ends by re-reading that
 * cache. configWasRead then marks the config loaded, hands it to the callback and tells each
 * registered ReadyListener.
 */
package com.obverel.mobile.android.internal.utils.remoteconfig

import com.google.gson.Gson
import com.obverel.mobile.android.external.RemoteConfig
import com.obverel.mobile.android.external.RemoteConfigDefaults
import com.obverel.mobile.android.internal.managers.OpePreferenceManager
import com.obverel.mobile.android.internal.utils.Logger
import com.obverel.mobile.android.internal.utils.async.AsyncManager
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

@Suppress("NestedBlockDepth")
internal class RemoteConfigProviderImpl(
    private val remoteConfigUrl: String?,
    private val remoteConfigDefaults: RemoteConfigDefaults,
    private val asyncManager: AsyncManager,
    private val okHttpClient: OkHttpClient
) : RemoteConfigProvider {
    /**
     * One Gson instance, created on first use, both parses downloaded JSON and serializes configs
     * into the cache.
     */
    private val gson: Gson by lazy { Gson() }

    /**
     * Both init branches assign this, so it holds a config before any fetch; each later cache read
     * replaces it.
     */
    private var remoteConfig: RemoteConfig? = null
    override fun getRemoteConfig(): RemoteConfig? = remoteConfig

    private var isLoaded: Boolean = true
    override fun isConfigLoaded(): Boolean = isLoaded

    /**
     * Callers add listeners to this set directly; configWasRead notifies all of them after every
     * completed fetch.
     */
    override val listeners = mutableSetOf<RemoteConfigProvider.ReadyListener>()

    /**
     * No callback is passed here, so construction never notifies the listeners.
     */
    init {
        if (remoteConfigUrl == null) {
            remoteConfig = remoteConfigDefaults
        } else {
            readConfigFromCacheOrUseDefaults()
        }
    }

    /**
     * Without a URL the callback runs synchronously on the caller's thread; with one, it runs
     * later from OkHttp's failure callback or inside asyncManager.runAsync.
     */
    override fun fetchRemoteConfig(callback: (RemoteConfig) -> Unit) {
        if (remoteConfigUrl == null) {
            Logger.d("Using defaults config because remoteConfigUrl = null")
            configWasRead(callback)
        } else {
            fetchConfigFromRemoteSource(remoteConfigUrl, callback)
        }
    }

    private fun fetchConfigFromRemoteSource(
        remoteConfigUrl: String,
        callback: (RemoteConfig) -> Unit
    ) {
        Logger.d("GET: remote config from url = $remoteConfigUrl")
        val request = Request.Builder().url(remoteConfigUrl).build()

        // enqueue returns at once, so fetchRemoteConfig does not block the caller.
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Logger.e(e, "Error fetch remote config")
                Logger.d("Network fail")
                readConfigFromCacheOrUseDefaults(callback)
            }

            override fun onResponse(call: Call, response: Response) {
                asyncManager.runAsync {
                    if (response.isSuccessful) {
                        Logger.d("Network response success")
                        Logger.d("Remote config fetched successfully")
                        // runCatching turns any parse exception into a logged failure, so a
                        // malformed body leaves the previous cache untouched.
                        val result = runCatching {
                            gson.fromJson(response.body?.charStream(), RemoteConfig::class.java)
                        }
                        result.onFailure { e -> Logger.e(e, "Error parse remote config from JSON") }
                        if (result.isSuccess) {
                            val config = result.getOrNull()
                            Logger.d("Remote config parsed from JSON successfully")
                            // A parsed config is cached, and then taken back out of the cache
                            // below; an empty body parses to null and leaves the cache as it is.
                            config?.let { writeRemoteConfigToCache(it) }
                        }
                    } else {
                        // A non-2xx code, such as 404, skips the cache write, so the callback
                        // receives whatever was cached before.
                        Logger.e(IllegalStateException("Error fetch remote config http code: ${response.code}"))
                        Logger.d("Network bad response")
                    }
                    // The response is closed on both branches before the cache is read and the
                    // callback runs.
                    response.close()
                    readConfigFromCacheOrUseDefaults(callback)
                }
            }
        })
    }

    /**
     * A failed write is only logged, and the cache read that follows still returns the earlier
     * contents.
     */
    private fun writeRemoteConfigToCache(remoteConfig: RemoteConfig) {
        val result = runCatching {
            OpePreferenceManager.remoteConfig = gson.toJson(remoteConfig)
            Logger.d("Config cached")
        }

        result.onFailure { Logger.e(it, "Error write remote config to cache") }
    }

    /**
     * Each field comes from the cached JSON when it is non-null, and from the defaults otherwise.
     * For example, a cache of {"shouldDisableSdk":true} yields shouldDisableSdk = true with every
     * other field taken from remoteConfigDefaults. A cache that parses to null takes all fields
     * from the defaults.
     */
    private fun readConfigFromCacheOrUseDefaults(callback: ((RemoteConfig) -> Unit)? = null) {
        val result = runCatching {
            val remoteConfig = OpePreferenceManager.remoteConfig
            gson.fromJson(remoteConfig, RemoteConfig::class.java)
        }

        if (result.isSuccess) {
            val config = result.getOrNull()
            Logger.d("Read config from cache successfully")
            this.remoteConfig = RemoteConfig(
                consentType = config?.consentType ?: remoteConfigDefaults.consentType,
                customIdentifiersHashingConfig = config?.customIdentifiersHashingConfig
                    ?: remoteConfigDefaults.customIdentifiersHashingConfig,
                eventEndpointUrl = config?.eventEndpointUrl
                    ?: remoteConfigDefaults.eventEndpointUrl,
                queueDispatchConfig = config?.queueDispatchConfig
                    ?: remoteConfigDefaults.queueDispatchConfig,
                shouldDisableSdk = config?.shouldDisableSdk
                    ?: remoteConfigDefaults.shouldDisableSdk,
                customIdentifierGeneratedUUID = config?.customIdentifierGeneratedUUID
                    ?: remoteConfigDefaults.customIdentifierGeneratedUUID,
                shouldDispatchPendingEventsOnAppSuspend = config?.shouldDispatchPendingEventsOnAppSuspend
                    ?: remoteConfigDefaults.shouldDispatchPendingEventsOnAppSuspend,
                cmpCheck = config?.cmpCheck
                    ?: remoteConfigDefaults.cmpCheck,
                setFPIDWhenDNT = config?.setFPIDWhenDNT
                    ?: remoteConfigDefaults.setFPIDWhenDNT,
                defaultIdentifierToUse = config?.defaultIdentifierToUse
                    ?: remoteConfigDefaults.defaultIdentifierToUse,
                profileAPIEndpoint = config?.profileAPIEndpoint
                    ?: remoteConfigDefaults.profileAPIEndpoint
            )

            if (callback != null) {
                configWasRead(callback)
            }
        }
        // If reading or parsing throws, for example because the cached JSON is malformed, the
        // whole defaults object is used.
        result.onFailure {
            Logger.e(it, "Error read from cache. Using default config")
            remoteConfig = remoteConfigDefaults
            if (callback != null) {
                configWasRead(callback)
            }
        }
    }

    /**
     * The order is: isLoaded is set, then the callback receives the config now in effect, then
     * each listener's onReady runs.
     */
    private fun configWasRead(callback: (RemoteConfig) -> Unit) {
        Logger.d("configWasRead")
        isLoaded = true
        remoteConfig?.let { config -> callback(config) }

        for (listener in listeners) {
            listener.onReady()
        }
    }
}
