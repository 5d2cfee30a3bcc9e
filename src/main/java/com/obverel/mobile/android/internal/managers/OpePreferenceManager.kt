/*
 * Stores the SDK's persisted settings in the app's default SharedPreferences: an enable switch,
 * IAB consent values, a cached remote config and a login id. init must run before any other
 * member, because every accessor reads the lateinit field and throws if it is unset. Writes go
 * through the save extensions, so they are applied asynchronously.
 */
package com.obverel.mobile.android.internal.managers

import android.content.Context
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

import com.obverel.mobile.android.Config.Consent
import com.obverel.mobile.android.Config.PreferenceKeys
import com.obverel.mobile.android.internal.di.OpeServiceLocator
import com.obverel.mobile.android.internal.extensions.saveBoolean
import com.obverel.mobile.android.internal.extensions.saveInt
import com.obverel.mobile.android.internal.extensions.saveString

import kotlin.jvm.JvmStatic

internal object OpePreferenceManager {

    private const val PREFERENCE_OPE_KEY_IS_ENABLED = "OPE_IS_ENABLED_PREFERENCE"
    private const val PREFERENCE_OPE_KEY_REMOTE_CONFIG = "OPE_REMOTE_CONFIG_PREFERENCE"
    /**
     * Shared process-wide by the object singleton and assigned only once, by init.
     */
    private lateinit var preferenceManager: SharedPreferences

    @JvmStatic
    fun init(context: Context) {
        // Repeated calls keep the first instance, so a context passed in a later call is ignored.
        if (::preferenceManager.isInitialized) return
        preferenceManager = PreferenceManager.getDefaultSharedPreferences(context)
    }

    @JvmStatic
    fun removeByKey(key: String) {
        preferenceManager.edit().remove(key).apply()
    }

    @JvmStatic
    fun contains(key: String): Boolean = preferenceManager.contains(key)

    var isOpeEnabled: Boolean
        get() {
            // a remote config, when present, provides the default used while the app
            // has not stored its own preference
            val value =
                OpeServiceLocator.provideRemoteConfigProvider().getRemoteConfig()?.shouldDisableSdk
                    ?.not() ?: true
            // The stored value always wins. With nothing stored, a remote config whose
            // shouldDisableSdk is true gives false. A missing config or a null flag gives true.
            // The remote config is fetched on every read, even when a stored value exists.
            return preferenceManager.getBoolean(PREFERENCE_OPE_KEY_IS_ENABLED, value)
        }
        set(value) {
            preferenceManager.saveBoolean(PREFERENCE_OPE_KEY_IS_ENABLED, value)
        }

    var IABTCFTCString
        get() = preferenceManager.getString(Consent.IABTCF_TC_STRING, null)
        set(value) {
            preferenceManager.saveString(Consent.IABTCF_TC_STRING, value)
        }

    /**
     * Returns 0 when the key has never been written.
     */
    var IABTCFGDPRApplies
        get() = preferenceManager.getInt(Consent.IABTCF_GDPR_APPLIES, 0)
        set(value) {
            preferenceManager.saveInt(Consent.IABTCF_GDPR_APPLIES, value)
        }

    var IABUSPPrivacyString
        get() = preferenceManager.getString(Consent.IABUSP_PRIVACY_STRING, null)
        set(value) {
            preferenceManager.saveString(Consent.IABUSP_PRIVACY_STRING, value)
        }

    /**
     * An absent key reads as an empty string instead of null, so callers can parse the result
     * without a null check.
     */
    var IABTCFPurposeConsents
        get() = preferenceManager.getString(Consent.IABTCF_PURPOSE_CONSENTS, "") ?: ""
        set(value) {
            preferenceManager.saveString(Consent.IABTCF_PURPOSE_CONSENTS, value)
        }

    var IABTCFPurposeLegitimateInterests
        get() = preferenceManager.getString(Consent.IABTCF_PURPOSE_LEGITIMATE_INTERESTS, "") ?: ""
        set(value) {
            preferenceManager.saveString(Consent.IABTCF_PURPOSE_LEGITIMATE_INTERESTS, value)
        }

    var IABTCFVendorConsent
        get() = preferenceManager.getString(Consent.IABTCF_VENDOR_CONSENTS, "") ?: ""
        set(value) {
            preferenceManager.saveString(Consent.IABTCF_VENDOR_CONSENTS, value)
        }

    /**
     * Kept and returned as an unparsed string; null means nothing has been cached.
     */
    var remoteConfig
        get() = preferenceManager.getString(PREFERENCE_OPE_KEY_REMOTE_CONFIG, null)
        set(value) {
            preferenceManager.saveString(PREFERENCE_OPE_KEY_REMOTE_CONFIG, value)
        }

    var loginId
        get() = preferenceManager.getString(PreferenceKeys.LOGIN_ID, null)
        set(value) {
            preferenceManager.saveString(PreferenceKeys.LOGIN_ID, value)
        }
}
