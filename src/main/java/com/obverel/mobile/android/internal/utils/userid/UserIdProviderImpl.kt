/*
 * Resolves the user identifier from three sources in priority order: the advertising ID when ad
 * tracking is not limited, then the stored login ID, then the device installation ID.
 * fetchAdvertisingId runs one background lookup at a time. Calls that arrive during it are queued
 * in callbacks, and later calls reuse the stored result. handleCallback then refreshes uuid, picks
 * the identifier and rebuilds alternativeUserIDs when consent is given, and notifyCallbacks
 * publishes userId and runs the callbacks on the main thread. setLoginData and logout change the
 * login ID and then re-run this path.
 */
package com.obverel.mobile.android.internal.utils.userid

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.obverel.mobile.android.Config
import com.obverel.mobile.android.internal.Installation
import com.obverel.mobile.android.internal.managers.OpePreferenceManager
import com.obverel.mobile.android.internal.utils.Encryptor
import com.obverel.mobile.android.internal.utils.Logger
import com.obverel.mobile.android.internal.utils.async.AsyncManager
import com.obverel.mobile.android.internal.utils.gdpr.ConsentManager
import com.obverel.mobile.android.internal.utils.remoteconfig.RemoteConfigProvider
import java.util.Collections

/**
 * Interface layer for the Google Advertising ID (AAID).
 */
