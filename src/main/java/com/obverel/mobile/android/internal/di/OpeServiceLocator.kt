/*
 * Builds the SDK's internal collaborators and keeps them in one process-wide object so that each
 * is created once and shared. init stores the Context, the pinning flag, the resolved
 * remote-config URL and the defaults. It must run before any provider that reads them, because
 * reading an unset lateinit field throws UninitializedPropertyAccessException. Providers build
 * their dependencies by calling other providers, so one call such as provideEventTracker can build
 * most of the graph, with a single OkHttpClient, Gson, AsyncManager and RemoteConfigProvider
 * shared throughout. Values from init are read when an object is first built, so calling init
 * again does not change cached objects.
 */
package com.obverel.mobile.android.internal.di

import android.content.Context
import android.webkit.URLUtil
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.gson.Gson
import com.obverel.mobile.android.Config
import com.obverel.mobile.android.external.RemoteConfigDefaults
import com.obverel.mobile.android.internal.SHA256Extractor
import com.obverel.mobile.android.internal.utils.appcheck.AppCheckManager
import com.obverel.mobile.android.internal.utils.appcheck.AppCheckManagerImpl
import com.obverel.mobile.android.internal.utils.appstate.ApplicationStateUtils
import com.obverel.mobile.android.internal.utils.appstate.ApplicationStateUtilsImpl
import com.obverel.mobile.android.internal.utils.async.AsyncManager
import com.obverel.mobile.android.internal.utils.async.AsyncManagerImpl
import com.obverel.mobile.android.internal.utils.audiences.AudienceRetriever
import com.obverel.mobile.android.internal.utils.audiences.AudienceRetrieverImpl
import com.obverel.mobile.android.internal.utils.customproperties.CustomPropertiesProvider
import com.obverel.mobile.android.internal.utils.customproperties.CustomPropertiesProviderImpl
import com.obverel.mobile.android.internal.utils.eventqueue.EventQueue
import com.obverel.mobile.android.internal.utils.eventqueue.EventQueueImpl
import com.obverel.mobile.android.internal.utils.gdpr.ConsentManager
import com.obverel.mobile.android.internal.utils.gdpr.ConsentManagerImpl
import com.obverel.mobile.android.internal.utils.network.OpeInterceptor
import com.obverel.mobile.android.internal.utils.privacy.OpePrivacyWebDialogProvider
import com.obverel.mobile.android.internal.utils.remoteconfig.RemoteConfigProvider
import com.obverel.mobile.android.internal.utils.remoteconfig.RemoteConfigProviderImpl
import com.obverel.mobile.android.internal.utils.tracker.DefaultEventSender
import com.obverel.mobile.android.internal.utils.tracker.DeviceInfoRetriever
import com.obverel.mobile.android.internal.utils.tracker.EventSender
import com.obverel.mobile.android.internal.utils.tracker.EventTracker
import com.obverel.mobile.android.internal.utils.tracker.EventTrackerImpl
import com.obverel.mobile.android.internal.utils.tracker.InitSdkTracker
import com.obverel.mobile.android.internal.utils.userid.UserIdProvider
import com.obverel.mobile.android.internal.utils.userid.UserIdProviderImpl
import java.util.concurrent.TimeUnit
import okhttp3.CertificatePinner
import okhttp3.OkHttpClient

/**
 * The segment matching Config.Api.CUSTOMER is replaced with the client id in buildRemoteConfigUrl,
 * and this template is used whenever no valid custom URL is given.
 */
private const val REMOTE_CONFIG_URL = "https://CUSTOMER.tracking.example/mobile-sdk/config.json"
/**
 * Seconds, applied to both the connect and the read timeout of every builder from
 * provideOkHttpClientBuilder.
 */
private const val OPE_TAGGER_TIMEOUT = 60L

internal object OpeServiceLocator {

    private lateinit var context: Context
    /**
     * Read only when the OkHttpClient is first built, and false unless init set it.
     */
    private var isPinningEnabled = false
    /**
     * Stays empty when init receives an empty client id, and that empty string is passed as is to
     * RemoteConfigProviderImpl.
     */
    private var configUrl: String = ""
    private lateinit var remoteConfigDefaults: RemoteConfigDefaults

    // Each provider creates its instance on first use and reuses it afterwards.
    private lateinit var appCheckManager: AppCheckManager
    private lateinit var applicationStateUtils: ApplicationStateUtils
    private lateinit var asyncManager: AsyncManager
    private lateinit var audienceRetriever: AudienceRetriever
    private lateinit var consentManager: ConsentManager
    private lateinit var customPropertiesProvider: CustomPropertiesProvider
    private lateinit var deviceInfoRetriever: DeviceInfoRetriever
    private lateinit var eventQueue: EventQueue
    private lateinit var eventSender: DefaultEventSender
    private lateinit var eventTracker: EventTracker
    private lateinit var gson: Gson
    private lateinit var initSdkTracker: InitSdkTracker
    private lateinit var okHttpClient: OkHttpClient
    private lateinit var privacyWebDialogProvider: OpePrivacyWebDialogProvider
    private lateinit var remoteConfigProvider: RemoteConfigProvider
    private lateinit var sha256Extractor: SHA256Extractor
    private lateinit var userIdProvider: UserIdProvider

