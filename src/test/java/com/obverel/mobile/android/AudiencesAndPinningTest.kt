/*
 * Tests the audiences fetch against an HTTPS profiles server, and the certificate pins built when
 * pinning is on. setUp resets the SDK, starts a TrackingServer whose config names localhost as the
 * profiles endpoint, and serves MockWebServer over TLS on port 443, the default https port. It
 * uses a key store kept next to the JVM's trust store. fetch starts the SDK and waits until the
 * remote config has an endpoint. It then waits for the listener and returns the answer together
 * with whether it arrived on the main thread.
 */
package com.obverel.mobile.android

import android.content.Context
import android.os.Looper
import com.obverel.mobile.android.external.RemoteConfigDefaults
import com.obverel.mobile.android.external.exception.OpeException
import com.obverel.mobile.android.external.utils.audiences.AudiencesListener
import com.obverel.mobile.android.internal.di.OpeServiceLocator
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.util.Base64
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AudiencesAndPinningTest {
    private lateinit var server: TrackingServer
    private val context: Context = RuntimeEnvironment.getApplication()

    /** The audiences endpoint: https://localhost on port 443, with the certificate the JVM trusts. */
    private val profiles = MockWebServer()

    @Before
    fun setUp() {
        resetSdk()
        server = TrackingServer("""{"cmp-check":"backend","profileAPIEndpoint":"localhost"}""")
        val keyStore = KeyStore.getInstance("PKCS12").apply {
            // The key store is server.p12 in the trust store's directory, so the
            // javax.net.ssl.trustStore property has to be set for the run.
            val dir = File(System.getProperty("javax.net.ssl.trustStore")).parentFile
            FileInputStream(File(dir, "server.p12")).use { load(it, "changeit".toCharArray()) }
        }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, "changeit".toCharArray())
        // Only key managers are given; null trust managers and a null random source make the
        // context use the defaults.
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        profiles.useHttps(tls.socketFactory, false)
        profiles.start(443)
    }

    @After
    fun tearDown() {
        server.close()
        profiles.shutdown()
    }

    /** Fetches audiences for [pageUrl] and returns what the listener got, and on which thread. */
    private fun fetch(pageUrl: String = "https://example.com/a b"): Pair<Any, Boolean> {
        Ope.start(context, "acme", true, RemoteConfigDefaults(), server.configUrl)
        // Without this wait, fetchAudiences could run before the config has supplied an endpoint.
        awaitTrue { OpeServiceLocator.provideRemoteConfigProvider().getRemoteConfig()?.profileAPIEndpoint != null }
        var answer: Pair<Any, Boolean>? = null
        val onMain = { Looper.myLooper() == Looper.getMainLooper() }
        Ope.fetchAudiences(pageUrl, object : AudiencesListener {
            override fun onSuccess(payload: Map<String, Any?>) { answer = payload to onMain() }
            override fun onError(error: Throwable) { answer = error to onMain() }
        })
        awaitTrue { answer != null }
        return answer!!
    }

    @Test
    fun audiencesAreFetchedWithTheStoredConsentAndAnsweredOnTheMainThread() {
        // This is the default preferences file name, opened in mode 0 (private). commit writes it
        // before fetch reads consent.
        context.getSharedPreferences(context.packageName + "_preferences", 0).edit()
            .putInt("IABTCF_gdprApplies", 1).putString("IABTCF_TCString", "CPtc").commit()
        profiles.enqueue(MockResponse().setBody("""{"audiences":["sports"]}"""))

        assertEquals(mapOf("audiences" to listOf("sports")) to true, fetch())
        val request = profiles.takeRequest()
        // The page URL is percent-encoded: ":" becomes %3A, "/" becomes %2F and the space becomes
        // %20. gdpr_applies and consent_string come from the preferences written above.
        assertEquals("/v1/targeting?url=https%3A%2F%2Fexample.com%2Fa%20b&gdpr_applies=1&consent_string=CPtc", request.path)
    }

    @Test
    fun audienceErrorsReachTheListener() {
        // Each answer is closed, so its connection goes back to the pool idle.
        val pool = { OpeServiceLocator.provideOkHttpClient().connectionPool }
        // Once every response body is closed, every pooled connection is idle, so the idle count
        // equals the total count.
        val closed = { awaitTrue { pool().idleConnectionCount() == pool().connectionCount() } }
        profiles.enqueue(MockResponse().setResponseCode(500).setBody("busy"))
        // A 500 answer reaches the listener as an OpeException that carries the status code.
        assertEquals(500, (fetch().first as OpeException).errorCode)
        assertTrue(closed())
        profiles.enqueue(MockResponse().setBody("[1, 2]"))
        // A JSON array where an object is expected is reported as an error.
        assertTrue(fetch().first is Throwable && closed())
        profiles.enqueue(MockResponse())
        // An empty 200 body is reported as an error too.
        assertTrue(fetch().first is Throwable)

        resetSdk()
        profiles.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST))
        // The server drops the socket after reading the request, so the listener gets an
        // IOException.
        assertTrue(fetch().first is IOException)
    }

    @Test
    fun pinningPinsTheBundledCertificateAndLetsOtherHostsThrough() {
        Ope.start(context, "acme", true, RemoteConfigDefaults(), server.configUrl, isPinningEnable = true)
        server.nextEvent("initSdk")!!

        val certificate = File("src/main/res/raw/ope.pem").inputStream().use {
            CertificateFactory.getInstance("X.509").generateCertificate(it)
        }
        // The pin is the base64 of the SHA-256 of the certificate's encoded public key (its
        // SubjectPublicKeyInfo), the form that OkHttp's sha256/ pins use.
        val pin = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(certificate.publicKey.encoded))
        val pins = OpeServiceLocator.provideOkHttpClient().certificatePinner.pins
        // Exactly one pin is expected. substringAfter returns the whole string when it holds no
        // "pin=", so the comparison works with either form of Pin.toString.
        assertEquals(listOf("tagger.tracking.example" to "sha256/$pin"), pins.map { it.pattern to it.toString().substringAfter("pin=") })
    }
}
