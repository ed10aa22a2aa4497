/*
 * Robolectric tests of the Google sign-in round trip. start taps the button and checks the PKCE
 * parameters in the browser intent against the pending record in TokenVault. The stub turns that
 * query into a redirect URI, and deliver hands the URI to the activity as a new intent. The
 * pending record lives in the vault under GoogleAuth.STORAGE, so each test reads it back to see
 * whether a callback used it up or cleared it.
 */
package chat.casestudies.android

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Google sign-in from the account tab: start URL, callback intent, exchange at the endpoint, and its failures. */
class GoogleSignInTest : AppTestBase() {
    /**
     * get() builds a new TokenVault on every read. pending is null once the app has removed the
     * record.
     */
    private val vault get() = TokenVault(ApplicationProvider.getApplicationContext<Application>())
    private val pending get() = vault.read(GoogleAuth.STORAGE)?.let(PendingGoogle::from)

    /** Taps the Google button and returns the query of the start URL the browser intent carries. */
    private fun start(): String {
        compose.runOnUiThread { model.tab = "account" }
        compose.onNodeWithText(ui("en", "google")).performClick()
        val intent = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        val url = intent.data!!
        assertEquals("https://login.reader-app.example/google/native/start", url.toString().substringBefore('?'))
        val pending = pending!!
        assertEquals("S256", url.getQueryParameter("code_challenge_method"))
        // With S256 the challenge is derived from the stored verifier, so a match shows that the
        // URL and the vault hold the same pending sign-in.
        assertEquals(GoogleAuth.challenge(pending.verifier), url.getQueryParameter("code_challenge"))
        assertEquals(pending.state, url.getQueryParameter("state"))
        return url.encodedQuery!!
    }

    // MainActivity keeps a callback as its intent; ActivityScenario finds its activity by the start intent, so that
    // one is put back for the scenario to close it.
    private fun deliver(uri: String) = compose.runOnUiThread {
        val started = compose.activity.intent
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        compose.activity.intent = started
    }

    @Test fun callbackSignsInOnce() {
        val redirect = stub.googleRedirect(start())
        // The same redirect is delivered twice to check that a code is redeemed only once. The
        // first delivery removes the pending record.
        deliver(redirect); deliver(redirect)
        waitUntil { model.userId == "u_1001" && !model.googleBusy }
        waitFor("ada@example.com")
        // The second delivery found no pending sign-in and redeemed nothing.
        assertNull(model.authError)
        assertNull(pending)
        deliver(redirect)
        assertNull(model.authError)
    }

    @Test fun refusedCallbackIsCancelled() {
        stub.refuseGoogle = true
        deliver(stub.googleRedirect(start()))
        waitFor(ui("en", "google_cancelled"))
        assertNull(model.userId)
    }

    @Test fun wrongStateIsInvalid() {
        start()
        // The code is well formed (64 characters) but the state does not match the pending one, so
        // the app reports it as invalid rather than expired.
        deliver("casestudies-android://auth/google?state=not-the-state&code=" + "a".repeat(64))
        waitFor(ui("en", "google_invalid"))
        assertNull(model.userId)
    }

    @Test fun cancelClearsPendingSignIn() {
        val redirect = stub.googleRedirect(start())
        waitFor(ui("en", "cancel"))
        compose.onNodeWithText(ui("en", "cancel")).performClick()
        waitUntil { !model.googlePending }
        assertNull(pending)
        // After cancel there is no pending record, so even a valid redirect reports expired.
        deliver(redirect)
        waitFor(ui("en", "google_expired"))
        assertNull(model.userId)
    }

    @Test fun staleSignInExpires() {
        val query = start()
        // 600_001 ms is one millisecond over ten minutes. Backdating createdAt by that much makes
        // the stored sign-in count as expired when the callback arrives.
        val old = pending!!.copy(createdAt = System.currentTimeMillis() - 600_001)
        vault.write(GoogleAuth.STORAGE, old.json())
        deliver(stub.googleRedirect(query))
        waitFor(ui("en", "google_expired"))
        assertNull(pending)
        assertFalse(model.googlePending)
        assertTrue(model.userId == null)
    }
}
