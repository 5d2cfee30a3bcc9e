package com.obverel.mobile.android

import android.annotation.SuppressLint
import android.content.Context
import androidx.fragment.app.FragmentManager
import com.obverel.mobile.android.external.OpeKey
import com.obverel.mobile.android.external.RemoteConfigDefaults
import com.obverel.mobile.android.external.utils.appcheck.GdprRequestType
import com.obverel.mobile.android.external.utils.appcheck.GdprResult
import com.obverel.mobile.android.external.utils.audiences.AudiencesListener
import com.obverel.mobile.android.internal.di.OpeServiceLocator
import com.obverel.mobile.android.internal.managers.OpePreferenceManager
import com.obverel.mobile.android.internal.utils.Logger
import com.obverel.mobile.android.internal.utils.appstate.ApplicationStateUtils

@SuppressLint("StaticFieldLeak")
object Ope {
    @JvmStatic
    var isInitialized = false
        private set

    @JvmStatic
    lateinit var clientId: String
        private set

    @JvmStatic
    var shouldLogToConsole: Boolean = true
        private set

    private val applicationStateUtilsListener = object : ApplicationStateUtils.Listener {
        override fun onMoveToForeground() {
            super.onMoveToForeground()
        }

        override fun onMoveToBackground() {
            if (canTrack()) {
                // A missing remote config, or a null flag, counts as true, so pending events are
                // dispatched on suspend unless the config explicitly says false.
                val shouldSendEvents = OpeServiceLocator.provideRemoteConfigProvider()
                    .getRemoteConfig()
                    ?.shouldDispatchPendingEventsOnAppSuspend != false
                if (shouldSendEvents) {
                    sendPendingEvents()
                }
            }
        }
    }

    @JvmStatic
    internal fun destroy() {
        // Only the flag is reset here, so a later start() runs initialization again; the listener
        // registered by the earlier start() is not removed here.
        isInitialized = false
    }

    /**
     * Initializes the SDK
     *
     * @param context
     * @param clientId Ope clientId
     * @param shouldLogToConsole controls logging of [Logger]
     * @param remoteConfigDefaults defaults to be used while remote config is loading
     * @param customConfigUrl optional url of custom remote config json file
     * @param isPinningEnable enables SSL pinning
     */
    @JvmStatic
    fun start(
        context: Context,
        clientId: String,
        shouldLogToConsole: Boolean,
        remoteConfigDefaults: RemoteConfigDefaults,
        customConfigUrl: String? = null,
        isPinningEnable: Boolean = false
    ) {
        // A repeat call is ignored entirely, so the clientId, the logging flag and the config
        // defaults from the first call stay in effect.
        if (isInitialized) {
            return
        }
        this.clientId = clientId
        this.shouldLogToConsole = shouldLogToConsole
        // The application context is stored here and not the caller's context, so the singleton
        // does not hold an Activity; this is also why StaticFieldLeak is suppressed.
        OpeServiceLocator.init(
            context = context.applicationContext,
            isPinningEnable = isPinningEnable,
            clientId = clientId,
            customConfigUrl = customConfigUrl,
            remoteConfigDefaults = remoteConfigDefaults,
        )
        // This runs before isInitialized and canTrack(), because canTrack() reads the enabled flag
        // through OpePreferenceManager.
        OpePreferenceManager.init(context.applicationContext)
        isInitialized = true
        // A disabled SDK still finishes initializing and still fetches the remote config;
        // canTrack() only gates sending.
        if (!canTrack()) {
            Logger.i("SDK is disabled")
        }
        // The listener is added only after isInitialized is set, because onMoveToBackground may
        // call sendPendingEvents, and that throws while isInitialized is false.
        OpeServiceLocator.provideApplicationStateUtils().addListeners(applicationStateUtilsListener)
        // The init event is logged from the fetch callback, so it is sent only once the remote
        // config has been fetched.
        OpeServiceLocator.provideRemoteConfigProvider().fetchRemoteConfig(
            callback = {
                OpeServiceLocator.provideInitSdkTracker().logInit()
            }
        )
    }

    /**
     * Logs landingPage view event.
     * @param eventType Ope event type
     * @param opePayload pass predefined Ope payload items
     * @param customPayload pass custom payload items
     * @param sendImmediately By default, event is sent immediately. If set to
     * false, it is just cached
     */
    @JvmStatic
    fun trackPageView(
        eventType: String,
        opePayload: Map<OpeKey, String> = mapOf(),
        customPayload: Map<String, Any> = mapOf(),
        sendImmediately: Boolean = true,
    ) {
        checkIsInitialized()
        OpeServiceLocator.provideEventTracker().trackPageView(
            eventType,
            opePayload,
            customPayload,
            sendImmediately
        )
    }


    /**
     * Logs standard Ope event.
     * @param eventType Ope event type
     * @param opePayload pass predefined Ope payload items
     * @param customPayload pass custom payload items
     * @param sendImmediately By default, event is sent immediately. If set to
     * false, it is just cached
     */
    @JvmStatic
    fun trackEvent(
        eventType: String,
        opePayload: Map<OpeKey, String> = mapOf(),
        customPayload: Map<String, Any?> = mapOf(),
        sendImmediately: Boolean = true,
    ) {
        checkIsInitialized()
        OpeServiceLocator.provideEventTracker().trackEvent(
            eventType,
            opePayload,
            customPayload,
            sendImmediately
        )
    }

