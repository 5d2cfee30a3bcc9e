/*
 * Drives the Ope SDK end to end against a local TrackingServer: each test resets the SDK's
 * process-wide state, starts it with a remote config and a consent type, then checks the events
 * the server receives or the SDK's own answers. Consent comes from IAB keys written to the app's
 * default shared preferences, which resetSdk does not touch, so a later start within the same test
 * sees what earlier steps stored. All waiting is polling: start waits for a user id, track for an
 * event of the given type to reach the server.
 */
package com.obverel.mobile.android

import android.content.Context
import com.obverel.mobile.android.external.RemoteConfigDefaults
import com.obverel.mobile.android.external.exception.OpeException
import com.obverel.mobile.android.external.utils.appcheck.GdprRequestType
import com.obverel.mobile.android.external.utils.appcheck.GdprResult
import com.obverel.mobile.android.internal.di.OpeServiceLocator
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.PrintStream
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UserAndConsentTest {
    private lateinit var server: TrackingServer
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The IAB consent keys live in the default shared preferences file, named after the package
     * plus _preferences and opened in private mode (0).
     */
    private val prefs = context.getSharedPreferences(context.packageName + "_preferences", 0)

    @Before
    fun setUp() {
        // resetSdk runs before the new server is made, so the previous test's worker thread and
        // lifecycle observers are gone before anything starts.
        resetSdk()
        server = TrackingServer()
    }

    @After
    fun tearDown() = server.close()

    private val userId get() = OpeServiceLocator.provideUserIdProvider().userId

    /**
     * The default config sets cmp-check to backend; the tests that check client-side consent rules
     * pass "{}" instead. Returns the user id once the SDK has one, or null if none appears within
     * awaitTrue's ten seconds.
     */
    private fun start(config: String = """{"cmp-check":"backend"}""", consentType: String? = null): String? {
        server.config = config
        Ope.start(context, "acme", true, RemoteConfigDefaults(consentType = consentType), server.configUrl)
        awaitTrue { userId != null }
        return userId
    }

    private fun track(type: String): JSONObject? {
        Ope.trackEvent(type)
        return server.nextEvent(type)
    }

    /** Runs [change] and waits for the user id that it brings. */
    private fun changeUser(change: () -> Unit) {
        val before = userId
        change()
        // The result is not checked: if the id never changes, this returns after ten seconds and
        // the test fails at its own assertions.
        awaitTrue { userId != before }
    }

    @Test
    fun disabledSdkSendsNothingUntilEnabled() {
        start()
        server.nextEvent("initSdk")!!
        // Queued rather than sent, and drainWorker lets the worker store it before disable runs.
        Ope.trackEvent("queued", sendImmediately = false)
        drainWorker()
        Ope.disable()
        assertFalse(Ope.isEnabled() || Ope.canTrack())
        Ope.trackEvent("dropped")
        Ope.sendPendingEvents()
        drainWorker()
        // Neither the dropped event nor the queued one went out while the SDK was disabled.
        assertTrue(server.events.isEmpty())

        Ope.enable()
        Ope.sendPendingEvents()
        // Only the queued event arrives after enabling; the event tracked while disabled was not
        // kept.
        assertEquals("queued", server.nextEvent()!!.getString("ope_event_type"))
        assertTrue(server.events.isEmpty())
    }

    @Test
    fun remoteShouldDisableSdkCountsOnlyWithoutAStoredFlag() {
        server.config = """{"cmp-check":"backend","shouldDisableSdk":true}"""
        Ope.start(context, "acme", true, RemoteConfigDefaults(cmpCheckSide = "backend"), server.configUrl)
        // The remote shouldDisableSdk flag turns the SDK off once the config is fetched; after
        // Ope.enable, isEnabled answers true, while canTrack still answers false.
        assertTrue(awaitTrue { !Ope.isEnabled() })
        Ope.enable()
        assertTrue(Ope.isEnabled())
        assertFalse(Ope.canTrack())
    }

    @Test
    fun storedConsentLetsEventsThroughAndItsAbsenceDropsThemWithAReason() {
        start(config = "{}", consentType = "tcf2")
        prefs.edit().putInt("IABTCF_gdprApplies", 1).commit()
        val out = ByteArrayOutputStream()
        val console = System.out
        // The missing-consent message goes to System.out, so it is captured; drainWorker runs
        // inside the try so the worker has logged before the stream is restored.
        System.setOut(PrintStream(out, true))
        try {
            Ope.trackEvent("dropped")
            drainWorker()
        } finally {
            System.setOut(console)
        }
        assertTrue(out.toString().contains("User consent missing. Ignore tracking event: dropped"))

        // A 92-character vendor string with only position 92 set, plus all nine purposes, is
        // enough consent for the next event.
        prefs.edit().putString("IABTCF_VendorConsents", "0".repeat(91) + "1")
            .putString("IABTCF_PurposeConsents", "111111111").commit()
        assertEquals(1, track("sent")!!.getInt("gdpr"))
        // No second event follows: the event dropped for missing consent was not queued for later.
        assertTrue(server.events.isEmpty())
    }

    @Test
    fun consentRules() {
        start(config = "{}", consentType = "tcf2")
        // Writes all four keys on every call so no value lingers from the previous case, then
        // returns the SDK's answer.
        fun consent(gdprApplies: Int, vendors: String, purposes: String, interests: String = ""): Boolean {
            prefs.edit().putInt("IABTCF_gdprApplies", gdprApplies).putString("IABTCF_VendorConsents", vendors)
                .putString("IABTCF_PurposeConsents", purposes)
                .putString("IABTCF_PurposeLegitimateInterests", interests).commit()
            return Ope.canTrack()
        }
        val vendor92 = "0".repeat(91) + "1"
        // The cases show the tcf2 rules: gdprApplies 0 allows tracking; otherwise position 92 of
        // the vendor string must be 1 (a 1 at position 93 fails), purpose 1 needs consent, since a
        // legitimate interest for it fails, and purposes 3, 5, 7, 8 and 9 each need consent or
        // legitimate interest; "101010011" fails because purpose 7 is 0.
        assertTrue(consent(0, "", ""))
        assertTrue(consent(1, vendor92, "101010111"))
        assertTrue(consent(1, vendor92, "1", "001010111"))
        assertFalse(consent(1, vendor92, "001010111", "101010111"))
        assertFalse(consent(1, "0".repeat(92) + "1", "111111111"))
        assertFalse(consent(1, vendor92, "101010011"))

        resetSdk()
        // With usp and an empty config, gdprApplies 0 refuses tracking; with cmp-check backend the
        // same type allows it even with gdprApplies 1 and empty strings.
        start(config = "{}", consentType = "usp")
        assertFalse(consent(0, "", ""))
        resetSdk()
        start(config = """{"cmp-check":"backend"}""", consentType = "usp")
        assertTrue(consent(1, "", ""))
    }

    @Test
    fun consentFieldsFollowTheConsentType() {
        // All keys are stored before start, so only the consent type decides which consent fields
        // an event carries.
        prefs.edit().putInt("IABTCF_gdprApplies", 1).putString("IABTCF_TCString", "CPtc")
            .putString("IABUSPrivacy_String", "1YNN").commit()
        start(consentType = "usp")
        val usp = track("usp")!!
        assertEquals("1YNN", usp.getString("ope_usp_string"))
        assertFalse(usp.has("gdpr") || usp.has("gdpr_consent"))

        resetSdk()
        start(consentType = "implied")
        val implied = track("implied")!!
        assertFalse(implied.has("ope_usp_string") || implied.has("gdpr"))
    }

    @Test
    fun loginSetsTheUserIdUntilLogout() {
        // The id returned here is the generated one, which shows up as the alternative id once
        // logged in.
        val uuidUserId = start("""{"cmp-check":"backend","customIdentifierGeneratedUUID":"ope"}""")
        changeUser { Ope.login("jane", "crm") }
        val loggedIn = track("a")!!
        assertEquals("crm:jane", loggedIn.getString("ope_user_id"))
        assertEquals(uuidUserId, loggedIn.getString("ope_alt_user_ids"))

        resetSdk()
        // The login outlives resetSdk, so start reads it back from storage.
        assertEquals("crm:jane", start())
        changeUser { Ope.logout() }
        // After logout the id is a new 36-character string of hex digits and dashes.
        assertTrue(track("b")!!.getString("ope_user_id").matches(Regex("[0-9a-f-]{36}")))
    }

    @Test
    fun loginIsHashedWhenTheConfigSaysSoForItsIdSpace() {
        start("""{"cmp-check":"backend","customIdentifiersHashingConfig":{"email":true}}""")
        changeUser { Ope.login("jane@example.com", "email") }
        // The email id space is hashed: the value after the email: prefix becomes 64 hex digits.
        assertTrue(track("a")!!.getString("ope_user_id").matches(Regex("email:[0-9a-f]{64}")))
    }

    @Test
    fun firstPartyIdIsAnAlternativeIdOnlyWithConsent() {
        val userId = start("""{"cmp-check":"backend","set-fpid-when-DNT":true}""")
        // With set-fpid-when-DNT and backend checking, the alternative id is the user id under
        // mobile-fpid; with implied consent and an empty config the list is empty.
        assertEquals("mobile-fpid:$userId", track("a")!!.getString("ope_alt_user_ids"))

        resetSdk()
        start(config = "{}", consentType = "implied")
        assertTrue(OpeServiceLocator.provideUserIdProvider().alternativeUserIDs.isEmpty())
    }

    @Test
    fun customPropertiesOverrideThePayloadUntilCleared() {
        start()
        Ope.setCustomProperty("plan", "gold")
        Ope.setCustomProperty("empty", null)
        // The custom property wins over the same key in the event's payload, and a property set to
        // null is left out of the event.
        Ope.trackEvent("a", customPayload = mapOf("plan" to "free"))
        val event = server.nextEvent("a")!!
        assertEquals("gold", event.getString("plan"))
        assertFalse(event.has("empty"))

        Ope.clearAllCustomProperties()
        assertFalse(track("b")!!.has("plan"))
    }

    @Test
    fun gdprRequestsAndIdentifiers() {
        // Both GDPR helpers throw IllegalStateException before Ope.start.
        assertThrows(IllegalStateException::class.java) { Ope.gdprRequestFirebaseFunc(GdprRequestType.OptOut) }
        assertThrows(IllegalStateException::class.java) { Ope.gdprRequestHandleResponse(null) }
        val userId = start()

        // The request map carries "acme", the id passed to Ope.start, next to the current user id,
        // email and language.
        val (name, access) = Ope.gdprRequestFirebaseFunc(GdprRequestType.Access("jane@example.com", "de"))
        assertEquals("gdprAction", name)
        assertEquals(
            mapOf("action" to "access", "identifier" to "acme", "userID" to userId,
                "email" to "jane@example.com", "language" to "de"),
            access
        )
        assertEquals("optout", Ope.gdprRequestFirebaseFunc(GdprRequestType.OptOut).second["action"])

        val failure = IOException("offline")
        // A Throwable answer becomes GdprResult.Error wrapping an OpeException that holds the very
        // same exception; a map answer gives Success.
        assertSame(failure, ((Ope.gdprRequestHandleResponse(failure) as GdprResult.Error).error as OpeException).exception)
        assertSame(GdprResult.Success, Ope.gdprRequestHandleResponse(mapOf("ok" to true)))
        assertEquals("ns:id", Ope.buildIdentifier("ns", "id"))
    }
}