internal class UserIdProviderImpl(
    private val context: Context,
    private val asyncManager: AsyncManager,
    private val remoteConfigProvider: RemoteConfigProvider,
    private val consentManager: ConsentManager
) :
    UserIdProvider {

    override var advertisingId: String? = null
    override var isFetched: Boolean = false
    override var userId: String? = null
    override var uuid: String? = null
    /**
     * Stays true unless a lookup succeeds with tracking not limited; nothing sets it back to true
     * afterwards.
     */
    override var isLimitAdTrackingEnabled: Boolean = true
    /**
     * Synchronized because callbacks are added under the instance lock but drained on the main
     * thread; as a set, one lambda instance queued twice runs once.
     */
    override val callbacks: MutableSet<(String?, Throwable?) -> Unit> = Collections.synchronizedSet(mutableSetOf())
    override var alternativeUserIDs: List<String> = emptyList()

    /**
     * Seeded from preferences so an earlier login carries over into a new instance.
     */
    private var loginId: String? = OpePreferenceManager.loginId
    private var isFetching: Boolean = false

    @Synchronized
    override fun fetchAdvertisingId(callback: (id: String?, error: Throwable?) -> Unit) {
        Logger.d("fetching aaid")

        // A failed lookup also sets isFetched, so it is not retried; later calls pass a success
        // holding the stored advertisingId, which is then null and carries no error.
        if (isFetched) {
            Logger.d("aaid already fetched")
            handleCallback(Result.success(advertisingId), callback)
        } else if (isFetching) {
            Logger.d("aaid fetching")
            callbacks.add(callback)
        } else {
            isFetching = true

            asyncManager.runAsync {
                val result = runCatching {
                    val advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)

                    if (!advertisingIdInfo.isLimitAdTrackingEnabled) {
                        Logger.d("aaid fetched")

                        isLimitAdTrackingEnabled = false
                        return@runCatching advertisingIdInfo.id
                    } else {
                        Logger.d("aaid isLimitAdTrackingEnabled = true")

                        return@runCatching null
                    }
                }

                // Flags flip before handleCallback runs, so calls arriving from now on take the
                // cached branch instead of queuing.
                synchronized(this) { isFetching = false; isFetched = true }
                handleCallback(result, callback)
            }
        }
    }

    override fun setLoginData(account: String, idSpace: String) {
        var parsedAccount = account
        // Hashing applies only when the remote config maps idSpace to true; a missing config or
        // entry keeps the plain account.
        val isEncryptionEnabled =
            remoteConfigProvider.getRemoteConfig()?.customIdentifiersHashingConfig?.get(idSpace)
        if (isEncryptionEnabled == true){
            parsedAccount = Encryptor.encrypt(account)
        }

        // With hashing off, setLoginData("abc", "email") stores "email:abc".
        loginId = buildIdentifier(idSpace, parsedAccount)
        OpePreferenceManager.loginId = loginId

        // Re-runs resolution so userId and alternativeUserIDs reflect the new login.
        fetchAdvertisingId { _, _ -> Logger.d("Set loginData") }
    }

    /**
     * Reads the persisted value, not the loginId field.
     */
    override fun getLoginId(): String? =
        OpePreferenceManager.loginId

    override fun logout() {
        loginId = null
        OpePreferenceManager.removeByKey(Config.PreferenceKeys.LOGIN_ID)
        fetchAdvertisingId { _, _ -> Logger.d("Logout") }
    }

    private fun handleCallback(
        result: Result<String?>,
        callback: (id: String?, error: Throwable?) -> Unit
    ) = asyncManager.runAsync {
        // A failure here leaves the previous uuid in place.
        runCatching {
            uuid = Installation.getDeviceId(context)
        }

        advertisingId = result.getOrNull()
        val error = result.exceptionOrNull()

        when {
            // For example, an advertising ID "123" yields userId "aaid:123", with login, uuid and
            // FPID entries as alternatives.
            advertisingId != null -> {
                buildAlternativeUserIDs(listOf(IDSPace.LOGIN, IDSPace.UUID, IDSPace.FPID))
                notifyCallbacks(buildIdentifier(ID_SPACE_AAID, advertisingId), error, callback)
            }

            loginId != null -> {
                buildAlternativeUserIDs(listOf(IDSPace.UUID, IDSPace.FPID))
                notifyCallbacks(loginId, error, callback)
            }

            else -> {
                // The UUID space name comes from remote config; without one, the bare uuid becomes
                // the userId.
                buildAlternativeUserIDs(listOf(IDSPace.FPID))
                notifyCallbacks(
                    buildIdentifier(
                        remoteConfigProvider.getRemoteConfig()?.customIdentifierGeneratedUUID,
                        uuid
                    ),
                    error,
                    callback
                )
            }
        }
    }

    private fun buildAlternativeUserIDs(alternativeSpaces: List<IDSPace>) {
        // Without consent, the previous list is kept unchanged rather than cleared.
        if (!consentManager.hasConsent()) return
        val userIds = mutableListOf<String>()
        alternativeSpaces.forEach {
            when (it) {
                IDSPace.LOGIN -> {
                    loginId?.let { id -> userIds.add(id) }
                }
                // Contributes nothing, so the advertising ID only ever appears as the main userId.
                IDSPace.AAID -> {
                }

                IDSPace.UUID -> {
                    val configCustomId =
                        remoteConfigProvider.getRemoteConfig()?.customIdentifierGeneratedUUID
                    buildIdentifier(configCustomId, uuid)?.let { id -> userIds.add(id) }
                }
                IDSPace.FPID -> {
                    val remoteConfig = remoteConfigProvider.getRemoteConfig()

                    // The FPID entry is added only when remote config enables it through either
                    // setting.
                    if (remoteConfig?.setFPIDWhenDNT == true || remoteConfig?.defaultIdentifierToUse == "fpid") {

                    userIds.add("mobile-fpid:${uuid}")
                    }
                }
            }
        }
        // Entries follow the order of alternativeSpaces.
        alternativeUserIDs = userIds
    }

    /**
     * Yields null when idToAdd is null or empty, the bare idToAdd when idSpace is null or empty,
     * and "space:id" otherwise; for example, (null, "u1") gives "u1".
     */
    private fun buildIdentifier(idSpace: String?, idToAdd: String?): String? =
        if (idToAdd.isNullOrEmpty()) {
            if (idToAdd.isNullOrEmpty()) {
                null
            } else {
                idToAdd
            }
        } else if (idSpace.isNullOrEmpty()) {
            if (idToAdd.isNullOrEmpty()) {
                null
            } else {
                idToAdd
            }
        } else {
            "$idSpace:$idToAdd"
        }

    private fun notifyCallbacks(
        id: String?,
        error: Throwable?,
        callback: (id: String?, error: Throwable?) -> Unit
    ) {
        // Posting to the main looper makes the userId update and every callback run on the main
        // thread, with the caller's own callback first.
        Handler(Looper.getMainLooper()).post {
            userId = id
            callback(userId, error)

            // Iterating a synchronized set needs the set's own lock; each queued callback is
            // removed after it runs, so it fires once.
            synchronized(callbacks) {
                callbacks.iterator().run {
                    while (hasNext()) {
                        next()(userId, error)
                        remove()
                    }
                }
            }
        }
    }

    enum class IDSPace {
        AAID,
        LOGIN,
        UUID,
        FPID,
    }

    companion object {
        const val ID_SPACE_AAID = "aaid"
    }
}