    /**
     * Initialize the service locator with app Context and required configurations.
     *
     * @param context The application context.
     * @param isPinningEnable Flag indicating if certificate pinning is enabled.
     * @param clientId The client identifier for which the SDK is being initialized.
     *               This ID is used to construct URLs for fetching remote configurations.
     *               If it is empty, no remote config URL is set.
     * @param customConfigUrl Optional custom URL to be used for retrieving the remote configurations.
     * @param remoteConfigDefaults Default values for the remote configuration.
     */
    @JvmStatic
    fun init(context: Context,
             isPinningEnable: Boolean,
             clientId: String,
             customConfigUrl: String? = null,
             remoteConfigDefaults: RemoteConfigDefaults) {

        // The event queue, user id provider, device info retriever, SHA-256 extractor and every
        // OpeInterceptor read this field, so all of them need this assignment to have run.
        this.context = context
        isPinningEnabled = isPinningEnable
        // An empty clientId gives an empty URL even when customConfigUrl is valid. For example,
        // clientId "" with a valid custom URL still yields "".
        this.configUrl = if (clientId.isNotEmpty()) {
            buildRemoteConfigUrl(clientId, customConfigUrl)
        } else {
            ""
        }
        this.remoteConfigDefaults = remoteConfigDefaults
    }

    private fun buildRemoteConfigUrl(clientId: String, customConfigUrl: String? = null): String {
        // Uses the template when the custom URL is null, empty or rejected by URLUtil.isValidUrl.
        // For example, clientId "abc" with customConfigUrl "config" gives the template with the
        // placeholder replaced by "abc", while a valid custom URL is returned unchanged and
        // clientId is then unused.
        return if (customConfigUrl.isNullOrEmpty() || !URLUtil.isValidUrl(customConfigUrl)) {
            REMOTE_CONFIG_URL.replace(Config.Api.CUSTOMER, clientId)
        } else {
            customConfigUrl
        }
    }

    @JvmStatic
    fun provideAsyncManager(): AsyncManager {
        // Needs nothing from init, like Gson, the custom properties provider and the privacy
        // dialog provider, so these work even before init.
        if (!::asyncManager.isInitialized) {
            asyncManager = AsyncManagerImpl()
        }
        return asyncManager
    }

    @JvmStatic
    fun provideEventQueue(): EventQueue {
        if (!::eventQueue.isInitialized) {
            // Building the queue also builds the sender and, through it, the shared OkHttpClient
            // and Gson, plus the remote config provider, so all of them need init first.
            eventQueue = EventQueueImpl(
                context,
                provideEventSender(),
                provideAsyncManager(),
                provideRemoteConfigProvider()
            )
        }
        return eventQueue
    }

    @JvmStatic
    fun provideEventSender(): EventSender {
        if (!::eventSender.isInitialized) {
            // The field holds the concrete DefaultEventSender while callers see only the
            // EventSender interface.
            eventSender = DefaultEventSender(provideOkHttpClient(), provideGson())
        }
        return eventSender
    }

    @JvmStatic
    fun provideEventTracker(): EventTracker {
        if (!::eventTracker.isInitialized) {
            // One call builds the queue, user id, device info, custom properties and consent
            // objects if they are missing, and all of them share the one RemoteConfigProvider.
            eventTracker = EventTrackerImpl(
                provideRemoteConfigProvider(),
                provideEventQueue(),
                provideUserIdProvider(),
                provideDeviceInfoRetriever(),
                provideCustomPropertiesProvider(),
                provideConsentManager()
            )
        }
        return eventTracker
    }

    @JvmStatic
    fun provideAudienceRetriever(): AudienceRetriever {
        if (!::audienceRetriever.isInitialized) {
            // Uses the same HTTP client, async manager and remote config instance as the event
            // path, so client settings such as pinning apply here too.
            audienceRetriever = AudienceRetrieverImpl(
                provideOkHttpClient(),
                provideGson(),
                provideAsyncManager(),
                provideRemoteConfigProvider()
            )
        }
        return audienceRetriever
    }

    @JvmStatic
    fun providePrivacyWebDialogProvider(): OpePrivacyWebDialogProvider {
        if (!::privacyWebDialogProvider.isInitialized) {
            privacyWebDialogProvider = OpePrivacyWebDialogProvider()
        }
        return privacyWebDialogProvider
    }

