/*
 * Tests the privacy dialog. The client's page loads in a WebView with JavaScript on, its button
 * enables or disables the SDK and calls back, and showing the dialog before start throws. Each
 * test resets the SDK and uses a fresh TrackingServer and a resumed activity. showPage starts the
 * SDK, shows the dialog, idles the main looper so the fragment is added, and returns its WebView.
 * clickButton answers the SDK's button-state script through a WebView subclass and then calls the
 * registered OptOut object's onClick.
 */
package com.obverel.mobile.android

import android.content.Context
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.obverel.mobile.android.external.RemoteConfigDefaults
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrivacyPageTest {
    private lateinit var server: TrackingServer
    private lateinit var activity: FragmentActivity

    @Before
    fun setUp() {
        resetSdk()
        server = TrackingServer()
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    }

    @After
    fun tearDown() = server.close()

    /** Shows the privacy page and returns its WebView, with the button click [onResult] counts. */
    private fun showPage(onResult: () -> Unit = {}): WebView {
        Ope.start(activity, "acme", false, RemoteConfigDefaults(), server.configUrl)
        Ope.showPrivacyWebView(activity.supportFragmentManager, onResult)
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("PRIVACY_DIALOG_TAG") as DialogFragment
        return dialog.requireView().findViewById(R.id.ospWebView)
    }

    /** Plays the page: it finishes loading, answers the button-state script, and its button is clicked. */
    private fun clickButton(webView: WebView, buttonValue: String) {
        val page = object : WebView(activity as Context) {
            override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
                callback?.onReceiveValue("\"$buttonValue\"")
            }
        }
        shadowOf(webView).webViewClient.onPageFinished(page, shadowOf(webView).lastLoadedUrl)
        val optOut = shadowOf(webView).getJavascriptInterface("OptOut")
        optOut.javaClass.getMethod("onClick").apply { isAccessible = true }.invoke(optOut)
    }

    @Test
    fun privacyDialogLoadsThePageOfTheClientAndItsButtonEnablesTheSdk() {
        var results = 0
        val webView = showPage { results++ }

        // The page path is built from the client id given to start.
        assertEquals("https://tagger.opecloud.com/acme/privacy-policy.html", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        // The SDK is disabled first, so the Opt-in click has to turn it back on.
        Ope.disable()
        clickButton(webView, "Opt-in")
        assertTrue(Ope.isEnabled())
        // The callback runs once for the one click.
        assertEquals(1, results)
    }

    @Test
    fun optOutButtonDisablesTheSdk() {
        val webView = showPage()
        clickButton(webView, "Opt-out")
        assertFalse(Ope.isEnabled())
    }

    @Test
    fun privacyPageNeedsStart() {
        // Before start, the SDK's late-initialized state is unset. Reading it raises Kotlin's
        // UninitializedPropertyAccessException.
        assertThrows(UninitializedPropertyAccessException::class.java) {
            Ope.showPrivacyWebView(activity.supportFragmentManager)
        }
    }
}
