package com.obverel.mobile.android.internal.utils.privacy

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.DialogFragment
import com.obverel.mobile.android.R

/**
 * A [DialogFragment] containing a [WebView] displaying opt-out page.
 */
internal class OpePrivacyWebFragment : DialogFragment() {

    /**
     * Callback that is called when user accepts that option on the
     * opt-out web page.
     */
    var resultCallback: (() -> Unit)? = null

    /**
     * The [WebView] containing the privacy configuration.
     */
    private lateinit var webView: WebView

    /**
     * Return new view of opt-out page for this fragment.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.ope_sdk_privacy_page, container, false)
    }

    /**
     * Set up the web view once the view is created.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The web view is looked up here, after inflation, so setupWebView must not run before
        // onViewCreated or the lateinit field is unset.
        webView = view.findViewById(R.id.ospWebView)
        setupWebView()
    }

    /**
     * Set up OPE opt-out page for the fragment.
     * If no URL is found an empty URL is loaded.
     */
    private fun setupWebView() {
        // A missing argument falls back to an empty URL rather than failing.
        val url: String = arguments?.getString(KEY_WEB_VIEW_FRAGMENT) ?: ""

        // A new manager per view setup means button state and callback live only as long as this
        // fragment's web view.
        val privacyWebManager = OpePrivacyWebManager()
        privacyWebManager.showPrivacyPage(webView, url, resultCallback)
    }

    /**
     * Return the dialog theme for this fragment.
     */
    override fun getTheme() = R.style.ope_sdk_DialogTheme

    companion object {
        /**
         * Argument key used to pass the privacy page URL.
         */
        private const val KEY_WEB_VIEW_FRAGMENT = "KEY_WEB_VIEW_FRAGMENT"

        /**
         * Create a new instance of [OpePrivacyWebFragment].
         *
         * @return a `OpePrivacyWebFragment` configured based on the parameters.
         */
        @JvmStatic
        fun newInstance(url: String): OpePrivacyWebFragment {
            return OpePrivacyWebFragment().apply {
                // The URL travels in the arguments Bundle, which the fragment framework restores
                // on recreation, unlike resultCallback.
                arguments = Bundle().apply {
                    putString(KEY_WEB_VIEW_FRAGMENT, url)
                }
            }
        }
    }
}
