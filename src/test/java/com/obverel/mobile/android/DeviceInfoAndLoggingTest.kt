/*
 * Checks the device fields that the initSdk event carries, and that the SDK's console output
 * follows the logging flag given to start. Each test runs on a reset SDK with a fresh
 * TrackingServer. initSdk starts the SDK and returns the first initSdk event the server receives.
 * The device category is switched through a Robolectric qualifier and through the UI mode
 * manager's mode type.
 */
package com.obverel.mobile.android

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import com.obverel.mobile.android.external.RemoteConfigDefaults
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class DeviceInfoAndLoggingTest {
    private lateinit var server: TrackingServer
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        resetSdk()
        server = TrackingServer("""{"cmp-check":"backend"}""")
    }

    @After
    fun tearDown() = server.close()

    /**
     * log is passed as start's third argument, the flag that turns console logging on or off.
     */
    private fun initSdk(log: Boolean = true): JSONObject {
        Ope.start(context, "acme", log, RemoteConfigDefaults(), server.configUrl)
        return server.nextEvent("initSdk")!!
    }

    @Test
    fun initSdkCarriesTheDeviceInfo() {
        val init = initSdk()
        assertEquals(context.packageName, init.getString("ope_android_app_id"))
        assertEquals("Mobile", init.getString("device_category"))
        assertEquals("Android", init.getString("system_name"))
        assertEquals("Android ${android.os.Build.VERSION.RELEASE}", init.getString("system_full_name"))
        assertTrue(init.getInt("cores") > 0 && init.getInt("screen_width_px") > 0 && init.has("time_zone"))
        assertTrue(init.getBoolean("is_limit_ad_tracking_enabled"))
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun tabletIsReportedUnderSw600dp() {
        assertEquals("Tablet", initSdk().getString("device_category"))
    }

    @Test
    fun televisionModeIsReportedAsTv() {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        // The mode is set before the SDK starts, because the initSdk event is built during start.
        shadowOf(uiModeManager).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        val init = initSdk()
        assertEquals("TV", init.getString("device_category"))
        assertEquals("Android TV", init.getString("platform"))
    }

    @Test
    fun logOutputFollowsShouldLogToConsole() {
        for (log in listOf(false, true)) {
            val out = ByteArrayOutputStream()
            val console = System.out
            // The autoflushing PrintStream captures everything the SDK prints while the SDK runs.
            System.setOut(PrintStream(out, true))
            try {
                initSdk(log)
                Ope.trackEvent("purchase")
                server.nextEvent("purchase")!!
                // Draining the worker lets background logging finish before System.out is
                // restored.
                drainWorker()
            } finally {
                // Restoring in finally puts the console back even when a wait or assertion fails.
                System.setOut(console)
            }
            assertEquals(log, out.toString().contains("EventQueue add event"))
            assertEquals(log, out.toString().contains("configWasRead"))
            // A second start is ignored unless the SDK is reset first (see EventPipelineTest), so
            // each round resets before the next.
            resetSdk()
        }
    }
}
