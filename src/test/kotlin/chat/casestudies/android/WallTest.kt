/*
 * Compose tests of the saved tab, for guests and for signed-in users. Setup goes through the model
 * on the UI thread, and the checks tap the saved list and wait on model state. post lets a second
 * login write to the same stub account over plain HTTP, so the tests can show that refresh and
 * sync pick up changes made elsewhere. Only the sync test also reads the server's state directly.
 */
package chat.casestudies.android

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class WallTest : AppTestBase() {
    private val question = "Why did New Coke fail the taste tests?"
    private val toyota = "Toyota's andon cord"

    private fun en(key: String) = ui("en", key)
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun onUi(block: () -> Unit) = compose.runOnUiThread(block)
    private fun openSaved() { onUi { model.closeDetail(); model.tab = "saved" }; waitFor(en("wallEdit"), substring = false) }
    /**
     * Scrolling is retried until the text exists in the scrollable list, because
     * performScrollToNode throws while no child matches.
     */
    private fun see(text: String) = waitUntil { runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }.isSuccess }
    private fun click(text: String) { see(text); compose.onAllNodesWithText(text)[0].performClick() }
    /**
     * Waits for at least two home cards, then returns them.
     */
    private fun cards() = waitUntil { model.homeCards.size >= 2 }.let { model.homeCards }
    private fun wallLoaded() = waitUntil { !model.wallLoading && !model.wallBusy }

    /** The same server as another device of ada's would call it. */
    private fun post(path: String, body: JSONObject, token: String? = null): JSONObject {
        // Sends a JSON POST, with a bearer token when one is given, and parses the reply. An error
        // status makes inputStream throw, which fails the test.
        val c = URL(stub.url + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true; c.setRequestProperty("Content-Type", "application/json")
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        return JSONObject(c.inputStream.use { it.readBytes().decodeToString() })
    }
    /**
     * A second login to the same account yields another token, which acts as the other device.
     */
    private fun otherDevice() = post("/v1/account/login", JSONObject().put("handle", "ada").put("password", "correct-horse-42").put("device", "test")).getString("token")

    /** A finished chat, kept as ask keeps one (the answer stream is ChatTest's). */
    private fun finishedChat() = onUi { model.messages = listOf(Message("user", question), Message("assistant", "It tasted sweeter.")); model.saveConversation() }

    @Test
    fun guestLibraryOpensResumesAndDeletes() {
        val card = cards().first()
        onUi { model.toggle(card) }
        finishedChat()
        onUi { model.newChat() }
        openSaved()
        waitFor(en("localLibrary"))
        click(card.title)
        waitUntil { model.selected?.key == card.key }
        openSaved()
        // Tapping a saved chat resumes it in the chat tab as the current conversation.
        click(question)
        waitUntil { model.tab == "chat" && model.currentConversationId == model.conversations[0].id && model.messages.size == 2 }
        openSaved()
        compose.onNodeWithText(en("wallEdit")).performClick()
        // The first remove deletes the saved case and the next one deletes the saved conversation,
        // in list order.
        compose.onAllNodesWithContentDescription(en("remove"))[0].performClick()
        waitUntil { model.saved.isEmpty() }
        compose.onAllNodesWithContentDescription(en("remove"))[0].performClick()
        waitUntil { model.conversations.isEmpty() }
        waitFor(en("emptyWall"))
    }

    @Test
    fun signedInWallOpensResumesAndRemovesInEditMode() {
        signIn()
        val card = cards().first()
        wallLoaded()
        onUi { model.saveCase(card) }
        waitUntil { model.wall.any { it.card?.id == card.id } }
        finishedChat()
        wallLoaded()
        onUi { model.pinChat() }
        waitUntil { model.wall.any { it.kind == "chat" } }
        onUi { model.newChat() }
        openSaved()
        click(card.title)
        waitUntil { model.selected?.key == card.key }
        openSaved()
        click(question)
        val pinned = model.wall.first { it.kind == "chat" }.id
        waitUntil { model.tab == "chat" && model.pinnedChatId == pinned && model.messages.firstOrNull()?.content == question }
        openSaved()
        compose.onNodeWithText(en("wallEdit")).performClick()
        compose.onAllNodesWithContentDescription(en("remove"))[0].performClick()
        // Cancelling the confirmation keeps both wall items.
        compose.onNodeWithText(en("cancel")).performClick()
        assertEquals(2, model.wall.size)
        compose.onAllNodesWithContentDescription(en("remove"))[0].performClick()
        // The dialog's own remove button confirms the removal, and only the pinned chat remains.
        compose.onNodeWithText(en("remove")).performClick()
        waitUntil { model.wall.map { it.id } == listOf(pinned) }
        waitUntil { !shown(card.title) }
    }

    @Test
    fun refreshReloadsAndAClosedServerShowsTheLastWallOffline() {
        signIn()
        wallLoaded()
        openSaved()
        waitFor(en("emptyWall"))
        post("/v1/wall/case", JSONObject().put("archive", "genius").put("id", "toyota-andon"), otherDevice())
        // The wall does not reload by itself, so the other device's save stays hidden until
        // refresh.
        assertFalse(shown(toyota))
        compose.onNodeWithContentDescription(en("refresh")).performClick()
        see(toyota)
        wallLoaded()
        stub.close()
        compose.onNodeWithContentDescription(en("refresh")).performClick()
        // With the server closed, refresh falls back to the last wall, marked offline, which still
        // shows the earlier save.
        waitUntil { model.wallOffline && !model.wallLoading }
        waitFor(en("offlineCopy"))
        see(toyota)
    }

    @Test
    fun syncSendsSavesAndDeletionsAndShowsTheServerState() {
        signIn()
        val token = otherDevice()
        val key = "genius:toyota-andon"
        val card = JSONObject().put("key", key).put("id", "toyota-andon").put("archive", "genius").put("title", toyota)
        // A save from the other device at base version 0, which creates the key on the server.
        val op = JSONObject().put("opId", "other-1").put("kind", "saved").put("key", key).put("baseVersion", 0).put("deleted", false).put("card", card)
        post("/v1/account/library/sync", JSONObject().put("changes", JSONArray().put(op)), token)
        val (a, b) = cards()
        // Both cards are saved locally, then b is unsaved between the two syncs, so the server
        // gets one add and one delete.
        onUi { model.toggle(a); model.toggle(b) }
        openSaved()
        fun sync() {
            compose.onNodeWithText(en("sync")).performClick()
            waitUntil { !model.syncing }
            assertEquals("Sync complete.", model.syncStatus)
        }
        sync()
        onUi { model.toggle(b) }
        sync()
        // The earlier-library list shows the merged result: the other device's case and a, but not
        // b.
        compose.onNodeWithText(en("earlierLibrary")).performClick()
        see(toyota)
        see(a.title)
        assertFalse(shown(b.title))
        // An empty sync from the other device returns the server's saved keys, which must be
        // exactly a and the other device's key.
        val server = post("/v1/account/library/sync", JSONObject().put("changes", JSONArray()), token).getJSONObject("sync").getJSONObject("saved")
        assertEquals(setOf(a.key, key), server.keys().asSequence().toSet())
    }
}
