/*
 * Holds constants shared across the SDK: endpoint templates, timeouts, consent preference keys, a
 * cache limit, and preference and event parameter names. URL templates carry a placeholder that
 * callers swap for the client ID before use.
 */
package com.obverel.mobile.android

internal object Config {
    const val TAG = "Ope"

    const val onePlusXVendorID = 92

    internal object Api {
        // Customizing customer ID in base URLs
        const val CUSTOMER = "CUSTOMER"
        const val PRIVACY_PAGE_URL = "https://tagger.opecloud.com/$CUSTOMER/privacy-policy.html"
        /**
         * The placeholder appears in both host and path, and String.replace substitutes every
         * occurrence in one call.
         */
        const val EVENT_ENDPOINT = "https://$CUSTOMER.opecloud.com/$CUSTOMER/v2/native/event"

        const val REMOTE_CONFIG_URL = "https://$CUSTOMER.opecloud.com/mobile-sdk/config.json"

        const val CONN_TIMEOUT_SECONDS = 60L
        const val CONNECTION_TIMEOUT_SECONDS = 60L
    }

    object Consent {
        /**
         * These names follow the IAB TCF and US Privacy storage-key conventions.
         */
        const val IABTCF_GDPR_APPLIES = "IABTCF_gdprApplies"
        const val IABTCF_TC_STRING = "IABTCF_TCString"
        const val IABTCF_VENDOR_CONSENTS = "IABTCF_VendorConsents"
        const val IABTCF_PURPOSE_CONSENTS = "IABTCF_PurposeConsents"
        const val IABTCF_PURPOSE_LEGITIMATE_INTERESTS = "IABTCF_PurposeLegitimateInterests"
        const val IABUSP_PRIVACY_STRING = "IABUSPrivacy_String"
    }

    object Hex {
        /**
         * Index equals nibble value, so position 10 gives 'A'; the digits are uppercase.
         */
        const val HEX = "0123456789ABCDEF"
    }

    object Cache {
        const val MAX_EVENT_SIZE = 200L
    }

    object PreferenceKeys {
        const val LOGIN_ID = "ope_loginId"
    }

    object Event {
        object Name {
            const val PAGE_VIEW = "pageview"
            const val INIT_SDK = "initSdk"
        }

        object Params {
            const val OPE_USER_ID = "ope_user_id"
            const val OPE_ALT_USER_IDS = "ope_alt_user_ids"
            const val CUSTOM_VIEW_DETAILS = "custom_view_details"
            const val OPE_EVENT_TYPE = "ope_event_type"
            const val OPE_ITEM_URI = "ope_item_uri"
            const val OPE_EVENT_TIME_MS = "ope_event_time_ms"
            const val OPE_ANDROID_APP_ID = "ope_android_app_id"
            const val OPE_APP_VERSION = "ope_app_version"
            const val OPE_USP_STRING = "ope_usp_string"
            const val GDPR = "gdpr"
            const val GDPR_CONSENT = "gdpr_consent"
        }
    }

    object FirebaseFunction {
        const val NAME = "gdprAction"
    }
}
