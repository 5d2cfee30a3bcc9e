package com.obverel.mobile.android

import android.os.Looper
import android.webkit.WebView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.obverel.mobile.android.external.RemoteConfigDefaults
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrivacyPageTest {

    @Before
    fun setUp() = resetSdk()

    @Test
    fun privacyDialogLoadsThePageOfTheClient() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        Ope.start(activity, "acme", false, RemoteConfigDefaults(), "http://127.0.0.1:9/config.json")

        Ope.showPrivacyWebView(activity.supportFragmentManager)
        shadowOf(Looper.getMainLooper()).idle()

        val dialog = activity.supportFragmentManager.findFragmentByTag("PRIVACY_DIALOG_TAG") as DialogFragment
        val webView = dialog.requireView().findViewById<WebView>(R.id.ospWebView)
        assertEquals("https://tagger.opecloud.com/acme/privacy-policy.html", shadowOf(webView).lastLoadedUrl)
    }
}
