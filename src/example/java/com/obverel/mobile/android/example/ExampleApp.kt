/*
 * Runs the SDK's public calls in the order an app would, as one Robolectric test, and prints what
 * the app sees after each step. Events go to a tracking server on localhost. Between steps,
 * runMainLoop lets the main looper run in real time, so posted work and network answers can land
 * before the next call. start must come first, because every later call acts on the SDK it set up.
 * The privacy dialog is looked up only after the loop has run. Its WebView runs no script, so
 * clickPrivacyButton answers the SDK's script and presses the button itself.
 */
package com.obverel.mobile.android.example

import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import androidx.startup.InitializationProvider
import com.obverel.mobile.android.Ope
import com.obverel.mobile.android.R
import com.obverel.mobile.android.external.OpeKey
import com.obverel.mobile.android.external.RemoteConfigDefaults
import com.obverel.mobile.android.external.utils.appcheck.GdprRequestType
import com.obverel.mobile.android.external.utils.appcheck.GdprResult
import com.obverel.mobile.android.external.utils.audiences.AudiencesListener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README example: an app using the SDK, run under Robolectric (Android's stand-in here)
 * against the tracking-server stand-in that scripts/run-example.sh starts on this machine.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {
    private val configUrl = "http://localhost:${System.getProperty("stub.port", "8085")}/mobile-sdk/config.json"

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // Android starts the providers of the app's merged manifest (ProcessLifecycleOwner's among them).
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        // A consent tool stores the IAB TCF values in the app's default preferences.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putInt("IABTCF_gdprApplies", 1)
            .putString("IABTCF_TCString", "CPexampleTCString")
            .putString("IABTCF_VendorConsents", "0".repeat(91) + "1")
            .putString("IABTCF_PurposeConsents", "1111111111")
            .apply()
        // setup() takes the activity through create, start and resume. Its fragment manager later
        // hosts the privacy dialog.
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup()

        // Passing false as the third argument keeps the SDK's own console logging off, so the
        // printed lines are mostly the app's.
        Ope.start(app, "acme", false, RemoteConfigDefaults(), configUrl)
        // Tracked before the user id is in: held, then sent with it.
        Ope.trackPageView("pageview", mapOf(OpeKey.ITEM_URI to "app://home"))
        // Two seconds give the config fetch and initSdk time to finish, so the held page view can
        // go out with the user id.
        runMainLoop(2)
        Ope.trackEvent("purchase", mapOf(OpeKey.ITEM_URI to "app://cart"), mapOf("amount" to 3, "currency" to "EUR"))
        // With sendImmediately = false the event stays in the queue until sendPendingEvents is
        // called below.
        Ope.trackEvent("wishlist", customPayload = mapOf("item" to "socks"), sendImmediately = false)
        runMainLoop(1)
        println("[app] canTrack=${Ope.canTrack()}; wishlist is queued; sending pending events")
        Ope.sendPendingEvents()
        runMainLoop(1)

        Ope.login("jane@example.com", "email")
        Ope.setCustomProperty("plan", "gold")
        runMainLoop(1)
        Ope.trackEvent("login", customPayload = mapOf("method" to "password"))
        runMainLoop(1)

        Ope.disable()
        println("[app] disabled: isEnabled=${Ope.isEnabled()} canTrack=${Ope.canTrack()}; this event is dropped")
        Ope.trackEvent("while-disabled")
        Ope.enable()
        println("[app] enabled again: isEnabled=${Ope.isEnabled()} canTrack=${Ope.canTrack()}")
        Ope.clearAllCustomProperties()
        Ope.trackEvent("after-enable")
        runMainLoop(1)

        // The result is destructured into a function name and its data. Here they are only
        // printed.
        val (function, data) = Ope.gdprRequestFirebaseFunc(GdprRequestType.Access("jane@example.com", "en"))
        println("[app] GDPR request: $function $data")
        // The cast relies on an exception turning into GdprResult.Error. Its error wraps the
        // exception, so the message reads back as offline.
        val failed = Ope.gdprRequestHandleResponse(IllegalStateException("offline")) as GdprResult.Error
        val done = Ope.gdprRequestHandleResponse(mapOf("status" to "ok"))
        println("[app] GDPR answers: Error(${failed.error.exception?.message}), ${done::class.simpleName}")
        Ope.logout()
        runMainLoop(1)

        // The listener is answered after the network call, so two seconds of main loop follow to
        // let its answer print.
        Ope.fetchAudiences("https://example.com/article", object : AudiencesListener {
            override fun onSuccess(payload: Map<String, Any?>) = println("[app] audiences: $payload")
            override fun onError(error: Throwable) = println("[app] audiences failed: $error")
        })
        runMainLoop(2)

        // The trailing lambda runs when a button on the page is clicked, and it prints the SDK's
        // state at that moment.
        Ope.showPrivacyWebView(activity.get().supportFragmentManager) {
            println("[app] privacy choice made: isEnabled=${Ope.isEnabled()}")
        }
        runMainLoop(1)
        // The tag has to match the one under which the SDK adds its dialog.
        val dialog = activity.get().supportFragmentManager.findFragmentByTag("PRIVACY_DIALOG_TAG") as DialogFragment
        val webView = dialog.requireView().findViewById<WebView>(R.id.ospWebView)
        println("[app] privacy page shown: ${shadowOf(webView).lastLoadedUrl}")
        // Opt-out is clicked first and Opt-in last, so the SDK ends enabled and each click prints
        // the state it left.
        for (button in listOf("Opt-out", "Opt-in")) {
            println("[app] the user clicks $button")
            clickPrivacyButton(webView, button)
        }
        // Pause and stop move the process to the background before the activity is destroyed.
        activity.pause().stop().destroy()
    }

    /**
     * Robolectric's WebView runs no page script, so this plays the privacy page's part: it finishes
     * loading, answers the SDK's button-state script with [button], and its button calls OptOut.onClick().
     */
    private fun clickPrivacyButton(webView: WebView, button: String) {
        // evaluateJavascript hands back results as JSON. Wrapping the label in quotes makes it
        // read like a string the page's script returned.
        val page = object : WebView(webView.context) {
            override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
                callback?.onReceiveValue("\"$button\"")
            }
        }
        // The WebView client the SDK installed is called directly with the subclass, so its
        // button-state script is answered by the override above.
        shadowOf(webView).webViewClient.onPageFinished(page, shadowOf(webView).lastLoadedUrl)
        val optOut = shadowOf(webView).getJavascriptInterface("OptOut")
        // onClick is looked up by reflection on the object registered as OptOut. isAccessible lets
        // the call through even if its class is not public here.
        optOut.javaClass.getMethod("onClick").apply { isAccessible = true }.invoke(optOut)
    }

    /** Lets the app's main thread run for [seconds], as Android's would. */
    private fun runMainLoop(seconds: Int) {
        // The looper is idled every 20 ms until the wall clock reaches end. In paused mode
        // Robolectric runs posted tasks only when idled, while network threads run in real time.
        // For example, seconds = 2 gives about 100 idle passes.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
