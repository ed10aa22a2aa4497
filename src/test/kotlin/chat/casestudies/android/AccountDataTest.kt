/*
 * Each test sets up stub and device state in prepare, chosen by test name, before MainActivity
 * starts, then waits on AppModel fields. The setup talks to the stub directly through Repository.
 * It writes the token to TokenVault and the profile or library JSON to the library prefs, so the
 * app finds them when it starts.
 */
package chat.casestudies.android

import android.app.Application
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestName

/** AppModel.connect, the account lookup and refresh, the endpoint setting and library sync, through MainActivity against the stub. */
class AccountDataTest : AppTestBase() {
    /**
     * Order -2 puts TestName outside the base class's rule chain, so methodName is already set
     * when the server rule's before calls prepare.
     */
    @get:Rule(order = -2) val name = TestName()
    /**
     * A new vault on each access; every instance reads the same preferences file.
     */
    private val vault get() = TokenVault(ApplicationProvider.getApplicationContext<Application>())
    private val card = JSONObject().put("key", "genius:x-case").put("id", "x-case").put("archive", "genius").put("title", "Kept here")

    private fun login() = runBlocking { Repository(stub.url).json("/v1/account/login", JSONObject().put("handle", "ada").put("password", "correct-horse-42").put("device", "test")) }

    override fun prepare() {
        // The guest-scoped key, for example "profile_library:<stub url>:guest".
        val profileKey = "profile_${libraryScope(stub.url, null)}"
        when (name.methodName) {
            "storedTokenLoadsAccountQuotaLibraryAndWall" -> {
                // A valid token is stored and used to post a wall case, and a library with a saved
                // list but no sync section goes under u_1001's scope.
                val token = login().getString("token"); vault.write(stub.url, token)
                runBlocking { Repository(stub.url, token).json("/v1/wall/case", JSONObject().put("archive", "mistake").put("id", "new-coke")) }
                prefs.edit().putString(libraryScope(stub.url, "u_1001"), JSONObject().put("saved", JSONArray().put(card)).toString()).commit()
            }
            "rejectedTokenIsDropped" -> {
                // The stored token is one the stub won't accept, while the cached profile still
                // holds the real login response.
                val response = login(); vault.write(stub.url, "app_revoked_token_0000000000")
                prefs.edit().putString(profileKey, cachedAccountProfile(response, "app_revoked_token_0000000000").toString()).commit()
            }
            "offlineKeepsCachedProfile" -> {
                val response = login(); val token = response.getString("token"); vault.write(stub.url, token)
                prefs.edit().putString(profileKey, cachedAccountProfile(response, token).toString()).commit()
                // With the stub closed before launch, every request fails, so only the cached
                // profile can set userId.
                stub.close()
            }
        }
    }

    @Test fun storedTokenLoadsAccountQuotaLibraryAndWall() {
        waitUntil { model.userId == "u_1001" && model.quota != null && model.wall.isNotEmpty() && model.archives.isNotEmpty() }
        assertEquals(ChatQuota(0, 5), model.quota)
        assertEquals("new-coke", model.wall.single().card?.id)
        // A signed-in library with no sync section queues what it holds.
        assertEquals(listOf("genius:x-case"), model.saved.map { it.key })
        // One pending change, for the one saved card.
        assertEquals(1, model.syncState.pending.size)
        compose.runOnUiThread { model.tab = "account" }
        waitFor("ada@example.com")
    }

    @Test fun rejectedTokenIsDropped() {
        waitUntil { vault.read(stub.url) == null }
        assertNull(prefs.getString("profile_${libraryScope(stub.url, null)}", null))
        assertNull(model.userId)
    }

    @Test fun offlineKeepsCachedProfile() {
        waitUntil { model.userId == "u_1001" }
        assertEquals("ada", model.handle)
        assertTrue(vault.read(stub.url) != null)
    }

    @Test fun staleChangeResetsQueueAndAuthRejectionSignsOut() {
        signIn()
        val saved = CaseCard("mistake:new-coke", "new-coke", "mistake", "New Coke", "", "", "")
        compose.runOnUiThread { model.toggle(saved); model.syncLibrary() }
        waitUntil { !model.syncing && model.syncStatus == "Sync complete." }
        // Versions are keyed by kind and key joined with |, and the first sync gives this case
        // version 1.
        assertEquals(1, model.syncState.versions.getInt("saved|mistake:new-coke"))
        // Another device removes the case meanwhile, so this device's removal is stale.
        val other = JSONObject().put("opId", "other-device").put("kind", "saved").put("key", "mistake:new-coke").put("baseVersion", 1).put("deleted", true)
        runBlocking { Repository(stub.url, vault.read(stub.url)).json("/v1/account/library/sync", JSONObject().put("changes", JSONArray().put(other))) }
        // This toggle removes the case on top of version 1, which the stub now reports as changed
        // elsewhere.
        compose.runOnUiThread { model.toggle(saved); model.syncLibrary() }
        waitUntil { !model.syncing && model.syncStatus.contains("changed elsewhere") }
        // The conflict clears both the pending queue and the known versions.
        assertEquals(0, model.syncState.pending.size)
        assertEquals(0, model.syncState.versions.length())
        // A revoked token is an auth rejection: the library is kept and the user signed out.
        stub.revokeAll("ada")
        compose.runOnUiThread { model.toggle(saved); model.syncLibrary() }
        waitUntil { model.userId == null }
        assertNull(vault.read(stub.url))
    }

    @Test fun resumeRefreshesAnAccountRenamedOnAnotherDevice() {
        signIn()
        compose.runOnUiThread { model.tab = "account" }
        // A second session on the same account renames it outside the app.
        val other = login().getString("token")
        runBlocking { Repository(stub.url, other).json("/v1/account/profile", JSONObject().put("action", "rename").put("handle", "ada_lovelace")) }
        // Moving to STARTED and back to RESUMED replays the resume path, which must fetch the new
        // name.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        waitFor("ada_lovelace")
    }

    @Test fun endpointChangeRefusesANonHttpsAddressAndDropsTheSignInForAnHttpsOne() {
        signIn()
        compose.runOnUiThread { model.changeEndpoint("ftp://files.example") }
        // The refused address leaves endpoint and sign-in as they were and sets the error.
        assertEquals(stub.url, model.endpoint)
        assertEquals("Use HTTPS, or a local address for this debug build.", model.error)
        assertEquals("u_1001", model.userId)
        // Swapping the scheme gives an https address that passes the check; it is saved and the
        // sign-in is dropped.
        val https = stub.url.replace("http:", "https:")
        compose.runOnUiThread { model.changeEndpoint(https) }
        assertEquals(https, prefs.getString("endpoint", null))
        assertNull(model.userId)
        assertNull(model.handle)
    }
}
