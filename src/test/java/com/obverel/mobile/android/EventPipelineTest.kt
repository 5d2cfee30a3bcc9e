package com.obverel.mobile.android

import android.content.Context
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.obverel.mobile.android.external.RemoteConfigDefaults
import com.obverel.mobile.android.internal.di.OpeServiceLocator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class EventPipelineTest {
    private lateinit var server: TrackingServer
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        resetSdk()
        server = TrackingServer("""{"cmp-check":"backend","customIdentifierGeneratedUUID":"ope"}""")
    }

    @After
    fun tearDown() = server.close()

    @Test
    fun background() {
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider::class.java)
        Ope.start(context, "acme", true, RemoteConfigDefaults(), server.configUrl)
        assertNotNull(server.nextEvent("initSdk"))
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        Ope.trackEvent("queued", sendImmediately = false)
        awaitTrue { OpeServiceLocator.provideEventQueue().queue.isNotEmpty() }
        println("STATE " + androidx.lifecycle.ProcessLifecycleOwner.get().lifecycle.currentState + " " + context.packageManager.getProviderInfo(android.content.ComponentName(context, "androidx.startup.InitializationProvider"), 128).metaData)
        activity.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        println(server.nextEvent("queued"))
    }
}
