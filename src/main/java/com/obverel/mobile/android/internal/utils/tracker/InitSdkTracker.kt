/*
 * logInit starts the advertising id fetch. In its callback it copies the device info model, fills
 * in the fetched id and the limit-ad-tracking flag, converts the copy into a payload and passes it
 * to EventTracker.trackEvent under the init event name.
 */
package com.obverel.mobile.android.internal.utils.tracker

import com.obverel.mobile.android.Config
import com.obverel.mobile.android.internal.extensions.toEventPayload
import com.obverel.mobile.android.internal.utils.userid.UserIdProvider

/**
 * Records the device info together with the advertising id once it is fetched
 * and sends it as the "initSdk" event.
 */
internal class InitSdkTracker(
    private val eventTracker: EventTracker,
    private val advertisingIdProvider: UserIdProvider,
    private val deviceInfoRetriever: DeviceInfoRetriever
) {

    fun logInit() {

        // The callback ignores its arguments and reads the id and the flag back from the provider
        // instead.
        advertisingIdProvider.fetchAdvertisingId { _, _ ->
            val isLimitAdTrackingEnabled = advertisingIdProvider.isLimitAdTrackingEnabled
            deviceInfoRetriever
                .deviceInfoModel
                .copy(
                    isLimitAdTrackingEnabled = isLimitAdTrackingEnabled,
                    aaid = advertisingIdProvider.advertisingId
                ).toEventPayload().let { payload ->
                    eventTracker.trackEvent(Config.Event.Name.INIT_SDK, customPayload = payload)
                }
        }

    }

}