    @JvmStatic
    fun provideUserIdProvider(): UserIdProvider {
        if (!::userIdProvider.isInitialized) {
            // Consent comes from provideConsentManager, which is built on the same
            // RemoteConfigProvider this call passes in.
            userIdProvider = UserIdProviderImpl(
                context,
                provideAsyncManager(),
                provideRemoteConfigProvider(),
                provideConsentManager()
            )
        }
        return userIdProvider
    }

    @JvmStatic
    fun provideRemoteConfigProvider(): RemoteConfigProvider {
        if (!::remoteConfigProvider.isInitialized) {
            // configUrl and remoteConfigDefaults are read once here, and a later init call does
            // not affect this object once it exists.
            remoteConfigProvider = RemoteConfigProviderImpl(
                configUrl,
                remoteConfigDefaults,
                provideAsyncManager(),
                provideOkHttpClient()
            )
        }
        return remoteConfigProvider
    }

    @JvmStatic
    fun provideGson(): Gson {
        if (!::gson.isInitialized) {
            gson = Gson()
        }
        return gson
    }

    @JvmStatic
    fun provideOkHttpClient(): OkHttpClient {
        if (!::okHttpClient.isInitialized) {
            // OkHttp's CertificatePinner checks only hosts matching the added pattern, so requests
            // from this client to other hosts are not pinned.
            okHttpClient = if (isPinningEnabled) {
                // The pin is the value returned by SHA256Extractor.extract(), and the pinner is
                // added on top of the common builder settings.
                val certificatePinner = CertificatePinner.Builder()
                    .add("tagger.tracking.example", provideSHA256Extractor().extract())
                    .build()

                provideOkHttpClientBuilder()
                    .certificatePinner(certificatePinner)
                    .build()
            } else {
                provideOkHttpClientBuilder().build()
            }
        }
        return okHttpClient
    }

    /**
     * Returns a new builder on each call rather than a cached one, so callers can add settings
     * without touching the shared client. Every builder carries the 60-second timeouts and an
     * OpeInterceptor built from the stored Context.
     */
    @JvmStatic
    fun provideOkHttpClientBuilder(): OkHttpClient.Builder =
        OkHttpClient.Builder()
            .connectTimeout(OPE_TAGGER_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(OPE_TAGGER_TIMEOUT, TimeUnit.SECONDS)
            .addInterceptor(OpeInterceptor(context))

    @JvmStatic
    fun provideSHA256Extractor(): SHA256Extractor {
        if (!::sha256Extractor.isInitialized) {
            sha256Extractor = SHA256Extractor(context)
        }
        return sha256Extractor
    }

    @JvmStatic
    fun provideCustomPropertiesProvider(): CustomPropertiesProvider {
        if (!::customPropertiesProvider.isInitialized) {
            customPropertiesProvider = CustomPropertiesProviderImpl()
        }
        return customPropertiesProvider
    }

    @JvmStatic
    fun provideDeviceInfoRetriever(): DeviceInfoRetriever {
        if (!::deviceInfoRetriever.isInitialized) {
            deviceInfoRetriever = DeviceInfoRetriever(context)
        }
        return deviceInfoRetriever
    }

    @JvmStatic
    fun provideApplicationStateUtils(): ApplicationStateUtils {
        if (!::applicationStateUtils.isInitialized) {
            // Uses the process-wide lifecycle owner instead of the stored Context, so it does not
            // depend on init.
            applicationStateUtils = ApplicationStateUtilsImpl(ProcessLifecycleOwner.get())
        }
        return applicationStateUtils
    }

    @JvmStatic
    fun provideInitSdkTracker(): InitSdkTracker {
        if (!::initSdkTracker.isInitialized) {
            // Reuses the cached event tracker, user id provider and device info retriever rather
            // than building copies.
            initSdkTracker = InitSdkTracker(
                provideEventTracker(),
                provideUserIdProvider(),
                provideDeviceInfoRetriever()
            )
        }
        return initSdkTracker
    }

    @JvmStatic
    fun provideAppCheckManager(): AppCheckManager {
        if (!::appCheckManager.isInitialized) {
            // Gets the same user id provider that the event tracker and init tracker use.
            appCheckManager = AppCheckManagerImpl(provideUserIdProvider())
        }
        return appCheckManager
    }

    @JvmStatic
    fun provideConsentManager(): ConsentManager {
        if (!::consentManager.isInitialized) {
            // Depends only on the remote config provider. Because the user id provider and event
            // tracker both call this method, there is one consent instance shared between them.
            consentManager = ConsentManagerImpl(provideRemoteConfigProvider())
        }
        return consentManager
    }
}
