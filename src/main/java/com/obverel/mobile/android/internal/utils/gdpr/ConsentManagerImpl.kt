package com.obverel.mobile.android.internal.utils.gdpr

import com.obverel.mobile.android.Config
import com.obverel.mobile.android.external.ConsentType
import com.obverel.mobile.android.external.RemoteConfig
import com.obverel.mobile.android.internal.managers.OpePreferenceManager
import com.obverel.mobile.android.internal.utils.remoteconfig.RemoteConfigProvider

/**
 * [ConsentManager] implementation.
 * Checks if the user has consent and based on that it allows OPE code execution.
 *
 * @property remoteConfigProvider the remote config
 */
internal class ConsentManagerImpl(
    private val remoteConfigProvider: RemoteConfigProvider
) : ConsentManager {

    /**
     * Returns true if consent is present or consent checking is disabled.
     */
    override fun hasConsent(): Boolean {
        // Short-circuits, so a present consent returns true without reading cmpCheck; otherwise
        // consent passes only when cmpCheck is "backend".
        return isConsentPresent() || !shouldCheckConsent()
    }

    /**
     * Check consent from remote config and return it.
     * Returns true if all required values are present, otherwise return false.
     */
    private fun isConsentPresent(): Boolean {
        val remoteConfig = remoteConfigProvider.getRemoteConfig()
        return if (remoteConfig == null) {
            // With no remote config, vendor consent is not checked: purposes 9, 8, 7, 5 and 3 may
            // pass by consent or legitimate interest, but purpose 1 needs explicit consent.
            listOf(9, 8, 7, 5, 3).all { purpose ->
                isPurposeAllowed(purpose)
            } && OpePreferenceManager.IABTCFPurposeConsents.hasConsentForId(1)
        } else {
            // Only the TCF 2 consent type lets a GDPRApplies value of 0 bypass every other check.
            if (remoteConfig.consentType == ConsentType.TCF_2.typeString) {
                if (OpePreferenceManager.IABTCFGDPRApplies == 0) {
                    return true
                }
            }

            // vendor 92 must have consent, along with the required purposes
            OpePreferenceManager.IABTCFVendorConsent.hasConsentForId(Config.onePlusXVendorID) &&
                listOf(9, 8, 7, 5, 3).all { purpose ->
                    isPurposeAllowed(purpose)
                } && OpePreferenceManager.IABTCFPurposeConsents.hasConsentForId(1)
        }
    }

    /**
     * Check whether consent should be checked based on cmpCheck option.
     * Returns false only when cmpCheck is `backend`.
     */
    private fun shouldCheckConsent(): Boolean {
        // A null remote config yields null, which differs from "backend", so consent is checked by
        // default.
        return remoteConfigProvider.getRemoteConfig()?.cmpCheck != "backend"
    }

    /**
     * Returns true if [purpose] has either consent or legitimate interest.
     */
    private fun isPurposeAllowed(purpose: Int): Boolean {
        return OpePreferenceManager.IABTCFPurposeConsents.hasConsentForId(
            purpose
        ) || OpePreferenceManager.IABTCFPurposeLegitimateInterests.hasConsentForId(
            purpose
        )
    }

    /**
     * Determines if the consent value contains consent for a given [id].
     * [id] is the vendor or permission id, from 1.
     * Return true if `1` character is present at the [id] - 1 index, otherwise return false.
     */
    private fun String.hasConsentForId(id: Int): Boolean {
        // Ids are 1-based, so id 92 reads index 91; a string too short or a character other than
        // '1' gives false, for an empty string too.
        return getOrNull(id - 1)?.toString() == "1"
    }
}
