package com.obverel.mobile.android.internal.utils.privacy

import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import com.obverel.mobile.android.Ope

/**
 * Manager class for opt-out web pages,
 * responsible for managing states and communication between web page and SDK.
 */
internal class OpePrivacyWebManager {

    /**
     * JS interface for communication between
     * web page script and SDK.
     */
    private val jsInterface = object {
        /**
         * JS function onClick
         * called when button is clicked
         */
        @JavascriptInterface
        fun onClick() {
            // The comparison ignores case, and any state other than "Opt-in" counts as opt-out; if
            // onClick runs before the state is read, the lateinit property throws.
            if (jsOptButtonState.lowercase() == OPT_IN_BUTTON_NAME.lowercase()) {
                Ope.enable()
            } else {
                Ope.disable()
            }
            // The callback runs after Ope is enabled or disabled, whichever branch was taken.
            resultCallback?.invoke()
        }
    }

    /**
     * String state of opt-in/opt-out button
     * in web page.
     */
    private lateinit var jsOptButtonState: String

    /**
     * Callback which is invoked when user clicks
     * on opt-in/opt-out button in web page.
     */
    private var resultCallback: (() -> Unit)? = null

    /**
     * Show opt-out page in [webView]
     * specified by [url].
     */
    fun showPrivacyPage(webView: WebView, url: String, resultCallback: (() -> Unit)? = null) {
        this.resultCallback = resultCallback
        webView.settings.javaScriptEnabled = true
        // The interface is added before loadUrl so the page scripts can reach it under the
        // "OptOut" name.
        webView.addJavascriptInterface(jsInterface, JS_INTERFACE_NAME)
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Both scripts run only after the page has finished loading, since they need the
                // button elements to exist.
                view?.evaluateJavascript(jsGetOptButtonState()) {
                    setJsOptButtonState(it)
                }

                // The click listener is installed without waiting for the state script's result,
                // so a very early click may hit an unset state.
                view?.evaluateJavascript(
                    jsClickListener(),
                    null
                )
            }
        }

        webView.loadUrl(url)
    }

    /**
     * Set javascript state of opt-in/
     * opt-out button in web page.
     */
    fun setJsOptButtonState(recentState: String) {
        // evaluateJavascript returns a JSON string value such as "\"Opt-in\"", so the first and
        // last characters (the quotes) are dropped; input shorter than 2 characters throws.
        this.jsOptButtonState = recentState.substring(1, recentState.length - 1)
    }

    /**
     * Javascript code for managing click listener
     * in web page. Uses the page's doRequest and
     * getFormData js functions.
     */
    private fun jsClickListener(): String {
        // The interface call runs before the page request, so the SDK state changes even if the
        // request fails.
        return """javascript:
            var button = $OPT_OUT_BUTTON ?? $OPT_IN_BUTTON;
            button.onclick = function() {
                $JS_INTERFACE_NAME.onClick();
                if (button.value == '$OPT_OUT_BUTTON_NAME') {
                    doRequest('POST', '/acme/v2/tagger/delete', getFormData('requestDeletionForm'));
                } else {
                    doRequest('DELETE', '/acme/v2/tagger/optout');
                };
            };      """
    }


    /**
     * Javascript code for obtaining
     * current value of opt-in/opt-out button in web page.
     */
    private fun jsGetOptButtonState(): String {
        return """javascript:
            var button = $OPT_OUT_BUTTON ?? $OPT_IN_BUTTON;
            button.value;"""
    }

    /**
     * Companion object containing
     * useful constants for this class.
     */
    companion object {
        /**
         * Name of the JS interface
         */
        private const val JS_INTERFACE_NAME = "OptOut"

        /**
         * Script expression selecting the opt-out button
         */
        private const val OPT_OUT_BUTTON = "document.getElementById('optOut')"

        /**
         * Script expression selecting the opt-in button
         */
        private const val OPT_IN_BUTTON = "document.getElementById('optIn')"

        /**
         * Displayed text of opt-out button in web page
         */
        private const val OPT_OUT_BUTTON_NAME = "Opt-out"

        /**
         * Displayed text of opt-in button in web page
         */
        private const val OPT_IN_BUTTON_NAME = "Opt-in"
    }
}
