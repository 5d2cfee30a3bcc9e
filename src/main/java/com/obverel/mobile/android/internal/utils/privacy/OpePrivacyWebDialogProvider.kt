package com.obverel.mobile.android.internal.utils.privacy

import androidx.fragment.app.FragmentManager

/**
 * Provider responsible for setting up web dialog presentation for OPE opt-out pages.
 */
internal class OpePrivacyWebDialogProvider {

    /**
     * Show privacy page from [url] in dialog fragment.
     * @param fragmentManager to show the [OpePrivacyWebFragment]
     * @param resultCallback invoked when user picks the option and accepts it.
     */
    fun showPrivacyPage(fragmentManager: FragmentManager, url: String, resultCallback: (() -> Unit)? = null) {
        // The callback is set as a property rather than put in the arguments Bundle, so it is lost
        // if the fragment is recreated from saved state.
        OpePrivacyWebFragment.newInstance(url).apply {
            this.resultCallback = resultCallback
        }.show(fragmentManager, PRIVACY_DIALOG_TAG)
    }

    /**
     * Companion object for the dialog provider.
     */
    companion object {
        /**
         * The same tag is used for every privacy dialog shown through this provider.
         */
        const val PRIVACY_DIALOG_TAG = "PRIVACY_DIALOG_TAG"
    }
}