    /**
     * Attempts to sent all events stored in a disk caches.
     */
    @JvmStatic
    fun sendPendingEvents() {
        checkIsInitialized()
        OpeServiceLocator.provideEventQueue().sendPendingEvents()
    }

    /**
     * Builds Ope string identifier built as "nameSpace:identifier"
     *
     * @param nameSpace
     * @param identifier
     */
    @JvmStatic
    fun buildIdentifier(nameSpace: String, identifier: String) = "$nameSpace:$identifier"

    /**
     * @return state of the flag set by [Ope.enable] and [Ope.disable]
     */
    @JvmStatic
    fun isEnabled() = OpePreferenceManager.isOpeEnabled

    /**
     * Enabled flag - events are sent and reported
     */
    @JvmStatic
    fun enable() {
        OpePreferenceManager.isOpeEnabled = true
    }

    /**
     * Disabled flag - events are NOT sent
     */
    @JvmStatic
    fun disable() {
        OpePreferenceManager.isOpeEnabled = false
    }

    /**
     * Returns if events can be tracked.
     */
    @JvmStatic
    fun canTrack(): Boolean {
        val remoteConsentProvider = OpeServiceLocator.provideRemoteConfigProvider()
        // With no remote config yet, or with shouldDisableSdk null, the SDK counts as remotely
        // enabled.
        val isRemotelyEnabled = remoteConsentProvider.getRemoteConfig()?.shouldDisableSdk?.not()
            ?: true
        val hasConsent = OpeServiceLocator.provideConsentManager().hasConsent()
        // All three conditions must hold: the local flag, the remote flag and consent.
        return isEnabled() && isRemotelyEnabled && hasConsent
    }

    /**
     * Ope login: optional method for user identification
     */
    @JvmStatic
    fun login(account: String, idSpace: String) {
        // Unlike most entry points, login does not call checkIsInitialized, so it goes straight to
        // the service locator.
        OpeServiceLocator.provideUserIdProvider().setLoginData(account, idSpace)
    }

    /**
     * Ope logout: optional method for user identification
     */
    @JvmStatic
    fun logout() {
        OpeServiceLocator.provideUserIdProvider().logout()
    }

    /**
     * Used to set custom property. Only one value per name is allowed- values is override every time
     * customPropertyValue is set.
     */
    @JvmStatic
    fun setCustomProperty(propertyName: String, propertyValue: String?) {
        checkIsInitialized()
        OpeServiceLocator.provideCustomPropertiesProvider()
            .setCustomProperty(propertyName, propertyValue)
    }

    /**
     * Used to clear all custom properties.
     */
    @JvmStatic
    fun clearAllCustomProperties() {
        checkIsInitialized()
        OpeServiceLocator.provideCustomPropertiesProvider().clearAllCustomProperties()
    }

    /**
     * Method to determine current app user's audiences
     *
     * @param pageUrl url used for has predictions
     * @param listener callback
     */
    @JvmStatic
    fun fetchAudiences(pageUrl: String, listener: AudiencesListener) {
        checkIsInitialized()
        OpeServiceLocator.provideAudienceRetriever().fetchAudiences(pageUrl, listener)
    }

    /**
     * Creates and shows privacy page dialog using supplied [fragmentManager]
     *
     * @param resultCallback optional callback passed to the privacy page dialog
     */
    @JvmStatic
    fun showPrivacyWebView(
        fragmentManager: FragmentManager,
        resultCallback: (() -> Unit)? = null
    ) {
        // This reads clientId without checkIsInitialized; before start() the lateinit property
        // throws UninitializedPropertyAccessException.
        val url = Config.Api.PRIVACY_PAGE_URL.replace(
            Config.Api.CUSTOMER,
            this.clientId
        )
        OpeServiceLocator.providePrivacyWebDialogProvider().showPrivacyPage(
            fragmentManager,
            url,
            resultCallback
        )
    }

    /**
     * Builds the GDPR request for the firebase function
     * @param type
     * @return Pair<gdprAction, data for gdprAction>
     */
    @JvmStatic
    fun gdprRequestFirebaseFunc(type: GdprRequestType): Pair<String, MutableMap<String, Any?>> {
        checkIsInitialized()
        return OpeServiceLocator.provideAppCheckManager().gdprRequestFirebaseFunc(type)
    }

    /**
     * @param data response from calling a firebase function
     * @return response data for calling [gdprRequestFirebaseFunc]
     */
    @JvmStatic
    fun gdprRequestHandleResponse(data: Any?): GdprResult {
        checkIsInitialized()
        return OpeServiceLocator.provideAppCheckManager().gdprRequestHandleResponse(data)
    }

    /**
     * Most public calls run this guard first and fail fast with IllegalStateException until
     * start() has run.
     */
    private fun checkIsInitialized() {
        if (!isInitialized) {
            throw IllegalStateException("Sdk was not initialized. Please call Ope.start() first")
        }
    }
}
